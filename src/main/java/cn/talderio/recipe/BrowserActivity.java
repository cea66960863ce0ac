package cn.talderio.recipe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the url extra; the top button reads the logged-in account, stores it and returns.
 */
public final class BrowserActivity extends Activity {
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();
    private WebView web;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        Button read = new Button(this); read.setText("读取账号"); read.setAllCaps(false);
        read.setOnClickListener(view -> readAccount());
        layout.addView(read, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient());
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    private void show(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void readAccount() {
        final MemberApi.Proof proof;
        try {
            proof = MemberApi.capture(this, web.getUrl(), true);
        } catch (Exception validation) {
            show(MemberApi.error(validation));
            return;
        }
        tasks.execute(() -> {
            try {
                String discovered = MemberApi.request(proof, "/api/membership/account", null).optString("account");
                if (discovered.isEmpty()) throw new IOException("暂时无法自动填写，请直接手填账号。");
                SharedPreferences prefs = Settings.prefs(this);
                SharedPreferences.Editor editor = prefs.edit().putString("memberAccount", discovered);
                // A changed account needs a new verification, as MainActivity.save does.
                if (!discovered.equals(prefs.getString("memberAccount", ""))) editor.remove("verificationUntil");
                editor.apply();
                runOnUiThread(() -> { if (!isDestroyed()) finish(); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isDestroyed()) show(MemberApi.error(error)); });
            }
        });
    }

    @Override public void onDestroy() { tasks.shutdownNow(); super.onDestroy(); }
}
