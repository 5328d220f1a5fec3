/*
 * Keeps the whole chat notification state as one JSON string under a single preferences key, so
 * every change is a read, modify and save of the full object. Callers hold lock around that whole
 * cycle. read, save and stop also take it themselves, which nests without deadlock because JVM
 * monitors are reentrant. stop clears the state and cancels the unique periodic check;
 * stopIfCurrent does this only while the generation it saw still matches.
 */
package net.calladex.mobile

import android.content.Context
import androidx.work.WorkManager
import org.json.JSONObject

/** Keeps the chat notification state as JSON in the app's private preferences. */
object ChatPollingStore {
    /** Guards every read, modify and save of the stored state. */
    val lock = Any()

    private fun preferences(context: Context) =
        context.getSharedPreferences("calladex-chat-polling", Context.MODE_PRIVATE)

    /** Returns the stored state, or null when nothing readable is stored. */
    fun read(context: Context): JSONObject? = synchronized(lock) {
        val raw = preferences(context).getString("state", null) ?: return null
        // Unparsable text is treated as no state instead of failing the caller.
        try { JSONObject(raw) } catch (_: Exception) { null }
    }

    fun save(context: Context, state: JSONObject) {
        // commit writes synchronously, so the new state is stored before the lock is released.
        synchronized(lock) { preferences(context).edit().putString("state", state.toString()).commit() }
    }

    /** Clears the stored state and cancels the background check. */
    fun stop(context: Context) {
        synchronized(lock) { preferences(context).edit().remove("state").commit() }
        WorkManager.getInstance(context).cancelUniqueWork("calladex-chat-database-check")
    }

    /** Stops only while [snapshot]'s generation is still the stored one. */
    fun stopIfCurrent(context: Context, snapshot: JSONObject) {
        // For example, a worker that read generation g1 and then failed leaves alone a session
        // whose stored state now holds g2.
        synchronized(lock) { if (read(context)?.optString("generation") == snapshot.optString("generation")) stop(context) }
    }
}
