package org.alrolio.kelvin.api.edges

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.GasType

/** An edge whose rule, supplied by the caller that builds the network, says whether flow may pass. */
abstract class SmartEdge(nodeA: Long, nodeB: Long, length: Double) : DuctEdge(nodeA, nodeB, length) {
    // flow: kg this tick, positive from A to B; pressures in kPa, temperatures in K, gases in kg
    abstract fun allowsFlow(
        flow: Double,
        pressureA: Double,
        temperatureA: Double,
        gasesA: Object2DoubleOpenHashMap<GasType>,
        pressureB: Double,
        temperatureB: Double,
        gasesB: Object2DoubleOpenHashMap<GasType>,
    ): Boolean
}
