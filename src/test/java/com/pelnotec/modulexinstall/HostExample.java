package com.pelnotec.modulexinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.xinstall.XInstall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part, and no more: loads the module on a web view, dispatches each line of the
 * calls file (name {json params}) to jsmethod_name and prints each callback. Asserts nothing.
 * mvn -q test -Dtest=HostExample -Dcalls=example/calls.txt -Dlink=URL
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Without -Dlink the property is null, which leaves no click record.
        XInstall.setClickedLink(System.getProperty("link"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XinstallModule module = new XinstallModule(new UZWebView(activity));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // Split at the first whitespace only, so params may hold spaces; a bare name gets {}.
            String[] call = line.trim().split("\\s+", 2);
            JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
            UZModuleContext context = new UZModuleContext(params, (ret, err) ->
                    System.out.println(call[0] + (err == null ? " success " + ret : " error " + err)));
            // An unknown name throws and ends the run.
            XinstallModule.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module, context);
            // Run posted work now, so the output keeps file order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
