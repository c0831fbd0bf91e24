/*
 * Passes each result, its request type and the stored context to ObjectStore.notifyResult; no
 * broadcast follows.
 */
package com.example.servicejar;

import android.content.Context;

final class ShowResultHandler implements ResultListener {
    private final Context context;

    ShowResultHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onResult(String result, int requestType) {
        ObjectStore.notifyResult(result, context, requestType);
    }
}
