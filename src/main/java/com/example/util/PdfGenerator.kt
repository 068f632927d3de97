/*
 * Turns messages into text lines and writes them by hand as a minimal PDF: catalog, page tree, one
 * Helvetica font, then a page and a content stream for every 50 lines. generatePdf formats and
 * wraps the lines and writes the file into Downloads. pdf lays out the objects, records each one's
 * byte offset and builds the cross-reference table from those offsets. escape keeps the text
 * inside Latin-1 and PDF string syntax, so character counts equal byte counts.
 */
package com.example.util

import android.content.Context
import android.os.Environment
import com.example.data.Message
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes messages as a plain text PDF (A4 pages, Helvetica) into the Downloads folder. The PDF is
 * written byte by byte, so it needs no graphics support.
 */
object PdfGenerator {
    /**
     * 50 lines at the 14-unit leading used below start at y 806 and run down to about y 120 on the
     * 842-unit A4 page.
     */
    private const val LINES_PER_PAGE = 50
    private const val CHARS_PER_LINE = 90

    /** One line or more per message: time, sender id and text, and "[image]" where it has one. */
    fun generatePdf(context: Context, messages: List<Message>, fileName: String): Boolean {
        return try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // The time is formatted once per message. Each text line wraps at 90 characters, so a
            // 200-character line gives rows of 90, 90 and 20. An empty line, as in "a\n\nb", stays
            // as one empty row, because chunked gives nothing for "".
            val lines = messages.flatMap { msg ->
                val image = if (msg.imageUrl != null) " [image]" else ""
                "${time.format(Date(msg.timestamp))}  ${msg.senderId}: ${msg.text}$image"
                    .split('\n').flatMap { it.chunked(CHARS_PER_LINE).ifEmpty { listOf("") } }
            }
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            // Any failure in formatting, creating the folder or writing is caught below and
            // reported as false instead of thrown.
            File(dir, fileName).writeBytes(pdf(lines))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun pdf(lines: List<String>): ByteArray {
        // An empty message list still gets one blank page, so the page tree always has a kid.
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        // Objects 1 to 3 are the catalog, the page tree and the font; each page adds its page
        // object and its content stream.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        )
        // Page i is object 4 + 2i and its content stream 5 + 2i, which matches the Kids list
        // above: page 0 is 4 and 5, page 1 is 6 and 7. The stream sets 10 pt Helvetica with
        // 14-unit leading, starts at (40, 806) and shows each line with the ' operator, which
        // moves to the next line first.
        pages.forEachIndexed { i, page ->
            val text = page.joinToString("", "BT /F1 10 Tf 14 TL 40 806 Td\n", "ET") { "(${escape(it)}) '\n" }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            // The length in characters equals the byte length, because escape leaves only
            // characters that ISO-8859-1 stores in one byte.
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        // Each offset is the output size just before the object is written, so it points at the
        // object's "n 0 obj" header.
        val offsets = objects.mapIndexed { i, obj ->
            out.size().also { write("${i + 1} 0 obj\n$obj\nendobj\n") }
        }
        val xref = out.size()
        // Entry 0 is the required free entry, so the table and the trailer's Size are the object
        // count plus one.
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Every entry is exactly 20 bytes: a 10-digit zero-padded offset, a 5-digit generation and
        // "n" with a space and a newline. Locale.ROOT keeps the digits ASCII in any locale.
        offsets.forEach { write("%010d 00000 n \n".format(Locale.ROOT, it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** PDF string escapes; characters outside Latin-1 become '?'. */
    private fun escape(s: String) = buildString {
        for (c in s) {
            when {
                // Parentheses and backslashes would end or break a PDF literal string, so each
                // gets a backslash in front.
                c == '(' || c == ')' || c == '\\' -> append('\\').append(c)
                // Tabs and other control characters, and anything above Latin-1, become '?';
                // newlines never get here, since the text was split on them.
                c < ' ' || c > '\u00ff' -> append('?')
                else -> append(c)
            }
        }
    }
}
