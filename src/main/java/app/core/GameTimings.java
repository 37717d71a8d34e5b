/*
 * Exposes two fixed integer delays, 25 and 60, through static getters, and the nested Companion
 * forwards its instance getters to those same statics so either path returns the same values.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Holds two shared delay values.
 */
public abstract class GameTimings {

    public static final Companion Companion = new Companion(null);

    private static final int SHORT_DELAY = 25;

    private static final int LONG_DELAY = 60;

    public static final int getLongDelay() {
        return LONG_DELAY;
    }

    public static final int getShortDelay() {
        return SHORT_DELAY;
    }

    public static final class Companion {

        /**
         * The marker argument is ignored and the call delegates to the private constructor; the
         * static Companion field is built this way with a null marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getLongDelay() {
            return GameTimings.getLongDelay();
        }

        public final int getShortDelay() {
            return GameTimings.getShortDelay();
        }

        private Companion() {
        }
    }

}
