/*
 * Exposes the ScrimInsetsFrameLayout attribute array from R under a fixed name for view code.
 */
package com.mivorio.dev137436.app214722;

/** The resource ids that the app's own views read. */
public final class ResourceIds {
    public static final class Styleables {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
