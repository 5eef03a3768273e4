/*
 * Returns true only if the whole order id is exactly 32 lowercase hex digits.
 */
package com.zenrovex.letstalkh.data.network

fun isEliteOrderId(order: String): Boolean = order.matches(Regex("[a-f0-9]{32}"))
