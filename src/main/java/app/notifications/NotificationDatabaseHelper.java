/*
 * Creates the local SQLite schema the first time the database is opened: five tables, plus indexes
 * on the paquete, clave_notificacion and marca_no_leida columns. SQLiteOpenHelper runs onCreate
 * only when the database does not exist yet, and onUpgrade is empty, so raising the version leaves
 * existing tables as they are.
 */
package app.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationDatabaseHelper extends SQLiteOpenHelper {
    NotificationDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // paquete is the primary key, so each package can appear at most once.
        db.execSQL("CREATE TABLE AplicacionesSeleccionadas (paquete TEXT PRIMARY KEY, nombre TEXT, posicion INTEGER)");
        db.execSQL("CREATE TABLE EncabezadosNotificaciones (clave_notificacion TEXT PRIMARY KEY, paquete TEXT, encrip_ok INTEGER, ultimo_subject BLOB, ultimo_integrante_grupo BLOB, ultimo_texto BLOB, ultima_fecha_hora INTEGER, cantidad_no_leidas INTEGER, large_icon BLOB, es_chat_grupo INTEGER, id_encabezado_notificacion INTEGER)");
        // Declaring _id as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so an insert
        // without an _id is given one; many rows may share a clave_notificacion.
        db.execSQL("CREATE TABLE Notificaciones (_id INTEGER PRIMARY KEY, fecha_hora INTEGER, tipo_notificacion INTEGER, paquete TEXT, clave_notificacion TEXT, encrip_ok INTEGER, subject BLOB, integrante_grupo BLOB, texto BLOB, imagen BLOB, extra BLOB, estado_envio INTEGER, marca_no_leida INTEGER)");
        db.execSQL("CREATE TABLE EncabezadosFijados (clave_notificacion TEXT PRIMARY KEY, marca_fijado INTEGER)");
        db.execSQL("CREATE TABLE ChatsBloqueados (clave_notificacion TEXT PRIMARY KEY, paquete TEXT, subject TEXT, large_icon BLOB, cant_notificaciones_bloqueadas INTEGER)");

        // These columns are not primary keys, so lookups and filters on them would otherwise scan
        // the whole table.
        db.execSQL("CREATE INDEX EncabezadosNotificaciones_paquete_IDX ON EncabezadosNotificaciones (paquete)");
        db.execSQL("CREATE INDEX Notificaciones_paquete_IDX ON Notificaciones (paquete)");
        db.execSQL("CREATE INDEX Notificaciones_clave_notificacion_IDX ON Notificaciones (clave_notificacion)");
        db.execSQL("CREATE INDEX Notificaciones_marca_no_leida_IDX ON Notificaciones (marca_no_leida)");
    }

    /**
     * With no statements here, opening at a higher version only records the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No hay migraciones de esquema
    }
}
