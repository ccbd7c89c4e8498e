package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.network.ChallengeDTO
import org.meldaren.emassa.viewmodel.SocialViewModel

// Renders one challenge of the social list as a card.
class ChallengeItemContent(
    private val items: List<ChallengeDTO>,
    private val vm: SocialViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must hold at least as many items as the
        // count it is used with.
        val dto = items[index]
        // The 6dp vertical padding puts a gap between adjacent cards.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            elevation = 2.dp,
        ) {
            ChallengeCardContent(dto, vm)
        }
    }
}
