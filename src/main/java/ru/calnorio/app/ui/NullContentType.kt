package ru.calnorio.app.ui

// Default content type of a list item: none.
internal object NullItemKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
