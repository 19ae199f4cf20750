/*
 * Keeps app settings in one private SharedPreferences file, with typed save and get pairs that all
 * open the same file, so a value saved under a key is read back by the getter of the same type and
 * key. Objects are stored as strings: savaObject Java-serializes them and Base64-encodes the
 * bytes, and getObject decodes and deserializes them. Every save and removeKey uses commit, which
 * blocks until the write finishes; only clear can use apply instead.
 */
package com.bravolor.fat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SPUtil {
    /**
     * Every method opens the file with this name and mode, so all keys share one namespace;
     * reading a key with a getter of another type makes SharedPreferences throw
     * ClassCastException.
     */
    final static private String name = "config";
    final static private int mode = Context.MODE_PRIVATE;

    /**
     * These strings are the keys stored on disk, so changing one leaves values saved under the old
     * key unreadable.
     */
    public static final String sSHOW_CAMERA_NEW_GUIDFE = "show_camera_new_guidfe";
    public static final String sCAMERA_FILTER = "camera_filter";
    public static final String sBRIGNESS = "brigness";
    public static final String sSAMPLINEVIEW = "samplineview";
    public static final String sCONTRAST = "contrast";
    public static final String sPHOTO_LAST_TIME = "photo_last_time";//上一次拍照时间
    public static final String sMinAdTime = "minadtime";
    public static final String sMaxAdTime = "maxadtime";

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(name, mode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, mode);
        // The getters return defaultValue only when the key is absent.
        return preferences.getBoolean(key, defaultValue);
    }

    public static void saveLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences(name, mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, mode);
        return preferences.getLong(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(name, mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, mode);
        return preferences.getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences perferences = context.getSharedPreferences(name,
                mode);
        return perferences.getString(key, defaultValue);
    }

    public static void savaString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(name,
                mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The object must be Serializable; if it is not, writeObject throws NotSerializableException,
     * an IOException, which is caught and logged, and nothing is saved under the key.
     */
    public static void savaObject(Context context, String key, Object object) {
        SharedPreferences settings = context.getSharedPreferences(name,
                mode);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            byte[] bytes = bos.toByteArray();
            // DEFAULT inserts line breaks into long output; getObject decodes with DEFAULT too,
            // which accepts them.
            String productBase64 = new String(Base64.encode(bytes, Base64.DEFAULT));

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, productBase64);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * clazz only fixes T for the caller; the cast is unchecked, so a stored object of another
     * class fails with ClassCastException at the caller's use of it. The method returns null when
     * the key is absent or reading fails.
     */
    public static <T> T getObject(Context context, String key, Class<T> clazz) {
        SharedPreferences settings = context.getSharedPreferences(name,
                mode);
        // A missing key skips decoding and falls to return null; a key saved as a non-string, say
        // by saveInt, makes getString throw ClassCastException.
        if (settings.contains(key)) {
            String productBase64 = settings.getString(key, null);

            // Decoding uses the same DEFAULT flag as savaObject; input that is not valid Base64
            // makes Base64.decode throw IllegalArgumentException, which none of the catches below
            // handle.
            byte[] base64 = Base64.decode(productBase64, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                T t = (T) ois.readObject();
                return t;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void clear(Context context) {
        // Without a flag, clearing uses the asynchronous apply path.
        SPUtil.clear(context, false);
    }

    public static void clear(Context context, boolean immediate) {
        SharedPreferences settings = context.getSharedPreferences(name,
                mode);
        // With immediate true, commit blocks until the file is emptied; otherwise apply empties
        // the in-memory values at once and writes to disk in the background.
        if (immediate) {
            settings.edit().clear().commit();
        } else {
            settings.edit().clear().apply();
        }
    }

    /**
     * Removing a key that is not stored leaves the file's contents unchanged.
     */
    public static void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(name,
                mode);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }
}
