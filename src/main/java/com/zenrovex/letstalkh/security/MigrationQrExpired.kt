/*
 * Raised by checkedExpiry once a QR's expiry is not after now.
 */
package com.zenrovex.letstalkh.security

class MigrationQrExpired : IllegalArgumentException("QR code has been expired")
