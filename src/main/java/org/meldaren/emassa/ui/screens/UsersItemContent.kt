/*
 * Renders one user search result: invoke takes the user at the given index and passes it to
 * UserSearchCard with a click handler built from that user and the view model.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.meldaren.emassa.network.User
import org.meldaren.emassa.viewmodel.SocialViewModel

internal class UsersItemContent(
    private val items: List<User>,
    private val vm: SocialViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        UserSearchCard(user, UserSearchClick(user, vm))
    }
}
