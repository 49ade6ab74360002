/*
 * Drives WhatsAppAudioActivity under Robolectric against voice-note files made in the app's files
 * directory, and checks which notes are listed for a message time, how playback starts, pauses and
 * switches, and how the screen behaves when it is turned and closed. Helpers create dated files
 * with a fake media length, advance the main looper, read row names and tap row buttons. open()
 * stores the folder URI in shared preferences under key "6500", makes paused AsyncTasks run
 * inline, and starts the screen with the chat's extras. Each test builds its own folder tree,
 * steps the screen through dialogs and simulated time, and then asserts rows, player positions and
 * a preference counter.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lumaticsoft.wimlow.R;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppAudioActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty file dated at modified and registers its path with ShadowMediaPlayer as
     * 10,000 ms long with no preparation delay. That length is what later makes a half-way seek
     * land on 5,000. mkdirs lets several notes share one week folder.
     */
    private static File voiceNote(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        return f;
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs whatever falls due, so every
     * asserted playback position rests on this simulated time and not on wall time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the shown file name of each adapter position in order, so the screen can be
     * compared with a plain list. Every position needs a laid-out holder for this to work.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) holder.itemView.findViewById(R.id.textViewPantArchivoMultimediaAudioNombreArchivo)).getText().toString());
        }
        return names;
    }

    /** Opens the screen as the chat does for a voice note of the message at {@code message}, with {@code root} as WhatsApp's folder. */
    private ActivityController<WhatsAppAudioActivity> open(File root, long message) {
        // Uses commit rather than apply, so the folder URI is written before setup() below starts
        // the screen.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("6500", Uri.fromFile(root).toString()).commit();
        // Runs any AsyncTask the screen starts on the calling thread, so its work finishes during
        // setup() and the idle that follows, not on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(app, WhatsAppAudioActivity.class)
                .putExtra("mPaquete", "com.whatsapp").putExtra("mFechaHora", message)
                .putExtra("mTipoArchivo", "audio").putExtra("mRetornoEvaluarArchivoMultimedia", "MULTIMEDIA_WHATSAPP_NOTA_DE_VOZ");
        // setup() carries the activity through create, start and resume. The following 100 ms idle
        // lets work the screen posted during those steps run.
        ActivityController<WhatsAppAudioActivity> controller = Robolectric.buildActivity(WhatsAppAudioActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    /**
     * Clicks a row's play/pause button; the row must already be laid out.
     */
    private static void tap(RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioPlayPausa).performClick();
    }

    @Test
    public void findsTheVoiceNoteOfTheMessageAndPlaysAndPausesIt() throws Exception {
        // Message time in epoch milliseconds; every file date below is an offset from it.
        long message = 1_700_000_000_000L;
        File root = new File(app.getFilesDir(), "WhatsApp");
        File week = new File(root, "Media/WhatsApp Voice Notes/202346");
        voiceNote(week, "PTT-voz.opus", message + 5_000);
        voiceNote(week, "PTT-tarde.opus", message + 90_000);
        // Set after the notes are created, because adding files to a folder changes that folder's
        // modified time.
        week.setLastModified(message + 100_000);
        WhatsAppAudioActivity activity = open(root, message).get();

        // Only the note inside the ±30 s window is listed; the window narrows to its distance.
        RecyclerView list = activity.findViewById(R.id.recyclerViewPantArchivosMultimediaAudio);
        assertEquals(List.of("PTT-voz.opus"), rows(list));
        assertEquals("Tolerancia: 10 s", ((TextView) activity.findViewById(R.id.textViewPantArchivosMultimediaAudioTiempo)).getText().toString());

        // A single hit plays at once; the row's button pauses it.
        PlayerView view = activity.findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudio);
        Player player = view.getPlayer();
        // One simulated second after opening, the single listed note must have reached 1,000 ms.
        // After the tap, a further second must add under 100 ms, which is how a pause is told
        // apart from playback.
        idle(1_000);
        long playedTo = player.getCurrentPosition();
        assertTrue(playedTo >= 1_000);
        tap(list, 0);
        idle(1_000);
        assertTrue(player.getCurrentPosition() - playedTo < 100);

        // A wider window (240 s) lists both notes, oldest first.
        activity.findViewById(R.id.textViewPantArchivosMultimediaAudioTiempoCambiar).performClick();
        // clickOnItem picks by position, so index 6 being 240 s ties this test to the dialog's
        // order of choices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        idle(100);
        assertEquals(List.of("PTT-voz.opus", "PTT-tarde.opus"), rows(list));

        // One tap on another row's button plays it.
        tap(list, 1);
        // Read again after the tap because the view may hold a new player for the other row.
        Player second = view.getPlayer();
        idle(1_000);
        assertTrue(second.getCurrentPosition() >= 1_000);

        // Another folder through the access intent: only its notes are listed and only one player plays.
        File other = new File(app.getFilesDir(), "Otra/WhatsApp");
        File otherWeek = new File(other, "Media/WhatsApp Voice Notes/202346");
        voiceNote(otherWeek, "PTT-a.opus", message + 5_000);
        voiceNote(otherWeek, "PTT-b.opus", message + 20_000);
        otherWeek.setLastModified(message + 100_000);
        // Gives StorageManager a mounted primary volume over the files directory before the
        // folder-change flow runs.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", app.getFilesDir(), "Interno", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        activity.findViewById(R.id.textViewPantArchivosMultimediaAudioRutaCambiar).performClick();
        // Confirms the prompt. idle(0) then runs any posted work, so the picker launch can be
        // taken from getNextStartedActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Answers that launch with RESULT_OK and the other folder's file URI, as a chosen folder
        // would come back.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        idle(100);
        assertEquals(List.of("PTT-a.opus", "PTT-b.opus"), rows(list));
        // The old player must not move for a full second, while the view's current player is a
        // different one that has reached 1,000 ms. This shows the switch stopped the old player
        // rather than leaving it running.
        long stoppedAt = second.getCurrentPosition();
        idle(1_000);
        assertEquals(stoppedAt, second.getCurrentPosition());
        assertTrue(view.getPlayer() != second && view.getPlayer().getCurrentPosition() >= 1_000);
    }

    @Test
    public void aNarrowerWindowEmptiesTheListAndATurnKeepsThePause() throws Exception {
        long message = 1_700_000_000_000L;
        File root = new File(app.getFilesDir(), "WhatsApp");
        File week = new File(root, "Media/WhatsApp Voice Notes/202346");
        // 150 s after the message, so the note is inside a 360 s window but outside a 10 s one.
        voiceNote(week, "PTT-lejos.opus", message + 150_000);
        week.setLastModified(message + 200_000);
        ActivityController<WhatsAppAudioActivity> controller = open(root, message);

        // 360 s lists the note; 10 s then lists nothing.
        controller.get().findViewById(R.id.textViewPantArchivosMultimediaAudioTiempoCambiar).performClick();
        // Item 8 is 360 s and item 0 is 10 s, again by position in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        idle(100);
        RecyclerView list = controller.get().findViewById(R.id.recyclerViewPantArchivosMultimediaAudio);
        assertEquals(List.of("PTT-lejos.opus"), rows(list));
        controller.get().findViewById(R.id.textViewPantArchivosMultimediaAudioTiempoCambiar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(100);
        assertEquals(List.of(), rows(list));

        // Back to 360 s, paused, then turned: no close is counted, it stays paused, and a held drag keeps its place.
        controller.get().findViewById(R.id.textViewPantArchivosMultimediaAudioTiempoCambiar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        idle(100);
        tap(list, 0);
        // recreate() saves state and destroys and rebuilds the activity while the note is paused.
        controller.recreate();
        idle(100);
        assertEquals(0, app.getSharedPreferences(app.getPackageName(), 0).getInt("10200", 0));
        Player player = ((PlayerView) controller.get().findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudio)).getPlayer();
        long pausedAt = player.getCurrentPosition();
        idle(1_000);
        assertEquals(pausedAt, player.getCurrentPosition());
        // Looked up again because recreate built new views; the old list and holders no longer
        // belong to the screen.
        list = controller.get().findViewById(R.id.recyclerViewPantArchivosMultimediaAudio);
        SeekBar bar = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.seekBarPantArchivoMultimediaAudio);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress changes between start and stop of a touch. During the held 100 ms idle, any
        // progress updates run and must leave both the bar and the player alone. On release, the
        // half-way bar maps to 5,000 of the 10,000 ms set in voiceNote.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        idle(100);
        listener.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(5_000, player.getCurrentPosition());

        // Closed while playing: the close counts and the progress loop ends with the screen.
        tap(list, 0);
        // Drives the close through the lifecycle in order while the note plays.
        controller.pause().stop().destroy();
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("10200", 0));
        idle(1_000);
        // Duration.ZERO from getNextScheduledTaskTime means nothing is left scheduled on the main
        // looper, so no repeating update outlived destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
