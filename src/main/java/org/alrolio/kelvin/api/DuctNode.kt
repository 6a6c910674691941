package org.alrolio.kelvin.api

/**
 * A piece of duct. volume is in m³, heatCapacity in J/K (the duct itself, without its gas) and
 * radius in m.
 */
open class DuctNode(val volume: Double, val heatCapacity: Double, val radius: Double)
