/*
 * Checks ChatRepository's rules on the shared FirebaseFirestore instance. Direct and lobby
 * messages must be filtered apart, and unread counts and read-marking must go by sender and
 * receiver. The login, theme and notification settings must be read back by a new repository on
 * the same Context. Each test seeds documents and then reads a flow's current value with first().
 */
package com.example.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The repository's rules that the jobs rest on, on the stand-in store. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = FirebaseFirestore.getInstance()
    private val repo = ChatRepository(context)

    /**
     * Each test gives its ids its own prefix (r-, u-, s-), so documents that other tests leave in
     * the same store never meet its filters.
     */
    private fun message(id: String, sender: String, receiver: String?, read: Boolean = false) =
        db.collection("messages").document(id).set(Message(id, "text $id", sender, receiver, System.currentTimeMillis(), read))

    @Test
    fun directMessagesAndLobbyAreFilteredApart() = runBlocking {
        message("r-ab", "r-a", "r-b")
        message("r-ba", "r-b", "r-a")
        message("r-ac", "r-a", "r-c")
        message("r-lobby", "r-a", "lobby")
        message("r-null", "r-a", null)
        message("r-empty", "r-a", "")
        // Both directions between r-a and r-b come back, while r-ac shares the sender but not the
        // other party and is left out.
        assertEquals(setOf("r-ab", "r-ba"), repo.getDirectMessages("r-b", "r-a").first().map { it.id }.toSet())
        val lobby = repo.lobbyMessages.first().map { it.id }
        // Receivers lobby, null and empty all count as lobby.
        assertTrue(lobby.containsAll(listOf("r-lobby", "r-null", "r-empty")))
        assertFalse(lobby.any { it in listOf("r-ab", "r-ba", "r-ac") })
    }

    @Test
    fun unreadCountsAndMarkingReadGoBySenderAndReceiver() = runBlocking {
        message("u-1", "u-x", "u-me")
        message("u-2", "u-x", "u-me")
        message("u-3", "u-y", "u-me")
        message("u-4", "u-x", "u-me", read = true)
        message("u-5", "u-x", "u-other")
        assertEquals(2, repo.getUnreadCount("u-x", "u-me").first())
        // Of the four messages to u-me, u-1 to u-3 are unread and u-4 is read, so the pair is 3 to
        // 1; u-5 goes to u-other and is not counted.
        assertEquals(3 to 1, repo.getMyDirectMessageStats("u-me").first())

        repo.markMessagesAsRead("u-x", "u-me")
        assertEquals(0, repo.getUnreadCount("u-x", "u-me").first())
        // Only u-x's messages were marked, so u-3 from u-y stays unread and the pair becomes 1 to
        // 3.
        assertEquals(1 to 3, repo.getMyDirectMessageStats("u-me").first())
        assertEquals(false, db.collection("messages").document("u-5").get().result.getBoolean("isRead"))
    }

    @Test
    fun sessionTokenAndSettingsAreKept() {
        db.collection("users").document("s-me").set(User("s-me", "Sid"))
        repo.setLoggedInUser("s-me")
        repo.updateTheme("Forest", true)
        repo.updateNotifs(sound = false, lobby = true, private = false)
        // Drains the main looper so that anything the calls above posted there has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(db.collection("users").document("s-me").get().result.getString("fcmToken"))

        // A new repository on the same Context stands for a restart and must read back the session
        // and all settings.
        val restarted = ChatRepository(context)
        assertEquals("s-me", restarted.loggedInUserId.value)
        assertEquals("Forest" to true, restarted.themeColor.value to restarted.isDarkMode.value)
        assertEquals(listOf(false, true, false), listOf(restarted.soundEnabled.value, restarted.lobbyNotifs.value, restarted.privateNotifs.value))
        repo.setLoggedInUser(null)
        assertNull(ChatRepository(context).loggedInUserId.value)
    }
}
