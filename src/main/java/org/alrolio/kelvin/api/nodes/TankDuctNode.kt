package org.alrolio.kelvin.api.nodes

import org.alrolio.kelvin.api.DuctNode

/** A tank spanning size blocks; the solver divides its pressure by size. */
class TankDuctNode(volume: Double, heatCapacity: Double, radius: Double, val size: Double) :
    DuctNode(volume, heatCapacity, radius)
