/*
 * Turns a coordinate pair or a place name into a list of android.location.Address objects. Each
 * public lookup first asks the platform Geocoder for one address. Only when that yields nothing or
 * fails does it build a URL for an HTTP web service and hand it to fetchAddresses, which reads the
 * JSON reply and maps its address components onto Address fields. The base URL comes from the
 * geo.service system property, and the language parameter comes from a string resource, falling
 * back to en. The HTTP client is static and shared by every instance.
 */
package quake;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.evlalor.myearthquakealertspro.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressLookup {

    /**
     * A single OkHttpClient serves all instances, so every lookup shares its connection pool and
     * threads.
     */
    static OkHttpClient httpClient = new OkHttpClient();
    private Context context;
    private Geocoder geocoder;

    /**
     * Any exception while building the Geocoder is only printed and leaves geocoder null. The
     * lookups then fail inside their own try blocks and fall through to the web service.
     */
    public AddressLookup(Context c) {
        try {
            this.context = c;
            this.geocoder = new Geocoder(c, Locale.getDefault());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the request synchronously on the calling thread. It returns null when the network call
     * or reading the body throws, or when the body is not a JSON object at all. A reply whose
     * status is not OK gives an empty list, and a JSON error partway through keeps the addresses
     * built before it. At most maxResults entries are read, so a maxResults of zero or less leaves
     * the list empty.
     */
    private static List<Address> fetchAddresses(String urlString, int maxResults) {
        Request request = new Request.Builder().url(urlString).build();
        List<Address> results = null;
        Response response;
        String body;
        try {
            response = httpClient.newCall(request).execute();
            body = response.body().string();
        } catch (IOException ex) {
            return results;
        }
        // The body string has already been read in full, so the response can be closed before
        // parsing. A failure here is only printed.
        try {
            response.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            JSONObject json = new JSONObject(body);
            results = new ArrayList<>();
            // The comparison ignores case, so both ok and OK are accepted.
            if ("OK".equalsIgnoreCase(json.getString("status"))) {
                JSONArray data = json.getJSONArray("results");
                if (data.length() > 0) {
                    for (int j = 0; j < data.length() && j < maxResults; j++) {
                        JSONObject result = data.getJSONObject(j);
                        Address address = new Address(Locale.getDefault());
                        JSONArray components = result.getJSONArray("address_components");
                        String route = "";
                        String streetNumber = "";
                        for (int i = 0; i < components.length(); i++) {
                            JSONObject component = components.getJSONObject(i);
                            JSONArray types = component.getJSONArray("types");
                            // One component can carry several types, so each type is checked. When
                            // both a locality and a postal_town component are present, whichever
                            // comes later in the array sets the locality.
                            for (int s = 0; s < types.length(); s++) {
                                String type = types.getString(s);
                                if (type.equals("locality")) {
                                    address.setLocality(component.getString("long_name"));
                                } else if (type.equals("street_number")) {
                                    streetNumber = component.getString("long_name");
                                } else if (type.equals("route")) {
                                    route = component.getString("long_name");
                                } else if (type.equals("postal_town")) {
                                    address.setLocality(component.getString("long_name"));
                                } else if (type.equals("administrative_area_level_2")) {
                                    address.setAdminArea(component.getString("long_name"));
                                } else if (type.equals("country")) {
                                    address.setCountryName(component.getString("long_name"));
                                }
                            }
                        }
                        // The route comes before the number, so route Main St and number 12 give
                        // Main St 12. With neither present, the line is a single space.
                        address.setAddressLine(0, route + " " + streetNumber);
                        // Coordinates come from geometry.location. A result without them throws
                        // JSONException, which ends the loop and keeps the earlier results.
                        address.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                        address.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                        results.add(address);
                    }
                }
            }
        } catch (JSONException ex) {
            // Keep the addresses parsed so far
        }
        return results;
    }

    /**
     * Returns a non-null list unless the web service step returns null, as fetchAddresses does on
     * a network failure. maxResults limits only the web service results, because the geocoder is
     * asked for one address.
     */
    public List<Address> getAddressesFromLocation(double latitude, double longitude, int maxResults) {

        // Try geocoder first
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null geocoder reply is replaced with an empty list so the size check below cannot
        // throw.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        // If there are no results, try the web service
        if (addresses.size() == 0) {
            try {
                String lang = null;
                try {
                    // The service is sent the language from the notification language string
                    // resource. Any failure here leaves lang null, and the en default below
                    // applies.
                    lang = context.getString(R.string.notification_language);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (lang == null) {
                    lang = "en";
                }
                // Locale.US keeps the decimal separator a dot whatever the device locale. %f
                // writes six decimals, so 37.5 becomes 37.500000.
                String urlString = String.format(
                        Locale.US,
                        System.getProperty("geo.service", "https://www.geo-service.example") + "/app-apis/data/g.php?la=%1$f&lo=%2$f&lang=%3$s",
                        latitude,
                        longitude,
                        lang
                );
                addresses = fetchAddresses(urlString, maxResults);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Return results
        return addresses;

    }

    /**
     * Same two-step flow as getAddressesFromLocation, keyed by a free-text name instead of
     * coordinates.
     */
    public List<Address> getAddressesFromName(String locationName, int maxResults) {

        // Try geocoder first
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocationName(locationName, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        // If there are no results, try the web service
        if (addresses.size() == 0) {
            try {
                String lang = null;
                try {
                    lang = context.getString(R.string.notification_language);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (lang == null) {
                    lang = "en";
                }
                // The name is URL-encoded as UTF-8 so spaces and symbols survive in the query. An
                // encoding failure lands in the catch below and keeps the empty geocoder list.
                String urlString = System.getProperty("geo.service", "https://www.geo-service.example") + "/app-apis/data/g.php?loc=" + URLEncoder.encode(locationName, "UTF-8") + "&lang=" + lang;
                addresses = fetchAddresses(urlString, maxResults);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Return results
        return addresses;

    }
}
