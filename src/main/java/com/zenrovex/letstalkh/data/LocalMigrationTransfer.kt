/*
 * Publishes an encrypted migration archive from this device over a local Wi-Fi socket, and
 * downloads it on the receiving device. publish moves a staged archive into a fixed file, binds a
 * listener on a Wi-Fi IPv4 address, builds a QR that carries the address, port and a shared
 * secret, and stores an Offer so resume can rebind the same port after a restart or reboot. Each
 * accepted connection must pass a two-way proof handshake keyed by that secret before the
 * length-prefixed archive is streamed; receive performs the client side of the same exchange.
 * revoke tears down the session, deletes the archive and clears the stored offer.
 */
package com.zenrovex.letstalkh.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.MigrationQr
import com.zenrovex.letstalkh.security.MigrationQrExpired
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

@Singleton
class LocalMigrationTransfer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: SecurePreferences,
) {
    /**
     * SupervisorJob keeps a failing child, such as one broken connection, from cancelling the
     * accept loop or the expiry timer of the same session.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * There is only ever one outgoing archive: publish atomically replaces it and revoke deletes
     * it.
     */
    private val archive = File(context.noBackupFilesDir, "migration-outgoing.ltbackup")
    /**
     * Makes the leftover-stage sweep run once for this instance; later calls only allocate new
     * files.
     */
    private var stageDirectoryPrepared = false

    /**
     * Persisted form of a published QR. elapsedExpiry is measured on SystemClock.elapsedRealtime,
     * which restarts at reboot, so boot records which boot that deadline belongs to.
     */
    private data class Offer(
        val owner: String,
        val boot: Int,
        val elapsedExpiry: Long,
        val qr: String,
    ) {
        /**
         * qr is the last field so it may itself contain '|'. decode splits with limit 4, so
         * "u|7|99|a|b" yields qr "a|b".
         */
        fun encode() = "$owner|$boot|$elapsedExpiry|$qr"

        companion object {
            /**
             * Returns null for missing or non-numeric fields, including the empty string that
             * revoke stores.
             */
            fun decode(value: String): Offer? {
                val parts = value.split('|', limit = 4)
                if (parts.size != 4) return null
                val boot = parts[1].toIntOrNull() ?: return null
                val expiry = parts[2].toLongOrNull() ?: return null
                return Offer(parts[0], boot, expiry, parts[3])
            }
        }
    }

    private class Session(
        val server: ServerSocket,
        val record: Offer,
    ) {
        /**
         * Volatile because the accept coroutine writes it and close may read it from another
         * thread; it holds only the most recently accepted socket.
         */
        @Volatile var client: Socket? = null
        var expiration: Job? = null
        /**
         * Closing the server makes the pending accept throw, which ends the accept loop in start.
         */
        fun close() {
            expiration?.cancel()
            runCatching { server.close() }
            runCatching { client?.close() }
        }
    }

    /**
     * At most one session exists at a time; the coroutines in start compare against it by identity
     * to detect that they were replaced.
     */
    private var session: Session? = null

    @Synchronized
    internal fun createStagedArchive(): File {
        // Remove leftover stage files once per process before allocating the next stage.
        val directory = context.noBackupFilesDir
        if (!stageDirectoryPrepared) {
            directory.listFiles()
                ?.filter { it.name.startsWith("migration-stage-") && it.extension == "ltbackup" }
                ?.forEach { it.delete() }
            stageDirectoryPrepared = true
        }
        // createTempFile adds a unique part to the name, so stages never collide, and the prefix
        // matches the sweep above, so leftovers are removed by a later instance.
        return File.createTempFile("migration-stage-", ".ltbackup", directory)
    }

    @Synchronized
    internal fun publish(staged: File, secret: ByteArray, recoveryCode: String, owner: String): String {
        // All preconditions run before any socket is bound, so a failed check leaves the current
        // session and archive untouched.
        check(preferences.isRegistered && preferences.userId == owner) { "Generate a backup for the current account." }
        // Both codes are normalized before comparison; a missing stored code never matches.
        check(preferences.recoveryCode?.let(RecoveryCodes::normalize) == RecoveryCodes.normalize(recoveryCode)) {
            "The recovery code changed. Enter your current code."
        }
        check(staged.isFile && staged.length() > 0) { "The backup is unavailable. Go back and generate it again." }
        check(staged.length() <= maxTransfer) {
            "The encrypted archive exceeds the 10 GB transfer limit."
        }
        // wifiLinks lists interface-only hotspot addresses first, so a hotspot address wins over a
        // ConnectivityManager one.
        val address = wifiLinks().firstOrNull()?.second?.address
            ?: error("Connect this device to Wi-Fi to generate a migration QR.")
        // Port 0 lets the system pick a free port; socket.localPort then carries the chosen port
        // into the QR.
        val socket = listener(address, 0)
        return try {
            val pin = checkNotNull(preferences.pin) { "The account PIN is unavailable." }
            val accountKey = checkNotNull(preferences.identityPrivateKeyHex) { "The account key is unavailable." }
            val qr = MigrationQr.create(
                MigrationQr.Ticket(address, socket.localPort, secret),
                recoveryCode,
                System.currentTimeMillis(),
                AccountMasterKey.encode(pin, accountKey),
            )
            // 86,400,000 ms is 24 hours on the elapsed clock, which is unaffected by wall-clock
            // changes.
            val offer = Offer(
                owner,
                bootCount(),
                SystemClock.elapsedRealtime() + 86_400_000L,
                qr,
            )
            // The previous session is closed before its archive file is replaced.
            session?.close()
            session = null
            try {
                // The atomic move means the fixed archive path never holds a partly written file;
                // REPLACE_EXISTING overwrites an earlier offer's archive.
                Files.move(
                    staged.toPath(),
                    archive.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (exception: IOException) {
                throw IOException("Could not save the migration archive. Check available storage and try again.", exception)
            }
            // The offer is stored before the listener starts so resume can rebuild it if the
            // process dies.
            preferences.saveBackupValue(OFFER_KEY, offer.encode())
            // The session gets its own copy of the secret, so the caller may wipe its array
            // afterwards.
            start(socket, secret.copyOf(), offer)
            qr
        } catch (exception: Exception) {
            // If the staged file is gone, the move already replaced the archive, so revoke clears
            // the now-orphaned archive and offer; its own failure is ignored so the original
            // exception propagates.
            socket.close()
            if (!staged.exists()) runCatching { revoke() }
            throw exception
        }
    }

    @Synchronized
    internal fun resume(): String? {
        // An empty or malformed stored value means nothing was published.
        val stored = Offer.decode(preferences.backupValue(OFFER_KEY)) ?: return null
        val boot = bootCount()
        // After a reboot the stored elapsed deadline is meaningless, so it is rebuilt from the
        // QR's wall-clock expiry, capped at 24 hours: a QR expiring in 3 hours gets
        // elapsedRealtime plus 3 hours. If MigrationQr.expiry throws, recovered becomes null.
        val recovered = if (stored.boot != boot) {
            runCatching {
                val now = System.currentTimeMillis()
                val providerExpiry = MigrationQr.expiry(stored.qr, now)
                stored.copy(
                    boot = boot,
                    elapsedExpiry = SystemClock.elapsedRealtime() +
                        (providerExpiry - now).coerceAtMost(86_400_000L),
                )
            }.getOrNull()
        } else stored
        if (recovered == null || !available(recovered) || !archive.isFile) {
            revoke()
            return null
        }
        // Offer is a data class, so this compares all four fields; an offer that is already being
        // served is returned without rebinding.
        if (session?.record == recovered) return recovered.qr
        // Without the stored recovery code the QR cannot be opened, so null is returned without
        // revoking.
        val code = preferences.recoveryCode ?: return null
        val ticket = MigrationQr.open(recovered.qr, code, System.currentTimeMillis())
        return try {
            // The QR already advertises this address, so it must still belong to a current Wi-Fi
            // link.
            check(wifiLinks().any { it.second.address == ticket.address }) {
                "Reconnect to the original Wi-Fi network or generate a new backup."
            }
            // Rebinding the port from the QR keeps the already shown QR valid.
            val socket = listener(ticket.address, ticket.port)
            try {
                // Saved again because the boot count and elapsed deadline may have been rebuilt
                // above.
                preferences.saveBackupValue(OFFER_KEY, recovered.encode())
                start(socket, ticket.secret.copyOf(), recovered)
            } catch (exception: Exception) {
                socket.close()
                throw exception
            }
            recovered.qr
        } finally {
            // start received a copy, so the ticket's secret can be wiped here whether or not
            // binding succeeded.
            ticket.secret.fill(0)
        }
    }

    private fun start(
        server: ServerSocket,
        secret: ByteArray,
        record: Offer,
    ) {
        val active = Session(server, record).also { session = it }
        // The delay is clamped to zero for deadlines already passed. The identity check stops a
        // timer from an older session from revoking a newer one.
        active.expiration = scope.launch {
            delay((record.elapsedExpiry - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            synchronized(this@LocalMigrationTransfer) {
                if (session === active) runCatching { revoke() }
            }
        }
        // The loop ends only when accept throws, normally because close shut the server. If that
        // came from revoke, the session is already null and no second revoke runs.
        scope.launch {
            while (true) {
                val socket = try {
                    server.accept()
                } catch (exception: IOException) {
                    break
                }
                active.client = socket
                // Each connection runs in its own coroutine, so several receivers can download at
                // once.
                scope.launch {
                    try {
                        serve(socket, secret, record)
                    } catch (exception: Exception) {
                        // A failed transfer only ends this connection.
                    } finally {
                        runCatching { socket.close() }
                    }
                }
            }
            synchronized(this@LocalMigrationTransfer) {
                if (session === active) revoke()
            }
        }
    }

    /**
     * Server side of the handshake: read the client's 32-byte nonce, send its own nonce and the
     * proof flagged true, then require the client's proof flagged false over the same two nonces.
     */
    private fun serve(socket: Socket, secret: ByteArray, record: Offer) {
        // Each read may block for 4 s, while the watchdog below closes the socket if the whole
        // handshake takes longer than 5 s.
        socket.soTimeout = 4000
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        // Close the connection if the handshake does not finish in time.
        val watchdog = scope.launch {
            delay(5000L)
            runCatching { socket.close() }
        }
        val authenticated = try {
            val client = input.readProof()
            val server = MigrationQr.randomSecret()
            output.write(server)
            output.write(MigrationQr.proof(secret, client, server, true))
            output.flush()
            MessageDigest.isEqual(
                input.readProof(),
                MigrationQr.proof(secret, client, server, false),
            )
        } finally {
            watchdog.cancel()
        }
        if (!authenticated) return
        val size = archive.length()
        // The archive size and the offer are checked again after authentication, since either may
        // have changed since publish.
        if (size !in 1..maxTransfer || !available(record)) return
        // An 8-byte length precedes the data. The loop also stops at the elapsed deadline, so the
        // receiver then gets fewer bytes than announced and reports a truncated archive.
        archive.inputStream().buffered().use { source ->
            output.writeLong(size)
            val buffer = ByteArray(64 * 1024)
            // Starting at 0 forces a check on the first chunk; afterwards the offer is rechecked
            // at most once per second.
            var nextLiveCheck = 0L
            while (SystemClock.elapsedRealtime() < record.elapsedExpiry) {
                val now = SystemClock.elapsedRealtime()
                if (now >= nextLiveCheck) {
                    if (!available(record)) return
                    nextLiveCheck = now + 1_000L
                }
                val count = source.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            // Without this flush, bytes still in the buffer are lost when the socket is closed in
            // start.
            if (available(record)) output.flush()
        }
    }

    /**
     * Valid only while the same account is registered, the elapsed deadline has not passed and
     * MigrationQr.expiry does not throw for the QR.
     */
    private fun available(record: Offer): Boolean =
        preferences.isRegistered &&
        preferences.userId == record.owner &&
            SystemClock.elapsedRealtime() < record.elapsedExpiry &&
            runCatching { MigrationQr.expiry(record.qr, System.currentTimeMillis()) }.isSuccess

    @Synchronized
    internal fun revoke() {
        session?.close()
        session = null
        archive.delete()
        if (preferences.backupValue(OFFER_KEY).isNotEmpty()) preferences.saveBackupValue(OFFER_KEY, "")
    }

    /**
     * reuseAddress lets resume rebind a port that a recently closed listener used. The backlog is
     * 4, and the socket is closed before rethrowing so a failed bind leaks nothing.
     */
    private fun listener(address: InetAddress, port: Int) = ServerSocket().apply {
        try {
            reuseAddress = true
            bind(InetSocketAddress(address, port), 4)
        } catch (exception: IOException) {
            close()
            throw IOException("Could not start Wi-Fi transfer on this device.", exception)
        }
    }

    private data class LanAddress(val address: InetAddress, val prefixLength: Int)

    /**
     * Returns private or link-local IPv4 addresses on Wi-Fi, paired with their Network; the
     * Network is null for entries found only by interface name.
     */
    private fun wifiLinks(): List<Pair<Network?, LanAddress>> {
        val connectivityLinks = connectivity.allNetworks.flatMap { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@flatMap emptyList()
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@flatMap emptyList()
            connectivity.getLinkProperties(network)?.linkAddresses.orEmpty()
                .filter {
                    it.address is Inet4Address &&
                        (it.address.isSiteLocalAddress || it.address.isLinkLocalAddress)
                }
                .map { network to LanAddress(it.address, it.prefixLength) }
        }
        // Also include Wi-Fi and hotspot interfaces that ConnectivityManager does not report.
        val hotspotLinks = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && listOf("wlan", "ap", "swlan").any { prefix -> it.name.startsWith(prefix) } }
                .flatMap { it.interfaceAddresses }
                .filter {
                    it.address is Inet4Address &&
                        (it.address.isSiteLocalAddress || it.address.isLinkLocalAddress) &&
                        it.networkPrefixLength.toInt() in 1..32
                }
                .filter { address -> connectivityLinks.none { it.second.address == address.address } }
                .map {
                    null to LanAddress(it.address, it.networkPrefixLength.toInt())
                }
        }.getOrDefault(emptyList())
        return hotspotLinks + connectivityLinks
    }

    private fun sameSubnet(link: LanAddress, target: InetAddress): Boolean {
        if (!target.isSiteLocalAddress && !target.isLinkLocalAddress) return false
        val prefix = link.prefixLength.coerceIn(1, 32)
        val mask = -1 shl (32 - prefix)
        val first = ByteBuffer.wrap(link.address.address).int
        val second = ByteBuffer.wrap(target.address).int
        return first and mask == second and mask
    }

    /**
     * Returns -1 when the setting is absent; two -1 values compare equal and count as the same
     * boot.
     */
    private fun bootCount(): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private companion object {
        const val maxTransfer = 10737418240L
        const val OFFER_KEY = "migration_offer"
    }

    /**
     * The current QR stops being served before the recovery code it depends on is replaced.
     */
    @Synchronized
    internal fun rotateRecoveryCode(owner: String, replacement: String) {
        check(preferences.isRegistered && preferences.userId == owner) { "Sign in again to reset the recovery code." }
        revoke()
        preferences.saveRecoveryCode(replacement)
    }

    /**
     * Opens the QR with the recovery code, connects to the sender, runs the client side of the
     * handshake, downloads the archive into destination and returns the ticket's password.
     * Cancellation reaches the blocking work as a thread interrupt.
     */
    internal suspend fun receive(
        raw: String,
        recoveryCode: String,
        destination: File,
        progress: (Int) -> Unit,
    ): CharArray = runInterruptible(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val expiry = MigrationQr.expiry(raw, now)
        val ticket = MigrationQr.open(raw, recoveryCode, now)
        var completed = false
        try {
            require(ticket.address.isSiteLocalAddress || ticket.address.isLinkLocalAddress) {
                "Migration requires a local Wi-Fi address."
            }
            val links = wifiLinks()
            // A link on the sender's subnet is preferred. The socket comes from that Network's
            // factory, or, for interface-only links, is bound to the local address so it leaves
            // through that interface.
            val source = links.firstOrNull { sameSubnet(it.second, ticket.address) }
                ?: links.firstOrNull()
                ?: error("Connect both devices to the same Wi-Fi or phone hotspot.")
            (source.first?.socketFactory?.createSocket()
                ?: Socket().apply { bind(InetSocketAddress(source.second.address, 0)) })
                .use { socket ->
                socket.connect(
                    InetSocketAddress(ticket.address, ticket.port),
                    5000,
                )
                socket.soTimeout = 15000
                val input = DataInputStream(socket.getInputStream().buffered())
                val output = DataOutputStream(socket.getOutputStream().buffered())
                val client = MigrationQr.randomSecret()
                output.write(client)
                output.flush()
                val server = input.readProof()
                // The sender's proof is verified before this device sends its own.
                check(
                    MessageDigest.isEqual(
                        input.readProof(),
                        MigrationQr.proof(ticket.secret, client, server, true),
                    ),
                ) { "This device could not verify the migration sender." }
                output.write(MigrationQr.proof(ticket.secret, client, server, false))
                output.flush()
                val size = input.readLong()
                require(size in 1..maxTransfer) { "Invalid migration archive size." }
                destination.outputStream().buffered().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    var reported = -1
                    // Each read is capped at the remaining byte count, so nothing past the
                    // announced size is consumed, and the QR's wall-clock expiry is rechecked on
                    // every chunk.
                    while (total < size) {
                        if (System.currentTimeMillis() >= expiry) throw MigrationQrExpired()
                        val count = input.read(buffer, 0, minOf(buffer.size.toLong(), size - total).toInt())
                        if (count == -1) throw IOException("Migration archive was truncated")
                        out.write(buffer, 0, count)
                        total += count
                        // With size 200 and total 150 this gives 75; progress fires only when the
                        // whole percentage changes, so at most 101 times.
                        val percent = (total * 100 / size).toInt()
                        if (percent != reported) {
                            progress(percent)
                            reported = percent
                        }
                    }
                }
                // A QR that expired during the download makes this throw, leaving completed false
                // so the file is deleted.
                MigrationQr.expiry(raw, System.currentTimeMillis())
                completed = true
            }
            ticket.password()
        } catch (exception: IOException) {
            // If the QR has expired, that exception replaces the network error; otherwise the
            // error is wrapped in a user-facing message.
            throw runCatching {
                MigrationQr.expiry(raw, System.currentTimeMillis())
                IOException(
                    "Could not reach the old device. Open Data Migration there and check that both devices are on the same Wi-Fi.",
                    exception,
                )
            }.getOrElse { it }
        } finally {
            ticket.secret.fill(0)
            // A partly written or rejected download never remains at destination.
            if (!completed) destination.delete()
        }
    }

    /**
     * Nonces and proofs are exactly 32 bytes; readFully waits for all of them or throws at end of
     * stream.
     */
    private fun DataInputStream.readProof(): ByteArray = ByteArray(32).also { readFully(it) }
}
