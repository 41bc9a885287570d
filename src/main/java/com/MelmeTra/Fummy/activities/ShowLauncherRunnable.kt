package com.MelmeTra.Fummy.activities

import com.MelmeTra.Fummy.R

class ShowLauncherRunnable(private val handler: ShowLauncherCompletionHandler) : Runnable {
    override fun run() {
        if (handler.navigateHandler.activity.supportActionBar != null) {
            handler.navigateHandler.activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            handler.navigateHandler.activity.supportActionBar!!.setDisplayShowHomeEnabled(false)
        }
        handler.navigateHandler.activity.title = handler.navigateHandler.activity.getString(
            R.string.appName
        )
        // Makes every toolbar menu item visible again, whatever state it was left in.
        for (i in 0 until handler.navigateHandler.activity.toolbar.menu.size()) {
            handler.navigateHandler.activity.toolbar.menu.getItem(i).isVisible = true
        }
        // If polling ended without setting the fragment, for example after the coroutine was
        // cancelled, no dialog opens.
        handler.launcherFragment.element?.showAddGameDialogWithIntent(
            handler.navigateHandler.uri
        )
    }
}
