/*
 * On each call, writes the completed/total pair fixed at construction into the progress state.
 */
package com.example.dnsbenchmark

import androidx.compose.runtime.MutableState

internal class StartTestProgressUpdater(
    private val completed: Int,
    private val total: Int,
    private val progress: MutableState<Pair<Int, Int>>
) {
    suspend operator fun invoke() {
        progress.value = completed to total
    }
}
