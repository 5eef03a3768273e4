package com.zenrovex.letstalkh.data.contacts

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity)

    /**
     * Stores a contact whose request was accepted. Another identity already stored under the same
     * PIN is replaced only by a fresh acceptance (a request not older than the peer's account);
     * its conversation then moves to the old user id, so the new owner of the PIN starts clean.
     */
    @Transaction
    suspend fun mergeAcceptedContact(contact: ContactEntity, freshAcceptance: Boolean) {
        val existing = getContactByPin(contact.pin)
        if (existing != null && (existing.userId != contact.userId ||
                !existing.publicKeyHex.equals(contact.publicKeyHex, ignoreCase = true))
        ) {
            if (!freshAcceptance) return
            moveRetiredThread(contact.pin, existing.userId)
        }
        insertContact(contact)
    }

    @Query("SELECT * FROM contacts ORDER BY displayName ASC")
    fun getAllContactsFlow(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY displayName ASC")
    suspend fun getAllContacts(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE pin = :pin LIMIT 1")
    suspend fun getContactByPin(pin: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE userId = :userId LIMIT 1")
    suspend fun getContactByUserId(userId: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE publicKeyHex = :publicKeyHex COLLATE NOCASE LIMIT 1")
    suspend fun getContactByPublicKey(publicKeyHex: String): ContactEntity?

    @Query("UPDATE messages SET peerId = :previousId WHERE peerId = :pin")
    suspend fun moveRetiredThread(pin: String, previousId: String)

    @Query("UPDATE contacts SET profilePicUrl = :photo WHERE pin = :pin")
    suspend fun updateProfilePhoto(pin: String, photo: String)

    @Query("""
        UPDATE contacts SET displayName = :name, profilePicUrl = :photo, initials = :initials
        WHERE pin = :pin AND userId = :userId AND publicKeyHex = :identity
            AND (displayName != :name OR profilePicUrl != :photo OR initials != :initials)
    """)
    suspend fun updateContactProfile(pin: String, userId: String, identity: String, name: String, photo: String, initials: String)

    @Query("DELETE FROM contacts WHERE pin = :pin")
    suspend fun deleteContactByPin(pin: String)
}
