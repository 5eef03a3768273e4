package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenrovex.letstalkh.data.contacts.ContactEntity

class CallContactPickerItem(
    private val items: List<ContactEntity>,
    private val onCall: (ContactEntity, Boolean) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Comment lines below explain the flag arithmetic and the remember groups.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Compose change flags for the scope and index arguments
        val scopeDirty =
            if ((changed and 6) == 0) {
                changed or
                    (if (composer.changed(
                            scope,
                        )) {
                        4
                    } else {
                        2
                    })
            } else {
                changed
            }
        val dirty =
            if ((changed and 48) == 0) {
                scopeDirty or
                    (if (composer.changed(index)) {
                        32
                    } else {
                        16
                    })
            } else {
                scopeDirty
            }
        // Compares against 146, so a skip needs the 2 and 16 bits set. Any changed argument makes
        // the body run again.
        if (composer.shouldExecute((dirty and 147) !=
                146, dirty and
                1,
            )
        ) {
            if (isTraceInProgress())
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            // Throws if index is outside items, so the list must match the count given to the lazy
            // list.
            val contact = this.items[index]
            // Must stay paired with endReplaceGroup below on every path through the body.
            composer.startReplaceGroup(-1468701144)
            sourceInformation(
                composer,
                "CN(contact)*195@8698L26,195@8726L25,195@8674L78:CallsTab.kt#sxdqlz",
            )
            sourceInformationMarkerStart(
                composer,
                -740113401,
                "CC(remember):CallsTab.kt#9igjgp",
            )
            // The non-short-circuit or always runs both changed calls, so the composer records
            // both values on every pass.
            val audioChanged =
                composer.changed(
                    onCall,
                ) or
                    composer.changed(
                        contact,
                    )
            var audioAction = composer.rememberedValue()
            // Empty means this slot has nothing stored yet. Otherwise the stored lambda is reused,
            // so CallContactRow gets the same instance.
            if (audioChanged || audioAction === Composer.Empty) {
                audioAction =
                    CallContactAudioAction(
                        onCall,
                        contact,
                    )
                composer.updateRememberedValue(audioAction)
            }
            val onAudioCall = audioAction as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The second remember group must keep its place after the audio one, because slots are
            // read in the same order on each pass.
            sourceInformationMarkerStart(
                composer,
                -740112506,
                "CC(remember):CallsTab.kt#9igjgp",
            )
            val videoChanged =
                composer.changed(
                    onCall,
                ) or
                    composer.changed(
                        contact,
                    )
            var videoAction = composer.rememberedValue()
            if (videoChanged || videoAction === Composer.Empty) {
                videoAction =
                    CallContactVideoAction(
                        onCall,
                        contact,
                    )
                composer.updateRememberedValue(videoAction)
            }
            sourceInformationMarkerEnd(composer)
            // The final 0 gives no change info, so CallContactRow checks its own arguments.
            CallContactRow(
                contact,
                onAudioCall,
                videoAction as Function0<Unit>,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Nothing relevant changed, so the output from the previous pass is kept as it was.
            composer.skipToGroupEnd()
        }
    }
}
