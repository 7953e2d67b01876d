// Stand-in for the smartlocation library, io.nlopez.smartlocation.OnLocationUpdatedListener (not served here).
package io.nlopez.smartlocation;

import android.location.Location;

/**
 * Receives the locations that {@link SmartLocation.LocationControl#start} asks for.
 */
public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);
}
