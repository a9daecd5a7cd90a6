/*
 * Opens the project website through an ACTION_VIEW intent each time the callback runs.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenAutohelpSite(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://project-site.example/")))
    }

}
