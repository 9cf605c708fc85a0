/*
 * Stand-in for the hybrid-app engine (not its code): the base of every module, built on the web
 * view that loads it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class APIModule {

    private final UZWebView webView;

    public APIModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public Activity activity() {
        return (Activity) context();
    }
}
