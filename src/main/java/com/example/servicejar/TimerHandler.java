/*
 * Animates the shortcut window after a fling: message 3 moves it by one frame and message 5 docks
 * it.
 */
package com.example.servicejar;

import android.os.Handler;
import android.os.Message;

final class TimerHandler extends Handler {
	// 应用小窗拖动后的惯性移动
	private CoreService service;

	TimerHandler(CoreService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 3://惯性移动的一帧，到达屏幕左右边缘时停靠
				// x always advances by the step. y bounces instead: at or beyond the top or
				// bottom, the vertical step reverses and y is clamped to the bottom before
				// stepping.
				int x = msg.arg1 + service.shortcutStep[0];
				int y = msg.arg2;
				int bottom = service.screenHeight - service.shortcutRoot.getHeight();
				if (y <= 0 || y >= bottom) {
					service.shortcutStep[1] = -service.shortcutStep[1];
					y = Math.min(y, bottom);
				}
				y = y + service.shortcutStep[1];
				Message next = obtainMessage();
				next.arg2 = y;
				// Example: with a 1080-px screen, a 300-px window and x = 790, the check 790 < 780
				// fails. Message 5 then docks the window at screenWidth, not at screenWidth minus
				// the window width.
				if (x > 0 && x < service.screenWidth - service.shortcutRoot.getWidth()) {
					next.what = 3;
					next.arg1 = x;
					// Frames are 30 ms apart.
					sendMessageDelayed(next, 30);
				} else {
					next.what = 5;
					next.arg1 = x <= 0 ? 0 : service.screenWidth;
					sendMessage(next);
				}
				// This frame is still drawn at x, even past the edge, before the dock message
				// snaps the window.
				service.shortcutParams.x = x;
				service.shortcutParams.y = y;
				service.windowManager.updateViewLayout(service.shortcutRoot, service.shortcutParams);
				break;
			case 5://停靠
				service.shortcutParams.x = msg.arg1;
				service.shortcutParams.y = msg.arg2;
				service.windowManager.updateViewLayout(service.shortcutRoot, service.shortcutParams);
				break;
		}
	}
}
