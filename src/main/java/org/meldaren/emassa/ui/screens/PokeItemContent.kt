/*
 * Renders one poke row of a lazy list: invoke takes the poke at the given index and wraps it in a
 * full-width card with 6 dp vertical padding, filled by PokeCardContent built from that poke and
 * the view model.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.network.PokeDTO
import org.meldaren.emassa.viewmodel.SocialViewModel

internal class PokeItemContent(
    private val items: List<PokeDTO>,
    private val vm: SocialViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is not below items.size.
        val poke = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            elevation = 2.dp,
            content = PokeCardContent(poke, vm)
        )
    }
}
