package com.example.dnsbenchmark

// Maps a list index to the content type of the item at that position
internal class ResultsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the captured items list throws IndexOutOfBoundsException before contentType
     * runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
