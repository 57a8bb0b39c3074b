/*
 * Gson fills the private fields by name from the payload, so renaming a field stops its key from
 * being read. Absent keys leave fields null, and extra keeps arbitrary JSON values as Objects.
 */
package com.ixrenix.ipush.core.data;

import java.util.Map;

/**
 * A message as the server sends it on the message and broadcast topics (JSON).
 */
public class IPushCustomMsg {
    private String msgId;
    private String title;
    private String content;
    private String image;
    private Map<String, Object> extra;
    private ClickAction clickAction;

    public String getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    /**
     * What a tap does: type 1 opens url, type 2 starts the activity action url in this package,
     * anything else opens the app.
     */
    public static class ClickAction {
        /**
         * type is a primitive int, so a payload without it reads as 0, which falls into the
         * open-the-app case.
         */
        private int type;
        private String url;

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }
}
