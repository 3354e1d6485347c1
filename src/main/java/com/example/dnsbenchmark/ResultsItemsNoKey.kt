package com.example.dnsbenchmark

// Default per-item lambda for list items: yields no value for any item
internal object ResultsItemsNoKey : (Any?) -> Nothing? {
    /**
     * A single shared instance. With the Nothing? return type, null is the only possible value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
