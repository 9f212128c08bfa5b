/*
 * Renders hotspot voucher codes into a multi-page A4 PDF in the app cache, one card per code, and
 * builds the login QR image printed on each card. create splits the codes into page-sized groups.
 * It moves the canvas to each card slot and calls drawVoucher, which in turn calls text for every
 * label and qr for that card's image. One decoded logo bitmap is shared by all cards and recycled
 * only after the document is written.
 */
package id.hotspot.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

object VoucherPdf {
    /**
     * The QR matrix is requested at this size, so each matrix cell maps to one bitmap pixel, read
     * at column index % size and row index / size.
     */
    private const val QR_PIXELS = 240

    fun qr(code: String, domain: String): Bitmap {
        var address = domain.trim()
        if (!address.startsWith("http://") && !address.startsWith("https://")) address = "http://$address"
        val base = Uri.parse(address)
        if (base.host.isNullOrBlank()) throw IllegalArgumentException("Isi alamat login hotspot pada Template sebelum membuat QR.")
        val loginUrl = base.buildUpon().path("/login").clearQuery().appendQueryParameter("username", code).appendQueryParameter("password", code).build().toString()
        val matrix = QRCodeWriter().encode(loginUrl, BarcodeFormat.QR_CODE, QR_PIXELS, QR_PIXELS, mapOf(EncodeHintType.MARGIN to 4))
        val pixels = IntArray(QR_PIXELS * QR_PIXELS) { index -> if (matrix[index % QR_PIXELS, index / QR_PIXELS]) 0xFF000000.toInt() else Color.WHITE }
        return Bitmap.createBitmap(QR_PIXELS, QR_PIXELS, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, QR_PIXELS, 0, 0, QR_PIXELS, QR_PIXELS) }
    }

    fun create(context: Context, template: VoucherTemplate, codes: List<String>, price: Int, profile: String, duration: String): File {
        // Empty lists and lists of more than 500 codes throw IllegalArgumentException before any
        // file is created.
        require(codes.isNotEmpty() && codes.size <= 500)
        val folder = File(context.cacheDir, "voucher-pdf").apply { if (!exists()) check(mkdirs()) }
        val output = File(folder, "Hotspot-id-${UUID.randomUUID()}.pdf")
        val document = PdfDocument()
        // The logo is decoded once for all cards; it is null when no logo file is returned or the
        // decode fails, and then the template name is drawn instead.
        val logo = VoucherLogo.file(context, template.logoFile)?.let { BitmapFactory.decodeFile(it.path) }
        try {
            codes.chunked(A4VoucherLayout.PER_PAGE).forEachIndexed { pageIndex, pageCodes ->
                val page = document.startPage(PdfDocument.PageInfo.Builder(A4VoucherLayout.PAGE_WIDTH, A4VoucherLayout.PAGE_HEIGHT, pageIndex + 1).create())
                pageCodes.forEachIndexed { slot, code ->
                    page.canvas.save(); page.canvas.translate(A4VoucherLayout.x(slot), A4VoucherLayout.y(slot))
                    drawVoucher(page.canvas, A4VoucherLayout.WIDTH, A4VoucherLayout.HEIGHT, template, logo, code, price, duration); page.canvas.restore()
                }
                text(page.canvas, "Hotspot.id • $profile • Halaman ${pageIndex + 1}", 18f, 818f, 8f, Color.DKGRAY, 559f)
                document.finishPage(page)
            }
            output.outputStream().use(document::writeTo)
        } catch (error: Exception) {
            // A partly written PDF is deleted before rethrowing, so a failed call leaves no output
            // file behind.
            output.delete(); throw error
        } finally { document.close(); logo?.recycle() }
        return output
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, maxWidth: Float, bold: Boolean = false) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        // Text is only ever shrunk: text measuring 120 with maxWidth 95 is scaled by 95/120, and
        // narrower text keeps its size.
        if (paint.measureText(value) > maxWidth) paint.textSize *= maxWidth / paint.measureText(value)
        canvas.drawText(value, x, y, paint)
    }

    private fun drawVoucher(canvas: Canvas, w: Float, h: Float, template: VoucherTemplate, logo: Bitmap?, code: String, price: Int, duration: String) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A template colour that cannot be parsed falls back to gray instead of aborting the whole
        // document.
        val accent = runCatching { Color.parseColor(template.colorFor(price)) }.getOrDefault(Color.GRAY)
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, w, h, paint)
        val shape = Path().apply { moveTo(w * .72f, 0f); lineTo(w, 0f); lineTo(w, h); lineTo(w * .28f, h); close() }
        paint.color = Color.LTGRAY; canvas.drawPath(shape, paint)
        if (logo != null) {
            // The logo keeps its aspect ratio inside an 88 by 21 box: a 200 by 50 logo gets scale
            // min(0.44, 0.42) = 0.42, giving 84 by 21.
            val scale = minOf(88f / logo.width, 21f / logo.height)
            val scaledWidth = logo.width * scale; val scaledHeight = logo.height * scale
            val dst = RectF(6f, 7f + (21f - scaledHeight) / 2f, 6f + scaledWidth, 7f + (21f - scaledHeight) / 2f + scaledHeight)
            paint.color = Color.WHITE
            paint.isFilterBitmap = true
            canvas.drawBitmap(logo, null, dst, paint)
        } else text(canvas, template.name.uppercase(), 7f, 23f, 12f, Color.rgb(240, 133, 0), 85f, true)
        text(canvas, "Rp ${NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(price.toLong())}", 100f, 24f, 20f, accent, w - 105f, true)
        text(canvas, "VOUCHER", 21f, 46f, 9f, Color.DKGRAY, 76f, true)
        paint.color = accent; paint.strokeWidth = .6f; canvas.drawLine(3f, 49f, 99f, 49f, paint)
        text(canvas, code, 4f, 61f, 13f, Color.BLACK, 95f, true); canvas.drawLine(3f, 65f, 99f, 65f, paint)
        text(canvas, "${template.instruction} ${template.ssid}", 5f, 76f, 6.3f, Color.BLACK, 94f, true); text(canvas, "Buka browser ketik:", 5f, 84f, 6.3f, Color.BLACK, 94f, true); text(canvas, template.domain, 5f, 92f, 6.5f, Color.BLACK, 94f, true)
        text(canvas, "DURASI: ${duration.ifBlank { "Sesuai profil" }}", 105f, 39f, 6.4f, Color.BLACK, w - 109f, true)
        paint.color = accent; canvas.drawRect(0f, h - 17f, w, h, paint)
        // Dark text on light accent colours, white text otherwise
        val luminance = 0.299 * Color.red(accent) + 0.587 * Color.green(accent) + 0.114 * Color.blue(accent)
        // Pure red (255, 0, 0) gives a luminance of about 76, which is not above 160, so the CS
        // line is drawn in white.
        text(canvas, "CS: ${template.cs}", 4f, h - 5f, 8.5f, if (luminance > 160) Color.BLACK else Color.WHITE, w - 8f, true)
        // qr throws when the domain has no host, which aborts create and deletes its output file.
        val qr = qr(code, template.domain)
        // Filtering is turned off so the 240 pixel QR keeps hard module edges when it is scaled
        // into the 63 unit square.
        paint.isFilterBitmap = false
        canvas.drawBitmap(qr, null, RectF(w - 68f, 43f, w - 5f, 106f), paint)
        qr.recycle(); paint.color = Color.BLACK; paint.style = Paint.Style.STROKE; paint.strokeWidth = .7f; canvas.drawRect(0f, 0f, w, h, paint)
    }
}
