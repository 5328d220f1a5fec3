/*
 * Shares a product image or video, plus optional text, through an ACTION_SEND intent, either via
 * the system chooser or directly to a WhatsApp app with an optional recipient number. addMedia
 * turns a file path or content URI into a shareable content URI on the intent and sets its MIME
 * type. grantMediaPermission extends read access to the apps that may receive it. Each React
 * method then launches the result and resolves its promise once the activity is started.
 */
package net.calladex.mobile

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class WhatsAppShareModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "CallaDexWhatsAppShare"
    }

    /**
     * Returns null, after marking the intent as plain text, when no usable media is given; a
     * non-null result means EXTRA_STREAM, clipData, the read-grant flag and a type are all set.
     */
    private fun addMedia(intent: Intent, filePath: String?): Uri? {
        if (filePath.isNullOrBlank()) {
            intent.type = "text/plain"
            return null
        }

        // Content URIs, matched in any letter case, are used as given.
        val contentUri = if (filePath.startsWith("content://", ignoreCase = true)) {
            Uri.parse(filePath)
        } else {
            val cleanPath = Uri.decode(filePath.replaceFirst("file://", ""))
            val file = File(cleanPath)
            if (!file.exists()) {
                intent.type = "text/plain"
                return null
            }
            // The authority must match a FileProvider declared under this name that exposes the
            // file's directory, or getUriForFile throws and the caller rejects with SHARE_ERROR.
            FileProvider.getUriForFile(reactContext, reactContext.packageName + ".SharingFileProvider", file)
        }

        intent.putExtra(Intent.EXTRA_STREAM, contentUri)
        // The URI also goes into clipData so the read flag reaches the receiving app through a
        // chooser.
        intent.clipData = ClipData.newUri(reactContext.contentResolver, "CallaDex media", contentUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Fall back to guessing the type from the file extension
        intent.type =
            reactContext.contentResolver.getType(contentUri) ?: if (
                filePath.substringBefore('?').matches(Regex("(?i).+\\.(mp4|webm|mov|m4v)$"))
            ) {
                "video/*"
            } else {
                "image/*"
            }
        return contentUri
    }

    /**
     * Grants read access to every activity that can handle the intent and to both WhatsApp
     * packages; a grant that throws is skipped so the others still happen.
     */
    private fun grantMediaPermission(intent: Intent, contentUri: Uri?) {
        if (contentUri == null) return
        val packageManager = reactContext.packageManager
        packageManager.queryIntentActivities(intent, 0).forEach { resolveInfo ->
            try {
                reactContext.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) {
            }
        }
        listOf("com.whatsapp", "com.whatsapp.w4b").forEach { packageName ->
            try {
                reactContext.grantUriPermission(
                    packageName,
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) {
            }
        }
    }

    @ReactMethod
    fun shareWithApps(filePath: String?, text: String?, promise: Promise) {
        try {
            // Without a current activity the application context starts the chooser, which is why
            // NEW_TASK is added to it.
            val activity = reactContext.currentActivity ?: reactContext
            val intent = Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (!text.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_TEXT, text)
                }
            }

            val contentUri = addMedia(intent, filePath)
            // Unlike shareToWhatsApp, this method refuses to share text alone.
            if (contentUri == null) {
                promise.reject("SHARE_MEDIA_REQUIRED", "A product image or video is required for sharing.")
                return
            }
            grantMediaPermission(intent, contentUri)

            val chooser = Intent.createChooser(intent, "Share CallaDex product with")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(chooser)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareToWhatsApp(filePath: String?, text: String?, phoneNumber: String?, promise: Promise) {
        try {
            val activity = reactContext.currentActivity ?: reactContext
            val intent = Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Media is optional here; without it the intent goes out as plain text.
            val contentUri = addMedia(intent, filePath)

            if (!text.isNullOrBlank()) {
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }

            // Everything but digits and "+" is removed: "+1 (555) 010" becomes "+1555010".
            val cleanPhone = phoneNumber?.replace("[^0-9+]".toRegex(), "")?.trim()
            // Local 11-digit numbers starting with 0 get the 234 country code
            val finalPhone = when {
                // For example "+1555010" gives "1555010", "08012345678" gives "2348012345678", and
                // a "0" number of any other length is kept as is.
                cleanPhone.isNullOrBlank() -> null
                cleanPhone.startsWith("+") -> cleanPhone.removePrefix("+")
                cleanPhone.startsWith("0") && cleanPhone.length == 11 -> "234${cleanPhone.substring(1)}"
                else -> cleanPhone
            }

            if (!finalPhone.isNullOrBlank()) {
                // Set before the intent is copied below, so both package-targeted copies carry it.
                intent.putExtra("jid", "$finalPhone@s.whatsapp.net")
            }

            val packageManager = reactContext.packageManager
            val whatsappIntent = Intent(intent).setPackage("com.whatsapp")
            val businessIntent = Intent(intent).setPackage("com.whatsapp.w4b")

            // The consumer app is preferred over the business app; if neither resolves, a chooser
            // over the untargeted intent is used.
            val targetIntent = when {
                whatsappIntent.resolveActivity(packageManager) != null -> whatsappIntent
                businessIntent.resolveActivity(packageManager) != null -> businessIntent
                else -> Intent.createChooser(intent, "Share via").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            // Grants are based on the untargeted intent, so every app able to handle it gets read
            // access, not only the one launched.
            grantMediaPermission(intent, contentUri)

            activity.startActivity(targetIntent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }
}
