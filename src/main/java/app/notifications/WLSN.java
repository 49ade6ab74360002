/*
 * Watches notifications from the apps chosen in SelectedAppsStore and stores each new message as a
 * chat row. After anything is stored, it rebuilds the app's own notifications for unread chats.
 * For each notification key, cacheActions keeps the source notification's reply input and its
 * labelled actions. Chat screens later ask through the FILTER_SERVICE receiver to list them, reply
 * or run one, and the list, reply and action requests are answered by broadcasts limited to this
 * app's package. The receiver exists only while the listener is connected, and the stores opened
 * in onCreate are closed in onDestroy.
 */
package app.notifications;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servicio de notificaciones: guarda los mensajes de las aplicaciones seleccionadas como chats,
 * muestra las notificaciones propias de los chats no leidos y atiende a las pantallas por
 * FILTER_SERVICE (estado, respuestas y acciones de la notificacion de origen, copias de audio).
 */
public class WLSN extends NotificationListenerService {

    private String tag = "ServicioNotificaciones";

    private ErrorLogger logger;

    private AppHelper helper;

    private NotificationStore store;

    private BlockedChatStore blockedStore;

    private SelectedAppsStore appsStore;

    /**
     * Guards against registering or unregistering twice, since the system can connect and
     * disconnect the listener repeatedly during one service life.
     */
    private boolean receiverRegistered = false;

    // Chat abierto en pantalla (5500/5510): no recibe notificacion propia
    private String chatOnScreen = "";

    // Ultimo mensaje guardado por chat (su hora en un chat con MessagingStyle), para no guardar dos veces un reenvio sin mensaje nuevo
    private Map<String, String> lastMessages = new HashMap<>();
    /**
     * Per notification key, holds the timestamp of the newest MessagingStyle message seen; later
     * posts only save messages newer than it.
     */
    private Map<String, Long> lastTimes = new HashMap<>();

    // Ids de las notificaciones propias de los chats pendientes del ultimo calculo
    private Set<Integer> shownIds = new HashSet<>();

    // Accion de respuesta y demas acciones (por etiqueta) de la notificacion de origen de cada chat
    private Map<String, NotificationAction> replyActions = new HashMap<>();
    private Map<String, Map<String, NotificationAction>> chatActions = new HashMap<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String key = intent.getStringExtra("mClaveNotificacion");

                // A missing ACCION_FILTER reads as 0 and, like any other unknown code, does
                // nothing.
                switch (intent.getIntExtra("ACCION_FILTER", 0)) {
                    case 5000:
                        // Because the receiver exists only while the listener is connected,
                        // getting 5010 back tells the screen that the service is connected.
                        send(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY").putExtra("ACCION_FILTER", 5010));
                        break;
                    case 5050:
                        deleteOldAudios();
                        break;
                    case 5190:
                        store.markAsRead(intent.getStringExtra("mPaquete"), key);
                        break;
                    case 5500:
                        // showPending skips this key, so the chat on screen gets no notification
                        // of its own.
                        chatOnScreen = key;
                        break;
                    case 5510:
                        // Clears only when the closed chat is still the one recorded, so a late
                        // 5510 from a previous chat cannot clear a newer 5500.
                        if (key != null && key.equals(chatOnScreen)) {
                            chatOnScreen = "";
                        }
                        break;
                    case 5600:
                    case 5650:
                        showPending();
                        break;
                    case 5200:
                        sendActions(key);
                        break;
                    case 5300:
                        // A missing mIdRegistro becomes 0.
                        sendReply(key, intent.getStringExtra("mTextoRespuesta"), intent.getLongExtra("mIdRegistro", 0));
                        break;
                    case 5400:
                        runAction(key, intent.getStringExtra("mClaveAccion"));
                        break;
                }
            } catch (Exception e) {
                // One failing request is logged and dropped; the receiver stays registered.
                logger.logError(tag, "mReceptorServicio", e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            logger = new ErrorLogger(this);
            helper = new AppHelper(this);
            store = new NotificationStore(this);
            blockedStore = new BlockedChatStore(this);
            appsStore = new SelectedAppsStore(this);
        } catch (Exception e) {
            logger.logError(tag, "onCreate", e);
        }
    }

    @Override
    public void onListenerConnected() {
        try {
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.lumaticsoft.wimlow.FILTER_SERVICE"), ContextCompat.RECEIVER_EXPORTED);
                // Set only after a successful register, so a failed attempt is retried on the next
                // connection.
                receiverRegistered = true;
            }
        } catch (Exception e) {
            logger.logError(tag, "onListenerConnected", e);
        }
    }

    @Override
    public void onListenerDisconnected() {
        try {
            if (receiverRegistered) {
                // Cleared before unregistering, so a throwing unregister is not retried.
                receiverRegistered = false;
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            logger.logError(tag, "onListenerDisconnected", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the receiver even when the system destroys the service without disconnecting
            // it first.
            onListenerDisconnected();
            store.closeDatabase();
            blockedStore.closeDb();
            appsStore.close();
        } catch (Exception e) {
            logger.logError(tag, "onDestroy", e);
        }
        super.onDestroy();
    }

    /**
     * Guarda el mensaje nuevo de una notificacion de una aplicacion seleccionada.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Notification n = sbn.getNotification();
            String pkg = sbn.getPackageName();
            String key = sbn.getKey();

            // Ignores the app's own notifications, unselected apps, group summaries and ongoing
            // events. For example, flags carrying FLAG_GROUP_SUMMARY give a nonzero AND, so the
            // method returns.
            if (pkg.equals(getPackageName()) || !appsStore.getPackageNames().contains(pkg)
                    || (n.flags & (Notification.FLAG_GROUP_SUMMARY | Notification.FLAG_ONGOING_EVENT)) != 0) {
                return;
            }
            // Runs before any content check, so even a post without text refreshes the reply and
            // action cache.
            cacheActions(key, n);

            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            String subject = title == null ? "" : title.toString();
            // Big text is preferred, and EXTRA_TEXT is used only when it is absent.
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (text == null) {
                text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            String body = text == null ? "" : text.toString();
            boolean saved = false;

            // En un chat con MessagingStyle valen sus mensajes posteriores al ultimo guardado del chat
            // (del primer aviso del chat desde que arranco el servicio, solo el ultimo); sin remitente son del usuario
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            if (style != null && !style.getMessages().isEmpty()) {
                List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
                // put returns the previous newest timestamp. On a key's first post that value is
                // null, so the loop starts at the last message only. On later posts, with stored
                // 200 and messages at 100, 200 and 300, every message is checked but only 300
                // passes.
                Long newest = lastTimes.put(key, messages.get(messages.size() - 1).getTimestamp());

                for (NotificationCompat.MessagingStyle.Message message : messages.subList(newest == null ? messages.size() - 1 : 0, messages.size())) {
                    // Messages without a person are the user's own and are never saved.
                    if (message.getPerson() != null && (newest == null || message.getTimestamp() > newest)) {
                        String member = "";
                        // Only group chats with a title replace the subject and fill member with
                        // the sender's name; other chats keep EXTRA_TITLE and an empty member.
                        if (style.isGroupConversation() && style.getConversationTitle() != null) {
                            subject = style.getConversationTitle().toString();
                            member = message.getPerson().getName() == null ? "" : message.getPerson().getName().toString();
                        }
                        // Uses |= so showPending runs once after the loop if any message was
                        // stored.
                        saved |= saveMessage(sbn, subject, member, message.getText() == null ? "" : message.getText().toString());
                    }
                }
            } else {
                // With when 1000 and body hi, the signature is 1000, a blank line, then hi. A
                // repost with the same time and body matches and is skipped.
                String signature = n.when + "\n\n" + body;
                // If subject and body are both empty, the put is short-circuited, so the stored
                // signature does not change.
                if ((!subject.isEmpty() || !body.isEmpty()) && !signature.equals(lastMessages.put(key, signature))) {
                    saved = saveMessage(sbn, subject, "", body);
                }
            }
            if (saved) {
                showPending();
            }
        } catch (Exception e) {
            logger.logError(tag, "onNotificationPosted", e);
        }
    }

    /**
     * Guarda un mensaje recibido del chat y lo avisa con 5150; el de un chat bloqueado solo se cuenta.
     */
    private boolean saveMessage(StatusBarNotification sbn, String subject, String member, String body) {
        String key = sbn.getKey();
        String pkg = sbn.getPackageName();

        // A blocked chat only has its counter raised, and returns false so no refresh follows.
        if (blockedStore.isBlocked(key)) {
            blockedStore.incrementBlockedCount(key);
            return false;
        }

        Notification n = sbn.getNotification();
        Object picture = n.extras.get(Notification.EXTRA_PICTURE);
        StoredItem item = new StoredItem();
        item.setKey(key);
        item.setPackageName(pkg);
        item.setAuthor(subject);
        item.setLabel(member);
        item.setText(body);
        // Stores an empty array, never null, when the picture extra is not a Bitmap.
        item.setThumbnail(picture instanceof Bitmap ? helper.compressJpeg((Bitmap) picture, 50000) : new byte[0]);
        item.setPayload(null);
        item.setType(1);
        item.setSendState(0);
        item.setUnreadMark(1);

        byte[] icon = null;
        if (n.getLargeIcon() != null) {
            // icon stays null when the notification has no large icon, and the store receives that
            // null.
            icon = helper.compressIcon(helper.drawableToBitmap(n.getLargeIcon().loadDrawable(this)), 20000);
        }

        long id = store.saveNotification(item, icon);
        // Only a positive row id counts as stored, and only then are screens told and the voice
        // note copied.
        if (id > 0) {
            send(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY").putExtra("ACCION_FILTER", 5150)
                    .putExtra("mPaquete", pkg).putExtra("mClaveNotificacion", key)
                    .putExtra("mIdRegistro", id).putExtra("mScrollFinal", false));

            // Runs after the row exists because the copied file's name carries its id.
            copyVoiceNote(pkg, body, id);
        }
        return id > 0;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            // After removal, a reply or action for this key finds nothing and reports a failed
            // result.
            replyActions.remove(sbn.getKey());
            chatActions.remove(sbn.getKey());
        } catch (Exception e) {
            logger.logError(tag, "onNotificationRemoved", e);
        }
    }

    private void send(Intent intent) {
        // Setting the package keeps the broadcast within this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Muestra las notificaciones propias de los chats no leidos, menos el chat en pantalla; quita las de
     * los chats que ya no estan pendientes y el resumen mientras haya menos de dos.
     */
    private void showPending() {
        StringBuilder keys = new StringBuilder();
        Set<Integer> ids = new HashSet<>();

        for (NotificationData chat : store.getHeaders("WHERE A.cantidad_no_leidas > 0")) {
            if (!chat.getKey().equals(chatOnScreen)) {
                // Each key is quoted and escaped, so keys a and b'c become 'a','b''c'.
                keys.append(keys.length() > 0 ? "," : "").append(DatabaseUtils.sqlEscapeString(chat.getKey()));
                // The chat's header id doubles as its notification id.
                ids.add(store.getHeaderInfo(chat.getKey()).getHeaderId());
            }
        }
        store.showPendingNotifications("(" + keys + ")");

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Cancels ids shown last time that are no longer pending; for example, previous {4, 7} and
        // current {7} cancel 4.
        for (int id : shownIds) {
            if (!ids.contains(id)) {
                manager.cancel(id);
            }
        }
        // Id 0 is cancelled whenever fewer than two chats are pending.
        if (ids.size() < 2) {
            manager.cancel(0);
        }
        // Replaced rather than merged, so the next call compares only against this result.
        shownIds = ids;
    }

    /**
     * Guarda las acciones de la notificacion de origen; el icono PNG va en sus extras para 5210.
     */
    private void cacheActions(String key, Notification n) {
        // Insertion order is kept, so sendActions offers the first labelled actions in their
        // source order; a repeated title keeps its first position but takes the later action.
        Map<String, NotificationAction> actions = new LinkedHashMap<>();
        // Removed first, so a repost without a reply input stops offering replies.
        replyActions.remove(key);

        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                NotificationAction action = new NotificationAction();
                action.remoteInputs = a.getRemoteInputs();
                action.actionIntent = a.actionIntent;
                // The copy lets mIcono be added without touching the source action's extras.
                action.extras = new Bundle(a.getExtras());

                // An action with remote inputs becomes the reply, the last one wins, and it is not
                // listed among labelled actions; untitled actions without inputs are dropped.
                if (action.remoteInputs != null && action.remoteInputs.length > 0) {
                    replyActions.put(key, action);
                } else if (a.title != null) {
                    byte[] icon = a.getIcon() == null ? new byte[0] : helper.toPngBytes(helper.drawableToBitmap(a.getIcon().loadDrawable(this)));
                    // An empty PNG is stored as null.
                    action.extras.putByteArray("mIcono", icon.length > 0 ? icon : null);
                    actions.put(a.title.toString(), action);
                }
            }
        }
        chatActions.put(key, actions);
    }

    /**
     * 5210: si el chat se puede responder y hasta 3 acciones de su notificacion.
     */
    private void sendActions(String key) {
        Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY_CHAT").putExtra("ACCION_FILTER", 5210)
                .putExtra("mClaveNotificacion", key).putExtra("mRespuestaNotificacionActiva", replyActions.containsKey(key));
        int i = 0;

        if (chatActions.containsKey(key)) {
            for (Map.Entry<String, NotificationAction> action : chatActions.get(key).entrySet()) {
                // i is raised before the check, so five actions fill extras 1 to 3 and the loop
                // stops at the fourth.
                if (++i > 3) {
                    break;
                }
                intent.putExtra("mTengoAccion" + i, true).putExtra("mClaveAccion" + i, action.getKey())
                        .putExtra("mIconoAccion" + i, action.getValue().extras.getByteArray("mIcono"));
            }
        }
        send(intent);
    }

    /**
     * 5310: envia el texto por la RemoteInput de la notificacion de origen.
     */
    private void sendReply(String key, String text, long id) {
        boolean result = false;

        try {
            NotificationAction reply = replyActions.get(key);
            if (reply != null) {
                Intent fillIn = new Intent();
                Bundle results = new Bundle();
                for (RemoteInput input : reply.remoteInputs) {
                    // The same text goes under every input's result key.
                    results.putCharSequence(input.getResultKey(), text);
                }
                RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn, results);
                reply.actionIntent.send(this, 0, fillIn);
                result = true;
            }
        } catch (Exception e) {
            logger.logError(tag, "onResponderNotificacion", e);
        }
        // Runs outside the try, so the row always gets 2 on success or 3 otherwise, and the screen
        // always gets an answer.
        store.setSendState(id, result ? 2 : 3);
        send(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY_CHAT").putExtra("ACCION_FILTER", 5310)
                .putExtra("mClaveNotificacion", key).putExtra("mIdRegistro", id).putExtra("mResultado", result));
    }

    /**
     * 5410: ejecuta la accion de la notificacion de origen con esa etiqueta.
     */
    private void runAction(String key, String label) {
        boolean result = false;

        try {
            // An unknown key or label gives null, and the reply carries false.
            NotificationAction action = chatActions.containsKey(key) ? chatActions.get(key).get(label) : null;
            if (action != null) {
                action.actionIntent.send();
                result = true;
            }
        } catch (Exception e) {
            logger.logError(tag, "onEjecutarAccion", e);
        }
        send(new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY_CHAT").putExtra("ACCION_FILTER", 5410)
                .putExtra("mClaveNotificacion", key).putExtra("mClaveAccion", label).putExtra("mResultado", result));
    }

    /**
     * Copia la nota de voz de WhatsApp mas cercana a este momento (opcion "6600").
     */
    private void copyVoiceNote(String pkg, String text, long id) {
        try {
            // Needs the one package checked, a body starting with that fixed code point, and
            // option 6600, which defaults to true.
            if (pkg.equals("com.whatsapp") && text.startsWith(new String(Character.toChars(127908)))
                    && getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("6600", true)) {
                // Searches files in a window from 30 seconds before now to 30 seconds after.
                long now = System.currentTimeMillis();
                FileManager files = new FileManager(this, pkg);
                files.findWhatsAppVoiceNotes(now - 30000, now + 30000, "audio");

                DocumentFile audio = null;
                for (ListenerHolder found : files.getFoundFiles()) {
                    // Keeps the file whose lastModified is closest to now; with files at now−20 s
                    // and now+5 s, the second wins.
                    if (audio == null || Math.abs(now - found.getFile().lastModified()) < Math.abs(now - audio.lastModified())) {
                        audio = found.getFile();
                    }
                }
                if (audio != null) {
                    try (InputStream in = getContentResolver().openInputStream(audio.getUri());
                         OutputStream out = openFileOutput("SWN_AUD_" + id + "_SWN_AUD.ppg", MODE_PRIVATE)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(tag, "onCopiarNotaDeVoz", e);
        }
    }

    /**
     * 5050: borra las copias de audio mas viejas que los dias de la opcion "6610" (0 las guarda).
     */
    private void deleteOldAudios() {
        int days = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("6610", 0);
        File[] files = getFilesDir().listFiles();

        if (days > 0 && files != null) {
            for (File file : files) {
                // The long multiplier keeps large day counts from overflowing int; 7 days gives
                // 604800000 ms.
                if (file.getName().startsWith("SWN_AUD_") && file.lastModified() < System.currentTimeMillis() - days * 86400000L) {
                    file.delete();
                }
            }
        }
    }
}
