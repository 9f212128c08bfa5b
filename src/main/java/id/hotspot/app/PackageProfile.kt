/*
 * Holds one hotspot package's price, duration and router settings, plus display labels.
 */
package id.hotspot.app

data class PackageProfile(
    val id: String,
    val name: String,
    val price: Int,
    val duration: Int,
    val unit: String,
    val validity: String,
    val addressPool: String = "none",
    val sharedUsers: Int = 1,
    val rateLimit: String = "",
    val expiredMode: String = "Remove & Record",
    val sellingPrice: Int = price,
    val lockUser: Boolean = false,
    val parentQueue: String = "none"
) {
    val durationLabel get() = "$duration $unit"
    /**
     * For name Day, sellingPrice 5000, duration 1, unit Jam this gives "Day · Rp5000 · 1 Jam".
     */
    val choiceLabel get() = "$name \u00b7 Rp$sellingPrice \u00b7 $durationLabel"
}
