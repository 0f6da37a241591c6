/*
 * Keeps at most one PlayerSessionSnapshot as JSON under the app's files directory: save overwrites
 * it, load returns null when absent, and clear deletes it.
 */
package com.talbera.device.biz.player

import android.content.Context
import com.talbera.basic.utils.DeepCopyUtils
import java.io.File

object PlayerSessionStore {

    private fun snapshotFile(context: Context) =
        File(context.filesDir, "player_session/snapshot.json")

    fun load(context: Context): PlayerSessionSnapshot? {
        val file = snapshotFile(context)
        if (!file.exists()) {
            return null
        }
        return DeepCopyUtils.fromJson(file.readText(), PlayerSessionSnapshot::class.java)
    }

    fun save(context: Context, snapshot: PlayerSessionSnapshot) {
        val file = snapshotFile(context)
        // The player_session directory must exist before the first write, or writeText throws.
        file.parentFile?.mkdirs()
        file.writeText(DeepCopyUtils.toJson(snapshot))
    }

    fun clear(context: Context) {
        snapshotFile(context).delete()
    }
}
