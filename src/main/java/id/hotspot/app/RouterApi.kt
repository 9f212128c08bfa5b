/*
 * Connects to a MikroTik RouterOS API port, over TLS when configured, and logs in during
 * construction, so a new instance is ready for commands. command encodes each word with a length
 * prefix and ends the sentence with an empty word. It then reads reply sentences until !done,
 * collecting !re attributes as rows and raising errors for !trap or !fatal. status runs two such
 * commands to read the identity and the hotspot user profile names. All calls share one socket and
 * stream pair, so they must run one at a time; close releases the socket.
 */
package id.hotspot.app

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class RouterApi(config: RouterConfig) : Closeable {
    private val socket: Socket = if (config.tls) SSLSocketFactory.getDefault().createSocket() else Socket()
    private val input: DataInputStream
    private val output: DataOutputStream
    init {
        try {
            // Connecting times out after 10 s and each later read after 15 s, so a silent router
            // raises a timeout instead of hanging.
            socket.connect(InetSocketAddress(config.host, config.port), 10000)
            socket.soTimeout = 15000
            if (socket is SSLSocket) {
                // Verify the router's certificate against its host name.
                val parameters = socket.sslParameters
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                socket.sslParameters = parameters
                socket.startHandshake()
            }
            input = DataInputStream(socket.getInputStream())
            output = DataOutputStream(socket.getOutputStream())
            // A rejected login surfaces as the !trap message thrown by command.
            command("/login", "=name=${config.username}", "=password=${config.password}")
        } catch (error: Exception) {
            // A constructor that throws gives the caller no instance to close, so the socket is
            // closed here.
            socket.close()
            throw error
        }
    }

    private fun writeWord(word: String) {
        val bytes = word.toByteArray(Charsets.UTF_8)
        val length = bytes.size
        // The prefix grows with size. 100 bytes is the single byte 0x64. 300 bytes is the two
        // bytes 0x81 0x2C, where the top bits 10 mark the two-byte form.
        when {
            length < 0x80 -> output.writeByte(length)
            length < 0x4000 -> output.writeShort(0x8000 or length)
            length < 0x200000 -> { output.writeByte((length ushr 16) or 0xC0); output.writeShort(length) }
            else -> output.writeInt(0xE0000000.toInt() or length)
        }
        output.write(bytes)
    }

    private fun readWord(): String {
        val first = input.readUnsignedByte()
        // The first byte's leading bits say how many length bytes follow, mirroring writeWord.
        // 0xF0 means a full four-byte length.
        val length = when {
            first < 0x80 -> first
            first < 0xC0 -> ((first and 0x3F) shl 8) or input.readUnsignedByte()
            first < 0xE0 -> ((first and 0x1F) shl 16) or input.readUnsignedShort()
            first < 0xF0 -> ((first and 0x0F) shl 24) or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
            first == 0xF0 -> input.readInt()
            else -> throw IllegalStateException("Balasan API tidak didukung")
        }
        // Rejects lengths above 1 MiB, and any negative readInt, before the buffer is allocated.
        require(length in 0..1048576) { "Balasan API terlalu besar" }
        return ByteArray(length).also(input::readFully).toString(Charsets.UTF_8)
    }

    fun command(vararg words: String): List<Map<String, String>> {
        words.forEach(::writeWord)
        // The empty word ends the sentence so the router starts processing it.
        writeWord("")
        output.flush()
        val rows = mutableListOf<Map<String, String>>()
        var failure: String? = null
        // Caps the number of reply sentences read; passing the cap ends in the error below.
        repeat(100000) {
            val sentence = mutableListOf<String>()
            while (true) {
                val word = readWord()
                if (word.isEmpty()) break
                sentence += word
            }
            // Attribute words look like =key=value, and the search for the second = starts at
            // index 1. So "=ret=abc" maps ret to abc, and a word with no second = is rejected.
            // Words not starting with = are dropped.
            val map = sentence.drop(1).filter { it.startsWith("=") }.associate {
                val split = it.indexOf('=', 1)
                require(split > 0) { "Balasan API tidak valid" }
                it.substring(1, split) to it.substring(split + 1)
            }
            when (sentence.firstOrNull()) {
                "!re" -> rows += map
                "!done" -> {
                    // A ret attribute in the login reply signals the older challenge login, which
                    // this class does not perform, so it is reported as an unsupported version.
                    if (map.containsKey("ret") && words.firstOrNull() == "/login") throw IllegalStateException("Gunakan RouterOS 6.43 atau lebih baru")
                    failure?.let { throw IllegalStateException(it) }
                    return rows
                }
                "!trap" -> failure = map["message"] ?: "Perintah ditolak router"
                "!fatal" -> throw IllegalStateException(map["message"] ?: "Koneksi ditutup router")
            }
        }
        error("Balasan API melebihi batas")
    }

    fun status(): RouterStatus {
        val identity = command("/system/identity/print").firstOrNull()?.get("name") ?: "MikroTik"
        // .proplist limits each row to the name attribute. Rows lacking it are skipped, and the
        // names are sorted.
        val profiles = command("/ip/hotspot/user/profile/print", "=.proplist=name").mapNotNull { it["name"] }.sorted()
        return RouterStatus(identity, profiles)
    }
    override fun close() = socket.close()
}
