package com.example.servicejar;

import android.content.Context;

final class ServiceStartThread extends Thread {
    private final Context context;
    private final String packageName;


    ServiceStartThread(String packageName, Context context) {
        this.packageName = packageName;
        this.context =context;
    }

    @Override
    public final void run() {
        ImageCache.getInstance().downloadBitmap(packageName,context);
    }
}
