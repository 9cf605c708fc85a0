/*
 * Stand-in for the install-attribution SDK (not its code): receives the install parameters.
 */
package com.xinstall.listener;

import com.xinstall.model.XAppData;

public abstract class XInstallAdapter {

    public abstract void onInstall(XAppData appData);
}
