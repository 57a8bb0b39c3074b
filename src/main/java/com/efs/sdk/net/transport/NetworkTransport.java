/*
 * Declares a transport contract and the schema shapes it uses. A schema exposes columns by index,
 * each with a type and a name. FullSchema adds a key and an index. Payload adds a tag, a file
 * name, a URL and raw bytes.
 */
package com.efs.sdk.net.transport;

import java.io.IOException;
import java.io.InputStream;

import androidx.annotation.Nullable;

public interface NetworkTransport {

    void reset();

    void setSchema(final FullSchema fullSchema);

    void setPayload(final Payload payload);

    /**
     * Both this result and Payload.readBytes may be null, so callers must check before reading.
     */
    @Nullable
    InputStream open(String method, @Nullable String phase, @Nullable String token, @Nullable InputStream timeout);

    String getEndpoint();

    interface Schema {

        int getColumnCount();

        String getColumnType(int i);

        String getColumnName(int i);
    }

    interface NamedSchema extends Schema {
        String getKey();

        int getIndex();
    }

    interface TaggedSchema extends Schema {
        String getTag();
    }


    interface FullSchema extends NamedSchema {
    }

    interface Payload extends TaggedSchema {

        String getFileName();

        String getUrl();

        @Nullable
        byte[] readBytes() throws IOException;
    }
}
