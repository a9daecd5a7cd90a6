/*
 * Starts an ACTION_SENDTO intent with a mailto URI for support, so only apps that handle mailto
 * links receive it.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class MailToSupport(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@project-site.example")
        })
    }

}
