package cn.talderio.recipe;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("recipe", Context.MODE_PRIVATE);
    }

    /**
     * Runs on every launch; removing keys that are absent has no effect.
     */
    static void migrateLegacy(Context context) {
        prefs(context).edit().remove("token").remove("endpoint").remove("route").apply();
    }

    /**
     * Always throws, so no configuration is ever returned from here.
     */
    static String config(Context context) {
        throw new IllegalStateException("请使用月卡客户端验证当前 Cookidoo 账号");
    }
}
