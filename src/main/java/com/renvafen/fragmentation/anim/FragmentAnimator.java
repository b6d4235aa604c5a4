package com.renvafen.fragmentation.anim;

import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * How a fragment moves when it is started over another one or popped. Offsets are fractions of
 * the fragment's own width (x) and height (y): a started fragment slides in from the enter offset
 * while the covered one slides out to the exit offset; a pop plays both backwards.
 */
public class FragmentAnimator {

    private final float enterX, enterY, exitX, exitY;
    private final long duration;

    protected FragmentAnimator(float enterX, float enterY, float exitX, float exitY, long duration) {
        this.enterX = enterX;
        this.enterY = enterY;
        this.exitX = exitX;
        this.exitY = exitY;
        this.duration = duration;
    }

    /**
     * @param transit FragmentTransaction.TRANSIT_FRAGMENT_OPEN for a start, TRANSIT_FRAGMENT_CLOSE for a pop
     * @param enter   whether the fragment is the one coming into view
     */
    public Animation createAnimation(int transit, boolean enter) {
        boolean pop = transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
        float offsetX = enter == pop ? exitX : enterX;
        float offsetY = enter == pop ? exitY : enterY;
        Animation animation = enter
                ? translate(offsetX, 0f, offsetY, 0f)
                : translate(0f, offsetX, 0f, offsetY);
        animation.setDuration(duration);
        return animation;
    }

    public long getDuration() {
        return duration;
    }

    private static Animation translate(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }
}
