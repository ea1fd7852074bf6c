/*
 * Supplies the Room database stored in the file ai_enlarger_db and its history DAO as single
 * application-wide instances. A database at version 3 is upgraded in place by adding two columns.
 */
package com.app.aiimglarger.di

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.app.aiimglarger.data.local.AppDatabase
import com.app.aiimglarger.data.local.dao.HistoryDao

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // NOT NULL columns need a default so existing rows get a value, so records saved
            // before the upgrade read 0 for both original dimensions.
            database.execSQL("ALTER TABLE history_records ADD COLUMN originalWidth INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE history_records ADD COLUMN originalHeight INTEGER NOT NULL DEFAULT 0")
        }
    }

    @Provides
    @Singleton
    fun provideAppDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "ai_enlarger_db"
        )
        .addMigrations(MIGRATION_3_4)
        .fallbackToDestructiveMigration()
        .build()
    }

    @Provides
    @Singleton
    fun provideHistoryDao(database: AppDatabase): HistoryDao {
        return database.historyDao()
    }
}
