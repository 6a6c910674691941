// Stand-in for the game's math class, which is not rebuilt here: only the member that the solver calls.
package net.minecraft.util

object Mth {
    /** value kept within [min, max]. */
    fun m_14008_(value: Double, min: Double, max: Double): Double =
        if (value < min) min else if (value > max) max else value
}
