/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.ixtaren.yelyelpramuka;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
