/*
 * Holds four mutable public strings. toString prints all of them and shows null for any field that
 * is unset.
 */
package com.ixrenix.ipush.core.data;

/**
 * A message handed to the app's receiver; extra is the message's extras as JSON.
 */
public class IPushMessage {
    public String id;
    public String title;
    public String content;
    public String extra;

    @Override
    public String toString() {
        return "IPushMessage{id=" + id + ", title=" + title + ", content=" + content + ", extra=" + extra + "}";
    }
}
