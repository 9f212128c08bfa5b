/*
 * Shows a list of hotspot package profiles and a form for adding or editing one, switching between
 * the two on a saved flag. The form keeps every field as saveable text and parses numbers only
 * when the save button is pressed. A valid form becomes a PackageProfile that goes to the caller
 * through onSave. Generating vouchers is passed up as a list index through onGenerate.
 * ProfileOption is a small dropdown used for the fixed-choice fields.
 */
package id.hotspot.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * The caller owns the profiles list and all persistence, so the list and the duplicate-name check
 * only see a saved profile after the caller feeds an updated list back in.
 */
@Composable
fun PackageProfilesEditor(
    profiles: List<PackageProfile>,
    onGenerate: (Int) -> Unit,
    onSave: (PackageProfile) -> Unit
) {
    // The state is kept by rememberSaveable, so partly typed input survives configuration changes;
    // the numeric fields stay strings until they are validated.
    var formOpen by rememberSaveable { mutableStateOf(false) }
    // An empty id means a new profile and a non-empty id means the profile with that id is being
    // edited; it drives the title, the duplicate check and the id reused on save.
    var editingId by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    var duration by rememberSaveable { mutableStateOf("10") }
    var unit by rememberSaveable { mutableStateOf("Jam") }
    var validity by rememberSaveable { mutableStateOf("10h") }
    var pool by rememberSaveable { mutableStateOf("none") }
    var shared by rememberSaveable { mutableStateOf("1") }
    var rate by rememberSaveable { mutableStateOf("") }
    var expired by rememberSaveable { mutableStateOf("Remove & Record") }
    var selling by rememberSaveable { mutableStateOf("") }
    var locked by rememberSaveable { mutableStateOf(false) }
    var queue by rememberSaveable { mutableStateOf("none") }
    var error by rememberSaveable { mutableStateOf("") }
    var notice by rememberSaveable { mutableStateOf("") }
    // This does not touch formOpen, so the Tambah button opens the form itself, while Batal edit
    // leaves the form open in add mode.
    fun reset() { editingId=""; name=""; price=""; duration="10"; unit="Jam"; validity="10h"; pool="none"; shared="1"; rate=""; expired="Remove & Record"; selling=""; locked=false; queue="none"; error=""; notice="" }
    // Numbers are turned back into text, and the stored selling price fills the selling field, so
    // a profile saved with a blank selling price reopens showing the user price.
    fun edit(p: PackageProfile) { editingId=p.id; name=p.name; price=p.price.toString(); duration=p.duration.toString(); unit=p.unit; validity=p.validity; pool=p.addressPool; shared=p.sharedUsers.toString(); rate=p.rateLimit; expired=p.expiredMode; selling=p.sellingPrice.toString(); locked=p.lockUser; queue=p.parentQueue; error=""; notice=""; formOpen=true }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("User Profile", style = MaterialTheme.typography.titleLarge)
        if (!formOpen) {
            Button(onClick = { reset(); formOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("Tambah User Profile") }
            Text("Daftar profil paket", style = MaterialTheme.typography.titleMedium)
            // The callback gets the position in the current list rather than the profile id, so
            // the caller must resolve it against the same list order.
            profiles.forEachIndexed { index, p ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(p.name, style = MaterialTheme.typography.titleMedium)
                        Text("Rp${p.sellingPrice} · Durasi ${p.durationLabel}")
                        Text("Masa aktif ${p.validity} · Shared users ${p.sharedUsers}", style = MaterialTheme.typography.bodySmall)
                        Text("Jumlah voucher belum tersinkron", style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = { edit(p) }) { Text("Edit") }
                            TextButton(onClick = { onGenerate(index) }) { Text("Generate Voucher") }
                        }
                    }
                }
            }
        } else {
            HorizontalDivider()
            Text(if (editingId.isEmpty()) "Tambah User Profile" else "Edit User Profile", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { formOpen = false }) { Text("Kembali ke daftar") }
            // Each field cuts its input with take and clears the success notice, so the notice
            // disappears after any change; error is left until the next save attempt, reset or
            // edit.
            OutlinedTextField(name, { name = it.take(50); notice = "" }, label = { Text("Nama profil") }, placeholder = { Text("Contoh: 10 Jam 3 Users") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(pool, { pool = it.take(80); notice = "" }, label = { Text("Address Pool") }, supportingText = { Text("Format: none atau 10.10.0.2-10.10.255.254") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // The number keyboard is only a hint, so non-digit text can still arrive; toIntOrNull
            // then yields null and the save is rejected.
            OutlinedTextField(shared, { shared = it.take(3); notice = "" }, label = { Text("Shared Users") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(rate, { rate = it.take(160); notice = "" }, label = { Text("Rate Limit") }, placeholder = { Text("Contoh: rx/tx 10M/10M") }, supportingText = { Text("Isi dengan format MikroTik, atau kosongkan") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            ProfileOption("Expired Mode", listOf("None","Remove","Notice","Remove & Record","Notice & Record"), expired) { expired = it; notice = "" }
            // take(7) still lets 9999999 through, so the 1..1000000 range check at save is what
            // bounds the price.
            OutlinedTextField(price, { price = it.take(7); notice = "" }, label = { Text("Harga Bayar User") }, placeholder = { Text("Contoh: 15000") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(selling, { selling = it.take(7); notice = "" }, label = { Text("Harga jual") }, supportingText = { Text("Ditampilkan di voucher dan laporan: Rp...") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(duration, { duration = it.take(4); notice = "" }, label = { Text("Durasi") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                listOf("Jam", "Hari").forEach { option -> FilterChip(selected = unit == option, onClick = { unit = option; notice = "" }, label = { Text(option) }) }
            }
            OutlinedTextField(validity, { validity = it.take(40); notice = "" }, label = { Text("Masa aktif") }, supportingText = { Text("Contoh: 7d 00:00:00") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // The locked flag is shown as Disable or Enable, and only Enable maps back to true.
            ProfileOption("Lock User", listOf("Disable","Enable"), if (locked) "Enable" else "Disable") { locked = it == "Enable"; notice = "" }
            OutlinedTextField(queue, { queue = it.take(80); notice = "" }, label = { Text("Parent queue") }, supportingText = { Text("Contoh: none atau nama Parent Queue di MikroTik") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Text("Remove: hapus saat kedaluwarsa. Notice: beri pemberitahuan. Record: catat untuk laporan. Lock User: batasi pada satu perangkat. Pengaturan belum dijalankan di router.", style = MaterialTheme.typography.bodySmall)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            // Checks run in order: parsing and ranges, then name uniqueness, then save. For
            // example, price "15000" with a blank selling field gives sale 15000 and passes, while
            // price "0" or shared "1000" fails. The name check compares the trimmed name, ignoring
            // case, with every other profile's name. Editing "Paket A" and saving it as "paket a"
            // passes because its own id is skipped.
            Button(onClick = {
                // A blank selling price falls back to the user price
                val base = price.toIntOrNull(); val length = duration.toIntOrNull(); val sale = if (selling.isBlank()) base else selling.toIntOrNull(); val users = shared.toIntOrNull()
                if (name.isBlank() || validity.isBlank() || pool.isBlank() || queue.isBlank() || base == null || base !in 1..1000000 || sale == null || sale !in 1..1000000 || users == null || users !in 1..999 || length == null || length !in 1..9999) error = "Periksa nama, harga (1–1.000.000), shared users (1–999), durasi (1–9.999), masa aktif, pool dan queue."
                else if (profiles.any { it.id != editingId && it.name.equals(name.trim(), ignoreCase = true) }) error = "Nama profil sudah digunakan. Pilih nama lain."
                else {
                    // A random UUID is made only on the first save of a new profile.
                    val id = editingId.ifEmpty { UUID.randomUUID().toString() }
                    // Arguments are positional, so their order must match the PackageProfile
                    // constructor. Text fields are trimmed, while unit and expired come from fixed
                    // choices and are passed as they are.
                    onSave(PackageProfile(id, name.trim(), base, length, unit, validity.trim(), pool.trim(), users, rate.trim(), expired, sale, locked, queue.trim()))
                    // Keeping the new id means later saves from this form update the same profile
                    // instead of adding duplicates. It also turns the title into Edit and shows
                    // Batal edit. The form stays open after saving.
                    editingId = id; error = ""; notice = "Paket tersimpan dan tersedia di Generate Voucher."
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Simpan Paket") }
            // Cancelling clears the fields and the id but leaves the form open, ready for a new
            // profile.
            if (editingId.isNotEmpty()) OutlinedButton(onClick = { reset() }, modifier = Modifier.fillMaxWidth()) { Text("Batal edit") }
            if (notice.isNotEmpty()) Text(notice)
        }
        Text("Paket saat ini disimpan di HP. Pembuatan profil dan penerapan durasi di MikroTik menunggu fitur koneksi router.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows the current value on a button that opens a menu of the options; picking one reports it
 * through onSelect and closes the menu. The value need not be one of the options. The expanded
 * flag uses plain remember, so an open menu closes on a configuration change.
 */
@Composable
private fun ProfileOption(label: String, options: List<String>, value: String, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(value) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { onSelect(option); expanded = false }) }
            }
        }
    }
}
