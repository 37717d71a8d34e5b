/*
 * Three named int compile-time constants, copied into their callers when those are compiled.
 */
package app.ids.view;

public abstract class ViewIds {
    public static final int ID_TITLE = 0x7f090002;
    public static final int ID_SUBTITLE = 0x7f090027;
    public static final int ID_ICON = 0x7f090033;
}
