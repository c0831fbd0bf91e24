package com.example.servicejar;

import android.view.View;
import android.view.animation.Animation;

final class CoreAnimationListener  implements Animation.AnimationListener {

    private CoreService service;

    CoreAnimationListener(CoreService service) {
        this.service = service;
    }

    @Override
    public final void onAnimationEnd(Animation arg0) {
        service.overlayView.setVisibility(View.GONE);
        service.overlayView.setFocusableInTouchMode(false);
        service.overlayView.setFocusable(false);
    }

    @Override
    public final void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public final void onAnimationStart(Animation arg0) {
    }

}
