/*
 * Checks GasPhysics directly and through ClassicSolver ticks: pressure linear in mass, a mixture
 * moving in proportion with its energy kept, flow that settles without overshoot, zeros for an
 * empty node, and a mass limit that ignores the sign of the pressure gap.
 */
package org.alrolio.kelvin

import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType.AIR
import org.alrolio.kelvin.api.GasType.CARBON_DIOXIDE
import org.alrolio.kelvin.util.GasPhysics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GasPhysicsTest {
    @Test
    fun `twice the mass in the same duct shows twice the pressure`() {
        val network = DuctNetwork<DuctNode>()
        network.add(1, duct(), gases(AIR to 0.1))
        network.add(2, duct(), gases(AIR to 0.2))
        network.tick()
        assertTrue(network.pressure(1) > 0.0)
        // With no edge both nodes keep 0.1 m³ and 290 K, so the pressure, linear in mass, must
        // double.
        assertEquals(2 * network.pressure(1), network.pressure(2), 1e-9)
    }

    @Test
    fun `a mixture moves in proportion and carries its energy`() {
        val network = DuctNetwork<DuctNode>()
        network.add(1, DuctNode(1.0, 50.0, 0.002), gases(AIR to 3.0, CARBON_DIOXIDE to 1.0), 400.0)
        network.add(2, duct(), gases(), 250.0)
        network.edges[1] = DuctEdge(1, 2, 1.0)
        val energy = network.totalEnergy()
        network.tick()
        assertEquals(3.0, network.mass(2, AIR) / network.mass(2, CARBON_DIOXIDE), 1e-9)
        network.tick(100)
        // Node 2 starts at 250 K and takes gas from a 400 K node, so it must warm past 350 K but
        // never above the source.
        assertTrue(network.temperature(2) > 350.0 && network.temperature(2) <= 400.0)
        assertEquals(energy, network.totalEnergy(), energy * 1e-12)
    }

    @Test
    fun `flow settles at equal pressures without overshooting`() {
        // A wide duct whose flow in one tick would move far more than the pressures allow
        val network = DuctNetwork<DuctNode>()
        // Radius 0.05 m against the default 0.002 m gives (0.05 / 0.002)^4 = 390625 times the
        // Hagen–Poiseuille flow.
        network.add(1, duct(0.05), gases(AIR to 0.3))
        network.add(2, duct(0.05), gases())
        network.edges[1] = DuctEdge(1, 2, 1.0)
        network.tick(20) {
            // The 1 - 1e-9 factor allows for rounding when the pressures meet; node 1 must never
            // drop below node 2.
            assertTrue(network.pressure(1) >= network.pressure(2) * (1 - 1e-9))
        }
        assertEquals(network.pressure(1), network.pressure(2), network.pressure(1) * 1e-3)
    }

    @Test
    fun `a node with no mass has no pressure, density or viscosity`() {
        val empty = gases()
        for (value in listOf(
            GasPhysics.densityAverageOld(empty),
            GasPhysics.calcPressure(0.0, 0.1, 290.0, GasPhysics.densityAverageOld(empty)),
            GasPhysics.densityFromPressureAverageOld(empty, 290.0, 0.0),
            GasPhysics.dynamicViscosityAverage(empty, 290.0),
        )) {
            // The exact zeros come from the early returns on zero mass and zero density, which
            // keep gasConstant from dividing by zero.
            assertEquals(0.0, value)
        }
    }

    @Test
    fun `the mass that equalizes pressures is never negative`() {
        val forward = GasPhysics.pressureEqualizationMassLimit(50.0, 83.0, 0.1, 0.2)
        // 50 × 0.1 × 0.2 / (0.3 × 83) ≈ 0.0402 kg; abs makes -50 give exactly the same value.
        assertTrue(forward > 0.0)
        assertEquals(forward, GasPhysics.pressureEqualizationMassLimit(-50.0, 83.0, 0.1, 0.2))
    }
}
