/*
 * Scales a dp value by the display density, e.g. 16 at density 2.0 gives 32.
 */
package info.autoline.autoline.utils

import android.content.Context
import android.util.TypedValue

fun Context.dipToPixels(dipValue: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.displayMetrics)
}
