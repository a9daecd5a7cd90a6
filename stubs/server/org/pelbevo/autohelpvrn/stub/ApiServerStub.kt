// Stand-in for the app's HTTP server (its address is not in the sources): an in-memory server on
// 127.0.0.1 (JDK com.sun.net.httpserver + Gson) answering every endpoint ApiService calls, with the
// app's model classes as the JSON shapes. No moderator, so a help request is published at once;
// no geocoder, so geocode writes the point out; cameras come from cameras.json beside this file.
package org.pelbevo.autohelpvrn.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.pelbevo.autohelpvrn.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.*

object ApiServerStub {
    // ── Public API (tests and the app's start command) ──

    /** A stored help request: the sender's device and phone, and the feed card it became. */
    data class HelpEntry(val device_id: String, val phone: String, val item: FeedItem)

    /** Starts the server once per JVM; later calls do nothing. */
    @Synchronized
    fun start(port: Int = 8765) {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        // Started from a daemon thread so the dispatcher thread is a daemon too and never holds the JVM.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
    }

    /** Clears everything stored, back to the initial state. */
    @Synchronized
    fun reset() { helps.clear(); talkList.clear() }

    /** Help requests as stored, oldest first. */
    val helpRequests: List<HelpEntry> @Synchronized get() = helps.toList()

    /** Talks as stored (expired ones included), oldest first. */
    val talks: List<TalkItem> @Synchronized get() = talkList.toList()

    /** Stores a help request as POST /api/help does (e.g. to seed the feed); answers as the endpoint would. */
    fun addHelp(request: HelpRequest): ApiResponse = addHelp(gson.toJsonTree(request).asJsonObject)

    /** Stores a talk as POST /api/talks/add does; answers as the endpoint would. */
    fun addTalk(request: AddTalkRequest): ApiResponse = addTalk(gson.toJsonTree(request).asJsonObject)

    // ── Internals ──

    @Synchronized
    private fun addHelp(body: JsonObject): ApiResponse {
        val device = body.str("device_id"); val phone = body.str("phone"); val desc = body.str("description")
        val address = body.str("address"); val lat = body.num("lat"); val lon = body.num("lon")
        if (device == null) return error("Не указан ID устройства")
        if (phone == null) return error("Укажите телефон")
        if (desc == null) return error("Опишите проблему")
        val location = when {
            address != null -> address
            lat != null && lon != null -> String.format(Locale.US,
                "[%.5f, %.5f](https://www.google.com/maps?q=%.6f,%.6f)", lat, lon, lat, lon)
            else -> return error("Укажите адрес или координаты")
        }
        val photos = body.strings("photos")
        val now = Date()
        helps += HelpEntry(device, phone, FeedItem(
            id = UUID.randomUUID().toString(), date_formatted = shown(now), location_text = location,
            description = desc, contact_hidden = mask(phone), has_photos = photos.isNotEmpty(),
            status = "active", status_text = "Актуально", photos = photos, timestamp = stamp(now)))
        return ApiResponse("ok", "Заявка опубликована")
    }

    @Synchronized
    private fun addTalk(body: JsonObject): ApiResponse {
        val device = body.str("device_id"); val text = body.str("text"); val type = body.str("icon_type")
        val lat = body.num("lat"); val lon = body.num("lon")
        if (device == null) return error("Не указан ID устройства")
        if (text == null) return error("Пустое сообщение")
        val hours = type?.let { HOURS[it] } ?: return error("Неизвестный тип метки")
        if (lat == null || lon == null) return error("Не указана точка")
        val now = Date()
        talkList += TalkItem(
            id = UUID.randomUUID().toString(), lat = lat, lon = lon, text = text, icon_type = type,
            timestamp = stamp(now), date_formatted = shown(now), device_id = device,
            photos = body.strings("photos"), initial_hours = hours, current_hours = hours,
            total_votes = 0, voters = emptyMap(), comments = emptyList(), fuel_type = body.str("fuel_type") ?: "")
        return ApiResponse("ok", "Метка добавлена")
    }

    private const val VOTE_STEP = 0.5
    private const val TS = "yyyy-MM-dd'T'HH:mm:ss.SSS" // JVM default zone, as the app parses it
    // Hours a new talk lives, per icon type.
    private val HOURS = mapOf("message" to 1.0, "police" to 2.0, "accident" to 2.0,
        "danger" to 3.0, "camera" to 3.0, "fuel" to 3.0)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private val helps = mutableListOf<HelpEntry>()
    private val talkList = mutableListOf<TalkItem>()
    private val cameras: List<Camera> by lazy {
        val text = ApiServerStub::class.java.getResourceAsStream("/cameras.json")!!.reader().use { it.readText() }
        gson.fromJson(text, Array<Camera>::class.java).toList()
    }

    private fun stamp(d: Date) = SimpleDateFormat(TS, Locale.US).format(d)
    private fun shown(d: Date) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(d)

    private fun mask(phone: String): String {
        val d = phone.filter { it.isDigit() }
        return if (d.length < 7) "***" else d.take(4) + "*".repeat(d.length - 6) + d.takeLast(2)
    }

    private fun remaining(t: TalkItem): Double {
        val created = SimpleDateFormat(TS, Locale.US).parse(t.timestamp)!!.time
        return max(t.current_hours - (System.currentTimeMillis() - created) / 3_600_000.0, 0.0)
    }

    private fun liveTalk(id: String?) = talkList.indexOfFirst { it.id == id && remaining(it) > 0 }

    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 6371 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    private fun JsonObject.num(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
    private fun JsonObject.strings(k: String): List<String> =
        get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    private fun error(msg: String) = ApiResponse("error", msg)
    private val bad = error("Некорректный запрос")

    @Synchronized
    private fun feed(q: Map<String, String>): FeedResponse {
        val limit = q["limit"]?.toIntOrNull() ?: 50; val offset = q["offset"]?.toIntOrNull() ?: 0
        val items = helps.asReversed().drop(offset).take(limit).map { it.item.copy(photos = emptyList()) }
        return FeedResponse("ok", helps.size, items)
    }

    @Synchronized
    private fun photos(id: String?): Any =
        helps.firstOrNull { it.item.id == id }?.let { PhotosResponse("ok", it.item.photos) } ?: error("Заявка не найдена")

    @Synchronized
    private fun myRequests(device: String?): Any {
        if (device.isNullOrBlank()) return error("Не указан ID устройства")
        return UserRequestsResponse("ok", helps.filter { it.device_id == device }.asReversed().map {
            UserRequest(it.item.id, it.item.date_formatted, it.item.description, it.item.status, it.item.status_text)
        })
    }

    @Synchronized
    private fun close(b: JsonObject): ApiResponse {
        val i = helps.indexOfFirst { it.item.id == b.str("request_id") }
        if (i < 0) return error("Заявка не найдена")
        if (helps[i].device_id != b.str("device_id")) return error("Закрыть заявку может только её автор")
        if (helps[i].item.status == "closed") return error("Заявка уже закрыта")
        helps[i] = helps[i].copy(item = helps[i].item.copy(status = "closed", status_text = "Помощь оказана"))
        return ApiResponse("ok", "Заявка закрыта")
    }

    @Synchronized
    private fun comment(b: JsonObject): ApiResponse {
        val i = liveTalk(b.str("talk_id"))
        if (i < 0) return error("Метка не найдена")
        val device = b.str("device_id") ?: return error("Не указан ID устройства")
        val text = b.str("text") ?: return error("Пустой комментарий")
        val now = Date()
        val t = talkList[i]
        talkList[i] = t.copy(comments = t.comments.orEmpty() + TalkComment(device, text, stamp(now), shown(now)))
        return ApiResponse("ok", "Комментарий добавлен")
    }

    @Synchronized
    private fun vote(b: JsonObject): Any {
        val i = liveTalk(b.str("id"))
        if (i < 0) return error("Метка не найдена")
        val device = b.str("device_id") ?: return error("Не указан ID устройства")
        val vote = b.str("vote")?.takeIf { it == "up" || it == "down" } ?: return error("Неверный голос")
        val t = talkList[i]
        if (t.voters.orEmpty().containsKey(device)) return error("Вы уже голосовали")
        val lat = b.num("lat"); val lon = b.num("lon")
        if (lat == null || lon == null || km(lat, lon, t.lat, t.lon) > 1.0) return error("Голосовать можно только рядом с меткой")
        val hours = if (vote == "up") t.current_hours + VOTE_STEP else max(t.current_hours - VOTE_STEP, 0.0)
        val n = talkList[i].copy(current_hours = hours, total_votes = t.total_votes + 1, voters = t.voters.orEmpty() + (device to vote))
        talkList[i] = n
        return VoteTalkResponse("ok", "Голос учтён", n.current_hours, remaining(n), n.total_votes)
    }

    @Synchronized
    private fun delete(b: JsonObject): ApiResponse {
        val i = talkList.indexOfFirst { it.id == b.str("id") }
        if (i < 0) return error("Метка не найдена")
        if (talkList[i].device_id != b.str("device_id")) return error("Удалить метку может только её автор")
        talkList.removeAt(i)
        return ApiResponse("ok", "Метка удалена")
    }

    @Synchronized
    private fun liveTalks() = TalksResponse("ok", talkList.filter { remaining(it) > 0 }.asReversed())

    @Synchronized
    private fun talkPhotos(id: String?): Any =
        talkList.firstOrNull { it.id == id }?.let { PhotosResponse("ok", it.photos) } ?: error("Метка не найдена")

    private fun geocode(q: Map<String, String>): Any {
        val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return error("Не указаны координаты")
        return GeocodeResponse("ok", String.format(Locale.US, "%.5f, %.5f", lat, lon))
    }

    private fun cameras(street: String?): CamerasResponse {
        val list = if (street.isNullOrBlank()) cameras else cameras.filter { it.address.contains(street, true) }
        return CamerasResponse("ok", list.size, list)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val post = ex.requestMethod == "POST"
            val body by lazy { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }
            val answer: Any? = try {
                when (ex.requestURI.path to post) {
                    "/api/help" to true -> addHelp(body)
                    "/api/feed" to false -> feed(q)
                    "/api/photos" to false -> photos(q["id"])
                    "/api/my_requests" to false -> myRequests(q["device_id"])
                    "/api/request/close" to true -> close(body)
                    "/api/talks" to false -> liveTalks()
                    "/api/talks/add" to true -> addTalk(body)
                    "/api/talks/comment" to true -> comment(body)
                    "/api/talks/vote" to true -> vote(body)
                    "/api/talks/delete" to true -> delete(body)
                    "/api/talk_photos" to false -> talkPhotos(q["talk_id"])
                    "/api/geocode" to false -> geocode(q)
                    "/api/cameras" to false -> cameras(q["street"])
                    else -> null
                }
            } catch (e: JsonParseException) { bad } catch (e: IllegalStateException) { bad } // unreadable body
            val code = if (answer == null) 404 else if (answer === bad) 400 else 200
            val bytes = gson.toJson(answer ?: error("Не найдено")).toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally { ex.close() }
    }
}
