/*
 * Reads the picked file's text and parses it into an IP list. It then writes either the list or an
 * error into two Compose states. Every state write is switched to the main dispatcher, while
 * reading and parsing run in the caller's context.
 */
package com.example.dnsbenchmark

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FilePickerLoad(
    private val context: Context,
    private val uri: Uri,
    private val statusMessage: MutableState<String>,
    private val inputText: MutableState<String>
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.Main) { statusMessage.value = "🔄 Чтение файла..." }
            val text = readFileFromUri(context, uri)
            val ips = parseIpList(text)
            withContext(Dispatchers.Main) {
                if (ips.isNotEmpty()) {
                    // Replaces the input with one IP per line, so three parsed IPs become three
                    // lines.
                    inputText.value = ips.joinToString("\n")
                    statusMessage.value = "✅ Загружено ${ips.size} IP"
                } else {
                    statusMessage.value = "❌ Нет корректных IP в файле"
                }
            }
        } catch (e: Exception) {
            // Any exception from reading or parsing ends up here, and the input text is left
            // unchanged.
            withContext(Dispatchers.Main) { statusMessage.value = "❌ Ошибка: ${e.localizedMessage}" }
        }
    }
}
