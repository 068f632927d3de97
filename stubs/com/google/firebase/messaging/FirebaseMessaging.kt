/*
 * STAND-IN for Firebase Cloud Messaging, which needs Google Play services and Google's servers.
 * It only issues a registration token: a random one, made once a process.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * New each process, whereas the SDK's token survives app restarts.
     */
    private val installToken = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
