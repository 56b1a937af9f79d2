// Stand-in for the places autocomplete library's result filter.
package com.seatgeek.placesautocomplete.model;

public enum AutocompleteResultType {
    CITIES_ONLY
}
