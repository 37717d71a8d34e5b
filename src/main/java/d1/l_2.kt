/*
 * Creates an InputMerger by reflection from a class name, returning null and logging at debug
 * level on any failure.
 */
package d1

import androidx.work.InputMerger
import androidx.work.Logger

abstract class l_2 {
  companion object {
    private val TAG: String = Logger.tagWithPrefix("InputMerger")

    @JvmStatic
    fun a(className: String): InputMerger? =
      try {
        // Needs a public no-argument constructor; other classes fail the cast.
        Class.forName(className).getDeclaredConstructor().newInstance() as InputMerger
      } catch (e: Exception) {
        Logger.get().debug(TAG, "Trouble instantiating $className", e)
        null
      }
  }
}
