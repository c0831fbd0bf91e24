/*
 * When the bound animation ends, hides the service's overlay view and makes it non-focusable so it
 * stops taking focus while gone; start and repeat events are ignored.
 */
package com.example.servicejar;

import android.view.View;
import android.view.animation.Animation;

final class CoreAnimationListener  implements Animation.AnimationListener {

    private CoreService service;

    CoreAnimationListener(CoreService service) {
        this.service = service;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        service.overlayView.setVisibility(View.GONE);
        service.overlayView.setFocusableInTouchMode(false);
        service.overlayView.setFocusable(false);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

}
