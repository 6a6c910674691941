/*
 * Checks PumpDuctNode through ClassicSolver on a duct, pump and outlet chain, and checks
 * GasPhysics.pumpBlocksFlow with the pump at either end of its outlet's edge.
 */
package org.alrolio.kelvin

import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType.AIR
import org.alrolio.kelvin.api.nodes.PumpDuctNode
import org.alrolio.kelvin.util.GasPhysics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PumpTest {
    /**
     * Pushes 50 kPa into node 3; its fields are vals, so both tests can share it.
     */
    private val pump = PumpDuctNode(0.1, 50.0, 0.002, 50.0, 3)

    @Test
    fun `a pump raises its outlet by its pressure and lets nothing flow back`() {
        // Duct 1, pump 2 and its outlet duct 3: all at one pressure, then with the outlet overfull
        for (outletMass in listOf(0.1, 0.5)) {
            val network = DuctNetwork<DuctNode>()
            network.add(1, duct(), gases(AIR to 0.1))
            network.add(2, pump, gases(AIR to 0.1))
            network.add(3, duct(), gases(AIR to outletMass))
            network.edges[1] = DuctEdge(1, 2, 1.0)
            val outletEdge = DuctEdge(2, 3, 1.0)
            network.edges[2] = outletEdge
            network.tick(1200) {
                assertTrue(outletEdge.currentFlowRate >= 0.0 && network.mass(3) >= outletMass)
            }
            // Only the equal start settles 50 kPa above the pump: by calcPressure, 0.1 kg of air
            // in 0.1 m³ at 290 K starts near 83 kPa and 0.5 kg near 416 kPa, a gap the pump's 50
            // kPa cannot overcome.
            if (outletMass == 0.1) assertEquals(pump.pressure, network.pressure(3) - network.pressure(2), 1.0)
        }
    }

    @Test
    fun `a pump blocks only the flow from its outlet back into it`() {
        val outlet = duct()
        // The pump as node A and as node B of its outlet's edge
        assertTrue(GasPhysics.pumpBlocksFlow(DuctEdge(2, 3, 1.0), pump, outlet, -1.0))
        assertFalse(GasPhysics.pumpBlocksFlow(DuctEdge(2, 3, 1.0), pump, outlet, 1.0))
        assertTrue(GasPhysics.pumpBlocksFlow(DuctEdge(3, 2, 1.0), outlet, pump, 1.0))
        assertFalse(GasPhysics.pumpBlocksFlow(DuctEdge(3, 2, 1.0), outlet, pump, -1.0))
    }
}
