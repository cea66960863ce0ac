package cn.talderio.recipe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Single screen for the license and bound account. All network work runs on one background thread,
 * so validate and autoRead requests never overlap.
 */
public final class MainActivity extends Activity {
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    private EditText license;
    private EditText account;
    private Button verify;
    private TextView status;
    private LinearLayout layout;

    /**
     * Converts dp to pixels by screen density; for example, 22 dp at density 2.0 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Appends a label to layout, so it may only be called after onCreate has created layout.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size);
        view.setTextColor(Color.rgb(27, 65, 47)); view.setPadding(0, dp(8), 0, dp(8));
        layout.addView(view); return view;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return button;
    }

    /**
     * Returns an empty string if package info can't be read, so the subtitle still shows.
     */
    private String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception error) { return ""; }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before any prefs are read, so the removed legacy keys never reach this screen.
        Settings.migrateLegacy(this);
        ScrollView scroll = new ScrollView(this);
        layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(22), dp(20), dp(22), dp(28));
        scroll.addView(layout); setContentView(scroll);
        text("食谱译伴", 28);
        text(version() + " · 填两项，验证一次", 16);
        text("月卡号", 19);
        license = new EditText(this); license.setHint("JV- 开头的授权码"); license.setSingleLine(); license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(license); license.setText(Settings.prefs(this).getString("memberLicense", ""));
        text("Cookidoo 账号", 19);
        account = new EditText(this); account.setHint("账号邮箱、手机号或账号 ID"); account.setSingleLine(); account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(account); account.setText(Settings.prefs(this).getString("memberAccount", ""));
        text("手填账号用于月卡绑定，不需要 Cookidoo 密码。首次验证后固定此账号，请填写自己的账号。", 13);
        verify = button("一键验证并开始使用", () -> validate(true));
        status = text("成功后最长 30 天内直接使用，不超过月卡到期时间。", 14);
        // Opens directly while a remembered verification is still positive; otherwise it validates
        // first and opens on success.
        button("进入查询与翻译", () -> {
            save();
            if (MemberApi.rememberedUntil(this) > 0) open("https://service.example/cookidoo/");
            else validate(true);
        });
        text("也可以自动填写账号", 17);
        text("点击自动读取会临时使用本应用中的 Cookidoo 登录状态核实账号，不保存 Cookie 或密码。", 13);
        button("自动读取已登录账号", this::autoRead);
        button("安装与使用帮助", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/cookidoo/help/"))));
        text("¥30 / 30 天 · 一个绑定账号 · 不自动续费 · 不含 Cookidoo 官方订阅。查看官方食谱仍需遵守 Cookidoo 的登录和订阅要求。", 13);
    }

    private void save() {
        // Trimmed and upper-cased with the ROOT locale so the stored key compares the same
        // whatever the device locale.
        String key = license.getText().toString().trim().toUpperCase(Locale.ROOT);
        String owner = account.getText().toString().trim();
        SharedPreferences prefs = Settings.prefs(this);
        SharedPreferences.Editor editor = prefs.edit();
        // 月卡号或账号变动后需重新验证
        if (!key.equals(prefs.getString("memberLicense", ""))
                || !owner.equals(prefs.getString("memberAccount", ""))) {
            editor.remove("verificationUntil");
        }
        editor.putString("memberLicense", key)
                .putString("memberAccount", owner)
                .apply();
    }

    private void open(String value) { startActivity(new Intent(this, BrowserActivity.class).putExtra("url", value)); }

    private void validate(boolean next) {
        save();
        // An empty account stops here, before capture or any request.
        if (account.getText().toString().trim().isEmpty()) {
            status.setText("请填写 Cookidoo 账号，也可以自动读取。");
            return;
        }
        final MemberApi.Proof proof;
        try {
            // Capture runs on the UI thread; if it throws, the error is shown and nothing is sent.
            proof = MemberApi.capture(this, null, false);
        } catch (Exception validation) {
            status.setText(MemberApi.error(validation));
            return;
        }
        // The button stays disabled until the task reports back, so repeated taps can't queue
        // duplicate requests.
        verify.setEnabled(false); status.setText("正在验证月卡与绑定账号…");
        tasks.execute(() -> {
            try {
                JSONObject result = MemberApi.request(proof, "/api/membership/validate", null);
                // Anything but valid=true counts as failure, and nothing is remembered.
                if (!result.optBoolean("valid")) throw new IOException("验证未通过，请检查月卡号和账号。");
                MemberApi.remember(this, proof, result);
                runOnUiThread(() -> {
                    // The activity may be gone when the result arrives; view updates are skipped
                    // then.
                    if (isDestroyed()) return;
                    verify.setEnabled(true); showRemembered();
                    if (next) open("https://service.example/cookidoo/");
                });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isDestroyed()) { verify.setEnabled(true); status.setText(MemberApi.error(error)); } });
            }
        });
    }

    private void autoRead() {
        save();
        // Consent is stored as soon as the user taps, before any capture attempt.
        Settings.prefs(this).edit().putBoolean("memberConsent", true).apply();
        final MemberApi.Proof proof;
        try {
            String page = Settings.prefs(this).getString("memberPage", "https://cookidoo.com.cn/search/zh-Hans-CN?countries=mt,dk,uy,il,is,ca,hu,za,id,tr,cy,at,br,gr,de,it,no,cz,bn,cl,be,fr,pl,th,au,ee,se,ch,kw,lt,ro,us,gb,ph,pt,es,vn,ar,mx,my,sg,cn,tw&languages=es,pt,nl,en,ro,sv,pl,fr,cs,no,it,de,el,id,tr,hu,is,ru,da,zh-Hant,zh-Hans&tmv=TM7,TM6&accessories=includingBladeCover,includingBladeCoverWithPeeler,includingCutter");
            proof = MemberApi.capture(this, page, true);
        } catch (Exception validation) {
            status.setText("在应用内登录 Cookidoo 后，点顶部读取账号；也可以返回直接手填。");
            // On capture failure, opens the in-app page so the user can log in and read again.
            open("https://cookidoo.com.cn/search/zh-Hans-CN?countries=mt,dk,uy,il,is,ca,hu,za,id,tr,cy,at,br,gr,de,it,no,cz,bn,cl,be,fr,pl,th,au,ee,se,ch,kw,lt,ro,us,gb,ph,pt,es,vn,ar,mx,my,sg,cn,tw&languages=es,pt,nl,en,ro,sv,pl,fr,cs,no,it,de,el,id,tr,hu,is,ru,da,zh-Hant,zh-Hans&tmv=TM7,TM6&accessories=includingBladeCover,includingBladeCoverWithPeeler,includingCutter");
            return;
        }
        status.setText("正在自动读取…");
        tasks.execute(() -> {
            try {
                JSONObject result = MemberApi.request(proof, "/api/membership/account", null);
                String discovered = result.optString("account");
                // An empty account from the server is an error, so the field is never overwritten
                // with a blank value.
                if (discovered.isEmpty()) throw new IOException("暂时无法自动填写，请直接手填账号。");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Saving a newly discovered account clears verificationUntil if it differs
                    // from the stored one.
                    account.setText(discovered); save(); status.setText("账号已填入，点击一键验证即可。");
                });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isDestroyed()) status.setText(MemberApi.error(error)); });
            }
        });
    }

    private void showRemembered() {
        long until = MemberApi.rememberedUntil(this);
        // until is in epoch seconds; Date needs milliseconds.
        if (until > 0) status.setText("验证成功 · " + DateFormat.getDateTimeInstance().format(new Date(until * 1000))
                + " 前无需重复验证，可直接进入使用。");
    }

    @Override public void onResume() {
        super.onResume();
        // Reloads the stored account on return and refreshes the remembered status.
        if (account != null) { account.setText(Settings.prefs(this).getString("memberAccount", "")); showRemembered(); }
    }

    /**
     * Saves input on leaving, which also clears verificationUntil if the license or account
     * changed.
     */
    @Override public void onPause() { save(); super.onPause(); }

    /**
     * Interrupts any pending request; queued UI callbacks still check isDestroyed.
     */
    @Override public void onDestroy() { tasks.shutdownNow(); super.onDestroy(); }
}
