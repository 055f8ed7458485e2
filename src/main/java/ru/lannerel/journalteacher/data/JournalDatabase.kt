/*
 * Builds the single Room database for the journal cache, at version 3, lazily and once per
 * process, with hand-written migrations from versions 1 and 2.
 */
package ru.lannerel.journalteacher.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        PairEntity::class,
        PeriodEntity::class,
        StudentEntity::class,
        LessonEntity::class,
        MarkEntity::class,
        PendingMarkOp::class,
        PendingLessonOp::class
    ],
    version = 3,
    exportSchema = true,
    autoMigrations = [],
)
abstract class JournalDatabase : RoomDatabase() {
    abstract fun dao(): JournalDao

    companion object {
        @Volatile
        private var INSTANCE: JournalDatabase? = null

        /**
         * Uses double-checked locking, where the volatile read skips the lock once the database is
         * built and the second check inside synchronized stops two threads from building two
         * instances.
         */
        fun get(context: Context): JournalDatabase = INSTANCE ?: synchronized(this) {
            val migration12 = object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // SQLite needs a default value to add a NOT NULL column, so existing lessons
                    // get an empty homework.
                    db.execSQL("ALTER TABLE lessons ADD COLUMN homework TEXT NOT NULL DEFAULT ''")
                }
            }
            val migration23 = object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // These columns must match the PendingLessonOp entity exactly, or Room's
                    // schema check fails when the database opens.
                    db.execSQL("CREATE TABLE IF NOT EXISTS pending_lesson_ops (opId TEXT NOT NULL PRIMARY KEY, kind TEXT NOT NULL, pairKey TEXT NOT NULL, periodId INTEGER NOT NULL, lessonId INTEGER NOT NULL, date TEXT NOT NULL, topic TEXT NOT NULL, homework TEXT NOT NULL, createdAt INTEGER NOT NULL, lastError TEXT NOT NULL)")
                }
            }
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                JournalDatabase::class.java,
                "teacher-journal.db"
            ).addMigrations(migration12, migration23).build().also { INSTANCE = it }
        }
    }
}
