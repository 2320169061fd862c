/*
 * Saves and loads one Java-serialized object per key as a file in the app's private files folder,
 * with the key as the file name.
 */
package com.bratator.heat.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialized objects in the app's files folder, one file per key.
 */
public class FileManager {
    private static File folder;

    /**
     * Must run before any read or write, since the folder is set only here. MyApplication.onCreate
     * calls it.
     */
    public static void init(Context context) {
        folder = context.getFilesDir();
    }

    /**
     * Replaces the whole file each time. A failure is only logged, so callers are not told about
     * it.
     */
    public static void writeObjectToFile(String key, Object obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, key)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            Log.e("FileManager", "write " + key + " failed", e);
        }
    }

    /**
     * Returns null when nothing was saved under the key.
     */
    public static Object readObjectFromFile(String key) {
        File file = new File(folder, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e("FileManager", "read " + key + " failed", e);
            return null;
        }
    }
}
