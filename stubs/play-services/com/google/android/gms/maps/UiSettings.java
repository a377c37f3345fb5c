// Stand-in for Google Maps (Play services): gesture switches, which a map that draws nothing ignores.
package com.google.android.gms.maps;

public class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
