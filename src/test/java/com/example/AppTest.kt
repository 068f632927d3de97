package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.User
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    @Test
    fun startShowsRegistrationOrTheKeptUsersMainScreen() {
        launch()
        compose.onNodeWithText("Welcome to QSACTalk").assertExists()
        compose.onNodeWithText("Sign In with Google").assertExists()
        scenario!!.onActivity {
            assert(shadowOf(it).lastRequestedPermission.requestedPermissions.contains("android.permission.POST_NOTIFICATIONS"))
        }

        FirebaseFirestore.getInstance().collection("users").document("kept").set(User("kept", "Kept"))
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .edit().putString("logged_in_user_id", "kept").commit()
        launch()
        compose.onNodeWithText("Lobby").assertExists()
        compose.onNodeWithText("Sign In with Google").assertDoesNotExist()
    }
}
