/*
 * Exposes a React Native module that trims, crops, color-adjusts and re-encodes a video with
 * Media3 Transformer, can mix in a second voice track, and grabs JPEG cover frames. exportVideo
 * turns the options map into a clipped MediaItem with audio and video effect lists, builds a
 * composition of one or two sequences, and starts the transformer on the main looper. The running
 * transformer, its promise and output file, and a progress poller are kept in fields.
 * cancelInternal clears all of them before a new export and on cancel. Progress reaches JavaScript
 * as events, and the listener resolves the promise with the file, a cover and metadata.
 */
package net.calladex.mobile

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.DefaultGainProvider
import androidx.media3.common.audio.GainProcessor
import androidx.media3.effect.Brightness
import androidx.media3.effect.Contrast
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

class VideoEditorModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * exportVideo's setup and cancelExport run as posts to this handler, and the transformer built
     * there calls its listener on the same main looper, so the fields below are changed from one
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only while an export runs; each progress tick compares against it to know when to stop.
     */
    private var activeTransformer: Transformer? = null
    // The running export's promise and output file, settled and removed when it is cancelled.
    private var activeExport: Pair<Promise, File>? = null
    /**
     * Kept so stopProgress can remove the pending tick from the handler.
     */
    private var progressRunnable: Runnable? = null

    override fun getName(): String = "CallaDexVideoEditor"

    /**
     * Only the blank check runs on the calling thread. The promise is settled by the listener, by
     * the setup catch, or by cancelInternal when a later export or a cancel replaces this one.
     */
    @ReactMethod
    fun exportVideo(sourceUri: String, options: ReadableMap, voiceUri: String?, promise: Promise) {
        if (sourceUri.isBlank()) {
            promise.reject("VIDEO_SOURCE_REQUIRED", "Choose a video before opening the editor.")
            return
        }

        mainHandler.post {
            try {
                // Any export still running is cancelled and its promise rejected before this one
                // starts, so only one export runs at a time.
                cancelInternal()
                val source = Uri.parse(sourceUri)
                // A missing or negative startMs becomes 0; JS numbers arrive as doubles and are
                // truncated, so 1500.7 becomes 1500.
                val start = max(0L, longValue(options, "startMs", 0L))
                // An end at or before the start is dropped: startMs 2000 with endMs 1500 exports
                // from 2 s to the end of the source, while endMs 8000 gives a 6000 ms clip.
                val requestedEnd = longValue(options, "endMs", Long.MIN_VALUE)
                // Long.MIN_VALUE marks "play to the end of the source"
                val end = requestedEnd.takeIf { it > start } ?: Long.MIN_VALUE
                val output = File(context.cacheDir, "calladex-edited-${System.currentTimeMillis()}.mp4")
                // A file left over with the same millisecond timestamp is removed before writing.
                if (output.exists()) output.delete()

                val clippingBuilder = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(start)
                if (end != Long.MIN_VALUE) clippingBuilder.setEndPositionMs(end)

                val mediaItem = MediaItem.Builder()
                    .setUri(source)
                    .setClippingConfiguration(clippingBuilder.build())
                    .build()

                val originalVolume = floatValue(options, "originalVolume", 1f).coerceIn(0f, 1f)
                val audioProcessors = mutableListOf<AudioProcessor>()
                // Any volume below 0.999 adds a gain processor, so 0.5 halves the amplitude; 1
                // leaves the samples untouched, and 0 also drops the audio track at
                // setRemoveAudio.
                if (originalVolume in 0f..0.999f) {
                    audioProcessors.add(
                        GainProcessor(DefaultGainProvider.Builder(originalVolume).build())
                    )
                }

                val videoEffects = mutableListOf<Effect>()
                val aspectRatio = floatValue(options, "aspectRatio", 0f)
                // Effects run in list order, so the frame is first cropped to this width-to-height
                // ratio, then color-adjusted, then scaled by the short-side Presentation; 0 or a
                // negative ratio skips the crop.
                if (aspectRatio > 0f) {
                    videoEffects.add(
                        Presentation.createForAspectRatio(
                            aspectRatio,
                            Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                        )
                    )
                }

                // Zero means unchanged, so only nonzero values add an effect; saturation takes a
                // wider -100..100 range than brightness and contrast.
                val brightness = floatValue(options, "brightness", 0f).coerceIn(-1f, 1f)
                val contrast = floatValue(options, "contrast", 0f).coerceIn(-1f, 1f)
                val saturation = floatValue(options, "saturation", 0f).coerceIn(-100f, 100f)
                if (brightness != 0f) videoEffects.add(Brightness(brightness))
                if (contrast != 0f) videoEffects.add(Contrast(contrast))
                if (saturation != 0f) {
                    videoEffects.add(
                        HslAdjustment.Builder()
                            .adjustSaturation(saturation)
                            .build()
                    )
                }

                val targetShortSide = intValue(options, "shortSide", 0)
                // Short sides below 360 pixels, including the default 0, keep the resolution; 1080
                // scales the frame so its smaller dimension becomes 1080.
                if (targetShortSide >= 360) {
                    videoEffects.add(Presentation.createForShortSide(targetShortSide))
                }

                val editedVideo = EditedMediaItem.Builder(mediaItem)
                    .setRemoveAudio(originalVolume <= 0f)
                    .setEffects(Effects(audioProcessors, videoEffects))
                    .build()

                // The first sequence holds the trimmed video and its audio; a voice track becomes
                // a second, audio-only sequence that the composition plays alongside it and mixes
                // in.
                val sequences = mutableListOf(
                    EditedMediaItemSequence.Builder(listOf(editedVideo)).build()
                )

                if (!voiceUri.isNullOrBlank()) {
                    // The voice track is cut to the length of the trimmed video
                    val voiceDuration = if (end == Long.MIN_VALUE) Long.MIN_VALUE else end - start
                    // The voice clip always starts at 0 of its own file; with start 2000 and end
                    // 8000 it stops at 6000 ms, and with no end it plays in full.
                    val voiceClipping = MediaItem.ClippingConfiguration.Builder()
                    if (voiceDuration != Long.MIN_VALUE) voiceClipping.setEndPositionMs(voiceDuration)

                    val voiceItem = MediaItem.Builder()
                        .setUri(Uri.parse(voiceUri))
                        .setClippingConfiguration(voiceClipping.build())
                        .build()

                    // Unlike the original audio, the voice always gets a gain processor, even at
                    // 1.
                    val voiceVolume = floatValue(options, "voiceVolume", 1f).coerceIn(0f, 1f)
                    val voiceAudio = EditedMediaItem.Builder(voiceItem)
                        .setRemoveVideo(true)
                        .setEffects(
                            Effects(
                                listOf(
                                    GainProcessor(
                                        DefaultGainProvider.Builder(voiceVolume).build()
                                    )
                                ),
                                emptyList()
                            )
                        )
                        .build()
                    sequences.add(EditedMediaItemSequence.Builder(listOf(voiceAudio)).build())
                }

                val composition = Composition.Builder(sequences).build()
                // Both callbacks clear the active fields before settling the promise, so a later
                // cancelInternal finds nothing left to reject.
                val transformer = Transformer.Builder(context)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            stopProgress()
                            activeTransformer = null
                            activeExport = null
                            try {
                                // The cover comes from the unedited source, so crop and color
                                // effects are not in it; coverMs is raised to at least the trim
                                // start, so 500 with start 2000 gives 2000.
                                val coverTime = max(start, longValue(options, "coverMs", start))
                                val cover = extractCover(source, coverTime)
                                val payload = Arguments.createMap().apply {
                                    putString("uri", Uri.fromFile(output).toString())
                                    putString("name", output.name)
                                    putString("type", "video/mp4")
                                    // A missing frame gives an empty coverUri rather than a
                                    // failure.
                                    putString("coverUri", cover?.let { Uri.fromFile(it).toString() } ?: "")
                                    // Duration is only known when an end was given; exports to the
                                    // end of the source report 0.
                                    putDouble(
                                        "durationMs",
                                        if (end == Long.MIN_VALUE) 0.0 else (end - start).toDouble()
                                    )
                                    putDouble("fileSize", output.length().toDouble())
                                }
                                // Polled progress is capped at 99, so 100 is sent only here, once
                                // the file is written.
                                emitProgress(100)
                                promise.resolve(payload)
                            } catch (error: Exception) {
                                // Reaching this means the video was written but cover creation
                                // threw; the output file is kept.
                                promise.reject(
                                    "VIDEO_COVER_FAILED",
                                    "Video exported, but its cover could not be created.",
                                    error
                                )
                            }
                        }

                        override fun onError(
                            composition: Composition,
                            result: ExportResult,
                            exception: ExportException
                        ) {
                            stopProgress()
                            activeTransformer = null
                            activeExport = null
                            // The partial output is removed before reporting the failure.
                            output.delete()
                            promise.reject(
                                "VIDEO_EXPORT_FAILED",
                                exception.message ?: "Unable to export this video.",
                                exception
                            )
                        }
                    })
                    .build()

                // activeTransformer is set before start so ticks and cancel see it; activeExport
                // is set only after start returns, so if start throws, the catch's cancelInternal
                // cannot reject this promise a second time.
                activeTransformer = transformer
                transformer.start(composition, output.absolutePath)
                activeExport = promise to output
                startProgress(transformer)
            } catch (error: Exception) {
                // Stops anything already recorded for this export before reporting the setup
                // error.
                cancelInternal()
                promise.reject("VIDEO_EXPORT_SETUP_FAILED", error.message ?: "Unable to prepare this video.", error)
            }
        }
    }

    @ReactMethod
    fun extractCover(sourceUri: String, timeMs: Double, promise: Promise) {
        try {
            val source = Uri.parse(sourceUri)
            val cover = extractCover(source, max(0L, timeMs.toLong()))
            if (cover == null) {
                promise.reject("VIDEO_COVER_FAILED", "No frame was available at the selected time.")
            } else {
                promise.resolve(Uri.fromFile(cover).toString())
            }
        } catch (error: Exception) {
            promise.reject("VIDEO_COVER_FAILED", error.message ?: "Unable to create the cover image.", error)
        }
    }

    @ReactMethod
    fun cancelExport() {
        // Posted so it runs in order with exportVideo's setup and the listener callbacks.
        mainHandler.post { cancelInternal() }
    }

    /**
     * No-op stubs that the JavaScript event emitter calls when subscribing and unsubscribing;
     * progress events are emitted whether or not anyone listens.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    // Polls the transformer's progress until it is no longer the active one
    private fun startProgress(transformer: Transformer) {
        // One holder is reused for every tick.
        val holder = ProgressHolder()
        val tick = object : Runnable {
            override fun run() {
                // Stops rescheduling once the export completes, fails, is cancelled or is
                // replaced, since each of those clears or changes activeTransformer.
                if (activeTransformer !== transformer) return
                transformer.getProgress(holder)
                emitProgress(holder.progress.coerceIn(0, 99))
                // Ticks repeat every 350 ms until the check above ends them.
                mainHandler.postDelayed(this, 350L)
            }
        }
        progressRunnable = tick
        mainHandler.post(tick)
    }

    private fun stopProgress() {
        progressRunnable?.let { mainHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * With no export running, this only clears fields.
     */
    private fun cancelInternal() {
        stopProgress()
        activeTransformer?.cancel()
        activeTransformer = null
        // A cancelled transformer calls no listener, so its promise is settled and its partial
        // output removed here.
        activeExport?.let { (pending, partial) ->
            partial.delete()
            pending.reject("VIDEO_EXPORT_CANCELLED", "The export was cancelled.")
        }
        activeExport = null
    }

    /**
     * The payload is a single integer percentage under the event name the JavaScript side listens
     * for.
     */
    private fun emitProgress(progress: Int) {
        val payload = Arguments.createMap().apply { putInt("progress", progress) }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("CallaDexVideoEditorProgress", payload)
    }

    /**
     * Returns null when no frame is available; the retriever is released in finally, including on
     * that early return.
     */
    private fun extractCover(source: Uri, timeMs: Long): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, source)
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000, and
            // OPTION_CLOSEST_SYNC picks the nearest sync frame, which may be before or after that
            // time.
            val frame = retriever.getFrameAtTime(
                timeMs * 1_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            ) ?: return null
            // The frame is written as JPEG at quality 88 into the cache directory; an exception
            // from compress or the stream propagates to the caller.
            val cover = File(context.cacheDir, "calladex-cover-${System.currentTimeMillis()}.jpg")
            FileOutputStream(cover).use { output ->
                frame.compress(Bitmap.CompressFormat.JPEG, 88, output)
            }
            frame.recycle()
            cover
        } finally {
            retriever.release()
        }
    }

    /**
     * Absent or null keys give the fallback; values are read as doubles and then converted, so 2.9
     * becomes 2 here and in intValue.
     */
    private fun longValue(map: ReadableMap, key: String, fallback: Long): Long {
        return if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toLong() else fallback
    }

    private fun floatValue(map: ReadableMap, key: String, fallback: Float): Float {
        return if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toFloat() else fallback
    }

    private fun intValue(map: ReadableMap, key: String, fallback: Int): Int {
        return if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key).toInt() else fallback
    }
}
