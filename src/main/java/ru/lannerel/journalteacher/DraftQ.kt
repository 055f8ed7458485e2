/*
 * Holds one editable test question and turns it to and from QItemDto. fromItem loads a saved item,
 * withKind switches the question type while keeping entered text, problem() gives the first
 * validation message, and toItem trims and drops blank entries for saving. The kinds "one", "many"
 * and "match" have their own rules, and any other kind string uses the answers list. Each draft
 * built by the constructor takes the next key from draftKeys, and copy() keeps that key.
 */
package ru.lannerel.journalteacher

import java.util.concurrent.atomic.AtomicLong
import ru.lannerel.journalteacher.data.QItemDto

// Keys of question drafts, unique for the app's run (list keys in the builder).
internal val draftKeys = AtomicLong(1)

// ---- Черновик вопроса теста ------------------------------------------------

data class DraftQ(
    val key: Long = draftKeys.getAndIncrement(),
    val id: Long = 0,
    val kind: String = "one",
    val text: String = "",
    val points: Int = 1,
    val options: List<String> = emptyList(),
    val right: Set<Int> = emptySet(),       // индексы options
    val pairs: List<Pair<String, String>> = emptyList(),
    val answers: List<String> = emptyList(),
) {
    /** null, если вопрос готов к сохранению — иначе текст ошибки. */
    fun problem(): String? {
        // The blank-text check runs first, so its message comes before any option or answer error.
        if (text.isBlank()) return "Впишите текст вопроса"
        when (kind) {
            "one", "many" -> {
                // Blank options are not counted, because toItem drops them.
                if (options.count { it.isNotBlank() } < 2) return "Нужно минимум два варианта ответа"
                // A right index only counts if it points to a non-blank option; for options
                // ["a","","c"] with right {1}, this check fails.
                if (options.indices.filter { it in right && options[it].isNotBlank() }.isEmpty())
                    return "Отметьте правильный вариант"
            }
            "match" -> if (pairs.none { it.first.isNotBlank() && it.second.isNotBlank() })
                // Pairs with an empty side are ignored here, and toItem drops them too.
                return "Добавьте хотя бы одну пару"
            else -> if (answers.none { it.isNotBlank() })
                return "Укажите правильный ответ"
        }
        return null
    }

    fun toItem(): QItemDto {
        // Each kept option keeps its original index, so right can be remapped: for ["a","","c"]
        // with right {2}, newRight becomes [1].
        val kept = options.withIndex().filter { it.value.isNotBlank() }
        // индексы верных вариантов пересчитываются после удаления пустых
        val newRight = kept.withIndex().filter { it.value.index in right }.map { it.index }
        return QItemDto(
            id = id, kind = kind, text = text.trim(), points = points,
            options = kept.map { it.value.trim() },
            right = newRight,
            pairs = pairs.filter { it.first.isNotBlank() && it.second.isNotBlank() }
                .map { listOf(it.first.trim(), it.second.trim()) },
            answers = answers.filter { it.isNotBlank() }.map { it.trim() },
        )
    }

    /** Переключение вида вопроса с переносом уже введённого: варианты ↔ правильные ответы. */
    fun withKind(newKind: String) = when (newKind) {
        "match" -> copy(kind = newKind, pairs = pairs.ifEmpty { listOf("" to "", "" to "") })
        "one", "many" -> copy(
            kind = newKind,
            options = options.ifEmpty { answers.ifEmpty { listOf("", "") } }
                .let { if (it.size < 2) it + "" else it },
            // при переходе к единственному выбору остаётся один верный, а не все
            right = if (newKind == "one") right.take(1).toSet() else right,
        )
        else -> copy(
            kind = newKind,
            answers = answers.ifEmpty {
                // Starts the answers from the texts of the options marked right: for ["a","b"]
                // with right {1}, answers become ["b"].
                options.filterIndexed { i, _ -> i in right }.ifEmpty { listOf("") }
            },
        )
    }

    companion object {
        /**
         * Options and pairs start with three empty slots, and other kinds start with one empty
         * answer.
         */
        fun blank(kind: String): DraftQ {
            val q = DraftQ(kind = kind)
            return when (kind) {
                "one", "many" -> q.copy(options = listOf("", "", ""))
                "match" -> q.copy(pairs = listOf("" to "", "" to "", "" to ""))
                else -> q.copy(answers = listOf(""))
            }
        }

        /**
         * Points are limited to 1..10, null lists become empty, and a pair list shorter than two
         * is dropped.
         */
        fun fromItem(q: QItemDto) = DraftQ(
            id = q.id, kind = q.kind, text = q.text, points = q.points.coerceIn(1, 10),
            options = q.options ?: emptyList(),
            right = (q.right ?: emptyList()).toSet(),
            pairs = (q.pairs ?: emptyList()).filter { it.size >= 2 }.map { it[0] to it[1] },
            answers = q.answers ?: emptyList(),
        )
    }
}
