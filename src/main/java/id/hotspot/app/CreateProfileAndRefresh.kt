/*
 * Creates a package profile on the router, then updates the screen's Compose states from the
 * result. The router write and the local save run in saveProfileToRouter, which sets an
 * AtomicBoolean once the router write finishes. On success the profile replaces any same-named
 * entry, its name joins the status and it is selected. On failure, that flag picks the message.
 */
package id.hotspot.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createProfileAndRefresh(
    context: Context,
    created: PackageProfile,
    scopeKey: String,
    config: MutableState<RouterConfig>,
    packages: MutableState<List<PackageProfile>>,
    currentStatus: RouterStatus,
    status: MutableState<RouterStatus?>,
    profileName: MutableState<String>,
    price: MutableState<String>,
    timeLimit: MutableState<String>,
    result: MutableState<List<String>>,
    addProfile: MutableState<Boolean>,
    notice: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Stays false if the router command throws, so true alongside a failed response means only the
    // local save failed.
    val savedToRouter = AtomicBoolean()
    // Router and storage work runs on the IO dispatcher, off the calling coroutine's thread.
    val response = withContext(Dispatchers.IO) {
        saveProfileToRouter(
            context,
            created,
            scopeKey,
            config,
            savedToRouter,
            packages
        )
    }
    if (response.isSuccess) {
        // Drops any entry with the same name, so the list keeps one profile per name, with the new
        // one last.
        val others = packages.value.filter { it.name != created.name }
        packages.value = others + created
        // distinct() keeps the name listed once if the profile already existed on the router.
        status.value = currentStatus.copy(
            profiles = (currentStatus.profiles + created.name).distinct().sorted()
        )
        selectProfile(
            profileName,
            packages,
            price,
            timeLimit,
            result,
            created.name
        )
        addProfile.value = false
        notice.value = "Profil ${created.name} berhasil dibuat di MikroTik."
    }
    // exceptionOrNull is null on success, so this block runs only when the save failed.
    response.exceptionOrNull()?.let { error ->
        if (savedToRouter.get()) {
            // The router already holds the profile, so its name still joins the status and the
            // dialog closes.
            status.value = currentStatus.copy(
                profiles = (currentStatus.profiles + created.name).distinct().sorted()
            )
            message.value =
                "Profil sudah dibuat, tetapi harga/durasi belum tersimpan di HP. Isi manual saat generate. ${error.message}"
            addProfile.value = false
        } else {
            // The dialog stays open because whether the router saved the profile is unknown.
            message.value =
                "Belum dapat memastikan profil tersimpan: ${error.message}. Tekan Perbarui sebelum mencoba lagi."
        }
    }
    // Cleared on success and on both failure branches.
    busy.value = false
}
