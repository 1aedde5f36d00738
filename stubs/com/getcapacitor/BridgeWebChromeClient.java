// Stand-in for the web-app shell framework's BridgeWebChromeClient, the chrome client that Bridge
// installs on its WebView. It keeps WebChromeClient's defaults.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

    public BridgeWebChromeClient(Bridge bridge) {
    }
}
