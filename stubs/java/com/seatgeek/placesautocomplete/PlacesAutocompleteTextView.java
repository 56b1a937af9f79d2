// Stand-in for the places autocomplete field (its suggestion server can't be reached here). It
// offers no suggestions: the text the user confirms with the keyboard's action becomes the
// selected place.
package com.seatgeek.placesautocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.seatgeek.placesautocomplete.model.AutocompleteResultType;
import com.seatgeek.placesautocomplete.model.Place;

public class PlacesAutocompleteTextView extends AutoCompleteTextView {

    private OnPlaceSelectedListener listener;

    public PlacesAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener((view, actionId, event) -> {
            String text = getText().toString().trim();
            if (listener == null || text.length() == 0) {
                return false;
            }
            listener.onPlaceSelected(new Place(text));
            return true;
        });
    }

    public void setLanguageCode(String languageCode) {
    }

    public void setResultType(AutocompleteResultType resultType) {
    }

    public void setOnPlaceSelectedListener(OnPlaceSelectedListener listener) {
        this.listener = listener;
    }
}
