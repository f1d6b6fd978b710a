package com.rallalin.agentbridge.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Fetches cover art for the player card, keeping the last few images in memory so a
 * recomposition or a return to the same track does not download them again.
 */
object ArtworkLoader {

    private const val TAG = "ArtworkLoader"

    /** Counted in entries: a handful of thumbnails is all the card ever shows. */
    private val cache = LruCache<String, Bitmap>(16)

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** The image at [url], or null when the url is blank or anything goes wrong. */
    suspend fun load(url: String): Bitmap? {
        if (url.isBlank()) return null
        cache.get(url)?.let { return it }
        // The try sits inside withContext, so a cancelled caller still gets its cancellation
        // instead of a swallowed null.
        val bitmap = withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val bytes = response.body?.bytes() ?: return@use null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (e: Exception) {
                Log.w(TAG, "could not load artwork from $url", e)
                null
            }
        }
        if (bitmap != null) cache.put(url, bitmap)
        return bitmap
    }
}
