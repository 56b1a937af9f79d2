package com.seatgeek.placesautocomplete;

import com.seatgeek.placesautocomplete.model.Place;

/**
 * Stand-in for the places autocomplete library's selection callback.
 */
public interface OnPlaceSelectedListener {
    void onPlaceSelected(Place place);
}
