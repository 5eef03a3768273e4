package com.zenrovex.letstalkh.data.contacts

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactRequestDao {

    /**
     * A request whose primary key is already stored replaces the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRequest(request: ContactRequestEntity)

    /**
     * Each element follows the same replace rule as insertRequest.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRequests(requests: List<ContactRequestEntity>)

    /** Requests sent by [pin], newest first, as a Flow that re-emits on table changes */
    @Query("SELECT * FROM contact_requests WHERE senderPin = :pin ORDER BY timestamp DESC")
    fun getSentRequestsFlow(pin: String): Flow<List<ContactRequestEntity>>

    /** Requests received by [pin], newest first, as a Flow that re-emits on table changes */
    @Query("SELECT * FROM contact_requests WHERE receiverPin = :pin ORDER BY timestamp DESC")
    fun getReceivedRequestsFlow(pin: String): Flow<List<ContactRequestEntity>>

    /** One-shot versions of the queries above */
    @Query("SELECT * FROM contact_requests WHERE senderPin = :pin ORDER BY timestamp DESC")
    suspend fun getSentRequests(pin: String): List<ContactRequestEntity>

    @Query("SELECT * FROM contact_requests WHERE receiverPin = :pin ORDER BY timestamp DESC")
    suspend fun getReceivedRequests(pin: String): List<ContactRequestEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM contact_requests WHERE id = :requestId LIMIT 1")
    suspend fun getRequest(requestId: Int): ContactRequestEntity?

    @Query("UPDATE contact_requests SET status = :status WHERE id = :requestId")
    suspend fun updateRequestStatus(requestId: Int, status: String)

    /**
     * Deleting an id with no row changes nothing and does not throw.
     */
    @Query("DELETE FROM contact_requests WHERE id = :requestId")
    suspend fun deleteRequest(requestId: Int)
}
