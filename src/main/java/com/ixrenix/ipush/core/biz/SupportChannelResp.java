/*
 * Holds the allowed-channel answer in mutable fields. The list stays null until it is set, and the
 * getter returns that same list, not a copy.
 */
package com.ixrenix.ipush.core.biz;

import java.util.List;

/**
 * The push channels the app may use, and the one to use when the device's is not among them.
 */
public class SupportChannelResp {
    private List<String> supportChannelList;
    private String defaultChannel;

    public List<String> getSupportChannelList() {
        return supportChannelList;
    }

    public void setSupportChannelList(List<String> supportChannelList) {
        this.supportChannelList = supportChannelList;
    }

    public void setDefaultChannel(String defaultChannel) {
        this.defaultChannel = defaultChannel;
    }
}
