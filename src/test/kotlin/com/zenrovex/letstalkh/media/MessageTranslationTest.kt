package com.zenrovex.letstalkh.media

import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar
import com.google.mlkit.nl.languageid.thin.internal.ThinLanguageIdRegistrar
import com.zenrovex.letstalkh.awaitOnMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Translating a received message on the device: with no model to be had on this host (neither the
 * language-id module of Play services nor a translation model), the attempt fails instead of
 * answering, and the failure is not cached, so a later attempt runs the work again.
 */
@RunWith(RobolectricTestRunner::class)
class MessageTranslationTest {
    @Test
    fun translationWithoutModelsFailsAndIsRetried() {
        // What ML Kit's init provider and component discovery do at start-up on a device.
        MlKitContext.initializeIfNeeded(
            RuntimeEnvironment.getApplication(),
            listOf(CommonComponentRegistrar(), LanguageIdRegistrar(), ThinLanguageIdRegistrar())
        )
        val translator = LocalMessageTranslator()
        repeat(2) {
            val phases = mutableListOf<String>()
            val attempt = awaitOnMainLooper {
                runCatching { translator.translate("¿Nos vemos mañana en la estación?", "English") { phases += it } }
            }
            assertTrue(attempt.toString(), attempt.exceptionOrNull() is MlKitException)
            assertEquals(listOf("Detecting language…"), phases)
        }
    }
}
