/*
 * Shows one web page full-screen: onCreate takes the URL from the launching intent's "webpage"
 * extra, makes a WebView the whole content, enables JavaScript, and loads the page. Load progress
 * is shown in the window's progress bar, and load errors appear as a short toast.
 */
package com.elderex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebActivity extends Activity {
    /**
     * Stays empty unless the launching intent supplies the "webpage" extra.
     */
    private String pageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null){
            pageUrl = intent.getStringExtra("webpage");
        }

        final Activity activity = this;
        WebView webView = new WebView(this);

        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Mixed content settings exist only from API 21.
        if(Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100, but the window expects 0 to 10000, so 50 becomes 5000.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // This older error callback signature is deprecated.
            @SuppressWarnings("deprecation")
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Cannot open page! " + description, Toast.LENGTH_SHORT).show();
            }
        });

        webView.loadUrl(pageUrl);
    }
}
