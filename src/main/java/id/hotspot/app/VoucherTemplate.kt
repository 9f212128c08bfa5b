package id.hotspot.app

import android.content.Context
import android.content.SharedPreferences

data class VoucherTemplate(
    val name: String = "Hotspot.id",
    val ssid: String = "hotspot.id",
    val domain: String = "voucher-portal.example",
    val cs: String = "0800 0000 0000",
    val instruction: String = "Hubungkan ke",
    // Warna voucher per harga (hex, e.g. "#666666")
    val color3000: String = "#666666",
    val color5000: String = "#FF4500",
    val color10000: String = "#E60C00",
    val color50000: String = "#FF0000",
    val colorOther: String = "#BA68C8",
    val packageProfile: String = "Paket 3 Jam",
    val validity: String = "1 Hari",
    val logoFile: String = "",      // nama file logo
) {
    /**
     * Only an exact price match gets its own color; 4000, for example, gets colorOther.
     */
    fun colorFor(price: Int): String = when (price) {
        3000 -> color3000
        5000 -> color5000
        10000 -> color10000
        50000 -> color50000
        else -> colorOther
    }

    fun fields(): List<String> = listOf(
        name, ssid, domain, cs, instruction,
        color3000, color5000, color10000, color50000, colorOther,
        packageProfile, validity, logoFile,
    )

    companion object {
        // Order must match fields() exactly; load, save and fromFields pair a key with a value by
        // position, so reordering either list swaps the stored values.
        private val keys = listOf(
            "name", "ssid", "domain", "cs",
            "instruction", "color3000", "color5000", "color10000", "color50000", "colorOther",
            "packageProfile", "validity", "logoFile",
        )

        fun load(context: Context): VoucherTemplate {
            val sp = context.getSharedPreferences("voucher_template", Context.MODE_PRIVATE)
            val defaults = VoucherTemplate().fields()
            // A key never saved reads back as that field's default.
            val values = keys.mapIndexed { i, k -> sp.getString(k, defaults[i]) ?: defaults[i] }
            return fromFields(values)
        }

        fun save(context: Context, template: VoucherTemplate) {
            val edit = context.getSharedPreferences("voucher_template", Context.MODE_PRIVATE).edit()
            keys.zip(template.fields()).forEach { (k, v) -> edit.putString(k, v) }
            // apply() writes in the background without reporting failure.
            edit.apply()
        }

        // Needs at least ten entries or it throws; entries 10 to 12 fall back to defaults when
        // missing.
        fun fromFields(f: List<String>) = VoucherTemplate(
            name = f[0], ssid = f[1], domain = f[2], cs = f[3],
            instruction = f[4], color3000 = f[5], color5000 = f[6], color10000 = f[7],
            color50000 = f[8], colorOther = f[9],
            packageProfile = f.getOrElse(10) { "Paket 3 Jam" },
            validity = f.getOrElse(11) { "1 Hari" },
            logoFile = f.getOrElse(12) { "" },
        )
    }
}
