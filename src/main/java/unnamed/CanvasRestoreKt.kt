package unnamed

import android.graphics.Canvas

/** Restores [canvas] to the state saved under [saveCount]. */
fun restoreCanvas(startId: Int, canvas: android.graphics.Canvas,
                  saveCount: Int, endId: Int) {
    // Pops every save made after saveCount at once, not only the latest.
    canvas.restoreToCount(saveCount)
}
