/*
 * Marks a call as placed (OUTGOING) or received (INCOMING).
 */
package com.zenrovex.letstalkh.data.db.entities

enum class CallDirection { OUTGOING, INCOMING }
