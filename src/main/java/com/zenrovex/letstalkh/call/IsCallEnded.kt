package com.zenrovex.letstalkh.call

/** The call counts as ended once there is no active call info. */
internal suspend fun isCallEnded(info: ActiveCallInfo?): Boolean = info == null
