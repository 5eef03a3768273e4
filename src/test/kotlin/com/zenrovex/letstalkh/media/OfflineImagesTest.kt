/*
 * Builds the app's Coil image loader over the main OkHttp client. Behind the client sits an
 * interceptor that answers every request with one fixed status: 200 comes with an 8×6 PNG, and any
 * other status with an empty body. The first load must come from the network. A second, fresh
 * loader facing a 503 must then serve the same URL from disk, decoded to width 8. The single file
 * under offline_avatars must not contain the PNG header chunk name in readable form.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.BuildConfig
import coil.decode.DataSource
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.zenrovex.letstalkh.awaitOnMainLooper
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.CoilModule
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.SecurePreferences
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A profile photo from the backend loads through the app's image loader and stays viewable offline, encrypted on disk. */
@RunWith(RobolectricTestRunner::class)
class OfflineImagesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = SecurePreferences(context)
    /**
     * An 8 by 6 RGB image written as PNG by ImageIO; its width of 8 is checked again after the
     * offline load.
     */
    private val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** The app's image loader over the main client, with the backend answering [code] behind it. */
    private fun load(code: Int): SuccessResult {
        // Each call builds a new client and a new loader, so nothing in memory carries over
        // between loads and only files on disk persist.
        val client = NetworkModule.provideOkHttpClient(AuthInterceptor(preferences)).newBuilder().addInterceptor(Interceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(photo.takeIf { code == 200 }?.toResponseBody("image/png".toMediaType()) ?: "".toResponseBody(null)).build()
        }).build()
        val loader = CoilModule.provideImageLoader(context, client, preferences)
        // The URL points into the backend's media path; CoilModule also receives the preferences.
        val request = ImageRequest.Builder(context).data("${BuildConfig.API_BASE_URL}api/v1/media/0b7e2c0a-6a44-4f7e-9d55-2f1c3a9e8b10").build()
        // awaitOnMainLooper runs the suspending execute while driving the main looper; the cast
        // fails the test if the load returned an error result.
        return awaitOnMainLooper { loader.execute(request) } as SuccessResult
    }

    @Test
    fun photoStaysViewableOfflineEncrypted() {
        // The first load must come from the network.
        assertEquals(DataSource.NETWORK, load(200).dataSource)
        val offline = load(503) // a new loader: no memory cache, the backend unreachable
        assertEquals(DataSource.DISK, offline.dataSource)
        assertEquals(8, offline.drawable.intrinsicWidth)
        // single() requires exactly one file in offline_avatars under noBackupFilesDir.
        val stored = File(context.noBackupFilesDir, "offline_avatars").listFiles()!!.single().readBytes()
        // Reading as ISO-8859-1 maps each byte to one character; the IHDR chunk name is part of
        // every PNG header, so its absence shows the stored bytes are not the plain image.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("IHDR")) // no PNG in the clear
    }
}
