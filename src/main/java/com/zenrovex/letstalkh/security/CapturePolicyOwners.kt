package com.zenrovex.letstalkh.security

/**
 * A small deterministic registry: multiple owners can set a window's capture
 * policy at the same time without clearing each other's settings. The most
 * recently registered active owner wins.
 */
class CapturePolicyOwners {
    private val owners = LinkedHashMap<Any, Boolean>()

    fun update(owner: Any, allowed: Boolean?) {
        // Re-putting an existing owner keeps its original position. Only removing and re-adding it
        // moves it to the end.
        if (allowed == null) owners.remove(owner) else owners[owner] = allowed
    }

    val allowed: Boolean?
        get() = owners.values.lastOrNull()
}
