package app.util;

/**
 * Array helpers for the country and province pickers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array holding the entries of first followed by those of second.
     */
    public static String[] concat(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
