/*
 * Tests the quick replies screen, which loads a list from preference "2200", edits it through a
 * RecyclerView, and writes it back when destroyed. Each test stores a starting list, opens the
 * screen, acts through views and touch events, then destroys the activity and compares the saved
 * string. The save happens only on the pause, stop and destroy sequence, so every test ends with
 * it before reading the preference.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lumaticsoft.wimlow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickRepliesTest {
    /**
     * Entries are joined with this exact separator in the stored string, so the expected values
     * are built the same way.
     */
    private static final String SEP = "////WatchDroidSeparadorRR////";
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);

    /** Opens the screen as OptionsActivity and SetupActivity do, with the stored list. */
    private ActivityController<QuickRepliesActivity> open(String stored) {
        // Written synchronously before the activity is built, because the screen reads "2200"
        // while it is being set up.
        prefs.edit().putString("2200", stored).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickRepliesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<QuickRepliesActivity> c = Robolectric.buildActivity(QuickRepliesActivity.class, intent).setup();
        // Lets the adapter lay out its rows, so getChildAt can reach them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static RecyclerView list(QuickRepliesActivity a) {
        return a.findViewById(R.id.recyclerViewPantRespuestasRapidas);
    }

    private static String row(QuickRepliesActivity a, int i) {
        // Reads a row's text from the laid-out child view rather than from the adapter, so it
        // fails if layout did not happen.
        return ((TextView) list(a).getChildAt(i).findViewById(R.id.textViewItemRespuestaRapida)).getText().toString();
    }

    @Test
    public void addsOnlyNewTextAndSavesTheListOnLeaving() {
        ActivityController<QuickRepliesActivity> c = open("Hola" + SEP + "Ya voy");
        QuickRepliesActivity a = c.get();
        EditText input = a.findViewById(R.id.editTextPantOpcionesRespuestasRapidasTextoAgregar);
        TextView add = a.findViewById(R.id.textViewPantOpcionesRespuestasRapidasAgregar);
        assertEquals(2, list(a).getChildCount());
        // The add button is enabled only for non-empty text that is not already in the list.
        // "Hola" is a duplicate, so the button stays off.
        assertFalse(add.isEnabled());
        input.setText("Hola");
        assertFalse(add.isEnabled());
        input.setText("Llego tarde");
        assertTrue(add.isEnabled());
        // A one-element array, so the anonymous observer can record the insert position.
        int[] inserted = {-1};
        list(a).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
        assertFalse(add.isEnabled());
        assertEquals(3, list(a).getChildCount());
        assertEquals("Llego tarde", row(a, 2));
        // The new entry is inserted at the end. With two stored rows, that is position 2.
        assertEquals(2, inserted[0]);
        // the ad gate lets the banner try; the stand-in's failed load hides it again
        assertEquals(View.GONE, a.findViewById(R.id.frameLayoutAdViewPantRespuestasRapidas).getVisibility());

        // Destroying the activity is what saves the list, giving the original two entries plus the
        // new one.
        c.pause().stop().destroy();
        assertEquals("Hola" + SEP + "Ya voy" + SEP + "Llego tarde", prefs.getString("2200", null));
    }

    @Test
    public void deleteButtonRemovesARowAndUndoPutsItBack() {
        ActivityController<QuickRepliesActivity> c = open("Hola" + SEP + "Ya voy");
        QuickRepliesActivity a = c.get();
        // The delete button switches the list into edit mode, which also shows the move button.
        a.findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonBorrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewPantOpcionesRespuestasRapidasBotonMover).getVisibility());

        // Deletes the first row. The snackbar then offers to undo the deletion.
        list(a).getChildAt(0).findViewById(R.id.imageViewItemRespuestaRapidaEliminar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(a).getAdapter().getItemCount());
        // The snackbar sits in the decor view, not in the activity's content, so its action is
        // looked up there.
        View undo = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Deshacer", ((TextView) undo).getText().toString());
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        c.pause().stop().destroy();
        // After undo, the saved string equals the original, so the row is back in its old place.
        assertEquals("Hola" + SEP + "Ya voy", prefs.getString("2200", null));
    }

    @Test
    public void draggingTheHandleReordersTheList() {
        ActivityController<QuickRepliesActivity> c = open("Hola" + SEP + "Ya voy" + SEP + "Gracias");
        QuickRepliesActivity a = c.get();
        RecyclerView list = list(a);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.imageViewItemRespuestaRapidaMover);
        // Touches the middle of the first row's drag handle, horizontally at the handle's centre
        // and vertically at the row's mid-height.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // the first move hands the gesture to the ItemTouchHelper, the next one moves the row
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 2, 0));
        // Moving by one row height plus 4 pixels carries the touch past the second row's middle,
        // which swaps the first two rows.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + first.getHeight() + 4, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + first.getHeight() + 4, 0));
        shadowOf(Looper.getMainLooper()).idle();

        c.pause().stop().destroy();
        // Only the first two entries swap places. "Gracias" stays last.
        assertEquals("Ya voy" + SEP + "Hola" + SEP + "Gracias", prefs.getString("2200", null));
    }
}
