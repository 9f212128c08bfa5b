/*
 * Drives MainActivity's voucher template screen through a Compose test rule. Every test enters the
 * workspace and opens the template screen first, acts through visible labels, and checks both the
 * on-screen messages and what VoucherTemplate.load reads back from storage. Logo picks go through
 * the Android content picker, and the test supplies the picker's result itself with Robolectric's
 * activity shadow. Until the template is saved, logo, removal and reset changes are expected to
 * reach only the preview.
 */
package id.hotspot.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplateJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openTemplate() {
        rule.enterWorkspace()
        rule.click("Template Voucher")
    }

    /**
     * The click must have started an ACTION_GET_CONTENT request for a result, and the test answers
     * it with RESULT_OK and a file URI. The relative paths passed in resolve against the test's
     * working directory, so they are made absolute first.
     */
    private fun pickLogo(file: File) {
        rule.click("Upload Logo")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    @Test fun editedTemplateIsSavedAndStays() {
        rule.type("Nama / teks logo hotspot", "Warung Net")
        rule.type("Warna harga Rp5.000", "#123456")
        rule.click("Simpan template")
        rule.onNodeWithText("Template berhasil disimpan di HP ini.").assertExists()
        rule.click("Menu utama")
        rule.click("Template Voucher")
        rule.onNodeWithText("Warung Net").assertExists()
        rule.onNodeWithText("#123456").assertExists()
    }

    @Test fun invalidColourBlocksSaving() {
        // "#12345" has only five hex digits. The refusal must leave storage untouched, so a load
        // still equals a default VoucherTemplate().
        rule.type("Warna harga Rp3.000", "#12345")
        rule.click("Simpan template")
        rule.onNodeWithText("Periksa kolom yang belum benar.").assertExists()
        assertEquals(VoucherTemplate(), VoucherTemplate.load(rule.activity))
    }

    @Test fun logoIsImportedSavedForThePdfRemovedAndDefaultsRestored() {
        pickLogo(File("src/main/res/drawable/ic_hotspot.png"))
        rule.waitText("Logo siap. Tekan Simpan template untuk menerapkannya.")
        rule.click("Simpan template")
        val saved = VoucherTemplate.load(rule.activity)
        // The file named by the saved logoFile must hold exactly the picked image's bytes, and a
        // one-code PDF built from the saved template must be non-empty.
        assertTrue(VoucherLogo.file(rule.activity, saved.logoFile)!!.readBytes().contentEquals(File("src/main/res/drawable/ic_hotspot.png").readBytes()))
        assertTrue(VoucherPdf.create(rule.activity, saved, listOf("WA-1"), 5000, "Pagi", "3 Jam").length() > 0)

        rule.click("Hapus Logo")
        rule.onNodeWithText("Logo dihapus dari pratinjau. Tekan Simpan template untuk menerapkannya.").assertExists()
        rule.onNodeWithText("Upload Logo").assertExists()
        rule.type("Nama / teks logo hotspot", "Warung Net")
        rule.click("Kembalikan ke contoh awal")
        rule.onNodeWithText("Isi awal dipulihkan. Tekan Simpan untuk menerapkannya.").assertExists()
        // Restoring the defaults replaces the typed name in the form with the default
        // "Hotspot.id".
        rule.onNodeWithText("Hotspot.id").assertExists()
    }

    @Test fun aFileThatIsNoImageIsRefused() {
        pickLogo(File("README.md"))
        rule.waitText("Logo gagal dipilih: Gunakan logo PNG, JPG, atau WebP.")
        assertEquals("", VoucherTemplate.load(rule.activity).logoFile)
    }
}
