/*
 * Builds shared Jetpack Compose pieces for the hotspot screens: gradient home tiles, a brand
 * header, a router-connection prompt and a gradient button. Two brush helpers hold the palettes,
 * and hotspotBrandBrush feeds both the header and the enabled GradientButton, so changing it
 * restyles both. RouterRequired draws its action through GradientButton. None of these functions
 * keeps state; callers pass labels, indices, flags and click handlers.
 */
package id.hotspot.app

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.sharp.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * index selects from two five-entry lists, so it must be 0 to 4; any other value makes
 * gradients[index] throw. For example, index 2 gives the third gradient and the AccountBox icon.
 */
@Composable
fun HomeTile(label: String, index: Int, enabled: Boolean, onClick: () -> Unit) {
    // index picks both the tile's gradient and its icon
    val gradients = listOf(
        listOf(Color(0xFF075DA6), Color(0xFF007F8B)),
        listOf(Color(0xFF167746), Color(0xFF087B79)),
        listOf(Color(0xFF7437C2), Color(0xFF315EB8)),
        listOf(Color(0xFFB95708), Color(0xFFBA334A)),
        listOf(Color(0xFFAD2485), Color(0xFF6B40CE))
    )
    val icons = listOf(
        Icons.Outlined.Settings,
        Icons.Outlined.Add,
        Icons.Outlined.AccountBox,
        Icons.Outlined.List,
        Icons.Outlined.Edit
    )
    Card(onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(18.dp)) {
        // Padding is applied after the background, so the gradient also covers the 20 dp inset
        // around the icons and label.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(gradients[index]))
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icons[index], contentDescription = null, tint = Color.White)
            // weight(1f) gives the label all leftover width, which pushes the arrow icon to the
            // row's end.
            Text(label, color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Icon(Icons.Outlined.KeyboardArrowRight, contentDescription = null, tint = Color.White)
        }
    }
}

/**
 * Emits its title, hint and button with no container of its own, so they are laid out by whatever
 * Column or other layout the caller places it in.
 */
@Composable
fun RouterRequired(onConnect: () -> Unit) {
    Text("Hubungkan MikroTik terlebih dahulu", style = MaterialTheme.typography.titleLarge)
    Text("Buka koneksi router dengan IP lokal atau alamat VPN/API milikmu.")
    GradientButton(onConnect, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Sharp.Lock, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Pilih Router Dahulu", fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Composable only because isSystemInDarkTheme reads the current configuration; it picks a dark or
 * a light three-stop vertical gradient.
 */
@Composable
fun hotspotPageBrush(): Brush = Brush.verticalGradient(
    colors = if (isSystemInDarkTheme()) {
        listOf(Color(0xFF102B2C), Color(0xFF111B24), Color(0xFF101820))
    } else {
        listOf(Color(0xFFE0F5EF), Color(0xFFF1F8FA), Color(0xFFF8FAFC))
    }
)

/**
 * Not composable, so it can be built anywhere, and it uses the same colors in both themes.
 */
fun hotspotBrandBrush(): Brush = Brush.linearGradient(
    listOf(Color(0xFF123C4B), Color(0xFF126354), Color(0xFF087969))
)

@Composable
fun HotspotBrandHeader(subtitle: String) {
    // clip comes before background so the gradient follows the 24 dp rounded corners, and padding
    // comes after so the inset area is painted too.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(hotspotBrandBrush())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Hotspot.id", color = Color.White, style = MaterialTheme.typography.headlineLarge)
        Text(subtitle, color = Color(0xFFD8F5ED), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun GradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Enabled buttons get the brand gradient, while disabled ones get a flat surfaceVariant fill.
    val brush = if (enabled) hotspotBrandBrush() else SolidColor(MaterialTheme.colorScheme.surfaceVariant)
    // Container colors are transparent so the brush drawn by the modifier shows through; the clip
    // uses the same 16 dp shape as the button so the corners match, and heightIn keeps the button
    // at least 52 dp tall.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp)
            .clip(RoundedCornerShape(16.dp)).background(brush),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        content = content
    )
}
