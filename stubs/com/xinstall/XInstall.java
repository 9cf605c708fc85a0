/*
 * Stand-in for the install-attribution and deep-link SDK (not its code). Its service is not
 * rebuilt: the service's record of a click is the link handed to setClickedLink, and the reports
 * only reach the debug log.
 */
package com.xinstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xinstall.listener.XInstallAdapter;
import com.xinstall.listener.XWakeUpAdapter;
import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

public class XInstall {

    public static final String TAG = "XInstallStandIn";

    private static boolean debug = false;
    private static Uri clickedLink = null;
    private static boolean firstFetch = false;

    /**
     * The stand-in's own member, not the SDK's: the link that the user clicked on a web page
     * before installing (null for none). A new link starts a new install.
     */
    public static void setClickedLink(String link) {
        clickedLink = link == null ? null : Uri.parse(link);
        firstFetch = true;
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
        log("setDebug true");
    }

    public static void init(Context context) {
        log("init");
    }

    public static void init(Context context, XINConfiguration configuration) {
        log("init " + configuration);
    }

    /** The permission prompt: its answer arrives on the main looper. */
    public static void initWithPermission(Context context, XINConfiguration configuration, Runnable granted) {
        log("initWithPermission " + configuration);
        new Handler(Looper.getMainLooper()).post(granted);
    }

    public static void getInstallParam(XInstallAdapter adapter, int timeout) {
        log("getInstallParam timeout=" + timeout);
        XAppData data = new XAppData(clickedLink, firstFetch);
        firstFetch = false;
        adapter.onInstall(data);
    }

    /** The Intent's link, or the click record where an app store dropped it. */
    private static XAppData wakeUpData(Intent intent) {
        Uri link = intent.getData();
        log("wakeUp " + link);
        if (link == null || link.toString().isEmpty()) {
            link = clickedLink;
        }
        return new XAppData(link, false);
    }

    public static void getWakeUpParam(Activity activity, Intent intent, XWakeUpAdapter adapter) {
        XAppData data = wakeUpData(intent);
        if (!data.isEmpty()) {
            adapter.onWakeUp(data);
        }
    }

    public static void getWakeUpParamEvenErrorAlsoCallBack(Activity activity, Intent intent, XWakeUpAdapter adapter) {
        XAppData data = wakeUpData(intent);
        adapter.onWakeUpFinish(data, data.isEmpty() ? new XAppError("2001", "link carries no parameters") : null);
    }

    public static void reportEvent(String eventId, int eventValue) {
        log("reportEvent " + eventId + " " + eventValue);
    }

    public static void reportRegister() {
        log("reportRegister");
    }

    public static void reportShareByXinShareId(String shareId) {
        log("reportShareByXinShareId " + shareId);
    }
}
