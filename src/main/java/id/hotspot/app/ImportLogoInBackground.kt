/*
 * Runs VoucherLogo.importLogo on the IO dispatcher and wraps any thrown exception in a failed
 * Result.
 */
package id.hotspot.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importLogoInBackground(context: Context, uri: Uri): Result<String> =
    withContext(Dispatchers.IO) {
        runCatching { VoucherLogo.importLogo(context, uri) }
    }
