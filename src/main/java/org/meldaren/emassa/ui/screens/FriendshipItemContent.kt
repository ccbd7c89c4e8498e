/*
 * Renders one friendship row: invoke takes the friendship at the given index and a one-based rank,
 * and passes them to UserProfileCard with a no-op card click and poke and challenge handlers bound
 * to the view model.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import org.meldaren.emassa.network.FriendshipDTO
import org.meldaren.emassa.viewmodel.SocialViewModel

internal class FriendshipItemContent(
    private val items: List<FriendshipDTO>,
    private val vm: SocialViewModel,
    private val friendsCountDelegate: State<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        // Reading the State during composition makes this item recompose when the count changes.
        val friendsCount by friendsCountDelegate
        // Index 0 shows rank 1.
        val rank = index + 1
        UserProfileCard(
            f = f,
            friendsCount = friendsCount,
            rank = rank,
            onClickCard = ProfileNoOp,
            onPoke = PokeFriendClick(f, vm),
            onChallenge = ChallengeFriendClick(f, vm)
        )
    }
}
