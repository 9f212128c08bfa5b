/*
 * Persists lists of package profiles as one JSON array string in private shared preferences, keyed
 * by a scope name. load rebuilds each object into a PackageProfile and returns an empty list when
 * nothing is stored or anything fails to parse or validate. save writes every field, so a later
 * load of the same scope reads the same values back.
 */
package id.hotspot.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PackageStore {
    private val defaults = emptyList<PackageProfile>()
    fun load(context: Context, scope: String = "local"): List<PackageProfile> {
        // A missing scope key returns the empty defaults without parsing.
        val raw = context.getSharedPreferences("package_profiles", Context.MODE_PRIVATE).getString(scope, null) ?: return defaults
        // Any exception inside discards the whole list rather than skipping one bad entry. This
        // covers a missing required key, a wrong type, or the require check.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                PackageProfile(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    price = item.getInt("price"),
                    duration = item.getInt("duration"),
                    unit = item.getString("unit"),
                    validity = item.getString("validity"),
                    addressPool = item.optString("addressPool", "none"),
                    sharedUsers = item.optInt("sharedUsers", 1),
                    rateLimit = item.optString("rateLimit", ""),
                    expiredMode = item.optString("expiredMode", "Remove & Record"),
                    sellingPrice = item.optInt("sellingPrice", item.getInt("price")),
                    lockUser = item.optBoolean("lockUser", false),
                    parentQueue = item.optString("parentQueue", "none")
                )
            }.also { profiles ->
                require(profiles.all { it.price in 1..1_000_000 && it.duration in 1..9999 && it.unit in listOf("Jam", "Hari") && it.name.isNotBlank() })
            }
        }.getOrDefault(defaults)
    }

    /**
     * save does not apply load's range checks. A profile outside them is still stored, but it
     * makes the next load of that scope return the empty list.
     */
    fun save(context: Context, profiles: List<PackageProfile>, scope: String = "local") {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("price", profile.price)
                put("duration", profile.duration)
                put("unit", profile.unit)
                put("validity", profile.validity)
                put("addressPool", profile.addressPool)
                put("sharedUsers", profile.sharedUsers)
                put("rateLimit", profile.rateLimit)
                put("expiredMode", profile.expiredMode)
                put("sellingPrice", profile.sellingPrice)
                put("lockUser", profile.lockUser)
                put("parentQueue", profile.parentQueue)
            })
        }
        // commit writes synchronously and returns false on failure. check turns that into an
        // IllegalStateException carrying the message.
        check(context.getSharedPreferences("package_profiles", Context.MODE_PRIVATE)
            .edit()
            .putString(scope, array.toString())
            .commit()) { "Gagal menyimpan harga dan durasi paket di HP" }
    }
}
