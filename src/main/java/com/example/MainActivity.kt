/*
 * Sets up the app's single activity, its colour theme and its screen navigation, all driven by one
 * shared ChatViewModel. The activity builds that view model through a factory and hands it to both
 * AppTheme and AppNavGraph inside setContent. AppTheme turns the view model's theme name and
 * dark-mode state into a MaterialTheme. AppNavGraph starts at registration and moves between
 * registration and main whenever the current user appears or disappears. Profile and DM routes
 * carry a user id, which is looked up in the view model's user list.
 */
package com.example

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.data.ChatRepository
import com.example.ui.ChatViewModel
import com.example.ui.DmScreen
import com.example.ui.InboxScreen
import com.example.ui.MainScreen
import com.example.ui.ProfileScreen
import com.example.ui.RegistrationScreen
import com.example.ui.SettingsScreen
import com.example.ui.UserProfileScreen
import com.google.accompanist.permissions.rememberPermissionState

class MainActivity : ComponentActivity() {
    // Kept in the activity's view-model store, so a recreation keeps the same view model.
    private val viewModel: ChatViewModel by viewModels {
        // The factory creates the repository from applicationContext, so the repository holds the
        // application rather than this activity.
        viewModelFactory { initializer { ChatViewModel(ChatRepository(applicationContext)) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same view model instance feeds both the theme and the navigation graph, so a
        // settings change restyles every screen.
        setContent { AppTheme(viewModel) { AppNavGraph(viewModel) } }
    }
}

/** The theme colours by name, as SettingsScreen offers them; "Burgundy" is the default. */
val themeColors = linkedMapOf(
    "Burgundy" to Color(0xFF800020),
    "Navy" to Color(0xFF1A2F6B),
    "Forest" to Color(0xFF2E6B30),
    "Purple" to Color(0xFF5B2C83)
)

/** MaterialTheme in the chosen colour, light or dark; it follows the settings at once. */
@Composable
fun AppTheme(viewModel: ChatViewModel, content: @Composable () -> Unit) {
    // collectAsState recomposes this theme whenever the view model emits a new colour name or
    // dark-mode flag.
    val color by viewModel.themeColor.collectAsState()
    val dark by viewModel.isDarkMode.collectAsState()
    // A name missing from themeColors, such as "Teal", falls back to the Burgundy colour.
    val primary = themeColors[color] ?: themeColors.getValue("Burgundy")
    // Only primary and onPrimary are overridden; the rest of the scheme keeps the Material
    // defaults for light or dark.
    val colors = if (dark) darkColorScheme(primary = primary, onPrimary = Color.White)
        else lightColorScheme(primary = primary, onPrimary = Color.White)
    MaterialTheme(colorScheme = colors, content = content)
}

@Composable
fun AppNavGraph(viewModel: ChatViewModel) {
    // Notification permission must be requested at runtime from API 33 on
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissionState = rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS)
        // Keyed on Unit, the request launches once when this composition starts, not on every
        // recomposition.
        LaunchedEffect(Unit) { permissionState.launchPermissionRequest() }
    }
    val nav  = rememberNavController()
    val me   by viewModel.me.collectAsState()
    val all  by viewModel.allUsers.collectAsState()

    // Registration is always the start route; if a user already exists, its effect moves straight
    // on to main.
    NavHost(nav, "registration") {
        composable("registration") {
            // Once a user exists, replace registration with the main screen
            LaunchedEffect(me) { if (me != null) nav.navigate("main") { popUpTo("registration"){inclusive=true} } }
            // The form is shown only while there is no user, and the lambda passes its three
            // values straight to register. Once a user exists, navigation pops registration
            // inclusively, so Back cannot return to it.
            if (me == null) RegistrationScreen(viewModel) { n,m,c -> viewModel.register(n,m,c) }
        }
        composable("main") {
            // Without a user, fall back to registration
            LaunchedEffect(me) { if (me == null) nav.navigate("registration"){ popUpTo("main"){inclusive=true} } }
            // Profile taps build a route from the user's id, which the userProfile destination
            // resolves again.
            if (me != null) MainScreen(viewModel, onProfileClick = { u -> nav.navigate("userProfile/${u.id}") }, onOwnProfile = { nav.navigate("profile") }, onSettings = { nav.navigate("settings") }, onInbox = { nav.navigate("inbox") })
        }
        // The inbox gets the full user list so that it can open a DM route by id.
        composable("inbox") { InboxScreen(viewModel, all, onOpenDm = { u -> nav.navigate("dm/${u.id}") }, onBack = { nav.popBackStack() }) }
        composable("profile") { ProfileScreen(viewModel, onBack=nav::popBackStack, onInbox={nav.navigate("inbox")}) }
        composable("userProfile/{userId}") { b ->
            val uid = b.arguments?.getString("userId")
            all.find { it.id == uid }?.let { u -> UserProfileScreen(viewModel, u, onBack=nav::popBackStack, onDm={nav.navigate("dm/${u.id}")}, onInbox={nav.navigate("inbox")}) }
        }
        composable("settings") { SettingsScreen(viewModel, onBack=nav::popBackStack, onInbox={nav.navigate("inbox")}) }
        composable("dm/{userId}") { b ->
            val uid = b.arguments?.getString("userId")
            all.find { it.id == uid }?.let { u -> DmScreen(viewModel, u, onBack=nav::popBackStack, onInbox={nav.navigate("inbox")}) }
        }
    }
}
