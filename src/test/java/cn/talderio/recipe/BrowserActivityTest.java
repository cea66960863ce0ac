package cn.talderio.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs against the member server stand-in that the README's test command starts. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private final SharedPreferences prefs = Settings.prefs(RuntimeEnvironment.getApplication());

    private ViewGroup open() {
        prefs.edit().putString("memberLicense", "JV-1").putBoolean("memberConsent", true).apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", MainActivityTest.PAGE);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void loadsTheUrl() {
        assertEquals(MainActivityTest.PAGE, shadowOf((WebView) open().getChildAt(1)).getLastLoadedUrl());
    }

    @Test public void readAccountWithoutLoginStoresNothing() {
        open().getChildAt(0).performClick();
        assertEquals("未读取到 Cookidoo 登录状态，请先在本页登录。", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("memberAccount"));
    }

    @Test public void readAccountShowsTheRefusal() throws InterruptedException {
        CookieManager.getInstance().setCookie(MainActivityTest.PAGE, "session=abc");
        open().getChildAt(0).performClick();
        MainActivityTest.await(() -> "暂时无法自动填写，请直接手填账号。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("memberAccount"));
    }
}
