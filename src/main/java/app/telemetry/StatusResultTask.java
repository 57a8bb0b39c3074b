/*
 * A CommonApiTask whose k returns the given Status itself as the o_2 result, so no separate result
 * object is built.
 */
package app.telemetry;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import f8.o_2;

public abstract class StatusResultTask extends CommonApiTask {
    public StatusResultTask(GoogleApiClient client) {
        super(client);
    }

    @Override
    public final o_2 k(Status status) {
        return status;
    }
}
