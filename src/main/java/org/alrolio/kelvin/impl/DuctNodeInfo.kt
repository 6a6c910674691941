package org.alrolio.kelvin.impl

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.GasType

/**
 * A node's state. Temperature in K, pressure in kPa, gas masses in kg (changed in place),
 * volumeChange in m³ (added to the node's volume when its pressure is normalized), energy in J.
 */
class DuctNodeInfo(
    var currentTemperature: Double,
    var currentPressure: Double,
    val currentGasMasses: Object2DoubleOpenHashMap<GasType>,
    var volumeChange: Double,
    var currentEnergy: Double,
)
