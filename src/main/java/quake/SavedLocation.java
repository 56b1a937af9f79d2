/*
 * Holds a named place with its coordinates and an address. A custom location of this type, read
 * through LocationManager, replaces the device location in Earthquake.parseList.
 */
package quake;

import java.io.Serializable;

public class SavedLocation implements Serializable {

    /**
     * Defaults to 0 until set, so an instance whose coordinates were never set points at latitude
     * 0, longitude 0.
     */
    private double latitude;
    private double longitude;
    private String name;
    private String address;

    public String getAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

}
