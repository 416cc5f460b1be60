/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 uses
 * to read /proc files and which the SDK 35 platform (Robolectric's host) no longer has. Older
 * devices have their own, which takes precedence.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
