/*
 * Default content type: null for every sent request item.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal object SentRequestsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
