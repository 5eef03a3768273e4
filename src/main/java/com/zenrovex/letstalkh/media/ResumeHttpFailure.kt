package com.zenrovex.letstalkh.media

import java.io.IOException

/**
 * A resumable media upload step the server answered with HTTP [code]; the message is written for
 * the user. Extends IOException, so I/O error handling also catches it.
 */
class ResumeHttpFailure(val code: Int, message: String) : IOException(message)
