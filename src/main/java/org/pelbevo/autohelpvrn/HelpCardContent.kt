/*
 * Renders a padded column with a title and a paragraph built as an annotated string, in which two
 * link words carry a "URL" string annotation and link styling. ClickableText reports the tapped
 * character offset. The handler looks for a URL annotation at that offset and, if it finds one,
 * starts an ACTION_VIEW intent through the given context. Taps on plain text match no annotation
 * and do nothing.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.HelpCardContent(
    context: Context
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "🌐 Сообщения отовсюду",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The colour is read here because the annotated-string builder is not a composable scope,
        // so MaterialTheme cannot be read inside it.
        val linkColor = MaterialTheme.colorScheme.primary

        // Link spans carry a "URL" annotation that the click handler opens
        val helpText = buildAnnotatedString {
            append("Сообщения публикуются одновременно на ")
            // The annotation covers everything appended until the matching pop, so only the styled
            // word becomes clickable.
            pushStringAnnotation("URL", "https://roadassist.example/")
            withStyle(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append("сайте")
            }
            // Without this pop the annotation would stay open over all the following text, so a
            // tap anywhere after it would open the site link.
            pop()

            append(", в приложении и в ")
            pushStringAnnotation("URL", "https://t.me/example_channel")
            withStyle(
                SpanStyle(
                    color = linkColor,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append("Telegram канале")
            }
            pop()
            append(".\n\n")

            append("Неважно откуда вы написали сообщение — водители увидят его везде!\n\n")

            append("Номер для связи будет скрыт, а спустя 3 часа сообщение попадет в архив и номер будет удален.")
        }

        // With start and end both equal to the offset, the lookup returns only annotations
        // covering the tapped character; firstOrNull yields null for taps outside links.
        ClickableText(
            text = helpText,
            style = MaterialTheme.typography.bodySmall,
            onClick = { offset ->
                helpText.getStringAnnotations(tag = "URL", start = offset, end = offset)
                    .firstOrNull()?.let { annotation ->
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                    }
            }
        )
    }
}
