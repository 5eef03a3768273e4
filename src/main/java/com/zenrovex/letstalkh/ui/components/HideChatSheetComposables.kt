/*
 * Keeps the hide-chat sheet's forgot-password label as a file-private RowScope lambda, so it can
 * serve as a button's content.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * Underlined 12sp text in AppColors.text and ChatFlowFont, styled to read as a link.
 */
private val forgotPasswordText: @Composable RowScope.() -> Unit = {
    Text(
        "Forgot Password",
        color = AppColors.text,
        fontSize = 12.sp,
        fontFamily = ChatFlowFont,
        textDecoration = TextDecoration.Underline,
    )
}
