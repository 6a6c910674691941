/*
 * Advances a duct network's gas state by one step, split into the requested number of sub-steps.
 * Before the first sub-step and after each one, every loaded node's temperature is rebuilt from
 * its stored energy and heat capacity, and its pressure from its gas masses and volume. Within a
 * sub-step, each loaded edge computes a flow from its two nodes' pressures and limits it by
 * one-way, pump, smart-edge, availability and equalization rules. It then moves each allowed gas
 * in proportion to the source node's composition, carrying energy with it. Passive heat transfer
 * then runs over the same edge set.
 */
package org.alrolio.kelvin.impl.solvers

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import net.minecraft.util.Mth
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.GasType
import org.alrolio.kelvin.api.KelvinSolver
import org.alrolio.kelvin.api.edges.FilteredEdge
import org.alrolio.kelvin.api.edges.OneWayEdge
import org.alrolio.kelvin.api.edges.SmartEdge
import org.alrolio.kelvin.api.nodes.TankDuctNode
import org.alrolio.kelvin.impl.DuctNodeInfo
import org.alrolio.kelvin.util.GasPhysics
import org.alrolio.kelvin.util.PassiveHeatTransfer

/**
 * Holds no state of its own; everything it changes lives in the network's nodeInfo records and in
 * each edge's currentFlowRate.
 */
class ClassicSolver: KelvinSolver {
    override fun step(network: DuctNetwork<*>, subSteps: Int) {
        // Rejecting zero or negative counts up front also keeps every later division by subSteps
        // away from zero.
        require(subSteps > 0) { "subSteps must be positive" }

        // Time slice handed only to passive heat transfer; for example, 4 sub-steps give dt =
        // 0.0125. The edge flow code divides its transfers by subSteps directly instead.
        val dt = 0.05 / subSteps

        // normalize all nodes temp and pressure
        normalizeNodes(network)

        // Loaded edges are copied once per step, so every sub-step walks the same set and passes
        // that same set to PassiveHeatTransfer.
        val edges = HashMap(network.edges.filterNot { it.value.unloaded })

        for (i in 1..subSteps) {
            for (edgeKey in edges.keys) {
                val edge: DuctEdge = edges[edgeKey]!!

                // Info can be null for a node that has never been simulated, but a node missing
                // from network.nodes skips the edge entirely.
                var nodeAInfo = network.nodeInfo[edge.nodeA]
                var nodeBInfo = network.nodeInfo[edge.nodeB]
                val nodeANode = network.nodes[edge.nodeA] ?: continue
                val nodeBNode = network.nodes[edge.nodeB] ?: continue

                // An edge that touches an unloaded node moves no gas and keeps its previous
                // reported flow rate.
                if (network.unloadedNodes.contains(edge.nodeA) || network.unloadedNodes.contains(edge.nodeB)) continue

                // Defaults for nodes without info
                val defaultTemp = 273.15
                // Also used as the initial pressure and volume change of freshly created info
                // records.
                val defaultVolume = 0.0
                var newNodeAInfo = false
                var newNodeBInfo = false

                // If either node is missing info, assign simple defaults
                if (nodeAInfo == null) {
                    // A fresh record starts with no gas, and its energy is set to match the
                    // default temperature, so normalizeNodes derives that temperature back from
                    // it.
                    nodeAInfo = DuctNodeInfo(
                        currentTemperature = defaultTemp,
                        currentPressure = defaultVolume,
                        currentGasMasses = Object2DoubleOpenHashMap<GasType>(),
                        volumeChange = defaultVolume,
                        currentEnergy = nodeANode.heatCapacity * defaultTemp,
                    )
                    network.nodeInfo[edge.nodeA] = nodeAInfo
                    newNodeAInfo = true
                }
                if (nodeBInfo == null) {
                    nodeBInfo = DuctNodeInfo(
                        currentTemperature = defaultTemp,
                        currentPressure = defaultVolume,
                        currentGasMasses = Object2DoubleOpenHashMap<GasType>(),
                        volumeChange = defaultVolume,
                        currentEnergy = nodeBNode.heatCapacity * defaultTemp,
                    )
                    network.nodeInfo[edge.nodeB] = nodeBInfo
                    newNodeBInfo = true
                }

                // If either node was newly created, skip this edge for now
                if (newNodeAInfo || newNodeBInfo) {
                    continue
                }

                // Calculate total mass of gases in each node
                var nodeATotalMass = 0.0
                var nodeBTotalMass = 0.0
                for (value in nodeAInfo.currentGasMasses.values) {
                    nodeATotalMass += value
                }

                for (value in nodeBInfo.currentGasMasses.values) {
                    nodeBTotalMass += value
                }

                // Return 0 flow if both nodes have no mass
                if (nodeATotalMass == 0.0 && nodeBTotalMass == 0.0) {
                    edge.currentFlowRate = 0.0
                    continue
                }

                // Compute gas properties for each node
                val nodeADensity = GasPhysics.densityAverageOld(nodeAInfo.currentGasMasses)

                val nodeBDensity = GasPhysics.densityAverageOld(nodeBInfo.currentGasMasses)

                // A tank's pressure is divided by its size, so a tank of size 2 reports half the
                // pressure of a plain node with the same mass, volume and temperature.
                val sizeMultiplierNodeA =
                    if (nodeANode is TankDuctNode) nodeANode.size else 1.0
                val sizeMultiplierNodeB =
                    if (nodeBNode is TankDuctNode) nodeBNode.size else 1.0
                val nodeAPressure = GasPhysics.calcPressure(
                    nodeATotalMass,
                    nodeANode.volume,
                    nodeAInfo.currentTemperature,
                    nodeADensity
                ) / sizeMultiplierNodeA
                val nodeBPressure = GasPhysics.calcPressure(
                    nodeBTotalMass,
                    nodeBNode.volume,
                    nodeBInfo.currentTemperature,
                    nodeBDensity
                ) / sizeMultiplierNodeB
                // These stored pressures are overwritten by normalizeNodes at the end of the
                // sub-step.
                nodeAInfo.currentPressure = nodeAPressure
                nodeBInfo.currentPressure = nodeBPressure

                // Calculate dynamic viscosity for each node
                val gasADynamicViscosity = GasPhysics.dynamicViscosityAverage(nodeAInfo.currentGasMasses, nodeAInfo.currentTemperature)
                val gasBDynamicViscosity = GasPhysics.dynamicViscosityAverage(nodeBInfo.currentGasMasses, nodeBInfo.currentTemperature)
                // Using average of the two dynamic viscosities
                val avgGasDynamicViscosity = (gasADynamicViscosity + gasBDynamicViscosity) / 2.0

                // Positive flow goes from node A to node B
                val edgeRadius =
                    GasPhysics.effectiveFlowRadius(edge, nodeANode, nodeBNode)
                val pumpPressureDiff =
                    GasPhysics.pumpPressureForEdge(edge, nodeANode, nodeBNode)

                val pressureDependentDensityA = GasPhysics.densityFromPressureAverageOld(
                    nodeAInfo.currentGasMasses,
                    nodeAInfo.currentTemperature,
                    nodeAPressure
                )
                val pressureDependentDensityB = GasPhysics.densityFromPressureAverageOld(
                    nodeBInfo.currentGasMasses,
                    nodeBInfo.currentTemperature,
                    nodeBPressure
                )

                // Positive results mean gas moves from A to B. The last argument is passed as 0.0.
                var flow = GasPhysics.calculateFlow(
                    nodeAPressure,
                    nodeBPressure,
                    edgeRadius,
                    edge.length,
                    pressureDependentDensityA,
                    pressureDependentDensityB,
                    avgGasDynamicViscosity,
                    pumpPressureDiff,
                    0.0
                )

                // Only the disallowed direction is zeroed: an unreversed edge keeps positive flow
                // and a reversed edge keeps negative flow.
                if (edge is OneWayEdge) {
                    if (!edge.reversed && flow < 0) {
                        // if edge not reversed then flow should be positive
                        flow = 0.0
                    } else if (edge.reversed && flow > 0) {
                        // if edge reversed then flow should be negative
                        flow = 0.0
                    }
                }

                if (GasPhysics.pumpBlocksFlow(edge, nodeANode, nodeBNode, flow)) {
                    flow = 0.0
                }

                // Ensure that the flow is not infinity or NaN
                if (flow.isInfinite() || flow.isNaN()) {
                    flow = 0.0
                }

                if (edge is SmartEdge && !edge.allowsFlow(
                        flow,
                        nodeAPressure,
                        nodeAInfo.currentTemperature,
                        nodeAInfo.currentGasMasses,
                        nodeBPressure,
                        nodeBInfo.currentTemperature,
                        nodeBInfo.currentGasMasses,
                    )
                ) {
                    flow = 0.0
                }

                // Limit the flow to ensure we don't transfer more gas than is available in the source node
                if (flow > 0) {
                    // Flow from A to B - limit by what's available in A
                    flow = minOf(flow, nodeATotalMass)
                } else if (flow < 0) {
                    // Flow from B to A - limit by what's available in B
                    flow = -minOf(kotlin.math.abs(flow), nodeBTotalMass)
                }

                // An empty node gives 0 here, and the larger of the two constants is used below,
                // so one empty side does not zero the product.
                val nodeASpecificGasConstant =
                    if (nodeADensity > 0.0) {
                        8.314 / (nodeADensity * 22.4)
                    } else {
                        0.0
                    }
                val nodeBSpecificGasConstant =
                    if (nodeBDensity > 0.0) {
                        8.314 / (nodeBDensity * 22.4)
                    } else {
                        0.0
                    }

                // The pressure difference includes the pump's contribution, and the volumes are
                // multiplied by tank size, mirroring the division applied to pressure above.
                val maxReverseMass = GasPhysics.pressureEqualizationMassLimit(
                    nodeAPressure - nodeBPressure + pumpPressureDiff,
                    maxOf(nodeASpecificGasConstant, nodeBSpecificGasConstant) *
                        maxOf(nodeAInfo.currentTemperature, nodeBInfo.currentTemperature),
                    nodeANode.volume * sizeMultiplierNodeA,
                    nodeBNode.volume * sizeMultiplierNodeB,
                )

                // The bound is multiplied by subSteps because each gas transfer is later divided
                // by subSteps; a limit of 0.2 with 4 sub-steps allows a flow of 0.8, of which 0.2
                // is moved this sub-step.
                flow = flow.coerceIn(-maxReverseMass * subSteps, maxReverseMass * subSteps)

                // A zero flow picks A as the source, and the transfer loop then breaks at once.
                val sourceMasses = if (flow >= 0.0) nodeAInfo.currentGasMasses else nodeBInfo.currentGasMasses
                // On a FilteredEdge, a blacklist excludes the listed gases and a whitelist keeps
                // only the listed ones; any other edge allows every gas in the source.
                val allowedGases = sourceMasses.keys.filter { gas ->
                    when (edge) {
                        is FilteredEdge -> if (edge.blacklist) edge.filter.contains(gas).not() else edge.filter.contains(gas)
                        else -> true
                    }
                }
                // Only allowed gases are summed, so their ratios add up to 1 and blocked gases do
                // not shrink the flow.
                val denominator = allowedGases.sumOf { sourceMasses.getDouble(it) }
                // When nothing can be moved, for example if the source holds only filtered-out
                // gases, the edge reports zero and skips the temperature update.
                if (denominator <= 1e-12) {
                    edge.currentFlowRate = 0.0
                    continue
                }

                val nodeADelta = -flow
                val nodeBDelta = flow
                val gasChangeMap = Object2DoubleOpenHashMap<GasType>()
                for (type in allowedGases) {
                    if (flow == 0.0) break
                    if (edge is FilteredEdge && (if (edge.blacklist) edge.filter.contains(type) else edge.filter.contains(type).not())) continue

                    // This re-checks the pump with the final, bounded flow, which can differ from
                    // the flow checked earlier.
                    if (GasPhysics.pumpBlocksFlow(edge, nodeANode, nodeBNode, flow)) continue

                    // Missing entries are created as 0.0, so both maps hold the gas and the
                    // non-null reads below succeed.
                    if (nodeAInfo.currentGasMasses[type] == null) {
                        nodeAInfo.currentGasMasses[type] = 0.0
                    }
                    if (nodeBInfo.currentGasMasses[type] == null) {
                        nodeBInfo.currentGasMasses[type] = 0.0
                    }

                    val nodeAAmount = nodeAInfo.currentGasMasses[type]!!
                    val nodeBAmount = nodeBInfo.currentGasMasses[type]!!
                    // For example, a source holding 3.0 of one allowed gas and 1.0 of another
                    // gives ratios of 0.75 and 0.25.
                    val ratio = sourceMasses.getDouble(type) / denominator

                    // A's change is passed A's negated amount and B's amount as bounds; B's call
                    // mirrors these.
                    val nodeATransfer = Mth.m_14008_(nodeADelta * ratio, -nodeAAmount, nodeBAmount)
                    val nodeBTransfer = Mth.m_14008_(nodeBDelta * ratio, -nodeBAmount, nodeAAmount)
                    // Each sub-step applies the transfer divided by subSteps, and coerceAtLeast
                    // stops any gas mass from dropping below zero.
                    nodeAInfo.currentGasMasses[type] = nodeAAmount + (nodeATransfer / subSteps).coerceAtLeast(-nodeAAmount)
                    nodeBInfo.currentGasMasses[type] = nodeBAmount + (nodeBTransfer / subSteps).coerceAtLeast(-nodeBAmount)

                    // Energy moves with the gas at the temperature of the node it leaves; a
                    // negative A transfer means A is the one losing gas.
                    val sourceTemp = if (nodeATransfer < 0.0) nodeAInfo.currentTemperature else nodeBInfo.currentTemperature
                    // Per-mass capacity is specificHeatCapacity times 1000 divided by
                    // adiabaticIndex.
                    val gasHeatCapacity = type.specificHeatCapacity * 1000 / type.adiabaticIndex
                    // The same amount is added to A and removed from B, so the pair's total energy
                    // is unchanged; A losing 0.1 per sub-step at 300 K with a capacity of 1000
                    // changes its energy by -30000.
                    val changedEnergy = (nodeATransfer / subSteps) * gasHeatCapacity * sourceTemp
                    nodeAInfo.currentEnergy = nodeAInfo.currentEnergy + changedEnergy
                    nodeBInfo.currentEnergy = nodeBInfo.currentEnergy + (-changedEnergy)

                    // Stores the full, undivided transfer seen from A's side.
                    gasChangeMap[type] = nodeATransfer
                }

                // Negative when gas leaves A overall.
                val totalFlow = gasChangeMap.values.sum()

                val nodeAHeatCapacity = GasPhysics.nodeHeatCapacity(nodeAInfo.currentGasMasses, nodeANode.heatCapacity)
                val nodeBHeatCapacity = GasPhysics.nodeHeatCapacity(nodeBInfo.currentGasMasses, nodeBNode.heatCapacity)

                // Temperatures are floored at 1e-4, and a node with near-zero heat capacity is
                // reset to the default temperature while its energy is left as it is.
                nodeAInfo.currentTemperature = if (nodeAHeatCapacity > 1e-12) (nodeAInfo.currentEnergy / nodeAHeatCapacity).coerceAtLeast(1e-4) else defaultTemp
                nodeBInfo.currentTemperature = if (nodeBHeatCapacity > 1e-12) (nodeBInfo.currentEnergy / nodeBHeatCapacity).coerceAtLeast(1e-4) else defaultTemp

                // The sign is flipped so that positive means A to B, and the value is scaled by
                // 20; it is built from the undivided transfers.
                edge.currentFlowRate = -totalFlow * 20
            }

            // Heat exchange runs first and normalization follows, so the next sub-step starts from
            // rebuilt temperatures and pressures.
            PassiveHeatTransfer.apply(network, edges.values, dt)
            normalizeNodes(network)
        }
    }


    /**
     * Rebuilds each loaded node's temperature from energy, using the same floor and default as the
     * edge loop. Pressure is rebuilt from volume plus volumeChange through calcPressureFromGamma,
     * then divided by tank size. Nodes that are unloaded or missing from network.nodes keep their
     * values.
     */
    private fun normalizeNodes(network: DuctNetwork<*>) {
        network.nodeInfo.forEach { entry ->
            if (!network.unloadedNodes.contains(entry.key)) {
                val node = network.nodes[entry.key] ?: return@forEach
                val heatCapacity = GasPhysics.nodeHeatCapacity(entry.value.currentGasMasses, node.heatCapacity)
                entry.value.currentTemperature = if (heatCapacity > 1e-12) (entry.value.currentEnergy / heatCapacity).coerceAtLeast(1e-4) else 273.15
                val sizeMultiplier = if (node is TankDuctNode) node.size else 1.0
                entry.value.currentPressure = GasPhysics.calcPressureFromGamma(
                    entry.value.currentGasMasses,
                    node.volume + entry.value.volumeChange,
                    entry.value.currentTemperature
                ) / sizeMultiplier
            }
        }
    }
}
