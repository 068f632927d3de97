package com.example.data

import com.google.firebase.firestore.Exclude

/**
 * A user as stored in the "users" collection under its Google account id. Every property has a
 * default, so the store can create one without arguments and fill it through its setters.
 */
data class User(
    var id: String = "",
    var username: String = "",
    var bio: String = "",
    var schoolLocation: String = "",
    var profilePicUrl: String = ""
) {
    /** Set on the signed-in user after loading; never stored. */
    @get:Exclude @set:Exclude
    var me: Boolean = false
}
