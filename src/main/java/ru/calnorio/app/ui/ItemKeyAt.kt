/*
 * Adapts a per-item key function into a lookup by index into items.
 */
package ru.calnorio.app.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
