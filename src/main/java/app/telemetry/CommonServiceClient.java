/*
 * GmsClient for the common service, created by CommonApiClientBuilder. It binds using the START
 * action and the ICommonService descriptor, and y wraps the returned binder as zal.
 */
package app.telemetry;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.service.zal;

import k8.e_2;

public final class CommonServiceClient extends GmsClient {
    public CommonServiceClient(Context context, Looper looper, e_2 clientSettings, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 39, clientSettings, callbacks, connectionFailedListener);
    }

    @Override
    public final String L() {
        // This is the same descriptor string that y queries, so the two must be changed together.
        return "com.google.android.gms.common.internal.service.ICommonService";
    }

    @Override
    public final String M() {
        return "com.google.android.gms.common.service.START";
    }

    @Override
    public final IInterface y(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // Within the same process, queryLocalInterface returns the local object. Otherwise the
        // binder is wrapped in a new zal proxy, and a null binder gives null.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
        return iInterfaceQueryLocalInterface instanceof zal ? (zal) iInterfaceQueryLocalInterface : new zal(iBinder);
    }
}
