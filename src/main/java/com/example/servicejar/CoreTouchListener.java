package com.example.servicejar;

import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the floating button and starts a fling on release. The return value dragged decides
 * whether the touch is consumed; a plain tap returns false so onClick still runs.
 */
final class CoreTouchListener implements View.OnTouchListener  {
    private CoreService service;
    private float[] downPosition; //手指按下时的坐标[x, y]
    private VelocityTracker velocityTracker;
    private int[] windowPosition; //手指按下时按钮的坐标[x, y]

    CoreTouchListener(CoreService service) {
        this.service = service;
        downPosition = new float[]{0, 0};
        windowPosition = new int[2];
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Obtained lazily and released only after a drag ends, so one tracker covers the whole
        // gesture.
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        // 捕获触摸动作，并执行动作
        switch (event.getAction()) {
            // ACTION_DOWN cancels any running fling frames (messages 1 and 3) and records
            // where the finger and the button started.
            case MotionEvent.ACTION_DOWN:
                service.dragged = false;
                service.uiHandler.removeMessages(1);
                service.uiHandler.removeMessages(3);
                windowPosition[0] = service.floatParams.x;
                windowPosition[1] = service.floatParams.y;
                downPosition[0] = event.getRawX();
                downPosition[1] = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                //拖动结束
                if (!AppConfig.dragLocked) {
                    // Movement below touchSlop on both axes counts as a tap. The button snaps back
                    // to where it was at touch-down.
                    if ((Math.abs(event.getRawX() - downPosition[0]) < service.touchSlop)
                            && (Math.abs(event.getRawY() - downPosition[1]) < service.touchSlop)) {
                        //响应点击事件
                        service.dragged = false;
                        //复位按钮位置
                        service.floatParams.x = windowPosition[0];
                        service.floatParams.y = windowPosition[1];
                        //开始执行浮动按钮移动
                        service.windowManager.updateViewLayout(service.floatRoot, service.floatParams);
                        break;
                    } else {
                        service.dragged = true;
                    }
                    //进行拖动的后续动作
                    velocityTracker.computeCurrentVelocity(30, ViewConfiguration.getMaximumFlingVelocity());
                    service.floatStep[0] = (int)Math.abs(velocityTracker.getXVelocity());
                    service.floatStep[1] = (int)Math.abs(velocityTracker.getYVelocity());
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                    if (event.getRawX() < downPosition[0]) {
                        // The minimum step on both axes is screenWidth / 30, e.g. 24 px at width
                        // 720. The sign follows the drag direction.
                        if (service.floatStep[0] < (service.screenWidth / 30)) {
                            service.floatStep[0] = service.screenWidth / 30;
                        }
                        service.floatStep[0] = -service.floatStep[0];
                    } else {
                        if (service.floatStep[0] < (service.screenWidth / 30)) {
                            service.floatStep[0] = service.screenWidth / 30;
                        }
                    }
                    if (event.getRawY() < downPosition[1]) {
                        if (service.floatStep[1] < (service.screenWidth / 30)) {
                            service.floatStep[1] = service.screenWidth / 30;
                        }
                        service.floatStep[1] = -service.floatStep[1];
                    } else {
                        if (service.floatStep[1] < (service.screenWidth / 30)) {
                            service.floatStep[1] = service.screenWidth / 30;
                        }
                    }
                    // The release point seeds the first fling frame.
                    Message msg = service.uiHandler.obtainMessage();
                    msg.what = 3;
                    msg.arg1 = (int) event.getRawX();
                    msg.arg2 = (int) event.getRawY();
                    service.uiHandler.sendMessage(msg);
                }
                break;
            // When dragLocked is set, moves are ignored and dragged stays false from the down
            // event.
            case MotionEvent.ACTION_MOVE:
                if (!AppConfig.dragLocked) {
                    //移动按钮
                    service.dragged = true;
                    // The button follows only once the finger passes touchSlop, so small jitter
                    // during a tap does not move it. Its bottom-right corner tracks the finger.
                    if (Math.abs(event.getRawX() - downPosition[0]) > service.touchSlop
                            || Math.abs(event.getRawY() - downPosition[1]) > service.touchSlop) {
                        service.floatParams.x = (int) event.getRawX() - service.floatView.getWidth();
                        service.floatParams.y = (int) event.getRawY() - service.floatView.getHeight();
                    }
                    //开始执行浮动按钮移动
                    service.windowManager.updateViewLayout(service.floatRoot, service.floatParams);
                }
                break;
            default:
                break;
        }
        return service.dragged;
    }
}
