/*
 * Collects log text in one StringBuilder. append returns the same builder so calls can chain, and
 * a null part appends the text "null".
 */
package com.ixrenix.ipush.core;

/**
 * Builds a log line from parts: LogBuilder.start("a").append(1).toString() gives "a1".
 */
public class LogBuilder {
    private final StringBuilder text;

    private LogBuilder(String start) {
        this.text = new StringBuilder(start);
    }

    public static LogBuilder start(String start) {
        return new LogBuilder(start);
    }

    public LogBuilder append(Object part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
