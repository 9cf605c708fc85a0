/*
 * Bridges JavaScript calls from a UZModule web view to the XInstall SDK. Each jsmethod_ entry
 * point reads options from a UZModuleContext, calls XInstall, and answers through success or error
 * with JSON built by toJsonObject and toErrorJsonObject. Initialization and wake-up work is moved
 * to the main thread through runInUIThread. A wake-up listener registered before initialization
 * finishes is parked in wakeModuleContext, wakeupIntent and wakeupActivity, and initialized()
 * replays it once mInitialized becomes true. init or initWithAd must set hasCallInit before any
 * wake-up listener does anything, and wakeupType chooses between the plain and the detailed
 * wake-up callback.
 */
package com.pelnotec.modulexinstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.APIModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.xinstall.XINConfiguration;
import com.xinstall.XInstall;
import com.xinstall.listener.XInstallAdapter;
import com.xinstall.listener.XWakeUpAdapter;
import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XinstallModule extends APIModule {

    private final static String TAG = "XinstallApiSDK";

    /**
     * Static, so every module instance shares this main-looper handler; runInUIThread posts to it
     * only when it is called off the main thread.
     */
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    public XinstallModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Runs r at once when already on the main thread, otherwise queues it on UIHandler, so the
     * caller may return before r runs and any result has to travel through the module context
     * callback.
     */
    private static void runInUIThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            UIHandler.post(r);
        }
    }

    /**
     * Plain initialization with no configuration; unlike initWithAd it never calls
     * moduleContext.success, so the caller gets no reply.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        System.out.println("init");

        runInUIThread(new Runnable() {
            @Override
            public void run() {
                initInMain(moduleContext);
            }
        });
    }
    private void initInMain(UZModuleContext moduleContext) {
        hasCallInit = true;

        XInstall.init(context());

        // initialized() sets mInitialized and replays any wake-up request that was parked while
        // the SDK was not ready.
        initialized();
    }

    public void jsmethod_setLog(final UZModuleContext moduleContext) {
        runInUIThread(new Runnable() {
            @Override
            public void run() {
                setLogInMain(moduleContext);
            }
        });
    }

    private void setLogInMain(UZModuleContext moduleContext) {
        // isOpen defaults to false when the key is absent, so a bare setLog call turns debug
        // output off.
        boolean isOpen = moduleContext.optBoolean("isOpen", false);
        XInstall.setDebug(isOpen);
    }

    public void jsmethod_initWithAd(final UZModuleContext moduleContext){
        // hasCallInit is set here on the calling thread, before the posted work runs, so a wake-up
        // listener that runs before initialization completes still passes its init check and is
        // parked instead.
        hasCallInit = true;

        runInUIThread(new Runnable() {
            @Override
            public void run() {
                initWithAdInMain(moduleContext);
            }
        });
    }
    private void initWithAdInMain(final UZModuleContext moduleContext) {
        // adEnable defaults to true, unlike the other boolean options; oaid and gaid default to
        // empty and are passed to the configuration only when non-empty.
        boolean adEnable = moduleContext.optBoolean("adEnable", true);
        String oaid = moduleContext.optString("oaid", "");
        String gaid = moduleContext.optString("gaid", "");
        final XINConfiguration configuration = XINConfiguration.Builder();
        configuration.adEnable(adEnable);
        if (!"".equals(oaid)) {
            configuration.oaid(oaid);
        }
        if (!"".equals(gaid)) {
            configuration.gaid(gaid);
        }

        // With isPremission true, XInstall.init, initialized() and the success reply move into the
        // Runnable handed to initWithPermission; otherwise they run immediately. Both paths call
        // init with the same configuration.
        boolean isPremission = moduleContext.optBoolean("isPremission", false);
        if (isPremission) {
            XInstall.initWithPermission(context(), configuration, new Runnable() {
                @Override
                public void run() {
                    XInstall.init(context(), configuration);
                    initialized();
                    if (moduleContext != null) {
                        moduleContext.success(new JSONObject(),true);
                    }
                }
            });
        } else {
            XInstall.init(context(), configuration);
            initialized();
            if (moduleContext != null) {
                moduleContext.success(new JSONObject(),true);
            }
        }
    }

    /**
     * Marks the SDK ready and drains the single parked wake-up request, but only when all three
     * parked fields are set. Type 1 clears the fields right after the call, while type 2 reads
     * them inside its callback and clears them there. When the parked request is incomplete, the
     * fields are reset and that request is dropped.
     */
    private void initialized() {
        mInitialized = true;
        if (wakeModuleContext != null && wakeupActivity != null && wakeupIntent != null) {
            if (wakeupType == 1) {
                // Copied to a local because the fields are nulled below, before this callback can
                // fire.
                final UZModuleContext parkedContext = wakeModuleContext;
                XInstall.getWakeUpParam(wakeupActivity, wakeupIntent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUp(XAppData appData) {
                        super.onWakeUp(appData);
                        JSONObject data = toJsonObject(appData, true);
                        parkedContext.success(data, true);
                    }
                });
                wakeupIntent = null;
                wakeupActivity = null;
                wakeModuleContext = null;
            } else if (wakeupType == 2) {
                XInstall.getWakeUpParamEvenErrorAlsoCallBack(wakeupActivity, wakeupIntent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUpFinish(XAppData appData, XAppError error) {
                        super.onWakeUpFinish(appData, error);
                        if (error == null) {
                            JSONObject data = toJsonObject(appData, true);
                            wakeModuleContext.success(data, true);
                        } else {
                            JSONObject data = toErrorJsonObject(error.getErrorCode(), error.getErrorMsg());
                            wakeModuleContext.error(data, true);
                        }

                        // finish
                        wakeupIntent = null;
                        wakeupActivity = null;
                        wakeModuleContext = null;
                    }
                });
            }
        } else {
            wakeupIntent = null;
            wakeupActivity = null;
            wakeModuleContext = null;
        }
    }

    public void jsmethod_addInstallEventListener(final UZModuleContext moduleContext) {
        Log.d(TAG, "addInstallEventListener");

        // A value that Integer.parseInt rejects falls to 0 through the catch, e.g. "10" gives 10
        // while "1.5" or a missing key gives 0.
        final String timeoutS = moduleContext.optString("timeout");
        System.out.println(timeoutS);
        int timeout = 0;
        try {
            timeout = Integer.parseInt(timeoutS);
        } catch (Exception e) {
            timeout = 0;
        }

        // Unlike the wake-up paths, this neither checks hasCallInit nor moves to the main thread;
        // the reply is built with isWakeUp false, so isFirstFetch is included.
        XInstall.getInstallParam(new XInstallAdapter() {
            @Override
            public void onInstall(XAppData appData) {
                JSONObject data = toJsonObject(appData, false);
                moduleContext.success(data, true);
            }
        }, timeout);
    }

    /**
     * Sets the shared wakeupType to 1 on the main thread. An earlier detailed registration only
     * triggers a log that the two methods are mutually exclusive, and whichever is called last
     * decides the type.
     */
    public void jsmethod_addWakeUpEventListener(final UZModuleContext moduleContext) {
        runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (wakeupType == 2) {
                    Log.d(TAG, "addWakeUpEventListener 与 addWakeUpDetailEventListener 为互斥方法，择一选择使用");
                }
                wakeupType = 1;
                addWakeUpEventListenerInMain(moduleContext);
            }
        });
    }

    public void jsmethod_addWakeUpDetailEventListener(final UZModuleContext moduleContext) {
        runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Same warning in the other direction; wakeupType then becomes 2 for every
                // instance.
                if (wakeupType == 1) {
                    Log.d(TAG, "addWakeUpEventListener 与 addWakeUpDetailEventListener 为互斥方法，择一选择使用");
                }
                wakeupType = 2;
                addWakeUpDetailEventListenerInMain(moduleContext);
            }
        });
    }

    /**
     * Detailed variant: answers error 1006 when no init was requested, and 1009 when the uri is
     * empty while the YYB switch is off. After openYYBFunction an empty uri is accepted and
     * becomes a launcher intent.
     */
    private void addWakeUpDetailEventListenerInMain(final UZModuleContext moduleContext) {
        if (!hasCallInit) {
            Log.d(TAG, "未执行SDK 初始化方法, SDK 需要手动初始化(初始方法为 init 和 initWithAd !)");
            moduleContext.error(toErrorJsonObject("1006", "未执行SDK 初始化方法"), true);
            return;
        }

        JSONObject uriJson = moduleContext.optJSONObject("uri");
        // uri.data carries the link; a missing uri object yields an empty string.
        String url = uriJson != null ? uriJson.optString("data") : "";

        if (!isOpenYYBEnable) {
            if (url == null || url.length() == 0) {
                moduleContext.error(toErrorJsonObject("1009", "WakeUp 传入数据为空"), true);
                return;
            }
        }

        Intent intent = new Intent();
        // A non-empty url builds a VIEW intent in the browser category, and an empty one,
        // reachable only with isOpenYYBEnable, builds a MAIN launcher intent. Data is set from url
        // either way.
        if (url != null && url.length() > 0) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_APP_BROWSER);
        } else {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setData(Uri.parse(url));

        // When the SDK is ready the request goes straight to XInstall with the current activity.
        // Otherwise this context, intent and activity overwrite any earlier parked request, so
        // only the latest waits for initialized().
        if (mInitialized) {
            // Branches on the shared wakeupType; reached from
            // jsmethod_addWakeUpDetailEventListener, which sets it to 2 just before on the same
            // thread, the second branch is taken.
            if (wakeupType == 1) {
                XInstall.getWakeUpParam(activity(), intent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUp(XAppData appData) {
                        super.onWakeUp(appData);
                        JSONObject data = toJsonObject(appData, true);
                        moduleContext.success(data, true);
                    }
                });
            } else if (wakeupType == 2) {
                XInstall.getWakeUpParamEvenErrorAlsoCallBack(activity(), intent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUpFinish(XAppData appData, XAppError error) {
                        super.onWakeUpFinish(appData, error);
                        if (error == null) {
                            JSONObject data = toJsonObject(appData, true);
                            moduleContext.success(data, true);
                        } else {
                            JSONObject data = toErrorJsonObject(error.getErrorCode(), error.getErrorMsg());
                            moduleContext.error(data, true);
                        }
                    }
                });
            }
        } else {
            wakeModuleContext = moduleContext;
            wakeupIntent = intent;
            wakeupActivity = activity();
        }
    }

    /**
     * Plain variant with the same flow, except that a missing init or an empty uri just returns
     * without calling error, and the type-1 callback only reports successful onWakeUp data.
     */
    private void addWakeUpEventListenerInMain(final UZModuleContext moduleContext) {
        if (!hasCallInit) {
            Log.d(TAG, "未执行SDK 初始化方法, SDK 需要手动初始化(初始方法为 init 和 initWithAd !)");
            return;
        }

        JSONObject uriJson = moduleContext.optJSONObject("uri");
        String url = uriJson != null ? uriJson.optString("data") : "";

        if (!isOpenYYBEnable) {
            if (url == null || url.length() == 0) {
                return;
            }
        }


        Intent intent = new Intent();
        if (url != null && url.length() > 0) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_APP_BROWSER);
        } else {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setData(Uri.parse(url));

        if (mInitialized) {
            if (wakeupType == 1) {
                XInstall.getWakeUpParam(activity(), intent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUp(XAppData appData) {
                        super.onWakeUp(appData);
                        JSONObject data = toJsonObject(appData, true);
                        moduleContext.success(data, true);
                    }
                });
            } else if (wakeupType == 2) {
                XInstall.getWakeUpParamEvenErrorAlsoCallBack(activity(), intent, new XWakeUpAdapter() {
                    @Override
                    public void onWakeUpFinish(XAppData appData, XAppError error) {
                        super.onWakeUpFinish(appData, error);
                        if (error == null) {
                            JSONObject data = toJsonObject(appData, true);
                            moduleContext.success(data, true);
                        } else {
                            JSONObject data = toErrorJsonObject(error.getErrorCode(), error.getErrorMsg());
                            moduleContext.error(data, true);
                        }
                    }
                });
            }
        } else {
            wakeModuleContext = moduleContext;
            wakeupIntent = intent;
            wakeupActivity = activity();
        }
    }

    /**
     * Sets a static flag that lets later wake-up listeners proceed with an empty uri; it stays set
     * for all instances and sends no reply.
     */
    public void jsmethod_openYYBFunction(final UZModuleContext moduleContext) {
        System.out.println("openYYBFunction");
        isOpenYYBEnable = true;
    }

    /**
     * Alias that reuses reportEventPoint, which also accepts the effectId and effectValue keys.
     */
    public void jsmethod_reportEffectPoint(final UZModuleContext moduleContext) {
        jsmethod_reportEventPoint(moduleContext);
    }

    public void jsmethod_reportShareByXinShareId(final UZModuleContext moduleContext){
        // The sentinel "none" marks a missing XinShareId, so a literal "none" is treated the same;
        // the call then only logs and sends no reply.
        String shareId = moduleContext.optString("XinShareId", "none");
        if (shareId.equals("none")) {
            Log.d(TAG, "XinShareId 为必传参数");
            return;
        }

        XInstall.reportShareByXinShareId(shareId);
        moduleContext.success(new JSONObject());
    }

    public void jsmethod_reportEventPoint(final UZModuleContext moduleContext){
        // eventId falls back to effectId when absent; if neither key is given, the literal "none"
        // is reported as the event id.
        String eventId = moduleContext.optString("eventId", "none");
        if (eventId.equals("none")) {
            eventId = moduleContext.optString("effectId", "none");
        }

        int eventValue = moduleContext.optInt("eventValue", 0);
        // A value of 0 also triggers the fallback, e.g. eventValue 0 with effectValue 5 reports 5,
        // and neither key present reports 0.
        if (eventValue == 0) {
            eventValue = moduleContext.optInt("effectValue", 0);
        }

        XInstall.reportEvent(eventId, eventValue);
        moduleContext.success(new JSONObject());
    }

    public void jsmethod_reportRegister(final UZModuleContext moduleContext){
        XInstall.reportRegister();
        moduleContext.success(new JSONObject());
    }

    /**
     * Builds an object with errorCode and errorMsg; a JSONException is only printed, and the
     * object is returned as built so far.
     */
    public static JSONObject toErrorJsonObject(String errorCode, String errorMsg) {
        JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("errorMsg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns an empty object when data.isEmpty(). Otherwise it adds channelCode and timeSpan,
     * isFirstFetch for install results only, and a data object holding uo and co.
     */
    public static JSONObject toJsonObject(XAppData data, boolean isWakeUp) {
        JSONObject object = new JSONObject();

        if (!data.isEmpty()) {
            try {
                object.put("channelCode", data.getChannelCode());
                object.put("timeSpan", data.getTimeSpan());

                if (!isWakeUp) {
                    object.put("isFirstFetch", data.isFirstFetch());
                }

                Map<String, String> map = data.getExtraData();
                JSONObject extraData = new JSONObject();
                String uo = map.get("uo");
                // uo and co each become a nested object when the string parses as JSON, an empty
                // object when blank, and the raw string otherwise, e.g. "{\"a\":1}" gives {"a":1}
                // while "x=1" stays "x=1".
                if (uo.trim().equals("")) {
                    extraData.put("uo", new JSONObject());
                } else {
                    try {
                        JSONObject uoJson = new JSONObject(uo);
                        extraData.put("uo", uoJson);
                    } catch (Exception e) {
                        extraData.put("uo", uo);
                    }
                }

                String co = map.get("co");
                if (co.trim().equals("")) {
                    extraData.put("co", new JSONObject());
                } else {
                    try {
                        JSONObject coJson = new JSONObject(co);
                        extraData.put("co", coJson);
                    } catch (Exception e) {
                        extraData.put("co", co);
                    }
                }

                object.put("data", extraData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Set only by initialized(); decides whether wake-up requests run now or are parked.
     */
    private boolean mInitialized = false;
    /**
     * Set by init and initWithAd before their work runs; the wake-up listeners do nothing without
     * it.
     */
    private boolean hasCallInit = false;
    /**
     * Static, so one openYYBFunction call affects every module instance.
     */
    public static boolean isOpenYYBEnable = false;
    /**
     * Static and shared like isOpenYYBEnable; 1 selects getWakeUpParam with onWakeUp, 2 selects
     * getWakeUpParamEvenErrorAlsoCallBack with onWakeUpFinish, which also reports errors.
     */
    public static Integer wakeupType = 0; // 0.默认, 1.普通, 2.详细
    /**
     * The three parked fields are set together by a listener before initialization and cleared by
     * initialized() or its type-2 callback.
     */
    private UZModuleContext wakeModuleContext = null;
    private Intent wakeupIntent = null;
    private Activity wakeupActivity = null;

}
