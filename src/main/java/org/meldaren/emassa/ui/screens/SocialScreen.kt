/*
 * Renders the social area as five tabs driven by SocialViewModel: user search, incoming friend
 * requests, friends, pokes and challenges. Every view-model flow is collected into Compose state,
 * so each emission recomposes the screen, and both the tab row and the list follow the selected
 * tab. Each tab's list is built with LazyColumn items over the current snapshot, while helper
 * objects supply keys, content types and row content. Card composables and small click-handler
 * classes turn taps into view-model calls.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.meldaren.emassa.network.ChallengeDTO
import org.meldaren.emassa.network.FriendRequestDTO
import org.meldaren.emassa.network.FriendshipDTO
import org.meldaren.emassa.network.PokeDTO
import org.meldaren.emassa.network.User
import org.meldaren.emassa.viewmodel.SocialViewModel

@Composable
fun SocialScreen(vm: SocialViewModel = viewModel()) {
    val tab = vm.tab.collectAsState()
    val query = vm.query.collectAsState()
    val loading = vm.loading.collectAsState()
    val error = vm.error.collectAsState()
    val results = vm.results.collectAsState()
    val requests = vm.requests.collectAsState()
    val friends = vm.friends.collectAsState()
    val pokes = vm.pokes.collectAsState()
    val challenges = vm.challenges.collectAsState()
    val friendsCount = vm.friendsCount.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        // The tabs are built from Tab.values() in declaration order, so a tab's index equals its
        // enum ordinal; reordering the enum reorders the tabs and keeps selectedTabIndex in step.
        ScrollableTabRow(selectedTabIndex = tab.value.ordinal) {
            SocialViewModel.Tab.values().forEach { t ->
                Tab(selected = t == tab.value, onClick = { vm.setTab(t) }, text = { Text(tabTitle(t)) })
            }
        }
        // The progress bar and error text sit above every tab, so a failure is shown whichever tab
        // is open; a null error shows nothing.
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colors.error, modifier = Modifier.padding(12.dp)) }
        // Only the search tab has a query field, and every keystroke is handed to setQuery.
        if (tab.value == SocialViewModel.Tab.Search) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { vm.setQuery(it) },
                label = { Text("Buscar por nome ou email") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(12.dp)
            )
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // The when covers every tab, and only the open tab's list is emitted.
            when (tab.value) {
                // Search results get no key, so their rows are identified by position and a
                // changed result list rebinds rows by index.
                SocialViewModel.Tab.Search -> items(
                    count = results.value.size,
                    contentType = UsersItemsContentType(NullContentType, results.value)
                ) { UsersItemContent(results.value, vm)(this, it) }
                // Each request's id becomes its key. LazyColumn requires keys to be unique, so two
                // requests with the same id in one list fail at runtime.
                SocialViewModel.Tab.Requests -> items(
                    count = requests.value.size,
                    key = FriendRequestsItemsKey({ (it as FriendRequestDTO).id }, requests.value),
                    contentType = FriendRequestsContentType(FriendRequestsNullContentType, requests.value)
                ) { FriendRequestItemContent(requests.value, vm)(this, it) }
                // The rank is the position in the list.
                SocialViewModel.Tab.Friends -> items(
                    count = friends.value.size,
                    key = FriendshipsIndexedKey({ _, f -> (f as FriendshipDTO).id }, friends.value),
                    contentType = FriendshipsIndexedNullContentType(friends.value)
                ) { FriendshipItemContent(friends.value, vm, friendsCount)(this, it) }
                // Pokes are keyed by id as well, so a poke keeps its row state when the list
                // around it changes.
                SocialViewModel.Tab.Pokes -> items(
                    count = pokes.value.size,
                    key = PokesKey({ (it as PokeDTO).id }, pokes.value),
                    contentType = PokesContentType(PokesNullContentType, pokes.value)
                ) { PokeItemContent(pokes.value, vm)(this, it) }
                SocialViewModel.Tab.Challenges -> items(
                    count = challenges.value.size,
                    key = ChallengesKey({ it.id }, challenges.value),
                    contentType = ChallengesContentType(NullContentType, challenges.value)
                ) { ChallengeItemContent(challenges.value, vm)(this, it) }
            }
        }
    }
}

/**
 * when is used as an expression here, so a new Tab value won't compile until it gets a title.
 */
private fun tabTitle(t: SocialViewModel.Tab) = when (t) {
    SocialViewModel.Tab.Search -> "Buscar"
    SocialViewModel.Tab.Requests -> "Pedidos"
    SocialViewModel.Tab.Friends -> "Amigos"
    SocialViewModel.Tab.Pokes -> "Cutucadas"
    SocialViewModel.Tab.Challenges -> "Desafios"
}

@Composable
fun UserSearchCard(user: User, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), elevation = 2.dp) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A null name or e-mail is shown as an empty line, not as the text "null".
                Text(user.name ?: "", fontWeight = FontWeight.Bold)
                Text(user.email ?: "", style = MaterialTheme.typography.caption)
            }
            Button(onClick = onClick) { Text("Adicionar") }
        }
    }
}

/** Sends a friend request to the user of the search card. */
internal class UserSearchClick(private val user: User, private val vm: SocialViewModel) : () -> Unit {
    override fun invoke() {
        // A user without an id gets no request, and the click does nothing.
        user.id?.let { vm.sendFriendRequest(it) }
    }
}

/**
 * Returns the card body as a composable lambda instead of drawing it. Aceitar passes true and
 * Recusar passes false for the same request id.
 */
fun FriendRequestCardContent(req: FriendRequestDTO, vm: SocialViewModel): @Composable () -> Unit = {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(req.sender?.name ?: "", fontWeight = FontWeight.Bold)
            Text("quer ser seu amigo", style = MaterialTheme.typography.caption)
        }
        Button(onClick = { vm.respondFriendRequest(req.id, true) }) { Text("Aceitar") }
        OutlinedButton(onClick = { vm.respondFriendRequest(req.id, false) }, modifier = Modifier.padding(start = 8.dp)) { Text("Recusar") }
    }
}

@Composable
fun UserProfileCard(
    f: FriendshipDTO,
    friendsCount: Int,
    rank: Int,
    onClickCard: () -> Unit,
    onPoke: () -> Unit,
    onChallenge: () -> Unit
) {
    // clickable follows the padding, so the 6.dp vertical margin outside the card isn't part of
    // the touch area.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onClickCard), elevation = 2.dp) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Rank comes before the friend count, so rank 2 of 5 friends reads "2/5".
            Text("$rank/$friendsCount", fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(f.friend?.name ?: "", fontWeight = FontWeight.Bold)
                Text(f.friend?.email ?: "", style = MaterialTheme.typography.caption)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton(onClick = onPoke) { Text("Cutucar") }
                OutlinedButton(onClick = onChallenge) { Text("Desafiar") }
            }
        }
    }
}

/**
 * This click handler has an empty body; given as onClickCard, it leaves the card clickable with no
 * effect.
 */
internal object ProfileNoOp : () -> Unit {
    override fun invoke() {}
}

/** Pokes the friend of the card. */
internal class PokeFriendClick(private val f: FriendshipDTO, private val vm: SocialViewModel) : () -> Unit {
    /**
     * The target is the friendship's friend_id, not the nested friend object, so a null friend
     * object doesn't stop the poke.
     */
    override fun invoke() = vm.sendPoke(f.friend_id)
}

/** Challenges the friend of the card. */
internal class ChallengeFriendClick(private val f: FriendshipDTO, private val vm: SocialViewModel) : () -> Unit {
    /**
     * Like PokeFriendClick, this targets friend_id.
     */
    override fun invoke() = vm.createChallenge(f.friend_id)
}

fun PokeCardContent(poke: PokeDTO, vm: SocialViewModel): @Composable () -> Unit = {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("${poke.sender?.name ?: ""} cutucou você", fontWeight = FontWeight.Bold)
            // The message line appears only when the poke has one.
            poke.message?.let { Text(it) }
        }
        // A null read_at marks an unread poke, which gets the mark-as-read button; once read_at is
        // set, the card shows Lida instead.
        if (poke.read_at == null) {
            OutlinedButton(onClick = { vm.markPokeRead(poke.id) }) { Text("Marcar como lida") }
        } else {
            Text("Lida", style = MaterialTheme.typography.caption)
        }
    }
}

@Composable
fun ChallengeCardContent(dto: ChallengeDTO, vm: SocialViewModel) {
    // The signed-in user's e-mail tells which side of the challenge is the other user.
    val myEmail = LocalContext.current.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
        .getString("user_email", null)
    // Sides are matched by e-mail. If no e-mail is stored and the creator has none, null equals
    // null and the challenge is treated as created by this user.
    val iCreated = dto.creator?.email == myEmail
    // other is the opponent when this user created the challenge and the creator otherwise; the
    // label below reads Contra or De to match.
    val other = if (iCreated) dto.opponent else dto.creator
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Desafio: ${dto.type}", fontWeight = FontWeight.Bold)
        Text("Meta: ${dto.target_value}")
        Text("Status: ${dto.status}")
        Text("${if (iCreated) "Contra" else "De"}: ${other?.name ?: ""}")
        // Only a pending challenge received from someone else can be answered, while its creator
        // sees just the status.
        if (dto.status == "pending" && !iCreated) {
            Row(modifier = Modifier.padding(top = 8.dp)) {
                Button(onClick = { vm.respondChallenge(dto.id, true) }) { Text("Aceitar") }
                OutlinedButton(onClick = { vm.respondChallenge(dto.id, false) }, modifier = Modifier.padding(start = 8.dp)) { Text("Recusar") }
            }
        }
    }
}
