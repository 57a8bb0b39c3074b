/*
 * Creates the CommonServiceClient for CommonApi.API. c forwards the context, looper, settings and
 * both callbacks to its constructor, and does not pass on options, which are NoOptions for this
 * API.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import k8.e_2;

public final class CommonApiClientBuilder extends Api.AbstractClientBuilder<CommonServiceClient, Api.ApiOptions.NoOptions> {
    @Override
    public final CommonServiceClient c(Context context, Looper looper, e_2 clientSettings, Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        return new CommonServiceClient(context, looper, clientSettings, callbacks, connectionFailedListener);
    }
}
