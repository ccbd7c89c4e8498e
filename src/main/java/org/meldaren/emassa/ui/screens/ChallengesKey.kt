package org.meldaren.emassa.ui.screens

import org.meldaren.emassa.network.ChallengeDTO

// Maps a list index to the key of the item at that index.
class ChallengesKey(
    private val key: (ChallengeDTO) -> Any,
    private val items: List<ChallengeDTO>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; Compose requires each returned key to be unique within the
     * list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
