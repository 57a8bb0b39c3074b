/*
 * GmsClient for the client telemetry service. It binds using the START action and the
 * IClientTelemetryService descriptor, and y wraps the returned binder as zai, which
 * TelemetryWriteOperation casts K() to. The v_2 options are kept so that G can return their
 * bundle.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.service.zai;

import g.o0_2;
import g.q0_2;

import g8.d_2;
import g8.j_2;

import k8.e_2;
import k8.v_2;

public final class ClientTelemetryClient extends GmsClient {

    public final v_2 settings;

    public ClientTelemetryClient(Context context, Looper looper, e_2 clientSettings, v_2 options, d_2 googleApiClientConnectionCallbacks, j_2 googleApiClientOnConnectionFailedListener) {
        super(context, looper, 270, clientSettings, googleApiClientConnectionCallbacks, googleApiClientOnConnectionFailedListener);
        this.settings = options;
    }

    @Override
    public final int p() {
        return 203400000;
    }

    @Override
    public final Feature[] B() {
        return c9.d_2.b;
    }

    @Override
    public final Bundle G() {
        return this.settings.b();
    }

    @Override
    @o0_2
    public final String L() {
        // This is the same descriptor string that y queries, so the two must be changed together.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    @o0_2
    public final String M() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean P() {
        return true;
    }

    @Override
    @q0_2
    public final IInterface y(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // Within the same process, queryLocalInterface returns the local object and it is used
        // directly. Otherwise the binder is wrapped in a new zai proxy.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return iInterfaceQueryLocalInterface instanceof zai ? (zai) iInterfaceQueryLocalInterface : new zai(iBinder);
    }
}
