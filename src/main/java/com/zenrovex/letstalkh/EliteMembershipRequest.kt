/*
 * Passes the nullable order to appApi.getEliteMembership and returns its unwrapped Retrofit
 * response.
 */
package com.zenrovex.letstalkh

import com.zenrovex.letstalkh.data.network.EliteMembership
import retrofit2.Response

internal suspend fun MainActivity.requestEliteMembership(order: String?): Response<EliteMembership> = appApi
    .getEliteMembership(order)
