/*
 * Content-type lambda that ignores its item and always returns null.
 */
package org.meldaren.emassa.ui.screens

internal object FriendRequestsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
