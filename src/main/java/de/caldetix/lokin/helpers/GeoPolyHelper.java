/*
 * Decides which named region in the cached regions.json contains a point, using an even-odd
 * ray-casting test, and looks up a region's teaser text by name. Both lookups read and parse the
 * file on every call, and return null when nothing matches or parsing throws IOException.
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;

import de.caldetix.lokin.model.json.Region;
import de.caldetix.lokin.model.json.RegionList;
import de.caldetix.lokin.model.json.RegionList__JsonHelper;
import de.caldetix.lokin.model.json.Vector2D;

import java.io.IOException;
import java.util.List;

public class GeoPolyHelper {
  
  /**
   * Point-in-polygon test (ray casting).
   * 
   * @param p The Point thats need to be proof
   * @param poly The Polygon thats check against
   * @return True if the Point lies within else False
   */
  public static boolean isPointInPoly(Vector2D p, List<Vector2D> poly) {
    // j trails i by one vertex and starts at the last one, so each pass tests edge j to i and the
    // polygon closes itself. An edge counts when it straddles the horizontal line through p, which
    // also keeps the divisor nonzero, and p lies left of the crossing. For the square
    // (0,0),(2,0),(2,2),(0,2) and p=(1,1), the edge at x=0 is not counted, the edge at x=2 flips c
    // to true, and the others don't straddle y=1. An empty list gives false.
    int i, j;
    boolean c = false;
    for (i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
      if ((poly.get(i).getY() > p.getY()) != (poly.get(j).getY() > p.getY())) {
        if (p.getX() < (poly.get(j).getX() - poly.get(i).getX()) * (p.getY() - poly.get(i).getY())
            / (poly.get(j).getY() - poly.get(i).getY()) + poly.get(i).getX()) {
          c = c ? false : true;
        }
      }
    }
    return c;
  }
  
  /**
   * Returns the name of the first region in file order whose polygon contains the point, so where
   * regions overlap the earlier one wins.
   */
  public static String getRegionOfPoint(Vector2D point, Activity ac) {
    String content = FileHelper.loadJsonStringFromCache("regions.json", ac);
    RegionList regionList;
    try {
      regionList = RegionList__JsonHelper.parseFromJson(content);
      for (Region r : regionList.getRegions()) {
        if (GeoPolyHelper.isPointInPoly(point, r.getPolygon()))
          return r.getRegionName();
        
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Matches the name exactly and case-sensitively, and the first match wins.
   */
  public static String getTeaserByRegionNmae(String name, Activity ac) {
    String content = FileHelper.loadJsonStringFromCache("regions.json", ac);
    RegionList regionList;
    try {
      regionList = RegionList__JsonHelper.parseFromJson(content);
      for (Region r : regionList.getRegions()) {
        if (r.getRegionName().equals(name)) {
          return r.getTeaserMessage();
        }
        
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
