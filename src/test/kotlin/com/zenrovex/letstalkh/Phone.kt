package com.zenrovex.letstalkh

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.Lifecycle
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.TempDirectory

/**
 * The start command (README, "Run the app"): the app on a phone that Robolectric stands in for. The phone's
 * storage is the folder given; one action a line comes from standard input, and the screen's texts are printed
 * after each action and whenever they change. Not a test: surefire does not pick it up.
 */
fun main(args: Array<String>) {
    val data = File(args.firstOrNull() ?: error("usage: Phone DATA_FOLDER")).absoluteFile.apply { mkdirs() }
    System.setProperty("letstalkh.phone.data", data.path)
    // The phone's keystore lives beside its storage, so that a second start can read what the first stored.
    System.setProperty("letstalkh.keystore.file", File(data, ".keystore").path)
    // The libraries' own logging (WebRTC's, for one) would mix with the screens printed here.
    java.util.logging.LogManager.getLogManager().reset()
    val result = JUnitCore().run(Request.method(Phone::class.java, "run"))
    result.failures.forEach { println("The phone stopped: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w393dp-h851dp-xhdpi", shadows = [SurfaceViewWithSurface::class, Microphone::class, PictureInPicture::class, SpeechEngine::class])
class Phone {
    private val data = File(System.getProperty("letstalkh.phone.data"))
    private val ui = ComposeUi()
    private lateinit var app: Application
    private lateinit var main: ActivityController<MainActivity>
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var picker: Pair<Activity, Intent>? = null
    private var shown = emptyList<String>()
    private var toast: android.widget.Toast? = null
    private val jobs = mutableMapOf<JobInfo, Long>()

    @Test
    fun run() {
        // The app's data folder is the phone's storage, at the same path at every start, as on a device.
        RuntimeEnvironment.setTempDirectory(object : TempDirectory() {
            override fun createIfNotExists(name: String): Path =
                if (name == "${BuildConfig.APPLICATION_ID}-dataDir") data.toPath() else super.createIfNotExists(name)
        })
        app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(SharedFiles::class.java).create(ProviderInfo().apply {
            authority = FILES; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        // The phone is on Wi-Fi, at this machine's own IPv4 addresses (Data Migration offers its QR there).
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach(shadowOf(it)::addCapability)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(network).setLinkProperties(network.activeNetwork, LinkProperties().apply {
            NetworkInterface.networkInterfaces().filter { !it.isLoopback }.flatMap { it.interfaceAddresses.stream() }
                .filter { it.address is Inet4Address }.forEach { addLinkAddress(LinkAddress(it.address, it.networkPrefixLength.toInt())) }
        })
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        frontCamera(app)
        main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        activities += main.setup()
        settle()
        print(screen())
        val lines = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
        while (true) {
            val line = lines.poll(16, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                tick(16)
                printIfChanged()
                continue
            }
            if (line.isEmpty()) continue
            println("> $line")
            if (line == "quit") break
            runCatching { act(line) }.onFailure { println("! ${it.message}") }
            settle()
            print(screen())
        }
    }

    /** Runs the main looper for [millis] of real time, its clock with it, as a phone's would. */
    private fun tick(millis: Long) {
        val end = System.nanoTime() + millis * 1_000_000
        while (System.nanoTime() < end) {
            ui.settle(8)
            Thread.sleep(8)
        }
        system()
    }

    /** Lets the app finish what an action started: until the screen stays the same for a second (at most 8 s). */
    private fun settle() {
        var last = screen()
        var still = 0L
        val end = System.currentTimeMillis() + 8_000
        while (still < 1000 && System.currentTimeMillis() < end) {
            tick(50)
            val now = screen()
            still = if (now == last) still + 50 else 0
            last = now
        }
        shown = screenLines()
    }

    private fun printIfChanged() {
        val now = screenLines()
        if (now != shown) {
            // Prints once the change has settled, so a transition shows as its end.
            tick(300)
            shown = screenLines()
            print(screen())
        }
    }

    /** What the phone's system does on the app's behalf: activities and services it starts, toasts it shows. */
    private fun system() {
        val shadowApp = shadowOf(app)
        // A finished activity leaves the screen, as the system destroys it.
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        val top = activities.lastOrNull { !it.get().isFinishing }?.get()
        // One record of started activities serves every context of the app.
        while (top != null) {
            val forResult = shadowOf(top).nextStartedActivityForResult ?: break
            // A plain start is recorded with request code -1 as well; it is delivered below.
            if (forResult.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // A person grants what the app asks for.
                val asked = forResult.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                shadowApp.grantPermissions(*asked)
                shadowOf(top).receiveResult(forResult.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }))
            } else if (forResult.requestCode >= 0 && !route(forResult.intent)) picker = top to forResult.intent
        }
        while (true) route(shadowApp.nextStartedActivity ?: break)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        // A service that stops itself is destroyed, as Android does (Robolectric's stopSelf only marks it).
        services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        }
        // The GPS answers whoever asks for a fix.
        if (shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty()) gpsFix(app)
        // JobScheduler runs a job when it is due: after its delay, a periodic one in the flex window at its period's end.
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        for (job in scheduler.allPendingJobs) {
            val due = jobs.getOrPut(job) { SystemClock.elapsedRealtime() + if (job.isPeriodic) job.intervalMillis - job.flexMillis else job.minLatencyMillis }
            if (SystemClock.elapsedRealtime() < due) continue
            if (job.isPeriodic) jobs[job] = due + job.intervalMillis else scheduler.cancel(job.id)
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get().onStartJob(JobParameters(null, null, job.id,
                job.extras, job.transientExtras, null, 0, false, false, false, null, null, app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork))
        }
        if (shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared) {
            // Android wipes the app's data and ends the app: the next start is a new install.
            data.listFiles()!!.forEach { it.deleteRecursively() }
            println("[ends] the app's data was cleared")
            exitProcess(0)
        }
    }

    /** Delivers an activity start within the app; another app's activity (a browser, a picker) only shows as a line. */
    private fun route(intent: Intent): Boolean {
        val target = intent.component?.takeIf { it.packageName == app.packageName }?.className
        when (target) {
            MainActivity::class.java.name -> deliver(intent)
            null -> {
                println("[opens] ${intent.action ?: ""} ${intent.dataString ?: ""}".trimEnd())
                return false
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                activities += Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup()
            }
        }
        return true
    }

    private fun act(line: String) {
        if (main.get().isFinishing || main.get().isDestroyed) {
            // Back from the first screen closed the app: a person opens it again from the launcher.
            activities.removeAll { it.get().isFinishing }
            main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            activities += main.setup()
            println("[opens the app]")
            settle()
        }
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        if (command in listOf("tap", "hold", "type", "clear", "back", "swipe") && !main.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Away from the screen (Home): a person opens the app again, from the launcher or its picture-in-picture window.
            if (Shadow.extract<PictureInPicture>(main.get()).away()) main.get().onPictureInPictureModeChanged(false, main.get().resources.configuration)
            if (main.get().lifecycle.currentState == Lifecycle.State.CREATED) main.restart()
            main.resume()
            println("[opens the app]")
            settle()
        }
        when (command) {
            "tap", "hold" -> {
                val n = Regex(" #(\\d+)$").find(rest)?.groupValues?.get(1)?.toInt() ?: 1
                val text = rest.replace(Regex(" #\\d+$"), "")
                val node = showing(text, n) ?: error("no \"$text\" #$n on the screen")
                val action = if (command == "tap") SemanticsActions.OnClick else SemanticsActions.OnLongClick
                // A field's label or placeholder focuses the field; anything else runs the nearest click around it.
                val around = generateSequence(node) { it.parent }.toList()
                // As Compose does, the nearest scrollable around the node first scrolls it into its view.
                around.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { list ->
                    val (at, view) = node.boundsInRoot to list.boundsInRoot
                    fun by(from: Float, to: Float, start: Float, end: Float) = if (from < start) from - start else if (to > end) minOf(to - end, from - start) else 0f
                    val (x, y) = by(at.left, at.right, view.left, view.right) to by(at.top, at.bottom, view.top, view.bottom)
                    if (x != 0f || y != 0f) list.config[SemanticsActions.ScrollBy].action!!(x, y).also { settle() }
                }
                val click = around.indexOfFirst { it.config.getOrNull(action) != null }
                val field = around.indexOfFirst { ui.fieldIn(it) != null }
                if (command == "tap" && field >= 0 && (click < 0 || field <= click)) {
                    val target = ui.fieldIn(around[field])!!.config
                    (target.getOrNull(SemanticsActions.RequestFocus) ?: target[SemanticsActions.OnClick]).action!!()
                } else {
                    check(click >= 0) { "\"$text\" does not react to a $command" }
                    check(SemanticsProperties.Disabled !in around[click].config) { "\"$text\" is disabled" }
                    around[click].config[action].action!!()
                }
            }
            "type", "clear" -> {
                val field = ui.nodes(merged = false).lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null }
                    ?: error("no field has the focus: tap one first")
                if (command == "clear") field.config[SemanticsActions.SetText].action!!(AnnotatedString(""))
                else field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action?.invoke(AnnotatedString(rest))
                    ?: field.config[SemanticsActions.SetText].action!!(AnnotatedString(ui.textOf(field) + rest))
            }
            "enter" -> {
                // The keyboard's Enter key: the field's action (send, search...) when it has one, else a new line.
                val field = ui.nodes(merged = false).lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null }
                    ?: error("no field has the focus: tap one first")
                if (field.config.getOrNull(SemanticsProperties.ImeAction).let { it == null || it == ImeAction.Default }) {
                    field.config[SemanticsActions.SetText].action!!(AnnotatedString(ui.textOf(field) + "\n"))
                } else field.config[SemanticsActions.OnImeAction].action!!()
            }
            "back" -> {
                val dialog = ui.roots.lastOrNull { it.view.isAttachedToWindow && it.view.rootView !== main.get().window.decorView }
                if (dialog != null) {
                    val view = dialog.view.rootView
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                } else main.get().onBackPressedDispatcher.onBackPressed()
            }
            "swipe" -> swipe(rest)
            "home" -> {
                // The Home key: the app leaves the screen, into picture-in-picture where it asked to enter it on leaving.
                main.userLeaving()
                if (Shadow.extract<PictureInPicture>(main.get()).autoEnter()) {
                    main.pause()
                    main.get().onPictureInPictureModeChanged(true, main.get().resources.configuration)
                } else main.pause().stop()
            }
            "wait" -> {
                // Beyond a minute the phone lies idle: its clock skips ahead to the last minute, which passes as it comes.
                val millis = (rest.toDouble() * 1000).toLong()
                if (millis > 60_000) ShadowSystemClock.advanceBy(Duration.ofMillis(millis - 60_000))
                tick(minOf(millis, 60_000))
            }
            "shot" -> shot(File(data, "$rest.png"))
            "pick" -> pick(rest.split(' ').filter(String::isNotEmpty).map { File(it).absoluteFile })
            "view" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "share" -> share(rest)
            "notifications" -> notifications().ifEmpty { println("(no notifications)"); null }
                ?.forEachIndexed { i, n -> println("[${i + 1}] ${describe(n)}") }
            "notification" -> notification(rest)
            else -> error("unknown action \"$command\"")
        }
    }

    /** The [n]th node showing [text]; as Compose's performScrollToNode, a lazy list scrolls its items into view until one shows it. */
    private fun showing(text: String, n: Int): SemanticsNode? {
        nodesShowing(text).getOrNull(n - 1)?.let { return it }
        for (list in ui.nodes(merged = false).filter { SemanticsActions.ScrollToIndex in it.config }) {
            val items = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.run { maxOf(rowCount, columnCount) } ?: continue
            for (i in 0 until items) {
                list.config[SemanticsActions.ScrollToIndex].action!!(i)
                ui.settle(100)
                nodesShowing(text).getOrNull(n - 1)?.let { return it }
            }
        }
        return null
    }

    private fun nodesShowing(text: String): List<SemanticsNode> = ui.nodes(merged = false).filter { node ->
        ui.textOf(node) == text || node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    }

    private fun swipe(direction: String) {
        val view = main.get().window.decorView
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        val (from, to) = when (direction) {
            "left" -> (w * 0.8f to h / 2) to (w * 0.2f to h / 2)
            "right" -> (w * 0.2f to h / 2) to (w * 0.8f to h / 2)
            "up" -> (w / 2 to h * 0.75f) to (w / 2 to h * 0.25f)
            "down" -> (w / 2 to h * 0.25f) to (w / 2 to h * 0.75f)
            else -> error("swipe left, right, up or down")
        }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
            from.first + (to.first - from.first) * f, from.second + (to.second - from.second) * f, 0))
        send(MotionEvent.ACTION_DOWN, 0f)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(MotionEvent.ACTION_MOVE, i / 10f)
        }
        send(MotionEvent.ACTION_UP, 1f)
    }

    /** The screen as a person sees it: the app's window, then its dialogs and sheets over it. */
    private fun shot(file: File) {
        val decor = main.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ui.roots.map { it.view.rootView }.distinct().filter { it !== decor && it.isAttachedToWindow }.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A window the app keeps secure (FLAG_SECURE) is one the phone's own screenshot refuses.
        val secure = main.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        println("[shot] ${file.path}" + if (secure) " (secure: the phone's own screenshot is refused)" else "")
    }

    /** Answers the picker or camera the app opened last, as another app would, with these files (or this folder). */
    private fun pick(files: List<File>) {
        val (activity, intent) = picker ?: error("the app has opened no picker or camera")
        picker = null
        files.forEach { require(it.exists()) { "no file ${it.path}" } }
        val output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val result = Intent()
        if (output != null) {
            app.contentResolver.openOutputStream(output)!!.use { out -> files.first().inputStream().use { it.copyTo(out) } }
        } else {
            val uris = files.map(::contentUri)
            result.data = uris.first()
            result.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result)
    }

    private fun share(what: String) {
        val file = File(what).absoluteFile
        val intent = if (file.isFile) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, contentUri(file)).setType(typeOf(file))
        } else Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, what).setType("text/plain")
        deliver(intent)
    }

    /** A new intent for the running single-top activity, as the system hands it over: paused, delivered, resumed. */
    private fun deliver(intent: Intent) {
        main.pause().newIntent(intent).resume()
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun describe(n: Notification): String {
        val extras = n.extras
        val text = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
        val actions = n.actions.orEmpty().joinToString { "[${it.title}]" }
        return (text.joinToString(": ") + " " + actions).trim()
    }

    /** Taps notification N, or its action (the longest title the rest starts with), with the reply typed into it. */
    private fun notification(args: String) {
        val (number, rest) = args.substringBefore(' ') to args.substringAfter(' ', "")
        val n = notifications().getOrNull(number.toInt() - 1) ?: error("no notification $number")
        if (rest.isEmpty()) {
            n.contentIntent?.send() ?: error("the notification does nothing when tapped")
            return
        }
        val action = n.actions.orEmpty().filter { rest.equals("${it.title}", ignoreCase = true) || rest.startsWith("${it.title} ", ignoreCase = true) }
            .maxByOrNull { it.title.length } ?: error("no action \"$rest\"")
        val reply = rest.drop(action.title.length).trim()
        val fill = Intent()
        val inputs = action.remoteInputs.orEmpty()
        if (reply.isNotEmpty() && inputs.isNotEmpty()) {
            RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply { putCharSequence(inputs.first().resultKey, reply) })
        }
        action.actionIntent.send(app, 0, fill)
    }

    private fun contentUri(file: File): Uri =
        (if (file.isDirectory) DocumentsContract.buildTreeDocumentUri(FILES, file.path) else DocumentsContract.buildDocumentUri(FILES, file.path)).also {
            app.grantUriPermission(app.packageName, it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

    private fun screenLines(): List<String> = ui.nodes(merged = false).mapNotNull { node ->
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }
    }.filter(String::isNotBlank)

    private fun screen(): String = screenLines().joinToString("\n", postfix = "\n---\n")

    /** Another app's files and folders, as the pickers and shares of a phone hand them over: a document's id is its path. */
    class SharedFiles : DocumentsProvider() {
        override fun onCreate() = true
        override fun getDocumentType(id: String) = typeOf(File(id))
        override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(id), ParcelFileDescriptor.parseMode(mode))
        override fun queryDocument(id: String, projection: Array<out String>?) = rows(projection, listOf(File(id)))
        override fun queryChildDocuments(id: String, projection: Array<out String>?, sort: String?) = rows(projection, File(id).listFiles().orEmpty().toList())
        override fun queryRoots(projection: Array<out String>?) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
        override fun createDocument(parent: String, type: String, name: String): String = File(parent, name).apply { createNewFile() }.path
        override fun deleteDocument(id: String) { File(id).delete() }
        private fun rows(projection: Array<out String>?, files: List<File>): Cursor {
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                files.forEach { file -> addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null }) }
            }
        }
    }

    companion object {
        private const val FILES = "com.example.files"
        private fun typeOf(file: File) =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
    }
}
