/*
 * Renders one friend-request row of a lazy list: invoke takes the request at the given index and
 * wraps it in a full-width card with 6 dp vertical padding, filled by FriendRequestCardContent
 * built from that request and the view model.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.network.FriendRequestDTO
import org.meldaren.emassa.viewmodel.SocialViewModel

internal class FriendRequestItemContent(
    private val items: List<FriendRequestDTO>,
    private val vm: SocialViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is not below items.size.
        val req = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            elevation = 2.dp,
            content = FriendRequestCardContent(req, vm)
        )
    }
}
