/*
 * Two display modes, Light and Original, with no data attached.
 */
package app.category;

public enum DisplayMode {
    Light,
    Original
}
