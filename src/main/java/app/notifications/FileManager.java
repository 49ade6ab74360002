/*
 * Finds a document tree and scans it for audio files modified inside a time window. The
 * constructor resolves treeUri from the Android version, the package name and the "6500"
 * preference, and sets rootFolderName; getRootDocument wraps that URI as a DocumentFile. Each
 * synchronized find method walks from the root through rootFolderName and then Media into one
 * named subfolder, using exact-name lookups. collectFiles then appends matches to foundFiles,
 * which getFoundFiles and setFoundFiles expose. createAccessIntent builds the folder-picker
 * request whose result addPermission saves under "6500", and isAccessible reports whether the root
 * can be read.
 */
package app.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

/**
 * Collects files under a stored document tree modified between two bounds, appending
 * matches to foundFiles.
 */
class FileManager {

    private Context context = null;
    private String tag = "ManejadorDeArchivos";
    /**
     * Matches pile up across find calls because nothing in this class clears the list. Replacing
     * it through setFoundFiles starts a new one.
     */
    private ArrayList<ListenerHolder> foundFiles = new ArrayList<ListenerHolder>();
    /**
     * Stays "" unless packageName is "com.whatsapp".
     */
    private String rootFolderName = "";
    private Uri treeUri = null;
    private ErrorLogger logger;

    FileManager(Context context, String packageName) {
        try {
            this.context = context;
            logger = new ErrorLogger(context);
        } catch (Exception e){
            e.printStackTrace();
        }

         try {
             // From Q on, only com.whatsapp reads the stored "6500" grant, and an empty value
             // leaves treeUri null. Other packages get a primary-volume tree URI built here. Below
             // Q, "6500" is read as a file path, or as the tree URI that addPermission stored.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                 switch (packageName) {
                     case "com.whatsapp": {
                         SharedPreferences s = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                         String storedFolder = s.getString("6500", "");

                         if (!storedFolder.equals("")) {
                             treeUri = Uri.parse(storedFolder);
                         }
                         break;
                     }
                     default: {
                         treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode("primary:"));
                     }
                 }
             } else {
                 SharedPreferences s = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                 String storedFolder = s.getString("6500", "");

                 if (storedFolder.startsWith("content:")) {
                     treeUri = Uri.parse(storedFolder);
                 } else if (!storedFolder.equals("")) {
                     treeUri = DocumentFile.fromFile(new File(storedFolder)).getUri();
                 } else {
                     treeUri = DocumentFile.fromFile(Environment.getExternalStorageDirectory()).getUri();
                 }
             }

             // Only "com.whatsapp" gets a root folder name. For any other package the name check
             // in the find methods compares against "".
             switch (packageName) {
                 case "com.whatsapp": {
                     rootFolderName = "WhatsApp";
                     break;
                 }
             }
        } catch (Exception e) {
             logger.logError(tag,"ManejadorDeArchivos", e);
        }
    }

    /**
     * Descends only into subdirectories modified after modifiedAfter. Files must fall strictly
     * between both bounds: with bounds 1000 and 2000, files at 1000 or 2000 are skipped. An
     * exception stops the listing of the current directory only, because each recursive call has
     * its own catch.
     */
    private void collectFiles(DocumentFile directory, long modifiedAfter, long modifiedBefore, String searchBy) {

        try {

            for (DocumentFile file : directory.listFiles()) {
                if (file.isDirectory()) {
                    if (file.lastModified() > modifiedAfter) {
                        collectFiles(file, modifiedAfter, modifiedBefore, searchBy);
                    }
                } else if (file.lastModified() > modifiedAfter && file.lastModified() < modifiedBefore) {
                    // Match by type, or accept ".opus" files when searching for audio
                    if (file.getType().contains(searchBy)) {
                        ListenerHolder lh = new ListenerHolder();
                        lh.setFile(file);
                        foundFiles.add(lh);
                    } else if (file.getName().length()>5) {
                        if (searchBy.equals("audio")) {
                            if (file.getName().substring(file.getName().length() - 5).equals(".opus")) {
                                ListenerHolder lh = new ListenerHolder();
                                lh.setFile(file);
                                foundFiles.add(lh);
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            logger.logError(tag, "onBuscarTodosLosDocumentos", e);
        }
    }

    /**
     * Returns the list object itself, so changes the caller makes show up here and later matches
     * show up for the caller.
     */
    public ArrayList<ListenerHolder> getFoundFiles () {
        return foundFiles;
    }

    /**
     * Takes read permission on the picked tree and saves its string under "6500", where the
     * constructor reads it on later runs. Returns false when the result has no URI or when any
     * step throws.
     */
    public boolean addPermission(Intent resultData) {
        boolean added = false;

        try {
            Uri uri = resultData.getData();
            if (uri != null) {
                treeUri = uri;
                context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                SharedPreferences.Editor prefsEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                prefsEditor.putString("6500", treeUri.toString());
                prefsEditor.apply();

                context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                added = true;
            }
        } catch (Exception e) {
            logger.logError(tag,"onAgregarPermiso",e);
        }

        return added;
    }

    /**
     * The stored tree may be the rootFolderName folder itself or its direct parent, so the name
     * check decides whether to step down one level. Media and then "WhatsApp Audio" follow, and a
     * missing folder at any step ends the search with nothing added.
     */
    synchronized public void findSentWhatsAppAudios(long modifiedAfter, long modifiedBefore, String searchBy) {

        try {
            DocumentFile root = getRootDocument();

            if (root != null) {
                if (!root.getName().equals(rootFolderName)) {
                    root = findFolderByName(root, rootFolderName);
                }

                if (root != null) {
                    root = findFolderByName(root, "Media");

                    if (root != null) {
                        root = findFolderByName(root, "WhatsApp Audio");
                        if (root != null) {
                            collectFiles(root, modifiedAfter, modifiedBefore, searchBy);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(tag,"onBuscarAudiosEnviadosWhatsApp",e);
        }
    }

    /**
     * Returns the first direct child whose name matches exactly, which is case-sensitive. Returns
     * null if no child matches or the listing throws.
     */
    public DocumentFile findFolderByName(DocumentFile parent, String folderName) {

        try {
            for (DocumentFile child : parent.listFiles()) {
                if (child.getName().equals(folderName)) {
                    return child;
                }
            }
        } catch (Exception e) {
            logger.logError(tag,"onBuscarCarpetaPorNombre",e);
        }

        return null;
    }

    /**
     * Walks the same path as findSentWhatsAppAudios but ends in "WhatsApp Voice Notes".
     */
    synchronized public void findWhatsAppVoiceNotes(long modifiedAfter, long modifiedBefore, String searchBy) {

        try {
            DocumentFile root = getRootDocument();

            if (root != null) {
                if (!root.getName().equals(rootFolderName)) {
                    root = findFolderByName(root, rootFolderName);
                }

                if (root != null) {
                    root = findFolderByName(root, "Media");

                    if (root != null) {
                        root = findFolderByName(root, "WhatsApp Voice Notes");
                        if (root != null) {
                            collectFiles(root, modifiedAfter, modifiedBefore, searchBy);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(tag,"onBuscarNotasDeVozWhatsApp",e);
        }
    }

    /**
     * A file: URI, as built below Q from a path, is opened as a plain file; any other URI is
     * opened as a document tree. Returns null when treeUri was never set.
     */
    public DocumentFile getRootDocument() {

        if (treeUri != null) {
            if ("file".equals(treeUri.getScheme())) {
                return DocumentFile.fromFile(new File(treeUri.getPath()));
            }

            return DocumentFile.fromTreeUri(context, treeUri);
        }

        return null;
    }

    /**
     * From Q on, uses the primary volume's tree-picker intent. Otherwise, or when the
     * StorageManager is null, a plain ACTION_OPEN_DOCUMENT_TREE is used. Both request a
     * persistable grant, and null is returned only if building the intent throws.
     */
    public Intent createAccessIntent() {
        Intent intent = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                if (null != mStorageManager) {
                    intent = mStorageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
            }

            if (intent == null) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
        } catch (Exception e) {
            logger.logError(tag,"onGenerarRequireExternalAccess",e);
        }

        return intent;
    }

    /**
     * Returns false when there is no root, when it cannot be read, or when the check throws.
     */
    public boolean isAccessible() {
        boolean access = false;

        try {
            DocumentFile root = getRootDocument();
            if (root != null) {
                access = root.canRead();
            }
        } catch (Exception e) {
            logger.logError(tag,"onVerificarAccesible",e);
        }

        return access;
    }

    /**
     * Keeps the caller's list itself, so the next find call appends into that list.
     */
    public void setFoundFiles(ArrayList<ListenerHolder> foundFiles) {
        this.foundFiles = foundFiles;
    }
}
