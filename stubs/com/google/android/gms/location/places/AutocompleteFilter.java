// Stand-in for Google Play services places: which kinds of place a search returns.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
