package com.zenrovex.letstalkh

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.OtpRequest
import com.zenrovex.letstalkh.data.network.OtpVerifyRequest
import com.zenrovex.letstalkh.data.network.RegisterRequest
import com.zenrovex.letstalkh.data.network.RegisterResponse
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's backend in the tests: the local server of stubs/server, started once per test JVM as a separate java
 * process on the address of BuildConfig.API_BASE_URL (app/pom.xml points it at a port the build reserved), and
 * stopped when the JVM exits. Robolectric loads this class once per sandbox, so the running server is kept in the
 * JVM's system properties, which all sandboxes share.
 */
object LocalServer {
    private const val KEY = "letstalkh.local.server"
    private val running: Map<String, Any> by lazy {
        synchronized(System.getProperties()) {
            @Suppress("UNCHECKED_CAST")
            System.getProperties()[KEY] as Map<String, Any>? ?: launch().also { System.getProperties()[KEY] = it }
        }
    }

    /** Starts the server unless it runs already. */
    fun start() {
        running
    }

    /** The code of the latest mail sent to [email] (the outbox stands in for mail). */
    fun lastCode(email: String): String =
        File(running["data"] as String, "outbox.log").readLines().last { it.startsWith("$email ") }.substringAfter(' ')

    /** A PIN that no account of this test JVM was given yet (the server refuses a taken PIN; all tests share it). */
    fun freshPin(): String = synchronized(System.getProperties()) {
        @Suppress("UNCHECKED_CAST")
        val given = System.getProperties().getOrPut("$KEY.pins") { HashSet<String>() } as MutableSet<String>
        generateSequence { "LT%06d".format((0..999_999).random()) }.first { given.add(it) }
    }

    /** Signs an account up as the app does, through [api] (with no token): the e-mail code, then the identity under [pin]. */
    fun signUp(api: LetsTalkhApi, email: String, pin: String, publicHex: String): RegisterResponse = runBlocking {
        check(api.requestOtp(OtpRequest(email, true)).isSuccessful) { "no code for $email" }
        val code = api.verifyOtp(OtpVerifyRequest(email, lastCode(email))).body()!!.verification_token
        api.registerIdentity(RegisterRequest(pin, publicHex, email, code)).body()!!
    }

    /** Admin, for tests only: marks an elite order paid, which no app call can do. */
    fun markOrderPaid(orderId: String) = admin("orders/$orderId/paid")

    /** Admin, for tests only: puts a wipe on the devices of the account with [pin]. */
    fun putWipe(pin: String) = admin("users/$pin/wipe")

    private fun admin(path: String) {
        val request = Request.Builder().url("${BuildConfig.API_BASE_URL}admin/$path")
            .header("X-Admin-Secret", running["secret"] as String).post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.code == 204) { "admin call failed: ${it.code}" } }
    }

    private fun launch(): Map<String, Any> {
        val target = File(checkNotNull(System.getProperty("letstalkh.server.dir")) { "Run the tests through Maven (app/pom.xml)" })
        val url = URI(BuildConfig.API_BASE_URL)
        val data = Files.createTempDirectory("letstalkh-server").toFile()
        val log = File(data, "server.log")
        val secret = UUID.randomUUID().toString()
        val classPath = File(target, "classes").path + File.pathSeparator + File(target, "classpath.txt").readText().trim()
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", classPath,
            "com.zenrovex.letstalkh.server.LocalServer", "--host", url.host, "--port", url.port.toString(),
            "--data", data.path, "--admin-secret", secret)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            process.waitFor(5, TimeUnit.SECONDS)
            data.deleteRecursively()
        })
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (true) {
            check(process.isAlive) { "The local server stopped:\n" + log.readText() }
            try {
                Socket().use { it.connect(InetSocketAddress(url.host, url.port), 500) }
                break
            } catch (e: IOException) {
                check(System.nanoTime() < deadline) { "The local server did not start:\n" + log.readText() }
                Thread.sleep(100)
            }
        }
        return mapOf("process" to process, "data" to data.path, "secret" to secret)
    }
}
