/*
 * Selects the linking screen's view: a successful PIN switches to SCANNER, and a scan returns to
 * MAIN.
 */
package com.zenrovex.letstalkh.ui.screens.home

enum class LetsLinkScreenMode {
    MAIN, SCANNER
}
