/*
 * One named int constant, which is inlined into every class that uses it at compile time.
 */
package app.ids.layout;

public abstract class LayoutIds {

    public static final int LAYOUT_MAIN = 0x7f0300a2;
}
