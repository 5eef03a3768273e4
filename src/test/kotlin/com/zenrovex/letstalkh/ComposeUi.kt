package com.zenrovex.letstalkh

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Infinite animations (and Popup's position polling loop, a withInfiniteAnimationFrameNanos loop) would keep
 * Robolectric's looper busy forever: suspend them, as compose ui-test does.
 */
object NoInfiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
}

/**
 * Frames from the Choreographer of the current test. Compose's own frame clock and dispatcher are made once a
 * process, on the Choreographer and looper state of the first test, which Robolectric resets for the next one.
 */
class TestChoreographerClock(private val choreographer: Choreographer = Choreographer.getInstance()) : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = suspendCancellableCoroutine { frame ->
        val callback = Choreographer.FrameCallback { nanos -> frame.resumeWith(runCatching { onFrame(nanos) }) }
        choreographer.postFrameCallback(callback)
        frame.invokeOnCancellation { choreographer.removeFrameCallback(callback) }
    }
}

/**
 * A small stand-in for compose ui-test: finds Compose roots (activity content, dialogs, sheets) through
 * ViewRootForTest.onViewCreatedCallback, walks their semantics trees and runs semantics actions.
 */
class ComposeUi {
    val roots = mutableListOf<ViewRootForTest>()

    init {
        @OptIn(InternalComposeUiApi::class)
        WindowRecomposerPolicy.setFactory { view -> 
            view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations + TestChoreographerClock() + Handler(Looper.getMainLooper()).asCoroutineDispatcher())
        }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        freshMainDispatcher()
        // FileProvider keeps the roots it first read (the first test's data directory) for the process: it reads this test's.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * AndroidUiDispatcher.Main, which paging-compose's lists run on, is made once a process on the first test's
     * Choreographer and main looper; Robolectric's reset between tests drops its posted dispatch and leaves it
     * waiting for it. It gets this test's Choreographer and handler.
     */
    private fun freshMainDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(name: String, value: Any) = AndroidUiDispatcher::class.java.getDeclaredField(name).run { isAccessible = true; set(main, value) }
        set("choreographer", Choreographer.getInstance())
        set("handler", Handler(Looper.getMainLooper()))
        set("scheduledTrampolineDispatch", false)
        set("scheduledFrameDispatch", false)
    }

    @OptIn(InternalComposeUiApi::class)
    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    /**
     * Lets the main looper run, frame by frame (Choreographer callbacks, animations, recompositions), then lays the
     * roots out: Compose relays out a root of unchanged size in its draw pass, which Robolectric does not run. State
     * written outside a composition reaches it through the global snapshot's apply notifications, which Compose
     * schedules once a process: after Robolectric's reset of the main looper they are sent here, as ui-test does.
     */
    fun settle(millis: Long = 1500) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            Snapshot.sendApplyNotifications()
            looper.idleFor(Duration.ofMillis(16))
            left -= 16
        }
        looper.idle()
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots.filter { it.view.isAttachedToWindow }.forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    fun byTag(tag: String): SemanticsNode =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: nodes(merged = false).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: throw AssertionError("no node with tag '$tag'; texts on screen: ${texts()}")

    fun exists(tag: String) = (nodes() + nodes(false)).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun textOf(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""

    fun texts(): List<String> = nodes(merged = false).mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    }

    fun click(tag: String) {
        val action = byTag(tag).config.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("'$tag' has no OnClick")
        action()
        settle()
    }

    /** The node showing [text], else the first one described by it. */
    private fun showing(text: String): SemanticsNode? = nodes(merged = false).let { all ->
        all.firstOrNull { textOf(it) == text }
            ?: all.firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
    }

    /** Clicks the node showing [text] or described by it, or the nearest clickable node around it (a button's label). */
    fun clickText(text: String) {
        val node = showing(text) ?: throw AssertionError("no '$text' in ${texts()}")
        val clickable = generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: throw AssertionError("'$text' is not clickable")
        if (SemanticsProperties.Disabled in clickable.config) throw AssertionError("'$text' is disabled")
        clickable.config.getOrNull(SemanticsActions.OnClick)!!.action!!()
        settle()
    }

    /** Long-presses the node showing [text] or described by it, or the nearest node around it that takes a long click. */
    fun longClickText(text: String) {
        val node = showing(text) ?: throw AssertionError("no '$text' in ${texts()}")
        generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnLongClick)?.action }
            ?.invoke() ?: throw AssertionError("'$text' takes no long click")
        settle()
    }

    /** Types [text] into the field labelled [label]: its label, placeholder or content description. */
    fun typeInto(label: String, text: String) {
        val node = nodes(merged = false).firstOrNull {
            textOf(it) == label || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        } ?: throw AssertionError("no '$label' in ${texts()}")
        val field = generateSequence(node) { it.parent }.firstNotNullOfOrNull(::fieldIn)
            ?: throw AssertionError("'$label' labels no text field")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    /** The first text field in [node]'s subtree: a label sits in the field, or beside it as a placeholder. */
    fun fieldIn(node: SemanticsNode): SemanticsNode? =
        if (node.config.getOrNull(SemanticsActions.SetText) != null) node else node.children.firstNotNullOfOrNull(::fieldIn)

    /**
     * Runs the main looper, its clock in step with real time as on a phone, until [done]: work answers on other
     * threads (the server, the database) while the app's own timeouts run on the looper's clock.
     */
    fun await(what: String, seconds: Int = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen; texts on screen: ${texts()}" }
            settle(16)
            Thread.sleep(16)
        }
    }

    /** Waits for [text], then for the screen's transition to end, so the screen that left takes no more taps. */
    fun awaitText(text: String, seconds: Int = 30) {
        await("\"$text\"", seconds) { text in texts() }
        settle(800)
    }

    fun type(tag: String, text: String) {
        val action = byTag(tag).config.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("'$tag' has no SetText")
        action(AnnotatedString(text))
        settle()
    }
}
