package com.example.dnsbenchmark

data class DnsResult(
    val ip: String,

    val latency: Long,

    val requestsSent: Int,      // сколько запросов отправлено в тесте

    val successfulReplies: Int, // сколько получили корректных ответов

    val error: String?          // null = ОК; строка = сообщение об ошибке
) {
    /**
     * For example, 3 replies to 4 requests gives "3/4". Nothing is divided, so zero requests gives
     * "0/0".
     */
    val stabilityString: String get() = "$successfulReplies/$requestsSent"
}
