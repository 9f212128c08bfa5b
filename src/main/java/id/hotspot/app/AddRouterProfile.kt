/*
 * A Compose form collects the settings for a new hotspot user profile and checks them only when
 * the save button is pressed. The numeric entries stay as strings until then. If they pass the
 * checks, the form builds a PackageProfile with a random UUID and passes it to onSave.
 * profileApiWords turns such a profile into the RouterOS API words that add it on the router.
 * While busy is true, every field, chip and button is disabled.
 */
package id.hotspot.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

// RouterOS API sentence that creates a hotspot user profile on the router.
internal fun profileApiWords(p: PackageProfile): Array<String> = arrayOf("/ip/hotspot/user/profile/add",
    "=name=${p.name}", "=shared-users=${p.sharedUsers}", "=rate-limit=${p.rateLimit}",
    "=address-pool=${p.addressPool}", "=parent-queue=${p.parentQueue}")

/**
 * existing holds profile names that the trimmed new name must not match, ignoring case.
 */
@Composable internal fun AddRouterProfile(busy: Boolean, existing: List<String>, onClose: () -> Unit,
    onSave: (PackageProfile) -> Unit) {
    // rememberSaveable keeps each entry across configuration changes. Unit starts as "Jam", shared
    // as "1", and pool and parent as "none", so those fields start non-blank.
    var name by rememberSaveable { mutableStateOf("") }; var price by rememberSaveable { mutableStateOf("") }
    var selling by rememberSaveable { mutableStateOf("") }; var duration by rememberSaveable { mutableStateOf("") }
    var unit by rememberSaveable { mutableStateOf("Jam") }; var shared by rememberSaveable { mutableStateOf("1") }
    var rate by rememberSaveable { mutableStateOf("") }; var pool by rememberSaveable { mutableStateOf("none") }
    var parent by rememberSaveable { mutableStateOf("none") }; var error by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Tambah User Profile", style = MaterialTheme.typography.titleLarge)
        TextButton(onClose, enabled = !busy) { Text("Kembali") }
        ProfileField("Nama profil", name, busy, placeholder = "Rp3000/10JAM") { name = it.take(64) }
        // take(7) lets through up to 9,999,999, but the save check caps the price at 1,000,000.
        ProfileField("Price Rp / Harga dasar", price, busy, true, "3000") { price = it.take(7) }
        ProfileField("Selling Price Rp / Harga jual", selling, busy, true, "Kosong = harga dasar") { selling = it.take(7) }
        ProfileField("Durasi total pemakaian voucher", duration, busy, true, "10") { duration = it.take(4) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Clicking a chip sets unit to that chip's value, so exactly one of the two is
            // selected.
            listOf("Jam", "Hari").forEach { value -> FilterChip(unit == value, { unit = value }, { Text(value) }, enabled = !busy) }
        }
        ProfileField("Shared Users", shared, busy, true) { shared = it.take(3) }
        ProfileField("Rate limit [up/down]", rate, busy, placeholder = "512k/1M (opsional)") { rate = it.take(160) }
        ProfileField("Address Pool", pool, busy, placeholder = "none atau nama pool") { pool = it.take(80) }
        ProfileField("Parent Queue", parent, busy, placeholder = "none atau nama queue") { parent = it.take(80) }
        Text("Durasi diterapkan ke setiap voucher yang digenerate lewat Hotspot.id. Contoh 10 jam berarti total waktu online, bukan kedaluwarsa 10 jam sejak login pertama. Harga dan durasi paket disimpan di HP ini; pengaturan jaringan disimpan di router.", style = MaterialTheme.typography.bodySmall)
        Text("Expired Mode, pencatatan Mikhmon, dan Lock User otomatis belum diterapkan pada profil baru.", style = MaterialTheme.typography.bodySmall)
        // The error is set by a failed save and cleared by a successful one.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        GradientButton({
            // A blank selling price falls back to the base price, so price "3000" with selling ""
            // gives a sale of 3000. Text that does not parse gives null, and null fails the range
            // checks below.
            val base = price.toIntOrNull(); val sale = if (selling.isBlank()) base else selling.toIntOrNull()
            // The text fields' length caps (4 and 3 characters) match the 9,999 and 999 upper
            // bounds checked below.
            val length = duration.toIntOrNull(); val users = shared.toIntOrNull()
            // The rate limit may be blank, but every other field must be filled in and within
            // range.
            if (name.isNotBlank() && pool.isNotBlank() && parent.isNotBlank()
                && base in 1..1_000_000 && sale in 1..1_000_000
                && length in 1..9_999 && users in 1..999) {
                // The duplicate check runs only after validation, so "paket" is rejected when
                // "Paket" is already in existing. The !! calls cannot throw here because each
                // value already passed a range check.
                if (existing.any { it.equals(name.trim(), true) }) error = "Nama profil sudah ada di router. Gunakan nama lain."
                else { error = ""; onSave(PackageProfile(UUID.randomUUID().toString(), name.trim(), base!!, length!!,
                    unit, "", pool.trim(), users!!, rate.trim(), "None", sale!!, false, parent.trim())) }
            } else error = "Periksa nama, harga, durasi, shared users, pool, dan parent queue."
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "Menyimpan…" else "Simpan ke MikroTik")
        }
    }
}

/**
 * number only switches the keyboard type; pasted non-digits still reach the field and fail at
 * save.
 */
@Composable private fun ProfileField(label: String, value: String, busy: Boolean, number: Boolean = false,
    placeholder: String = "", update: (String) -> Unit) {
    OutlinedTextField(value, update, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text(label) },
        placeholder = { Text(placeholder) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text))
}
