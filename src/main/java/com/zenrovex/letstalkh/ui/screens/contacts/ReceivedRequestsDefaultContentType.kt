/*
 * Default content type: null for every received request item.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal object ReceivedRequestsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
