/*
 * When invoked, it writes the captured message alone to a PDF named after the current local time.
 * It then shows a short toast saying whether PdfGenerator reported success.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import com.example.data.Message
import com.example.util.PdfGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ChatSaveMessagePdfAction(
    private val context: Context,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        // The timestamp has only second resolution, so two saves within one second produce the
        // same file name.
        val fileName = "QSACTalk_Msg_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.pdf"
        val success = PdfGenerator.generatePdf(context, listOf(msg), fileName)
        if (success) {
            Toast.makeText(context, "Message saved as PDF in Downloads", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Failed to save message", Toast.LENGTH_SHORT).show()
        }
    }
}
