package org.alrolio.kelvin

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType
import org.alrolio.kelvin.impl.DuctNodeInfo
import org.alrolio.kelvin.impl.solvers.ClassicSolver
import org.alrolio.kelvin.util.GasPhysics

// Networks built as the start builds one, and stepped as the game's tick steps them

fun gases(vararg masses: Pair<GasType, Double>) =
    Object2DoubleOpenHashMap<GasType>().apply { for ((gas, mass) in masses) put(gas, mass) }

fun duct(radius: Double = 0.002) = DuctNode(0.1, 50.0, radius)

/** Adds node key holding masses at temperature, with the energy that its duct and gas hold. */
fun DuctNetwork<DuctNode>.add(key: Long, node: DuctNode, masses: Object2DoubleOpenHashMap<GasType>, temperature: Double = 290.0) {
    nodes[key] = node
    nodeInfo[key] = DuctNodeInfo(temperature, 0.0, masses, 0.0, GasPhysics.nodeHeatCapacity(masses, node.heatCapacity) * temperature)
}

/** Node 1 holding massesA and node 2 holding massesB, joined by edge. */
fun twoDucts(edge: DuctEdge, massesA: Object2DoubleOpenHashMap<GasType>, massesB: Object2DoubleOpenHashMap<GasType> = gases()) =
    DuctNetwork<DuctNode>().apply {
        add(1, duct(), massesA)
        add(2, duct(), massesB)
        edges[1] = edge
    }

fun DuctNetwork<*>.tick(ticks: Int = 1, afterEach: () -> Unit = {}) =
    repeat(ticks) { ClassicSolver().step(this, 4); afterEach() }

fun DuctNetwork<*>.mass(key: Long, gas: GasType = GasType.AIR) = nodeInfo[key]!!.currentGasMasses.getDouble(gas)

fun DuctNetwork<*>.pressure(key: Long) = nodeInfo[key]!!.currentPressure

fun DuctNetwork<*>.temperature(key: Long) = nodeInfo[key]!!.currentTemperature

fun DuctNetwork<*>.totalEnergy() = nodeInfo.values.sumOf { it.currentEnergy }
