package ru.calnorio.app.ui

// Default content type of a list item: none.
internal object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
