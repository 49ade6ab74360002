/*
 * Stores captured notifications in a local SQLite database and reads them back for chat lists,
 * message pages and status-bar alerts. One header row per notification key
 * (EncabezadosNotificaciones) keeps the latest text, icon, unread count and a numeric id.
 * Notificaciones holds each message, and EncabezadosFijados holds pin order. Most reads join
 * AplicacionesSeleccionadas, so only packages listed there show up. Text and image bytes are
 * encrypted through Encrypter when that works, and encrip_ok tells each reader whether to decrypt.
 * The constructor opens one handle that every method shares until closeDatabase, and each method
 * logs and swallows its own failures, returning defaults.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.lumaticsoft.wimlow.R;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every public method catches its own exceptions, logs them under tag and returns an empty or
 * default value, so callers never see a failure and an empty result may mean an error.
 */
class NotificationStore {

    /**
     * Passed as the first argument of every logError call, so all failures from this store share
     * one label.
     */
    private String tag = "NotificacionesRegistradas";

    /**
     * Used for preferences, system services, private file deletion and broadcasts.
     */
    private Context context;

    /**
     * Opened once in the constructor and shared by every query and write. getReadableDatabase
     * normally returns the same writable handle as getWritableDatabase, and the insert, update and
     * delete methods here rely on that.
     */
    private SQLiteDatabase database;

    /**
     * Receives every caught exception, and the swallowed ones are visible only through it.
     */
    private ErrorLogger logger;

    /**
     * Encrypts text, icon and image bytes in saveNotification and decrypts them when rows with
     * encrip_ok = 1 are read back.
     */
    private Encrypter crypto;

    private NotificationDatabaseHelper dbHelper;

    NotificationStore(Context context) {
        // The logger is created first so the catch block can report a failure of the encrypter,
        // helper or database open. After such a failure the handle is null or closed, and every
        // later method fails inside its own try and returns its default.
        try {
            this.context = context;
            logger = new ErrorLogger(context);
            crypto = new Encrypter(this.context);
            dbHelper = new NotificationDatabaseHelper(this.context, "WimLow", null, 1);
            // SQLiteOpenHelper runs its create or upgrade callbacks on this first open, with the
            // version 1 passed above.
            database = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            try {
                logger.logError(tag, "NotificacionesRegistradas DB", e);

                // Releases whatever was opened. If the helper was never created, closeDatabase
                // throws internally and logs, or if even the logger is missing, the empty catch
                // below absorbs it.
                closeDatabase();
            } catch (Exception dbE) {
            }
        }
    }

    /**
     * Obtiene el ID del proximo elemento fijado.
     */
    private int nextPinMark() {
        // Returns one above the highest stored pin mark, so each new pin sorts after all existing
        // ones. With marks 1, 2 and 5 the result is 6. On an empty table MAX yields NULL, which
        // getInt reads as 0, giving 1, and a failed query also gives 1.
        Cursor cursor = null;
        int mark = 0;

        try {
            cursor = database.rawQuery("SELECT MAX(marca_fijado) AS marca_fijado FROM EncabezadosFijados", null);

            if (cursor.moveToFirst()) {
                mark = cursor.getInt(cursor.getColumnIndex("marca_fijado"));
            }
            // Closing here and again in finally is harmless because finally checks isClosed first.
            // The finally call covers the path where an exception skipped this line.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getMaximoItemFijado", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        // mark stays 0 on any failure, so the caller always receives a positive mark.
        return (mark + 1);
    }

    /**
     * Obtiene el ID del proximo encabezado de notificacion.
     */
    private int nextHeaderId() {
        // Uses the same MAX-plus-one scheme as nextPinMark for header ids, so ids start at 1 and
        // grow. showPendingNotifications uses this id as the notification id and as the
        // PendingIntent request code, so two headers must not share it.
        Cursor cursor = null;
        int id = 0;

        try {
            cursor = database.rawQuery("SELECT MAX(id_encabezado_notificacion) AS maximo_id FROM EncabezadosNotificaciones", null);

            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("maximo_id"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "onBuscarProximoIdNotificacionEncabezado", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        // Example: with headers 1, 4 and 7 the next id is 8, and gaps left by deleted headers are
        // not reused.
        return (id + 1);
    }

    /**
     * Convierte una fecha en formato ano-mes-dia en timestamp.
     */
    private long toTimestamp(String date) {
        // Parses a yyyy-MM-dd day string to the epoch milliseconds of local midnight in the
        // default time zone. An empty or malformed string throws inside, is logged and yields 0.
        long timeStamp = 0L;

        try {
            // Same pattern that loadNotifications uses to format fecha_hora, so a formatted day
            // converts back into a timestamp for its separator.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date mDate = formatter.parse(date);

            timeStamp = mDate.getTime();
        } catch (Exception e) {
            logger.logError(tag, "onPasarFechaATimeStamp", e);
        }

        return timeStamp;
    }

    /**
     * Obtiene la cantidad de notificaciones no leidas.
     */
    public int getUnreadCount(String condition) {
        // Sums unread counts over headers whose package is present in AplicacionesSeleccionadas.
        // The inner join drops headers of unselected packages before summing.
        Cursor cursor = null;
        int value = 0;

        try {
            // The condition is appended verbatim after the join, so it must be empty or a full
            // clause starting with WHERE and using the A or B aliases. showPendingNotifications
            // passes "WHERE A.clave_notificacion IN (...)".
            cursor = database.rawQuery("SELECT SUM(A.cantidad_no_leidas) AS cantidad_no_leidas FROM EncabezadosNotificaciones AS A INNER JOIN AplicacionesSeleccionadas AS B ON A.paquete = B.paquete " + condition, null);

            // SUM over zero rows still returns one row holding NULL, which getInt reads as 0. No
            // matches and a failed query therefore both return 0.
            if (cursor.moveToFirst()) {
                value = cursor.getInt(cursor.getColumnIndex("cantidad_no_leidas"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getPaqueteConNotificacionesNoLeidas", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return value;
    }

    /**
     * Devuelve el encabezado de una notificacion.
     */
    public NotificationData getHeader(String key) {
        // Looks up one header by key without the selected-packages join, so it also finds headers
        // of unselected packages. With no match, the blank NotificationData created here is
        // returned.
        Cursor cursor = null;
        NotificationData notification = new NotificationData();

        try {
            // The constant 0 fills the pin column that toHeader reads, and since 0 is not positive
            // the result is always reported as unpinned.
            cursor = database.rawQuery("SELECT paquete, clave_notificacion, encrip_ok, ultimo_subject, ultimo_integrante_grupo, ultimo_texto, large_icon, ultima_fecha_hora, cantidad_no_leidas, 0 AS marca_fijado, es_chat_grupo FROM EncabezadosNotificaciones WHERE clave_notificacion = ?", new String[]{String.valueOf(key)});

            if (cursor.moveToFirst()) {
                // Only the first matching row is used if several rows share the key.
                notification = toHeader(cursor);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getEncabezadosNotificaciones", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return notification;
    }

    /**
     * Devuelve las claves de notificaciones fijadas.
     */
    public List<String> getPinnedKeys() {
        // Collects every pinned key with no ORDER BY, so the list follows whatever order SQLite
        // returns, not the pin order used by getHeaders.
        Cursor cursor = null;
        List<String> keys = new ArrayList<>();

        try {

            cursor = database.rawQuery("SELECT clave_notificacion FROM EncabezadosFijados", null);

            if (cursor.moveToFirst()) {

                do {
                    // Keys are added without the selected-packages filter, so pins of unselected
                    // packages appear here too.
                    keys.add(cursor.getString(cursor.getColumnIndex("clave_notificacion")));

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getEncabezadosFijados", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return keys;
    }

    /**
     * Devuelve encarezados de notificacion.
     */
    public ArrayList<NotificationData> getHeaders(String cond) {
        // Builds the header list for selected packages, with pinned headers first and the rest by
        // recency.
        Cursor cursor = null;
        ArrayList<NotificationData> notifications = new ArrayList<>();

        try {
            // IFNULL gives unpinned headers Integer.MAX_VALUE, so they sort after every pinned
            // one. Pinned headers follow rising mark order, which is pinning order, and ties fall
            // back to newest ultima_fecha_hora. For pinned B (mark 1), pinned A (mark 2) and
            // unpinned C the order is B, A, C. cond must be empty or start with WHERE and use the
            // A, C or D aliases.
            cursor = database.rawQuery("SELECT A.paquete, A.clave_notificacion, A.encrip_ok, A.ultimo_subject, A.ultimo_integrante_grupo, A.ultimo_texto, A.large_icon, A.ultima_fecha_hora, A.cantidad_no_leidas, IFNULL(D.marca_fijado, " + Integer.MAX_VALUE + ") AS marca_fijado, es_chat_grupo FROM EncabezadosNotificaciones AS A INNER JOIN AplicacionesSeleccionadas AS C ON A.paquete = C.paquete LEFT JOIN EncabezadosFijados AS D ON A.clave_notificacion = D.clave_notificacion " + cond + " ORDER BY marca_fijado ASC, A.ultima_fecha_hora DESC", null);

            if (cursor.moveToFirst()) {

                do {
                    // toHeader turns the MAX_VALUE sentinel back into "not pinned", so callers
                    // never see it as a pin.
                    notifications.add(toHeader(cursor));

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getEncabezadosNotificaciones", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return notifications;
    }

    /**
     * Obtiene el registro en la base de datos de una notificacion.
     */
    public StoredItem getNotification(long id) {
        // Fetches one message row by _id. An unknown id returns the blank StoredItem created here
        // rather than null.
        Cursor cursor = null;
        StoredItem notification = new StoredItem();

        try {
            cursor = database.rawQuery("SELECT * FROM Notificaciones WHERE (_id = " + id + ")", null);

            if (cursor.moveToFirst()) {
                notification = toNotification(cursor);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getNotificacionRegistrada", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return notification;
    }

    /**
     * Obtiene las notificaciones registradas de una notificacion.
     */
    public NotificationBatch loadNotifications(String condition, boolean fromFirstUnread, long beforeId, String lastDate) {
        // Returns messages newest first, interleaved with day separators, in one of two modes.
        // With fromFirstUnread it returns every matching row from the oldest unread message
        // onward, with no page limit. Otherwise it returns a page of up to 500 rows older than
        // beforeId. lastDate is the open day left by the previous page, or empty on the first
        // page.
        Cursor mCursor = null;
        long lastId = 0;
        int position = 0;
        int counter = 0;
        // Holds the yyyy-MM-dd day of the current run of rows and is handed back as the next
        // call's lastDate.
        String date = "";
        NotificationBatch notifications = new NotificationBatch();

        try {
            String query = "";
            if (fromFirstUnread) {
                // If no row is unread, MIN(_id) is NULL, _id >= NULL matches nothing and the
                // result is empty. position then stays 0 and no unread marker is added.
                query = "SELECT * FROM Notificaciones WHERE " + condition + " AND _id >= (SELECT MIN(_id) FROM Notificaciones WHERE marca_no_leida = 1 AND " + condition + ") ORDER BY _id DESC";
            } else {
                if (beforeId > 0) {
                    // condition must be a bare predicate without WHERE, because both queries put
                    // WHERE in front of it. Here it is narrowed so the next page starts just below
                    // the smallest id returned by the previous one.
                    condition += " AND _id < " + beforeId;
                }
                query = "SELECT * FROM Notificaciones WHERE " + condition + " ORDER BY _id DESC LIMIT " + 500;
            }

            mCursor = database.rawQuery(query, null);

            if (mCursor.moveToFirst()) {
                // Days come from the default locale and time zone, so a message belongs to its
                // local calendar day.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                date = formatter.format(mCursor.getLong(mCursor.getColumnIndex("fecha_hora")));
                // A separator is emitted only after all of a day's rows have been seen, so a full
                // previous page left its last day open. If this page starts on another day, that
                // pending separator goes first. If this page continues the same day, the day stays
                // open.
                if (!lastDate.equals("") && !lastDate.equals(date)) notifications.addEntry(createDateSeparator(toTimestamp(lastDate))); // separador del último día de la página anterior
                boolean found = true;
                // position counts entries added by the loop, rows plus separators, starting at 1
                // for the first row.
                position = 1;
                // Walks rows in descending _id, and when the next row falls on another day, a
                // separator carrying the finished day is added after that day's rows. For rows on
                // days D2, D2, D1 the sequence is row, row, separator(D2), row, with D1 still open
                // when the loop ends.
                while (found) {
                    try {
                        lastId = mCursor.getLong(mCursor.getColumnIndex("_id"));
                        // Unread rows are tallied for the fromFirstUnread result only.
                        if (mCursor.getInt(mCursor.getColumnIndex("marca_no_leida")) == 1) {
                            counter++;
                        }
                        // Real rows are converted with toNotification, so they carry decrypted
                        // text when encrip_ok = 1.
                        notifications.addEntry(toNotification(mCursor));

                        if (mCursor.moveToNext()) {
                            position++;
                            String mDate = formatter.format(mCursor.getLong(mCursor.getColumnIndex("fecha_hora")));

                            if (!mDate.equals(date)) {
                                notifications.addEntry(createDateSeparator(toTimestamp(date)));
                                date = mDate;
                                // A separator takes a slot too, so after the loop position equals
                                // the number of entries the loop added. Three rows with one day
                                // change give 4.
                                position++;
                            }
                        } else {
                            found = false;
                        }
                    } catch (Exception e) {
                        logger.logError(tag, "getNotificacionesRegistradas-mCursor", e);
                    }
                }
            } else {
                // With no rows, the day left open by the previous page carries over so the
                // last-page branch can close it.
                date = lastDate;
            }
            // The 500 threshold is compared against position, which includes in-loop separators,
            // not just rows. A short or empty page closes the remaining open day with a final
            // separator. In fromFirstUnread mode the day is never closed here, and the page is
            // reported as not last.
            if (position < 500 && !fromFirstUnread) {
                notifications.setLastPage(true);

                if (!date.trim().equals("")) {
                    notifications.addEntry(createDateSeparator(toTimestamp(date)));
                }
            } else {
                notifications.setLastPage(false);
            }
            // In fromFirstUnread mode the oldest unread row is the last row read, so the
            // placeholder lands right after it and position is the count of entries before it.
            // Rows read R, unread U3, U2, U1 on one day give position 4 and count 3.
            if (fromFirstUnread && position > 0) {
                notifications.addEntry(createPlaceholder(toTimestamp(date)));
                notifications.setUnreadSeparatorPosition(position); // posición del separador de no leídas
                notifications.setCount(counter);
            }
            notifications.setLastId(lastId); // último _id leído: cursor de la página siguiente
            // Either the day still open when paging stopped, or the day already closed by a last
            // page.
            notifications.setLastDate(date);

            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getNotificacionesRegistradas", e);
        } finally {
            try {
                if (null != mCursor && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }

        return notifications;
    }

    /**
     * Verifica si hay notificaciones sin leer.
     */
    public boolean hasUnread(String pkg) {
        // With the app's own package name the check spans every selected package, otherwise only
        // the given one. Headers of unselected packages never count.
        boolean found = false;
        Cursor cursor = null;

        try {
            String queryCommand = "";
            String[] queryArgs = null;
            // A null pkg throws on trim, is logged and returns false.
            if (pkg.trim().equals(context.getPackageName())) {
                queryCommand = "SELECT A.cantidad_no_leidas FROM EncabezadosNotificaciones AS A INNER JOIN AplicacionesSeleccionadas AS B ON A.paquete = B.paquete WHERE A.cantidad_no_leidas > 0";
            } else {
                queryCommand = "SELECT A.cantidad_no_leidas FROM EncabezadosNotificaciones AS A INNER JOIN AplicacionesSeleccionadas AS B ON A.paquete = B.paquete WHERE  A.paquete = ? AND  A.cantidad_no_leidas > 0";
                queryArgs = new String[]{pkg};
            }
            cursor = database.rawQuery(queryCommand, queryArgs);

            if (cursor.moveToFirst()) {
                // The WHERE already keeps only counts above 0, so finding any row is enough for
                // true.
                int count = cursor.getInt(cursor.getColumnIndex("cantidad_no_leidas"));
                if (count >= 1) {
                    found = true;
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getPaqueteConNotificacionesNoLeidas", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return found;
    }

    /**
     * Devuelve aplicaciones con notificaciones sin leer.
     */
    public List<String> getUnreadPackages() {
        List<String> packages = new ArrayList<>();
        Cursor cursor = null;

        try {
            // GROUP BY returns each package once even when it has several unread headers.
            cursor = database.rawQuery("SELECT A.paquete FROM EncabezadosNotificaciones AS A INNER JOIN AplicacionesSeleccionadas AS B ON A.paquete = B.paquete WHERE A.cantidad_no_leidas > 0 GROUP BY A.paquete", null);

            if (cursor.moveToFirst()) {

                do {
                    packages.add(cursor.getString(cursor.getColumnIndex("paquete")));

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "getPaquetesConNotificacionesNoLeidas", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return packages;
    }

    /**
     * Borra el registro en la base de datos de una notificacion.
     */
    public void deleteNotification(long id) {
        // Deletes the message row, then a private file whose name embeds the same id. The file
        // step has its own empty catch, so trouble there never masks the row deletion.
        try {
            database.execSQL("DELETE FROM Notificaciones WHERE (_id = " + id + ")");

            try {
                String file = "SWN_AUD_" + String.valueOf(id) + "_SWN_AUD.ppg";
                // Context.deleteFile returns false for a missing file instead of throwing, so rows
                // without a file pass through quietly.
                context.deleteFile(file);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            logger.logError(tag, "onBorrarNotificacion", e);
        }
    }

    /**
     * Obtiene informacion del encabezado de la notificacion, si la misma ya
     * existe.
     */
    public ListState getHeaderInfo(String key) {
        // Reads the unread count, group flag and id of an existing header. If none exists, the
        // ListState keeps its initial values, and saveNotification treats an id below 1 as a new
        // header.
        Cursor cursor = null;
        ListState state = new ListState();

        try {
            cursor = database.rawQuery("SELECT cantidad_no_leidas, es_chat_grupo, id_encabezado_notificacion FROM EncabezadosNotificaciones WHERE clave_notificacion = ?", new String[]{String.valueOf(key)});

            if (cursor.moveToFirst()) {
                // These three values are exactly what saveNotification carries forward when it
                // rewrites the header.
                state.setUnreadCount(cursor.getInt(cursor.getColumnIndex("cantidad_no_leidas")));
                state.setGroupChat(cursor.getInt(cursor.getColumnIndex("es_chat_grupo")));
                state.setHeaderId(cursor.getInt(cursor.getColumnIndex("id_encabezado_notificacion")));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            logger.logError(tag, "onBuscarInfoEncabezado", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return state;
    }

    /**
     * Guarda el estado de envio de la notificacion.
     */
    public void setSendState(long id, int state) {
        try {
            // Overwrites estado_envio for one row, and an unknown id updates nothing and reports
            // nothing.
            database.execSQL("UPDATE Notificaciones SET estado_envio = " + String.valueOf(state) + " WHERE (_id = " + id + ")");
        } catch (Exception e) {
            logger.logError(tag, "onCambiarEstadoEnvio", e);
        }
    }

    /**
     * Cierra la base de datos en uso.
     */
    public void closeDatabase() {
        // After this the shared handle is closed, and every other method fails inside its try,
        // logs and returns its default. It should be the last call on an instance.
        try {
            if (database.isOpen()) {
                database.close();
            }
            // The helper is closed even when the handle was already closed, so both are released.
            dbHelper.close();
        } catch (Exception e) {
            logger.logError(tag, "onCierroBD", e);
        }
    }

    /**
     * Fija un encabezado de notificacion.
     */
    public void pinHeader(String key) {
        // Gives the key the next pin mark, placing it after all current pins.
        try {
            ContentValues values = new ContentValues();

            values.clear();
            values.put("clave_notificacion", key);
            values.put("marca_fijado", nextPinMark());

            // CONFLICT_REPLACE means that when the table's constraints reject a second row for the
            // same key, the old row is replaced. Re-pinning then moves the key to the end of the
            // pin order.
            database.insertWithOnConflict("EncabezadosFijados", "clave_notificacion, marca_fijado", values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            logger.logError(tag, "onFijarEncabezadoNotificacion", e);
        }
    }

    /**
     * Devuelve el formato de encabezado de la notificacion.
     */
    public NotificationData toHeader(Cursor cursor) {
        // Maps one header row to NotificationData. The cursor must contain every column read
        // below, including marca_fijado and es_chat_grupo, which both getHeader and getHeaders
        // select.
        NotificationData notification = new NotificationData();
        String title, subtitle, ticker;
        byte[] iconData = null;

        try {
            title = "";
            subtitle = "";
            ticker = "";

            notification.setPackageName(cursor.getString(cursor.getColumnIndex("paquete")));
            notification.setKey(cursor.getString(cursor.getColumnIndex("clave_notificacion")));

            // Any encrip_ok other than 1 means the blobs hold plain UTF-8 bytes. Each null text
            // blob becomes an empty string and a null icon an empty array.
            if (cursor.getInt(cursor.getColumnIndex("encrip_ok")) != 1) {
                if (cursor.getBlob(cursor.getColumnIndex("ultimo_subject")) != null) {
                    title = new String(cursor.getBlob(cursor.getColumnIndex("ultimo_subject")), StandardCharsets.UTF_8);
                }
                if (cursor.getBlob(cursor.getColumnIndex("ultimo_integrante_grupo")) != null) {
                    subtitle = new String(cursor.getBlob(cursor.getColumnIndex("ultimo_integrante_grupo")), StandardCharsets.UTF_8);
                }
                if (cursor.getBlob(cursor.getColumnIndex("ultimo_texto")) != null) {
                    ticker = new String(cursor.getBlob(cursor.getColumnIndex("ultimo_texto")), StandardCharsets.UTF_8);
                }
                if (cursor.getBlob(cursor.getColumnIndex("large_icon")) != null) {
                    iconData = cursor.getBlob(cursor.getColumnIndex("large_icon"));
                } else {
                    iconData = new byte[0];
                }
            } else {
                // Lo que no se llega a desencriptar queda en null
                title = null;
                subtitle = null;
                ticker = null;
                // Example: if decrypting the group member throws, title keeps its decrypted text
                // while subtitle, ticker and icon stay null, so consumers of this object must
                // accept null fields.
                try {
                    if (cursor.getBlob(cursor.getColumnIndex("ultimo_subject")) != null) {
                        title = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("ultimo_subject"))), StandardCharsets.UTF_8);
                    } else {
                        title = "";
                    }
                    if (cursor.getBlob(cursor.getColumnIndex("ultimo_integrante_grupo")) != null) {
                        subtitle = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("ultimo_integrante_grupo"))), StandardCharsets.UTF_8);
                    } else {
                        subtitle = "";
                    }
                    if (cursor.getBlob(cursor.getColumnIndex("ultimo_texto")) != null) {
                        ticker = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("ultimo_texto"))), StandardCharsets.UTF_8);
                    } else {
                        ticker = "";
                    }
                    if (cursor.getBlob(cursor.getColumnIndex("large_icon")) != null) {
                        iconData = crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("large_icon")));
                    } else {
                        iconData = new byte[0];
                    }
                } catch (Exception e) {
                    logger.logError(tag, "onCrearNotificacion-onDesencriptar", e);
                }
            }
            // Setters run after both branches, so the plain and decrypted paths fill the same
            // fields.
            notification.setTitle(title);
            notification.setSubtitle(subtitle);
            notification.setTicker(ticker);
            notification.setIconData(iconData);
            // ultima_fecha_hora is the save time of the latest message written by
            // saveNotification.
            notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("ultima_fecha_hora")));
            notification.setUnreadCount(cursor.getInt(cursor.getColumnIndex("cantidad_no_leidas")));
            notification.setGroupChat(cursor.getInt(cursor.getColumnIndex("es_chat_grupo")));

            // Only a positive mark other than Integer.MAX_VALUE counts as pinned, because
            // getHeader supplies 0 and getHeaders supplies MAX_VALUE for unpinned headers.
            if (cursor.getInt(cursor.getColumnIndex("marca_fijado")) > 0) {
                if (cursor.getInt(cursor.getColumnIndex("marca_fijado")) != Integer.MAX_VALUE) {
                    notification.setPinned(true);
                }
            }
        } catch (Exception e) {
            // An exception part-way returns the object with only the fields set so far.
            logger.logError(tag, "onFormateoEncabezadoNotificacion", e);
        }

        return notification;
    }

    /**
     * Devuelve el formato de una notificacion.
     */
    public StoredItem toNotification(Cursor cursor) {
        // Maps one Notificaciones row, and the cursor must include every column read here, as the
        // SELECT * queries do.
        StoredItem notification = new StoredItem();
        String title, subtitle, ticker;
        byte[] image;

        try {
            notification.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            notification.setTimestamp(cursor.getLong(cursor.getColumnIndex("fecha_hora")));
            notification.setType(cursor.getInt(cursor.getColumnIndex("tipo_notificacion")));
            notification.setPackageName(cursor.getString(cursor.getColumnIndex("paquete")));
            notification.setKey(cursor.getString(cursor.getColumnIndex("clave_notificacion")));
            title = null;
            subtitle = null;
            ticker = null;
            image = null;

            if (cursor.getInt(cursor.getColumnIndex("encrip_ok")) != 1) {
                // Unlike toHeader, this plain branch has no null guard on text blobs. A null blob
                // makes new String throw, and the outer catch returns the item with only id,
                // timestamp, type, package and key filled.
                title = new String(cursor.getBlob(cursor.getColumnIndex("subject")), StandardCharsets.UTF_8);
                subtitle = new String(cursor.getBlob(cursor.getColumnIndex("integrante_grupo")), StandardCharsets.UTF_8);
                ticker = new String(cursor.getBlob(cursor.getColumnIndex("texto")), StandardCharsets.UTF_8);
                // A null image becomes an empty array so callers can test its length.
                image = cursor.isNull(cursor.getColumnIndex("imagen")) ? new byte[0] : cursor.getBlob(cursor.getColumnIndex("imagen"));
            } else {
                try {
                    title = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("subject"))), StandardCharsets.UTF_8);
                    subtitle = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("integrante_grupo"))), StandardCharsets.UTF_8);
                    ticker = new String(crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("texto"))), StandardCharsets.UTF_8);
                    // A throw from any decrypt call leaves the later fields null while earlier
                    // ones keep their decrypted text, and the setters below still run.
                    image = crypto.decrypt(cursor.getBlob(cursor.getColumnIndex("imagen")));
                } catch (Exception e) {
                    logger.logError(tag, "onCrearNotificacion-onDesencriptar", e);
                }
            }
            notification.setAuthor(title);
            notification.setLabel(subtitle);
            notification.setText(ticker);
            notification.setThumbnail(image);
            // The payload blob is stored and returned as is, without encryption.
            notification.setPayload(cursor.getBlob(cursor.getColumnIndex("extra")));
            notification.setSendState(cursor.getInt(cursor.getColumnIndex("estado_envio")));
            notification.setUnreadMark(cursor.getInt(cursor.getColumnIndex("marca_no_leida")));
        } catch (Exception e) {
            logger.logError(tag, "onFormateoNotificacion", e);
        }

        return notification;
    }

    /**
     * Muestra las notificaciones pendientes en la barra de notificaciones.
     */
    @SuppressLint("MissingPermission")
    public void showPendingNotifications(String keys) {
        // Serialises callers on this instance so two refreshes cannot interleave posting and
        // cancelling. keys must be an SQL list literal with parentheses, such as "('k1','k2')",
        // because it is pasted into two IN clauses.
        synchronized (this) {
            Cursor cursor = null;

            try {
                SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

                boolean canShowNotification = true;
                try {
                    // The boolean under "6000" defaults to true, so notifications show unless it
                    // was stored as false, and a failure reading it also falls back to showing.
                    canShowNotification = preferences.getBoolean("6000", true);
                } catch (Exception e) {
                    logger.logError(tag, "onGenerarNotificacionesPendientesEnBarraNotificaciones-RecuperarOpcion", e);
                    canShowNotification = true;
                }
                if (canShowNotification) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // counter is the total unread count for the given keys among selected
                    // packages. Zero leads to clearing, and otherwise it becomes the summary's
                    // message count.
                    int counter = getUnreadCount("WHERE A.clave_notificacion IN " + keys);

                    if (counter != 0) {
                        List<String> messageList = new ArrayList<>();
                        AppHelper appHelper = new AppHelper(context);

                        // When the "5000" flag is set, the helper resets the channel before its id
                        // is built below.
                        boolean isSilent = preferences.getBoolean("5000", false);
                        if (isSilent) {
                            appHelper.resetNotificationChannel("WIMLOW_NOTIFICACIONES_NORMALES");
                        }
                        // This channel id is used both for creating the channel and for every
                        // builder below.
                        String key = appHelper.buildChannelName("WIMLOW_NOTIFICACIONES_NORMALES");

                        // Channels exist from Android O, and the light, vibration and sound
                        // choices apply only when the channel is first created, because Android
                        // keeps a channel's settings once it exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (manager.getNotificationChannel(key) == null) {
                                NotificationChannel channel = new NotificationChannel(key, context.getString(R.string.txt_notificaciones), NotificationManager.IMPORTANCE_DEFAULT);

                                channel.enableLights(preferences.getBoolean("6300", false));
                                channel.enableVibration(preferences.getBoolean("6200", false));
                                if (!preferences.getBoolean("6100", false)) {
                                    channel.setSound(null, null);
                                }
                                manager.createNotificationChannel(channel);
                            }
                        }

                        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);

                        // Picks at most five distinct unread keys among those given, ordered by
                        // _id descending, together with the app name from the selected-apps table.
                        cursor = database.rawQuery("SELECT A.clave_notificacion, A.paquete, B.nombre FROM Notificaciones AS A INNER JOIN AplicacionesSeleccionadas AS B ON A.paquete = B.paquete WHERE A.marca_no_leida = 1 AND A.clave_notificacion IN " + keys + " GROUP BY A.clave_notificacion, A.paquete, B.nombre ORDER BY A._id DESC LIMIT 5", null);

                        int chatCount = 0;
                        int requestCode = 0;
                        // Iterates from the last row back to the first, so the newest of the five
                        // chats is posted last.
                        if (cursor.moveToLast()) {
                            do {
                                ++chatCount;

                                String clave = cursor.getString(cursor.getColumnIndex("clave_notificacion"));
                                String paquete = cursor.getString(cursor.getColumnIndex("paquete"));
                                // Both lookups reuse the shared handle while the outer cursor
                                // stays open, and the header id becomes this chat's notification
                                // id and request code.
                                ListState encabezado = getHeaderInfo(clave);
                                NotificationData header = getHeader(clave);
                                // A null icon stays null, and an empty array, which toHeader uses
                                // for a missing icon, makes decodeByteArray return null.
                                Bitmap icon = header.getIconData() == null ? null : BitmapFactory.decodeByteArray(header.getIconData(), 0, header.getIconData().length);
                                NotificationCompat.MessagingStyle person = new NotificationCompat.MessagingStyle("Me");

                                // The group flag set by saveNotification tells MessagingStyle to
                                // render the conversation as a group.
                                if (header.getGroupChat() == 1) {
                                    person.setGroupConversation(true);
                                }
                                Cursor mCursor = null;
                                // Asunto del ultimo mensaje agregado, usado en el titulo de la conversacion
                                String lastSubject = "";
                                try {
                                    // Takes the five newest unread messages of this chat, and
                                    // walking backward from the last row adds them oldest first,
                                    // so MessagingStyle shows them in time order.
                                    mCursor = database.rawQuery("SELECT clave_notificacion, fecha_hora, encrip_ok, subject, integrante_grupo, texto FROM Notificaciones WHERE clave_notificacion = ? AND marca_no_leida  = 1 ORDER BY fecha_hora DESC LIMIT " + 5, new String[]{String.valueOf(clave)});

                                    if (mCursor.moveToLast()) {
                                        while (true) {
                                            final int isEncrypted = mCursor.getInt(mCursor.getColumnIndex("encrip_ok"));
                                            String senderName;
                                            String subject = "";
                                            String member = "";
                                            String messageText;

                                            // A decrypt failure leaves messageText null, while
                                            // subject and member keep whatever was decrypted
                                            // before the throw.
                                            if (isEncrypted == 1) {
                                                try {
                                                    subject = new String(crypto.decrypt(mCursor.getBlob(mCursor.getColumnIndex("subject"))), StandardCharsets.UTF_8);
                                                    member = new String(crypto.decrypt(mCursor.getBlob(mCursor.getColumnIndex("integrante_grupo"))), StandardCharsets.UTF_8);
                                                    messageText = new String(crypto.decrypt(mCursor.getBlob(mCursor.getColumnIndex("texto"))), StandardCharsets.UTF_8);
                                                } catch (Exception e) {
                                                    logger.logError(tag, "onGenerarNotificacionParaClave-onDesencriptar", e);
                                                    messageText = null;
                                                }
                                            } else {
                                                subject = new String(mCursor.getBlob(mCursor.getColumnIndex("subject")), StandardCharsets.UTF_8);
                                                member = new String(mCursor.getBlob(mCursor.getColumnIndex("integrante_grupo")), StandardCharsets.UTF_8);
                                                messageText = new String(mCursor.getBlob(mCursor.getColumnIndex("texto")), StandardCharsets.UTF_8);
                                            }

                                            boolean yaAgrego = false;
                                            // A blank member marks a one-to-one line where the
                                            // subject is both sender and display name. With member
                                            // M and subject S the summary line reads "M @ S:text",
                                            // and with a blank member "S:text".
                                            if (member.trim().equals("")) {
                                                member = subject;
                                                senderName = subject;
                                            } else {
                                                senderName = member + " @ " + subject;
                                            }
                                            // Every message also goes into messageList for the
                                            // summary, so up to 25 lines can collect across five
                                            // chats.
                                            messageList.add(senderName + ":" + messageText);
                                            lastSubject = subject;

                                            // From Android P, a non-group chat with an icon gets a
                                            // Person carrying that bitmap. Any other case, or a
                                            // failure building it, falls back to a plain sender
                                            // name below.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                if (header.getGroupChat() == 0 && null != icon) {
                                                    try {
                                                        Person sender = new Person.Builder().setName(subject).setIcon(IconCompat.createWithBitmap(icon)).build();

                                                        person.addMessage(messageText, mCursor.getLong(mCursor.getColumnIndex("fecha_hora")), sender);

                                                        yaAgrego = true;
                                                    } catch (Exception e) {
                                                        logger.logError(tag, "onGenerarNotificacionParaClave-Person", e);
                                                    }
                                                }
                                            }
                                            if (!yaAgrego) {
                                                person.addMessage(messageText, mCursor.getLong(mCursor.getColumnIndex("fecha_hora")), member);
                                            }
                                            // The loop stops once the first row has been added,
                                            // after up to five messages.
                                            if (!mCursor.moveToPrevious()) {
                                                break;
                                            }
                                        }
                                    }

                                    if (!mCursor.isClosed()) {
                                        mCursor.close();
                                    }
                                } catch (Exception e) {
                                    logger.logError(tag, "onGenerarNotificacionParaClave", e);
                                } finally {
                                    try {
                                        if (null != mCursor && !mCursor.isClosed()) {
                                            mCursor.close();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // lastSubject ends as the subject of the newest message, because
                                // messages were read oldest to newest.
                                person.setConversationTitle(lastSubject + " - " + cursor.getString(cursor.getColumnIndex("nombre")));

                                Intent intent = new Intent(context, ChatActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mClaveNotificacion", clave);
                                intent.putExtras(bundle);

                                // Tapping opens the chat for this key on a fresh task built from
                                // ChatActivity's declared parent stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                stackBuilder.addParentStack(ChatActivity.class);
                                stackBuilder.addNextIntent(intent);

                                PendingIntent resultPendingIntent = null;
                                // The header id as request code keeps each chat's PendingIntent
                                // distinct, since PendingIntent matching ignores extras, and
                                // FLAG_UPDATE_CURRENT refreshes the key extra. From Android S a
                                // mutability flag is required, hence FLAG_IMMUTABLE there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    resultPendingIntent = stackBuilder.getPendingIntent(encabezado.getHeaderId(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                } else {
                                    resultPendingIntent = stackBuilder.getPendingIntent(encabezado.getHeaderId(), PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                // Every chat notification uses the channel id resolved above, so
                                // the channel's sound settings apply from Android O.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, key);

                                builder.setSmallIcon(R.drawable.icono_generacion_notificacion);
                                builder.setAutoCancel(true);
                                // A null bitmap simply leaves the notification without a large
                                // icon.
                                builder.setLargeIcon(icon);
                                builder.setContentIntent(resultPendingIntent);
                                // All chat notifications share one group so the summary posted
                                // below can bundle them.
                                builder.setGroup("Notifications");

                                builder.setStyle(person);

                                builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));

                                // Before O there are no channels, so sound, vibration and lights
                                // are set per notification from the same preferences the channel
                                // uses.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    int defaults = 0;

                                    if (preferences.getBoolean("6200", false)) {
                                        defaults |= Notification.DEFAULT_VIBRATE;
                                    }
                                    if (preferences.getBoolean("6300", false)) {
                                        defaults |= Notification.DEFAULT_LIGHTS;
                                    }
                                    if (preferences.getBoolean("6100", false)) {
                                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        defaults |= Notification.DEFAULT_SOUND;
                                    } else {
                                        builder.setSound(null);
                                    }
                                    // defaults collects only the chosen flags, so 0 means no
                                    // default vibration, lights or sound.
                                    builder.setDefaults(defaults);
                                }
                                // The action button sends a broadcast carrying the package and
                                // key, so its receiver can clear this chat.
                                Intent marcarLeido = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                                marcarLeido.putExtra("ACCION_FILTER", 5190);
                                marcarLeido.putExtra("mPaquete", paquete);
                                marcarLeido.putExtra("mClaveNotificacion", clave);

                                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                                }
                                // requestCode rises per chat within this call, from 0 to at most
                                // 4, so each action's PendingIntent stays separate even though the
                                // intents differ only in extras.
                                PendingIntent intentMarcarLeido = PendingIntent.getBroadcast(context, requestCode, marcarLeido, flags);
                                requestCode++;

                                NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(0, context.getString(R.string.txt_marcar_como_leido), intentMarcarLeido);
                                builder.addAction(action.build());

                                // Posting under the header id replaces this chat's previous
                                // notification, and markAsRead cancels by the same id.
                                managerCompat.notify(encabezado.getHeaderId(), builder.build());
                            } while (cursor.moveToPrevious());
                        }

                        if (!cursor.isClosed()) {
                            cursor.close();
                        }

                        try {
                            // The summary is posted only when at least two chats were posted, so a
                            // single chat stands alone.
                            if (chatCount > 1) {
                                Intent appIntent = new Intent(context, MainScreenActivity.class);
                                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                PendingIntent resultPendingIntent = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    resultPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    // The pre-S request adds FLAG_ONE_SHOT, so the summary's tap
                                    // intent can be sent only once.
                                    resultPendingIntent = PendingIntent.getActivity(context, 0, appIntent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
                                }
                                NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle();

                                // Lines keep the posting order, oldest chat first and each chat's
                                // messages oldest first.
                                for (String txt : messageList) {
                                    bigStyle.addLine(txt);
                                }
                                // Example: 12 unread across the keys shown in 3 chats gives "12
                                // Mensajes de 3 Chats". counter is the full unread sum, so it can
                                // exceed the number of lines listed.
                                bigStyle.setBigContentTitle(counter + " Mensajes de " + chatCount + " Chats");
                                bigStyle.setSummaryText(context.getString(R.string.txt_nombre_aplicacion));

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, key);
                                builder.setContentTitle(context.getString(R.string.txt_nombre_aplicacion));
                                builder.setSmallIcon(R.drawable.icono_generacion_notificacion);
                                builder.setContentIntent(resultPendingIntent);
                                builder.setStyle(bigStyle);
                                builder.setGroup("Notifications");
                                builder.setGroupSummary(true);
                                builder.setAutoCancel(true);
                                builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));

                                // The summary uses id 0, which no header id from nextHeaderId can
                                // take because those start at 1.
                                managerCompat.notify(0, builder.build());
                            }
                        } catch (Exception e) {
                            logger.logError(tag, "onGenerarNotificacionesPendientesEnBarraNotificaciones", e);
                        }
                    } else {
                        try {
                            // With no unread messages for the keys, every notification this app
                            // posted is cleared, not only those of the keys.
                            manager.cancelAll();
                        } catch (Exception e) {
                            logger.logError(tag, "onGenerarNotificacionesPendientesEnBarraNotificaciones", e);
                        }
                    }
                }
            } catch (Exception e) {
                logger.logError(tag, "onGenerarNotificacionesPendientesEnBarraNotificaciones", e);
            } finally {
                try {
                    // Covers the path where an exception left the outer cursor open.
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Elimina el ecabezado de una notificacion.
     */
    public void clearHeader(String key) {
        try {
            // Removes only the header row, leaving that key's messages and any pin row in place.
            database.execSQL("DELETE FROM EncabezadosNotificaciones WHERE clave_notificacion = ?", new Object[]{key});
        } catch (Exception e) {
            logger.logError(tag, "onLimpiarEncabezadoNotificacion", e);
        }
    }

    /**
     * Elimina registros individuales de notificaciones.
     */
    public void clearNotifications(String cond, String pkg) {
        // cond is appended after the table name, so it must be empty or a full WHERE clause, and
        // an empty one selects every message.
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT _id FROM Notificaciones " + cond, null);

            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));

                    // Deleting through deleteNotification also removes each row's private file,
                    // one row at a time.
                    deleteNotification(id);

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // The broadcast goes out even when no rows matched, so listeners refresh for pkg
            // regardless.
            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY");
            intent.putExtra("ACCION_FILTER", 5170);
            intent.putExtra("mPaquete", pkg);

            context.sendBroadcast(intent);
        } catch (Exception e) {
            logger.logError(tag, "onLimpiarNotificaciones", e);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marca las notificaciones leidas de un chat y elimina la notificacion.
     */
    public void markAsRead(String pkg, String key) {
        // Rows are updated first, then the header count, then the broadcast, and finally the
        // status-bar notification is cancelled. The header row still exists at that point, so
        // getHeaderInfo finds the id used when posting.
        try {
            // Only rows of that package and key still marked unread change, so running it twice
            // changes nothing more.
            database.execSQL("UPDATE Notificaciones SET marca_no_leida = 0 WHERE paquete = ? AND clave_notificacion = ? AND marca_no_leida = 1", new Object[]{pkg, key});

            // The header count is zeroed by key alone, matching how saveNotification keeps one
            // count per key.
            database.execSQL("UPDATE EncabezadosNotificaciones SET cantidad_no_leidas = 0 WHERE clave_notificacion = ?", new Object[]{key});
            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY");
            intent.putExtra("ACCION_FILTER", 5160);
            intent.putExtra("mPaquete", pkg);
            intent.putExtra("mClaveNotificacion", key);

            // Listeners get both package and key so they can refresh that single chat.
            context.sendBroadcast(intent);

            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                ListState encabezado = getHeaderInfo(key);

                // A failure here is logged without undoing the database updates above.
                manager.cancel(encabezado.getHeaderId());

                Intent mIntent = new Intent("com.lumaticsoft.wimlow.FILTER_SERVICE");
                mIntent.putExtra("ACCION_FILTER", 5650);

                context.sendBroadcast(mIntent);
            } catch (Exception e) {
                logger.logError(tag, "onMarcarNotificacionesLeidas-Cancelar", e);
            }
        } catch (Exception e) {
            logger.logError(tag, "onMarcarNotificacionesLeidas", e);
        }
    }

    /**
     * Guarda la notificacion en la base de datos.
     */
    public long saveNotification(StoredItem notification, byte[] iconBytes) {
        // Encrypts the fields, writes or replaces the chat's header with the latest text and
        // updated counters, then inserts the message row. It returns the new row id, -1 when
        // SQLiteDatabase.insert fails, or 0 when an exception escapes first.
        int encrypted = 0;
        long result = 0L;
        byte[] title = null;
        byte[] subtitle = null;
        byte[] ticker = null;
        byte[] iconData = null;
        byte[] imageData = null;

        try {
            try {
                // A null author, label or text throws here and falls back to plain storage, where
                // getBytes throws again and the outer catch returns 0.
                title = crypto.encrypt(notification.getAuthor().getBytes());
                subtitle = crypto.encrypt(notification.getLabel().getBytes());
                ticker = crypto.encrypt(notification.getText().getBytes());
                iconData = crypto.encrypt(iconBytes);
                imageData = crypto.encrypt(notification.getThumbnail());
            } catch (Exception e) {
                logger.logError(tag, "onCrearNotificacion-mEncripdado", e);
                title = null;
                subtitle = null;
                ticker = null;
                iconData = null;
                imageData = null;
            }

            // Encryption is all or nothing: if any of the five calls throws, every field is stored
            // plain with encrip_ok 0, so one flag describes the whole row.
            if (title != null && subtitle != null && ticker != null) {
                encrypted = 1;
            } else {
                title = notification.getAuthor().getBytes();
                subtitle = notification.getLabel().getBytes();
                ticker = notification.getText().getBytes();
                imageData = notification.getThumbnail();
                iconData = iconBytes;
            }
            // The stored time is the moment of saving, not a timestamp from the incoming item, and
            // header and message share it.
            long time = Calendar.getInstance().getTime().getTime();

            ListState state = getHeaderInfo(notification.getKey());

            // An existing header keeps its id, so its posted notification and request code stay
            // stable, while a new key gets the next id.
            if (state.getHeaderId() < 1) {
                state.setHeaderId(nextHeaderId());
            }
            // The group flag becomes 1 once any message has a non-blank label, and nothing here
            // resets it, since it starts from the stored header value.
            if (!notification.getLabel().trim().equals("")) {
                state.setGroupChat(1);
            }
            // Example: a header with 3 unread plus an unread incoming item stores 4, while a read
            // item keeps 3.
            if (notification.getUnreadMark() > 0) {
                state.setUnreadCount(state.getUnreadCount() + 1);
            }

            ContentValues values = new ContentValues();
            values.clear();
            values.put("clave_notificacion", notification.getKey());
            values.put("paquete", notification.getPackageName());
            values.put("encrip_ok", encrypted);
            // The header keeps the newest message's bytes in the same encrypted or plain form as
            // the row, under the same encrip_ok.
            values.put("ultimo_subject", title);
            values.put("ultimo_integrante_grupo", subtitle);
            values.put("ultimo_texto", ticker);
            values.put("ultima_fecha_hora", time);
            values.put("cantidad_no_leidas", state.getUnreadCount());
            values.put("large_icon", iconData);
            values.put("es_chat_grupo", state.getGroupChat());
            values.put("id_encabezado_notificacion", state.getHeaderId());

            // CONFLICT_REPLACE overwrites this key's header when a constraint conflict occurs, so
            // one header row per key tracks the latest message.
            database.insertWithOnConflict("EncabezadosNotificaciones", "clave_notificacion, paquete, encrip_ok, ultimo_subject, ultima_fecha_hora, large_icon, cantidad_no_leidas, id_encabezado_notificacion", values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.clear();
            values.put("fecha_hora", time);
            values.put("tipo_notificacion", notification.getType());
            values.put("paquete", notification.getPackageName());
            values.put("clave_notificacion", notification.getKey());
            values.put("encrip_ok", encrypted);
            values.put("subject", title);
            values.put("integrante_grupo", subtitle);
            values.put("texto", ticker);
            values.put("imagen", imageData);
            values.put("extra", notification.getPayload());
            values.put("estado_envio", notification.getSendState());
            // The unread mark stored here is what loadNotifications counts and what markAsRead
            // clears.
            values.put("marca_no_leida", notification.getUnreadMark());

            result = database.insert("Notificaciones", "fecha_hora, tipo_notificacion, subject, integrante_grupo, texto, imagen, extra, estado_envio, marca_no_leida", values);
        } catch (Exception e) {
            logger.logError(tag, "onRegistrarNotificacion", e);
        }

        return result;
    }

    /**
     * Quita un encabezado de notificacion fijado.
     */
    public void unpinHeader(String key) {
        // Removing a pin leaves other marks unchanged, so remaining pins keep their relative order
        // and nextPinMark continues from the highest.
        try {
            database.execSQL("DELETE FROM EncabezadosFijados WHERE clave_notificacion = ?", new Object[]{key});
        } catch (Exception e) {
            logger.logError(tag, "onQuitarFijarEncabezadoNotificacion", e);
        }
    }

    /**
     * Devuelve un formateo del tipo 10 con la fecha indicada.
     */
    public StoredItem createDateSeparator(long dateTime) {
        // Builds a synthetic type 10 entry for loadNotifications. Its id is 0 and its key empty,
        // and its text is the day in the default locale's medium date style.
        StoredItem notification = new StoredItem();

        try {
            notification.setId(0);
            notification.setTimestamp(dateTime);
            notification.setType(10);
            notification.setPackageName("");
            notification.setKey("");
            notification.setAuthor("");
            // dateTime is local midnight from toTimestamp, so the rendered day matches the day the
            // rows were grouped by.
            notification.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime));
            notification.setThumbnail(null);
            notification.setPayload(null);
            notification.setSendState(0);
            notification.setUnreadMark(0);
        } catch (Exception e) {
            logger.logError(tag, "onFormateoNotificacion", e);
        }

        return notification;
    }

    /**
     * Devuelve un formateo del tipo 11.
     */
    public StoredItem createPlaceholder(long timestamp) {
        // Builds a type 11 entry with empty text, which loadNotifications appends after the oldest
        // unread message. Only its timestamp and type carry information.
        StoredItem notification = new StoredItem();

        try {
            notification.setId(0);
            notification.setTimestamp(timestamp);
            notification.setType(11);
            notification.setPackageName("");
            notification.setKey("");
            notification.setAuthor("");
            notification.setText("");
            notification.setThumbnail(null);
            notification.setPayload(null);
            notification.setSendState(0);
            notification.setUnreadMark(0);
        } catch (Exception e) {
            logger.logError(tag, "onFormateoNotificacion", e);
        }

        return notification;
    }
}
