/*
 * Holds fixed composable content for the elite upgrade screen: the list of elite benefits, the
 * inner content of the payment option buttons, the texts of a payments-unavailable message and
 * plain button labels, and a bottom sheet drag handle. Each entry is a lambda stored in a val of
 * one object, so it is built once and the same instance is returned on every access. Receiver
 * types decide where each lambda fits: ColumnScope for column content, RowScope for row-style
 * button content, and no receiver for plain slots.
 */
package com.zenrovex.letstalkh.ui.screens.elite

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R

/**
 * None of these lambdas keeps state or takes arguments. They read only MaterialTheme and resources
 * when they are composed, so callers can pass them directly as slot content.
 */
internal object ComposableSingletons {
    /**
     * Stacks eight EliteBenefitItem rows from the top and start edge. A Spacer goes between each
     * pair but not after the last, so there are 7 gaps of 14dp, or 98dp in all, plus 18dp of
     * padding above and below.
     */
    internal val eliteBenefitsList: @Composable ColumnScope.() -> Unit = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With both subtitle and inlineItalic set to null, only the title string is passed on.
            EliteBenefitItem(title = "Get LetsTalkh Verified Badge & Make Your Identity Elite", subtitle = null, inlineItalic = null)
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Mask Your Display Name", subtitle = "Be Anonymous, until you choose to reveal yourself", inlineItalic = null)
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Talk & Flip: Convert Voice-to-Text or Text-to-Voice in a tap", subtitle = "Talk your text. Hear your message. Flip anytime", inlineItalic = null)
            Spacer(modifier = Modifier.height(14.dp))
            // subtitle is omitted here and on the other two suffixed items, so it falls back to
            // EliteBenefitItem's default instead of the explicit null passed above.
            EliteBenefitItem(title = "Chat Translation - ", inlineItalic = "No More Language Barrier")
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Send Larger Files & Media ", inlineItalic = "(2GB size)")
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Add More People In Group Chats", subtitle = null, inlineItalic = null)
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Add More People In Audio & Video Calls", subtitle = null, inlineItalic = null)
            Spacer(modifier = Modifier.height(14.dp))
            EliteBenefitItem(title = "Future Message - ", inlineItalic = "Type Now & Receive Later on Scheduled Date & Time")
        }
    }

    /**
     * Puts the logo and the label side by side, centred both ways.
     */
    internal val zenrovexPayButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The padding comes after height(26.dp), so the 12dp gap before the label sits inside
            // the Image's own bounds rather than in a separate Spacer. ContentScale.Fit scales the
            // logo to fit what is left.
            Image(
                painter = painterResource(R.drawable.sansopay),
                contentDescription = "ZenrovexPay Logo",
                modifier = Modifier
                    .height(26.dp)
                    .padding(end = 12.dp),
                contentScale = ContentScale.Fit
            )
            // TextStyle.copy keeps the other titleMedium settings, such as line height and letter
            // spacing, and replaces only the colour, size and weight.
            Text(
                text = "ZenrovexPay",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold // 700 bold
                )
            )
        }
    }

    internal val payPalButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This matches the ZenrovexPay row: same logo height, same padding and same label style,
            // so the two options line up.
            Image(
                painter = painterResource(R.drawable.paypal),
                contentDescription = "PayPal Logo",
                modifier = Modifier
                    .height(26.dp)
                    .padding(end = 12.dp),
                contentScale = ContentScale.Fit
            )
            // Uses the same copied style as the ZenrovexPay label, so changing one without the
            // other breaks the match.
            Text(
                text = "PayPal",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold // 700 bold
                )
            )
        }
    }

    internal val cardLogosButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No contentScale is given, so Image uses its default ContentScale.Fit. The width
            // follows the drawable's aspect ratio at a height of 22dp.
            Image(
                painter = painterResource(R.drawable.visa),
                contentDescription = "Visa",
                modifier = Modifier
                    .height(22.dp) // 22dp size
            )
            // Unlike the logo rows, the gap here is a separate 16dp Spacer rather than padding on
            // the first image.
            Spacer(modifier = Modifier.width(16.dp))
            // This is 2dp taller than the Visa image, and both stay vertically centred in the Row.
            Image(
                painter = painterResource(R.drawable.mastercard),
                contentDescription = "Mastercard",
                modifier = Modifier
                    .height(24.dp) // 24dp size
            )
        }
    }

    /**
     * No style is passed, so the text takes the current text style of whatever slot it is placed
     * in.
     */
    internal val paymentsUnavailableTitle: @Composable () -> Unit = @Composable {
        Text(text = "Payments unavailable")
    }

    internal val paymentsUnavailableText: @Composable () -> Unit = @Composable {
        Text(text = "ZenrovexPay, PayPal and card payments are currently disabled. You can continue using the app without upgrading.")
    }

    /**
     * The RowScope receiver is never used in the body. It is there only so the lambda fits a
     * row-receiver content slot.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }

    internal val continueWithoutUpgradingButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Continue without upgrading")
    }

    internal val payButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services announce only the "Pay" label.
            // size(18.dp) forces a square icon whatever the drawable's proportions.
            Image(
                painter = painterResource(R.drawable.elite_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Pay",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            )
        }
    }

    internal val skipButtonText: @Composable RowScope.() -> Unit = @Composable {
        // Matches the Pay label's colour and size but uses SemiBold instead of Bold, so Skip reads
        // lighter than Pay.
        Text(
            text = "Skip",
            style = MaterialTheme.typography.titleMedium.copy(
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }

    /**
     * Has no receiver and simply draws the material default drag handle with its default size and
     * colour.
     */
    internal val dragHandle: @Composable () -> Unit = @Composable {
        BottomSheetDefaults.DragHandle()
    }
}
