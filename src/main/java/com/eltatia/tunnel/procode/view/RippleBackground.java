/*
 * Pulses the layout's alpha between 1 and 0.6 in an endless back-and-forth animation that callers
 * start and stop.
 */
package com.eltatia.tunnel.procode.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleBackground extends RelativeLayout {
    private ObjectAnimator animator;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRippleAnimationRunning() {
        return animator != null && animator.isRunning();
    }

    public void startRippleAnimation() {
        // The guard keeps repeated starts from stacking several animators on the same property.
        if (isRippleAnimationRunning())
            return;
        animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.6f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null)
            animator.cancel();
        animator = null;
        // cancel leaves alpha wherever the pulse stopped, so it is reset to fully opaque.
        setAlpha(1f);
    }
}
