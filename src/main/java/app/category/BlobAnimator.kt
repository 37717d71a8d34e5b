/*
 * Moves a profile image around its parent by rewriting its RelativeLayout margins on a repeating
 * main-looper timer. Construction places the image at a random point and starts the loop. Each
 * tick keeps or changes the heading, steps one pixel per axis, clamps the position and redraws.
 * Pausing stops the rescheduling, so resuming needs setPaused(false) and then start().
 */
package app.category

import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import app.core.AppUtils

internal class BlobAnimator(
    val blobImage: ProfileImage,
    private val maxX: Int,
    private val maxY: Int,
    val size: Int
) {

    /**
     * Diagonals step one pixel on both axes per tick. UP and DOWN leave x unchanged, and LEFT and
     * RIGHT leave y unchanged.
     */
    enum class Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN,
        UP_LEFT,
        UP_RIGHT,
        DOWN_LEFT,
        DOWN_RIGHT
    }

    /**
     * Counts the ticks spent on the current heading. With the starting values 0, maxTicks 20 and
     * DOWN, the blob moves down for 20 ticks, and the 21st tick picks a random heading.
     */
    private var frameCounter: Int = 0
    private var direction = Direction.DOWN
    private var maxTicks = 20
    private var paused: Boolean = false
    private var delay = 100

    var handler: Handler? = null
        private set
    private var posX: Int = 0
    private var posY: Int = 0

    // Moves the blob one step and reschedules itself while not paused
    private var ticker: Runnable = object : Runnable {
        override fun run() {
            try {
                if (!isPaused()) {
                    tick()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // Rescheduling sits in finally so a tick that throws still keeps the loop going.
                // Once paused, nothing is posted and the loop ends.
                if (!isPaused()) {
                    handler!!.postDelayed(this, delay.toLong())
                }
            }
        }
    }

    private fun randomDirection(): Direction {
        val i = AppUtils.randomInRange(0, Direction.values().size - 1)
        return Direction.values()[i]
    }

    private fun randomX(): Int {
        return AppUtils.randomInRange(0, maxX)
    }

    private fun randomY(): Int {
        return AppUtils.randomInRange(0, maxY)
    }

    private fun moveHorizontally() {

        when (direction) {
            Direction.LEFT, Direction.UP_LEFT, Direction.DOWN_LEFT -> posX--
            Direction.RIGHT, Direction.UP_RIGHT, Direction.DOWN_RIGHT -> posX++
            Direction.UP -> Unit
            Direction.DOWN -> Unit
        }

        if (posX < 0) {
            posX = 0
            // Setting the counter to maxTicks makes the next tick exceed it, so hitting an edge
            // forces a new random heading and a new run length.
            frameCounter = maxTicks
        }
        // The upper x limit is maxX - blobImage.rank. For example, maxX 1000 and rank 100 clamp
        // posX to 900.
        if (posX > maxX - blobImage.rank) {
            posX = maxX - blobImage.rank
            frameCounter = maxTicks
        }
    }

    private fun moveVertically() {

        when (direction) {
            Direction.UP, Direction.UP_LEFT, Direction.UP_RIGHT -> posY--
            Direction.DOWN, Direction.DOWN_LEFT, Direction.DOWN_RIGHT -> posY++
            Direction.RIGHT -> Unit
            Direction.LEFT -> Unit
        }

        if (posY < 0) {
            posY = 0
            frameCounter = maxTicks
        }
        if (posY > maxY - blobImage.rank) {
            posY = maxY - blobImage.rank
            frameCounter = maxTicks
        }
    }

    init {
        posX = randomX()
        posY = randomY()
        updateLayout()
        start()
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun updateLayout() {
        val LP = blobImage.avatarView!!.getLayoutParams() as RelativeLayout.LayoutParams
        LP.leftMargin = posX
        LP.topMargin = posY
        val imgsize1 = 800
        LP.height = imgsize1
        LP.width = imgsize1
        blobImage.avatarView!!.setLayoutParams(LP)
    }

    fun setSpeed(s: Int) {
        // The division is done in integers first. s = 1 gives 100 and then 120 ms, and s = 3 gives
        // 33 and then 39 ms. s = 0 throws ArithmeticException, and s above 100 gives 0 ms.
        val i = 100 / s
        delay = (i * 1.2).toInt()
    }

    fun start() {
        // The first tick runs synchronously on the calling thread. Calling start while the loop
        // still runs starts a second posting chain.
        handler = Handler(Looper.getMainLooper())
        ticker!!.run()
    }

    fun release() {
    }

    fun tick() {
        frameCounter++
        if (frameCounter > maxTicks) {
            direction = randomDirection()
            frameCounter = 0
            maxTicks = AppUtils.randomInRange(200, 400)
        }

        moveHorizontally()
        moveVertically()

        updateLayout()
    }

    companion object
}
