/*
 * Returns the supplied key function's result for the item at a position.
 */
package com.example.ui

class UsersListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
