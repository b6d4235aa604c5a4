package com.renvafen.fragmentation.anim;

/**
 * Fragments appear and disappear at once.
 */
public class DefaultNoAnimator extends FragmentAnimator {
    public DefaultNoAnimator() {
        super(0f, 0f, 0f, 0f, 0);
    }
}
