package org.alrolio.kelvin.api

/**
 * density: kg/m³ at 0 °C and 1 atm. dynamicViscosity: Pa·s at 0 °C. specificHeatCapacity: c_p in
 * kJ/(kg·K). adiabaticIndex: c_p / c_v.
 */
enum class GasType(
    val density: Double,
    val dynamicViscosity: Double,
    val specificHeatCapacity: Double,
    val adiabaticIndex: Double,
) {
    AIR(1.293, 1.72e-5, 1.005, 1.40),
    NITROGEN(1.251, 1.66e-5, 1.040, 1.40),
    OXYGEN(1.429, 1.92e-5, 0.918, 1.40),
    CARBON_DIOXIDE(1.977, 1.37e-5, 0.844, 1.29),
}
