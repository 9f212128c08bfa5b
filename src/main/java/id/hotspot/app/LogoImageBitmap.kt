/*
 * Loads the template's logo file as a Compose ImageBitmap, yielding null when there is no file,
 * decoding fails, or anything throws.
 */
package id.hotspot.app

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun logoImageBitmap(context: Context, template: VoucherTemplate): ImageBitmap? = runCatching {
    val logo = VoucherLogo.file(context, template.logoFile) ?: return@runCatching null
    BitmapFactory.decodeFile(logo.path)?.asImageBitmap()
}.getOrNull()
