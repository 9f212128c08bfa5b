/*
 * Opens one router session, reads its status and hotspot user rows (name, profile, uptime), then
 * reconciles a voucher ledger against those rows; any thrown exception becomes a failed Result.
 */
package id.hotspot.app

import android.content.Context

private suspend fun fetchRouterVouchers(
    config: RouterConfig,
    context: Context,
    memberEmail: String
): Result<Pair<Triple<RouterStatus, List<Map<String, String>>, VoucherLedger>, List<VoucherRecord>>> =
    runCatching {
        RouterApi(config).use { api ->
            val status = api.status()
            val rows = api.command(
                "/ip/hotspot/user/print",
                "=.proplist=name,profile,uptime"
            )
            // The ledger key joins the router identity with the member email, so status must be
            // read before the ledger is built.
            val ledger = VoucherLedger(
                context,
                config,
                "${status.identity}:${memberEmail}"
            )
            Pair(
                Triple(
                    status,
                    rows,
                    ledger
                ),
                ledger.reconcile(rows)
            )
        }
    }
