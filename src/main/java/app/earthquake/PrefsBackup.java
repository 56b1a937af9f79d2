/*
 * Copies SharedPreferences stores to files in the cache directory and puts them back when the
 * stores appear wiped. backupValidPreferences saves a fixed list of seven stores, the default
 * store plus six named ones, each through backupPreferences. restoreInvalidPreferences checks five
 * stores and, only when every one is empty, restores the same seven through restorePreferences.
 * Each store maps to a file named after it, with "default.file" for the default store, holding the
 * getAll map written with Java object serialization.
 */
package app.earthquake;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evlalor.myearthquakealerts.controllers.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PrefsBackup {

    public static void backupValidPreferences (Context context) {
        try {
            System.err.println("Preferences - Backing up valid preferences.");
            backupPreferences(context, "");
            backupPreferences(context, "BackgroundPermission");
            backupPreferences(context, "Location");
            backupPreferences(context, "SentLocation");
            backupPreferences(context, "LastSent");
            backupPreferences(context, MainActivity.class.getSimpleName());
            backupPreferences(context, "UserIdentity");
            System.err.println("Preferences - Backing up valid preferences complete.");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the getAll snapshot on the calling thread, then writes it on a new thread, so the
     * method returns before the file exists, and a failed write is only printed.
     */
    public static void backupPreferences (Context context, String name) {
        try {
            String path;
            SharedPreferences prefs;
            if (name.equals("")) {
                path = context.getCacheDir().getAbsolutePath() + File.separator + "default" + ".file";
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            else {
                path = context.getCacheDir().getAbsolutePath() + File.separator + name + ".file";
                prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            }
            final Map<String, ?> allPrefs = prefs.getAll();
            String filePath = path;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (FileOutputStream file = new FileOutputStream(filePath);
                         ObjectOutputStream output = new ObjectOutputStream(file)) {
                        output.writeObject(allPrefs);
                        output.flush();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the stores as lost only when all five checked stores are empty; a single non-empty
     * store skips the restore. The checked set differs from the restored set: apprater is checked
     * but not restored, while the default store, SentLocation and UserIdentity are restored but
     * not checked.
     */
    public static void restoreInvalidPreferences (Context context) {
        try {
            SharedPreferences apprater = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
            SharedPreferences backgroundPermission = context.getSharedPreferences("BackgroundPermission", Context.MODE_PRIVATE);
            SharedPreferences location = context.getSharedPreferences("Location", Context.MODE_PRIVATE);
            SharedPreferences main = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences lastSent = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
            if ((location.getAll().size() == 0) && (backgroundPermission.getAll().size() == 0) && (main.getAll().size() == 0) && (lastSent.getAll().size() == 0) && (apprater.getAll().size() == 0)) {
                System.err.println("Preferences - Invalid preferences found.");
                restorePreferences(context, "");
                restorePreferences(context, "BackgroundPermission");
                restorePreferences(context, "Location");
                restorePreferences(context, "SentLocation");
                restorePreferences(context, "LastSent");
                restorePreferences(context, MainActivity.class.getSimpleName());
                restorePreferences(context, "UserIdentity");
                System.err.println("Preferences - Invalid preferences restored.");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the backup file is missing. Otherwise the target store is cleared and
     * refilled from the file inside one editor; SharedPreferences applies clear before the puts,
     * so keys absent from the backup are removed.
     */
    public static void restorePreferences (Context context, String name) {
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            String path;
            SharedPreferences.Editor prefEdit;
            if (name.equals("")) {
                path = context.getCacheDir().getAbsolutePath() + File.separator + "default" + ".file";
                File file = new File(path);
                if (file.exists()) {
                    input = new ObjectInputStream(fileInput = new FileInputStream(path));
                    prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                }
                else {
                    System.err.println("No preference backup found.");
                    return;
                }

            }
            else {
                path =  context.getCacheDir().getAbsolutePath() + File.separator + name + ".file";
                File file = new File(path);
                if (file.exists()) {
                    input = new ObjectInputStream(fileInput = new FileInputStream(path));
                    prefEdit = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                }
                else {
                    System.err.println("No preference backup found.");
                    return;
                }
            }
            // If readObject or the cast fails, the exception skips apply, so the store keeps its
            // current contents even though clear was queued.
            prefEdit.clear();
            Map<String, ?> saved = (Map<String, ?>)input.readObject();
            for (Map.Entry<String, ?> entry : saved.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                // Only Boolean, Float, Integer, Long and String values are written back; other
                // types, such as the string sets getAll can return, are dropped.
                if (v instanceof Boolean) {
                    prefEdit.putBoolean(key, ((Boolean)v).booleanValue());
                }
                else if (v instanceof Float) {
                    prefEdit.putFloat(key, ((Float)v).floatValue());
                }
                else if (v instanceof Integer) {
                    prefEdit.putInt(key, ((Integer)v).intValue());
                }
                else if (v instanceof Long) {
                    prefEdit.putLong(key, ((Long)v).longValue());
                }
                else if (v instanceof String) {
                    prefEdit.putString(key, ((String)v));
                }
            }
            prefEdit.apply();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing the ObjectInputStream also closes the file stream beneath it; fileInput is
            // closed directly only when the ObjectInputStream constructor failed, for example on a
            // file with an invalid stream header.
            try {
                if (input != null) {
                    input.close();
                } else if (fileInput != null) {
                    fileInput.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
