/*
 * Shows a web page in a WebView under a top bar, taking the title and URL from the launching
 * intent's "title" and "url" extras. JavaScript is enabled. Both shouldOverrideUrlLoading
 * overloads return false, so links tapped in the page load inside this same WebView instead of
 * being handed to another app.
 */
package com.alberia.hs.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.view.TopbarView;

public class WebViewAct extends BaseAct {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_common_webview);
        TopbarView view = (TopbarView) findViewById(R.id.topbar);
        view.setTitle(getIntent().getStringExtra("title"));
        String url = getIntent().getStringExtra("url");

        WebView wbAsset = (WebView) findViewById(R.id.wb_asset_web);
        wbAsset.getSettings().setJavaScriptEnabled(true);
        wbAsset.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        wbAsset.loadUrl(url);
    }

}
