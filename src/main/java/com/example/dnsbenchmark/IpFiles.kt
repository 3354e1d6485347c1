/*
 * Converts between IP lists and files. parseIpList filters pasted or imported text down to unique
 * dotted IPv4 strings, readFileFromUri reads a picked document as text, and saveToExternalStorage
 * writes results as TXT or CSV under a timestamped name.
 */
package com.example.dnsbenchmark

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * IPv4 addresses, one a line: surrounding spaces and blank lines are ignored, any other line is
 * skipped, each octet must be 0-255. Duplicates are dropped and the first order is kept.
 */
fun parseIpList(text: String): List<String> = text.lines()
    .map { it.trim() }
    .filter { line ->
        val octets = line.split('.')
        // Octets must be one to three digits, so "+1", an inner space and the empty octet of
        // "1..2.3" fail before toInt, which therefore cannot throw. "256" fails the range check.
        octets.size == 4 && octets.all { o -> o.length in 1..3 && o.all { it in '0'..'9' } && o.toInt() <= 255 }
    }
    .distinct()

/**
 * A null stream from the resolver becomes FileNotFoundException, so callers handle failure through
 * one exception.
 */
fun readFileFromUri(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        ?: throw FileNotFoundException(uri.toString())

/**
 * Writes a new file into the app's external files folder and returns its absolute path, or null
 * when writing fails. TXT holds one IP a line, as the import reads it back.
 */
fun saveToExternalStorage(context: Context, results: List<DnsResult>, format: SaveFormat): String? = try {
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
    val file = File(context.getExternalFilesDir(null) ?: return null, "dns_servers_$stamp.${format.name.lowercase()}")
    file.writeText(
        when (format) {
            SaveFormat.TXT -> results.joinToString("\n") { it.ip }
            SaveFormat.CSV -> "ip,latency_ms,stability\n" +
                results.joinToString("\n") { "${it.ip},${it.latency},${it.stabilityString}" }
        }
    )
    file.absolutePath
} catch (e: Exception) {
    null
}
