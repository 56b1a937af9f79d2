/*
 * Holds the fifty US states as two parallel arrays, full names and two-letter codes, plus a
 * comparator that sorts country locales by display name.
 */
package com.evlalor.myearthquakealerts.controllers;

import java.util.Comparator;
import java.util.Locale;

/**
 * The US states, in one order for both arrays, and the ordering of country entries.
 */
public class RegionNames {

    /**
     * Index i here matches index i in STATE_CODES (index 4 is California and CA). An entry added
     * or moved must change in both arrays at the same position.
     */
    public static final String[] STATE_NAMES = {
            "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado", "Connecticut",
            "Delaware", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana", "Iowa",
            "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan",
            "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada",
            "New Hampshire", "New Jersey", "New Mexico", "New York", "North Carolina",
            "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island",
            "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia",
            "Washington", "West Virginia", "Wisconsin", "Wyoming"};

    public static final String[] STATE_CODES = {
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "FL", "GA", "HI", "ID", "IL", "IN", "IA",
            "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ",
            "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT",
            "VA", "WA", "WV", "WI", "WY"};

    /**
     * Orders locales by their country name in the default locale.
     */
    public static class LocaleNameComparator implements Comparator<Locale> {
        @Override
        public int compare(Locale a, Locale b) {
            // String.compareTo orders by character codes, not by the locale's collation, so
            // accented names may sort after Z. A locale with no country gives "" and sorts first,
            // and two locales for the same country compare equal.
            return a.getDisplayCountry().compareTo(b.getDisplayCountry());
        }
    }
}
