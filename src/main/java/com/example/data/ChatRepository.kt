/*
 * Keeps the chat app's data layer in one class: account, theme and notification settings persist
 * in SharedPreferences and are mirrored in StateFlows, while users and messages live in Firestore.
 * Live reads wrap snapshot listeners in callbackFlow, so each collector gets its own listener,
 * which is removed when collection stops. One-shot writes and queries are suspend functions built
 * on await(). The logged-in id is the shared state that ties the class together: setLoggedInUser
 * changes it, `me` follows it, and updateProfile and allUsers read it. The maintenance routines,
 * backupAndDeleteOldMessages and autoDeleteOldImages, take an explicit user id instead.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.example.util.PdfGenerator
import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.storage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class ChatRepository(context: Context) {
    private val appContext = context.applicationContext
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * A single preferences file holds the logged-in id, the theme choice and the notification
     * switches, so every setter below writes to it.
     */
    private val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    
    // Auth State
    private val _loggedInUserId = MutableStateFlow(
        prefs.getString("logged_in_user_id", null)
    )
    /**
     * A null value means no one is logged in; it is loaded once at construction and changed later
     * only through setLoggedInUser.
     */
    val loggedInUserId = _loggedInUserId.asStateFlow()

    // Theme State
    private val _themeColor = MutableStateFlow(prefs.getString("theme_color", "Burgundy")!!)
    val themeColor = _themeColor.asStateFlow()

    private val _isDarkMode = MutableStateFlow(prefs.getBoolean("is_dark_mode", false))
    val isDarkMode = _isDarkMode.asStateFlow()

    // Notification State
    private val _soundEnabled = MutableStateFlow(prefs.getBoolean("sound_enabled", true))
    val soundEnabled = _soundEnabled.asStateFlow()

    private val _lobbyNotifs = MutableStateFlow(prefs.getBoolean("lobby_notifs", true))
    val lobbyNotifs = _lobbyNotifs.asStateFlow()

    private val _privateNotifs = MutableStateFlow(prefs.getBoolean("private_notifs", true))
    val privateNotifs = _privateNotifs.asStateFlow()

    /**
     * apply() queues the disk write without blocking, and the flows are set right after it, so
     * observers see the new theme at once and the stored value survives a restart.
     */
    fun updateTheme(color: String, dark: Boolean) {
        prefs.edit().putString("theme_color", color).putBoolean("is_dark_mode", dark).apply()
        _themeColor.value = color
        _isDarkMode.value = dark
    }

    /**
     * Each switch is stored and published separately, so consumers can react to the sound, lobby
     * and private settings on their own.
     */
    fun updateNotifs(sound: Boolean, lobby: Boolean, private: Boolean) {
        prefs.edit().putBoolean("sound_enabled", sound)
            .putBoolean("lobby_notifs", lobby)
            .putBoolean("private_notifs", private)
            .apply()
        _soundEnabled.value = sound
        _lobbyNotifs.value = lobby
        _privateNotifs.value = private
    }

    /**
     * Emits null both when the listener reports an error and when the document is missing. Any
     * user it does emit is flagged `me`, because the only caller passes the logged-in id.
     */
    private fun getUserFlow(userId: String): Flow<User?> = callbackFlow {
        val registration = firestore.collection("users").document(userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(null)
                    return@addSnapshotListener
                }
                val user = snapshot?.toObject(User::class.java)
                user?.me = true
                trySend(user)
            }
        awaitClose { registration.remove() }
    }

    /**
     * Listens to the whole messages collection in ascending timestamp order and keeps the messages
     * exchanged in either direction between the two ids. filter keeps the source order, so the
     * conversation stays chronological; errors emit an empty list.
     */
    fun getDirectMessages(userId: String, myId: String): Flow<List<Message>> = callbackFlow {
        val registration = firestore.collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val all = snapshot?.toObjects(Message::class.java) ?: emptyList()
                // Filter locally
                val filtered = all.filter { msg ->
                    (msg.senderId == userId && msg.receiverId == myId) ||
                    (msg.senderId == myId && msg.receiverId == userId)
                }
                trySend(filtered)
            }
        awaitClose { registration.remove() }
    }

    /**
     * The query filters only on receiverId; the sender match and the unread test are applied
     * locally. A document without an isRead field reads as null, not false, so it is not counted.
     */
    fun getUnreadCount(userId: String, myId: String): Flow<Int> = callbackFlow {
        val registration = firestore.collection("messages")
            .whereEqualTo("receiverId", myId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(0)
                    return@addSnapshotListener
                }
                val unread = snapshot?.documents?.count { doc ->
                    doc.getString("senderId") == userId && doc.getBoolean("isRead") == false
                } ?: 0
                trySend(unread)
            }
        awaitClose { registration.remove() }
    }

    /**
     * Emits (unread, read) for all messages sent to myId. For example, 5 documents of which 2 have
     * isRead == false give Pair(2, 3). Documents without isRead count as read, because read is the
     * total minus unread.
     */
    fun getMyDirectMessageStats(myId: String): Flow<Pair<Int, Int>> = callbackFlow {
        val registration = firestore.collection("messages")
            .whereEqualTo("receiverId", myId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(Pair(0, 0))
                    return@addSnapshotListener
                }
                val allDocs = snapshot?.documents ?: emptyList()
                val unread = allDocs.count { it.getBoolean("isRead") == false }
                val read = allDocs.size - unread
                trySend(Pair(unread, read))
            }
        awaitClose { registration.remove() }
    }

    /**
     * Marks every unread message from userId to myId as read in one batch. If the three-filter
     * query or the commit throws, it retries with only the receiverId filter and applies the
     * sender and isRead tests locally; a second failure is only printed.
     */
    suspend fun markMessagesAsRead(userId: String, myId: String) {
        try {
            val snapshot = firestore.collection("messages")
                .whereEqualTo("senderId", userId)
                .whereEqualTo("receiverId", myId)
                .whereEqualTo("isRead", false)
                .get()
                .await()
            val batch = firestore.batch()
            for (doc in snapshot.documents) {
                batch.update(doc.reference, "isRead", true)
            }
            batch.commit().await()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val snapshot = firestore.collection("messages")
                    .whereEqualTo("receiverId", myId)
                    .get()
                    .await()
                val batch = firestore.batch()
                for (doc in snapshot.documents) {
                    if (doc.getString("senderId") == userId && doc.getBoolean("isRead") == false) {
                        batch.update(doc.reference, "isRead", true)
                    }
                }
                batch.commit().await()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * An existing user document is left untouched, so username and schoolLocation are stored only
     * on first sign-in. The login state is set in both cases.
     */
    suspend fun registerOrLoginGoogleUser(googleId: String, username: String, schoolLocation: String) {
        val userRef = firestore.collection("users").document(googleId)
        val doc = userRef.get().await()
        if (!doc.exists()) {
            val newUser = User(
                id = googleId,
                username = username,
                bio = "",
                schoolLocation = schoolLocation,
                profilePicUrl = ""
            )
            userRef.set(newUser).await()
        }
        setLoggedInUser(googleId)
    }

    /**
     * Returns null when the document does not exist; Firestore failures propagate out of await().
     */
    suspend fun getUser(id: String): User? {
        val doc = firestore.collection("users").document(id).get().await()
        return doc.toObject(User::class.java)
    }

    /**
     * Passing null logs out. A non-null id also triggers an asynchronous FCM token fetch whose
     * result is written to that user's fcmToken field; failures of the fetch or the update are
     * ignored.
     */
    fun setLoggedInUser(userId: String?) {
        prefs.edit().putString("logged_in_user_id", userId).apply()
        _loggedInUserId.value = userId
        if (userId != null) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    firestore.collection("users").document(userId).update("fcmToken", token)
                }
            }
        }
    }

    suspend fun updateProfile(bio: String, profilePicUrl: String) {
        // Returns without writing when no one is logged in.
        val myId = _loggedInUserId.value ?: return
        firestore.collection("users").document(myId)
            .update(mapOf("bio" to bio, "profilePicUrl" to profilePicUrl))
            .await()
    }

    suspend fun sendMessage(text: String, senderId: String, receiverId: String, imageUrl: String? = null) {
        // document() creates the id locally before the write, so the stored Message carries its
        // own id, which deleteMessage and the batch deletes later use.
        val docRef = firestore.collection("messages").document()
        val msg = Message(
            id = docRef.id,
            text = text,
            senderId = senderId,
            receiverId = receiverId,
            timestamp = System.currentTimeMillis(),
            isRead = false,
            imageUrl = imageUrl
        )
        docRef.set(msg).await()
    }

    suspend fun deleteMessage(messageId: String) {
        try {
            // Errors, such as a failed delete, are printed and swallowed, so callers cannot tell
            // whether the delete succeeded.
            firestore.collection("messages").document(messageId).delete().await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun backupAndDeleteOldMessages(myId: String) {
        try {
            // 60 days in milliseconds: 60 × 86,400,000 = 5,184,000,000.
            val sixtyDaysAgo = System.currentTimeMillis() - (60L * 24 * 60 * 60 * 1000)
            
            val snapshot1 = firestore.collection("messages").whereEqualTo("senderId", myId).whereLessThan("timestamp", sixtyDaysAgo).get().await()
            val snapshot2 = firestore.collection("messages").whereEqualTo("receiverId", myId).whereLessThan("timestamp", sixtyDaysAgo).get().await()
            
            // A message from myId to myId matches both queries, so distinctBy removes the
            // duplicate; the timestamp sort puts the PDF in chronological order.
            val oldMessages = (snapshot1.toObjects(Message::class.java) + snapshot2.toObjects(Message::class.java)).distinctBy { it.id }.sortedBy { it.timestamp }
            
            if (oldMessages.isEmpty()) return

            // The file name comes from the current local time, so each backup gets a name that is
            // unique to the second.
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val fileName = "QSACTalk_Backup_${sdf.format(Date())}.pdf"

            val success = PdfGenerator.generatePdf(appContext, oldMessages, fileName)
            
            // Messages are deleted only after the PDF reports success, so a failed export leaves
            // the data in place.
            if (success) {
                val batch = firestore.batch()
                for (msg in oldMessages) {
                    batch.delete(firestore.collection("messages").document(msg.id))
                }
                batch.commit().await()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun autoDeleteOldImages(myId: String) {
        try {
            // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
            val oneMonthAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
            
            val snapshot1 = firestore.collection("messages").whereEqualTo("receiverId", "lobby").whereLessThan("timestamp", oneMonthAgo).get().await()
            val snapshot2 = firestore.collection("messages").whereEqualTo("senderId", myId).whereLessThan("timestamp", oneMonthAgo).get().await()
            val snapshot3 = firestore.collection("messages").whereEqualTo("receiverId", myId).whereLessThan("timestamp", oneMonthAgo).get().await()
            
            // Covers old lobby messages plus old messages sent or received by myId; distinctBy
            // stops a message that matches more than one query from being handled twice.
            val allMessages = (snapshot1.toObjects(Message::class.java) + snapshot2.toObjects(Message::class.java) + snapshot3.toObjects(Message::class.java)).distinctBy { it.id }
            
            for (msg in allMessages) {
                if (msg.imageUrl != null) {
                    // Only http URLs point at Storage objects and are deleted there; other values,
                    // such as the data URIs made by uploadImage, are just cleared. A failed
                    // Storage delete still clears the field.
                    if (msg.imageUrl!!.startsWith("http")) {
                        try {
                            val storageRef = Firebase.storage.getReferenceFromUrl(msg.imageUrl!!)
                            storageRef.delete().await()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    firestore.collection("messages").document(msg.id).update("imageUrl", null).await()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the IO dispatcher and returns a data URI with a base64 JPEG at quality 70; the image
     * is not uploaded anywhere here.
     */
    suspend fun uploadImage(uri: Uri): String {
        return withContext(Dispatchers.IO) {
            val input = appContext.contentResolver.openInputStream(uri)
            val originalBitmap = input.use { BitmapFactory.decodeStream(it) }
            
            // The longer side becomes 800 and the other keeps the ratio. For example, 1600×1200
            // gives 800×600, 600×1200 gives 400×800 and a square gives 800×800. Smaller images are
            // scaled up to the same size.
            val aspectRatio = originalBitmap.width.toFloat() / originalBitmap.height.toFloat()
            val targetSize = 800
            
            val width = if (aspectRatio > 1) targetSize else (targetSize * aspectRatio).toInt()
            val height = if (aspectRatio > 1) (targetSize / aspectRatio).toInt() else targetSize
            
            val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true)
            
            val baos = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            val bytes = baos.toByteArray()
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            
            "data:image/jpeg;base64,$encoded"
        }
    }

    /**
     * flatMapLatest drops the listener for the previous id whenever the login changes; a
     * logged-out state emits a single null.
     */
    val me: Flow<User?> = loggedInUserId.flatMapLatest { id ->
        if (id == null) flowOf(null) else getUserFlow(id)
    }

    val allUsers: Flow<List<User>> = callbackFlow {
        // The id is read once, when collection starts, so a later login change does not update the
        // `me` flags of a running collector.
        val myId = _loggedInUserId.value
        val registration = firestore.collection("users")
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val users = snapshot?.documents?.mapNotNull { doc ->
                    val u = doc.toObject(User::class.java)
                    // Documents that cannot be converted are dropped by mapNotNull.
                    if (u != null && u.id == myId) u.me = true
                    u
                } ?: emptyList()
                trySend(users)
            }
        awaitClose { registration.remove() }
    }

    val lobbyMessages: Flow<List<Message>> = callbackFlow {
        val registration = firestore.collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val messages = snapshot?.toObjects(Message::class.java) ?: emptyList()
                // Lobby messages are those with a null, empty or "lobby" receiverId. isNullOrEmpty
                // already covers the null case, and the timestamp order from the query is kept.
                trySend(messages.filter { it.receiverId == null || it.receiverId == "lobby" || it.receiverId.isNullOrEmpty() })
            }
        awaitClose { registration.remove() }
    }
}
