/*
 * Drives the module under Robolectric through its jsmethod_ entry points, each given a
 * UZModuleContext whose callback appends "success ..." or "error ..." to one shared list, then
 * checks that list and the stub SDK's debug log. setUp clears the module's static flags and the
 * stub's static click record and debug switch, because statics would otherwise carry over from one
 * test to the next. Work that is posted to the main looper stays queued until a test idles it, so
 * those tests check the list both before and after idling.
 */
package com.pelnotec.modulexinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.xinstall.XInstall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XinstallModuleTest {

    /**
     * Carries all four query parameters that the stub XAppData reads. uo is the percent-encoded
     * JSON {"a":1}, which Uri.getQueryParameter decodes.
     */
    private static final String LINK = "myapp://open?channelCode=c1&timeSpan=5&uo=%7B%22a%22%3A1%7D&co=abc";
    /**
     * This is the expected body for LINK without isFirstFetch, written with ' for " and filled
     * into braces by the tests. uo comes back as a nested object and co as the string "abc".
     */
    private static final String DATA = "'channelCode':'c1','timeSpan':5,'data':{'uo':{'a':1},'co':'abc'}";

    /**
     * JUnit builds a fresh instance for each test, so this list starts empty and keeps callbacks
     * in the order they arrive.
     */
    private final List<String> callbacks = new ArrayList<>();
    private XinstallModule module;

    @Before
    public void setUp() {
        XinstallModule.wakeupType = 0;
        XinstallModule.isOpenYYBEnable = false;
        // In the stub this also sets firstFetch to true, so the first install fetch in a test is
        // always reported as first.
        XInstall.setClickedLink(null);
        // This logs nothing, since the stub logs only while debug is already true.
        XInstall.setDebug(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new XinstallModule(new UZWebView(activity));
    }

    /** One JavaScript call with its params; its callbacks are collected as "success {..}" or "error {..}". */
    private UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(new JSONObject(params),
                (ret, err) -> callbacks.add(err == null ? "success " + ret : "error " + err));
    }

    private UZModuleContext wakeUp(String link) throws Exception {
        // The link is pasted inside single quotes, so it must not itself contain a ' character.
        return call("{uri:{data:'" + link + "'}}");
    }

    /** Expected callbacks, written with ' for ". */
    private void assertCallbacks(String... expected) {
        List<String> quoted = new ArrayList<>();
        for (String e : expected) {
            quoted.add(e.replace('\'', '"'));
        }
        // Comparing whole lists checks order and count, so an extra or repeated callback fails the
        // test.
        assertEquals(quoted, callbacks);
    }

    private List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        // The stub logs only while debug is on. That is why the log tests switch it on first, and
        // why "setDebug true" is always the first line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(XInstall.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void initLetsTheDetailedWakeUpThroughWhereItWasRefused() throws Exception {
        module.jsmethod_addWakeUpDetailEventListener(wakeUp(LINK));
        module.jsmethod_init(call("{}"));
        module.jsmethod_addWakeUpDetailEventListener(wakeUp(LINK));
        // The first call, made before init, is refused with 1006. The same call after init gets
        // the data.
        assertCallbacks("error {'errorCode':'1006','errorMsg':'未执行SDK 初始化方法'}", "success {" + DATA + "}");
    }

    @Test
    public void setLogTurnsTheSdkLogOnAndOff() throws Exception {
        module.jsmethod_setLog(call("{isOpen:true}"));
        module.jsmethod_reportRegister(call("{}"));
        module.jsmethod_setLog(call("{}"));
        module.jsmethod_reportRegister(call("{}"));
        // setLog({}) switches debugging off, so the second reportRegister never reaches the log.
        assertEquals(List.of("setDebug true", "reportRegister"), sdkLog());
    }

    @Test
    public void initWithAdPassesOnlyTheIdsGiven() throws Exception {
        XInstall.setDebug(true);
        module.jsmethod_initWithAd(call("{oaid:'o1',gaid:''}"));
        module.jsmethod_initWithAd(call("{adEnable:false,gaid:'g1'}"));
        assertCallbacks("success {}", "success {}");
        // oaid '' and a missing oaid both leave that id out, and adEnable defaults to true.
        assertEquals(List.of("setDebug true", "init adEnable=true oaid=o1", "init adEnable=false gaid=g1"), sdkLog());
    }

    @Test
    public void installAnswersTheClickRecordOnceAsFirstFetch() throws Exception {
        XInstall.setDebug(true);
        module.jsmethod_addInstallEventListener(call("{timeout:10}"));
        XInstall.setClickedLink(LINK);
        // org.json's optInt reads '10' as 10. The log shows that 'soon' ends up as timeout 0.
        module.jsmethod_addInstallEventListener(call("{timeout:'10'}"));
        module.jsmethod_addInstallEventListener(call("{timeout:'soon'}"));
        // The first call has no click record, so the stub's data is empty and the answer is {}.
        // The third call is not first, because the stub's getInstallParam cleared firstFetch on
        // the second.
        assertCallbacks("success {}",
                "success {'channelCode':'c1','timeSpan':5,'isFirstFetch':true,'data':{'uo':{'a':1},'co':'abc'}}",
                "success {'channelCode':'c1','timeSpan':5,'isFirstFetch':false,'data':{'uo':{'a':1},'co':'abc'}}");
        assertEquals(List.of("setDebug true", "getInstallParam timeout=10", "getInstallParam timeout=10",
                "getInstallParam timeout=0"), sdkLog());
    }

    @Test
    public void blankUoAndCoComeBackAsEmptyObjects() throws Exception {
        XInstall.setClickedLink("myapp://open?channelCode=c2&uo=%20");
        module.jsmethod_addInstallEventListener(call("{}"));
        // %20 decodes to a space and co is absent, yet both come back as {}. The missing timeSpan
        // becomes 0.
        assertCallbacks("success {'channelCode':'c2','timeSpan':0,'isFirstFetch':true,'data':{'uo':{},'co':{}}}");
    }

    @Test
    public void plainWakeUpAnswersWithoutFirstFetch() throws Exception {
        module.jsmethod_init(call("{}"));
        module.jsmethod_addWakeUpEventListener(wakeUp(LINK));
        assertCallbacks("success {" + DATA + "}");
    }

    @Test
    public void plainWakeUpStaysSilentBeforeInitAndForEmptyOrBareLinks() throws Exception {
        module.jsmethod_addWakeUpEventListener(wakeUp(LINK));
        module.jsmethod_init(call("{}"));
        // An empty link falls back to the stub's click record, which is null here. No data means
        // onWakeUp is never called.
        module.jsmethod_addWakeUpEventListener(wakeUp(""));
        module.jsmethod_addWakeUpEventListener(wakeUp("myapp://open"));
        assertCallbacks();
    }

    @Test
    public void detailedWakeUpReportsEmptyLinksAndTheSdkError() throws Exception {
        module.jsmethod_init(call("{}"));
        module.jsmethod_addWakeUpDetailEventListener(wakeUp(LINK));
        module.jsmethod_addWakeUpDetailEventListener(wakeUp(""));
        module.jsmethod_addWakeUpDetailEventListener(wakeUp("myapp://open"));
        // The stub's only error is 2001, so the 1009 for an empty link comes from the module
        // itself. The bare link passes the stub's 2001 straight through.
        assertCallbacks("success {" + DATA + "}",
                "error {'errorCode':'1009','errorMsg':'WakeUp 传入数据为空'}",
                "error {'errorCode':'2001','errorMsg':'link carries no parameters'}");
    }

    @Test
    public void openYYBFunctionAnswersAnEmptyOrMissingLinkFromTheClickRecord() throws Exception {
        XInstall.setClickedLink(LINK);
        module.jsmethod_init(call("{}"));
        module.jsmethod_openYYBFunction(call("{}"));
        // After openYYBFunction, an empty or missing uri is answered from the click record instead
        // of being rejected as at 187.
        module.jsmethod_addWakeUpEventListener(wakeUp(""));
        module.jsmethod_addWakeUpEventListener(call("{}"));
        module.jsmethod_addWakeUpDetailEventListener(call("{}"));
        assertCallbacks("success {" + DATA + "}", "success {" + DATA + "}", "success {" + DATA + "}");
    }

    @Test
    public void reportEventPointFallsBackToTheEffectKeys() throws Exception {
        XInstall.setDebug(true);
        module.jsmethod_reportEventPoint(call("{eventId:'e1',eventValue:3,effectId:'x',effectValue:9}"));
        module.jsmethod_reportEffectPoint(call("{effectId:'f1',eventValue:0,effectValue:4}"));
        module.jsmethod_reportEventPoint(call("{}"));
        assertCallbacks("success {}", "success {}", "success {}");
        // eventValue 3 wins over effectValue 9. A zero eventValue gives way to effectValue 4, and
        // empty params give "none" 0.
        assertEquals(List.of("setDebug true", "reportEvent e1 3", "reportEvent f1 4", "reportEvent none 0"), sdkLog());
    }

    @Test
    public void reportShareNeedsXinShareId() throws Exception {
        XInstall.setDebug(true);
        module.jsmethod_reportShareByXinShareId(call("{}"));
        module.jsmethod_reportShareByXinShareId(call("{XinShareId:'s1'}"));
        // Without XinShareId there is neither a callback nor an SDK call.
        assertCallbacks("success {}");
        assertEquals(List.of("setDebug true", "reportShareByXinShareId s1"), sdkLog());
    }

    @Test
    public void reportRegisterReachesTheSdk() throws Exception {
        XInstall.setDebug(true);
        module.jsmethod_reportRegister(call("{}"));
        assertCallbacks("success {}");
        assertEquals(List.of("setDebug true", "reportRegister"), sdkLog());
    }

    @Test
    public void wakeUpBeforeThePermissionAnswerIsParkedAndReplayed() throws Exception {
        module.jsmethod_initWithAd(call("{isPremission:true}"));
        module.jsmethod_addWakeUpDetailEventListener(wakeUp(LINK));
        assertCallbacks();
        // The stub's initWithPermission posts its grant to the main looper. Idling runs it, and
        // the parked wakeup answers before init's own success.
        shadowOf(Looper.getMainLooper()).idle();
        assertCallbacks("success {" + DATA + "}", "success {}");
    }

    @Test
    public void callsOffTheMainThreadArePostedInOrder() throws Exception {
        Thread js = new Thread(() -> {
            try {
                module.jsmethod_init(call("{}"));
                module.jsmethod_addWakeUpEventListener(wakeUp(LINK));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        js.start();
        js.join();
        // Calls from another thread reach the main looper as posted work. Nothing is answered
        // until it is idled.
        assertCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        assertCallbacks("success {" + DATA + "}");
    }
}
