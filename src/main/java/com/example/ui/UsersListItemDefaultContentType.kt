/*
 * Gives every user row the same null content type.
 */
package com.example.ui

object UsersListItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every element.
     */
    override fun invoke(e: Any?): Nothing? {
        return null
    }
}
