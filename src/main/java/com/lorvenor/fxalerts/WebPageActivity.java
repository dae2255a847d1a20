package com.lorvenor.fxalerts;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the asset page named by the "webpage" extra.
 */
public class WebPageActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("webpage"));
    }
}
