package com.renvafen.fragmentation.anim;

/**
 * The started fragment slides in from the right edge; the covered one drifts a third to the left.
 */
public class DefaultHorizontalAnimator extends FragmentAnimator {
    public DefaultHorizontalAnimator() {
        super(1f, 0f, -0.3f, 0f, 300);
    }
}
