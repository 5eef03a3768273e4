/*
 * Call outcomes; merging yields ANSWERED whenever any snapshot has a connect time.
 */
package com.zenrovex.letstalkh.data.db.entities

enum class CallStatus {
    MISSED,
    DECLINED,
    ANSWERED,
    FAILED,
    CANCELLED,
}
