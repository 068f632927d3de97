/*
 * Robolectric tests that launch MainActivity through ActivityScenario and drive its composition
 * with an empty Compose rule. Each test sets up state outside the UI first: users and messages
 * through FirebaseFirestore, the kept sign-in id through the auth_prefs shared preferences, and
 * the account for the next Google sign-in through a static field. launch or relaunchAs then starts
 * a fresh activity that reads that state. Assertions check visible text, text colours, toasts,
 * files in the public Downloads folder and stored documents.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.Message
import com.example.data.User
import com.example.stubs.GoogleSignInStandIn
import com.google.firebase.firestore.FirebaseFirestore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs, each run from MainActivity as Robolectric launches it, on the stand-in store. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule has no content of its own; it finds whatever composition the launched activity
     * sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Tests seed and read documents through this instance and expect the app to see the same data.
     */
    private val db = FirebaseFirestore.getInstance()
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * The previous activity is closed first, so only one runs at a time; waitForIdle lets the
     * first composition settle.
     */
    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun addUser(id: String, name: String) =
        db.collection("users").document(id).set(User(id, name, schoolLocation = "School of $name"))

    /** Restarts the app with id kept as the signed-in user (null: nobody). */
    private fun relaunchAs(id: String?) {
        // commit writes synchronously, so the id is stored before the activity starts and reads
        // it; a null id removes the value.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .edit().putString("logged_in_user_id", id).commit()
        launch()
    }

    private fun signInAs(id: String, name: String) {
        addUser(id, name)
        relaunchAs(id)
    }

    private fun signInWithGoogle(account: String?) {
        // The account the next sign-in yields; null makes it fail, as
        // failedGoogleSignInToastsAndOffersTheButtonAgain expects.
        GoogleSignInStandIn.account = account
        compose.onNodeWithText("Sign In with Google").performClick()
        compose.waitForIdle()
    }

    /** Opens the main screen's Users tab, then name's profile. */
    private fun openUser(name: String) {
        compose.onNodeWithText("Users").performClick()
        // The user list is lazy, so the row is scrolled into composition before it is clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        compose.onNodeWithText(name).performClick()
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
    }

    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult semantics action fills the list with the text's layout, and its
        // input style carries the colour actually drawn.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    /**
     * The first launch has no kept id, so registration shows and the notification permission is
     * requested; a relaunch with a kept user skips straight to the lobby.
     */
    @Test
    fun startShowsRegistrationOrTheKeptUsersMainScreen() {
        launch()
        compose.onNodeWithText("Welcome to QSACTalk").assertExists()
        compose.onNodeWithText("Sign In with Google").assertExists()
        scenario!!.onActivity {
            assertTrue("android.permission.POST_NOTIFICATIONS" in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }

        signInAs("kept", "Kept")
        compose.onNodeWithText("Lobby").assertExists()
        compose.onNodeWithText("Sign In with Google").assertDoesNotExist()
    }

    @Test
    fun knownGoogleAccountLogsStraightIn() {
        addUser("known", "Known")
        launch()
        signInWithGoogle("known")
        compose.onNodeWithText("Lobby").assertExists()
    }

    /**
     * Join stays disabled until both a username and a school are chosen; joining stores both under
     * the Google account's id.
     */
    @Test
    fun newGoogleAccountRegistersWithUsernameAndSchool() {
        launch()
        signInWithGoogle("newcomer")
        compose.onNodeWithText("Join QSACTalk").assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextInput("Nina")
        compose.onNodeWithText("Join QSACTalk").assertIsNotEnabled()
        compose.onNodeWithText("Select School Location").performClick()
        compose.onNodeWithText("The Bronx School").performClick()
        compose.onNodeWithText("Join QSACTalk").assertIsEnabled().performClick()
        compose.waitForIdle()

        compose.onNodeWithText("Lobby").assertExists()
        val user = db.collection("users").document("newcomer").get().result.toObject(User::class.java)!!
        assertEquals("Nina" to "The Bronx School", user.username to user.schoolLocation)
    }

    @Test
    fun failedGoogleSignInToastsAndOffersTheButtonAgain() {
        launch()
        signInWithGoogle(null)
        assertEquals("Sign in failed or cancelled", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Sign In with Google").assertIsEnabled()
    }

    /**
     * Two sends put the second message last, so onLast picks its Save and Delete buttons.
     */
    @Test
    fun lobbySendsTextAndImagesDeletesAndSavesPdf() {
        signInAs("lobby-user", "Lena")
        send("hello lobby one")
        send("hello lobby two")
        compose.onNodeWithText("hello lobby one").assertExists()
        compose.onAllNodesWithText("Lena").onFirst().assertExists()

        compose.onAllNodesWithContentDescription("Save as PDF").onLast().performClick()
        assertEquals("Message saved as PDF in Downloads", ShadowToast.getTextOfLatestToast())
        // single fails if zero or several PDFs with the message file prefix exist.
        val pdf = downloads.listFiles()!!.single { it.name.startsWith("QSACTalk_Msg_") }
        assertTrue(pdf.readText(Charsets.ISO_8859_1).contains("lobby-user: hello lobby two"))

        compose.onAllNodesWithContentDescription("Delete").onLast().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("hello lobby two").assertDoesNotExist()

        val picture = File.createTempFile("picked", ".png")
        // A 40 by 30 all-black PNG is enough for a bitmap to decode.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        compose.onNodeWithContentDescription("Send image").performClick()
        scenario!!.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // The picked file is fed back as the GetContent result, as the system picker would
            // return it.
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The image arrives asynchronously, so the test waits up to 5 seconds for an "Image" node.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun tappingAUserOpensTheirProfile() {
        addUser("users-other", "Otto")
        signInAs("users-me", "Mia")
        openUser("Otto")
        compose.onNodeWithText("School of Otto").assertExists()
        compose.onNodeWithText("Message").assertExists()
    }

    /**
     * The sender's two DMs count as unread for the recipient until the DM is opened, then move to
     * read.
     */
    @Test
    fun directMessagesStayUnreadUntilTheDmIsOpened() {
        addUser("dm-b", "Bea")
        signInAs("dm-a", "Abe")
        openUser("Bea")
        compose.onNodeWithText("Message").performClick()
        send("first dm")
        send("second dm")

        relaunchAs("dm-b")
        compose.onNodeWithContentDescription("Inbox").assert(hasText("2")).performClick()
        compose.onNodeWithText("Unread: 2   Read: 0").assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Abe"))
        // Matches the row holding both the sender's name and a badge of 2.
        compose.onNode(hasText("Abe") and hasText("2")).performClick()
        compose.onNodeWithText("first dm").assertExists()
        compose.onNodeWithText("second dm").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Unread: 0   Read: 2").assertExists()
    }

    /**
     * A saved bio is visible to another user; after log out the next launch still shows sign-in,
     * so the kept id was cleared.
     */
    @Test
    fun ownProfileSavesBioAndLogOutStaysSignedOut() {
        addUser("profile-viewer", "Vic")
        signInAs("profile-owner", "Olga")
        compose.onNodeWithContentDescription("My profile").performClick()
        compose.onNodeWithText("School of Olga").assertExists()
        compose.onNodeWithText("Bio").performTextInput("Plays chess")
        compose.onNodeWithText("Save").performClick()

        relaunchAs("profile-viewer")
        openUser("Olga")
        compose.onNodeWithText("Plays chess").assertExists()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("My profile").performClick()
        compose.onNodeWithText("Log out").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Sign In with Google").assertExists()
        launch()
        compose.onNodeWithText("Sign In with Google").assertExists()
    }

    /**
     * The theme colour starts as Burgundy. Navy and dark mode apply at once and survive a
     * relaunch, as do Sound off and Private messages left on.
     */
    @Test
    fun settingsChangeTheThemeAtOnceAndAreKept() {
        signInAs("settings-user", "Sam")
        compose.onNodeWithContentDescription("Settings").performClick()
        assertEquals(themeColors["Burgundy"], textColor("Theme colour"))
        compose.onNodeWithText("Navy").performClick()
        compose.onNodeWithText("Dark mode").performClick()
        // Sound starts on, so this click turns it off, which 860 checks after the relaunch.
        compose.onNodeWithText("Sound").performClick()
        assertEquals(themeColors["Navy"], textColor("Theme colour"))

        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        assertEquals(themeColors["Navy"], textColor("Theme colour"))
        compose.onNodeWithText("Navy").assertIsSelected()
        compose.onNodeWithText("Dark mode").assertIsOn()
        compose.onNodeWithText("Sound").assertIsOff()
        compose.onNodeWithText("Private messages").assertIsOn()
    }

    @Test
    fun signInBacksUpAndDeletesOldMessagesAndClearsOldImages() {
        // One day is 86,400,000 ms.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        val messages = db.collection("messages")
        // Ages are 70, 61, 1 and 40 days; the first is from the signed-in user, the second is to
        // them.
        messages.document("old-1").set(Message("old-1", "from long ago", "keeper", "lobby", now - 70 * day))
        messages.document("old-2").set(Message("old-2", "to me long ago", "someone", "keeper", now - 61 * day))
        messages.document("recent").set(Message("recent", "still here", "keeper", "lobby", now - day))
        messages.document("old-image").set(Message("old-image", "", "keeper", "lobby", now - 40 * day, imageUrl = "data:image/jpeg;base64,AAAA"))

        // Signing in is expected to back up and delete the 70 and 61 day messages, keep the 1-day
        // one and clear only the 40-day image URL while keeping its document.
        signInAs("keeper", "Kim")
        val backup = downloads.listFiles()!!.single { it.name.startsWith("QSACTalk_Backup_") }.readText(Charsets.ISO_8859_1)
        assertTrue(backup.contains("keeper: from long ago") && backup.contains("someone: to me long ago"))
        assertFalse(backup.contains("still here"))
        assertFalse(messages.document("old-1").get().result.exists())
        assertFalse(messages.document("old-2").get().result.exists())
        assertTrue(messages.document("recent").get().result.exists())
        assertNull(messages.document("old-image").get().result.toObject(Message::class.java)!!.imageUrl)
    }
}
