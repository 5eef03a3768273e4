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

class CallsTabFirstItem(
    private val items: List<ContactEntity>,
    private val onStartVoiceCall: (String, String) -> Unit,
    private val onStartVideoCall: (String, String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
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
        // Skipping needs the 2 and 16 bits set under mask 147. Otherwise the row recomposes.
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
            // Throws if index is past the end of items.
            val contact = this.items[index]
            // Closed by endReplaceGroup below. Both calls must run together, or the group nesting
            // breaks.
            composer.startReplaceGroup(-1784750478)
            sourceInformation(
                composer,
                "CN(contact)*83@3943L54,84@4037L54,81@3846L267:CallsTab.kt#sxdqlz",
            )
            sourceInformationMarkerStart(
                composer,
                1189356284,
                "CC(remember):CallsTab.kt#9igjgp",
            )
            // Uses or rather than ||, so both changed calls run and both values are recorded every
            // pass.
            val voiceChanged =
                composer.changed(
                    onStartVoiceCall,
                ) or
                    composer.changed(
                        contact,
                    )
            var voiceAction = composer.rememberedValue()
            // Empty marks a first pass for this slot. Otherwise the cached action is kept unless
            // the callback or the contact changed.
            if (voiceChanged || voiceAction === Composer.Empty) {
                voiceAction =
                    CallsTabVoiceCallAction(
                        onStartVoiceCall,
                        contact,
                    )
                composer.updateRememberedValue(voiceAction)
            }
            val onVoiceCall = voiceAction as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The video remember group must stay second, because slot reads follow a fixed order.
            sourceInformationMarkerStart(
                composer,
                1189359292,
                "CC(remember):CallsTab.kt#9igjgp",
            )
            val videoChanged =
                composer.changed(
                    onStartVideoCall,
                ) or
                    composer.changed(
                        contact,
                    )
            var videoAction = composer.rememberedValue()
            if (videoChanged || videoAction === Composer.Empty) {
                videoAction =
                    CallsTabVideoCallAction(
                        onStartVideoCall,
                        contact,
                    )
                composer.updateRememberedValue(videoAction)
            }
            sourceInformationMarkerEnd(composer)
            // Passing 0 leaves CallContactRow to compare its own arguments.
            CallContactRow(
                contact,
                onVoiceCall,
                videoAction as Function0<Unit>,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // The row's earlier output stays in place when neither argument changed.
            composer.skipToGroupEnd()
        }
    }
}
