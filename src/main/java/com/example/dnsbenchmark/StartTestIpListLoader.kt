/*
 * On each call, parses the input state's current text into an IP list.
 */
package com.example.dnsbenchmark

import androidx.compose.runtime.MutableState

internal class StartTestIpListLoader(private val inputText: MutableState<String>) {
    suspend operator fun invoke(): List<String> = parseIpList(inputText.value)
}
