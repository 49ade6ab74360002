/*
 * Static helpers shared by the screen and service tests. install() puts a fake app into
 * Robolectric's package manager with a label and an icon. installLauncherApp() builds on it by
 * adding a main activity that answers the launcher intent. sent() picks out the application's
 * broadcasts by their ACCION_FILTER code.
 */
package app.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test setup shared by the screen tests: installed apps and the broadcasts the app sent. */
final class TestApps {
    private TestApps() {
    }

    static void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // With nonLocalizedLabel set, loadLabel returns the text directly, without a string
        // resource.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // An icon is set so that screens drawing the app's icon get a drawable.
        pm.setApplicationIcon(pkg, new ColorDrawable(0xFF00897B));
    }

    static void installLauncherApp(String pkg, String label) {
        install(pkg, label);
        // The activity is named pkg + ".Main" and is registered only if absent, then given a
        // MAIN/LAUNCHER filter.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    static List<Intent> sent(int code) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // A missing extra reads as 0, so sent(0) would also match broadcasts that carry no
            // code.
            if (intent.getIntExtra("ACCION_FILTER", 0) == code) {
                found.add(intent);
            }
        }
        return found;
    }
}
