package com.bravidor.util;

import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class NeedleAnimator {

    private static ObjectAnimator animator;

    /**
     * Turns the needle about its centre from where it stands now to degrees. A turn still running
     * is stopped where it is first. Call on the main thread.
     */
    public static void animate(ImageView needle, float degrees) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(needle, "rotation", ViewHelper.getRotation(needle), degrees);
        animator.setDuration(300);
        animator.start();
    }

}
