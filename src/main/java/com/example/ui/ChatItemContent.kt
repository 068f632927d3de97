/*
 * Composes one row of a lazy chat list: it takes the message at the given index, marks whether
 * myId sent it, looks up its sender in allUsers and hands all of it to MessageBubble. The delete
 * and save-as-PDF actions are kept in the composer's remembered slots. They are rebuilt only when
 * their callback or context changes, or the message instance changes, so an unchanged row passes
 * MessageBubble the same action objects. Change bits for scope and index let the whole row be
 * skipped when recomposition is skipping and neither has changed.
 */
package com.example.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.data.Message
import com.example.data.User

class ChatItemContent(
    private val items: List<Message>,
    private val myId: String,
    private val allUsers: List<User>,
    private val onDeleteMessage: (String) -> Unit,
    private val context: Context
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Build the change mask for scope and index so an unchanged item can be skipped
        var dirty = changed
        // When the caller left scope's bits (mask 6) unset, scope is compared here: 4 means
        // changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index gets the same treatment in mask 0x30, where 32 means changed and 16 means
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 0x92, so the row is skipped only with scope unchanged (2), index unchanged (16),
        // bit 0x80 set and bit 1 clear.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws if index is outside items.
        val msg = items[index]
        composer.startReplaceGroup(82434193)
        sourceInformation(composer, "C*199@7858L27,200@7916L652,195@7705L881:MainLayouts.kt#naom5h")

        val isMe = msg.senderId == myId
        // Null when no user has the sender id; with duplicates, the first match wins.
        val sender = allUsers.find { it.id == msg.senderId }

        sourceInformationMarkerStart(composer, -1521353817, "CC(remember):MainLayouts.kt#9igjgp")
        val deleteChanged = composer.changed(onDeleteMessage) or composer.changedInstance(msg)
        var onDelete = composer.rememberedValue()
        if (deleteChanged || onDelete === Composer.Empty) {
            onDelete = ChatDeleteMessageAction(onDeleteMessage, msg)
            composer.updateRememberedValue(onDelete)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -1521351336, "CC(remember):MainLayouts.kt#9igjgp")
        val savePdfChanged = composer.changedInstance(context) or composer.changedInstance(msg)
        var onSavePdf = composer.rememberedValue()
        if (savePdfChanged || onSavePdf === Composer.Empty) {
            onSavePdf = ChatSaveMessagePdfAction(context, msg)
            composer.updateRememberedValue(onSavePdf)
        }
        sourceInformationMarkerEnd(composer)

        @Suppress("UNCHECKED_CAST")
        MessageBubble(
            msg,
            sender,
            isMe,
            onDelete as () -> Unit,
            onSavePdf as () -> Unit,
            composer,
            0
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
