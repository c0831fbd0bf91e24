/*
 * Passes each result, its request type and the held context straight to ObjectStore.notifyResult,
 * doing nothing else.
 */
package com.example.servicejar;

import android.content.Context;

final class NotifyResultHandler implements ResultListener {
    private final Context context;

    NotifyResultHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onResult(String result, int requestType) {
        ObjectStore.notifyResult(result, context, requestType);

    }
}
