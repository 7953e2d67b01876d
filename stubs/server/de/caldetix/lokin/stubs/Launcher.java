package de.caldetix.lokin.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import de.caldetix.lokin.activities.SplashActivity;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, where Robolectric is the Android host, and saves a PNG of the screen it
 * reaches. It does the host's part and no more: it starts the replacement server and points the
 * app at it, opens the launcher activity (SplashActivity), runs the main thread in real time for a
 * few seconds, starts each activity the app asks for, and draws the window of the last one (with
 * a dialog shown over it, if any). It does not tap anything for the user.
 * <p>
 * Not a test ({@code mvn test} leaves it out). Run it from the project folder with
 * <pre>
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=de.caldetix.lokin.stubs.Launcher \
 *     [-Dlokin.launcher.png=&lt;png file&gt;] [-Dlokin.launcher.seconds=&lt;seconds&gt;]
 * </pre>
 * The PNG goes to {@code target/lokin-screen.png} unless given; the app runs for 5 seconds unless
 * given. (Not {@code -Dexec.args}: the build's own exec step would take it too.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    private static final File PNG = new File(System.getProperty("lokin.launcher.png", "target/lokin-screen.png"));
    private static final int SECONDS = Integer.getInteger("lokin.launcher.seconds", 5);

    public static void main(String[] args) throws Exception {
        // Robolectric needs androidx.test classes that come in AARs: as surefire does (pom.xml),
        // add <build dir>/test-aar-classes to the class path, in a class loader of its own
        URL testClasses = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
        URL[] urls = ((URLClassLoader) Launcher.class.getClassLoader()).getURLs();
        urls = Arrays.copyOf(urls, urls.length + 1);
        urls[urls.length - 1] = new URL(testClasses, "../test-aar-classes/");
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(Launcher.class.getName()).getMethod("run").invoke(null);
    }

    public static void run() {
        // as the surefire configuration in pom.xml has it
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty(WebserviceFactory.BACKEND_PROPERTY, server.url());
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
            Activity top = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            for (int round = 0; round < SECONDS * 10; round++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    top = Robolectric.buildActivity(activity, next).setup().get();
                }
                Thread.sleep(100);
            }
            System.out.println("Screen reached: " + top.getClass().getSimpleName() + ", saved to "
                    + save(top).getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Draws the activity's window, and a shown dialog centred over it, into the PNG. */
    private static File save(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
                    (window.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        File png = PNG.getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
