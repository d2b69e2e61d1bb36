/*
 * Configures the inherited EventBasedContentProvider for the http_retry table keyed by an oid
 * column; getUri passes this provider's authority, the given oid and the name httpRetry to the
 * base class's URI builder.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    public static Uri.Builder getUri(@NonNull String oid) {
        return EventBasedContentProvider.getUri(
                "com.pelnenix.appWprRiuM4dW.httpretry.provider",
                oid,
                "httpRetry"
        );
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }
}
