/*
 * Connects to the router on the IO dispatcher, reads its status and hotspot users, and reconciles
 * those users against the member's stored voucher ledger. On success it publishes the results to
 * Compose state, resets the voucher form fields, and loads the package list for this router and
 * member. On failure only the message changes.
 */
package id.hotspot.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun routerLogin(
    config: RouterConfig,
    context: Context,
    memberEmail: String,
    status: MutableState<RouterStatus?>,
    users: MutableState<List<Map<String, String>>>,
    ledger: MutableState<VoucherLedger>,
    records: MutableState<List<VoucherRecord>>,
    selected: MutableIntState,
    profile: MutableState<String>,
    shop: MutableState<String>,
    prefix: MutableState<String>,
    qty: MutableState<String>,
    price: MutableState<String>,
    limit: MutableState<String>,
    codes: MutableState<List<String>>,
    manual: MutableState<Boolean>,
    packages: MutableState<List<PackageProfile>>,
    notice: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the router connection once the block ends, including when a call throws.
            RouterApi(config).use {
                val router = it.status()
                val rows = it.command("/ip/hotspot/user/print", "=.proplist=name,profile,uptime")
                val store = VoucherLedger.load(context, memberEmail)
                // The reconciled records are paired with the raw triple so that both leave the use
                // block together.
                Triple(router, rows, store) to store.reconcile(rows)
            }
        }
    }
    result.onSuccess {
        status.value = it.first.first
        users.value = it.first.second
        ledger.value = it.first.third
        records.value = it.second
        selected.intValue = -1
        profile.value = ""
        shop.value = ""
        prefix.value = ""
        qty.value = "1"
        price.value = ""
        limit.value = ""
        codes.value = emptyList()
        manual.value = false
        // The key joins the lowercased host, the port, the router identity and the email, so each
        // router and account has separate packages. For example, host "R1", port 8728, identity
        // "gw" and email "a@b" give "router:r1:8728:gw:a@b".
        packages.value = PackageStore.load(
            context,
            "router:${config.host.lowercase()}:${config.port}:${it.first.first.identity}:$memberEmail"
        )
        notice.value = "Login berhasil"
    }.onFailure { message.value = "Login gagal: ${it.message ?: "Periksa IP, port, dan akun."}" }
    // Cleared after either outcome.
    busy.value = false
}
