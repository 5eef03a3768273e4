/*
 * Holds ready-made composable lambdas for the upgrade screen: one fills a benefits card, and three
 * fill buttons labelled Pay, Skip and Continue. Each is stored in a val, so the screen can pass
 * the same instance to a card or button content slot by reference. The benefits lambda calls
 * EliteBenefitItem with a title alone, a title plus subtitle, or a title plus inlineItalic.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.R

/**
 * Because this is an object, each lambda below is built once and shared by every caller.
 */
internal object UpgradeToEliteScreenComposableSingletons {

    /**
     * The ColumnScope receiver lets this fit a card's content slot, but the code never uses it;
     * the inner Column sets its own full width, padding and start alignment instead.
     */
    val benefitsCardContent: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 1: Verified Badge
            EliteBenefitItem("Get LetsTalkh Verified Badge & Make Your Identity Elite")

            // Every gap between benefits is a fixed 14.dp, so eight items get seven gaps, for
            // 98.dp of spacing in total.
            Spacer(Modifier.height(14.dp))

            // 2: Anonymous Profile
            EliteBenefitItem(
                title = "Mask Your Display Name",
                subtitle = "Be Anonymous, until you choose to reveal yourself"
            )

            Spacer(Modifier.height(14.dp))


            // 3: Talk & Flip
            EliteBenefitItem(
                title = "Talk & Flip: Convert Voice-to-Text or Text-to-Voice in a tap",
                subtitle = "Talk your text. Hear your message. Flip anytime"
            )

            Spacer(Modifier.height(14.dp))


            // 4: Chat Translation
            EliteBenefitItem(
                title = "Chat Translation - ",
                inlineItalic = "No More Language Barrier"
            )

            // Items 4, 5 and 8 pass inlineItalic instead of subtitle, and each of their titles
            // ends with a trailing space.
            Spacer(Modifier.height(14.dp))


            //5
            EliteBenefitItem(
                title = "Send Larger Files & Media ",
                inlineItalic = "(2GB size)"
            )

            Spacer(Modifier.height(14.dp))


            // 6: Group Chats
            EliteBenefitItem("Add More People In Group Chats")

            Spacer(Modifier.height(14.dp))


            // 7: Audio & Video Calls
            EliteBenefitItem("Add More People In Audio & Video Calls")


            Spacer(Modifier.height(14.dp))


            //8: Future Message
            EliteBenefitItem(
                title = "Future Message - ",
                inlineItalic = "Type Now & Receive Later on Scheduled Date & Time"
            )
        }
    }

    /**
     * Centering both ways keeps the 18.dp logo and the label together in the middle of the button,
     * 8.dp apart.
     */
    val payButtonContent: @Composable (RowScope.() -> Unit) = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // With a null contentDescription, accessibility services read only the Pay label.
            Image(
                painter = painterResource(id = R.drawable.elite_logo),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Pay",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )

        }
    }

    /**
     * Skip copies titleMedium like Pay but uses SemiBold, overriding only color, size and weight
     * and keeping the theme's other attributes.
     */
    val skipButtonContent: @Composable (RowScope.() -> Unit) = {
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
     * With no style given, Text uses the ambient style and color, unlike Pay and Skip, which set
     * white.
     */
    val continueButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Continue")
    }
}
