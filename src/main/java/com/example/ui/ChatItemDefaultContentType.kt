package com.example.ui

object ChatItemDefaultContentType : (Any?) -> Void? {
    /**
     * Returns null for every element; null is the only value both Void? and Nothing? admit.
     */
    override fun invoke(e: Any?): Nothing? {
        return null
    }
}
