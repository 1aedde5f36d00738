// Stand-in for the web-app shell framework's Bridge (not served in a form this build can use):
// it only holds the WebView that BridgeActivity made and hands it out.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
