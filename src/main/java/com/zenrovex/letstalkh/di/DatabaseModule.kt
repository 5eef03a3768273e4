/*
 * Registers Hilt bindings in the singleton component so that the database and every DAO are
 * reached through one shared DatabaseHolder. The holder is the only scoped binding here. The
 * database and DAO providers are unscoped, so each injection site triggers a fresh call on that
 * holder rather than reusing a cached result. Whether those calls return the same instances is
 * decided inside DatabaseHolder. Only the holder provider takes a Context, so code that needs a
 * DAO never handles the context itself.
 */
package com.zenrovex.letstalkh.di

import android.content.Context
import com.zenrovex.letstalkh.crypto.db.PreKeyDao
import com.zenrovex.letstalkh.crypto.db.SessionDao
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyDao
import com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyDao
import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.MessageDao
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptDao
import com.zenrovex.letstalkh.data.group.GroupSettingsDao
import com.zenrovex.letstalkh.data.status.StatusDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    // Cada DAO é obtida a partir do DatabaseHolder.

    @Provides
    fun provideOpenDatabase(holder: DatabaseHolder): LetsTalkhDatabase = holder.getDatabase()

    /**
     * Singleton scope yields one holder per application component. It receives the application
     * context, which lives as long as the process rather than as long as any single activity.
     */
    @Provides
    @Singleton
    fun provideDatabaseHolder(@ApplicationContext context: Context): DatabaseHolder =
        DatabaseHolder(context)

    @Provides
    fun provideMessageDao(holder: DatabaseHolder): MessageDao = holder.messageDao()

    @Provides
    fun provideSessionDao(holder: DatabaseHolder): SessionDao = holder.sessionDao()

    @Provides
    fun providePreKeyDao(holder: DatabaseHolder): PreKeyDao = holder.preKeyDao()

    @Provides
    fun provideContactDao(holder: DatabaseHolder): ContactDao = holder.contactDao()

    @Provides
    fun provideContactRequestDao(holder: DatabaseHolder): ContactRequestDao = holder.contactRequestDao()

    @Provides
    fun provideCallDao(holder: DatabaseHolder): CallDao = holder.callDao()

    @Provides
    fun provideGroupDao(holder: DatabaseHolder): GroupDao = holder.groupDao()

    @Provides
    fun provideGroupSettingsDao(holder: DatabaseHolder): GroupSettingsDao = holder.groupSettingsDao()

    @Provides
    fun provideGroupSenderKeyDao(holder: DatabaseHolder): GroupSenderKeyDao = holder.groupSenderKeyDao()

    @Provides
    fun provideSkippedGroupMessageKeyDao(
        holder: DatabaseHolder
    ): SkippedGroupMessageKeyDao = holder.skippedGroupMessageKeyDao()

    @Provides
    fun provideGroupMessageReadReceiptDao(
        holder: DatabaseHolder
    ): GroupMessageReadReceiptDao = holder.groupMessageReadReceiptDao()

    @Provides
    fun provideStatusDao(holder: DatabaseHolder): StatusDao = holder.statusDao()

    @Provides
    fun provideBroadcastDao(holder: DatabaseHolder): BroadcastDao = holder.broadcastDao()
}
