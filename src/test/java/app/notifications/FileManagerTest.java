/*
 * Exercises FileManager, which finds voice-note files under a granted folder. The first test
 * builds that folder on local storage, stores its URI under preference "6500" and checks that a
 * search finds only voice notes whose modification time falls inside the requested window. The
 * other tests show that with nothing stored the manager is not accessible and finds nothing, and
 * that on API 28 the document of a granted tree becomes the root.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates parent directories as needed and sets the file's modification time, because the
     * search filters on that time.
     */
    private static File file(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void findsTheVoiceNotesOfTheWhatsAppFolderInsideTheWindow() throws Exception {
        // A fixed time in epoch milliseconds keeps the window arithmetic deterministic; the search
        // window runs from message to message + 30 s.
        long message = 1_700_000_000_000L;
        File root = new File(app.getFilesDir(), "WhatsApp");
        File week = new File(root, "Media/WhatsApp Voice Notes/202346");
        // Measured against the 30 s window, +5 s is inside, +60 s is after it and -5 s is before
        // it; notes.txt is inside the window but is not an expected match.
        file(week, "PTT-inside.opus", message + 5_000);
        file(week, "PTT-late.opus", message + 60_000);
        file(week, "PTT-early.opus", message - 5_000);
        file(week, "notes.txt", message + 5_000);
        // Set after the files are created, because creating files updates the folder's own
        // modification time.
        week.setLastModified(message + 70_000);
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("6500", Uri.fromFile(root).toString()).commit();

        FileManager manager = new FileManager(app, "com.whatsapp");
        assertTrue(manager.isAccessible());
        manager.findWhatsAppVoiceNotes(message, message + 30_000, "audio");

        List<String> names = new ArrayList<>();
        for (ListenerHolder holder : manager.getFoundFiles()) {
            names.add(holder.getFile().getName());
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

    @Test
    public void belowQTheGrantedTreeStaysTheRoot() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field; ReflectionHelpers overwrites it so the below-Q branch
        // runs, and the finally block restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AWhatsApp");
            // addPermission on one instance stores the tree, and a fresh instance reading it back
            // shows the grant was saved.
            assertTrue(new FileManager(app, "com.whatsapp").addPermission(new Intent().setData(tree)));

            FileManager manager = new FileManager(app, "com.whatsapp");
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), manager.getRootDocument().getUri());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
