/*
 * Converts dp to whole pixels with the screen density, dropping any fraction, and dp to floats
 * scaled by scaledDensity.
 */
package app.feedback

import android.content.Context

class DensityHelper(private val context: Context) {
    fun toPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
    fun toSp(dp: Int): Float = dp * context.resources.displayMetrics.scaledDensity
}
