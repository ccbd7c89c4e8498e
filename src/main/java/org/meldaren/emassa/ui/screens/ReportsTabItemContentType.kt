package org.meldaren.emassa.ui.screens

/**
 * Content type provider for report items.
 */
class ReportsTabItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key provider, and a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
