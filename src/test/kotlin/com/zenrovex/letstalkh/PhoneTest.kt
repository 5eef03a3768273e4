/*
 * Drives the start command's phone in-process: the actions go in as standard input, the printed
 * screens are captured from standard output, and each action's screen is checked.
 */
package com.zenrovex.letstalkh

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request

/** The start command's phone (Phone.kt), given its actions on standard input as a person types them. */
class PhoneTest {
    @Test
    fun theAppComesBackFromHomeAndClearEmptiesTheFieldTypedInto() {
        LocalServer.start()
        val data = Files.createTempDirectory("phone").toFile()
        System.setProperty("letstalkh.phone.data", data.path)
        val actions = listOf("wait 3", "tap Continue", "tap New User", "tap Email Address", "type bob@example.com", "home", "tap Email Address", "clear")
        // Phone's reader thread queues "quit" once this input runs out, so run returns after the
        // last action.
        System.setIn(actions.joinToString("\n").byteInputStream())
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        val result = try {
            JUnitCore().run(Request.method(Phone::class.java, "run"))
        } finally {
            System.setOut(stdout)
            data.deleteRecursively()
        }
        assertTrue(result.failures.joinToString { it.trace }, result.wasSuccessful())
        // Each action is echoed as "> action", so each chunk begins with its action, followed by
        // the screen printed after it.
        val screens = printed.toString().split("\n> ")
        assertTrue("[bob@example.com]" in screens.single { it.startsWith("type ") }.lines())
        // After "home" the main activity is no longer resumed, so the tap first reopens the app
        // and prints that line right after its echo.
        assertTrue(screens.last { it.startsWith("tap Email Address") }.lines()[1] == "[opens the app]")
        // A focused, emptied editable field prints as its text in brackets.
        assertTrue("[]" in screens.single { it.startsWith("clear") }.lines())
    }
}
