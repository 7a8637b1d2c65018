/*
 * Draws one row of a lazy list of label-to-package pairs, taking the pair at index i and showing
 * whether its package is in the shared selection set.
 */
package ru.calnorio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

// One row of the excluded-apps list: a checkbox that adds or removes the package from the
// selection, followed by the app label.
@Composable
internal fun LazyItemScope.ExcludedAppItem(
    items: List<Pair<String, String>>,
    current: MutableState<Set<String>>,
    i: Int
) {
    val (label, pkg) = items[i]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each toggle assigns a new set instead of changing the old one, so Compose sees the
        // change and recomposes; adding a package already there or removing one that is absent
        // leaves the set equal.
        Checkbox(checked = current.value.contains(pkg), onCheckedChange = { c -> current.value = if (c) current.value + pkg else current.value - pkg })
        Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
