/*
 * A content-type function that gives every chat item the same null type.
 */
package com.example.ui

object ChatItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every element.
     */
    override fun invoke(e: Any?): Nothing? {
        return null
    }
}
