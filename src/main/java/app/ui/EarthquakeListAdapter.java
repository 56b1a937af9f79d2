/*
 * Shows a list of Earthquake rows built from R.layout.adapter_recent. Child views are cached in a
 * ViewHolder that is attached with setTag. The constructor casts its Context to Activity to read
 * the screen metrics, and caches the distance-unit and UTC preferences. updateItems swaps the
 * list, rereads those two preferences and asks the list to redraw. getView fills a row in this
 * order: width-based truncation of location and place, magnitude, clock time, relative age,
 * optional km-to-miles rewrite, country flag, and magnitude badge colour.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.myearthquakealertspro.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import app.earthquake.AppPreferences;
import app.earthquake.Clock;
import earthquake.FlagImages;
import quake.Earthquake;

public class EarthquakeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is held by reference, so getCount and getItem read whatever list was last passed
     * in.
     */
    private ArrayList<Earthquake> quakes;

    /**
     * Filled only in the constructor, so the truncation widths in getView use the screen size
     * measured at that time.
     */
    private DisplayMetrics displayMetrics;
    private AppPreferences.DistanceUnit unitSystem;
    private boolean useUtc;

    private LayoutInflater inflater;

    /**
     * The context must be an Activity, because it is cast to reach the window manager. Any other
     * Context type fails with ClassCastException.
     */
    public EarthquakeListAdapter(Context context, ArrayList<Earthquake> relevantQuakes) {
        this.context = context;
        this.quakes = relevantQuakes;
        displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        unitSystem = AppPreferences.getDistanceUnit(context);
        this.useUtc = AppPreferences.isTimeType(context);
    }

    public void updateItems(ArrayList<Earthquake> newItems) {
        this.quakes = newItems;
        // The preferences are reread here so that a changed unit or UTC choice shows when
        // notifyDataSetChanged redraws the rows.
        this.unitSystem = AppPreferences.getDistanceUnit(context);
        this.useUtc = AppPreferences.isTimeType(context);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return quakes.size();
    }

    @Override
    public Object getItem(int position) {
        // Any lookup failure, such as an out-of-range position, returns null. getView then leaves
        // the row's views as they were.
        Object result = null;
        try {
            result = quakes.get(position);
        }
        catch (Exception e) {

        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across updateItems.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        TextView title;
        TextView place;
        TextView magnitude;
        TextView hoursAway;

        TextView time;


        // A new row is inflated and its children are looked up once and stored through setTag. A
        // recycled row gets them back with getTag.
        if (view == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_recent, parent, false);

            holder.title = view.findViewById(R.id.title);
            holder.subtitle = view.findViewById(R.id.subtitle);
            holder.flag = view.findViewById(R.id.flag);

            holder.mag = view.findViewById(R.id.mag);
            holder.hoursAway = view.findViewById(R.id.hoursAway);
            holder.time = view.findViewById(R.id.time);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        Earthquake quake = (Earthquake) getItem(position);
        title = holder.title;
        place = holder.subtitle;

        magnitude = holder.mag;
        hoursAway = holder.hoursAway;
        time = holder.time;

        String finalText = "";
        String titleText = "";

        if (quake != null) {
            // Null fields are replaced with "" on the Earthquake object itself, so the split and
            // length calls below cannot hit null.
            if (quake.getLocation() == null) quake.setLocation("");
            if (quake.getPlace() == null) quake.setPlace("");
            
            // Calculate dynamic truncation based on screen width, always keeping the first part
            String[] locationParts = quake.getLocation().split(", ");
            String[] placeParts = quake.getPlace().split(", ");
            
            // For example, 1080 px at density 3.0 gives 360 - 210 = 150, so the title limit is 150
            // / 9 = 16 characters and the place limit is 150 / 7 = 21. A negative width gives
            // negative limits, which keeps only the first part.
            int widthDp = (int) (displayMetrics.widthPixels / displayMetrics.density - 210);
            int maxTitleChars = widthDp / 9;
            int maxPlaceChars = widthDp / 7;
            
            // The first part is always kept because of the i > 0 test. A later part that pushes
            // the length over the limit stops the loop, unless that part is exactly two
            // characters. With limit 6, "abcde" and "XY" give 5 + 2 = 7 > 6, yet the result is
            // "abcde, XY". The ", " separator is not counted against the limit.
            for (int i=0; i < locationParts.length; i++) {
                if ((titleText.length() + locationParts[i].length() > maxTitleChars) && i > 0) {
                    if (locationParts[i].length() == 2) {
                        titleText += ", " + locationParts[i];
                        continue;
                    }
                    break;
                }
                else {
                    if (i > 0) titleText += ", ";
                    titleText += locationParts[i];
                }
            }
            
            // Uses the same rules as the title, but with the place limit.
            for (int i=0; i < placeParts.length; i++) {
                if ((finalText.length() + placeParts[i].length() > maxPlaceChars) && i > 0) {
                    if (placeParts[i].length() == 2) {
                        finalText += ", " + placeParts[i];
                        continue;
                    }
                    break;
                }
                else {
                    if (i > 0) finalText += ", ";
                    finalText += placeParts[i];
                }
            }

            title.setText(titleText);
            place.setText(finalText);
            
            DecimalFormat formatter = new DecimalFormat("0.00");
            // Always two decimals, so 4.5 shows as "4.50".
            magnitude.setText(formatter.format(quake.getMagnitude()));

            // When one field is empty, the other is shown in full in its place, without
            // truncation.
            if (quake.getLocation().length() == 0) {
                title.setText(quake.getPlace());
            }
            if (quake.getPlace().length() == 0) {
                place.setText(quake.getLocation());
            }

            SimpleDateFormat sdf;
            if (AppPreferences.isShowTwelveHours(context)) {
                sdf = new SimpleDateFormat("h:mma");
            }
            else {
                sdf = new SimpleDateFormat("HH:mm");
            }

            // The clock time rereads the UTC preference on every row. The date label further down
            // uses useUtc, which is cached by the constructor or by updateItems.
            if (AppPreferences.isTimeType(context)) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            else {
                sdf.setTimeZone(TimeZone.getDefault());
            }

            time.setText(sdf.format(quake.getTime()));


            // Both times are cut to whole seconds before subtracting. A time in the future gives a
            // negative value, which falls into the seconds branch.
            int elapsed = (int) (Clock.currentTimeMillis() / 1000 - quake.getTime().getTime() / 1000);

            // The buckets are: under 60 seconds, under 3600 counted in minutes, under 86400
            // counted in hours, and otherwise a "MMM d" date. For example, 7300 seconds becomes
            // 7300 / 3600 = 2, which uses hrs_ago.
            if (elapsed < 60) {
                if (elapsed == 1) {
                    hoursAway.setText(String.format(context.getString(R.string.sec_ago), elapsed));
                }
                else {
                    hoursAway.setText(String.format(context.getString(R.string.secs_ago), elapsed));
                }
            }
            else if (elapsed < 60 * 60) {
                elapsed /= 60;
                // Minutes here are at least 1, so "< 2" selects the singular string only for
                // exactly 1.
                if (elapsed < 2) {
                    hoursAway.setText(String.format(context.getString(R.string.min_ago), elapsed));
                }
                else {
                    hoursAway.setText(String.format(context.getString(R.string.mins_ago), elapsed));
                }
            }
            else if (elapsed < 60 * 60 * 24) {
                elapsed /= 60 * 60;
                if (elapsed < 2) {
                    hoursAway.setText(String.format(context.getString(R.string.hr_ago), elapsed));
                }
                else {
                    hoursAway.setText(String.format(context.getString(R.string.hrs_ago), elapsed));
                }
            }
            else {
                SimpleDateFormat sdfLong = new SimpleDateFormat("MMM d");
                if (useUtc) {
                    sdfLong.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // Without the UTC setting, SimpleDateFormat uses the default time zone.
                hoursAway.setText(sdfLong.format(quake.getTime()));
            }



            // Convert a leading distance in km to miles
            if (unitSystem == AppPreferences.DistanceUnit.DISTANCE_MILES) {
                // Runs after the empty-field fallback. Only a first space-separated word
                // containing "km" is rewritten. For example, "12km N of X" parses 12, and 12 *
                // 0.621371 = 7.45 is truncated to "7 miles". "1.5km" gives 0.93, which becomes "0
                // miles". A word that fails to parse leaves the text unchanged.
                TextView[] textViews = new TextView[]{title, place};
                
                for (TextView textView : textViews) {
                    String text = textView.getText().toString();
                    String[] chunks = text.split(" ");
                    if (chunks.length > 0) {
                        String firstWord = chunks[0];
                        if (firstWord.contains("km")) {
                            firstWord = firstWord.replace("km", "");

                            try {
                                double dist = Double.parseDouble(firstWord);
                                long miles = (long) (dist * 0.621371);
                                if (miles == 1) {
                                    chunks[0] = String.format("%d mile", miles);
                                }
                                else {
                                    chunks[0] = String.format("%d miles", miles);
                                }
                                String newText = "";
                                for (int j=0; j < chunks.length; j++) {
                                    if (j > 0) newText += " ";
                                    newText += chunks[j];
                                }

                                textView.setText(newText);
                            }
                            catch (Exception e) {

                            }
                        }

                    }
                }


            }

            holder.flag.setImageBitmap(FlagImages.loadFlag(context, quake.getCountry()));


            // mutate() stops the colour filter from changing the drawable state shared by other
            // rows. Magnitudes of 5 and above get MAGENTA, and lower ones get the parsed colour.
            try {
                // colour mag backgrounds
                if (quake.getMagnitude() >= 5) {
                    holder.mag.getBackground().mutate().setColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN);
                } else {
                    holder.mag.getBackground().mutate().setColorFilter(Color.parseColor("#EE5851"), PorterDuff.Mode.SRC_IN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Holds the child views of one inflated row, so getView skips findViewById when a row is
     * recycled.
     */
    private static class ViewHolder {
        ImageView flag;
        TextView title;
        TextView subtitle;
        TextView hoursAway;
        TextView mag;

        TextView time;
    }
}
