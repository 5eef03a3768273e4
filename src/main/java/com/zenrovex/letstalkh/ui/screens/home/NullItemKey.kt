/*
 * Key function that yields null for whatever item it is given.
 */
package com.zenrovex.letstalkh.ui.screens.home

private val NullItemKey: (Any?) -> Any? = { null }
