/*
 * Lays out one news entry in the parent column: a row with the title and a metadata line beside an
 * optional delete button, then a body preview. Nothing is deleted here; the button only stores the
 * entry in the caller's newsToDelete state for the caller to act on.
 */
package ru.lannerel.journalteacher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lannerel.journalteacher.data.NewsDto

@Composable
internal fun ColumnScope.NewsItemContent(
    n: NewsDto,
    canPublish: Boolean,
    newsToDelete: MutableState<NewsDto?>,
) {
    // Заголовок жирно, метаданные мельче и серым.
    // При праве публикации — кнопка удаления новости.
    Row {
        // Weight 1f gives the text column the width left after the 32dp delete button, so long
        // titles wrap instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text(
                n.title,
                color = ink,
                fontWeight = FontWeight.Bold,
            )
            // Blank parts are filtered out before joining, so missing pieces leave no stray
            // separators. For example, an unpinned entry with a blank author shows only the first
            // ten characters of created.
            val meta = listOf(
                if (n.pinned) "📌 закреплено" else "",
                n.author,
                n.created.take(10),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                meta,
                color = ink3,
                fontSize = 10.sp,
            )
        }
        if (canPublish) {
            IconButton(
                onClick = { newsToDelete.value = n },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Удалить новость",
                    tint = ink3,
                )
            }
        }
    }
    // A blank body adds nothing to the layout; any other body is cut to five lines, with an
    // ellipsis where it is cut.
    if (n.body.isNotBlank()) {
        Text(
            n.body,
            color = ink2,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
