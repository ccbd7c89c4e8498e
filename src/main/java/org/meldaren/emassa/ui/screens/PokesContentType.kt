/*
 * Turns an item-based content-type lambda into an index-based one by reading items[index].
 */
package org.meldaren.emassa.ui.screens

internal class PokesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
