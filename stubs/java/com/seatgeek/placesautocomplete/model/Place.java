// Stand-in for the places autocomplete library's place: the text the user confirmed.
package com.seatgeek.placesautocomplete.model;

public class Place {

    public final String description;

    public Place(String description) {
        this.description = description;
    }
}
