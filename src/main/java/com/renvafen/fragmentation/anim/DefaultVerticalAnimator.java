package com.renvafen.fragmentation.anim;

/**
 * The started fragment rises from the bottom edge over the covered one, which stays in place.
 */
public class DefaultVerticalAnimator extends FragmentAnimator {
    public DefaultVerticalAnimator() {
        super(0f, 1f, 0f, 0f, 300);
    }
}
