/*
 * Holds the layout resource that a list's rows are inflated from.
 */
package com.mivorio.dev137436.app214722;

/** The layout of a list's rows. */
public final class LayoutConfig {
    public final int layoutRes;

    public LayoutConfig(int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
