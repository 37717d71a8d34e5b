/*
 * Static entry points that forward comparison to NumberBase and the int maximum to MaxCalculator.
 */
package app.math;

public abstract class Comparables extends MathBase {

    public static int compareTo(Comparable a, Comparable b) {
        return NumberBase.compareTo(a, b);
    }

    public static int maxOf(int a, int... others) {
        return MaxCalculator.maxOfValues(a, others);
    }
}
