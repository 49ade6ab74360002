/*
 * Keeps the chats marked as blocked in the ChatsBloqueados SQLite table, keyed by
 * clave_notificacion, and maps rows to and from NotificationRecord objects. The constructor opens
 * one database handle, and the read, insert, update and delete methods all reuse it, so closeDb
 * has to come after the last of those calls. Each method catches its own exceptions and hands them
 * to ErrorLogger, so callers see an empty or partial list, false, or nothing happening rather than
 * an exception. After each successful count update, incrementBlockedCount also sends a broadcast
 * carrying the chat key.
 */
package app.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class BlockedChatStore {

    /**
     * Single handle shared by every query and write below; it is not reopened, so after closeDb
     * the other methods fail and log.
     */
    private SQLiteDatabase db;
    private NotificationDatabaseHelper dbHelper;
    /**
     * Serves as the table name for insertWithOnConflict and as the tag on logged errors, while the
     * SQL strings spell the table name out separately, so a rename must touch both.
     */
    private String tableName = "ChatsBloqueados";
    private Context context;
    private ErrorLogger logger;

    BlockedChatStore(Context context)
    {
        try
        {
            this.context = context;
            this.logger = new ErrorLogger(this.context);
            this.dbHelper = new NotificationDatabaseHelper(this.context, "WimLow", null, 1);
            // getReadableDatabase normally returns the same writable handle as
            // getWritableDatabase, which is what lets blockChat, removeChat and
            // incrementBlockedCount write through it.
            this.db = this.dbHelper.getReadableDatabase();
        }
        catch (Exception e)
        {
            // On a failed setup the error is logged and whatever was opened is closed; any failure
            // during that cleanup is dropped.
            try
            {
                this.logger.logError( this.tableName,"ChatsBloqueados DB",e);
                closeDb();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * mCondition is appended verbatim after the table name, so it must be empty or a complete
     * clause such as "WHERE paquete = 'x'" or "ORDER BY subject". Rows are added one at a time, so
     * an error midway returns the rows read before it.
     */
    public ArrayList<NotificationRecord> loadChats(String mCondition)
    {
        Cursor mCursor = null;

        ArrayList<NotificationRecord> notificationArray = new ArrayList<>();

        try {

            mCursor = db.rawQuery( "SELECT * FROM ChatsBloqueados " + mCondition, null );

            // moveToFirst is false for an empty result, which yields an empty list.
            if (mCursor.moveToFirst())
            {
                do
                {
                    NotificationRecord notificationRecord = new NotificationRecord();

                    // If a column is absent, getColumnIndex gives -1 and the getter throws, ending
                    // the loop through the catch below.
                    notificationRecord.setKey(mCursor.getString(mCursor.getColumnIndex("clave_notificacion")));
                    notificationRecord.setPackageName(mCursor.getString(mCursor.getColumnIndex("paquete")));
                    notificationRecord.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
                    notificationRecord.setIcon(mCursor.getBlob(mCursor.getColumnIndex("large_icon")));
                    notificationRecord.setBlockedCount(mCursor.getInt(mCursor.getColumnIndex("cant_notificaciones_bloqueadas")));

                    notificationArray.add(notificationRecord);
                }
                while (mCursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"getChatsBloqueados",e);
        }
        finally
        {
            // Closing in finally releases the cursor on both the normal and the failing path.
            try
            {
                if (mCursor!=null && !mCursor.isClosed())
                {
                    mCursor.close();
                }
            }
            catch (Exception unused)
            {
            }
        }

        return notificationArray;
    }

    /**
     * Selects the constant 1 rather than row data, so true means only that a row with this key
     * exists. String.valueOf turns a null key into the text "null", which then matches only a row
     * stored under that literal key; any error yields false.
     */
    public boolean isBlocked(String mIdentificadorChat)
    {
        boolean mResult = false;

        Cursor mCursor = null;
        try
        {
            mCursor = this.db.rawQuery("SELECT 1 AS retorno FROM ChatsBloqueados WHERE clave_notificacion = ?", new String[]{String.valueOf(mIdentificadorChat)});

            if (mCursor.moveToFirst() && mCursor.getInt(mCursor.getColumnIndex("retorno")) == 1)
            {
                mResult =  true;
            }
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"isChatBloqueado",e);
        }
        finally
        {
            try
            {
                if (mCursor!=null && !mCursor.isClosed())
                {
                    mCursor.close();
                }
            }
            catch (Exception unused)
            {
            }
        }
        return mResult;
    }

    /**
     * CONFLICT_REPLACE replaces a row that clashes on a unique constraint, so re-blocking
     * overwrites the stored subject, icon and blocked count with the values in the record instead
     * of keeping the old count.
     */
    public void blockChat(NotificationRecord record)
    {
        try
        {
            ContentValues mContentValues = new ContentValues();
            mContentValues.clear();
            mContentValues.put("clave_notificacion",record.getKey());
            mContentValues.put("paquete",record.getPackageName());
            mContentValues.put("subject",record.getSubject());
            mContentValues.put("large_icon",record.getIcon());
            mContentValues.put("cant_notificaciones_bloqueadas",record.getBlockedCount());

            this.db.insertWithOnConflict(this.tableName, "clave_notificacion, paquete, subject, large_icon", mContentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"onBloquearChat",e);
        }
    }

    /**
     * Closes the database first and then the helper that opened it.
     */
    public void closeDb()
    {
        try
        {
            if (db.isOpen())
            {
                db.close();
            }
            dbHelper.close();
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"onCierroBD",e);
        }
    }

    /**
     * A key with no matching row deletes nothing and raises no error.
     */
    public void removeChat(String key)
    {
        try
        {
            this.db.execSQL("DELETE FROM ChatsBloqueados WHERE (clave_notificacion = ?)", new Object[]{String.valueOf(key)});
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"onSumarNotificacionBloqueada",e);
        }
    }

    /**
     * Adds one to the stored count, for example 3 becomes 4. If no row has this key, nothing is
     * updated, but the broadcast with extra 5180 and the key is still sent; it is skipped only
     * when the SQL throws.
     */
    public void incrementBlockedCount(String key)
    {
        try
        {
            this.db.execSQL("UPDATE ChatsBloqueados SET cant_notificaciones_bloqueadas = cant_notificaciones_bloqueadas + 1 WHERE (clave_notificacion = ?)", new Object[]{String.valueOf(key)});

            Intent intent = new Intent("com.lumaticsoft.wimlow.FILTER_ACTIVITY");
            intent.putExtra("ACCION_FILTER", 5180);
            intent.putExtra("mClaveNotificacion", key);
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            logger.logError(this.tableName,"onSumarNotificacionBloqueada",e);
        }
    }
}
