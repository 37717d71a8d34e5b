/*
 * Returns the largest of a and the varargs values: maxOfValues(3, 7, -1) is 7, and with no extra
 * values it returns a.
 */
package app.math;

import kotlin.jvm.internal.Intrinsics;

abstract class MaxCalculator extends NumberBase {

    public static int maxOfValues(int a, int... others) {
        Intrinsics.checkNotNullParameter(others, "other");

        for (int element : others) {
            a = Math.max(a, element);
        }

        return a;
    }
}
