package com.seatgeek.placesautocomplete.model;

/**
 * Stand-in for the places autocomplete library's result filter.
 */
public enum AutocompleteResultType {
    CITIES_ONLY
}
