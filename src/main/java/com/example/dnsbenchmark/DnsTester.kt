/*
 * Measures how fast DNS servers answer by sending UDP queries to port 53 and timing the replies.
 * testSingleServer resolves one address, sends pingCount queries over a single socket, and
 * averages the latency of the replies whose ID matches. It folds every failure into a DnsResult
 * whose latency is Long.MAX_VALUE. testMultipleServersParallel runs testSingleServer for each
 * address at the same time, limited by a semaphore, and reports progress as each server finishes.
 */
package com.example.dnsbenchmark

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

// A DNS query after its 2-byte ID: standard query, recursion desired, one question for
// example.com, type A, class IN.
private val DNS_QUERY_BODY: ByteArray =
    byteArrayOf(0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00) +
        byteArrayOf(7) + "example".toByteArray() + byteArrayOf(3) + "com".toByteArray() + byteArrayOf(0) +
        byteArrayOf(0x00, 0x01, 0x00, 0x01)

class DnsTester {

    suspend fun testSingleServer(
        ip: String,
        pingCount: Int = 3,
        timeoutMs: Int = 400,
        delayBetweenPings: Int = 25
    ): DnsResult = withContext(Dispatchers.IO) {
        try {
            // If the lookup exceeds timeoutMs, the result has zero successes and the highest
            // possible latency, and no socket is opened.
            val serverAddr = withTimeoutOrNull(timeoutMs.toLong()) {
                withContext(Dispatchers.IO) {
                    InetAddress.getByName(ip)
                }
            } ?: return@withContext DnsResult(
                ip,
                Long.MAX_VALUE,
                pingCount,
                0,
                "Host resolve timeout"
            )

            var totalLatency = 0L
            var successCount = 0
            var lastError: String? = null

            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                // The buffer size is only a request, so a refusal is ignored and the test
                // continues.
                try { socket.setReceiveBufferSize(65536) } catch (e: Exception) {}

                for (i in 0 until pingCount) {
                    if (!isActive) break
                    try {
                        // A fresh random two-byte ID per query lets the receive loop tell this
                        // reply apart from late replies to earlier pings.
                        val b1 = (Random.nextInt(256)).toByte()
                        val b2 = (Random.nextInt(256)).toByte()
                        val query = byteArrayOf(b1, b2) + DNS_QUERY_BODY
                        
                        val pkt = DatagramPacket(query, query.size, serverAddr, 53)
                        val resBuf = ByteArray(512)
                        val resPkt = DatagramPacket(resBuf, resBuf.size)
                        
                        // t1 is taken before send, so the measured latency includes the send call.
                        val t1 = System.currentTimeMillis()
                        socket.send(pkt)
                        
                        val sendTime = System.currentTimeMillis()
                        var gotResponse = false
                        // Skip replies whose transaction ID does not match this query
                        while (!gotResponse) {
                            val elapsed = System.currentTimeMillis() - sendTime
                            val remaining = timeoutMs - elapsed
                            if (remaining <= 0) throw SocketTimeoutException("Timeout")
                            // Each receive waits only for what is left of the overall budget, so
                            // stale replies never extend the wait. For example, with timeoutMs 400
                            // and a stale reply at 150 ms, the next receive waits 250 ms.
                            socket.soTimeout = remaining.toInt()
                            
                            socket.receive(resPkt)
                            if (resBuf[0] == b1 && resBuf[1] == b2) {
                                gotResponse = true
                            }
                        }
                        val t2 = System.currentTimeMillis()
                        
                        totalLatency += (t2 - t1)
                        successCount++
                    } catch (e: Exception) {
                        // A failed ping only records its message, and the loop moves on to the
                        // next ping.
                        lastError = e.localizedMessage ?: "Timeout"
                    }
                    // No pause is added after the last ping.
                    if (i < pingCount - 1 && delayBetweenPings > 0) {
                        delay(delayBetweenPings.toLong())
                    }
                }
            }

            // Integer division truncates: replies of 10, 11 and 13 ms give 34 / 3 = 11.
            val avgLatency = if (successCount > 0) totalLatency / successCount else Long.MAX_VALUE
            DnsResult(
                ip,
                avgLatency,
                pingCount,
                successCount,
                if (successCount == 0) lastError ?: "No replies" else null
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the caller's cancel stops the test instead of being
            // reported as a host error.
            throw e
        } catch (e: Exception) {
            DnsResult(
                ip,
                Long.MAX_VALUE,
                pingCount,
                0,
                e.localizedMessage ?: "Host error"
            )
        }
    }

    suspend fun testMultipleServersParallel(
        ips: List<String>,
        pingCount: Int = 3,
        timeoutMs: Int = 400,
        delayBetweenPings: Int = 25,
        maxConcurrent: Int = 30,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): List<DnsResult> = withContext(Dispatchers.IO) {
        val semaphore = Semaphore(maxConcurrent)
        var completedCount = 0
        
        val deferredResults = ips.map { ip ->
            async {
                semaphore.acquire()
                try {
                    val result = testSingleServer(ip, pingCount, timeoutMs, delayBetweenPings)
                    // The async blocks run on IO threads in parallel, so the counter increment is
                    // locked to keep each completed count distinct.
                    val completed = synchronized(semaphore) {
                        ++completedCount
                    }
                    // onProgress is called on whichever worker thread finished, not on the
                    // caller's thread.
                    onProgress(completed, ips.size)
                    result
                } finally {
                    // Releasing in finally frees the permit even when the test throws or is
                    // cancelled.
                    semaphore.release()
                }
            }
        }
        
        // awaitAll returns results in the same order as ips, whatever order the servers finished
        // in.
        return@withContext deferredResults.awaitAll()
    }
}
