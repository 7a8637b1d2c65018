package ru.calnorio.app.data

/**
 * Ошибка, связанная с подпиской.
 */
class SubscriptionException(msg: String) : Exception(msg)
