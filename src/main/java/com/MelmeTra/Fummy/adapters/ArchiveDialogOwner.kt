/*
 * Runnable started from the options sheet on an IO coroutine. It only searches the game folder and
 * posts every dialog back to the main looper.
 */
package com.MelmeTra.Fummy.adapters

import android.os.Handler
import android.os.Looper
import com.MelmeTra.Fummy.utilities.LauncherUtils
import java.io.File

/**
 * The sheet's decrypt item: looks for the RGSS archive at the top of the game folder, then offers
 * to extract it. No archive shows error kind 1; a folder that cannot be read shows kind 0.
 */
class ArchiveDialogOwner(val optionsClick: GameOptionsClick) : Runnable {
    override fun run() {
        // A main-looper Handler because run is called on a background thread.
        val handler = Handler(Looper.getMainLooper())
        try {
            // Only the top level is searched, and the first match in listFiles order wins. The
            // extension check ignores case, so "Game.RGSS3A" matches.
            val archive = File(optionsClick.game.folder).listFiles()!!.firstOrNull {
                it.extension.lowercase() in listOf("rgss2a", "rgss3a", "rgssad")
            }
            if (archive == null) {
                handler.post(ArchiveErrorDialogRunnable(1, this))
            } else {
                handler.post { LauncherUtils.showRGSSAExtractDialog(optionsClick.ctx, archive) }
            }
        } catch (e: Exception) {
            // Also reached when listFiles returns null, through the non-null assertion.
            handler.post(ArchiveErrorDialogRunnable(0, this))
        }
    }
}
