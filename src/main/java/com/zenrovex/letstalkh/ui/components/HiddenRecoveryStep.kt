/*
 * Lists three recovery stages; declaration order fixes each constant's ordinal.
 */
package com.zenrovex.letstalkh.ui.components

enum class HiddenRecoveryStep { Scan, Reveal, Reset }
