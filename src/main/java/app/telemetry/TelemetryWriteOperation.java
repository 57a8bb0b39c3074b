/*
 * Body of the call that ClientTelemetryApi.h builds. a receives the connected
 * ClientTelemetryClient and a k_2 completion, sends the stored TelemetryData through the zai
 * interface that ClientTelemetryClient.y produced, and then completes with null.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;

import g8.m_2;

import k9.k_2;

public final class TelemetryWriteOperation implements m_2 {
    public final TelemetryData telemetryData;

    public TelemetryWriteOperation(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void a(Object obj, Object obj2) throws RemoteException {
        ClientTelemetryClient client = (ClientTelemetryClient) obj;
        k_2 completion = (k_2) obj2;
        int versionCode = ClientTelemetryApi.VERSION_CODE;
        ((zai) client.K()).zae(this.telemetryData);
        // This line is reached only after zae returns; a RemoteException from zae skips the
        // completion and propagates out of a.
        completion.c(null);
    }
}
