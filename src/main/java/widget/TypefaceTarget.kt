/*
 * Receives a typeface to apply; the implementer decides where it goes.
 */
package widget

import android.graphics.Typeface

interface TypefaceTarget {
    fun applyTypeface(typeface: Typeface)
}
