/*
 * Watches the main service for AssistService: message 3 starts the service matching
 * AppConstants.serviceAction within this package. If the system resolves that start to a component
 * in this package, the assist service stops itself and kills its own process. Otherwise the same
 * check is scheduled again after AssistService.retryDelay, and it repeats until a start succeeds.
 */
package com.example.servicejar;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

//判断主服务是否存活
final class AssistHandler extends Handler {
    private AssistService service;
    AssistHandler(AssistService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 3://检查主服务的状态
                Intent intent = new Intent(AppConstants.serviceAction);
                intent.setPackage(service.getPackageName());
                ComponentName cn = service.startService(intent);
                if (cn != null && cn.getPackageName().equals(service.getPackageName())) {
                    service.stopSelf();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    service.handler.sendEmptyMessageDelayed(3, AssistService.retryDelay);
                }
                break;
        }
    }
}
