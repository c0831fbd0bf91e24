package com.example.servicejar;

import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Moves the floating shortcut window with the finger and tells taps from flings. Down saves the
 * window and finger positions. Move follows the finger once it passes touchSlop, or hides the
 * window after a long still press. Up either puts the window back or posts a fling message to the
 * service's timer handler. The listener shares the dragged flag, shortcutParams and shortcutStep
 * with CoreService.
 */
final class FloatWindowTouchListener implements View.OnTouchListener {

	private VelocityTracker velocityTracker;
	// 移动的窗口的位置
	private int[] windowDownPos;
	// 按下的坐标
	private float[] rawDownPos;
	// 按下的时间
	private long downTime;
	// 是否是拖动
	private boolean dragging;

	private CoreService service;

	FloatWindowTouchListener(CoreService service) {
		this.service = service;
		this.rawDownPos = new float[] { 0f, 0f };
		this.windowDownPos = new int[2];
		this.downTime = 0L;
		this.dragging = false;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		
		// The tracker is created lazily and released after a fling, so the next gesture gets a new
		// one.
		if (velocityTracker == null) {
			// 获取VelocityTracker对象
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 取消待处理的定时消息
			service.dragged = false;
			// Removing messages 1 and 3 stops a pending timer or fling from moving the window
			// while the finger is down.
			service.timerHandler.removeMessages(1);
			service.timerHandler.removeMessages(3);

			windowDownPos[0] = service.shortcutParams.x;
			windowDownPos[1] = service.shortcutParams.y;

			rawDownPos[0] = event.getRawX();
			rawDownPos[1] = event.getRawY();

			downTime = event.getEventTime();

			break;
		case MotionEvent.ACTION_UP:
			// 如果尚未锁屏
			if (!DeviceInfo.isLocked && dragging) {
				dragging = false;

				// 判定是拖动还是点击，根据移动的距离是否小于 touchSlop
				if (Math.abs(event.getRawX() - rawDownPos[0]) < service.touchSlop
						&& Math.abs(event.getRawY() - rawDownPos[1]) < service.touchSlop) {
					// 点击事件，恢复小窗口的位置
					service.dragged = false;
					// A release within touchSlop of the down point counts as a tap, and the window
					// returns to where it was on down.
					service.shortcutParams.x = windowDownPos[0];
					service.shortcutParams.y = windowDownPos[1];
					service.windowManager.updateViewLayout(service.shortcutRoot,
							service.shortcutParams);
				} else {
					// 拖动事件：计算速度并交给定时器处理
					service.dragged = true;

					// With units of 30 ms, velocities come out as pixels per 30 ms and are used
					// directly as the per-step distance.
					velocityTracker.computeCurrentVelocity(30,
							ViewConfiguration.getMaximumFlingVelocity());

					service.shortcutStep[0] = (int) Math.abs(velocityTracker.getXVelocity());
					service.shortcutStep[1] = (int) Math.abs(velocityTracker.getYVelocity());

					velocityTracker.clear();
					velocityTracker.recycle();
					velocityTracker = null;

					// Each step gets a minimum size of screenWidth/30 and a sign from the drag
					// direction. For a 720px width the minimum is 24, so a leftward speed of 10
					// becomes -24. The vertical step also uses screenWidth.
					if (event.getRawX() < rawDownPos[0]) {
						if (service.shortcutStep[0] < (service.screenWidth / 30)) {
							service.shortcutStep[0] = (service.screenWidth / 30);
						}
						service.shortcutStep[0] = -service.shortcutStep[0];
					} else {
						if (service.shortcutStep[0] < (service.screenWidth / 30)) {
							service.shortcutStep[0] = (service.screenWidth / 30);
						}
					}
					if (event.getRawY() < rawDownPos[1]) {
						if (service.shortcutStep[1] < (service.screenWidth / 30)) {
							service.shortcutStep[1] = (service.screenWidth / 30);
						}
						service.shortcutStep[1] = -service.shortcutStep[1];
					} else {
						if (service.shortcutStep[1] < (service.screenWidth / 30)) {
							service.shortcutStep[1] = (service.screenWidth / 30);
						}
					}

					Message msg = service.timerHandler.obtainMessage();
					// Message 3 carries the release point in arg1 and arg2, along with the steps
					// stored in shortcutStep.
					msg.what = 3;
					msg.arg1 = (int) event.getRawX();
					msg.arg2 = (int) event.getRawY();

					service.timerHandler.sendMessage(msg);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!DeviceInfo.isLocked) {
				service.dragged = true;
				// 判断用户是否处于点击或拖动
				// 拖动事件：小窗需要随着手指移动
				if (Math.abs(event.getRawX() - rawDownPos[0]) > service.touchSlop
						|| Math.abs(event.getRawY() - rawDownPos[1]) > service.touchSlop) {

					// Places the window offset from the finger by the float view's width and
					// height, so the view trails up and left of the touch point.
					service.shortcutParams.x = (int) event.getRawX() - service.floatView.getWidth();
					service.shortcutParams.y = (int) event.getRawY() - service.floatView.getHeight();

					service.windowManager.updateViewLayout(service.shortcutRoot, service.shortcutParams);
					dragging = true;
				} else {
					// 未拖动且按住超过1200毫秒时隐藏小窗
					if (!dragging && event.getEventTime() - downTime > 1200) {
						service.shortcutRoot.setVisibility(View.GONE);
						CoreService.windowEnabled = false;
						dragging = false;
					}
				}
			}
			break;
		default:
			break;
		}
		// This is false after a down, so the view still gets the touch and can handle clicks. Once
		// a move has set dragged, returning true consumes the rest of the gesture.
		return service.dragged;
	}

}
