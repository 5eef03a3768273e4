/*
 * Renders chat message text with tappable links and an optional translation. TranslatedTextContent
 * shows the translated text, or the original if there is none, and under a translation adds the
 * original in smaller muted italics; both texts go through LinkedMessageText. LinkedMessageText
 * builds one annotated string per input: first it marks the app's invitation links that
 * ContactQr.parse accepts, then web links that do not overlap those invitations. TranslationStatus
 * shows a phase line that acts as a retry button when its text contains "retry".
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.ui.theme.AppColors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val explicitWebLink = Regex("")

@Composable
fun TranslatedTextContent(original: String, translated: String?) {
    // A null translation shows the original alone and skips the footer below.
    val displayedText = translated ?: original
    LinkedMessageText(
        value = displayedText,
        style = messageTextStyle(15),
        color = AppColors.text
    )
    // The footer appears only when a translation exists, so the untranslated wording stays visible
    // under it.
    translated?.let {
        Row(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                Icons.Default.Translate,
                contentDescription = "Original message",
                modifier = Modifier.size(12.dp),
                tint = AppColors.muted
            )
            // weight(1f) lets the original wrap within the row width left over beside the 12dp
            // icon.
            LinkedMessageText(
                value = original,
                style = messageTextStyle(10).copy(fontStyle = FontStyle.Italic),
                color = AppColors.muted,
                modifier = Modifier.weight(1f).padding(start = 6.dp)
            )
        }
    }
}

@Composable
fun LinkedMessageText(
    value: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val linkColor = AppColors.accent
    // The cache is keyed on value, link colour, context and URI handler, because the click lambdas
    // capture context and uriHandler; changing any of these rebuilds the spans and handlers.
    val annotated = remember(value, linkColor, context, uriHandler) {
        buildAnnotatedString {
            append(value)
            val linkStyle = TextLinkStyles(
                SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
            )
            // Links the half-open range [start, end). On tap, a letstalkh: link becomes an
            // explicit ACTION_VIEW intent aimed at MainActivity, so it stays in the app; any other
            // link goes to the URI handler. An IllegalArgumentException from either call shows a
            // toast.
            fun open(start: Int, end: Int, destination: String) {
                addLink(
                    LinkAnnotation.Url(destination, linkStyle) {
                        try {
                            if (destination.startsWith("letstalkh:", ignoreCase = true)) {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(destination),
                                        context,
                                        MainActivity::class.java
                                    )
                                )
                            } else uriHandler.openUri(destination)
                        } catch (e: IllegalArgumentException) {
                            Toast.makeText(context, "Could not open this link.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    start,
                    end
                )
            }

            // A match runs until the first whitespace, angle bracket or quote, and the scheme and
            // path are matched case-insensitively.
            val invitations = Regex("""(?i)letstalkh://add\?[^\s<>"']+""").findAll(value)
            val invitationRanges = invitations.mapNotNull { match ->
                val link = match.value.trimEnd(*charArrayOf())
                // Matches that the parser rejects get no invitation range, so they do not block
                // web links in the passes below.
                if (ContactQr.parse(link).isSuccess) {
                    // The range is inclusive, so open receives endInclusive + 1. For example, a
                    // 20-character link at 4 gives the range 4..23 and the call open(4, 24, link).
                    val start = match.range.first
                    (start until start + link.length).also { range -> open(start, range.endInclusive + 1, link) }
                } else null
            }.toList()

            // Checks the overlap of [start, start+length) with each inclusive range. With an
            // invitation at 4..23, start 20 and length 5 give 4 < 25 and 23 >= 20, so the spot is
            // not free.
            fun isFree(start: Int, length: Int) = invitationRanges.none {
                it.first < start + length && it.last >= start
            }

            val explicitLinks = explicitWebLink.findAll(value)
            // These ranges are kept so that the Patterns.WEB_URL pass skips anything this pass
            // already handled.
            val explicitRanges = explicitLinks.map { it.range }.toList()
            fun openWeb(start: Int, rawValue: String) {
                if (!isFree(start, rawValue.length)) return

                var url = rawValue.trimEnd(*charArrayOf())
                // Drop trailing closing brackets that have no matching opening bracket.
                listOf('(' to ')', '[' to ']', '{' to '}').forEach { (opening, closing) ->
                    while (
                        url.endsWith(closing) &&
                        url.count { it == closing } > url.count { it == opening }
                    ) {
                        // Only unmatched closers are dropped. "example.com/a)" has one ')' and no
                        // '(', so it loses the ')', while "wiki/Foo_(bar)" is balanced and stays
                        // whole.
                        url = url.dropLast(1).trimEnd(*charArrayOf())
                    }
                }
                // A candidate left empty after trimming, or one containing a backslash, gets no
                // link.
                if (url.isEmpty() || '\\' in url) return

                val normalized = when {
                    url.startsWith("https://", ignoreCase = true) ||
                        url.startsWith("http://", ignoreCase = true) -> url
                    "://" in url -> return
                    else -> "https://$url"
                }

                // If OkHttp cannot parse the URL, it returns null and no link is added.
                normalized.toHttpUrlOrNull()?.let { parsed ->
                    // Prevent a URL such as https://trusted.example@evil.example
                    // from appearing trustworthy in the message body.
                    if (parsed.username.isEmpty() && parsed.password.isEmpty()) {
                        // The underline covers only the trimmed text as written, with no added
                        // scheme, while the tap target is OkHttp's canonical form of the URL.
                        open(start, start + url.length, parsed.toString())
                    }
                }
            }

            // Explicit matches run before the Patterns.WEB_URL scan, so they take priority over
            // it.
            explicitLinks.forEach { match ->
                openWeb(match.range.first, match.value)
            }

            val matcher = Patterns.WEB_URL.matcher(value)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                // Compares the half-open matcher span [start, end) with the inclusive explicit
                // ranges.
                val overlapsExplicitLink =
                    explicitRanges.any { it.first < end && it.last >= start }
                val inDomain = start > 0 && value[start - 1] in ""
                val inUserinfo = end < value.length && value[end] in "@\\"
                if (!overlapsExplicitLink && !inDomain && !inUserinfo) {
                    // Each whole match still goes through openWeb, which applies the invitation
                    // overlap, bracket and credential checks.
                    matcher.group()?.let { openWeb(start, it) }
                }
            }
        }
    }
    Text(
        annotated,
        modifier = modifier,
        color = color,
        style = style.copy(lineBreak = LineBreak.Simple)
    )
}

@Composable
fun TranslationStatus(phase: String?, onRetry: () -> Unit) {
    phase?.let {
        // The text is clickable only when it contains lower-case "retry"; the check is
        // case-sensitive, and other phases ignore taps.
        Text(
            it,
            modifier = Modifier
                .padding(top = 4.dp)
                .clickable(enabled = it.contains("retry"), onClick = onRetry),
            color = AppColors.accent,
            style = messageTextStyle(10)
        )
    }
}
