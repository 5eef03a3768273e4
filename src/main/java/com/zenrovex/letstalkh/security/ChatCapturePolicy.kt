package com.zenrovex.letstalkh.security

/**
 * Per-chat capture policy, stored and exchanged by its wire name.
 */
enum class ChatCapturePolicy(val wire: String) {
    Off("off"), WithoutMedia("without_media"), WithMedia("with_media");

    val allowsScreenshot: Boolean get() = this != Off
    /**
     * WithoutMedia allows screenshots but still protects media.
     */
    val protectsMedia: Boolean get() = this != WithMedia

    companion object {
        /**
         * Null or unknown wire names fall back to Off, the most restrictive policy.
         */
        fun parse(value: String?): ChatCapturePolicy = entries.firstOrNull { it.wire == value } ?: Off
        fun group(allowed: Boolean, mode: String?): ChatCapturePolicy =
            when { !allowed -> Off; mode == WithMedia.wire -> WithMedia; else -> WithoutMedia }
    }
}

/**
 * Whether the window should be protected from capture: the first non-null
 * permission of projection, active video and chat decides; without any,
 * non-debug builds are protected.
 */
fun secureCaptureWindow(
    debug: Boolean,
    chatAllowed: Boolean?,
    activeVideoAllowed: Boolean?,
    projectionAllowed: Boolean? = null,
): Boolean = when {
    // Projection overrides active video, which overrides chat. An allowed value of true gives an
    // unprotected window.
    projectionAllowed != null -> !projectionAllowed
    activeVideoAllowed != null -> !activeVideoAllowed
    chatAllowed != null -> !chatAllowed
    else -> !debug
}
