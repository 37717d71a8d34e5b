/*
 * One named int compile-time constant; code that uses it must be recompiled to see a change.
 */
package app.ids.view;

public abstract class ColorIds {
    public static final int COLOR_PRIMARY = 0x7f0e0000;
}
