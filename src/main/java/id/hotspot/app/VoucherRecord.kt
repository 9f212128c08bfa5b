/*
 * Holds one voucher code with its shop, profile, price, state and usage flag.
 */
package id.hotspot.app

data class VoucherRecord(
    val code: String,
    val shop: String,
    val profile: String,
    val price: Int,
    val state: String = "pending",
    val used: Boolean = false
)
