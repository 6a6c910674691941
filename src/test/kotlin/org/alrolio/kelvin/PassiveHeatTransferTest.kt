/*
 * Checks that conduction through ClassicSolver narrows a 60 K gap between two gasless ducts on
 * every tick without reversing it, and keeps the total energy.
 */
package org.alrolio.kelvin

import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PassiveHeatTransferTest {
    @Test
    fun `joined ducts draw together in temperature without crossing`() {
        val network = DuctNetwork<DuctNode>()
        network.add(1, duct(), gases(), 350.0)
        network.add(2, duct(), gases(), 290.0)
        network.edges[1] = DuctEdge(1, 2, 1.0)
        val energy = network.totalEnergy()
        var gap = 60.0
        network.tick(200) {
            val newGap = network.temperature(1) - network.temperature(2)
            // PassiveHeatTransfer caps each move at the equalizing heat: at 50 J/K each, the first
            // cap is 60 × 50 × 50 / 100 = 1500 J, which leaves both ducts at 320 K, so the gap can
            // reach zero but never go negative.
            assertTrue(newGap in 0.0..gap)
            gap = newGap
        }
        assertTrue(gap < 30.0)
        assertEquals(energy, network.totalEnergy(), 1e-6)
    }
}
