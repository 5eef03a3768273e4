/*
 * Carries a single boolean that says whether to accept.
 */
package com.zenrovex.letstalkh.data.network

data class CommunityAcceptBody(val accept: Boolean)
