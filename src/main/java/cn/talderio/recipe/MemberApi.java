package cn.talderio.recipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the member service, through the native library, about the card and its bound account.
 */
final class MemberApi {
    private static final long REMEMBER_SECONDS = 30L * 24 * 60 * 60;

    /** The licence and the account (or the login cookie) that a request sends. */
    static final class Proof {
        final String license;
        final String account;

        Proof(String license, String account) { this.license = license; this.account = account; }
    }

    /**
     * Reads the saved licence and account; with cookies, the login cookie for page (only once
     * consent is stored) stands in for the account. Nothing is saved.
     */
    static Proof capture(Context context, String page, boolean cookies) {
        SharedPreferences prefs = Settings.prefs(context);
        String license = prefs.getString("memberLicense", "");
        if (!license.startsWith("JV-")) throw new IllegalStateException("请填写 JV- 开头的月卡号。");
        if (!cookies) return new Proof(license, prefs.getString("memberAccount", ""));
        String cookie = prefs.getBoolean("memberConsent", false) ? CookieManager.getInstance().getCookie(page) : null;
        if (cookie == null || cookie.isEmpty()) throw new IllegalStateException("未读取到 Cookidoo 登录状态，请先在本页登录。");
        return new Proof(license, cookie);
    }

    /** A non-null account is sent in place of the proof's. */
    static JSONObject request(Proof proof, String path, String account) throws JSONException {
        return new JSONObject(NativeBridge.memberRequest(path, proof.license, account != null ? account : proof.account));
    }

    /**
     * Stores verificationUntil in epoch seconds: 30 days ahead, never past the card's end
     * (expiresAt) when given, unless the stored licence or account changed since the proof.
     */
    static void remember(Context context, Proof proof, JSONObject result) {
        SharedPreferences prefs = Settings.prefs(context);
        if (!proof.license.equals(prefs.getString("memberLicense", ""))
                || !proof.account.equals(prefs.getString("memberAccount", ""))) return;
        long until = System.currentTimeMillis() / 1000 + REMEMBER_SECONDS;
        long expires = result.optLong("expiresAt");
        if (expires > 0) until = Math.min(until, expires);
        prefs.edit().putLong("verificationUntil", until).apply();
    }

    /** Returns verificationUntil while it is still ahead, else 0. */
    static long rememberedUntil(Context context) {
        long until = Settings.prefs(context).getLong("verificationUntil", 0);
        return until > System.currentTimeMillis() / 1000 ? until : 0;
    }

    static String error(Exception error) {
        return error.getMessage() != null ? error.getMessage() : "网络连接失败，请稍后重试。";
    }
}
