package org.alrolio.kelvin.util

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap
import org.alrolio.kelvin.api.DuctEdge
import org.alrolio.kelvin.api.DuctNode
import org.alrolio.kelvin.api.GasType
import org.alrolio.kelvin.api.nodes.PumpDuctNode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/** Masses in kg, volumes in m³, temperatures in K, pressures in kPa, densities in kg/m³. */
object GasPhysics {
    // Standard gravity, m/s²
    private const val GRAVITY = 9.81

    // Seconds in one game tick
    private const val TICK_SECONDS = 0.05

    // Temperature at which GasType.dynamicViscosity is given, K
    private const val VISCOSITY_REFERENCE_TEMPERATURE = 273.15

    /** The mass-weighted mean of the gases' standard density; 0.0 with no mass. */
    fun densityAverageOld(masses: Object2DoubleOpenHashMap<GasType>): Double =
        massWeightedAverage(masses) { it.density }

    /** Ideal-gas pressure, with the gas constant taken from the standard density. */
    fun calcPressure(totalMass: Double, volume: Double, temperature: Double, density: Double): Double {
        if (density == 0.0) return 0.0
        return totalMass * gasConstant(density) * temperature / volume
    }

    /** The mass-weighted mean viscosity in Pa·s, each gas's growing with the root of temperature. */
    fun dynamicViscosityAverage(masses: Object2DoubleOpenHashMap<GasType>, temperature: Double): Double =
        massWeightedAverage(masses) { it.dynamicViscosity * sqrt(temperature / VISCOSITY_REFERENCE_TEMPERATURE) }

    /** The narrower of the two nodes' radius, in m. */
    fun effectiveFlowRadius(edge: DuctEdge, nodeA: DuctNode, nodeB: DuctNode): Double = minOf(nodeA.radius, nodeB.radius)

    /** kPa that a pump adds to the flow from A to B: positive when A pushes into B, negative the other way. */
    fun pumpPressureForEdge(edge: DuctEdge, nodeA: DuctNode, nodeB: DuctNode): Double = when {
        nodeA is PumpDuctNode && nodeA.outlet == edge.nodeB -> nodeA.pressure
        nodeB is PumpDuctNode && nodeB.outlet == edge.nodeA -> -nodeB.pressure
        else -> 0.0
    }

    /** The density of the mixture at the given pressure and temperature; 0.0 with no mass. */
    fun densityFromPressureAverageOld(
        masses: Object2DoubleOpenHashMap<GasType>,
        temperature: Double,
        pressure: Double,
    ): Double {
        val density = densityAverageOld(masses)
        if (density == 0.0) return 0.0
        return pressure / (gasConstant(density) * temperature)
    }

    /**
     * Hagen–Poiseuille flow through the edge: kg moved in one tick, positive from A to B.
     * heightDifference is the metres that B stands above A.
     */
    fun calculateFlow(
        pressureA: Double,
        pressureB: Double,
        radius: Double,
        length: Double,
        densityA: Double,
        densityB: Double,
        viscosity: Double,
        pumpPressure: Double,
        heightDifference: Double,
    ): Double {
        val pressureDifference =
            pressureA - pressureB + pumpPressure - (densityA + densityB) / 2 * GRAVITY * heightDifference / 1000
        val upstreamDensity = if (pressureDifference > 0) densityA else densityB
        val massPerSecond = upstreamDensity * PI * radius.pow(4) * pressureDifference * 1000 / (8 * viscosity * length)
        return massPerSecond * TICK_SECONDS
    }

    /** True when the flow runs from a pump's outlet back into the pump. */
    fun pumpBlocksFlow(edge: DuctEdge, nodeA: DuctNode, nodeB: DuctNode, flow: Double): Boolean =
        (nodeA is PumpDuctNode && nodeA.outlet == edge.nodeB && flow < 0) ||
            (nodeB is PumpDuctNode && nodeB.outlet == edge.nodeA && flow > 0)

    /** The mass whose move from one node to the other makes their pressures equal; never negative. */
    fun pressureEqualizationMassLimit(
        pressureDifference: Double,
        gasConstantTimesTemperature: Double,
        volumeA: Double,
        volumeB: Double,
    ): Double = abs(pressureDifference) * volumeA * volumeB / ((volumeA + volumeB) * gasConstantTimesTemperature)

    /** J/K of the duct and its gas, each gas at its heat capacity at constant volume. */
    fun nodeHeatCapacity(masses: Object2DoubleOpenHashMap<GasType>, nodeHeatCapacity: Double): Double =
        nodeHeatCapacity + masses.keys.sumOf { masses.getDouble(it) * it.specificHeatCapacity * 1000 / it.adiabaticIndex }

    /** Ideal-gas pressure, with each gas's constant taken as c_p - c_v. */
    fun calcPressureFromGamma(masses: Object2DoubleOpenHashMap<GasType>, volume: Double, temperature: Double): Double =
        masses.keys.sumOf {
            masses.getDouble(it) * it.specificHeatCapacity * (1 - 1 / it.adiabaticIndex) * temperature / volume
        }

    // kJ/(kg·K) of a gas whose density at 0 °C and 1 atm is density (a mole fills 22.4 litres)
    private fun gasConstant(density: Double): Double = 8.314 / (density * 22.4)

    private fun massWeightedAverage(masses: Object2DoubleOpenHashMap<GasType>, property: (GasType) -> Double): Double {
        val totalMass = masses.values.sum()
        if (totalMass == 0.0) return 0.0
        return masses.keys.sumOf { masses.getDouble(it) * property(it) } / totalMass
    }
}
