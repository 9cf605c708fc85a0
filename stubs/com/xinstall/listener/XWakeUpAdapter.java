/*
 * Stand-in for the install-attribution SDK (not its code): receives the wakeup parameters, in
 * the plain style (onWakeUp) or the detailed one (onWakeUpFinish).
 */
package com.xinstall.listener;

import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

public abstract class XWakeUpAdapter {

    public void onWakeUp(XAppData appData) {
    }

    public void onWakeUpFinish(XAppData appData, XAppError error) {
    }
}
