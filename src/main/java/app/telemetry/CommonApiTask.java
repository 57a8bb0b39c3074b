/*
 * Base for calls made against CommonApi.API; the constructor ties each subclass to that API and to
 * the given client.
 */
package app.telemetry;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;

import f8.o_2;

public abstract class CommonApiTask extends BaseImplementation.ApiMethodImpl<o_2, CommonServiceClient> {
    public CommonApiTask(GoogleApiClient client) {
        super(CommonApi.API, client);
    }
}
