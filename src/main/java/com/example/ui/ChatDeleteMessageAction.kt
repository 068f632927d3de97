/*
 * Invoking it hands the captured message's id to the supplied delete callback.
 */
package com.example.ui

import com.example.data.Message

internal class ChatDeleteMessageAction(
    private val onDeleteMessage: (String) -> Unit,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        onDeleteMessage(msg.id)
    }
}
