/*
 * Imports a picked logo in the background and, on success, stores its returned name as the draft's
 * logoFile; either outcome sets a notice.
 */
package id.hotspot.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun importAndApplyLogo(
    context: Context,
    uri: Uri,
    draft: MutableState<ArrayList<String>>,
    notice: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    importLogoInBackground(context, uri).fold(
        onSuccess = {
            draft.value = ArrayList(VoucherTemplate.fromFields(draft.value).copy(logoFile = it).fields)
            notice.value = "Logo siap. Tekan Simpan template untuk menerapkannya."
        },
        onFailure = { notice.value = "Logo gagal dipilih: ${it.message}" },
    )
    // Cleared after either outcome, success or failure.
    importing.value = false
}
