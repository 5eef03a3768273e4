/*
 * Shows a modal sheet where the user picks how to add a contact, and reports the pick only through
 * callbacks. Each button just invokes its callback, so the caller decides whether to close the
 * sheet after a pick or on onDismissRequest. A private helper gives every method the same
 * full-width pill button. The subtitle and the NFC button both depend on the same null check of
 * onAddByNfc, so they always agree.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Bottom sheet for adding a contact, offering the connection methods:
 *  • Add By QR
 *  • Add By PIN
 *  • Add By NFC — only rendered when [onAddByNfc] is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactBottomSheet(
    onDismissRequest: () -> Unit,
    onAddByQr: () -> Unit,
    onAddByPin: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    onAddByNfc: (() -> Unit)? = null
) {
    // The default sheetState skips the partially expanded stop, so the sheet opens at full height.
    // A caller passing its own state keeps that choice in its own hands.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = AppColors.surface,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    ) {
        // The two padding calls stack, giving 24dp on each side, 32dp above the title and 40dp
        // below the last button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 32.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Add Contact",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = AppColors.text,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
            // This text must list the same methods as the buttons below, so it checks onAddByNfc
            // exactly as the NFC button does.
            Text(
                if (onAddByNfc != null) "Connect by QR code, PIN or NFC." else "Connect by QR code or PIN.",
                fontSize = 13.5.sp,
                color = AppColors.muted,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            Spacer(modifier = Modifier.height(28.dp))

            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                ContactMethodButton("Add By QR", onAddByQr)
                ContactMethodButton("Add By PIN", onAddByPin)
                // let runs only for a non-null callback, so without NFC support the button is left
                // out entirely rather than shown disabled.
                onAddByNfc?.let { ContactMethodButton("Add By NFC", it) }
            }
        }
    }
}

@Composable
private fun ContactMethodButton(label: String, onClick: () -> Unit) {
    // The colours are swapped: the text colour fills the button and the surface colour draws the
    // label, so each button stands out against the sheet's surface-coloured background.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.text, contentColor = AppColors.surface),
        shape = RoundedCornerShape(25.dp),
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}
