#!/bin/bash
# Unpacks the AARs onto the class path and compiles the app's and the AARs' resources with
# Debian's aapt into one resource APK and one set of R classes (see shared/android-build.md).
set -e
cd "$(dirname "$0")/.."
T=target
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); [ -d $T/aar/$n ] && [ -f $T/classes/app.apk ] && continue
  mkdir -p $T/aar/$n; unzip -q -o $a -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes -x "META-INF/*"
done
rm -rf $T/aarres $T/gen; mkdir -p $T/aarres $T/gen
S=""; P=""
for d in $T/aar/*/; do
  n=$(basename $d); [ -d $d/res ] || continue
  cp -r $d/res $T/aarres/$n; S="$S -S $T/aarres/$n"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
find $T/aarres -path '*values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen -F $T/classes/app.apk --extra-packages ${P#:}
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.evlalor.myearthquakealertspro\n' \
  "$PWD/$T/classes/app.apk" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
