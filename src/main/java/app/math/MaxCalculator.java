package app.math;

import w4.k_2;

abstract class MaxCalculator extends NumberBase {

    public static int maxOfValues(int a, int... others) {
        k_2.e(others, "other");

        // Example: a=3 and others={7,-1} give 7.
        for (int element : others) {
            a = Math.max(a, element);
        }

        return a;
    }
}
