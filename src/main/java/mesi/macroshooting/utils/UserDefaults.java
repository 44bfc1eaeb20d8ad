/*
 * Wraps one private preferences file named "UserDefaults" with typed get and put pairs. Every call
 * looks the file up again through the context it is given. Puts use apply, so a value is readable
 * at once while the disk write happens later.
 */
package mesi.macroshooting.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in its SharedPreferences. */
public class UserDefaults {

    private static SharedPreferences preferences(Context context) {

        // Android keeps one SharedPreferences object per name, so the repeated lookups share the
        // same values.
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public static float getFloat(Context context, String key, float defValue) {

        return preferences(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {

        preferences(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {

        return preferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {

        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {

        return preferences(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {

        preferences(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {

        // A key stored with another type makes the getter throw ClassCastException rather than
        // return defValue.
        return preferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {

        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {

        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {

        preferences(context).edit().putString(key, value).apply();
    }
}
