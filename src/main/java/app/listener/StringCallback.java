/*
 * Callback that receives one string result, which may be null.
 */
package app.listener;

import androidx.annotation.Nullable;

public interface StringCallback {
    void onResult(@Nullable String result);
}
