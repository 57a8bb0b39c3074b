/*
 * Lets a caller write its values into a preferences editor that it is given.
 */
package com.ixrenix.apaas.flylog.utils.sphelper;

import android.content.SharedPreferences;

public interface PutCallback {

    void cb(SharedPreferences.Editor editor);

}
