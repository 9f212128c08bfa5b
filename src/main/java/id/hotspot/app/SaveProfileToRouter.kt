/*
 * Sends a package profile to the router, then saves the package list locally under scopeKey; a
 * thrown exception from either step becomes a failed Result.
 */
package id.hotspot.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

suspend fun saveProfileToRouter(
    context: Context,
    profile: PackageProfile,
    scopeKey: String,
    config: MutableState<RouterConfig>,
    savedToRouter: AtomicBoolean,
    packages: MutableState<List<PackageProfile>>
): Result<Unit> = runCatching {
    RouterApi(config.value).use { api ->
        api.command(*profileApiWords(profile))
        // Lets the caller tell a router failure from a local save failure
        savedToRouter.set(true)
    }
    // Dropping same-named entries keeps one profile per name, and the new profile is appended
    // last.
    val others = packages.value.filter { it.name != profile.name }
    PackageStore.save(
        context,
        others + profile,
        scopeKey
    )
}
