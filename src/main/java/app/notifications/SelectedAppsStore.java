/*
 * Stores the user's chosen apps in a SQLite table, with one row per package holding its display
 * name and list position. The constructor opens the database through NotificationDatabaseHelper
 * and keeps that one connection for every later query until close is called. getSelectedApps reads
 * rows in position order, deletes rows for packages that are no longer installed and numbers the
 * rest from zero. addApp writes an item back using that number as its position, and removeApp and
 * clearApps delete rows. Database errors are logged through ErrorLogger, and the methods then
 * return empty results or do nothing instead of throwing.
 */
package app.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class SelectedAppsStore {

    private String tableName = "AplicacionesSeleccionadas";

    private Context context;

    private ErrorLogger logger;

    private NotificationDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    SelectedAppsStore(Context context) {

        try {
            this.context = context;
            logger = new ErrorLogger(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The connection opened here serves every later read and write in this class.
            dbHelper = new NotificationDatabaseHelper(this.context, "WimLow", null, 1);
            database = dbHelper.getReadableDatabase();
        } catch (Exception ex) {
            logger.logError(tableName, "AplicacionesSeleccionadas DB", ex);
            // If opening fails, the connection and the helper are closed right away.
            close();
        }

    }

    public ArrayList<NotificationInfo> getSelectedApps() {
        ArrayList<NotificationInfo> apps = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();

            Cursor fila = database.rawQuery("SELECT paquete, nombre FROM AplicacionesSeleccionadas ORDER BY posicion", null);
            if (fila.moveToFirst()) {
                int contador = 0;
                do {
                    try {
                        // Lanza una excepción si la aplicación ya no está instalada
                        packageManager.getApplicationInfo(fila.getString(fila.getColumnIndex("paquete")), 0);
                        // This point is reached only when getApplicationInfo found the package;
                        // otherwise the catch below deletes that row and skips it.
                        NotificationInfo info = new NotificationInfo();
                        info.setPackageName(fila.getString(fila.getColumnIndex("paquete")));
                        info.setLabel(fila.getString(fila.getColumnIndex("nombre")));
                        // contador advances only for kept rows, so codes run 0 to n-1 without
                        // gaps: with rows A, B and C where B is uninstalled, A gets 0, C gets 1
                        // and B's row is removed.
                        info.setCode(contador);
                        apps.add(info);
                        contador++;
                    } catch (Exception ex) {
                        // Removes the uninstalled package from the table so later reads no longer
                        // return it.
                        removeApp(fila.getString(fila.getColumnIndex("paquete")));
                        logger.logError(tableName, "getAplicacionesSeleccionadas-mApplicationInfo", ex);
                    }
                }
                while (fila.moveToNext());
            }
            if (!fila.isClosed()) {
                fila.close();
            }
        } catch (Exception ex) {
            logger.logError(tableName, "getAplicacionesSeleccionadas", ex);
        }
        // Holds the rows gathered so far, or is empty when the query itself failed.
        return apps;
    }

    public List<String> getPackageNames() {
        List<String> packages = new ArrayList<>();
        try {
            // Unlike getSelectedApps, this query does not check whether each package is still
            // installed.
            Cursor fila = database.rawQuery("SELECT paquete FROM AplicacionesSeleccionadas ORDER BY posicion", null);
            if (fila.moveToFirst()) {
                do {
                    packages.add(fila.getString(fila.getColumnIndex("paquete")));
                }
                while (fila.moveToNext());
            }
            if (!fila.isClosed()) {
                fila.close();
            }
        } catch (Exception ex) {
            logger.logError(tableName, "getPaquetesSeleccionados", ex);
        }
        return packages;
    }

    public void addApp(NotificationInfo notificationInfo) {

        try {
            ContentValues ficha = new ContentValues();
            ficha.clear();

            ficha.put("paquete", notificationInfo.getPackageName());
            ficha.put("nombre", notificationInfo.getLabel());
            // The code stored here becomes the posicion that orders both reads.
            ficha.put("posicion", notificationInfo.getCode());
            database.insert("AplicacionesSeleccionadas", "paquete, nombre, posicion", ficha);
        } catch (Exception ex) {
            logger.logError(tableName, "onAgregarAplicacion", ex);
        }

    }

    public void close() {

        try {
            // isOpen is checked before the database is closed, and then the helper is closed too;
            // after this, the other methods' queries fail and the errors are only logged.
            if (database.isOpen()) {
                database.close();
            }
            dbHelper.close();
        } catch (Exception ex) {
            logger.logError(tableName, "onCierroBD", ex);
        }

    }

    public void removeApp(String packageName) {

        try {
            // Removes every row whose paquete matches, which is the value addApp stored from
            // getPackageName.
            database.execSQL("DELETE FROM AplicacionesSeleccionadas WHERE paquete = ?", new Object[]{packageName});

        } catch (Exception ex) {
            logger.logError(tableName, "onEliminarAplicacion", ex);
        }

    }

    public void clearApps() {
        try {
            // Deletes every row but keeps the table.
            database.execSQL("DELETE FROM AplicacionesSeleccionadas");
        } catch (Exception ex) {
            logger.logError(tableName, "onLimpiarAplicacionesSeleccionadas", ex);
        }

    }

}
