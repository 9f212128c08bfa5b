/*
 * Renders the code as a QR bitmap for the template's domain; any exception yields null.
 */
package id.hotspot.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun qrImageBitmap(code: String, template: VoucherTemplate): ImageBitmap? = runCatching {
    VoucherPdf.qr(code, template.domain).asImageBitmap()
}.getOrNull()
