package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

// Holds the main-thread dispatcher, backed by an async handler where one can be created
abstract class MainThreadHandler {
    companion object {
        /**
         * Null when building the async main-thread handler throws, so callers must handle a
         * missing dispatcher.
         */
        @JvmField
        val Dispatcher: HandlerDispatcher? =
            runCatching {
                createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
            }.getOrNull()

        // Creates a handler for the looper; async handlers are obtained via reflection.
        // Falls back to a plain handler when the async constructor is not available.
        @JvmStatic
        fun createHandler(
            looper: Looper,
            async: Boolean,
        ): Handler {
            return if (async) {
                // From API 28 the static createAsync factory is used; invoke gets a null receiver
                // because the method is static.
                if (Build.VERSION.SDK_INT >= 28) {
                    Handler::class.java.getDeclaredMethod(
                        "createAsync",
                        Looper::class.java,
                    ).invoke(
                        null,
                        looper,
                    ) as Handler
                } else {
                    try {
                        // Below API 28 this needs the three-argument constructor; if it is absent,
                        // the catch returns a plain, non-async handler.
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType,
                        )
                    } catch (e: NoSuchMethodException) {
                        return Handler(looper)
                    }.newInstance(looper, null, true)
                }
            } else {
                Handler(looper)
            }
        }

        @Volatile
        private var choreographer: Choreographer? = null
    }
}
