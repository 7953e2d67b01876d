/*
 * Checks the region lookup against a StubServer started on port 0 before each test. The regions
 * file is fetched through ConfigWebservice and cached as regions.json, then GeoPolyHelper reads it
 * back to find a point's region and a region's teaser. The backend property is set to the stub's
 * URL before the service is created and cleared after the test, before the server stops.
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;

import de.caldetix.lokin.model.json.Vector2D;
import de.caldetix.lokin.stubs.StubServer;
import de.caldetix.lokin.webservices.ConfigWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The region of a point: regions.json is downloaded and cached with Gson and read back with
 * RegionList__JsonHelper, as SplashActivity and the destination screen do.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoPolyHelperTest {

    private StubServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty(WebserviceFactory.BACKEND_PROPERTY, mServer.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(WebserviceFactory.BACKEND_PROPERTY);
        mServer.stop();
    }

    @Test
    public void aStationLiesInTheRegionWhosePolygonHoldsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigWebservice service = WebserviceFactory.createService(ConfigWebservice.class, ConfigWebservice.URL_API);
        // The cache must be written before getRegionOfPoint, which reads regions.json from it.
        FileHelper.saveJsonToCache(activity, service.getRegions().execute().body(), "regions.json");

        // Frankfurt(Main)Hbf as (longitude, latitude); Kassel-Wilhelmshöhe lies in no polygon
        assertEquals("Rhein-Main", GeoPolyHelper.getRegionOfPoint(new Vector2D(8.663789, 50.107145), activity));
        assertNull(GeoPolyHelper.getRegionOfPoint(new Vector2D(9.446898, 51.313115), activity));
        // The teaser is looked up by region name, not by a point.
        assertTrue(GeoPolyHelper.getTeaserByRegionNmae("Berlin", activity).startsWith("Willkommen in Berlin"));
    }
}
