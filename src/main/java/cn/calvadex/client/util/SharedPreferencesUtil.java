/*
 * Stores three strings (the token, the user and the item sort) in one private SharedPreferences
 * file, with an add, get and remove method for each. Every method opens that same file by name on
 * each call, and no state is cached, so any Context of the app sees the same values. The add
 * methods write through an editor and commit, which writes before returning. The get methods
 * return null when the key is absent, and the remove methods delete only their own key.
 */
package cn.calvadex.client.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * Name of the preferences file used by every method here; changing it leaves values saved
     * under the old name unreachable.
     */
    private static final String scheme = "calvadex";

    public static void addToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        // The key "token" must match the one read by getToken and deleted by removeToken.
        editor.putString("token", token);
        editor.commit();//提交修改
    }

    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        // The null default is what callers get before any addToken call or after removeToken.
        return sharedPreferences
                .getString("token", null);

    }

    public static void removeToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        sharedPreferences.edit().remove("token").commit();
    }

    public static void addUser(Context context, String user) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        // CorePlugin's location listener parses this string as a JSON object and reads its "id",
        // so the stored user should be JSON text.
        editor.putString("user", user);
        editor.commit();//提交修改
    }

    public static String getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        return sharedPreferences
                .getString("user", null);
    }

    public static void removeUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        sharedPreferences.edit().remove("user").commit();
    }

    /**
     * The sort is stored as an opaque string with no parsing here; CorePlugin's getDriveData hands
     * it back unchanged.
     */
    public static void addItemSort(Context context, String itemList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putString("item_sort", itemList);
        editor.commit();//提交修改
    }

    public static String getItemSort(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        return sharedPreferences
                .getString("item_sort", null);
    }

    public static void removeItemSort(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(scheme, context.MODE_PRIVATE); //私有数据
        sharedPreferences.edit().remove("item_sort").commit();
    }

}
