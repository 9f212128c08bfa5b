/*
 * Hosts the member's whole workspace in one composable. A string screen name picks what is drawn.
 * Every other piece of state sits in remember slots, which the local functions and the shared
 * helpers (routerLogin, routerRefreshResponse, createProfileAndRefresh, createVouchers) write
 * into. Each action clears notice and message, sets busy and launches on the composition's
 * coroutine scope, and busy disables every input until that work ends. The expected order is a
 * router login, then a profile choice with a price, then generate, then sharing the PDF of the
 * codes just made.
 */
package id.hotspot.app

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Voucher codes leave out 0, O, 1 and I, which read alike on paper.
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/**
 * The member's workspace while the trial runs: a home with five tiles (router login, generate
 * voucher, user profiles, voucher list, template), each opening its screen. Screens that need the
 * router show RouterRequired until routerLogin has succeeded. All state is in memory, so the router
 * password is never stored.
 */
@Composable
fun RouterWorkspace(email: String, remainingDays: Int, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the screen name is rememberSaveable. After the activity is recreated, the screen comes
    // back but the router status resets to null, so any router screen falls back to
    // RouterRequired.
    var screen by rememberSaveable { mutableStateOf("home") }
    val config = remember { mutableStateOf(RouterConfig()) }
    val status = remember { mutableStateOf<RouterStatus?>(null) }
    val users = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    // Starts as the member-only ledger. routerLogin receives this state together with the others
    // it fills.
    val ledger = remember { mutableStateOf(VoucherLedger.load(context, email)) }
    val records = remember { mutableStateOf<List<VoucherRecord>>(emptyList()) }
    // -1 means the chosen profile has no saved package, and markChoice then turns manual on.
    val selected = remember { mutableIntStateOf(-1) }
    val profile = remember { mutableStateOf("") }
    val shop = remember { mutableStateOf("") }
    val prefix = remember { mutableStateOf("") }
    // Kept as text so the field can hold partial input. It is parsed with toIntOrNull at draw
    // time.
    val qty = remember { mutableStateOf("1") }
    val price = remember { mutableStateOf("") }
    val limit = remember { mutableStateOf("") }
    val codes = remember { mutableStateOf<List<String>>(emptyList()) }
    val manual = remember { mutableStateOf(false) }
    val packages = remember { mutableStateOf<List<PackageProfile>>(emptyList()) }
    // Counts created vouchers for the Generate button's label while createVouchers runs.
    val progress = remember { mutableIntStateOf(0) }
    val addProfile = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Read on every recomposition. A null value is what gates the router screens below.
    val router = status.value
    // The same key routerLogin loads the packages from.
    val scopeKey = "router:${config.value.host.lowercase()}:${config.value.port}:${router?.identity}:$email"

    // Clearing notice and message here keeps one screen's outcome from showing on the next.
    fun open(target: String) { screen = target; notice.value = ""; message.value = "" }
    // The chosen profile's saved package, if any; without one, price and limit-uptime are typed.
    fun markChoice() { selected.intValue = packages.value.indexOfFirst { it.name == profile.value }; manual.value = selected.intValue < 0 }
    // selectProfile must run first, because markChoice reads the profile name it has just set.
    fun choose(name: String) { selectProfile(profile, packages, price, limit, codes, name); markChoice() }
    fun login() {
        // busy is set before the launch, so the inputs are disabled in the same frame as the tap.
        busy.value = true; notice.value = ""; message.value = ""
        // routerLogin is handed every state it may fill, including busy, so it decides when the
        // work counts as finished.
        scope.launch { routerLogin(config.value, context, email, status, users, ledger, records, selected, profile, shop, prefix, qty, price, limit, codes, manual, packages, notice, message, busy) }
    }
    fun refresh() {
        busy.value = true; notice.value = ""; message.value = ""
        scope.launch {
            // On success the destructured triple replaces the status, the raw user rows and the
            // reconciled records together.
            routerRefreshResponse(config, ledger.value).onSuccess { (fresh, rows, list) ->
                status.value = fresh; users.value = rows; records.value = list; notice.value = "Data router diperbarui"
            }.onFailure { message.value = "Gagal membaca router: ${it.message}" }
            // Runs after either outcome, so a failed refresh still re-enables the screen.
            busy.value = false
        }
    }
    fun savePackage(saved: PackageProfile) {
        // Upserts by id. Saving a package whose id is already in the list replaces it in place,
        // and a new id is appended at the end.
        val list = if (packages.value.any { it.id == saved.id }) packages.value.map { if (it.id == saved.id) saved else it } else packages.value + saved
        // The in-memory list changes only after PackageStore.save succeeds, so the screen never
        // shows a package that was not stored.
        runCatching { PackageStore.save(context, list, scopeKey) }.onSuccess { packages.value = list }.onFailure { message.value = it.message.orEmpty() }
    }
    fun createProfile(created: PackageProfile, current: RouterStatus) {
        busy.value = true; notice.value = ""; message.value = ""
        scope.launch {
            createProfileAndRefresh(context, created, scopeKey, config, packages, current, status, profile, price, limit, codes, addProfile, notice, message, busy)
            // Runs after createProfileAndRefresh returns, because that call sets the new profile
            // and its price.
            markChoice()
        }
    }
    // Codes are the prefix and six random characters, unique against the ledger and the router's users.
    fun generate(count: Int, amount: Int) {
        // Seeds the set with every code already in the ledger and every router user name, so a new
        // code never collides with either.
        val taken = (ledger.value.load().map { it.code } + users.value.mapNotNull { it["name"] }).toMutableSet()
        val random = SecureRandom()
        val planned = List(count) {
            var code: String
            // add returns false for a code already present, which forces a redraw. Codes planned
            // earlier in the same batch are in the set too, so a batch never repeats a code. With
            // 32 characters there are 32^6, about 1.07 billion, suffixes per prefix.
            do code = prefix.value.trim() + String(CharArray(6) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }) while (!taken.add(code))
            VoucherRecord(code, shop.value.trim(), profile.value, amount)
        }
        // Clears the previous codes and progress before the launch, so the list and the counter
        // start empty for this batch.
        progress.intValue = 0; codes.value = emptyList(); busy.value = true; notice.value = ""; message.value = ""
        scope.launch { createVouchers(ledger.value, planned, config, limit.value.trim(), progress, records, codes, notice, message, busy) }
    }
    fun sharePdf() {
        // Every record in a batch is built with the same profile and price, so the first code's
        // record stands for the whole PDF.
        val made = records.value.first { it.code == codes.value.first() }
        // Takes the saved package's duration label when there is one. Otherwise it uses the typed
        // limit-uptime, such as 3h.
        val duration = packages.value.firstOrNull { it.name == made.profile }?.durationLabel ?: limit.value
        busy.value = true; message.value = ""
        scope.launch {
            // The template is loaded and the PDF is written on the IO dispatcher, off the main
            // thread.
            runCatching { withContext(Dispatchers.IO) { VoucherPdf.create(context, VoucherTemplate.load(context), codes.value, made.price, made.profile, duration) } }
                .onSuccess { file ->
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        // The authority string must match a FileProvider declared for the app.
                        // getUriForFile rejects one that does not.
                        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                        // Without this flag the app picked in the chooser could not read the
                        // content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, "Bagikan PDF voucher"))
                }.onFailure { message.value = "PDF gagal dibuat: ${it.message}" }
            // Runs after either outcome, so a failed PDF still re-enables the buttons.
            busy.value = false
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(hotspotPageBrush()).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // On home, every tile and the logout button are disabled while work is running.
            if (screen == "home") {
                HotspotBrandHeader("Kelola voucher dan penjualan hotspot")
                Text(email)
                Text("Uji coba tersisa $remainingDays hari", style = MaterialTheme.typography.titleMedium)
                HomeTile("Login Router", 0, !busy.value) { open("router") }
                HomeTile("Generate Voucher", 1, !busy.value) { open("generate") }
                HomeTile("User Profile", 2, !busy.value) { open("profiles") }
                HomeTile("Daftar Voucher", 3, !busy.value) { open("list") }
                HomeTile("Template Voucher", 4, !busy.value) { open("template") }
                TextButton(onLogout, enabled = !busy.value) { Text("Keluar") }
            } else {
                TextButton({ open("home") }, enabled = !busy.value) { Text("Menu utama") }
                when {
                    // The router and template screens are tested before router == null, so they
                    // open without a router login. Every branch after the RouterRequired check
                    // needs one.
                    screen == "router" -> RouterConnectionEditor(config.value, router, busy.value, message.value, { config.value = it }, ::login)
                    screen == "template" -> {
                        // The template is read from storage once per visit to this screen.
                        val current = remember { VoucherTemplate.load(context) }
                        VoucherTemplateEditor(current) { VoucherTemplate.save(context, it) }
                    }
                    router == null -> RouterRequired { open("router") }
                    // Picking a package selects it as the profile and jumps straight to the
                    // generate form.
                    screen == "profiles" -> PackageProfilesEditor(packages.value, { choose(packages.value[it].name); open("generate") }, ::savePackage)
                    // While addProfile is set, the generate screen shows the router-profile form
                    // in place of the voucher form.
                    screen == "generate" && addProfile.value ->
                        AddRouterProfile(busy.value, router.profiles, { addProfile.value = false }) { createProfile(it, router) }
                    screen == "generate" -> {
                        // Blank or non-numeric quantity counts as 0, and A4VoucherLayout.pages
                        // decides whether that is accepted.
                        val count = qty.value.toIntOrNull() ?: 0
                        // A failure marks the quantity field as an error, shows its message and
                        // disables Generate.
                        val pages = runCatching { A4VoucherLayout.pages(count) }
                        // Generate stays disabled while this is null, which is what makes the
                        // amount!! in the button's action hold.
                        val amount = price.value.toIntOrNull()
                        Text("Generate Voucher", style = MaterialTheme.typography.titleLarge)
                        Text("Profil hotspot di router", style = MaterialTheme.typography.titleMedium)
                        router.profiles.forEach { name ->
                            FilterChip(profile.value == name, { choose(name) }, { Text(packages.value.firstOrNull { it.name == name }?.choiceLabel ?: name) }, enabled = !busy.value)
                        }
                        OutlinedButton({ addProfile.value = true }, Modifier.fillMaxWidth(), !busy.value) { Text("Tambah profil di MikroTik") }
                        // Input is capped by take: shop 40 characters, prefix 8, quantity 3 (at
                        // most 999), price 7 and limit 20.
                        OutlinedTextField(shop.value, { shop.value = it.take(40) }, Modifier.fillMaxWidth(), !busy.value, label = { Text("Nama toko") }, singleLine = true)
                        OutlinedTextField(prefix.value, { prefix.value = it.take(8) }, Modifier.fillMaxWidth(), !busy.value, label = { Text("Awalan kode") }, singleLine = true)
                        OutlinedTextField(qty.value, { qty.value = it.take(3) }, Modifier.fillMaxWidth(), !busy.value, label = { Text("Jumlah voucher") }, isError = pages.isFailure, singleLine = true,
                            supportingText = { Text(pages.fold({ "$it halaman A4" }, { it.message.orEmpty() })) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        // Price and limit are editable only in manual mode, that is, when the
                        // chosen profile has no saved package.
                        OutlinedTextField(price.value, { price.value = it.take(7) }, Modifier.fillMaxWidth(), !busy.value && manual.value, label = { Text("Harga Rp") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        OutlinedTextField(limit.value, { limit.value = it.take(20) }, Modifier.fillMaxWidth(), !busy.value && manual.value, label = { Text("Limit uptime") }, placeholder = { Text("3h atau 1d") }, singleLine = true)
                        // Needs a chosen profile, a page count the layout accepts and a numeric
                        // price, with no work running.
                        GradientButton({ generate(count, amount!!) }, Modifier.fillMaxWidth(), !busy.value && profile.value.isNotBlank() && pages.isSuccess && amount != null) {
                            // While busy, shows progress such as Membuat 3/10… for a batch of ten.
                            Text(if (busy.value) "Membuat ${progress.intValue}/$count…" else "Generate")
                        }
                        if (codes.value.isNotEmpty()) {
                            Text("Kode dibuat (${codes.value.size}): ${codes.value.joinToString(", ")}")
                            OutlinedButton(::sharePdf, Modifier.fillMaxWidth(), !busy.value) { Text("Bagikan PDF") }
                        }
                    }
                    else -> {
                        Text("Daftar Voucher", style = MaterialTheme.typography.titleLarge)
                        // Records come from routerLogin or refresh, so the list stays empty until
                        // one of them has run.
                        if (records.value.isEmpty()) Text("Belum ada voucher.")
                        records.value.forEach { record ->
                            OutlinedCard(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(record.code, style = MaterialTheme.typography.titleMedium)
                                    // Blank parts are dropped. With no shop name this reads, for
                                    // example, Pagi · Rp5000.
                                    Text(listOf(record.profile, "Rp${record.price}", record.shop).filter { it.isNotBlank() }.joinToString(" · "))
                                    // Both the state and the used flag come from
                                    // VoucherLedger.reconcile.
                                    Text("Status: ${record.state} · ${if (record.used) "Terpakai" else "Belum dipakai"}")
                                }
                            }
                        }
                    }
                }
                // Perbarui appears only after a router login, and only on the router, generate and
                // list screens.
                if (router != null && screen in listOf("router", "generate", "list")) OutlinedButton(::refresh, Modifier.fillMaxWidth(), !busy.value) { Text("Perbarui") }
                if (notice.value.isNotBlank()) Text(notice.value)
                // The router screen shows the message inside RouterConnectionEditor.
                if (message.value.isNotBlank() && screen != "router") Text(message.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
