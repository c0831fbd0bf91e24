/*
 * Debounces taps on the floating view: a click sends message 11 to the main handler only when over
 * 1000 ms have passed since the previous click, counted or not.
 */
package com.example.servicejar;

import android.view.View;

final class CoreClickListener implements View.OnClickListener {
    private CoreService service;

    CoreClickListener(CoreService service) {
        this.service = service;
    }

    @Override
    public final void onClick(View v) {
        // 避免用户一次性连续多次点击
        long curTimestamp = System.currentTimeMillis();
        if ((curTimestamp - service.lastTimestamp) > 1000) {
             service.mainHandler.sendEmptyMessage(11);
        }
        service.lastTimestamp = curTimestamp;
    }
}
