// Stand-in for Google Play services places: one place that matches typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    String getPlaceId();
}
