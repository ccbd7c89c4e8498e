/*
 * Holds the social screen's state as StateFlows and fills it through SocialRepository calls
 * launched in viewModelScope. Choosing a tab stores it and starts the matching load. Each load
 * fills its own list on success and writes the failure message to the shared error flow. All loads
 * and searches share one loading flag and one error slot, so overlapping operations overwrite each
 * other's values. Actions that change server data call the repository and then reload the affected
 * list, whether or not the call succeeded.
 */
package org.meldaren.emassa.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.meldaren.emassa.network.ChallengeDTO
import org.meldaren.emassa.network.FriendRequestDTO
import org.meldaren.emassa.network.FriendshipDTO
import org.meldaren.emassa.network.PokeDTO
import org.meldaren.emassa.network.User
import org.meldaren.emassa.repository.SocialRepository

class SocialViewModel(app: Application) : AndroidViewModel(app) {

    enum class Tab { Search, Requests, Friends, Pokes, Challenges }

    private val repo = SocialRepository(app.applicationContext)

    /**
     * Starts on Search, the one tab whose selection loads nothing.
     */
    private val _tab = MutableStateFlow(Tab.Search)
    val tab: StateFlow<Tab> = _tab

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _results = MutableStateFlow<List<User>>(emptyList())
    val results: StateFlow<List<User>> = _results

    /**
     * Holds the message of the latest failure from any operation. Loads and searches clear it when
     * they start; send actions only ever set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _requests = MutableStateFlow<List<FriendRequestDTO>>(emptyList())
    val requests: StateFlow<List<FriendRequestDTO>> = _requests

    private val _friends = MutableStateFlow<List<FriendshipDTO>>(emptyList())
    val friends: StateFlow<List<FriendshipDTO>> = _friends

    private val _pokes = MutableStateFlow<List<PokeDTO>>(emptyList())
    val pokes: StateFlow<List<PokeDTO>> = _pokes

    private val _challenges = MutableStateFlow<List<ChallengeDTO>>(emptyList())
    val challenges: StateFlow<List<ChallengeDTO>> = _challenges

    /**
     * Changes only when a friends load succeeds, so after a failed load it still shows the
     * previous size.
     */
    private val _friendsCount = MutableStateFlow(0)
    val friendsCount: StateFlow<Int> = _friendsCount

    /**
     * Holds only the newest search, so a new keystroke can cancel the previous one.
     */
    private var searchJob: Job? = null

    fun setTab(t: Tab) {
        _tab.value = t
        when (t) {
            Tab.Friends   -> loadFriends()
            Tab.Requests  -> loadFriendRequests()
            Tab.Pokes     -> loadPokes()
            Tab.Challenges-> loadChallenges()
            Tab.Search    -> { /* nothing */ }
        }
    }

    fun setQuery(q: String) {
        _query.value = q
        searchJob?.cancel()
        // Queries under two characters after trimming clear the results without a request. For
        // example, " a " trims to "a", of length 1.
        if (q.trim().length < 2) {
            _results.value = emptyList()
            // A cancelled search never reaches its own reset below.
            _loading.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // If another setQuery arrives within these 250 ms, the cancel above ends this
            // coroutine at the delay, so only the last query reaches the repository.
            delay(250) // light debounce
            // The trimmed text is sent, while query keeps exactly what was typed.
            repo.search(q.trim()).onSuccess {
                _results.value = it
            }.onFailure {
                _error.value = it.message
            }
            _loading.value = false
        }
    }

    // Friend requests
    fun sendFriendRequest(receiverId: String) {
        viewModelScope.launch {
            repo.sendFriendRequest(receiverId).onFailure { _error.value = it.message }
        }
    }

    fun loadFriendRequests() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // Only requests with the pending status are fetched.
            repo.getFriendRequests("pending").onSuccess { _requests.value = it }
                .onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    fun respondFriendRequest(id: String, accept: Boolean) {
        viewModelScope.launch {
            val action = if (accept) "accept" else "reject"
            repo.respondFriendRequest(id, action).onFailure { _error.value = it.message }
            // Refresh both requests and friends
            loadFriendRequests()
            loadFriends()
        }
    }

    // Friends
    fun loadFriends() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            repo.getFriends().onSuccess {
                _friends.value = it
                _friendsCount.value = it.size
            }.onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    fun removeFriend(friendUserId: String) {
        viewModelScope.launch {
            repo.removeFriend(friendUserId).onFailure { _error.value = it.message }
            // The list is reloaded even if the removal failed, so it shows the server's current
            // state.
            loadFriends()
        }
    }

    // Pokes
    fun sendPoke(friendUserId: String) {
        viewModelScope.launch {
            // Pokes are always sent with null as the second argument.
            repo.sendPoke(friendUserId, null).onFailure { _error.value = it.message }
        }
    }

    fun loadPokes() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // Passes false as the filter argument on every load.
            repo.getPokes(false).onSuccess { _pokes.value = it }
                .onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    fun markPokeRead(id: String) {
        viewModelScope.launch {
            repo.markPokeAsRead(id).onFailure { _error.value = it.message }
            loadPokes()
        }
    }

    // Challenges
    fun loadChallenges() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // Passes null as the filter argument.
            repo.getChallenges(null).onSuccess { _challenges.value = it }
                .onFailure { _error.value = it.message }
            _loading.value = false
        }
    }

    fun respondChallenge(id: String, accept: Boolean) {
        viewModelScope.launch {
            val action = if (accept) "accept" else "reject"
            repo.respondChallenge(id, action).onFailure { _error.value = it.message }
            loadChallenges()
        }
    }

    fun createChallenge(opponentId: String) {
        viewModelScope.launch {
            repo.createChallenge(opponentId).onFailure { _error.value = it.message }
            // Reloading the challenges lets a newly created challenge appear without a manual
            // refresh.
            loadChallenges()
        }
    }
}
