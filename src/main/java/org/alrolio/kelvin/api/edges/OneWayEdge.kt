package org.alrolio.kelvin.api.edges

import org.alrolio.kelvin.api.DuctEdge

/** Passes flow from A to B only, or from B to A only when reversed. */
class OneWayEdge(nodeA: Long, nodeB: Long, length: Double, val reversed: Boolean) : DuctEdge(nodeA, nodeB, length)
