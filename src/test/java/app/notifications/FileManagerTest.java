package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File file(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void findsTheVoiceNotesOfTheWhatsAppFolderInsideTheWindow() throws Exception {
        long message = 1_700_000_000_000L;
        File root = new File(app.getFilesDir(), "WhatsApp");
        File week = new File(root, "Media/WhatsApp Voice Notes/202346");
        file(week, "PTT-inside.opus", message + 5_000);
        file(week, "PTT-late.opus", message + 60_000);
        file(week, "PTT-early.opus", message - 5_000);
        file(week, "notes.txt", message + 5_000);
        week.setLastModified(message + 70_000);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("6500", Uri.fromFile(root).toString()).commit();

        FileManager manager = new FileManager(app, "com.whatsapp");
        assertTrue(manager.isAccessible());
        manager.findWhatsAppVoiceNotes(message, message + 30_000, "audio");

        List<String> names = new ArrayList<>();
        for (ListenerHolder holder : manager.getFoundFiles()) {
            names.add(holder.getListener().getName());
        }
        assertEquals(List.of("PTT-inside.opus"), names);
    }

    @Test
    public void withoutAGrantThereIsNoFolder() {
        FileManager manager = new FileManager(app, "com.whatsapp");
        assertFalse(manager.isAccessible());
        manager.findWhatsAppVoiceNotes(0, Long.MAX_VALUE, "audio");
        assertTrue(manager.getFoundFiles().isEmpty());
    }
}
