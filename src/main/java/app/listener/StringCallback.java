package app.listener;

import g.r0_2;

/**
 * Single-method interface, so callers may pass a lambda.
 */
public interface StringCallback {
    void onResult(@r0_2 String result);
}
