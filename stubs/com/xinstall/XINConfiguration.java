/*
 * Stand-in for the install-attribution SDK (not its code): the init configuration.
 */
package com.xinstall;

public class XINConfiguration {

    private boolean adEnable;
    private String oaid;
    private String gaid;

    public static XINConfiguration Builder() {
        return new XINConfiguration();
    }

    public XINConfiguration adEnable(boolean adEnable) {
        this.adEnable = adEnable;
        return this;
    }

    public XINConfiguration oaid(String oaid) {
        this.oaid = oaid;
        return this;
    }

    public XINConfiguration gaid(String gaid) {
        this.gaid = gaid;
        return this;
    }

    @Override
    public String toString() {
        return "adEnable=" + adEnable + (oaid == null ? "" : " oaid=" + oaid)
                + (gaid == null ? "" : " gaid=" + gaid);
    }
}
