package org.alrolio.kelvin.api.edges

import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.GasType

/** blacklist true: the gases in filter are held back. false: only the gases in filter pass. */
class FilteredEdge(nodeA: Long, nodeB: Long, length: Double, val filter: Set<GasType>, val blacklist: Boolean) :
    DuctEdge(nodeA, nodeB, length)
