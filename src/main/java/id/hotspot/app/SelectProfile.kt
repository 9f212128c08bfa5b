/*
 * Fills the generate form for a chosen router profile from the saved package of that name, or
 * blanks price and limit-uptime for typing.
 */
package id.hotspot.app

import androidx.compose.runtime.MutableState

/**
 * Chooses a router profile for generation. Price (the selling price) and limit-uptime (h for Jam,
 * d for Hari) come from the saved package of that name; without one they are left blank to be typed.
 * The last result is cleared.
 */
internal fun selectProfile(
    profileName: MutableState<String>,
    packages: MutableState<List<PackageProfile>>,
    price: MutableState<String>,
    timeLimit: MutableState<String>,
    result: MutableState<List<String>>,
    name: String
) {
    val saved = packages.value.firstOrNull { it.name == name }
    profileName.value = name
    price.value = saved?.sellingPrice?.toString().orEmpty()
    // A saved package of 3 Hari gives 3d. Any other unit, for example 10 Jam, gives 10h.
    timeLimit.value = saved?.let { "${it.duration}${if (it.unit == "Hari") "d" else "h"}" }.orEmpty()
    result.value = emptyList()
}
