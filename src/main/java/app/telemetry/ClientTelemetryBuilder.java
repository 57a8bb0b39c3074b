/*
 * Factory behind ClientTelemetryApi.API; d passes every argument it receives straight to the
 * ClientTelemetryClient constructor.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import g8.d_2;
import g8.j_2;

import k8.e_2;
import k8.v_2;

public final class ClientTelemetryBuilder extends Api.AbstractClientBuilder<ClientTelemetryClient, v_2> {
    @Override
    public final ClientTelemetryClient d(Context context, Looper looper, e_2 clientSettings, v_2 options,
                                         d_2 googleApiClientConnectionCallbacks, j_2 googleApiClientOnConnectionFailedListener) {
        return new ClientTelemetryClient(context, looper, clientSettings, options, googleApiClientConnectionCallbacks, googleApiClientOnConnectionFailedListener);
    }
}
