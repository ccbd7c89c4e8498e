package org.meldaren.emassa.ui.screens

import org.meldaren.emassa.network.ChallengeDTO

// Maps a list index to the key of the item at that index.
class SocialItemsKeyLambda(
    private val key: (ChallengeDTO) -> Any,
    private val items: List<ChallengeDTO>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items; Compose requires each returned key to be unique within the
     * list.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
