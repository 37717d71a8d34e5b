package app.core

/**
 * How often questions are fetched from the server. GameLogic.isTimeForFetch treats a fetch as due
 * once the interval less 10 minutes has passed.
 */
class FetchConfig {
    companion object {
        private const val INTERVAL_MINUTES = 60

        @JvmStatic
        fun intervalMinutes(): Int = INTERVAL_MINUTES
    }
}
