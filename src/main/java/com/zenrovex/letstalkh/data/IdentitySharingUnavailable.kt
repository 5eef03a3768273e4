package com.zenrovex.letstalkh.data

/** Thrown when identity sharing is not available. */
class IdentitySharingUnavailable(message: String) : Exception(message)
