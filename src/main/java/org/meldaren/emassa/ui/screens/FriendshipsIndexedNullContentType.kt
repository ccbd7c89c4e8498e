/*
 * Gives a null content type for each index, though items[index] still throws when the index is out
 * of range.
 */
package org.meldaren.emassa.ui.screens

internal class FriendshipsIndexedNullContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
