/*
 * A draft of a numbered task with its questions and variant labels; every field has a default, so
 * TaskDraft() builds an empty, editable draft. fromItems builds one from QItemDto items and turns
 * each one into a DraftQ through DraftQ.fromItem, keeping their order.
 */
package ru.lannerel.journalteacher

import ru.lannerel.journalteacher.data.QItemDto

/** Черновик номера. */
data class TaskDraft(
    val id: Long = 0,
    val pair: String = "",
    val title: String = "",
    val topic: String = "",
    val grade: String = "",
    val questions: List<DraftQ> = emptyList(),
    val editable: Boolean = true,
    val source: String = "",
    val variantGroup: String = "",
    val variantLabel: String = "",
) {
    companion object {
        /**
         * Arguments reach the constructor by position, so a change to the order of the class's
         * fields must be made here as well.
         */
        fun fromItems(
            id: Long = 0, pair: String, title: String, topic: String, grade: String,
            items: List<QItemDto>, editable: Boolean = true, source: String = "",
            variantGroup: String = "", variantLabel: String = "",
        ) = TaskDraft(id, pair, title, topic, grade,
            items.map { DraftQ.fromItem(it) }, editable, source, variantGroup, variantLabel)
    }
}
