/*
 * Declares the Room database, which holds only HistoryRecord rows and hands them out through
 * historyDao. The nested converters let Room store the PhotoAIType and ProcessingStatus columns as
 * their constant names.
 */
package com.app.aiimglarger.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.app.aiimglarger.data.local.dao.HistoryDao
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus

@Database(entities = [HistoryRecord::class], version = 4, exportSchema = false)
@TypeConverters(AppDatabase.Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    /** Enums are stored by name. */
    class Converters {
        @TypeConverter
        fun fromPhotoAIType(type: PhotoAIType): String = type.name

        /**
         * valueOf throws IllegalArgumentException for a stored name that is no longer in the enum,
         * so renaming or removing a constant breaks the reading of older rows.
         */
        @TypeConverter
        fun toPhotoAIType(name: String): PhotoAIType = PhotoAIType.valueOf(name)

        @TypeConverter
        fun fromProcessingStatus(status: ProcessingStatus): String = status.name

        @TypeConverter
        fun toProcessingStatus(name: String): ProcessingStatus = ProcessingStatus.valueOf(name)
    }
}
