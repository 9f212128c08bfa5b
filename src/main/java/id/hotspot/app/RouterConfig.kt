package id.hotspot.app

/**
 * The router's API address and account. The password lives only in memory while the app is open.
 */
data class RouterConfig(
    val host: String = "",
    val port: Int = 8728,
    val username: String = "",
    val password: String = "",
    val tls: Boolean = false
)
