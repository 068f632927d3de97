/*
 * Compose screens and parts for the lobby: the chat, the user list, avatars and the shared top
 * bar. MainScreen collects the signed-in user, all users and lobby messages from ChatViewModel and
 * shows ChatLayout or UsersList by a saved tab index. Sends, image picks and deletes go back to
 * the view model as callbacks. Images in messages and avatars are data: URLs turned into bitmaps
 * by decodeDataUrl, and any other URL shows no picture. MessageBubble hands its arguments, with
 * the composer and change flags it gets, to the messageBubble lambda that draws one message.
 */
package com.example.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.Message
import com.example.data.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A message list that keeps the newest message in view, over a row to pick an image and to type
 * and send text. Blank text is not sent.
 */
@Composable
fun ChatLayout(
    messages: List<Message>,
    allUsers: List<User>,
    currentUserId: String?,
    onSendMessage: (String) -> Unit,
    onSendImage: (Uri) -> Unit,
    onDeleteMessage: (String) -> Unit
) {
    val context = LocalContext.current
    // Draft text lives only in this composition; it is not saved across configuration changes.
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // GetContent opens the system picker; a dismissed picker gives a null uri and sends nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onSendImage(uri)
    }
    // Keyed on the message count, so the effect reruns only when messages are added or removed,
    // not when one changes in place.
    LaunchedEffect(messages.size) {
        // scrollToItem jumps without animation to the last index, where the newest message sits;
        // an empty list has no index to scroll to, hence the guard.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Column(Modifier.fillMaxSize()) {
        // The list takes all height left by the input row through weight(1f). Rows are keyed
        // through ChatItemKey with a lambda that reads each message's id, so rows keep their place
        // when messages are deleted. A null current user id reaches ChatItemContent as an empty
        // string.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // ChatItemContent is the compiled form of a @Composable LazyItemScope.(Int) -> Unit.
            @Suppress("UNCHECKED_CAST")
            items(
                messages.size,
                ChatItemKey({ (it as Message).id }, messages) as (Int) -> Any,
                ChatItemContentType(ChatItemDefaultContentType, messages),
                ChatItemContent(messages, currentUserId ?: "", allUsers, onDeleteMessage, context)
                    as @Composable LazyItemScope.(Int) -> Unit
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) { Icon(Icons.Filled.Add, "Send image") }
            // weight(1f) lets the field take the width between the two icon buttons.
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message") })
            // Whitespace-only text is neither sent nor cleared, so it stays in the field.
            IconButton(onClick = {
                if (text.isNotBlank()) {
                    onSendMessage(text)
                    // Cleared only after onSendMessage has been called with the typed text.
                    text = ""
                }
            }) { Icon(Icons.Filled.Send, "Send") }
        }
    }
}

/**
 * The compiled calling convention of a @Composable MessageBubble(msg, sender, isMe, onDelete,
 * onSavePdf), as ChatItemContent calls it: composer and changed are handed on to the bubble.
 */
fun MessageBubble(
    msg: Message,
    sender: User?,
    isMe: Boolean,
    onDelete: () -> Unit,
    onSavePdf: () -> Unit,
    composer: Composer,
    changed: Int
) {
    (messageBubble as ComposableLambda).invoke(msg, sender, isMe, onDelete, onSavePdf, composer, changed)
}

/** Sender, image, text and time; my messages on the right in the theme colour. */
private val messageBubble: @Composable (Message, User?, Boolean, () -> Unit, () -> Unit) -> Unit =
    { msg, sender, isMe, onDelete, onSavePdf ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start
        ) {
            val colors = MaterialTheme.colorScheme
            // The text colour follows the bubble: onPrimary on my primary bubble, onSurfaceVariant
            // on others' surfaceVariant bubbles.
            val textColor = if (isMe) colors.onPrimary else colors.onSurfaceVariant
            Column(
                Modifier.widthIn(max = 280.dp)
                    .background(if (isMe) colors.primary else colors.surfaceVariant, RoundedCornerShape(12.dp))
                    .padding(8.dp)
            ) {
                // A sender missing from allUsers, for example a deleted account, shows as
                // "Unknown".
                Text(sender?.username ?: "Unknown", color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                // Decoding is remembered per imageUrl, so the Base64 and bitmap work reruns only
                // when the URL changes. A cleared URL or one that is not a data: URL draws no
                // image.
                val image = remember(msg.imageUrl) { msg.imageUrl?.let(::decodeDataUrl) }
                if (image != null) Image(image, "Image", Modifier.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp))
                // An image-only message has empty text, so no empty text line is drawn under the
                // picture.
                if (msg.text.isNotEmpty()) Text(msg.text, color = textColor)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Hours and minutes in the device locale and time zone from the
                    // epoch-millisecond timestamp; a timestamp of 0 shows 00:00 when the zone is
                    // UTC.
                    Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.timestamp)), color = textColor, style = MaterialTheme.typography.labelSmall)
                    IconButton(onClick = onSavePdf) { Icon(Icons.Filled.Share, "Save as PDF", tint = textColor) }
                    IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Delete", tint = textColor) }
                }
            }
        }
    }

/** The image of a data: URL (as uploadImage writes them), or null for anything else. */
private fun decodeDataUrl(url: String): ImageBitmap? {
    // Only data: URLs can be decoded here; http links and empty strings give null at once.
    if (!url.startsWith("data:")) return null
    // Everything after the first comma is taken as the Base64 payload, as in
    // data:<type>;base64,<payload>. Invalid Base64 makes decode throw IllegalArgumentException,
    // which runCatching turns into null.
    val bytes = runCatching { Base64.decode(url.substringAfter(","), Base64.DEFAULT) }.getOrNull() ?: return null
    // decodeByteArray gives null for bytes it cannot read as an image, and that null is passed on.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}

/** The picture when profilePicUrl is a data: URL, otherwise the initial in a circle. */
@Composable
fun UserAvatar(initial: String, profilePicUrl: String) {
    // Remembered per profilePicUrl, so each avatar decodes its picture once rather than on every
    // recomposition.
    val picture = remember(profilePicUrl) { decodeDataUrl(profilePicUrl) }
    if (picture != null) {
        // Crop fills the 40 dp circle, cutting off whatever overflows instead of letting the
        // picture shrink.
        Image(picture, "Avatar", Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.secondary, CircleShape), contentAlignment = Alignment.Center) {
            // An initial such as "n" shows as "N"; an empty username gives an empty initial and a
            // blank circle.
            Text(initial.uppercase(), color = MaterialTheme.colorScheme.onSecondary)
        }
    }
}

/** The mail icon, badged with my unread direct message count. */
@Composable
fun InboxIcon(viewModel: ChatViewModel, onClick: () -> Unit) {
    // stats is an (unread, read) pair; only first, the unread count, drives the badge.
    val stats by viewModel.myDirectMessageStats.collectAsState()
    IconButton(onClick = onClick) {
        // A count of 0 draws no badge at all, not a badge reading 0.
        BadgedBox(badge = { if (stats.first > 0) Badge { Text("${stats.first}") } }) {
            Icon(Icons.Filled.Email, "Inbox")
        }
    }
}

/** The top bar of every screen: title, back when given, the inbox icon and further actions. */
@Composable
fun AppTopBar(
    title: String,
    viewModel: ChatViewModel,
    onInbox: () -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The inbox icon always comes before the caller's actions; the back arrow appears only when
    // onBack is given.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
        },
        actions = {
            InboxIcon(viewModel, onInbox)
            actions()
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

/** Users with avatar, name and school; a row's click hands its User on. trailing ends each row. */
@Composable
fun UsersList(users: List<User>, onUserClick: (User) -> Unit, trailing: @Composable (User) -> Unit = {}) {
    // Rows are keyed through UsersListItemKey with a lambda that reads each user's id, and every
    // row shares one content type.
    LazyColumn(Modifier.fillMaxSize()) {
        @Suppress("UNCHECKED_CAST")
        items(
            users.size,
            UsersListItemKey({ (it as User).id }, users) as (Int) -> Any,
            UsersListItemContentType(UsersListItemDefaultContentType, users)
        ) { index ->
            val user = users[index]
            // Remembered per callback and user, so the click action is rebuilt only when one of
            // them changes.
            val onClick = remember(onUserClick, user) { SelectUserAction(onUserClick, user) }
            Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(user.username.take(1), user.profilePicUrl)
                Spacer(Modifier.width(12.dp))
                // The weighted column takes the width left between the avatar and trailing, which
                // pushes trailing to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(user.username, fontWeight = FontWeight.Bold)
                    Text(user.schoolLocation, style = MaterialTheme.typography.bodySmall)
                }
                trailing(user)
            }
        }
    }
}

/** The lobby chat and the other users, under a top bar with inbox, my profile and settings. */
@Composable
fun MainScreen(
    viewModel: ChatViewModel,
    onProfileClick: (User) -> Unit,
    onOwnProfile: () -> Unit,
    onSettings: () -> Unit,
    onInbox: () -> Unit
) {
    val me by viewModel.me.collectAsState()
    val allUsers by viewModel.allUsers.collectAsState()
    val messages by viewModel.lobbyMessages.collectAsState()
    // rememberSaveable keeps the tab across configuration changes; 0 is Chat, 1 is Users.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(topBar = {
        AppTopBar("Lobby", viewModel, onInbox) {
            IconButton(onClick = onOwnProfile) { Icon(Icons.Filled.Person, "My profile") }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Settings") }
        }
    }) { padding ->
        Column(Modifier.padding(padding)) {
            TabRow(tab) {
                Tab(tab == 0, { tab = 0 }, text = { Text("Chat") })
                Tab(tab == 1, { tab = 1 }, text = { Text("Users") })
            }
            if (tab == 0) {
                // sendLobbyImage gets an empty second lambda here, so this screen does nothing
                // more after handing over the uri.
                ChatLayout(
                    messages = messages,
                    allUsers = allUsers,
                    currentUserId = me?.id,
                    onSendMessage = viewModel::sendLobbyMessage,
                    onSendImage = { uri -> viewModel.sendLobbyImage(uri) {} },
                    onDeleteMessage = viewModel::deleteMessage
                )
            } else {
                // My own entry is left out. While me is still null no id matches it, so every user
                // is listed.
                UsersList(allUsers.filter { it.id != me?.id }, onProfileClick)
            }
        }
    }
}
