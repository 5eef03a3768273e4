/*
 * IOException subtype for failed NFC contact exchanges, carrying user-facing guidance text.
 */
package com.zenrovex.letstalkh.data.nfc

import java.io.IOException

class ContactNfcException(message: String) : IOException(message)
