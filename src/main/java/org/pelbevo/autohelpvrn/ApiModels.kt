/*
 * Holds a Compose base64 image display, phone-number normalizing and validation, and a coordinate
 * box check.
 */
package org.pelbevo.autohelpvrn

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap

@Composable
fun Base64Image(base64String: String, modifier: Modifier = Modifier) {
    // Recomputed only when the string changes; text up to the first comma is dropped, and
    // undecodable input gives null, so nothing renders.
    val bitmap = remember(base64String) {
        try {
            val cleanBase64 = if (base64String.contains(",")) base64String.substringAfter(",") else base64String
            val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), "Фото", modifier)
    }
}
/**
 * Keeps digits only and turns a leading 7 into 8 at any length, so "+7 (913) 123-45-67" gives
 * 89131234567; other ten-digit strings get a leading 8.
 */
fun normalizePhoneNumber(phone: String): String {
    var clean = phone.replace(Regex("[^0-9]"), "")

    // Преобразуем 7913... в 8913...
    if (clean.startsWith("7")) {
        clean = "8" + clean.substring(1)
    }
    else if (clean.startsWith("+7")) {
        clean = "8" + clean.substring(2)
    }
    // Если ввели 10 цифр (913...), добавляем 8 в начале
    else if (clean.length == 10) {
        clean = "8" + clean
    }
    return clean
}


/**
 * Accepts 11 digits starting with 7 or 8, or 10 digits starting with 9, so "8 913 123 45 67"
 * passes.
 */
fun isValidRussianPhone(phone: String): Boolean {
    // Убираем лишнее, оставляем только цифры
    val clean = phone.replace(Regex("[^0-9]"), "")

    // Проверяем базовый паттерн: 11 цифр и начинается на 7 или 8
    val isElevenDigits = clean.length == 11 && (clean.startsWith("7") || clean.startsWith("8"))

    // Или 10 цифр, начинающихся с 9 (без кода страны)
    val isTenDigits = clean.length == 10 && clean.startsWith("9")

    return isElevenDigits || isTenDigits
}
/**
 * Inclusive box of latitude 49.5 to 52.5 and longitude 38.0 to 43.0.
 */
fun isInVoronezhRegion(lat: Double, lon: Double): Boolean = lat in 49.5..52.5 && lon in 38.0..43.0
