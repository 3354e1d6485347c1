/*
 * Saves the DNS results that had replies, in the format chosen in settings, and returns the
 * nullable string from the save call.
 */
package com.example.dnsbenchmark

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class StartTestPathSaver(
    private val context: Context,
    private val settings: State<AppSettings>,
    private val results: MutableState<List<DnsResult>>
) {
    suspend operator fun invoke(): String? {
        // Only servers that answered at least once are saved, fastest first
        val active = results.value
            .filter { it.successfulReplies > 0 }
            .sortedBy { it.latency }
        // An empty list is still passed on when no server answered.
        return saveToExternalStorage(context, active, settings.value.saveFormat)
    }
}
