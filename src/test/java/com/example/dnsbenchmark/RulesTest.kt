/*
 * Checks the rules behind the UI without drawing it: IP parsing, result ordering, CSV layout, the
 * tester's result for a silent server, and settings fallbacks. The Robolectric application serves
 * as the Context.
 */
package com.example.dnsbenchmark

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun parseIpListKeepsValidAddressesOnceInOrder() {
        val text = " 10.0.0.1 \n\n256.1.1.1\n255.255.255.255\n1.2.3\n1.2.3.4.5\na.b.c.d\n1..2.3\n+1.2.3.4\n10.0.0.1\n0.0.0.0"
        assertEquals(listOf("10.0.0.1", "255.255.255.255", "0.0.0.0"), parseIpList(text))
    }

    @Test fun resultsOrderByLatencyOrByStability() {
        val slow = DnsResult("a", 50, 3, 3, null)
        val shaky = DnsResult("b", 10, 3, 2, null)
        val fast = DnsResult("c", 20, 3, 3, null)
        val dead = DnsResult("d", Long.MAX_VALUE, 3, 0, "Timeout")
        val all = listOf(slow, shaky, fast, dead)
        assertEquals(listOf(shaky, fast, slow), listedResults(all, byStability = false, showAll = false))
        // By stability, fast and slow (3/3) come before shaky (2/3) and dead (0/3), and within 3/3
        // the lower latency wins. showAll keeps dead in the list.
        assertEquals(listOf(fast, slow, shaky, dead), listedResults(all, byStability = true, showAll = true))
    }

    @Test fun csvHasHeaderAndRowPerServer() {
        val path = saveToExternalStorage(context, listOf(DnsResult("127.0.0.1", 12, 3, 2, null)), SaveFormat.CSV)
        assertEquals("ip,latency_ms,stability\n127.0.0.1,12,2/3", File(path!!).readText())
    }

    @Test fun serverWithoutResponderFails() = runBlocking {
        val result = DnsTester().testSingleServer("127.0.0.2", pingCount = 2, timeoutMs = 100)
        assertEquals(0, result.successfulReplies)
        assertEquals(Long.MAX_VALUE, result.latency)
        assertNotNull(result.error)
    }

    @Test fun missingOrUnknownSettingsGiveDefaults() {
        assertEquals(AppSettings(), SettingsManager(context).loadSettings())
        // commit writes synchronously, so the next load sees the unknown theme name.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("theme", "PURPLE").commit()
        assertEquals(AppSettings(), SettingsManager(context).loadSettings())
    }
}
