/*
 * Normalizes four-digit codes from a scanned QR payload or typed text.
 */
@file:JvmName("OtpSessionKt")

package com.zenrovex.letstalkh.ui.screens.auth

fun parseOtpQr(raw: String): String? =
    raw.trim().takeIf { it.matches(Regex("[0-9]{4}")) }

/**
 * Keeps only digits, mapping any Unicode digit to its ASCII form, and cuts the result to four.
 */
fun otpInput(raw: String): String =
    raw.mapNotNull { it.digitToIntOrNull()?.let { digit -> ('0' + digit) } }
        .take(4)
        .joinToString("")
