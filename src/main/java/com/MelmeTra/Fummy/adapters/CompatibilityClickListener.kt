/*
 * Shows a dialog with one Compatibility entry's name, version, type, rating and issues when a view
 * is clicked. If the entry has a patch link, the dialog also gets a button that passes the link to
 * the system DownloadManager. Each click builds and fills a new dialog.
 */
package com.MelmeTra.Fummy.adapters

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import com.MelmeTra.Fummy.R
import com.MelmeTra.Fummy.models.Compatibility
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textview.MaterialTextView

/**
 * The context is used both to build the dialog and to look up the download service.
 */
class CompatibilityClickListener(
    val context: Context,
    private val compatibility: Compatibility
) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = MaterialDialog(context)
        // The custom layout must be attached before the getCustomView lookups below, or they have
        // no view to search.
        dialog.customView(R.layout.dialog_compatibility)

        val dialogName = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogName)
        val dialogVersion = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogVersion)
        val dialogType = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogType)
        val dialogRating = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogRating)
        val dialogIssues = dialog.getCustomView().findViewById<MaterialTextView>(R.id.compatDialogIssues)
        val dialogIssuesLayout = dialog.getCustomView().findViewById<RelativeLayout>(R.id.compatDialogIssuesLayout)

        dialogName.text = compatibility.name
        dialogVersion.text = compatibility.version
        dialogType.text = compatibility.type
        dialogIssues.text = compatibility.issues
        dialogRating.text = compatibility.rating

        // Blank issues, whether empty or only whitespace, hide the whole issues section; GONE also
        // frees its space.
        if (compatibility.issues.isBlank()) {
            dialogIssuesLayout.visibility = View.GONE
        }

        // Offer the download only when a real patch link is set
        if (!compatibility.patch.isNullOrBlank() and (compatibility.patch?.contentEquals("null") != true)) {
            // Without a usable link, no button is added, so the dialog shows details only.
            dialog.positiveButton(R.string.download_patch) {
                val downloadRequest = DownloadManager.Request(Uri.parse(compatibility.patch))
                downloadRequest.setDescription("Downloading patch for ${compatibility.name}")
                downloadRequest.setTitle(compatibility.name)
                downloadRequest.allowScanningByMediaScanner()
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saved under the last path segment of the patch link
                downloadRequest.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    compatibility.patch?.split("/")?.last()
                )
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The id returned by enqueue is dropped, and the download continues in the system
                // after the dialog closes.
                manager.enqueue(downloadRequest)
                dialog.cancel()
            }
        }
        dialog.show()
    }
}
