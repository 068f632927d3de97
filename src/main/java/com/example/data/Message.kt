package com.example.data

import com.google.firebase.firestore.PropertyName

/**
 * A chat message as stored in the "messages" collection. receiverId is "lobby" (or null/empty in
 * older messages) for the lobby, otherwise the id of the user it was sent to. imageUrl holds a
 * data: URL and is cleared once the image has expired.
 */
data class Message(
    var id: String = "",
    var text: String = "",
    var senderId: String = "",
    var receiverId: String? = null,
    var timestamp: Long = 0,
    // Stored as "isRead", the name the repository queries; a Kotlin isRead maps to "read" otherwise.
    @get:PropertyName("isRead") @set:PropertyName("isRead")
    var isRead: Boolean = false,
    var imageUrl: String? = null
)
