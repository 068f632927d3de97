package com.example.ui

object UsersListItemDefaultContentType : (Any?) -> Void? {
    /**
     * Returns null for every element; null is the only value both Void? and Nothing? admit.
     */
    override fun invoke(e: Any?): Nothing? {
        return null
    }
}
