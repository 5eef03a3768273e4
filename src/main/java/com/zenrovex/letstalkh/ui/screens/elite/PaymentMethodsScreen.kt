/*
 * Renders the elite upgrade screen. It is a scrolling page with the user's photo and name, a
 * numbered benefits card and two action buttons, and a modal bottom sheet of payment choices that
 * opens over the page as soon as the screen is first composed. Three remembered flags drive what
 * is shown: showSheet opens the sheet, showPaymentAlert opens a dialog that each of the sheet's
 * buttons raises, and isProcessingPayment swaps the sheet's buttons for a spinner. Only the
 * sheet's last button writes anything, saving the billing model and referral code to
 * SecurePreferences before it opens the dialog. Control returns to the caller through onSkip, from
 * the Subscription button and from the dialog's Skip button.
 */
package com.zenrovex.letstalkh.ui.screens.elite

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.CurrencyBitcoin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.components.rememberProfilePhoto
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * The caller supplies billingModel and referralCode, and they are only written to preferences when
 * the sheet's Payment button is pressed. A referralCode equal to "NONE" is treated as no code and
 * stored as an empty string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentMethodsScreen(
    billingModel: String,
    referralCode: String,
    onSelectCardPayment: (String) -> Unit,
    onPaymentCompleted: () -> Unit,
    onSkip: () -> Unit
) {
    // The context is used only to build the preferences object on the next line.
    val context = LocalContext.current

    // Wrapping the object in remember keeps one SecurePreferences instance across recompositions,
    // so its constructor runs once each time the screen enters composition rather than on every
    // redraw.
    val preferences = remember { SecurePreferences(context) }

    // Fall back to a placeholder name when the stored one is missing or looks like an id
    val displayName = remember {
        // The stored name is read once, inside remember, so the text does not change if the stored
        // name changes while the screen is showing.
        val saved = preferences.getDisplayName()
        // Any hyphen anywhere triggers the fallback. "user-42" is replaced, and so is a hyphenated
        // name such as "Ann-Marie". "Sam" is kept as is, and null or whitespace-only values also
        // fall back.
        if (saved.isNullOrBlank() || saved.contains("-")) {
            "Alex Sample"
        } else {
            saved
        }
    }
    // The returned value is passed straight to ProfilePhoto inside the circular frame below.
    val profilePhotoPath = rememberProfilePhoto(preferences)

    // The flag starts as true, so the payment sheet opens immediately. Dismissing the sheet sets
    // it to false, and "Continue Using Payment Method" sets it back to true. Because these flags
    // use remember rather than rememberSaveable, all three return to their initial values if the
    // activity is recreated, for example after a configuration change.
    var showSheet by remember { mutableStateOf(true) }
    // All three pill buttons in the sheet set this flag. Only the dialog's dismiss request and its
    // Ok button clear it.
    var showPaymentAlert by remember { mutableStateOf(false) }   // popup for all payment options
    // While this flag is true, the sheet shows a progress spinner instead of the three payment
    // buttons.
    var isProcessingPayment by remember { mutableStateOf(false) }

    // The dialog is composed only while its flag is set. Closing it leaves showSheet untouched, so
    // the sheet behind it stays open.
    if (showPaymentAlert) {
        AlertDialog(
            onDismissRequest = { showPaymentAlert = false },
            title = { Text("Payment Portal Open :") },
            text = {
                Text(
                    "Stripe Payment Options Will Be Updated Very Soon ~~ Thank You :-)",
                    color = Color.Black,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            },
            confirmButton = {
                TextButton(onClick = { showPaymentAlert = false }) {
                    // Ok only hides the dialog and does not record or call anything else.
                    Text("Ok", color = Color(0xFF2196F3), fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { onSkip() }) {
                    // Skip calls onSkip without clearing showPaymentAlert, so the dialog
                    // disappears only when the caller moves away from this screen. If the screen
                    // stays composed, the dialog stays up.
                    Text("Skip", color = Color(0xFF2196F3), fontWeight = FontWeight.SemiBold)
                }
            }
        )
    }

    // The Box holds the scrolling page. The modal sheet declared at the end of the Box is shown in
    // front of the page while showSheet is true.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
    ) {
        // ------------------ MAIN CONTENT (below sheet), top aligned ------------------
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 56dp top gap pushes the profile photo down from the top edge. The whole column
            // scrolls, so content taller than the screen is still reachable.
            Spacer(modifier = Modifier.height(56.dp))

            // --- Profile image ---
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(CircleShape)
                    .border(BorderStroke(2.dp, Color(0xFFD4AF37)), CircleShape)
                    .background(Color(0xFF1E293B)),
                contentAlignment = Alignment.Center
            ) {
                // The photo fills the 110dp box and is cut to a circle by the parent's clip. The
                // dark parent background shows through wherever the photo leaves the circle
                // uncovered.
                ProfilePhoto(
                    photo = profilePhotoPath,
                    description = "Profile Picture",
                    modifier = Modifier.fillMaxSize()
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // --- Profile Name ---
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // This shows the remembered displayName, either the stored name or the fallback
                // chosen above.
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = AppColors.text
                    )
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The badge sits 6dp to the right of the name in the same centered row, so a long
                // name pushes the badge along with it.
                Image(
                    painter = painterResource(id = R.drawable.elite_logo),
                    contentDescription = "Elite Badge",
                    modifier = Modifier.size(20.dp)
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // --- Icon + Title + Description ---
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.padding(horizontal = 20.dp)
            ) {
                // ContentScale.Fit keeps the icon's aspect ratio inside its 22dp square, beside
                // the headline text.
                Image(
                    painter = painterResource(id = R.drawable.mask),
                    contentDescription = "Mask Icon",
                    modifier = Modifier.size(22.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Be Secure & Own Your Data & Privacy",
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        color = AppColors.text
                    )
                )
            }

            Spacer(modifier = Modifier.height(6.dp))
            // TextAlign.Center only centers lines within this Text's own width. The column's
            // CenterHorizontally alignment places the Text block itself.
            Text(
                text = "Stay Private. Stay Powerful. Connect Anonymously.",
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 13.5.sp,
                    color = AppColors.muted
                ),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Elite benefits card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppColors.soft ),
                border = BorderStroke(1.dp, Color(0xFFF1C1C5))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This heading sits at the top of the bordered card. The card's 24dp side
                    // margins plus the column's 24dp padding leave the text 48dp in from each
                    // screen edge.
                    Text(
                        text = "Elite Membership Benefits",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = AppColors.text,
                            textAlign = TextAlign.Center
                        )
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    // Each entry pairs a display number with a (title, subtitle) pair, and an
                    // empty subtitle string means the item has no subtitle. The \$ in entry 4
                    // escapes the dollar sign, so the text shows it literally instead of starting
                    // a string template.
                    val benefits = listOf(
                        1 to Pair(
                            "Total anonymity. Men’s avatar will be replaced by a premium Elite image to hide identity fully. ",
                            "(Women's photos will be seen by others)"
                        ),
                        2 to Pair(
                            "You are completely protected against screenshots, screen recordings, and data theft.",
                            ""
                        ),
                        3 to Pair(
                            "No same-state messages. You can only connect with others outside your state for real privacy.",
                            ""
                        ),
                        4 to Pair(
                            "Everything you see and do on Let'sTalk \$H is never saved, collected, or tracked in any form.",
                            ""
                        ),
                        5 to Pair(
                            "Use the app 100% hassle-free — no ads are shown. Complete security guaranteed .",
                            ""
                        ),
                        6 to Pair("Secure message storage for 30 days to stay connected longer.", ""),
                        7 to Pair(
                            "You will get 5% OFF on every invite you send through your Rewards Wallet.",
                            ""
                        ),
                        8 to Pair(
                            "You can find active invite codes from active ambassadors on the Home Page.",
                            ""
                        ),
                        9 to Pair(
                            "You can manually add payments methods from the Wallet Page",
                            ""
                        ),
                        10 to Pair(
                            "You can directly buy and sell with Escrow Services without any limitation.",
                            ""
                        ),
                        11 to Pair(
                            "You can trade any crypto on the exchange platform without any restrictions.",
                            ""
                        ),
                        12 to Pair(
                            "Uncompromising security and data privacy with zero tracking or monitoring.",
                            ""
                        ),
                        13 to Pair(
                            "An elite membership badge is displayed on your profile to show your status.",
                            ""
                        ),
                        14 to Pair(
                            "You can access the free OCR and Contacts Exporter tool from the Apps section located in the Home Page. ",
                            ""
                        ),
                        15 to Pair("", ""),
                        16 to Pair("", ""),
                        17 to Pair("", ""),
                        18 to Pair("", ""),
                        19 to Pair("", ""),
                        20 to Pair("", "")
                    )

                    // Each entry is destructured into its number and pair, then the pair into
                    // title and subtitle. In the template "$num. $ ", the second dollar sign is
                    // followed by a space, so Kotlin keeps it as a literal character. Entry 6
                    // therefore renders as "6. $ Secure message storage for 30 days to stay
                    // connected longer." with no subtitle line.
                    benefits.forEach { (num, pair) ->
                        val (title, subtitle) = pair
                        // No inlineItalic is passed, so EliteBenefitItem takes its plain-title
                        // branch. Only entry 1 has a non-empty subtitle, and it shows as a second,
                        // italic line.
                        EliteBenefitItem(
                            title = "$num. $ " + title,
                            subtitle = if (subtitle.isNotEmpty()) subtitle else null
                        )
                        // The spacer follows every item, including the last, so the gap above the
                        // card's bottom edge is 10dp plus the column's 24dp vertical padding.
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }

            Spacer(modifier = Modifier.height(26.dp))

            // The explicit \n forces a line break after "The", and TextAlign.Center centers both
            // lines.
            Text(
                text = "Upgrade To Elite Account & Keep Using The\nElite Features",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = AppColors.text,
                    lineHeight = 25.sp
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp)
            )

            Spacer(modifier = Modifier.height(20.dp))

            // ---------- Elite1 + Buttons ----------
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The 70dp top padding plus the 230dp height exactly fill the 300dp parent box.
                // The button column below is drawn on top of the image. Two 48dp buttons and a
                // 12dp spacer make 108dp, so the buttons overlap the image's top 38dp.
                Image(
                    painter = painterResource(id = R.drawable.elite1),
                    contentDescription = "Elite Illustration",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 70.dp)
                        .height(230.dp),
                    contentScale = ContentScale.Fit
                )

                // This column is declared after the image in the same Box, so it draws over the
                // illustration, and both are aligned to TopCenter.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Continue Using Payment Method – reopens the payment sheet
                    Button(
                        onClick = { showSheet = true },
                        modifier = Modifier
                            .width(240.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(50.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFB71C1C)
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation =  6.dp
                        )
                    ) {
                        // The button's onClick only reopens the sheet and does not touch the
                        // dialog or preferences. Any choice still goes through the sheet's
                        // buttons.
                        Text(
                            text = "Continue Using Payment Method",
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Subscription – skips this screen
                    Button(
                        onClick = { onSkip() },
                        modifier = Modifier
                            .width(240.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(50.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF424242)
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 6.dp
                        )
                    ) {
                        // Despite its label, this button calls onSkip, the same callback as the
                        // dialog's Skip button.
                        Text(
                            text = "Subscription",
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )
                    }
                }
            }

            // The 16dp bottom margin keeps the illustration box from ending flush with the end of
            // the scroll area.
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Bottom Sheet: Select Payment Method (opened on top)
        if (showSheet) {
            // An empty dragHandle lambda removes the default handle bar. onDismissRequest, which
            // fires on a swipe down or a tap on the scrim, only clears showSheet, so the main
            // page's button can reopen the sheet.
            ModalBottomSheet(
                onDismissRequest = { showSheet = false },
                dragHandle = {},
                containerColor = AppColors.surface,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
            ) {
                // The 28dp horizontal padding sets the width of the full-width pill buttons: each
                // is the sheet width minus 56dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Select Your Payment Method",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            color = AppColors.text
                        ),
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    Text(
                        text = "Choose a payment method to complete your Upgrade to Elite Account process " +
                                "\u2014 Your details are protected with top-tier encryption & " +
                                "as per GDPR, because your security means everything to us.",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.5.sp,
                            color = AppColors.text,
                            lineHeight = 19.sp
                        ),
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(26.dp))

                    // This branch and the buttons are exclusive. While processing, none of the
                    // three buttons exist, so none can be pressed twice.
                    if (isProcessingPayment) {
                        CircularProgressIndicator(color = AppColors.accent)
                        Spacer(modifier = Modifier.height(24.dp))
                    } else {
                        // ========== CARD PAYMENTS BUTTON → show popup ==========
                        PaymentPillButton(
                            onClick = { showPaymentAlert = true }
                        ) {
                            // The card button's onClick only opens the dialog. Unlike the third
                            // button, it saves neither the billing model nor the referral code.
                            Icon(
                                imageVector = Icons.Default.CreditCard,
                                contentDescription = "Card Icon",
                                tint = Color.White,
                                modifier = Modifier.size(28.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Card Payments via ",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Image(
                                painter = painterResource(R.drawable.stripe),
                                contentDescription = "Stripe",
                                modifier = Modifier.size(width = 55.dp, height = 28.dp),
                                contentScale = ContentScale.Fit
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))

                        // ========== CRYPTO PAYMENTS BUTTON → show popup ==========
                        PaymentPillButton(
                            onClick = { showPaymentAlert = true }
                        ) {
                            // The crypto button behaves like the card button: it only raises the
                            // same dialog and writes nothing.
                            Icon(
                                imageVector = Icons.Default.CurrencyBitcoin,
                                contentDescription = "Bitcoin Icon",
                                tint = Color.White,
                                modifier = Modifier.size(26.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Crypto Payments via ",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Image(
                                painter = painterResource(R.drawable.stripe),
                                contentDescription = "Stripe",
                                modifier = Modifier.size(width = 55.dp, height = 28.dp),
                                contentScale = ContentScale.Fit
                            )
                        }

                        // The third pill button below is the only one with side effects. On each
                        // press it stores billingModel as given, stores referralCode, or an empty
                        // string when the code is "NONE" ("NONE" becomes null, then ""; "ABC12" is
                        // stored unchanged), and only then opens the dialog. Repeated presses
                        // rewrite the same values.
                        Spacer(modifier = Modifier.height(14.dp))

                        // ========== "PAYMENT" BUTTON → save selection, show popup ==========
                        PaymentPillButton(
                            onClick = {
                                // remember selected billing & referral
                                preferences.setBillingModel(billingModel)
                                val finalRef = if (referralCode == "NONE") null else referralCode
                                preferences.setReferralCode(finalRef ?: "")

                                // show the payment popup
                                showPaymentAlert = true
                            }
                        ) {
                            // The 40dp logo is taller than the icons in the other two buttons, but
                            // it still fits inside the pill's default 54dp height.
                            Image(
                                painter = painterResource(R.drawable.letstalkh_logo),
                                contentDescription = "Lets TalkH Logo",
                                modifier = Modifier.size(40.dp)
                            )
                            Spacer(modifier = Modifier.width(1.dp))
                            Text(
                                text = "Payment",
                                color = Color.White,
                                fontSize = 15.5.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // The 32dp gap sits below the last button, inside the else branch, so it
                        // disappears while the spinner shows and the spinner's own 24dp gap is
                        // used instead.
                        Spacer(modifier = Modifier.height(32.dp))
                    }
                }
            }
        }
    }
}

/** Shared pill button for payment options */
@Composable
private fun PaymentPillButton(
    buttonHeight: Dp = 54.dp,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // The button always fills the parent's width. The content lambda runs in RowScope, so callers
    // place an icon, spacer, text and image side by side, and Button centers that row. Every
    // caller in this file keeps the default 54dp height and passes only onClick and content.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(buttonHeight),
        shape = RoundedCornerShape(50.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF2C2C2E)
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 6.dp
        ),
        content = content
    )
}


/**
 * Draws one benefit line: an 18dp badge, then a column with the title and an optional subtitle
 * beneath it. When inlineItalic is given, it is appended to the title in the same paragraph, so
 * both wrap together as one block. The function is internal, so other code in the same module can
 * reuse it.
 */
@Composable
internal fun EliteBenefitItem(
    title: String,
    subtitle: String? = null,
    // text that should be rendered in the SAME body font but italic
    inlineItalic: String? = null
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Padding is applied after size, so the 2dp top inset comes out of the 18dp box. The image
        // is drawn in an 18 by 16dp area shifted down slightly, which lines it up with the first
        // text line, since the row aligns children to the top.
        Image(
            painter = painterResource(id = R.drawable.elite_logo),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 2.dp)
        )
        // The 10dp gap, plus the 18dp badge, sets how far every wrapped title and subtitle line is
        // indented.
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            // A non-null inlineItalic selects the annotated branch. Without it, the title is drawn
            // as plain text with the same base style.
            if (inlineItalic != null) {
                // Build a single AnnotatedString so the italic part can be same typeface but italic style
                val annotated = buildAnnotatedString {
                    // The title is appended before any style is pushed, so it keeps the Text's
                    // base style: 13sp, SemiBold, text color.
                    append(title)
                    // use same font family but set italic style
                    pushStyle(
                        SpanStyle(
                            color = AppColors.muted,
                            fontWeight = FontWeight.Normal,
                            fontStyle = FontStyle.Italic
                        )
                    )
                    // Everything appended between pushStyle and pop takes the muted,
                    // normal-weight, italic span on top of the base style. For example, title
                    // "Private" with inlineItalic " (beta)" renders "Private" in bold and "
                    // (beta)" in muted italic on the same line.
                    append(inlineItalic)
                    // pop closes the span opened by pushStyle, so the span covers only the
                    // inlineItalic text.
                    pop()
                }

                // IMPORTANT: Do NOT pass `style = TextStyle(fontFamily = ...)` here.
                Text(
                    text = annotated,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = AppColors.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp
                    )
                )
            } else {
                // The plain branch uses the same style values as the annotated branch, so items
                // with and without inlineItalic look alike.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = AppColors.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp
                    )
                )
            }

            // Only null suppresses the subtitle. An empty string would still add the spacer and an
            // empty Text, which is why the benefits loop turns empty subtitles into null.
            if (subtitle != null) {
                // A 2dp gap separates the subtitle from the title. The subtitle is smaller (12sp),
                // muted and italic.
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = AppColors.muted,
                        fontSize = 12.sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = 16.sp
                    )
                )
            }
        }
    }
}
