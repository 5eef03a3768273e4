/*
 * Bound to one NavController, each call runs openHomeAfterRegistration on it; usable wherever a ()
 * -> Unit is expected.
 */
package com.zenrovex.letstalkh.ui.navigation

import androidx.navigation.NavController

internal class OpenHomeAfterRegistrationReference(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.openHomeAfterRegistration()
    }
}
