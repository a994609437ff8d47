/*
 * A single-constant enum naming streaming as the way audio plays.
 */
package com.mivorio.dev137436.app214722;

/** How the screens play audio: the Radio screens stream it. */
public enum PlayerType {
    STREAM
}
