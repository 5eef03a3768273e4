package com.zenrovex.letstalkh.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Gives every SdpObserver callback a do-nothing body, so subclasses override only the results they
 * handle.
 */
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}
