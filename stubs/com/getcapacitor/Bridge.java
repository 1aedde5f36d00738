// Stand-in for the web-app shell framework's Bridge (not served in a form this build can use):
// it holds the WebView that BridgeActivity made, installs its chrome client and hands it out.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
    }

    public WebView getWebView() {
        return webView;
    }
}
