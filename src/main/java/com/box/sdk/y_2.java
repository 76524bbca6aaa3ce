/*
 * Exposes three static ints: a and b start at zero and c at five, and the names cross over, since
 * b() returns c while c() returns b.
 */
package com.box.sdk;

public final class y_2 {
    private static int a;
    private static int b;
    private static int c = 5;

    public static int a() {
        return a;
    }

    public static int b() {
        return c;
    }

    public static int c() {
        return b;
    }
}
