/*
 * Holds one shared, mutable table of network switches, reached through getInstance; callers read
 * and write networkEnabled directly.
 */
package com.mivorio.dev137436.app214722;

import java.util.HashMap;
import java.util.Map;

/** Which ad networks are turned on; a network that is not in the map is on. */
public final class AdSettings {
    private static final AdSettings instance = new AdSettings();

    public final Map<String, Boolean> networkEnabled = new HashMap<String, Boolean>();

    public static AdSettings getInstance() {
        return instance;
    }
}
