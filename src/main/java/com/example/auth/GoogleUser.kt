package com.example.auth

/** The Google account that signed in; id is the account's stable id, used as the user id. */
data class GoogleUser(val id: String)
