/*
 * STAND-IN for Firebase Storage (a Google server; its SDK is not served here). An in-memory
 * bucket with only the members this app calls. Nothing in the app uploads (images are kept as
 * data: URLs), so deleting an object that the bucket does not hold fails, as on the server.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

val Firebase.storage: FirebaseStorage get() = FirebaseStorage.instance

class FirebaseStorage private constructor() {
    internal val objects = mutableSetOf<String>()

    /**
     * Any string is accepted here, while the SDK throws IllegalArgumentException for a URL outside
     * its bucket.
     */
    fun getReferenceFromUrl(url: String) = StorageReference(this, url)

    internal companion object {
        val instance = FirebaseStorage()
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val url: String) {
    fun delete(): Task<Void> =
        if (storage.objects.remove(url)) Tasks.forResult(null)
        else Tasks.forException(StorageException("Object does not exist at location: $url"))
}

class StorageException(message: String) : Exception(message)
