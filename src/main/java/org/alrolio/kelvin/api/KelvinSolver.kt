package org.alrolio.kelvin.api

/** Moves gas and heat through a duct network; the mod calls step on each network every tick. */
interface KelvinSolver {
    fun step(network: DuctNetwork<*>, subSteps: Int)
}
