package org.alrolio.kelvin.api.nodes

import org.alrolio.kelvin.api.DuctNode

/** Adds pressure (kPa) to the flow into outlet, the key of the node it pushes into. */
class PumpDuctNode(volume: Double, heatCapacity: Double, radius: Double, val pressure: Double, val outlet: Long) :
    DuctNode(volume, heatCapacity, radius)
