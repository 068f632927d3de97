/*
 * Exposes a chat repository to the UI. Each repository flow is cached as a StateFlow in
 * viewModelScope, showing a default value until its first emission, and user actions are passed on
 * to the repository, mostly inside launched coroutines. The signed-in user in me gates most
 * actions: sending, unread counts and marking as read need its id, and they do nothing or return a
 * fixed default flow while it is null. A collector started in init runs repository maintenance
 * whenever a signed-in user appears.
 */
package com.example.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRepository
import com.example.data.Message
import com.example.data.User
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

class ChatViewModel(
    private val repository: ChatRepository
) : ViewModel() {

    /**
     * Lazily starts the upstream on the first subscriber. The init collector below subscribes, so
     * the upstream starts when the view model is built, but value stays null until the repository
     * emits.
     */
    val me: StateFlow<User?> = repository.me
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    val allUsers: StateFlow<List<User>> = repository.allUsers
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val lobbyMessages: StateFlow<List<Message>> = repository.lobbyMessages
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val themeColor: StateFlow<String> = repository.themeColor
        .stateIn(viewModelScope, SharingStarted.Lazily, "Burgundy")

    val isDarkMode: StateFlow<Boolean> = repository.isDarkMode
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    val soundEnabled: StateFlow<Boolean> = repository.soundEnabled
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    val lobbyNotifs: StateFlow<Boolean> = repository.lobbyNotifs
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    val privateNotifs: StateFlow<Boolean> = repository.privateNotifs
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    init {
        // Whenever a user is signed in, back up old messages and clean up old images.
        viewModelScope.launch {
            // This collect never completes, so the coroutine lives until viewModelScope is
            // cancelled. StateFlow skips values equal to the current one, so the two calls run
            // once per distinct non-null user, in order, and the next emission waits for them.
            me.collect { user ->
                if (user != null) {
                    repository.backupAndDeleteOldMessages(user.id)
                    repository.autoDeleteOldImages(user.id)
                }
            }
        }
    }

    fun updateTheme(color: String, dark: Boolean) {
        repository.updateTheme(color, dark)
    }

    fun updateNotifs(sound: Boolean, lobby: Boolean, priv: Boolean) {
        repository.updateNotifs(sound, lobby, priv)
    }

    fun updateProfile(bio: String, profilePicUrl: String) {
        viewModelScope.launch {
            repository.updateProfile(bio, profilePicUrl)
        }
    }

    /**
     * Each call builds a new shared flow that stays active in viewModelScope once subscribed. The
     * id is read once, so a later sign-in does not update a flow that was already returned.
     */
    suspend fun getDirectMessages(userId: String): StateFlow<List<Message>> {
        val myId = me.value?.id ?: return MutableStateFlow(emptyList<Message>()).asStateFlow()
        return repository.getDirectMessages(userId, myId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    }

    /**
     * This behaves like getDirectMessages: with no user it returns a fixed 0.
     */
    fun getUnreadCount(userId: String): StateFlow<Int> {
        val myId = me.value?.id ?: return MutableStateFlow(0).asStateFlow()
        return repository.getUnreadCount(userId, myId)
            .stateIn(viewModelScope, SharingStarted.Lazily, 0)
    }

    fun markMessagesAsRead(userId: String) {
        viewModelScope.launch {
            // The id is read inside the coroutine. The send methods read it before launching.
            val myId = me.value?.id ?: return@launch
            repository.markMessagesAsRead(userId, myId)
        }
    }

    suspend fun register(googleId: String, username: String, schoolLocation: String) {
        repository.registerOrLoginGoogleUser(googleId, username, schoolLocation)
    }

    suspend fun checkUserExists(googleId: String): Boolean {
        // A failed lookup is logged and rethrown rather than reported as false, so callers must
        // catch it to tell it apart from a missing user.
        return try {
            repository.getUser(googleId) != null
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    fun login(googleId: String) {
        repository.setLoggedInUser(googleId)
    }

    fun logout() {
        repository.setLoggedInUser(null)
    }

    fun sendLobbyMessage(text: String) {
        val myId = me.value?.id ?: return
        viewModelScope.launch {
            repository.sendMessage(text = text, senderId = myId, receiverId = "lobby")
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteMessage(messageId)
        }
    }

    fun sendDirectMessage(text: String, receiverId: String) {
        val myId = me.value?.id ?: return
        viewModelScope.launch {
            repository.sendMessage(text = text, senderId = myId, receiverId = receiverId)
        }
    }

    /**
     * The upload must finish first because its URL goes into the message. A failure in either step
     * is printed and swallowed, and onComplete runs in finally. When no user is signed in, the
     * early return skips onComplete entirely.
     */
    fun sendLobbyImage(uri: Uri, onComplete: () -> Unit) {
        val myId = me.value?.id ?: return
        viewModelScope.launch {
            try {
                val imageUrl = repository.uploadImage(uri)
                repository.sendMessage(text = "", senderId = myId, receiverId = "lobby", imageUrl = imageUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                onComplete()
            }
        }
    }

    /**
     * This works like sendLobbyImage but addresses the message to receiverId.
     */
    fun sendDirectImage(uri: Uri, receiverId: String, onComplete: () -> Unit) {
        val myId = me.value?.id ?: return
        viewModelScope.launch {
            try {
                val imageUrl = repository.uploadImage(uri)
                repository.sendMessage(text = "", senderId = myId, receiverId = receiverId, imageUrl = imageUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                onComplete()
            }
        }
    }

    /**
     * This uses repository.me directly. flatMapLatest cancels the previous user's stats flow when
     * the user changes, and a null user gives (0, 0).
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val myDirectMessageStats: StateFlow<Pair<Int, Int>> = repository.me
        .flatMapLatest { user ->
            if (user != null) {
                repository.getMyDirectMessageStats(user.id)
            } else {
                flowOf(Pair(0, 0))
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, Pair(0, 0))
}
