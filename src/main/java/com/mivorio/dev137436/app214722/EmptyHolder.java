/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivorio.dev137436.app214722;

public final class EmptyHolder {
}
