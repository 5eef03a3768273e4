/*
 * Returns every stored contact from the contact DAO, suspending during the database access.
 */
package com.zenrovex.letstalkh.call

private suspend fun GroupCallManager.loadContacts() =
    db.contactDao().getAllContacts()
