package com.zenrovex.letstalkh.data.network

/** One ICE server entry: its URLs and optional credentials. */
data class CallIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
