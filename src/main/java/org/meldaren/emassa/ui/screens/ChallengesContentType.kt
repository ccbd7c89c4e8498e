package org.meldaren.emassa.ui.screens

import org.meldaren.emassa.network.ChallengeDTO

// Maps a list index to the content type of the item at that index.
class ChallengesContentType(
    private val contentType: (ChallengeDTO) -> Any?,
    private val items: List<ChallengeDTO>,
) : (Int) -> Any? {
    /**
     * Items returning the same content type can reuse each other's composition; null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
