/*
 * Keeps the voucher layout settings as an ordered list of strings in private shared preferences,
 * lets the user edit them in a Compose form, and draws a live voucher preview from them.
 * VoucherTemplate converts between the data class and that list: load and save pair each key with
 * a value by position, and fromFields rebuilds the class. The editor holds a saveable draft list,
 * rebuilds a template from it on every recomposition, and passes that template to the preview and,
 * once validation passes, to onSave. The preview loads the logo and QR images on the IO dispatcher
 * and takes its accent color from the price.
 */
package id.hotspot.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colors are kept as raw strings and are only checked when drawn or saved, so a stored value may
 * not be valid hex.
 */
data class VoucherTemplate(
    val name: String = "Hotspot.id",
    val ssid: String = "hotspot.id",
    val domain: String = "voucher-portal.example",
    val cs: String = "0800 0000 0000",
    val instruction: String = "Hubungkan ke",
    // Warna voucher per harga (hex, e.g. "#666666")
    val color3000: String = "#666666",
    val color5000: String = "#FF4500",
    val color10000: String = "#E60C00",
    val color50000: String = "#FF0000",
    val colorOther: String = "#BA68C8",
    val packageProfile: String = "Paket 3 Jam",
    val validity: String = "1 Hari",
    val logoFile: String = "",      // nama file logo
) {
    /**
     * Only an exact match on one of four prices picks its own color; any other price, such as
     * 20000 or 0, gets colorOther. The string is returned unchecked, so callers pass it through
     * templateColor.
     */
    fun colorFor(price: Int): String = when (price) {
        3000 -> color3000
        5000 -> color5000
        10000 -> color10000
        50000 -> color50000
        else -> colorOther
    }

    /**
     * Thirteen values in a fixed order: positions 5 to 9 are the colors and 12 is the logo file.
     * The editor reads and writes the draft by these positions.
     */
    val fields: List<String> get() = listOf(
        name, ssid, domain, cs, instruction,
        color3000, color5000, color10000, color50000, colorOther,
        packageProfile, validity, logoFile,
    )

    companion object {
        // Order must match fields exactly; load, save and fromFields pair a key with a value by
        // position, so reordering either list swaps the stored values.
        private val keys = listOf(
            "name", "ssid", "domain", "cs",
            "instruction", "color3000", "color5000", "color10000", "color50000", "colorOther",
            "packageProfile", "validity", "logoFile",
        )

        // Each key falls back to the matching value of a default template, so a missing key or a
        // null result still yields all thirteen entries for fromFields.
        fun load(context: Context): VoucherTemplate {
            // The preferences file name must be the same one that save writes to.
            val sp = context.getSharedPreferences("voucher_template", Context.MODE_PRIVATE)
            val defaults = VoucherTemplate().fields
            val values = keys.mapIndexed { i, k -> sp.getString(k, defaults[i]) ?: defaults[i] }
            return fromFields(values)
        }

        // Writes all thirteen strings in one editor. apply updates the in-memory preferences at
        // once and writes to disk in the background.
        fun save(context: Context, template: VoucherTemplate) {
            val edit = context.getSharedPreferences("voucher_template", Context.MODE_PRIVATE).edit()
            keys.zip(template.fields).forEach { (k, v) -> edit.putString(k, v) }
            edit.apply()
        }

        // The first ten entries are required, and a shorter list throws IndexOutOfBoundsException.
        // Entries 10 to 12 fall back to the same defaults as the constructor, and any extra
        // entries are ignored.
        fun fromFields(f: List<String>) = VoucherTemplate(
            name = f[0], ssid = f[1], domain = f[2], cs = f[3],
            instruction = f[4], color3000 = f[5], color5000 = f[6], color10000 = f[7],
            color50000 = f[8], colorOther = f[9],
            packageProfile = f.getOrElse(10) { "Paket 3 Jam" },
            validity = f.getOrElse(11) { "1 Hari" },
            logoFile = f.getOrElse(12) { "" },
        )
    }
}

/**
 * matches requires the whole string to fit. "#FF4500" passes, while "FF4500", "#F45" and
 * "#FF4500AA" fail.
 */
private fun validHex(value: String) = Regex("#[0-9a-fA-F]{6}").matches(value)
/**
 * Checking first keeps parseColor from seeing malformed input. Any invalid value draws in the same
 * color as the default colorOther.
 */
private fun templateColor(value: String) = if (validHex(value)) Color(android.graphics.Color.parseColor(value)) else Color(0xFFBA68C8)

/**
 * current only seeds the draft the first time. Because the draft is saveable, later changes to
 * current do not reset it. onSave receives the template built from the draft, and storing it is up
 * to the caller.
 */
@Composable fun VoucherTemplateEditor(current: VoucherTemplate, onSave: (VoucherTemplate) -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // The state holders themselves are passed to importAndApplyLogo, not their values, so it can
    // update them after the coroutine resumes. importing uses plain remember, so it is not
    // restored when the activity is recreated.
    val draftState = rememberSaveable { mutableStateOf(ArrayList(current.fields)) }; val noticeState = rememberSaveable { mutableStateOf("") }; val importingState = remember { mutableStateOf(false) }
    var draft by draftState; var notice by noticeState; var showErrors by rememberSaveable { mutableStateOf(false) }
    var previewPrice by rememberSaveable { mutableIntStateOf(5000) }; var importing by importingState
    // A null uri means the picker was dismissed, and in that case the draft and notice stay
    // unchanged.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { importing = true; notice = "Menyiapkan logo…"
            // The logo's file name replaces the draft's logo field; importing is cleared on both
            // success and failure.
            scope.launch { importAndApplyLogo(context, uri, draftState, noticeState, importingState) }
        }
    }
    // Each label sits at the same index as its entry in fields. Only labels 0 to 9 are shown as
    // fields below.
    val labels = listOf("Nama / teks logo hotspot", "Nama Wi-Fi (SSID)", "Alamat halaman login", "Nomor customer service", "Petunjuk koneksi", "Warna harga Rp3.000", "Warna harga Rp5.000", "Warna harga Rp10.000", "Warna harga Rp50.000", "Warna harga lainnya", "Profil paket", "Masa aktif voucher")
    // Built from the draft rather than current, so the preview shows unsaved edits.
    val template = VoucherTemplate.fromFields(draft)
    // Copies the list instead of changing it in place, so the state receives a new value and
    // recomposes. Any edit also clears the notice.
    fun update(index: Int, value: String) { draft = ArrayList(draft).also { it[index] = value }; notice = "" }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Edit Template", style = MaterialTheme.typography.titleLarge)
        Text("Sesuaikan isi voucher dari template Mikhmon kamu. Perubahan hanya berlaku untuk voucher di Hotspot.id.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { pickLogo.launch("image/*") }, enabled = !importing, modifier = Modifier.fillMaxWidth()) { Text(if (importing) "Menyiapkan logo…" else if (template.logoFile.isBlank()) "Upload Logo" else "Ganti Logo") }
        // Only clears the logo name in the draft. Nothing is persisted until the template is
        // saved.
        if (template.logoFile.isNotBlank()) TextButton(onClick = { draft = ArrayList(template.copy(logoFile = "").fields); notice = "Logo dihapus dari pratinjau. Tekan Simpan template untuk menerapkannya." }, enabled = !importing) { Text("Hapus Logo") }
        Text("PNG, JPG, atau WebP · Maksimal 10 MB. PNG transparan disarankan. Logo disimpan di HP, tanpa unggah ke server.", style = MaterialTheme.typography.bodySmall)
        Text("Pratinjau voucher", style = MaterialTheme.typography.titleMedium)
        // The chips offer only 3000, 5000 and 10000, so the 50000 and other-price colors cannot be
        // picked for the preview here.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) { listOf(3000, 5000, 10000).forEach { FilterChip(previewPrice == it, { previewPrice = it }, label = { Text("${it / 1000} ribu") }) } }
        VoucherTemplatePreview(template, "WA-84231", previewPrice)
        Text("Logo tampil di kiri atas voucher dengan proporsi aslinya. QR memakai alamat login hotspot; uji scan sebelum mencetak banyak voucher.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Package profile and validity are not edited here; they follow the router profile.
        (0..9).forEach { index ->
            val color = index in 5..9; val invalid = if (color) !validHex(draft[index]) else draft[index].isBlank()
            // Color fields must be full #RRGGBB and are capped at 7 characters (the # plus six
            // digits). Text fields must be non-blank and are capped at 80. Errors only appear
            // after the first save attempt sets showErrors.
            OutlinedTextField(draft[index], { update(index, it.take(if (color) 7 else 80)) }, Modifier.fillMaxWidth(), label = { Text(labels[index]) }, isError = showErrors && invalid, singleLine = true, trailingIcon = if (color) ({ Box(Modifier.size(22.dp).background(templateColor(draft[index])).border(1.dp, MaterialTheme.colorScheme.outline)) }) else null,
                supportingText = if (color || index >= 10 || (showErrors && invalid)) ({ Text(if (showErrors && invalid && !color) "Kolom ini perlu diisi." else if (color) "Format warna: #RRGGBB, misalnya #FF4500" else if (index == 10) "Contoh: Paket 3 Jam. Saat ini hanya teks pada voucher." else "Contoh: 3 Jam, 1 Hari, atau 7 Hari.") }) else null, shape = RoundedCornerShape(14.dp),
                keyboardOptions = KeyboardOptions(keyboardType = if (index == 3) KeyboardType.Phone else KeyboardType.Text)
            )
        }
        // showErrors is set before the check so that failing fields turn red. Index 12, the logo,
        // is optional; 5 to 9 must be valid hex; every other entry, including 10 and 11, must be
        // non-blank.
        GradientButton({ showErrors = true; val valid = draft.withIndex().all { if (it.index == 12) true else if (it.index in 5..9) validHex(it.value) else it.value.isNotBlank() }; if (valid) { onSave(template); notice = "Template berhasil disimpan di HP ini." } else notice = "Periksa kolom yang belum benar." }, Modifier.fillMaxWidth().heightIn(min = 52.dp), !importing) { Text("Simpan template") }
        // Restores every default, which also empties the logo field, and hides the errors again.
        OutlinedButton(onClick = { draft = ArrayList(VoucherTemplate().fields); notice = "Isi awal dipulihkan. Tekan Simpan untuk menerapkannya."; showErrors = false }, enabled = !importing, modifier = Modifier.fillMaxWidth()) { Text("Kembalikan ke contoh awal") }
        if (notice.isNotEmpty()) Text(notice, style = MaterialTheme.typography.bodyMedium)
        Text("Nama profil mengikuti pilihan dari MikroTik saat generate. Harga diisi saat generate; masa kedaluwarsa mengikuti pengaturan profil router.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A qrBitmap passed in is shown instead of the generated one. When validity is exactly "Mengikuti
 * profil", the label switches to show duration.
 */
@Composable fun VoucherTemplatePreview(template: VoucherTemplate, code: String, price: Int, packageName: String = template.packageProfile, validity: String = template.validity, duration: String = "3 Jam", example: Boolean = true, qrBitmap: ImageBitmap? = null) {
    val context = LocalContext.current
    // Keyed on the logo file name. The value is reset to null first so that the previous logo is
    // not shown while the new one loads.
    val logo by produceState<ImageBitmap?>(null, template.logoFile) { value = null; value = withContext(Dispatchers.IO) { logoImageBitmap(context, template) } }
    // A code longer than 14 characters drops from 16 sp to 12 sp. "WA-84231" has 8 characters, so
    // it keeps 16 sp.
    val accent = templateColor(template.colorFor(price)); val codeSize = if (code.length > 14) 12 else 16
    // Regenerated only when the code or domain changes; edits to other template fields reuse the
    // current image.
    val generatedQr by produceState<ImageBitmap?>(null, code, template.domain) {
        value = withContext(Dispatchers.IO) { qrImageBitmap(code, template) }
    }
    val visibleQr = qrBitmap ?: generatedQr
    Box(Modifier.fillMaxWidth().background(Color.White).border(1.dp, Color.Black)) {
        // Gray quadrilateral from 72% of the top edge to the right side and back to 27% of the
        // bottom edge. At a width of 300 px, it starts at x=216 on top and x=81 at the bottom.
        Canvas(Modifier.matchParentSize()) { drawPath(Path().apply { moveTo(size.width * .72f, 0f); lineTo(size.width, 0f); lineTo(size.width, size.height); lineTo(size.width * .27f, size.height); close() }, Color(0xFFDCDCDC)) }
        Column {
            Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Fit keeps the logo's proportions inside a 36 dp high slot. Without a logo, the
                // name is shown in uppercase text instead.
                if (logo != null) Image(logo!!, "Logo ${template.name}", Modifier.weight(1f).height(36.dp), contentScale = ContentScale.Fit) else Text(template.name.uppercase(), Modifier.weight(1f), Color(0xFFFF9800), 17.sp, fontWeight = FontWeight.Black, style = TextStyle(shadow = Shadow(Color.Black, Offset.Zero, 4f)))
                // The id-ID locale groups digits with dots, so 5000 prints as "5.000".
                Row(verticalAlignment = Alignment.Top) { Text("Rp ", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text(NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(price), color = accent, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1.35f).padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("VOUCHER", color = Color(0xFF555555), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    HorizontalDivider(color = accent)
                    Text(code, color = Color.Black, fontSize = codeSize.sp, fontWeight = FontWeight.Bold)
                    HorizontalDivider(color = accent)
                    Text("${template.instruction} ${template.ssid}\nBuka browser ketik:\n${template.domain}", Modifier.fillMaxWidth().padding(vertical = 4.dp), Color.Black, 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // An exact string comparison, so any other wording, such as "1 Hari", shows
                    // the MASA AKTIF label.
                    Text(if (validity == "Mengikuti profil") "DURASI: $duration" else "MASA AKTIF: $validity", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    if (visibleQr != null) Image(visibleQr, "QR login voucher $code", Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White).padding(4.dp))
                    else Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White).border(1.dp, Color(0xFFAAAAAA)), Alignment.Center) { Text("Area QR\nBelum tersedia", color = Color(0xFF666666), fontSize = 11.sp, textAlign = TextAlign.Center) }
                }
            }
            // Perceived brightness of the accent picks a readable text color.
            Text("CS: ${template.cs}", modifier = Modifier.fillMaxWidth().background(accent).padding(horizontal = 6.dp, vertical = 5.dp), color = if (0.299f * accent.red + 0.587f * accent.green + 0.114f * accent.blue > .6f) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
