/*
 * Stand-in for the install-attribution SDK (not its code): the parameters a link carries in its
 * query (channelCode, timeSpan, uo, co). uo and co are always in the extra data, "" when absent.
 */
package com.xinstall.model;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class XAppData {

    private final String channelCode;
    private final long timeSpan;
    private final boolean firstFetch;
    private final Map<String, String> extraData = new HashMap<>();

    public XAppData(Uri link, boolean firstFetch) {
        this.channelCode = param(link, "channelCode");
        String timeSpan = param(link, "timeSpan");
        this.timeSpan = timeSpan.isEmpty() ? 0 : Long.parseLong(timeSpan);
        this.firstFetch = firstFetch;
        extraData.put("uo", param(link, "uo"));
        extraData.put("co", param(link, "co"));
    }

    private static String param(Uri link, String name) {
        String value = link == null || !link.isHierarchical() ? null : link.getQueryParameter(name);
        return value == null ? "" : value;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public long getTimeSpan() {
        return timeSpan;
    }

    public boolean isFirstFetch() {
        return firstFetch;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    public boolean isEmpty() {
        return channelCode.isEmpty() && extraData.get("uo").isEmpty() && extraData.get("co").isEmpty();
    }
}
