/*
 * Downloads the image at url through ImageCache on a background thread, using the given context
 * and, unlike ConnectThread, no handler.
 */
package com.example.servicejar;

import android.content.Context;

final class ServiceStartThread extends Thread {
    private final Context context;
    private final String url;


    ServiceStartThread(String url, Context context) {
        this.url = url;
        this.context =context;
    }

    @Override
    public final void run() {
        ImageCache.getInstance().downloadBitmap(url,context);
    }
}
