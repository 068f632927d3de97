/*
 * Profile, inbox and settings screens, each a Scaffold under AppTopBar that reads ChatViewModel's
 * state flows. UserProfileScreen and ProfileScreen share ProfilePage for the avatar, name and
 * school and add their own content below. InboxScreen combines my direct message totals with a
 * per-user unread flow for each row. SettingsScreen sends every change straight to the view model
 * and shows the stored values it collects back.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.User
import com.example.themeColors

/** Another user's avatar, name, school and bio, with a button that opens the DM. */
@Composable
fun UserProfileScreen(viewModel: ChatViewModel, user: User, onBack: () -> Unit, onDm: () -> Unit, onInbox: () -> Unit) {
    // The other user's username doubles as the top bar title.
    ProfilePage(user.username, user, viewModel, onInbox, onBack) {
        Text(user.bio)
        Button(onClick = onDm) { Text("Message") }
    }
}

/** A profile under its top bar: avatar, username and school, then content. */
@Composable
private fun ProfilePage(
    title: String,
    user: User,
    viewModel: ChatViewModel,
    onInbox: () -> Unit,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // ProfilePage always has a back button, since it hands onBack to AppTopBar.
    Scaffold(topBar = { AppTopBar(title, viewModel, onInbox, onBack) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            UserAvatar(user.username.take(1), user.profilePicUrl)
            Text(user.username, style = MaterialTheme.typography.headlineSmall)
            Text(user.schoolLocation)
            content()
        }
    }
}

/** My unread and read totals, and the other users with their unread counts. */
@Composable
fun InboxScreen(viewModel: ChatViewModel, all: List<User>, onOpenDm: (User) -> Unit, onBack: () -> Unit) {
    val me by viewModel.me.collectAsState()
    val stats by viewModel.myDirectMessageStats.collectAsState()
    // The inbox icon stays in the bar here, but its callback is empty, so tapping it does nothing.
    Scaffold(topBar = { AppTopBar("Inbox", viewModel, {}, onBack) }) { padding ->
        Column(Modifier.padding(padding)) {
            Text("Unread: ${stats.first}   Read: ${stats.second}", Modifier.padding(16.dp))
            // Each row ends in its own unread badge. getUnreadCount is remembered per user id, so
            // each row's flow is made once and not on every recomposition. A count of 0 shows no
            // badge.
            UsersList(all.filter { it.id != me?.id }, onOpenDm) { user ->
                val unread by remember(user.id) { viewModel.getUnreadCount(user.id) }.collectAsState()
                if (unread > 0) Badge { Text("$unread") }
            }
        }
    }
}

/** My username and school, which cannot change; bio and picture URL to edit; log out. */
@Composable
fun ProfileScreen(viewModel: ChatViewModel, onBack: () -> Unit, onInbox: () -> Unit) {
    val me by viewModel.me.collectAsState()
    // Until a signed-in user is loaded the screen draws nothing.
    val user = me ?: return
    // Keyed on user.id, so edits survive recomposition and are reset only when a different user is
    // loaded.
    var bio by remember(user.id) { mutableStateOf(user.bio) }
    var pictureUrl by remember(user.id) { mutableStateOf(user.profilePicUrl) }
    ProfilePage("My profile", user, viewModel, onInbox, onBack) {
        OutlinedTextField(bio, { bio = it }, Modifier.fillMaxWidth(), label = { Text("Bio") })
        OutlinedTextField(pictureUrl, { pictureUrl = it }, Modifier.fillMaxWidth(), label = { Text("Picture URL") })
        // Saves both edited fields together; username and school are shown but have no field, so
        // they never change here.
        Button(onClick = { viewModel.updateProfile(bio, pictureUrl) }) { Text("Save") }
        // Back to the main screen, which moves on to registration once no user is signed in.
        OutlinedButton(onClick = { viewModel.logout(); onBack() }) { Text("Log out") }
    }
}

/** Theme colour and dark mode, and the notification switches; each change is kept at once. */
@Composable
fun SettingsScreen(viewModel: ChatViewModel, onBack: () -> Unit, onInbox: () -> Unit) {
    val color by viewModel.themeColor.collectAsState()
    val dark by viewModel.isDarkMode.collectAsState()
    val sound by viewModel.soundEnabled.collectAsState()
    val lobby by viewModel.lobbyNotifs.collectAsState()
    val private by viewModel.privateNotifs.collectAsState()
    Scaffold(topBar = { AppTopBar("Settings", viewModel, onInbox, onBack) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            Text("Theme colour", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            // One selectable row per theme name. Picking a colour passes the current dark flag
            // along, so only the colour changes.
            themeColors.keys.forEach { name ->
                Row(
                    Modifier.fillMaxWidth().selectable(name == color) { viewModel.updateTheme(name, dark) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick leaves taps to the row's selectable, so the whole row is one
                    // target.
                    RadioButton(name == color, null)
                    Text(name)
                }
            }
            // The current colour is passed along, so only dark mode changes.
            SettingSwitch("Dark mode", dark) { viewModel.updateTheme(color, it) }
            Text("Notifications", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            // Each switch sends all three flags and replaces only its own. With all on, turning
            // Sound off calls updateNotifs(false, true, true).
            SettingSwitch("Sound", sound) { viewModel.updateNotifs(it, lobby, private) }
            SettingSwitch("Lobby messages", lobby) { viewModel.updateNotifs(sound, it, private) }
            SettingSwitch("Private messages", private) { viewModel.updateNotifs(sound, lobby, it) }
        }
    }
}

/**
 * One labelled switch row. toggleable on the row takes the taps and calls onChange with the
 * flipped value, so the Switch itself has no handler and the whole row acts as a single switch.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
