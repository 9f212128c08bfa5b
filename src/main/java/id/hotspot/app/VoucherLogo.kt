/*
 * Validates and stores a logo picked through a content URI, then resolves stored names back to
 * files. An import reads at most one byte past the limit, recognises the format from the first
 * bytes and writes the bytes under a fresh random name. The returned name is what the template
 * keeps, and file turns it back into a File or null.
 */
package id.hotspot.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

/**
 * The template's logo, copied into the app's private files: PNG, JPG or WebP, at most 10 MB.
 */
object VoucherLogo {
    private const val MAX_BYTES = 10 * 1024 * 1024

    private fun folder(context: Context) = File(context.filesDir, "logo")

    /** Copies the picked image and returns its file name; anything else is refused with a message. */
    fun importLogo(context: Context, uri: Uri): String {
        // Reading MAX_BYTES + 1 is enough to detect an oversize image without reading the rest of
        // the stream. A null stream becomes the unreadable-logo error.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readNBytes(MAX_BYTES + 1) }
            ?: throw IllegalArgumentException("Logo tidak bisa dibaca.")
        require(bytes.size <= MAX_BYTES) { "Logo lebih dari 10 MB." }
        // copyOf pads short input with zero bytes, so head always has 12 characters and
        // substring(8) below cannot fail. ISO-8859-1 maps each byte to one character.
        val head = String(bytes.copyOf(12), Charsets.ISO_8859_1)
        val extension = when {
            head.startsWith("\u0089PNG") -> "png"
            head.startsWith("\u00FF\u00D8\u00FF") -> "jpg"
            head.startsWith("RIFF") && head.substring(8) == "WEBP" -> "webp"
            else -> throw IllegalArgumentException("Gunakan logo PNG, JPG, atau WebP.")
        }
        // A random UUID in the name keeps earlier logo files from being overwritten.
        val name = "logo-${UUID.randomUUID()}.$extension"
        File(folder(context).apply { mkdirs() }, name).writeBytes(bytes)
        return name
    }

    /** The stored logo, or null for a blank name or a missing file. */
    fun file(context: Context, name: String): File? =
        if (name.isBlank()) null else File(folder(context), name).takeIf { it.isFile }
}
