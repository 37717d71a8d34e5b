package app.math;

abstract class NumberBase {

    /**
     * Compares two values that may be null; null is less than any non-null value.
     */
    public static int compareTo(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
