// Stand-in for one of the map clustering library's shape collections (the recent screen's shapeLayer):
// the app creates it on its map and never uses it.
package l5;

import com.google.android.gms.maps.GoogleMap;

public class e_2 {
    public e_2(GoogleMap map) {
    }
}
