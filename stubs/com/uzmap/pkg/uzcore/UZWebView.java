/*
 * Stand-in for the hybrid-app engine (not its code): the engine's web view that runs the app's
 * JavaScript on the app's Activity. Here a plain WebView built on a Context.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {

    public UZWebView(Context context) {
        super(context);
    }
}
