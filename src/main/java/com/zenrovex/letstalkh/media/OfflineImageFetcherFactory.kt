/*
 * Serves Coil image requests for backend media or for map tiles from an encrypted on-disk store,
 * and falls back to the network when needed. `canonical` checks and normalises each URI, and both
 * `key` and `create` depend on it. `create` hashes the per-user key into a file name. `fetch`
 * takes a striped mutex and then a shared permit. It tries the stored file first, then moves over
 * any entry from Coil's disk cache, then downloads with a 4 MiB cap and writes the result back.
 * `read` and `write` share the Keystore-backed `crypto` and `diskLock`, and `write` also trims the
 * directory, oldest files first.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.BuildConfig
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.key.Keyer
import coil.request.Options
import com.zenrovex.letstalkh.data.network.BackendEndpoint
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.buffer

/**
 * Stores authenticated message avatars, or public map tiles, on disk
 * separately from Coil's own disk cache. Files are encrypted with a master
 * key kept in the Android Keystore; each file holds the GCM nonce followed
 * by the ciphertext of its own file name and the image bytes.
 *
 * Files live in `noBackupFiles`. Each directory is trimmed, oldest files
 * first, to its own budget (64 MiB for tiles, 128 MiB for avatars), and
 * nothing is written when less than 64 MiB of usable space remains.
 */
internal class OfflineImageFetcherFactory(
    private val context: Context,
    private val client: OkHttpClient,
    private val preferences: SecurePreferences,
    private val publicTiles: Boolean = false
) : Fetcher.Factory<Uri>,
    Keyer<Uri> {
    /**
     * Only its `authorize` rewrite is used, so that avatar URLs are compared in the form they are
     * sent.
     */
    private val endpoint = BackendEndpoint(BuildConfig.API_BASE_URL)
    /**
     * Construction fails if the base URL does not parse; its host and port limit which avatar URLs
     * are accepted.
     */
    private val base = requireNotNull(BuildConfig.API_BASE_URL.toHttpUrlOrNull())
    /**
     * The master key is created at most once, under the same lock that `write` holds, before the
     * first read or write uses it.
     */
    private val crypto by lazy(diskLock) {
        synchronized(diskLock) {
            KeyStoreManager().apply { generateMasterKeyIfNeeded() }
        }
    }
    // Striped locks so concurrent fetches of the same image are serialised.
    private val locks = Array(16) { Mutex() }
    /**
     * Tiles and avatars use separate directories so that each one is trimmed against its own
     * budget.
     */
    private val directory: File
        get() = File(context.noBackupFilesDir, if (publicTiles) "offline_tiles" else "offline_avatars")

    /**
     * Returns null to decline a URI. Tiles must be HTTPS on port 443 at the fixed host. Avatars
     * are first passed through `authorize`, and the rewritten URL must stay on the base host and
     * port under MEDIA_PATH. The returned string serves as both the request URL and part of the
     * cache key.
     */
    private fun canonical(data: Uri): String? {
        val url = data.toString().toHttpUrlOrNull() ?: return null
        if (publicTiles) {
            if (
                !url.isHttps ||
                url.host != "tile.openstreetmap.org" ||
                url.port != 443
            ) {
                return null
            }
            return url.toString()
        }
        val media = endpoint.authorize(Request.Builder().url(url).build(), null).url
        if (
            !media.isHttps ||
            media.host != base.host ||
            media.port != base.port ||
            !media.encodedPath.startsWith(MEDIA_PATH)
        ) {
            return null
        }
        return media.toString()
    }

    /**
     * Adding the user id gives two accounts on one device different keys, and so different files.
     */
    override fun key(data: Uri, options: Options): String? =
        canonical(data)?.let { "offline-image:${preferences.getUserId().orEmpty()}:$it" }

    /**
     * Returning null lets Coil fall through to its other fetchers. The file name is SHA-256 of the
     * key text as lowercase hex, which is 64 characters, exactly MAX_URL_BYTES.
     */
    override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
        val url = canonical(data) ?: return null
        val keyText = key(data, options) ?: return null
        val key = MessageDigest.getInstance("SHA-256")
            .digest(keyText.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return object : Fetcher {
            override suspend fun fetch(): FetchResult =
                withContext(Dispatchers.IO) {
                    // The mask clears the sign bit, so the index falls in 0..15. Distinct keys
                    // that land on the same stripe also wait for each other.
                    val lock = locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]
                    lock.withLock {
                    // `workers` lives in the companion, so at most two fetches across all
                    // instances do disk or network work at once.
                    workers.withPermit {
                        val file = File(directory, key)
                        // Moves an image already in Coil's disk cache into the encrypted store.
                        val encrypted = read(file) ?: runCatching {
                            var decrypted: ByteArray? = null
                            imageLoader.diskCache?.openSnapshot(data.toString())?.use { snapshot ->
                                with(imageLoader.diskCache!!) {
                                    // An unknown size is treated as too large to move.
                                    val size = fileSystem.metadata(snapshot.data).size ?: Long.MAX_VALUE
                                    if (size <= MAX_IMAGE_BYTES) {
                                        val cached = fileSystem.source(snapshot.data).buffer().use { it.readByteArray() }
                                        write(file, cached)
                                        decrypted = cached
                                    }
                                }
                            }
                            // Coil's entry is removed only after the encrypted write succeeds. Any
                            // failure here yields null, and the fetch goes on to the network.
                            decrypted?.also { imageLoader.diskCache?.remove(data.toString()) }
                        }.getOrNull()
                        // For a missing file `lastModified` is 0, so the age is huge, but
                        // `encrypted` is null in that case anyway.
                        val tileAge = System.currentTimeMillis() - file.lastModified()
                        // A tile older than seven days is downloaded again only when a validated
                        // network exists; otherwise the stale copy is served.
                        val tileExpired = publicTiles && tileAge >= TILE_LIFETIME_MS
                        if (encrypted != null && (!tileExpired || !hasNetwork())) {
                            // Touching avatars makes the oldest-first trim in `write` evict the
                            // least recently used ones. Tiles keep their download time so that
                            // their age stays meaningful.
                            if (!publicTiles) {
                                file.setLastModified(System.currentTimeMillis())
                            }
                            return@withPermit result(encrypted, options, DataSource.DISK)
                        }
                        // With network reads disabled, even an expired tile is served; with no
                        // copy at all, the fetch fails.
                        if (!options.networkCachePolicy.readEnabled) {
                            encrypted?.let { return@withPermit result(it, options, DataSource.DISK) }
                            throw IOException("Image is not downloaded")
                        }
                        try {
                            val request = Request.Builder()
                                .url(url)
                                .headers(options.headers)
                            if (publicTiles) {
                                request.header("User-Agent", "LetsTalkh-Android/0.1 (location sharing)")
                            }
                            val fetched = client.newCall(request.build()).execute().use { response ->
                                if (!response.isSuccessful) throw IOException("Image unavailable")
                                val body = response.body ?: throw IOException("Empty image")
                                // `contentLength` is -1 when unknown and passes this check, so the
                                // loop below enforces the cap as bytes arrive.
                                if (body.contentLength() > MAX_IMAGE_BYTES) throw IOException("Image too large")
                                body.byteStream().use { stream ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    while (true) {
                                        val read = stream.read(buffer)
                                        if (read < 0) break
                                        // For example, a 5 MiB chunked body fails as soon as the
                                        // buffered total would pass 4 MiB.
                                        if (output.size().toLong() + read > MAX_IMAGE_BYTES) {
                                            throw IOException("Image too large")
                                        }
                                        output.write(buffer, 0, read)
                                    }
                                    output.toByteArray()
                                }
                            }
                            // A failed write is ignored, and the downloaded image is still
                            // returned.
                            runCatching { write(file, fetched) }
                            result(fetched, options, DataSource.NETWORK)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Any other failure serves the older disk copy when one exists.
                            encrypted?.let { return@withPermit result(it, options, DataSource.DISK) }
                            throw error
                        }
                    }
                    }
                }
        }
    }

    /**
     * The MIME type is left null, so Coil's decoders inspect the bytes themselves.
     */
    private fun result(
        bytes: ByteArray,
        options: Options,
        source: DataSource
    ) = SourceResult(ImageSource(Buffer().write(bytes), options.context), null, source)

    private fun read(file: File): ByteArray? {
        if (!file.isFile) return null
        return runCatching {
            val length = file.length()
            // A valid file is longer than 12 + 16 + 64 = 92 bytes and at most 4 MiB + 92.
            require(length > NONCE_BYTES + TAG_BYTES + MAX_URL_BYTES && length <= MAX_CIPHERTEXT_BYTES)
            val stored = file.readBytes()
            // The first 12 bytes are the nonce; the rest is ciphertext carrying the 16-byte tag.
            val plaintext = crypto.decryptData(
                stored.copyOfRange(0, NONCE_BYTES),
                stored.copyOfRange(NONCE_BYTES, stored.size)
            )
            require(plaintext.size > MAX_URL_BYTES)
            // The file name stored inside the ciphertext detects a file
            // moved into another image's slot.
            require(String(plaintext.copyOfRange(0, MAX_URL_BYTES), Charsets.US_ASCII) == file.name)
            plaintext.copyOfRange(MAX_URL_BYTES, plaintext.size)
        }.getOrElse {
            file.delete()
            null
        }
    }

    private fun write(file: File, bytes: ByteArray) {
        synchronized(diskLock) {
        // Failed checks throw; both callers wrap this in `runCatching`.
        check(directory.isDirectory || directory.mkdirs())
        check(bytes.isNotEmpty() && directory.usableSpace > MIN_USABLE_BYTES)
        // The plaintext is the 64 ASCII bytes of the file name followed by the image, which
        // matches what `read` splits apart.
        val (nonce, ciphertext) = crypto.encryptData(file.name.toByteArray(Charsets.US_ASCII) + bytes)
        val temporary = File.createTempFile("image_", ".part", directory)
        try {
            temporary.outputStream().use {
                it.write(nonce)
                it.write(ciphertext)
                // Syncing before the rename keeps a partly written file from ever taking the final
                // name.
                it.fd.sync()
            }
            // The target file is left out of the candidates and the total, while the new temporary
            // file's size is counted. For example, 130 MiB of other avatars plus a 1 MiB temporary
            // file leads to deleting the oldest files until the total is 128 MiB or less.
            val limit = (if (publicTiles) 64L else 128L) * 1024L * 1024L
            val files = directory.listFiles().orEmpty()
                .filter { it.isFile && it != temporary && it != file }
            val used = files.sumOf { it.length() } + temporary.length()
            var remaining = used
            files
                .sortedBy { it.lastModified() }
                .forEach {
                    if (remaining <= limit) return@forEach
                    val size = it.length()
                    if (it.delete()) remaining -= size
                }
            // The rename replaces any older copy. After a successful rename, the `finally` delete
            // finds nothing; after a failed one, it removes the leftover temporary file.
            check(temporary.renameTo(file))
        } finally {
            temporary.delete()
        }
        }
    }

    private fun hasNetwork(): Boolean {
        // Only a validated network counts, so a captive or unconnected link keeps expired tiles in
        // use.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    companion object {
        private const val MEDIA_PATH = "/api/v1/media/"
        private const val MAX_IMAGE_BYTES = 4L * 1024L * 1024L
        private const val MAX_URL_BYTES = 64
        private const val NONCE_BYTES = 12
        private const val TAG_BYTES = 16
        private const val MAX_CIPHERTEXT_BYTES = 4L * 1024L * 1024L + MAX_URL_BYTES + NONCE_BYTES + TAG_BYTES
        private const val MIN_USABLE_BYTES = 64L * 1024L * 1024L
        private const val TILE_LIFETIME_MS = 7L * 24L * 60L * 60L * 1000L
        /**
         * Both of these are shared by every instance, so the permit limit and the disk lock apply
         * across the tile and avatar factories alike.
         */
        private val workers = Semaphore(2)
        private val diskLock = Any()
    }
}
