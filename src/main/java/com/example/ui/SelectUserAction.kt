/*
 * Invoking it passes the captured user to the supplied click callback.
 */
package com.example.ui

import com.example.data.User

internal class SelectUserAction(
    private val onUserClick: (User) -> Unit,
    private val user: User
) : () -> Unit {
    override fun invoke() {
        onUserClick(user)
    }
}
