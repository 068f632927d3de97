/*
 * Shows a one-to-one conversation with targetUser: a top bar with the user's avatar, name, school
 * location, a back button and the inbox icon, and a ChatLayout body below it. Messages come from
 * the view model's per-user stream, gathered into state keyed on the target's id. Each time that
 * list's size changes, the conversation is marked read again. Sending text or images and deleting
 * messages are all handed to the view model with the target's id or the message id.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.Message
import com.example.data.User

@Composable
fun DmScreen(
    viewModel: ChatViewModel,
    targetUser: User,
    onBack: () -> Unit,
    onInbox: () -> Unit
) {
    val me by viewModel.me.collectAsState()
    val allUsers by viewModel.allUsers.collectAsState()

    // Keyed on targetUser.id, so opening a different user cancels the old collection and starts a
    // new one; until the first emission the list is empty.
    val messages by produceState(initialValue = emptyList<Message>(), targetUser.id) {
        viewModel.getDirectMessages(targetUser.id).collect { list ->
            value = list
        }
    }

    // Mark messages as read when screen loads or new messages arrive
    LaunchedEffect(targetUser.id, messages.size) {
        // Runs on first composition and whenever the message count changes, including after a
        // deletion; a change that leaves the count the same does not re-run it.
        viewModel.markMessagesAsRead(targetUser.id)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The first character of the username serves as the avatar's initial.
                        UserAvatar(targetUser.username.take(1), profilePicUrl = targetUser.profilePicUrl)
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(targetUser.username, style = MaterialTheme.typography.titleMedium)
                            Text(targetUser.schoolLocation, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    InboxIcon(viewModel, onInbox)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) {
            ChatLayout(
                messages = messages,
                allUsers = allUsers,
                currentUserId = me?.id,
                onSendMessage = { text -> viewModel.sendDirectMessage(text, targetUser.id) },
                onSendImage = { uri -> viewModel.sendDirectImage(uri, targetUser.id) {} },
                onDeleteMessage = { msgId -> viewModel.deleteMessage(msgId) }
            )
        }
    }
}
