/*
 * Computes a tinted version of a color whose strength grows with a magnitude scaled by display
 * density. The Context constructor reads the enabled flag, three colors and the density, then
 * delegates to the explicit constructor. tintIfEnabled is the gate: it returns the color unchanged
 * unless tinting is enabled and the color matches keyColor. Otherwise applyTint mixes in the
 * overlay color using the factor from computeAlphaFactor, and may add a faint tintColor layer.
 */
package app.tint;

import android.content.Context;
import android.graphics.Color;

import keys.PrefKeys;
import colors.ColorPrefs;
import flags.BooleanPrefs;
import graphics.ColorUtils;

public class TintCalculator {
    private final boolean enabled;
    private final float density;
    private final int overlayColor;
    private final int tintColor;
    private final int keyColor;
    /**
     * round(255 * 0.02) = round(5.1) = 5, so the tintColor layer is applied at alpha 5.
     */
    private static final int overlayAlpha = (int) Math.round(255.0d * 0.02d);

    /**
     * Create a TintCalculator from values resolved through the given Context.
     */
    public TintCalculator(Context context) {
        this(
                BooleanPrefs.getBoolean(context, PrefKeys.ENABLED_KEY, false),
                ColorPrefs.getInt(context, PrefKeys.OVERLAY_COLOR_KEY, 0),
                ColorPrefs.getInt(context, PrefKeys.TINT_COLOR_KEY, 0),
                ColorPrefs.getInt(context, PrefKeys.KEY_COLOR_KEY, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    /**
     * Create a TintCalculator with explicit settings.
     */
    public TintCalculator(boolean enabled, int overlayColor, int tintColor,
                          int keyColor, float density) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.tintColor = tintColor;
        this.keyColor = keyColor;
        this.density = density;
    }

    private boolean matchesKeyColor(int color) {
        // The input goes through withAlpha(color, 255) before it is compared with keyColor.
        return ColorUtils.withAlpha(color, 255) == keyColor;
    }

    /**
     * Returns the alpha factor applied to the overlay color. Zero means no tint.
     */
    public float computeAlphaFactor(float magnitude) {
        // A non-positive density would make the division meaningless, and a non-positive magnitude
        // means no tint at all.
        if (this.density <= 0.0f || magnitude <= 0.0f) {
            return 0.0f;
        }
        // With magnitude equal to density: log1p(1) ≈ 0.693, times 4.5 gives 3.12, plus 2 gives
        // 5.12, divided by 100 gives about 0.051. Large ratios are capped at 1.0.
        return Math.min(((((float) Math.log1p(magnitude / this.density)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
    }

    public int applyTint(int sourceColor, float magnitude) {
        float alphaFactor = computeAlphaFactor(magnitude);
        // The source alpha is saved so that mixing works on an opaque color and the original
        // transparency is put back at the end.
        int savedAlpha = Color.alpha(sourceColor);
        int tinted = ColorPrefs.mix(ColorUtils.withAlpha(sourceColor, 255), this.overlayColor, alphaFactor);
        // The extra layer is skipped when there is no tint (factor 0) or when tintColor is 0,
        // which is also the preference default.
        if (alphaFactor > 0.0f && this.tintColor != 0) {
            tinted = ColorPrefs.overlay(tinted, ColorUtils.withAlpha(this.tintColor, overlayAlpha));
        }
        return ColorUtils.withAlpha(tinted, savedAlpha);
    }

    public int tintIfEnabled(int color, float magnitude) {
        if (!this.enabled || !matchesKeyColor(color)) {
            return color;
        }
        return applyTint(color, magnitude);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
