package org.alrolio.kelvin.util

import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import kotlin.math.abs

/** Heat conducted along edges, from the hotter node to the colder. */
object PassiveHeatTransfer {
    // W/K that one metre of duct conducts between its two nodes
    const val DUCT_CONDUCTANCE = 10.0

    /** Moves heat along each edge whose nodes are loaded and have info, over dt seconds. */
    fun apply(network: DuctNetwork<*>, edges: Collection<DuctEdge>, dt: Double) {
        for (edge in edges) {
            if (network.unloadedNodes.contains(edge.nodeA) || network.unloadedNodes.contains(edge.nodeB)) continue
            val nodeA = network.nodes[edge.nodeA] ?: continue
            val nodeB = network.nodes[edge.nodeB] ?: continue
            val nodeAInfo = network.nodeInfo[edge.nodeA] ?: continue
            val nodeBInfo = network.nodeInfo[edge.nodeB] ?: continue
            val heatCapacityA = GasPhysics.nodeHeatCapacity(nodeAInfo.currentGasMasses, nodeA.heatCapacity)
            val heatCapacityB = GasPhysics.nodeHeatCapacity(nodeBInfo.currentGasMasses, nodeB.heatCapacity)
            // A node that holds no heat has no temperature to draw toward
            if (heatCapacityA <= 1e-12 || heatCapacityB <= 1e-12) continue

            // Taken from energy, so that heat moved along an earlier edge this substep counts
            val temperatureDifference = nodeAInfo.currentEnergy / heatCapacityA - nodeBInfo.currentEnergy / heatCapacityB
            // Heat that brings the two nodes to one temperature
            val equalizingHeat = abs(temperatureDifference) * heatCapacityA * heatCapacityB / (heatCapacityA + heatCapacityB)
            val heat = (DUCT_CONDUCTANCE * temperatureDifference * dt / edge.length).coerceIn(-equalizingHeat, equalizingHeat)
            nodeAInfo.currentEnergy -= heat
            nodeBInfo.currentEnergy += heat
        }
    }
}
