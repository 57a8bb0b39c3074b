/*
 * Builds a service.a_2 call from this binder and the client, and passes it to client.m.
 */
package app.telemetry;

import com.google.android.gms.common.api.GoogleApiClient;

import f8.j_2;

public final class CommonApiBinder {

    public final j_2 execute(GoogleApiClient client) {
        return client.m(new com.google.android.gms.common.internal.service.a_2(this, client));
    }
}
