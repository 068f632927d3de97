/*
 * Returns the supplied content-type function's result for the item at a given position.
 */
package com.example.ui

class UsersListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
