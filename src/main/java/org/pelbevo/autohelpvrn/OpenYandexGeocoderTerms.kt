/*
 * Opens the Yandex Geocoder API legal terms page through an ACTION_VIEW intent each time the
 * callback runs.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenYandexGeocoderTerms(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/legal/geocoder_api/")))
    }

}
