/*
 * One shared instance holds the last location fix, when it was stored and whether location
 * permission was granted. Locations are copied on the way in and on the way out, so callers cannot
 * change the stored fix through their own reference.
 */
package de.caldetix.lokin.helpers;

import android.location.Location;

public class LocationHelper {
  
  private static LocationHelper instance;
  private boolean mLocationPermission = false;
  private Location lastKnown = null;
  /**
   * Milliseconds since the epoch of the last successful update; 0 until one happens.
   */
  private long lastUpdate = 0;
  
  public static LocationHelper getInstance() {
    if(instance == null){
      instance = new LocationHelper();
    }
    return instance;
  }
  
  private LocationHelper() {
    
  }
  
  /**
   * Returns null until a location has been stored.
   */
  public Location getLastKnown() {
    if (lastKnown == null) {
      return null;
    }
    return new Location(lastKnown);
  }
  
  public long getLastUpdate() {
    return lastUpdate;
  }
  
  /**
   * If the copy throws NullPointerException, for example for a null argument, neither field
   * changes.
   */
  public void updateLocation(Location loc) {
    try {
      lastKnown = new Location(loc);
      lastUpdate = System.currentTimeMillis();
    } catch (NullPointerException ex) {
    }
  }
  
  public void setLocationPermission(boolean locationPermission) {
    mLocationPermission = locationPermission;
  }
  
  public boolean isLocationPermission() {
    return mLocationPermission;
  }
}
