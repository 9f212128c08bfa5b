package id.hotspot.app

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterRulesTest {
    /**
     * Port 0 lets the system pick a free port, and config has to be built after this line because
     * it reads router.port().
     */
    private val router = MikrotikStandIn(0, "Kantor", "admin", "secret")
    private val config = RouterConfig("127.0.0.1", router.port(), "admin", "secret")

    @After fun stopRouter() = router.close()

    @Test fun trapFailsTheCommandAndKeepsTheConnectionInStep() {
        RouterApi(config).use { api ->
            val trap = assertThrows(IllegalStateException::class.java) { api.command("/ip/hotspot/user/add", "=name=A1", "=profile=Siang") }
            assertEquals("input does not match any value of profile", trap.message)
            assertEquals(RouterStatus("Kantor", listOf("default")), api.status())
        }
        val login = assertThrows(IllegalStateException::class.java) { RouterApi(config.copy(password = "salah")) }
        assertEquals("invalid user name or password (6)", login.message)
    }

    @Test fun fatalEndsTheSession() {
        RouterApi(config).use { api ->
            val fatal = assertThrows(IllegalStateException::class.java) { api.command("/quit") }
            assertEquals("session terminated on request", fatal.message)
        }
    }

    /**
     * Rows are matched by name: A1 with uptime 0s becomes created and unused, A2 with 1m30s
     * becomes created and used, and A3 has no row, so it stays pending. The second call, on a
     * fresh load given only A1's row, still returns A2 as used, so the first result was stored.
     */
    @Test fun reconcileMarksCreatedAndUsedRecordsAndKeepsThem() {
        val ledger = VoucherLedger.load(ApplicationProvider.getApplicationContext(), "budi@example.com")
        ledger.save(listOf(VoucherRecord("A1", "Toko", "default", 5000), VoucherRecord("A2", "Toko", "default", 5000), VoucherRecord("A3", "Toko", "default", 5000)))
        val rows = listOf(mapOf("name" to "A1", "uptime" to "0s"), mapOf("name" to "A2", "uptime" to "1m30s"))
        val expected = listOf(
            VoucherRecord("A1", "Toko", "default", 5000, "created", false),
            VoucherRecord("A2", "Toko", "default", 5000, "created", true),
            VoucherRecord("A3", "Toko", "default", 5000, "pending", false)
        )
        assertEquals(expected, ledger.reconcile(rows))
        // Used stays used once the router has removed the user.
        assertEquals(expected, VoucherLedger.load(ApplicationProvider.getApplicationContext(), "budi@example.com").reconcile(rows.take(1)))
    }
}
