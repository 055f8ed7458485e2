/*
 * Room data access for a local journal cache, where pairs, periods, students, lessons and marks
 * are stored and most lesson, student and mark queries are scoped by pairKey. Two queue tables,
 * pending_marks and pending_lesson_ops, hold ops that carry a createdAt order and a lastError
 * text. Flow queries re-emit whenever Room sees their tables change, so observers update after any
 * write here. Queue reads return the oldest ops first, and the remap and delete-by-lesson queries
 * keep queued ops tied to lesson ids.
 */
package ru.lannerel.journalteacher.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JournalDao {
    @Query("SELECT * FROM pairs ORDER BY pairId")
    fun observePairs(): Flow<List<PairEntity>>

    /**
     * On a primary-key clash, REPLACE removes the old row and inserts the new one, so fields are
     * never merged. The other REPLACE inserts below follow the same rule.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPairs(items: List<PairEntity>)

    @Query("DELETE FROM pairs")
    suspend fun clearPairs()

    @Query("SELECT * FROM periods ORDER BY `number`")
    fun observePeriods(): Flow<List<PeriodEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPeriods(items: List<PeriodEntity>)

    @Query("DELETE FROM periods")
    suspend fun clearPeriods()

    /**
     * Keeps only the listed period ids. An empty list makes NOT IN () true for every row, so all
     * periods are deleted.
     */
    @Query("DELETE FROM periods WHERE id NOT IN (:ids)")
    suspend fun deletePeriodsExcept(ids: List<Long>)

    /**
     * Sorts by position first, and students sharing a position fall back to name order.
     */
    @Query("SELECT * FROM students WHERE pairKey=:pairKey ORDER BY position, name")
    fun observeStudents(pairKey: String): Flow<List<StudentEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStudents(items: List<StudentEntity>)

    @Query("DELETE FROM students WHERE pairKey=:pairKey")
    suspend fun clearStudents(pairKey: String)

    @Query("DELETE FROM students")
    suspend fun clearAllStudents()

    /**
     * Both pairKey and periodId must match. Rows sort by dateIso as text, then by number within
     * the same dateIso.
     */
    @Query("SELECT * FROM lessons WHERE pairKey=:pairKey AND periodId=:periodId ORDER BY dateIso, number")
    fun observeLessons(pairKey: String, periodId: Long): Flow<List<LessonEntity>>

    @Query("SELECT * FROM marks WHERE pairKey=:pairKey AND lessonId=:lessonId")
    fun observeMarks(pairKey: String, lessonId: Long): Flow<List<MarkEntity>>

    @Query("SELECT * FROM marks WHERE pairKey=:pairKey")
    fun observeMarksForPair(pairKey: String): Flow<List<MarkEntity>>

    /**
     * Runs the same query as observeMarks but reads once, for suspend code that needs a snapshot
     * rather than a stream.
     */
    @Query("SELECT * FROM marks WHERE pairKey=:pairKey AND lessonId=:lessonId")
    suspend fun marksForLesson(pairKey: String, lessonId: Long): List<MarkEntity>

    /**
     * Scoped to the pair, so an id stored under another pair returns null; lessonByAnyId drops
     * that filter.
     */
    @Query("SELECT * FROM lessons WHERE pairKey=:pairKey AND id=:id LIMIT 1")
    suspend fun lessonById(pairKey: String, id: Long): LessonEntity?

    @Query("SELECT * FROM lessons WHERE id=:id LIMIT 1")
    suspend fun lessonByAnyId(id: Long): LessonEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLessons(items: List<LessonEntity>)

    /**
     * A null topic or homework keeps the stored value.
     */
    @Query("UPDATE lessons SET topic=COALESCE(:topic, topic), homework=COALESCE(:homework, homework) WHERE id=:lessonId")
    suspend fun updateLesson(lessonId: Long, topic: String?, homework: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMarks(items: List<MarkEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMark(item: MarkEntity)

    @Query("DELETE FROM lessons WHERE pairKey=:pairKey AND periodId=:periodId")
    suspend fun clearLessons(pairKey: String, periodId: Long)

    @Query("DELETE FROM lessons")
    suspend fun clearAllLessons()

    @Query("DELETE FROM marks WHERE pairKey=:pairKey AND lessonId IN (:lessonIds)")
    suspend fun clearMarksForLessons(pairKey: String, lessonIds: List<Long>)

    @Query("DELETE FROM marks")
    suspend fun clearAllMarks()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPending(item: PendingMarkOp)

    @Query("DELETE FROM pending_marks WHERE opId IN (:ids)")
    suspend fun deletePending(ids: List<String>)

    /**
     * Returns the oldest ops first, capped at limit (1000 by default), so a queue longer than the
     * cap needs more than one read to see every op.
     */
    @Query("SELECT * FROM pending_marks ORDER BY createdAt LIMIT :limit")
    suspend fun pending(limit: Int = 1000): List<PendingMarkOp>

    @Query("SELECT * FROM pending_marks WHERE pairKey=:pairKey ORDER BY createdAt")
    suspend fun pendingForPair(pairKey: String): List<PendingMarkOp>

    @Query("SELECT * FROM pending_marks WHERE lessonId=:lessonId ORDER BY createdAt")
    fun observePendingForLesson(lessonId: Long): Flow<List<PendingMarkOp>>

    @Query("SELECT COUNT(*) FROM pending_marks")
    fun observePendingCount(): Flow<Int>

    @Query("DELETE FROM pending_marks")
    suspend fun clearPending()

    /**
     * Matches on lessonId and studentId only, so every queued op for that cell is removed whatever
     * its pairKey.
     */
    @Query("DELETE FROM pending_marks WHERE lessonId=:lessonId AND studentId=:studentId")
    suspend fun deletePendingForCell(lessonId: Long, studentId: Long)

    @Query("DELETE FROM pending_marks WHERE lessonId=:lessonId")
    suspend fun deletePendingMarksForLesson(lessonId: Long)

    /**
     * Overwrites lastError for one op, and an unknown opId updates nothing.
     */
    @Query("UPDATE pending_marks SET lastError=:error WHERE opId=:id")
    suspend fun setPendingError(id: String, error: String)

    /**
     * Re-points every queued mark op from oldLessonId to newLessonId, while
     * remapPendingLessonLesson does the same for the lesson queue, since each queue is remapped
     * separately.
     */
    @Query("UPDATE pending_marks SET lessonId=:newLessonId WHERE lessonId=:oldLessonId")
    suspend fun remapPendingMarkLesson(oldLessonId: Long, newLessonId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPendingLesson(item: PendingLessonOp)

    @Query("DELETE FROM pending_lesson_ops WHERE opId IN (:ids)")
    suspend fun deletePendingLessonOps(ids: List<String>)

    @Query("SELECT COUNT(*) FROM pending_lesson_ops")
    fun observePendingLessonCount(): Flow<Int>

    @Query("DELETE FROM pending_lesson_ops")
    suspend fun clearPendingLessons()

    @Query("UPDATE pending_lesson_ops SET lastError=:error WHERE opId=:id")
    suspend fun setPendingLessonError(id: String, error: String)

    @Query("UPDATE pending_lesson_ops SET lessonId=:newLessonId WHERE lessonId=:oldLessonId")
    suspend fun remapPendingLessonLesson(oldLessonId: Long, newLessonId: Long)

    /**
     * This query names only the lessons table. Queued ops for the lesson are cleared separately by
     * deletePendingMarksForLesson and deletePendingLessonOpsForLesson, which match on lessonId
     * alone.
     */
    @Query("DELETE FROM lessons WHERE pairKey=:pairKey AND id=:id")
    suspend fun deleteLesson(pairKey: String, id: Long)

    @Query("DELETE FROM marks WHERE pairKey=:pairKey AND lessonId=:lessonId")
    suspend fun deleteMarksForLesson(pairKey: String, lessonId: Long)

    @Query("DELETE FROM pending_lesson_ops WHERE lessonId=:lessonId")
    suspend fun deletePendingLessonOpsForLesson(lessonId: Long)

    /**
     * Runs the same count as observePendingCount, and both emit a new total whenever pending_marks
     * changes.
     */
    @Query("SELECT COUNT(*) FROM pending_marks")
    fun observePendingMarkCount(): Flow<Int>

    /**
     * Uses a fixed cap of 1000, oldest first, unlike pending, whose cap is a parameter.
     */
    @Query("SELECT * FROM pending_lesson_ops ORDER BY createdAt LIMIT 1000")
    suspend fun pendingLessonOps(): List<PendingLessonOp>

    @Query("SELECT * FROM pending_lesson_ops WHERE pairKey=:pairKey ORDER BY createdAt")
    suspend fun pendingLessonOpsForPair(pairKey: String): List<PendingLessonOp>

    @Query("SELECT * FROM pending_lesson_ops WHERE lessonId=:lessonId ORDER BY createdAt")
    suspend fun pendingLessonOpsForLesson(lessonId: Long): List<PendingLessonOp>

    @Query("SELECT * FROM pairs ORDER BY pairId")
    suspend fun allPairs(): List<PairEntity>

    @Query("SELECT * FROM periods ORDER BY `number`")
    suspend fun allPeriods(): List<PeriodEntity>

    /**
     * The inner joins drop any lesson whose pair or period row is missing, so only lessons with
     * both cached appear. BETWEEN is inclusive and compares dateIso as text, so start and finish
     * must use the stored date string format.
     */
    @Query("""
        SELECT l.*, p.subjectTitle, p.classTitle, per.name AS periodName
        FROM lessons l
        JOIN pairs p ON p.pairKey = l.pairKey
        JOIN periods per ON per.id = l.periodId
        WHERE l.dateIso BETWEEN :start AND :finish
        ORDER BY l.dateIso, l.number
    """)
    suspend fun cachedSchedule(start: String, finish: String): List<CachedScheduleRow>
}
