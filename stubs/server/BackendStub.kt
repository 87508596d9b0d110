// Stands in for the event's backend: the HTTP JSON API the app calls at SERVER_URL(), served on
// 127.0.0.1 by the JDK's HttpServer. The event's data comes from data.json beside this file, the
// placeholder photo from photo.png; everything the app posts is kept in memory while it runs.
// BackendStub.start(port) starts one (port 0 picks a free port), stop() ends it, url is the value
// for the config key "server".

package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class BackendStub private constructor(port: Int, dir: File) {

    private val data = JSONObject(File(dir, "data.json").readText())
    private val photo = File(dir, "photo.png").readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Every request received, as "POST data" or "GET previews/informace_1.html". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** The bodies of the crash reports received. */
    val crashes: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    private class Account(val id: Int, val participant: JSONObject?) {
        val passwords = HashSet<String>()
        var networking = participant?.getBoolean("networking") ?: false
        var language = 1
        var notification = 15
        var device = JSONObject()
        val newsRead = HashSet<Int>()
        val personal = ArrayList<Pair<String, Int>>()
        val ratings = HashMap<String, Int>()
        val answers = HashMap<Int, JSONArray>()
        val surveyAt = HashMap<Int, Int>()
        val surveysDone = HashSet<Int>()
    }

    private class Message(val id: Int, val from: Int?, val to: Int?, val text: String) {
        val time = now()
        var read = false
    }

    private class Post(val id: Int, val presentation: Int, val parent: Int?, val author: String, val text: String) {
        val time = now()
        fun json() = JSONObject().put("id", id).put("time", time).put("text", text).put("participant", author)
    }

    private val accounts = HashMap<Int, Account>()
    private var nextUserId = 1001
    private var nextId = 1
    private var version = data.getLong("timestamp")
    private val support = ArrayList<Message>()
    private val chat = ArrayList<Message>()
    private val discussions = ArrayList<Post>()
    private val questions = ArrayList<Post>()

    init {
        for (p in list("participant")) accounts[p.getInt("id")] = Account(p.getInt("id"), p)
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Answers a POST to [path] (after the database name) in-process, as the HTTP call would. */
    fun call(path: String, body: JSONObject): JSONObject? = synchronized(this) { post(path, body) }

    /** An organiser's reply in the support chat of user [userId]. */
    fun supportReply(userId: Int, text: String) = synchronized(this) { support.add(Message(nextId++, null, userId, text)) }

    /** A networking message from participant [from] to participant [to]. */
    fun networkingMessage(from: Int, to: Int, text: String) = synchronized(this) { chat.add(Message(nextId++, from, to, text)) }

    // HTTP

    private fun handle(ex: HttpExchange) {
        try {
            // "/vk2lfuk2022/networking/participants%20" -> "networking/participants": the first
            // segment is the database name.
            val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8").trim('/', ' ')
                .split('/').drop(1).joinToString("/") { it.trim() }
            requests.add(ex.requestMethod + " " + path)
            if (ex.requestMethod == "GET") {
                val file = synchronized(this) { file(path.split('/')) }
                if (file == null) send(ex, 404, "application/json", "{}".toByteArray())
                else send(ex, 200, file.first, file.second)
                return
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val answer = call(path, body)
            if (answer == null) send(ex, 404, JSON, JSONObject().put("error", "unknown path $path").toString().toByteArray())
            else send(ex, 200, JSON, answer.toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, JSON, JSONObject().put("error", e.toString()).toString().toByteArray())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun file(seg: List<String>): Pair<String, ByteArray>? {
        if (seg.size == 3 && seg[0] == "participant" && seg[2] == "photo")
            return participant(seg[1].toIntOrNull())?.takeIf { it.has("photo") }?.let { PNG to photo }
        if (seg.size == 4 && seg[0] == "survey" && seg[1] == "question" && seg[3] == "image")
            return list("surveys").flatMap { it.getJSONArray("questions").objects() }
                .firstOrNull { it.getInt("id").toString() == seg[2] && it.optBoolean("image") }?.let { PNG to photo }
        if (seg.size == 2 && seg[0] == "previews") {
            val m = Regex("(.+)_([12])\\.html").matchEntire(seg[1]) ?: return null
            val page = list("pages").firstOrNull { it.getString("name") == m.groupValues[1] } ?: return null
            val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title_" + m.groupValues[2]) +
                "</title></head><body>" + page.getString("html_" + m.groupValues[2]) + "</body></html>"
            return "text/html; charset=utf-8" to html.toByteArray()
        }
        return null
    }

    // JSON calls

    private fun post(path: String, b: JSONObject): JSONObject? {
        when (path) {
            "registration" -> return register(b)
            "login" -> return login(b)
            "crash" -> { crashes.add(b); return JSONObject() }
        }
        if (path !in PATHS && !path.matches(Regex("survey/\\d+"))) return null
        val me = accounts[b.optInt("user_id", -1)]?.takeIf { b.optString("user_password") in it.passwords }
            ?: return denied("Unknown user or password.")
        return when (path) {
            "unregistration" -> {
                if (me.participant == null) accounts.remove(me.id) else me.passwords.remove(b.getString("user_password"))
                ok()
            }
            "data" -> {
                if (b.has("token")) me.device.put("token", b.getString("token"))
                val since = b.optString("timestamp").toLongOrNull() ?: 0
                ok().put("data", if (since < version) programme(me) else JSONObject()).put("timestamp", version.toString())
            }
            "previews" -> {
                val since = b.optString("timestamp").toLongOrNull() ?: 0
                val pages = list("pages")
                ok().put("html_files", JSONArray(pages.filter { it.getLong("updated") > since }
                    .flatMap { listOf(it.getString("name") + "_1.html", it.getString("name") + "_2.html") }))
                    .put("timestamp", pages.maxOf { it.getLong("updated") }.coerceAtLeast(since).toString())
            }
            "counters" -> {
                val o = ok()
                if (b.optBoolean("news")) o.put("news", list("news").count { it.getInt("id") !in me.newsRead })
                if (b.optBoolean("support")) o.put("support", support.count { it.to == me.id && !it.read })
                if (b.optBoolean("networking")) o.put("networking", chat.count { it.to == me.id && !it.read })
                o
            }
            "news" -> {
                val news = JSONArray(list("news").map { n ->
                    fill(copy(n).put("read", n.getInt("id") in me.newsRead), "hyperlink" to "")
                })
                list("news").forEach { me.newsRead.add(it.getInt("id")) }
                ok().put("news", news)
            }
            "support/message" -> {
                if (b.optString("message").isBlank()) return denied("Empty message.")
                support.add(Message(nextId++, me.id, null, b.getString("message")))
                ok()
            }
            "support/messages" -> {
                val after = b.optInt("last_id", 0)
                val thread = support.filter { (it.from == me.id || it.to == me.id) && it.id > after }
                thread.forEach { if (it.to == me.id) it.read = true }
                ok().put("messages", JSONArray(thread.map {
                    JSONObject().put("id", it.id).put("text", it.text).put("time", it.time)
                        .put("id_sender", it.from ?: JSONObject.NULL).put("sender_timestamp", JSONObject.NULL)
                }))
            }
            "participant" -> participant(b.optInt("participant_id"))?.let { participantJson(it).put("access", true) }
                ?: denied("Unknown participant.")
            "participant/settings" -> {
                if (b.has("language")) {
                    me.language = b.getInt("language")
                    me.notification = b.optInt("personal_notification", me.notification)
                    if (me.participant != null && b.has("networking") && b.getBoolean("networking") != me.networking) {
                        me.networking = b.getBoolean("networking")
                        version++
                    }
                }
                ok().put("language", me.language).put("personal_notification", me.notification).put("networking", me.networking)
            }
            "survey" -> if (b.has("survey_id")) {
                survey(b.optInt("survey_id"))?.let { ok().put("survey", surveyJson(me, it)) } ?: denied("Unknown survey.")
            } else {
                ok().put("surveys", JSONArray(list("surveys").filter { inTime(it) }.map { surveyJson(me, it) }))
            }
            "presentation/questions" -> {
                val p = find("prog_presentation", b.optInt("presentation_id")) ?: return denied("Unknown presentation.")
                ok().put("playing", p.optBoolean("has_questions"))
                    .put("questions", JSONArray(questions.filter { it.presentation == p.getInt("id") }.map { it.json() }))
            }
            "presentation/questions/new" -> {
                val p = find("prog_presentation", b.optInt("presentation_id"))
                if (p == null || !p.optBoolean("has_questions") || b.optString("text").isBlank()) return denied("Questions are closed.")
                questions.add(Post(nextId++, p.getInt("id"), null, name(me), b.getString("text")))
                ok()
            }
            "presentation/discussions" -> {
                val p = find("prog_presentation", b.optInt("presentation_id")) ?: return denied("Unknown presentation.")
                val posts = discussions.filter { it.presentation == p.getInt("id") }
                if (b.has("discussion_id"))
                    ok().put("discussions", JSONArray(posts.filter { it.parent == b.optInt("discussion_id") }.map { it.json() }))
                else ok().put("discussions", JSONArray(posts.filter { it.parent == null }.map { d ->
                    d.json().put("replies", posts.count { it.parent == d.id }.toString())
                }))
            }
            "presentation/discussions/new" -> {
                val p = find("prog_presentation", b.optInt("presentation_id")) ?: return denied("Unknown presentation.")
                val parent = if (b.has("discussion_id")) b.optInt("discussion_id") else null
                val thread = discussions.firstOrNull { it.id == parent && it.parent == null && it.presentation == p.getInt("id") }
                if (b.optString("text").isBlank() || (parent != null && thread == null)) return denied("Nothing to post.")
                discussions.add(Post(nextId++, p.getInt("id"), parent, name(me), b.getString("text")))
                ok()
            }
            "presentation/rating" -> rating(me, "prog_presentation", b.optInt("presentation_id"), b)
            "poster/rating" -> rating(me, "poster", b.optInt("poster_id"), b)
            "personal" -> ok().put("personal", JSONArray(me.personal.map { JSONObject().put(it.first, it.second) }))
            "personal/set" -> {
                val key = ITEMS.keys.firstOrNull { b.has(it) } ?: return denied("No item.")
                val item = key to b.optInt(key)
                if (find(ITEMS.getValue(key), item.second) == null) return denied("Unknown item.")
                me.personal.remove(item)
                if (b.optBoolean("active")) me.personal.add(item)
                version++
                ok()
            }
            else -> if (path.startsWith("survey/")) surveyStep(me, path.substringAfter('/').toInt(), b) else networking(me, path, b)
        }
    }

    private fun register(b: JSONObject): JSONObject {
        val account = Account(nextUserId++, null)
        val password = UUID.randomUUID().toString()
        account.passwords.add(password)
        account.language = b.optInt("language", 1)
        account.device = b
        accounts[account.id] = account
        return JSONObject().put("id", account.id).put("password", password)
    }

    /** Step 1 sends only "email"; step 2 adds the PIN as "password" and the anonymous user's id. */
    private fun login(b: JSONObject): JSONObject {
        val p = list("participant").firstOrNull { it.optString("email").equals(b.optString("email").trim(), true) }
        if (p == null || !b.has("password")) return JSONObject().put("found", p != null)
        if (b.getString("password").trim() != p.getString("pin")) return JSONObject().put("found", false)
        val account = accounts.getValue(p.getInt("id"))
        val hash = UUID.randomUUID().toString().replace("-", "")
        account.passwords.add(hash)
        // The anonymous record joins the account: its personal programme is kept.
        accounts[b.optInt("anonymous_id", -1)]?.takeIf { it.participant == null }?.let { anonymous ->
            anonymous.personal.filter { it !in account.personal }.forEach { account.personal.add(it) }
            accounts.remove(anonymous.id)
        }
        return JSONObject().put("found", true).put("hash", hash).put("id", account.id)
    }

    private fun networking(me: Account, path: String, b: JSONObject): JSONObject {
        if (me.participant == null) return denied("Log in to use networking.")
        val off = "Networking is turned off in your settings."
        when (path) {
            "networking/participants" -> {
                if (!me.networking) return ok().put("networking_on", false).put("message", off)
                val all = accounts.values.filter { it.participant != null && (it.networking || !b.optBoolean("only_networking")) }
                return ok().put("networking_on", true).put("participants", JSONArray(all.sortedBy { it.id }.map { a ->
                    val p = participantJson(a.participant!!)
                    JSONObject(p, arrayOf("id", "firstname", "surname", "name_search", "company", "country", "participation"))
                }))
            }
            "networking/conversations" -> {
                if (!me.networking) return denied(off)
                val mine = chat.filter { it.from == me.id || it.to == me.id }
                val others = mine.sortedByDescending { it.id }.map { if (it.from == me.id) it.to!! else it.from!! }.distinct()
                return ok().put("conversations", JSONArray(others.map { other ->
                    val p = accounts.getValue(other).participant!!
                    JSONObject().put("id", other).put("name", p.getString("firstname") + " " + p.getString("surname"))
                        .put("last_message", mine.last { it.from == other || it.to == other }.text)
                        .put("unread", mine.count { it.from == other && !it.read })
                }))
            }
        }
        val other = accounts[b.optInt("receiver_id", -1)]?.takeIf { it.participant != null } ?: return denied("Unknown participant.")
        if (path == "networking/message") {
            if (!me.networking || !other.networking || b.optString("text").isBlank()) return denied("The message cannot be sent.")
            chat.add(Message(nextId++, me.id, other.id, b.getString("text")))
            return ok()
        }
        val after = b.optInt("id", 0)
        val thread = chat.filter { (it.from == me.id && it.to == other.id || it.from == other.id && it.to == me.id) && it.id > after }
        thread.forEach { if (it.to == me.id) it.read = true }
        val header = JSONObject(participantJson(other.participant!!), arrayOf("id", "firstname", "surname", "company", "country", "participation"))
        return ok().put("networking", me.networking).put("participant", header.put("networking", other.networking))
            .put("messages", JSONArray(thread.map {
                JSONObject().put("id", it.id).put("id_sender", it.from.toString()).put("text", it.text).put("time", it.time)
            }))
    }

    private fun rating(me: Account, section: String, id: Int, b: JSONObject): JSONObject {
        if (find(section, id) == null) return denied("Unknown item.")
        val key = "$section/$id"
        if (b.has("rating")) {
            val rating = b.optString("rating").toIntOrNull()?.takeIf { it in 1..5 } ?: return denied("Rating must be 1 to 5.")
            me.ratings[key] = rating
        }
        return ok().put("rating", me.ratings[key] ?: JSONObject.NULL)
    }

    // Surveys: without question_id the current question; with question_id and answers the next
    // one; with question_id alone (back) the previous one.

    private fun surveyStep(me: Account, id: Int, b: JSONObject): JSONObject {
        val survey = survey(id)?.takeIf { inTime(it) && id !in me.surveysDone } ?: return denied("The survey is not open.")
        val questions = survey.getJSONArray("questions").objects()
        var at = me.surveyAt[id] ?: 0
        if (b.has("question_id")) {
            at = questions.indexOfFirst { it.getInt("id").toString() == b.optString("question_id") }
            if (at < 0) return denied("Unknown question.")
            val q = questions[at]
            val answers = b.optJSONArray("answers")
            if (answers == null) at = maxOf(at - 1, 0)
            else if (answers.length() > q.optInt("maximum", 1) || (answers.length() == 0 && q.optBoolean("required")))
                return question(me, questions, at)
            else { me.answers[q.getInt("id")] = answers; at++ }
        }
        if (at >= questions.size) {
            me.surveysDone.add(id)
            return ok().put("has_next", false)
        }
        me.surveyAt[id] = at
        return question(me, questions, at)
    }

    private fun question(me: Account, questions: List<JSONObject>, at: Int): JSONObject {
        val q = copy(questions[at])
        val given = me.answers[q.getInt("id")]?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        q.optJSONArray("options")?.objects()?.forEach { it.put("checked", it.getString("id") in given) }
        fill(q, "options" to JSONArray(), "info" to "", "required" to false, "image" to false, "maximum" to 1)
        q.put("order", at + 1).put("answer", if (q.getString("type") == "text" && given.isNotEmpty()) given[0] else JSONObject.NULL)
        return ok().put("has_next", at < questions.size - 1).put("question", q)
    }

    private fun surveyJson(me: Account, s: JSONObject) = JSONObject(s, arrayOf("id", "name", "anonymous", "is_game", "time_to"))
        .put("access", s.getInt("id") !in me.surveysDone).put("in_time", inTime(s))
        .put("questions_count", s.getJSONArray("questions").length())

    private fun inTime(s: JSONObject) = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s.getString("time_to")).after(Date())

    // The programme: every section in full, with the keys the data file leaves out filled in.

    private fun programme(me: Account): JSONObject {
        val out = JSONObject()
        out.put("participant", JSONArray(list("participant").map { participantJson(it) }))
        for (section in listOf("prog_day", "prog_hall", "prog_tag")) out.put(section, JSONArray(list(section)))
        out.put("prog_session", JSONArray(list("prog_session").map {
            withName(fill(copy(it), "abstract" to "", "type" to "s", "primary_tag" to JSONObject.NULL,
                "tags" to JSONArray(), "chairs" to JSONArray()))
        }))
        out.put("prog_presentation", JSONArray(list("prog_presentation").map { p ->
            // A presentation starts when the earlier ones of its session end.
            val session = find("prog_session", p.getInt("id_session"))!!
            val before = list("prog_presentation")
                .filter { it.getInt("id_session") == p.getInt("id_session") && it.getInt("order") < p.getInt("order") }
            val (h, m) = session.getString("time_from").split(":").map { it.toInt() }
            val start = h * 60 + m + before.sumOf { it.getString("time").toInt() }
            withName(fill(copy(p), "abstract" to "", "approval_icon" to "", "has_questions" to false, "primary_tag" to JSONObject.NULL,
                "tags" to JSONArray(), "speakers" to JSONArray(), "authors" to JSONArray()))
                .put("start_time", String.format("%02d:%02d", start / 60, start % 60))
                .put("in_personal", ("id_presentation" to p.getInt("id")) in me.personal)
        }))
        out.put("poster_topic", JSONArray(list("poster_topic").map {
            withName(fill(copy(it), "description" to "", "time_from" to JSONObject.NULL, "primary_tag" to JSONObject.NULL,
                "tags" to JSONArray(), "chairs" to JSONArray(), "id_day" to JSONObject.NULL))
        }))
        out.put("poster", JSONArray(list("poster").map {
            withName(fill(copy(it), "abstracts" to "", "primary_tag" to JSONObject.NULL, "tags" to JSONArray(), "authors" to JSONArray()))
        }))
        out.put("designer_html", JSONArray(list("pages").map {
            JSONObject(it, arrayOf("id", "name", "title_1", "title_2")).put("is_zoom", it.optBoolean("is_zoom"))
        }))
        return out
    }

    private fun participantJson(p: JSONObject): JSONObject {
        val o = copy(p)
        listOf("email", "pin", "photo").forEach { o.remove(it) }
        fill(o, "titles_before" to "", "titles_after" to "", "country" to "", "company" to "", "function" to "", "instagram" to "",
            "facebook" to "", "twitter" to "", "linkedin" to "", "www" to "", "description" to "")
        return o.put("networking", accounts.getValue(p.getInt("id")).networking)
            .put("photo_timestamp", p.opt("photo") ?: JSONObject.NULL)
            .put("name_search", search(p.getString("firstname") + " " + p.getString("surname")))
    }

    private fun withName(o: JSONObject) = fill(o, "name_search" to search(o.getString("name")))

    private fun search(name: String) = (name + " " + Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")).lowercase()

    private fun name(me: Account) = me.participant?.let { it.getString("firstname") + " " + it.getString("surname") } ?: "Anonymous participant"

    private fun participant(id: Int?) = list("participant").firstOrNull { it.getInt("id") == id }

    private fun survey(id: Int) = list("surveys").firstOrNull { it.getInt("id") == id }

    private fun find(section: String, id: Int) = list(section).firstOrNull { it.getInt("id") == id }

    private fun list(section: String) = data.getJSONArray(section).objects()

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val PNG = "image/png"
        private val ITEMS = linkedMapOf("id_session" to "prog_session", "id_presentation" to "prog_presentation",
            "id_topic" to "poster_topic", "id_poster" to "poster")
        private val PATHS = setOf("unregistration", "data", "previews", "counters", "news", "support/message", "support/messages",
            "participant", "participant/settings", "survey", "presentation/questions", "presentation/questions/new",
            "presentation/discussions", "presentation/discussions/new", "presentation/rating", "poster/rating", "personal",
            "personal/set", "networking/participants", "networking/conversations", "networking/messages", "networking/message")

        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 8765, dir: File = File("stubs/server")) = BackendStub(port, dir)

        private fun now() = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date())
        private fun ok() = JSONObject().put("access", true)
        private fun denied(message: String) = JSONObject().put("access", false).put("message", message)
        private fun copy(o: JSONObject) = JSONObject(o.toString())
        private fun fill(o: JSONObject, vararg defaults: Pair<String, Any>): JSONObject {
            for ((k, v) in defaults) if (!o.has(k)) o.put(k, v)
            return o
        }
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    }
}
