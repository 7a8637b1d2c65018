/*
 * Turns a click on one server into a no-argument callback that passes that server's raw link to
 * onSelect.
 */
package ru.calnorio.app.ui

import ru.calnorio.app.core.ServerProfile

class SelectServerAction(
    private val onSelect: (String) -> Unit,
    private val srv: ServerProfile,
) : () -> Unit {
    override fun invoke() {
        onSelect(srv.rawLink)
    }
}
