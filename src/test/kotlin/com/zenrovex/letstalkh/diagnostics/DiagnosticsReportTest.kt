/*
 * Records one crash whose exception and cause both carry personal text, writes the report and
 * checks three things: it lands in the file reportFile names, it begins with the header and
 * version lines, and it lists both exception classes with their stack frames but neither message.
 */
package com.zenrovex.letstalkh.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A diagnostics report carries where recorded crashes happened, never what their messages said. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsReportTest {
    @Test
    fun reportListsCrashLocationsWithoutMessages() {
        val context = RuntimeEnvironment.getApplication()
        AppDiagnostics.recordCrash(context, IllegalStateException("PIN LT123456", IllegalArgumentException("hello Ada")))
        val report = AppDiagnostics.createReport(context)
        assertEquals(AppDiagnostics.reportFile(context), report)
        val text = report.readText()
        assertTrue(text, text.startsWith("LetsTalkh diagnostic report\nVersion: 0.1.35 (36)"))
        // Both the outer exception and its cause are listed, so the report follows the cause
        // chain.
        assertTrue(text, "java.lang.IllegalStateException\n  at " in text && "java.lang.IllegalArgumentException" in text)
        assertFalse(text, "LT123456" in text || "Ada" in text)
    }
}
