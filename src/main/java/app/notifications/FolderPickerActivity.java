/*
 * Lets the user browse directories, starting at external storage, and returns the chosen directory
 * to the calling activity. onCreate builds the logger, layout and toolbar, sets currentPath to the
 * storage directory with a trailing separator, and calls populateList. populateList fills the
 * parallel arrays folderNames and folderTypes with the sorted subdirectories of currentPath, plus
 * a "..." parent entry except at root, and binds them to the list through FolderAdapter. Each row
 * click changes currentPath and calls populateList again. The path button hands currentPath back
 * as the "mRuta" extra with RESULT_OK.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lumaticsoft.wimlow.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FolderPickerActivity extends AppCompatActivity {

    private ErrorLogger debugLogger;
    /**
     * Holds a trailing separator, except when it is the root "/" alone, so a child name can be
     * appended directly when entering a folder.
     */
    private String currentPath;
    private String screenTag = "PantSeleccionarCarpeta";
    /**
     * Parallel to folderTypes, with the same length, and rebuilt on each populateList. Types: 0 is
     * the "..." parent row, 1 is a folder, 99 is the empty placeholder for an unreadable root;
     * clicks act only on 0 and 1.
     */
    private String[] folderNames;
    private int[] folderTypes;

    /* busca carpetas y las muestra */
    private void populateList() {
        try {
            // mostramos la ruta
            TextView tv = (TextView) this.findViewById(R.id.textViewPantSeleccionCarpetaRuta);
            tv.setText(this.currentPath);

            // desplazamos el scroll horizontal del contenedor para que se vea completa
            try {
                // Posted so the scroll runs after the new text has been laid out; scrolling right
                // away would use the old width and could hide the end of the path.
                tv.post(new Runnable()  {
                    public void run() {
                        try {
                            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewPantSeleccionCarpeta);
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ignored) {}
                    }
                });
            }
            catch (Exception ignored) {}

            // listFiles gives null when the path cannot be listed, and that case is handled by the
            // else branch below.
            File[] files = new File(this.currentPath).listFiles();
            int folderCount;
            if (files != null) {
                // ordenamos por nombre
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Compares uppercased names, so order ignores case: "apps", "Music",
                        // "data" sort as apps, data, Music.
                        return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                    }
                });

                // obtenemos cuantas son carpetas
                folderCount = 0;
                for (File file : files) {
                    if (file.isDirectory()) folderCount++;
                }

                int idxArrs = 0;
                // Only the root has no parent entry to go back to.
                if (this.currentPath.equals(File.separator)) {
                    this.folderNames = new String[folderCount];
                    this.folderTypes = new int[folderCount];
                }
                else {
                    // One extra slot for the "..." row at index 0; for example, three subfolders
                    // give arrays of length 4, with the folders at indexes 1 to 3.
                    this.folderNames = new String[folderCount + 1];
                    this.folderTypes = new int[folderCount + 1];
                    this.folderNames[idxArrs] = "...";
                    this.folderTypes[idxArrs] = 0;
                    idxArrs++;
                }

                for (File file : files) {
                    if (file.isDirectory()) {
                        this.folderNames[idxArrs] = file.getName();
                        this.folderTypes[idxArrs] = 1;
                        idxArrs++;
                    }
                }
            }
            else {
                // An unreadable directory still gets one row: "..." so the user can go back, or at
                // root an empty type 99 row that clicks ignore.
                this.folderNames = new String[1];
                this.folderTypes = new int[1];
                if (!this.currentPath.equals(File.separator)) {
                    this.folderNames[0] = "...";
                    this.folderTypes[0] = 0;
                }
                else {
                    this.folderNames[0] = "";
                    this.folderTypes[0] = 99;
                }
            }


            // The adapter holds the arrays just built; every call creates new arrays and a new
            // adapter.
            FolderAdapter adapter = new FolderAdapter(this, this.folderNames, this.folderTypes);
            ListView list = (ListView) findViewById(R.id.listViewPantSeleccionCarpeta);
            list.setAdapter(adapter);

            // al hacer click en un item
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        switch (folderTypes[position]) {
                            case 0: // atras
                                File dir = new File(currentPath);
                                // File drops the trailing separator, so "/storage/emulated/0/" has
                                // the parent "/storage/emulated", and a separator is appended to
                                // give "/storage/emulated/". A parent of "/" is kept as is, so it
                                // matches the root check.
                                currentPath = (dir.getParent().equals(File.separator)) ? dir.getParent() : dir.getParent() + File.separator;
                                populateList();
                                break;
                            case 1: // carpeta
                                // For example, "/storage/" plus "emulated" gives
                                // "/storage/emulated/".
                                currentPath = currentPath + folderNames[position] + File.separator;
                                populateList();
                                break;
                            default:
                        }
                    }
                    catch (Exception ex) {
                        debugLogger.logError(screenTag, "onItemClick", ex);
                    }
                }
            });


        } catch (Exception ex) {
            this.debugLogger.logError(screenTag, "onCargoLista", ex);
        }
    }

    private void showToast(String msg) {
        try {
            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        try {
            // Only the path button is handled; it returns the directory currently shown, trailing
            // separator included.
            if (view.getId() == R.id.buttonPantSeleccionCarpetaRuta) {
                final Intent retIntent = new Intent();
                retIntent.putExtra("mRuta", this.currentPath);
                this.setResult(RESULT_OK, retIntent);
                finish();
            }
        } catch (Exception ex) {
            this.debugLogger.logError(this.screenTag, "onClick", ex);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because the catch blocks that follow log through it.
        try {
            // para debugear errores (registrar excepciones)
            this.debugLogger = new ErrorLogger(this.getApplicationContext());
        }
        catch (Exception ex) {
            this.showToast("Error al crear debug." + ex.getMessage());
        }

        try {
            // Must come before setContentView, since window features cannot be requested once
            // content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.pant_seleccionar_carpeta);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantSeleccionarCarpeta);
            toolbar.setTitle(getString(R.string.txt_seleccionar));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // ruta inicial por defecto
            this.currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            this.populateList();

        }
        catch (Exception ex) {
            this.debugLogger.logError(screenTag,"onCreate", ex);
        }
    }


    //Adaptador para cargar el listado
    private class FolderAdapter extends ArrayAdapter<String> {
        private final AppCompatActivity activity;
        private final String[] names;
        private final int[] types;

        FolderAdapter(AppCompatActivity context, String[] names, int[] types) {
            super(context, R.layout.pant_seleccionar_carpeta_item, names);
            this.activity = context;
            this.names = names;
            this.types = types;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing the view passed in; the
            // annotation silences the lint warning about this.
            @SuppressLint("ViewHolder") View rowView = this.activity.getLayoutInflater().inflate(R.layout.pant_seleccionar_carpeta_item, null, true);

            ImageView imgView = (ImageView) rowView.findViewById(R.id.imageViewPantArchivosEnviarSeleccionReloj);
            // Only folder rows get the folder icon; the "..." row and the placeholder keep the
            // layout's default image.
            if (this.types[position] == 1) {
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.icono_carpeta));
            }

            TextView textView = (TextView) rowView.findViewById(R.id.textViewPantArchivosEnviarSeleccionRelojNombreArchCarpeta);
            textView.setText(this.names[position]);

            return rowView;
        }
    }

}
