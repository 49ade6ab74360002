/*
 * Walks a fresh install's first start across four screens. Each screen is built by start() from
 * the intent the previous screen started, and save() snapshots each window to a PNG. The launcher
 * activity is looked up from the manifest's launcher category rather than named in the test.
 * Native graphics mode and the fixed 360×640 dp qualifiers make the pictures real drawings of a
 * fixed size.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.lumaticsoft.wimlow.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a new user's first start does (mvn -B test -Dtest=AppStartTest): the launcher
 * from the manifest, the terms screen, the main screen and the set-up wizard it opens. A PNG of
 * each screen's window lands in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void save(Activity screen, String name) throws Exception {
        // Idling first runs pending layout and UI posts, so the picture shows the settled screen.
        // Bitmap.createBitmap rejects a zero width or height; that cannot happen here because
        // setup() has already attached and laid out the window.
        shadowOf(Looper.getMainLooper()).idle();
        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // The class to build is read from the intent's component, so only explicit intents work
        // here. An intent without a component fails with a NullPointerException.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void firstStartGoesThroughTermsToMainScreenAndSetUp() throws Exception {
        // The preferences file named after the package starts empty, and that is what makes this a
        // first start.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        assertTrue(prefs.getAll().isEmpty());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        // Exactly one launcher activity must be declared for the app's package.
        assertEquals(1, launchers.size());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launchers.get(0).activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity launcher = start(launch);
        save(launcher, "1-launcher.png");
        // The launcher closes itself once it has handed over to the terms screen.
        assertTrue(launcher.isFinishing());
        Intent toTerms = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), toTerms.getComponent().getClassName());

        Activity terms = start(toTerms);
        save(terms, "2-terms.png");
        terms.findViewById(R.id.textViewPantInicioTerminosCondicionesContinuar).performClick();
        // Pressing continue writes true under "1000", then the terms screen finishes and opens the
        // main screen.
        assertTrue(prefs.getBoolean("1000", false));
        assertTrue(terms.isFinishing());
        Intent toMain = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), toMain.getComponent().getClassName());

        Activity main = start(toMain);
        save(main, "3-main.png");
        ShadowActivity.IntentForResult toSetup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), toSetup.intent.getComponent().getClassName());
        // The main screen opens the set-up wizard on its own, with no tap, and asks for a result
        // with request code 2308.
        assertEquals(2308, toSetup.requestCode);
        save(start(toSetup.intent), "4-setup.png");
        // A nonzero file length proves that the last PNG was actually written.
        assertTrue(new File("target/screens/4-setup.png").length() > 0);
    }
}
