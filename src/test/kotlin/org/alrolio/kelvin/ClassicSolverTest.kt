/*
 * Runs ClassicSolver on small networks built with the Networks helpers, each tick being one step
 * of 4 substeps, and checks the outcomes it must give: mass kept and pressures met across a plain
 * edge, tank pressure divided by size, and one-way, filtered and smart edges passing only what
 * they allow. It also checks default info for a node that has none, unloaded parts left untouched
 * and zero substeps refused.
 */
package org.alrolio.kelvin

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType
import org.alrolio.kelvin.api.GasType.AIR
import org.alrolio.kelvin.api.GasType.CARBON_DIOXIDE
import org.alrolio.kelvin.api.edges.FilteredEdge
import org.alrolio.kelvin.api.edges.OneWayEdge
import org.alrolio.kelvin.api.edges.SmartEdge
import org.alrolio.kelvin.api.nodes.TankDuctNode
import org.alrolio.kelvin.impl.solvers.ClassicSolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ClassicSolverTest {
    @Test
    fun `gas flows from the fuller node until the pressures meet`() {
        val edge = DuctEdge(1, 2, 1.0)
        val network = twoDucts(edge, gases(AIR to 0.3))
        network.tick()
        assertTrue(edge.currentFlowRate > 0.0)
        assertTrue(network.mass(2) > 0.0)
        network.tick(400)
        // Over 400 ticks mass must be kept to 1e-12 while the pressures meet to within a
        // thousandth of node 1's.
        assertEquals(0.3, network.mass(1) + network.mass(2), 1e-12)
        assertEquals(network.pressure(1), network.pressure(2), network.pressure(1) * 1e-3)
        assertEquals(0.0, edge.currentFlowRate, 1e-3)
    }

    @Test
    fun `a tank shows its pressure divided by its size`() {
        val network = DuctNetwork<DuctNode>()
        network.add(1, TankDuctNode(0.1, 50.0, 0.002, 2.0), gases(AIR to 0.2))
        network.add(2, duct(), gases(AIR to 0.2))
        network.tick()
        // Both nodes hold 0.2 kg of air in 0.1 m³ at 290 K and differ only in the tank's size of
        // 2.0, so node 2's pressure halved must equal node 1's; there is no edge yet, so no gas
        // moves.
        assertEquals(network.pressure(2) / 2, network.pressure(1), 1e-9)

        // The tank's lower pressure draws gas in from the plain node
        val edge = DuctEdge(1, 2, 1.0)
        network.edges[1] = edge
        network.tick()
        // A negative rate runs from B to A, here from duct 2 into tank 1.
        assertTrue(edge.currentFlowRate < 0.0)
    }

    @Test
    fun `a one-way edge passes flow in its own direction only`() {
        for (reversed in listOf(false, true)) {
            for (fullNode in listOf(1L, 2L)) {
                val full = gases(AIR to 0.3)
                val network = if (fullNode == 1L) twoDucts(OneWayEdge(1, 2, 1.0, reversed), full)
                else twoDucts(OneWayEdge(1, 2, 1.0, reversed), gases(), full)
                network.tick(20)
                // With reversed false only full node 1 passes flow, and with reversed true only
                // full node 2; 3 - fullNode is the other node's key, 2 for 1 and 1 for 2.
                val passes = reversed == (fullNode == 2L)
                assertEquals(passes, network.mass(3 - fullNode) > 0.0, "reversed $reversed, full node $fullNode")
            }
        }
    }

    @Test
    fun `a filtered edge passes the listed gases as a whitelist and holds them back as a blacklist`() {
        for (blacklist in listOf(false, true)) {
            val network = twoDucts(FilteredEdge(1, 2, 1.0, setOf(AIR), blacklist), gases(AIR to 0.3, CARBON_DIOXIDE to 0.1))
            network.tick(20)
            // As a whitelist only air reaches node 2; as a blacklist air is held back and only
            // carbon dioxide crosses.
            assertEquals(!blacklist, network.mass(2, AIR) > 0.0, "blacklist $blacklist")
            assertEquals(blacklist, network.mass(2, CARBON_DIOXIDE) > 0.0, "blacklist $blacklist")
        }
    }

    @Test
    fun `a smart edge passes flow only while its rule allows it`() {
        val valve = object : SmartEdge(1, 2, 1.0) {
            override fun allowsFlow(
                flow: Double,
                pressureA: Double,
                temperatureA: Double,
                gasesA: Object2DoubleOpenHashMap<GasType>,
                pressureB: Double,
                temperatureB: Double,
                gasesB: Object2DoubleOpenHashMap<GasType>,
            ) = pressureA > 200.0
        }
        // Node 1 starts near 250 kPa; left open the two would meet near 125 kPa
        val network = twoDucts(valve, gases(AIR to 0.3))
        network.tick(400)
        assertTrue(network.mass(2) > 0.0)
        // The rule shuts once node 1 falls to 200 kPa, so node 1 stays within 2 kPa of that and
        // the rate is held at zero.
        assertEquals(200.0, network.pressure(1), 2.0)
        assertEquals(0.0, valve.currentFlowRate, 1e-12)
    }

    @Test
    fun `a node without info gets the default info first and gas from the next step`() {
        val network = DuctNetwork<DuctNode>()
        network.add(1, duct(), gases(AIR to 0.3))
        network.nodes[2] = duct()
        network.edges[1] = DuctEdge(1, 2, 1.0)
        ClassicSolver().step(network, 1)
        // After the first step node 2 has info at about 0 °C with no gas, while node 1 keeps
        // exactly its 0.3 kg.
        assertEquals(273.15, network.temperature(2), 0.5)
        assertTrue(network.nodeInfo[2]!!.currentGasMasses.isEmpty())
        assertEquals(0.3, network.mass(1))

        ClassicSolver().step(network, 1)
        assertTrue(network.mass(2) > 0.0)
        // Once settled, the node with default info shows the pressure of its own volume
        network.tick(400)
        assertEquals(network.pressure(1), network.pressure(2), network.pressure(1) * 1e-2)
    }

    @Test
    fun `unloaded nodes and edges are left as they were`() {
        val unloadedNode = twoDucts(DuctEdge(1, 2, 1.0), gases(AIR to 0.3))
        unloadedNode.unloadedNodes.add(2)
        val unloadedEdge = twoDucts(DuctEdge(1, 2, 1.0).apply { unloaded = true }, gases(AIR to 0.3))
        // One network cuts node 2 off through unloadedNodes and the other cuts the edge through
        // its unloaded flag; both must keep mass and total energy exactly equal, not merely close.
        for (network in listOf(unloadedNode, unloadedEdge)) {
            val energy = network.totalEnergy()
            network.tick(20)
            assertEquals(0.3, network.mass(1))
            assertEquals(0.0, network.mass(2))
            assertEquals(energy, network.totalEnergy())
        }
    }

    @Test
    fun `a step needs at least one substep`() {
        val error = assertThrows<IllegalArgumentException> { ClassicSolver().step(DuctNetwork<DuctNode>(), 0) }
        // The message is compared exactly, so rewording it breaks this test.
        assertEquals("subSteps must be positive", error.message)
    }
}
