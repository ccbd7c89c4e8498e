/*
 * Turns an index-and-item key lambda into an index-based one by reading items[index].
 */
package org.meldaren.emassa.ui.screens

internal class FriendshipsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
