/*
 * Keeps the voucher records on the phone as one JSON array string under a scope key in private
 * preferences. Every change loads the whole list, edits it and saves it all back, so nothing is
 * cached between calls. reconcile brings the stored records into line with the router's hotspot
 * user rows, and update changes one record's state by code.
 */
package id.hotspot.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The voucher records kept on the phone, one list per member (and per router, where one is given),
 * stored like PackageStore: JSON in private preferences.
 */
class VoucherLedger(context: Context, router: RouterConfig?, key: String) {
    private val prefs = context.getSharedPreferences("voucher_ledger", Context.MODE_PRIVATE)
    private val scope = if (router == null) key else "${router.host.lowercase()}:${router.port}:$key"

    fun load(): List<VoucherRecord> {
        // A scope that has never been saved reads as an empty list.
        val array = JSONArray(prefs.getString(scope, null) ?: return emptyList())
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            VoucherRecord(
                code = item.getString("code"),
                shop = item.getString("shop"),
                profile = item.getString("profile"),
                price = item.getInt("price"),
                state = item.getString("state"),
                used = item.getBoolean("used")
            )
        }
    }

    fun save(records: List<VoucherRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(JSONObject().apply {
                put("code", record.code)
                put("shop", record.shop)
                put("profile", record.profile)
                put("price", record.price)
                put("state", record.state)
                put("used", record.used)
            })
        }
        // commit writes synchronously and returns whether it succeeded. A false result throws
        // IllegalStateException with this message.
        check(prefs.edit().putString(scope, array.toString()).commit()) { "Gagal menyimpan catatan voucher di HP" }
    }

    /**
     * A code that is not in the list leaves every record as it was, but the list is still written
     * back.
     */
    fun update(code: String, state: String) = save(load().map { if (it.code == code) it.copy(state = state) else it })

    /**
     * A record is created once its code is among the router's hotspot users, and used once that
     * user's uptime is more than 0s. A record stays used after its user is gone from the router.
     */
    fun reconcile(rows: List<Map<String, String>>): List<VoucherRecord> {
        // If two rows share a name, the last one wins. Rows without a name are keyed under null.
        val users = rows.associateBy { it["name"] }
        val records = load().map { record ->
            val user = users[record.code] ?: return@map record
            // Any digit from 1 to 9 in the uptime marks the record used, so 0s leaves it unused
            // while 1m5s marks it used. Records whose code is not on the router keep their stored
            // state.
            record.copy(state = "created", used = record.used || user["uptime"].orEmpty().any { it in '1'..'9' })
        }
        save(records)
        return records
    }

    companion object {
        fun load(context: Context, member: String) = VoucherLedger(context, null, member)
    }
}
