/*
 * Keeps member accounts in private shared preferences, one JSON record per account keyed by the
 * normalized email's digest. register validates input and saves a salted PBKDF2 hash with a zero
 * trial start. login finds the record by the same key, rechecks the hash, stamps the trial start
 * on first success and returns a MemberSession.
 */
package id.hotspot.app

import android.content.Context
import android.util.Base64
import android.util.Patterns
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

class LocalMembers(context: Context) {
    private val prefs = context.getSharedPreferences("member_accounts_local_v1", Context.MODE_PRIVATE)
    private fun normalize(email: String) = email.trim().lowercase()
    // Accounts are stored under the hex SHA-256 of the normalized email.
    private fun key(email: String) = MessageDigest.getInstance("SHA-256").digest(normalize(email).toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * Derives a 32-byte key with PBKDF2-HMAC-SHA256 over 120,000 iterations; finally wipes the
     * spec's password copy even if derivation throws.
     */
    private fun hash(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
        finally { spec.clearPassword() }
    }
    fun register(email: String, password: String) {
        val clean = normalize(email)
        require(Patterns.EMAIL_ADDRESS.matcher(clean).matches()) { "Alamat email belum benar." }
        require(password.length >= 8) { "Password minimal 8 karakter." }
        require(!prefs.contains(key(clean))) { "Email sudah terdaftar di HP ini. Silakan login." }
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val record = JSONObject().put("email", clean)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("hash", Base64.encodeToString(hash(password, salt), Base64.NO_WRAP))
            .put("trialStart", 0L)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString(key(clean), record.toString()).commit()) { "Akun gagal disimpan." }
    }
    fun login(email: String, password: String): MemberSession {
        val raw = prefs.getString(key(email), null) ?: error("Email atau password salah.")
        val record = JSONObject(raw)
        val salt = Base64.decode(record.getString("salt"), Base64.NO_WRAP)
        // Constant-time comparison; a wrong password fails with the same message as an unknown
        // email.
        require(MessageDigest.isEqual(hash(password, salt), Base64.decode(record.getString("hash"), Base64.NO_WRAP))) { "Email atau password salah." }
        val now = System.currentTimeMillis()
        // The trial starts on the first successful login.
        val start = record.optLong("trialStart", 0L).takeIf { it != 0L } ?: now
        // Example: stored trialStart 0 gives start = now and started = true, so the stamp is
        // saved; later logins reuse it and get false.
        val started = record.optLong("trialStart", 0L) == 0L
        if (started) check(
            prefs.edit().putString(key(email), record.put("trialStart", start).toString()).commit()
        ) { "Trial gagal diaktifkan." }
        // Trial lasts seven days.
        return MemberSession(record.getString("email"), start + 604_800_000L, started)
    }
}
