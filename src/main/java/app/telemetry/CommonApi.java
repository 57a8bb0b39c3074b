/*
 * Holds the static wiring for the "Common.API" handle: a client key, the CommonApiClientBuilder
 * that creates CommonServiceClient, the Api joining them, and one shared CommonApiBinder. All four
 * are created once, when the class is initialized.
 */
package app.telemetry;

import com.google.android.gms.common.api.Api;

import g.o0_2;

public final class CommonApi {

    @e8.a_2
    @o0_2
    public static final Api.ClientKey<CommonServiceClient> CLIENT_KEY;

    public static final Api.AbstractClientBuilder<CommonServiceClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER;

    @e8.a_2
    @o0_2
    public static final Api<Api.ApiOptions.NoOptions> API;

    public static final CommonApiBinder BINDER;

    static {
        Api.ClientKey<CommonServiceClient> key = new Api.ClientKey<>();
        CLIENT_KEY = key;
        CommonApiClientBuilder builder = new CommonApiClientBuilder();
        CLIENT_BUILDER = builder;
        API = new Api<>("Common.API", builder, key);
        BINDER = new CommonApiBinder();
    }
}
