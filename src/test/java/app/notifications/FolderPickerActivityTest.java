/*
 * Walks FolderPickerActivity through the external storage root. It lists only folders, with a
 * "..." row first that goes up, and shows the current path ending in a separator. On confirm it
 * finishes with RESULT_OK and the chosen path in the "mRuta" extra.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.lumaticsoft.wimlow.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderPickerActivityTest {

    /**
     * Reads the adapter's items directly, so rows can be compared without laying out the list.
     */
    private static List<Object> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void browsesFoldersAndReturnsTheChosenPath() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        new File(root, "b").mkdirs();
        new File(root, "A/Sub").mkdirs();
        // A plain file, so the expected rows prove that files are left out.
        new File(root, "c.txt").createNewFile();

        FolderPickerActivity activity = Robolectric.buildActivity(FolderPickerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewPantSeleccionCarpeta);
        TextView path = activity.findViewById(R.id.textViewPantSeleccionCarpetaRuta);
        // Row 0 is "...", and the two folders follow as A then b; c.txt is absent.
        assertEquals(List.of("...", "A", "b"), rows(list));
        assertEquals(root, path.getText().toString());

        // Index 1 is "A"; entering it appends "A/" to the path and lists its one subfolder.
        list.performItemClick(null, 1, 1);
        assertEquals(root + "A/", path.getText().toString());
        assertEquals(List.of("...", "Sub"), rows(list));

        // Index 0, "...", goes back up to the root; there, index 2 enters "b", so the returned
        // path ends in "b/".
        list.performItemClick(null, 0, 0);
        assertEquals(root, path.getText().toString());
        list.performItemClick(null, 2, 2);

        activity.findViewById(R.id.buttonPantSeleccionCarpetaRuta).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(root + "b/", shadowOf(activity).getResultIntent().getStringExtra("mRuta"));
    }
}
