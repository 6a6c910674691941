// Stands in for the game, which is not rebuilt here: the mod's server tick fills a network and calls
// ClassicSolver().step on it 20 times a second. This builds a small network, ticks it for a few
// seconds and prints its state after each second.

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNetwork
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType
import org.alrolio.kelvin.api.edges.FilteredEdge
import org.alrolio.kelvin.api.nodes.PumpDuctNode
import org.alrolio.kelvin.api.nodes.TankDuctNode
import org.alrolio.kelvin.impl.DuctNodeInfo
import org.alrolio.kelvin.impl.solvers.ClassicSolver
import org.alrolio.kelvin.util.GasPhysics

fun main() {
    val network = DuctNetwork<DuctNode>()
    // Tank 1 feeds duct 2; air alone passes on to pump 3, which pushes it into duct 4
    network.nodes[1] = TankDuctNode(1.0, 500.0, 0.5, 2.0)
    network.nodes[2] = DuctNode(0.1, 50.0, 0.003)
    network.nodes[3] = PumpDuctNode(0.1, 50.0, 0.002, 50.0, 4)
    network.nodes[4] = DuctNode(0.1, 50.0, 0.003)
    network.edges[1] = DuctEdge(1, 2, 1.0)
    network.edges[2] = FilteredEdge(2, 3, 1.0, setOf(GasType.CARBON_DIOXIDE), true)
    network.edges[3] = DuctEdge(3, 4, 1.0)

    val tankGases = Object2DoubleOpenHashMap<GasType>()
    tankGases[GasType.AIR] = 6.0
    tankGases[GasType.CARBON_DIOXIDE] = 2.0
    network.nodeInfo[1] = DuctNodeInfo(320.0, 0.0, tankGases, 0.0, GasPhysics.nodeHeatCapacity(tankGases, 500.0) * 320.0)
    for (key in 2L..4L) {
        network.nodeInfo[key] = DuctNodeInfo(290.0, 0.0, Object2DoubleOpenHashMap(), 0.0, 50.0 * 290.0)
    }

    val solver = ClassicSolver()
    for (second in 1..5) {
        repeat(20) { solver.step(network, 4) }
        println("after $second s")
        for ((key, info) in network.nodeInfo) {
            val gases = info.currentGasMasses.keys.joinToString { "$it %.3f kg".format(info.currentGasMasses.getDouble(it)) }
            println("  node $key: %.1f kPa, %.1f K, $gases".format(info.currentPressure, info.currentTemperature))
        }
        for ((key, edge) in network.edges) {
            println("  edge $key (${edge.nodeA} to ${edge.nodeB}): %.4f kg/s".format(edge.currentFlowRate))
        }
    }
}
