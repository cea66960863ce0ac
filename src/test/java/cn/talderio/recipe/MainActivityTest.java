package cn.talderio.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs against the member server stand-in that the README's test command starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "https://cookidoo.com.cn/search/zh-Hans-CN";
    // Children of the screen's layout, in the order that onCreate adds them.
    static final int SUBTITLE = 1, LICENSE = 3, ACCOUNT = 5, VERIFY = 7, STATUS = 8, ENTER = 9, AUTO_READ = 12, HELP = 13;

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final SharedPreferences prefs = Settings.prefs(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private void start(String license, String account) {
        prefs.edit().putString("memberLicense", license).putString("memberAccount", account).apply();
        activity = controller.setup().get();
    }

    private View child(int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    private String text(int index) { return ((TextView) child(index)).getText().toString(); }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void startDropsLegacyKeysAndShowsVersionAndStoredFields() {
        prefs.edit().putString("token", "t").putString("endpoint", "e").putString("route", "r").apply();
        start("JV-1", "cook@example.com");
        assertFalse(prefs.contains("token") || prefs.contains("endpoint") || prefs.contains("route"));
        assertTrue(text(SUBTITLE).startsWith("1.0 · "));
        assertEquals("JV-1", text(LICENSE));
        assertEquals("cook@example.com", text(ACCOUNT));
    }

    @Test public void verifyStopsOnEmptyAccountOrBadLicense() {
        start("JV-1", " ");
        child(VERIFY).performClick();
        assertEquals("请填写 Cookidoo 账号，也可以自动读取。", text(STATUS));
        ((TextView) child(ACCOUNT)).setText("cook@example.com");
        ((TextView) child(LICENSE)).setText("AB-1");
        child(VERIFY).performClick();
        assertEquals("请填写 JV- 开头的月卡号。", text(STATUS));
    }

    @Test public void verifyIsRefusedAndRemembersNothing() throws InterruptedException {
        start("JV-1", "cook@example.com");
        child(VERIFY).performClick();
        assertFalse(child(VERIFY).isEnabled());
        await(() -> text(STATUS).startsWith("验证未通过"));
        assertTrue(child(VERIFY).isEnabled());
        assertFalse(prefs.contains("verificationUntil"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void enterWithNothingRememberedVerifiesFirst() throws InterruptedException {
        start("JV-1", "cook@example.com");
        child(ENTER).performClick();
        await(() -> text(STATUS).startsWith("验证未通过"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void autoReadWithoutLoginOpensTheLogInPage() {
        start("JV-1", "");
        child(AUTO_READ).performClick();
        assertTrue(prefs.getBoolean("memberConsent", false));
        assertTrue(text(STATUS).startsWith("在应用内登录 Cookidoo 后"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("https://cookidoo.com.cn/"));
    }

    @Test public void autoReadWithLoginAsksForTheAccount() throws InterruptedException {
        start("JV-1", "");
        prefs.edit().putString("memberPage", PAGE).apply();
        CookieManager.getInstance().setCookie(PAGE, "session=abc");
        child(AUTO_READ).performClick();
        await(() -> text(STATUS).startsWith("暂时无法自动填写"));
        assertEquals("", text(ACCOUNT));
    }

    @Test public void helpOpensTheSystemBrowser() {
        start("", "");
        child(HELP).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://service.example/cookidoo/help/", opened.getDataString());
    }

    @Test public void leavingSavesTheFieldsAndReturningReloadsTheAccount() {
        start("", "");
        ((TextView) child(LICENSE)).setText(" jv-2 ");
        controller.pause();
        assertEquals("JV-2", prefs.getString("memberLicense", ""));
        prefs.edit().putString("memberAccount", "found@example.com").apply();
        controller.resume();
        assertEquals("found@example.com", text(ACCOUNT));
    }
}
