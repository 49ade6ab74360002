package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lumaticsoft.wimlow.R;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a chat without a picture gives no bitmap
public class SavedAudioActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(SavedAudioActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Drags the seek bar's thumb to a point and holds it there a moment, as the user's finger would. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        idle(100);
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    @Test
    public void showsTheChatPlaysPausesSeeksAndKeepsTheSpeed() throws Exception {
        TestApps.install("com.whatsapp", "WhatsApp");

        // a voice note of Ana's chat, with its saved copy (10 s) as the service leaves it
        String key = "0|com.whatsapp|1|ana|10001";
        StoredItem note = new StoredItem();
        note.setKey(key);
        note.setPackageName("com.whatsapp");
        note.setAuthor("Ana");
        note.setLabel("");
        note.setText("\uD83C\uDFA4 Nota de voz (0:10)");
        note.setThumbnail(new byte[0]);
        note.setType(1);
        note.setUnreadMark(1);
        NotificationStore store = new NotificationStore(app);
        long id = store.saveNotification(note, null);
        store.closeDatabase();
        String name = "SWN_AUD_" + id + "_SWN_AUD.ppg";
        File copy = new File(app.getFilesDir(), name);
        assertTrue(copy.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        prefs.edit().putFloat("650", 1.5f).commit();

        // opened as ChatActivity opens it when the copy exists
        Bundle extras = new Bundle();
        extras.putString("mNombreAudio", name);
        extras.putString("mClaveNotificacion", key);
        Intent intent = new Intent(app, SavedAudioActivity.class).putExtras(extras).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<SavedAudioActivity> controller = Robolectric.buildActivity(SavedAudioActivity.class, intent).setup();
        SavedAudioActivity screen = controller.get();
        idle(100);

        // the chat: its title, the letter for a chat without a picture, the app's icon; the kept speed
        assertEquals("Ana", text(screen, R.id.textViewPantArchivoMultimediaAudioGuardadoSubject));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewPantArchivosMultimediaAudioGuardadoSinImagen).getVisibility());
        assertEquals("A", text(screen, R.id.textViewPantArchivosMultimediaAudioGuardadoSinImagen));
        assertNotNull(((ImageView) screen.findViewById(R.id.imageViewPantArchivosMultimediaAudioGuardadoSubjectPaquete)).getDrawable());
        assertEquals("1,5 x", text(screen, R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad));

        // it plays at once; the button pauses it
        Player player = ((PlayerView) screen.findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudioGuardado)).getPlayer();
        idle(1_000);
        assertTrue(player.getCurrentPosition() >= 900);
        screen.findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioGuardadoPlayPausa).performClick();
        long pausedAt = player.getCurrentPosition();
        idle(1_000);
        assertEquals(pausedAt, player.getCurrentPosition());

        // seek to the middle while paused: it stays paused there
        SeekBar bar = screen.findViewById(R.id.seekBarPantArchivoMultimediaAudioGuardado);
        drag(bar, bar.getMax() / 2);
        assertEquals("00:05 / 00:10", text(screen, R.id.textViewPantArchivoMultimediaAudioGuardadoDuracionArchivo));
        assertEquals(5_000, player.getCurrentPosition());

        // dragged to the very end while playing: it stops short of the end, plays out and rewinds, paused
        screen.findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioGuardadoPlayPausa).performClick();
        drag(bar, bar.getMax());
        assertEquals(9_990, player.getCurrentPosition());
        idle(500);
        assertEquals(0, player.getCurrentPosition());
        idle(1_000);
        assertEquals(0, player.getCurrentPosition());

        // speed: 1.5 → 2 by the button, 2 → 1 by the label, kept in "650"
        screen.findViewById(R.id.floatingActionButtonPantArchivoMultimediaAudioGuardadoVelocidad).performClick();
        assertEquals("2,0 x", text(screen, R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad));
        assertEquals(2f, prefs.getFloat("650", 0), 0f);
        screen.findViewById(R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad).performClick();
        assertEquals("1,0 x", text(screen, R.id.textViewPantArchivoMultimediaAudioGuardadoVelocidad));
        assertEquals(1f, prefs.getFloat("650", 0), 0f);

        // turned while paused: no close is counted, it stays paused, and a drag there holds
        controller.recreate();
        screen = controller.get();
        assertEquals(0, prefs.getInt("10200", 0));
        player = ((PlayerView) screen.findViewById(R.id.simpleExoPlayerViewPantArchivosMultimediaAudioGuardado)).getPlayer();
        idle(1_000);
        assertEquals(0, player.getCurrentPosition());
        bar = screen.findViewById(R.id.seekBarPantArchivoMultimediaAudioGuardado);
        drag(bar, bar.getMax() / 2);
        assertEquals(5_000, player.getCurrentPosition());

        screen.findViewById(R.id.imageViewPantArchivosMultimediaAudioGuardadoBotonVolver).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, prefs.getInt("10200", 0));
    }
}
