/*
 * Moves the floating button on the UI thread through three message codes. Code 3 is one frame of a
 * fling: it steps the button by floatStep, bounces off the top and bottom edges, and reschedules
 * itself every 30 ms until x leaves the screen, then sends code 5 to dock the button at the left
 * or right edge. Code 4 re-docks the button and resizes the overlay after the screen size changes.
 * Code 5 applies a final position and clears the pressed state.
 */
package com.example.servicejar;

import android.os.Handler;
import android.os.Message;

final class CoreHandler extends Handler {
    //处理ui显示逻辑
    private CoreService service;

    CoreHandler(CoreService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 3://主动拖动按钮
                int x = msg.arg1;
                x = x + service.floatStep[0];
                int y = msg.arg2;
                // Touching the top or bottom reverses the vertical step, and a y past the bottom
                // is clamped first. Example: screenHeight 1000 and view height 100, y 950 becomes
                // 900 before the reversed step is added.
                if ((y <= 0) || (y >= (service.screenHeight - service.floatView.getHeight()))) {
                    service.floatStep[1] = -service.floatStep[1];
                    if (y > (service.screenHeight - service.floatView.getHeight())) {
                        y = service.screenHeight - service.floatView.getHeight();
                    }
                }

                y = y + service.floatStep[1];
                // Example: screenWidth 720 and view width 100, x from 1 to 619 keeps the fling
                // going; x 0 or less docks at 0, anything larger docks at screenWidth.
                if ((x > 0) && (x < (service.screenWidth - service.floatView.getWidth()))) {
                    Message msg_new = service.uiHandler.obtainMessage();
                    msg_new.what = 3;
                    msg_new.arg1 = x;
                    msg_new.arg2 = y;
                    service.uiHandler.sendMessageDelayed(msg_new, 30);
                } else {
                    Message msg_new = service.uiHandler.obtainMessage();
                    msg_new.what = 5;
                    if (x <= 0) {
                        msg_new.arg1 = 0;
                    } else {
                        msg_new.arg1 = service.screenWidth;
                    }
                    msg_new.arg2 = y;
                    service.uiHandler.sendMessage(msg_new);
                }
                // The out-of-range x is still applied this frame; the code 5 message queued above
                // corrects it right after.
                service.floatParams.x = x;
                service.floatParams.y = y;
                //开始执行浮动按钮移动
                service.windowManager.updateViewLayout(service.floatRoot, service.floatParams);
                break;
            case 4://响应屏幕变化事件
                // A button not docked at the left edge (x 0) is moved to the new right edge.
                if (service.floatParams.x != 0) {
                    service.floatParams.x = service.screenWidth;
                    //开始执行浮动按钮移动
                    service.windowManager.updateViewLayout(service.floatRoot, service.floatParams);
                }
                // The overlay may not exist yet, so it is resized to the new full screen only when
                // both its view and params are set.
                if (service.overlayParams != null && service.overlayView != null) {
                    service.overlayParams.width = service.screenWidth;
                    service.overlayParams.height = service.screenHeight;
                    service.windowManager.updateViewLayout(service.overlayView, service.overlayParams);
                }
                break;
            case 5://停止拖动动画
                int pos_x = msg.arg1;
                int pos_y = msg.arg2;
                // Sets the final docked position and ends the pressed look the drag left on the
                // button.
                service.floatParams.x = pos_x;
                service.floatParams.y = pos_y;
                //开始执行浮动按钮移动
                service.windowManager.updateViewLayout(service.floatRoot, service.floatParams);
                service.floatView.setPressed(false);
                break;
        }
    }

}
