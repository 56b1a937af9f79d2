/*
 * Robolectric shadow for Geocoder that answers both name and coordinate lookups from one static
 * list of addresses. Tests fill the list and AppTest clears it.
 */
package com.evlalor.myearthquakealerts.controllers;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder backend for the tests: it knows only the addresses a test gives it
 * (none by default), for names and coordinates alike.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a copy, so a caller that changes the result leaves the shared list intact. The
        // query and maxResults are ignored.
        return new ArrayList<>(addresses);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(addresses);
    }
}
