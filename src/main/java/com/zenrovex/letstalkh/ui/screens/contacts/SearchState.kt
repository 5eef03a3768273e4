/*
 * The states a contact search can report to the screen.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

enum class SearchState { IDLE, NOT_FOUND, BLOCKED, FOUND, LOADING, ERROR }
