package de.caldetix.lokin.activities;

import android.view.View;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.ShoppingManager;
import de.caldetix.lokin.models.netiquette.NetiquetteResult;
import de.caldetix.lokin.stubs.StubServer;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The JSON cache: SplashActivity downloads the config host's files into it, and the screens read
 * them from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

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
    public void theSplashFillsTheCacheTheScreensRead() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // the downloads run on background threads; the tutorial shows once they are done
        View tutorial = splash.findViewById(R.id.activity_tutorial_pager);
        for (int i = 0; i < 200 && tutorial.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        assertEquals("support@lokin.example", ConfigManager.getInstance().getConfig().getSupportMail());
        assertEquals("München Hbf", HaconManager.getInstance().getStations(splash).getStationById(8000261).getStationName());
        assertEquals("Frankfurt(Main)Hbf", ShoppingManager.getInstance().getStationNameById(splash, 8000105));
        // no download brings the netiquette: it ships with the app
        NetiquetteResult netiquette = FileHelper.loadJsonFromCache("netiquette.json", splash,
                new TypeToken<NetiquetteResult>() {}.getType());
        assertTrue(netiquette.getNetiquette().getItemList().size() > 0);
    }
}
