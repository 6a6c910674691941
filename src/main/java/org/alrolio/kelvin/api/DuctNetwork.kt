package org.alrolio.kelvin.api

import org.alrolio.kelvin.impl.DuctNodeInfo

/** Nodes joined by edges, all keyed by Long. Empty when made; the caller fills it. */
class DuctNetwork<N : DuctNode> {
    val nodes: MutableMap<Long, N> = HashMap()
    val edges: MutableMap<Long, DuctEdge> = HashMap()

    // The state of each node, by the node's key
    val nodeInfo: MutableMap<Long, DuctNodeInfo> = HashMap()

    // Keys of the nodes whose chunk is not loaded; the solver leaves them as they are
    val unloadedNodes: MutableSet<Long> = HashSet()
}
