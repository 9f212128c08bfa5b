/*
 * Entry activity that turns on edge-to-edge drawing and hands its whole content to the HotspotApp
 * composable.
 */
package id.hotspot.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { HotspotApp() }
    }
}
