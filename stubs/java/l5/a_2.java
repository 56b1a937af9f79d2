// Stand-in for one of the map clustering library's shape collections (the recent screen's regionLayer):
// the app creates it on its map and never uses it.
package l5;

import com.google.android.gms.maps.GoogleMap;

public class a_2 {
    public a_2(GoogleMap map) {
    }
}
