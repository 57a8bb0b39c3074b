/*
 * Exposes a Play services API handle named "ClientTelemetry.API" through which TelemetryData is
 * sent to the client telemetry service. The static block creates the client key and a
 * ClientTelemetryBuilder and joins them in API. h wraps the data in a TelemetryWriteOperation and
 * passes the built call to S.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.internal.TelemetryData;

import g8.q_2;

import k8.u_2;
import k8.v_2;

public final class ClientTelemetryApi extends GoogleApi implements u_2 {
    /**
     * TelemetryWriteOperation reads this value when it runs.
     */
    public static final int VERSION_CODE = 0;

    public static final Api.ClientKey<ClientTelemetryClient> CLIENT_KEY;

    public static final Api.AbstractClientBuilder<ClientTelemetryClient, v_2> CLIENT_BUILDER;

    public static final Api<v_2> API;

    static {
        Api.ClientKey<ClientTelemetryClient> key = new Api.ClientKey<>();
        CLIENT_KEY = key;
        ClientTelemetryBuilder clientTelemetryBuilder = new ClientTelemetryBuilder();
        CLIENT_BUILDER = clientTelemetryBuilder;
        API = new Api<>("ClientTelemetry.API", clientTelemetryBuilder, key);
    }

    /**
     * Constructs a {@link ClientTelemetryApi} bound to {@link #API}.
     * @param context the context used to bind the service
     * @param options options for configuring telemetry
     */
    public ClientTelemetryApi(Context context, v_2 options) {
        super(context, API, options, GoogleApi.Settings.c);
    }

    /**
     * The call is built through q_2, with TelemetryWriteOperation as its body, and the k9.j_2 that
     * S returns for it is handed back.
     */
    @Override
    public final k9.j_2<Void> h(TelemetryData telemetryData) {
        q_2.a_2 builder = q_2.a();
        builder.e(c9.d_2.a);
        builder.d(false);
        builder.c(new TelemetryWriteOperation(telemetryData));
        return S(builder.a());
    }
}
