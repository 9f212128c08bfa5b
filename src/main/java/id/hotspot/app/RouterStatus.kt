package id.hotspot.app

/**
 * What the router reported at the last login or refresh: its identity and its hotspot user profiles.
 */
data class RouterStatus(
    val identity: String,
    val profiles: List<String>
)
