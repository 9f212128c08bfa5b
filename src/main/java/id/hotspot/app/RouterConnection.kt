/*
 * Renders a Compose login form for a router, editing a RouterConfig only through onChange and
 * starting a connection test through onTest. The address text lives in local saveable state and is
 * parsed with RouterAddress.parse on every recomposition, using the config's TLS flag. That parse
 * result drives the field's error state, its helper text and whether Login is enabled. Parsed host
 * and port are written back to the config on each edit, on each TLS toggle and from a launched
 * effect. The caller owns config and must pass the updated value back for edits to appear.
 */
package id.hotspot.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun RouterConnectionEditor(
    config: RouterConfig,
    status: RouterStatus?,
    busy: Boolean,
    message: String,
    onChange: (RouterConfig) -> Unit,
    onTest: () -> Unit
) {
    // The text is built from config only when no saved value exists, so later config changes from
    // the caller do not rewrite it; hosts containing a colon are bracketed, so host fe80::1 with
    // port 8728 becomes [fe80::1]:8728.
    var address by rememberSaveable {
        mutableStateOf(
            if (config.host.isBlank()) {
                ""
            } else if (config.host.contains(':')) {
                "[${config.host}]:${config.port}"
            } else {
                "${config.host}:${config.port}"
            }
        )
    }
    // Any exception from parsing becomes a failure result, and its message is shown as the field's
    // helper text.
    val parsedAddress = runCatching { RouterAddress.parse(address, config.tls) }
    val endpoint = parsedAddress.getOrNull()
    // Keep the stored host and port in sync with the parsed address text.
    LaunchedEffect(endpoint?.host, endpoint?.port) {
        // Calling onChange only on a mismatch keeps the effect from writing identical values again
        // after the caller has already stored them.
        if (endpoint != null && (config.host != endpoint.host || config.port != endpoint.port)) {
            onChange(config.copy(host = endpoint.host, port = endpoint.port))
        }
    }
    Surface(shape = RoundedCornerShape(24.dp), tonalElevation = 2.dp) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Login MikroTik", style = MaterialTheme.typography.titleLarge)
            Text("Gunakan IP lokal saat satu jaringan, atau hostname remote API dari layanan VPN.")
            // Each edit stores the raw text and pushes the parsed host and port into config, or a
            // blank host and port 0 when parsing fails, so a stale endpoint is never kept.
            OutlinedTextField(
                value = address,
                onValueChange = {
                    address = it
                    val typed = runCatching { RouterAddress.parse(it, config.tls) }.getOrNull()
                    onChange(config.copy(host = typed?.host ?: "", port = typed?.port ?: 0))
                },
                label = { Text("IP / hostname") },
                placeholder = { Text("192.168.88.1 atau router.vpn.example") },
                isError = address.isNotBlank() && parsedAddress.isFailure,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                supportingText = {
                    Text(
                        if (address.isBlank() || parsedAddress.isSuccess) {
                            "Contoh lokal: 192.168.88.1 · Tanpa port: ${if (config.tls) "8729" else "8728"}"
                        } else {
                            // Falls back to empty text when the exception carries no message.
                            parsedAddress.exceptionOrNull()?.message.orEmpty()
                        }
                    )
                }
            )
            OutlinedTextField(
                value = config.username,
                onValueChange = { onChange(config.copy(username = it)) },
                label = { Text("Username MikroTik") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true
            )
            OutlinedTextField(
                value = config.password,
                onValueChange = { onChange(config.copy(password = it)) },
                label = { Text("Password MikroTik") },
                isError = false,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true
            )
            Row(verticalAlignment = Alignment.Top) {
                // Toggling reparses the current text with the new flag, since the parsed port may
                // depend on it; the helper text names 8729 with TLS and 8728 without.
                Checkbox(
                    checked = config.tls,
                    onCheckedChange = {
                        val reparsed = runCatching { RouterAddress.parse(address, it) }.getOrNull()
                        onChange(config.copy(host = reparsed?.host ?: "", port = reparsed?.port ?: 0, tls = it))
                    },
                    enabled = !busy
                )
                Text(
                    "API-SSL (sertifikat tepercaya)",
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
            Text(
                "API biasa tidak mengenkripsi koneksi. Gunakan pada jaringan lokal tepercaya " +
                    "atau VPN; untuk akses internet gunakan API-SSL. Password hanya disimpan " +
                    "selama aplikasi terbuka.",
                style = MaterialTheme.typography.bodySmall
            )
            // Login requires a successful parse whose host and port already match the stored
            // config, plus a non-blank username; the password may be empty.
            GradientButton(
                onClick = onTest,
                enabled = !busy && parsedAddress.isSuccess &&
                    config.host == endpoint?.host &&
                    config.port == endpoint?.port &&
                    config.username.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (busy) "Login…" else "Login") }
            if (message.isNotBlank()) Text(message)
            // Appears only when a status is supplied, showing the router identity and the number
            // of hotspot profiles it returned.
            status?.let {
                Text("Router: ${it.identity}\n${it.profiles.size} profil hotspot ditemukan")
            }
        }
    }
}
