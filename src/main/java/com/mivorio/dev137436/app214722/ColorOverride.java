/*
 * A static value shared by all readers and changed by direct assignment.
 */
package com.mivorio.dev137436.app214722;

/** An accent colour that overrides the theme's in the lists; 0 means none. */
public final class ColorOverride {
    public static int accentColor = 0;

    private ColorOverride() {
    }
}
