/*
 * Checks the nine pages of EmojiPagerAdapter. The first page is built from a serialized map of
 * usage counts in the host's private files and is ordered by count, highest first, while later
 * pages hold fixed emoji sets. destroyItem takes a page out of its container, and tapping a grid
 * cell passes that cell's emoji to the callback given to the constructor.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiPagerAdapterTest {

    @Test
    public void ninePagesWithTheMostUsedFirstAndATapReportsItsEmoji() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The counts as ChatActivity saves them: page 0 lists the most used first.
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("👍", 2);
        counts.put("😂", 7);
        // openFileOutput with mode 0 writes a private file in the host's files directory;
        // try-with-resources closes the stream, so the map is complete before the adapter is
        // built.
        try (ObjectOutputStream out = new ObjectOutputStream(host.openFileOutput("WDEmojisGuar.ppg", 0))) {
            out.writeObject(counts);
        }
        List<String> tapped = new ArrayList<>();
        // tapped::add is the tap callback, so each emoji that is reported lands in this list.
        EmojiPagerAdapter adapter = new EmojiPagerAdapter(host.getApplicationContext(), host, tapped::add);
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        assertEquals(9, adapter.getCount());

        GridView used = (GridView) adapter.instantiateItem(container, 0);
        // Two stored counts give two cells, and 7 outranks 2, so the emoji counted 7 times comes
        // first.
        assertEquals(2, used.getAdapter().getCount());
        assertEquals("😂", used.getAdapter().getItem(0));
        assertEquals("👍", used.getAdapter().getItem(1));
        adapter.destroyItem(container, 0, used);
        assertEquals(0, container.getChildCount());

        GridView people = (GridView) adapter.instantiateItem(container, 1);
        assertEquals("😀", people.getAdapter().getItem(0));
        GridView flags = (GridView) adapter.instantiateItem(container, 8);
        assertEquals("🏁", flags.getAdapter().getItem(0));
        // With the flags page removed and the looper idled, the people grid is laid out, so
        // getChildAt(1) is its second cell.
        container.removeView(flags);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 on the people page, the second emoji there, is what the callback must
        // receive.
        people.getChildAt(1).performClick();
        assertEquals(List.of("😃"), tapped);
    }
}
