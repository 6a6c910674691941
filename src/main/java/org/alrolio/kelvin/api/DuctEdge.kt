package org.alrolio.kelvin.api

/** Joins the nodes keyed nodeA and nodeB through length metres of duct. */
open class DuctEdge(val nodeA: Long, val nodeB: Long, val length: Double) {
    var unloaded = false

    // kg/s, positive from A to B; written by the solver
    var currentFlowRate = 0.0
}
