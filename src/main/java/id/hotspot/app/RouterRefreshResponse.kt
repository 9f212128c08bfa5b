/*
 * Re-reads router status and hotspot users on the IO dispatcher and reconciles them with an
 * already loaded ledger, returning all three in one Result.
 */
package id.hotspot.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun routerRefreshResponse(
    config: MutableState<RouterConfig>,
    ledger: VoucherLedger
): Result<Triple<RouterStatus, List<Map<String, String>>, List<VoucherRecord>>> {
    return withContext(Dispatchers.IO) {
        runCatching {
            // config.value is read at call time, and the connection closes when use ends.
            RouterApi(config.value).use {
                val status = it.status()
                val rows = it.command("/ip/hotspot/user/print", "=.proplist=name,profile,uptime")
                Triple(status, rows, ledger.reconcile(rows))
            }
        }
    }
}
