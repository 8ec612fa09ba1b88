// Stand-in for the Google Maps v1 add-on (not available here): an item of an overlay (type only).
package com.google.android.maps;

public class OverlayItem {
}
