/*
 * Synchronises a local Realm database with a conference server and downloads files into app
 * storage. The sync calls block the calling thread: they read the stored User's id and password
 * from Realm, post them with a timestamp kept in default shared preferences, wait on a Volley
 * RequestFuture, then write the results and save the timestamp the server returned.
 * checkHtmlUpdate fetches a list of preview files and saves each one through downloadFile into the
 * app's external "web" directory. CheckUpdate replaces programme records kind by kind inside Realm
 * transactions, and anonymousRegistration creates the User that both sync calls need. Progress
 * text reaches the UpdateActivity dialog through runOnUiThread, so the sync calls are meant to run
 * off the main thread.
 */
package tri.gcon.vk2lfuk2022.Library

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley

import io.realm.Realm
import io.realm.RealmList

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat

import org.json.JSONObject

import rs2022.R

import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Hall
import tri.gcon.vk2lfuk2022.Objects.HtmlObject
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.Objects.User

/**
 * Holds the server-sync helpers in its companion object and a nested AsyncTask that downloads one
 * file.
 */
public class UpdateHelper{

    companion object{
        /**
         * Returns false when no User is stored or when any exception occurs. Otherwise it returns
         * true, even if some files failed to download; in that case the stored timestamp is left
         * as it was. It waits on future.get() and posts UI changes with runOnUiThread, so it has
         * to be called from a background thread.
         */
        fun checkHtmlUpdate(context: UpdateActivity): Boolean{
            run {
                val realm = Realm.getDefaultInstance()
                val queue = Volley.newRequestQueue(context)
                val url = gConApp.settings.SERVER_URL() + "previews"
                val future = RequestFuture.newFuture<JSONObject>()
                val params = JSONObject()
                try{
                    // findAll()[0] throws when no User is stored. The catch turns that into a
                    // false result and closes the Realm and queue itself, because the try/finally
                    // below has not been entered yet.
                    val user = realm.where(User::class.java).findAll()[0]!!
                    params.put("user_id", user.id)
                    params.put("user_password", user.password)
                }catch (e : Exception){
                    realm.close()
                    queue.stop()
                    return false
                }
                Log.e("timestamp", getPreferences("timestamp", context).toString())
                // getPreferences falls back to "0" when the key has never been written, so the
                // first call sends "0".
                params.put("timestamp", getPreferences("timestamp_html", context))
                // The future is both the success listener and the error listener. future.get()
                // therefore either returns the response or throws the Volley error wrapped in an
                // ExecutionException, which the catch below logs and turns into false.
                val request = JsonObjectRequest(url, params, future, future)
                queue.add(request)
                try {
                    val response: JSONObject = future.get()
                    Log.e("Response", response.toString())
                    val resp = JSONObject(response.toString())

                    // Set to false by any failed download. The new timestamp is then not saved, so
                    // the next call sends the older timestamp again.
                    var statusOK = true
                    val htmlList = (resp.getJSONArray("html_files"))
                    if (htmlList.length()>0)
                        (0 until htmlList.length()).forEach {
                            context.runOnUiThread {
                                context.updateDialog.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
                                // Percentage of files reached, counting the current one. With 4
                                // files, index 0 gives (1/4)*100 = 25 and index 3 gives 100;
                                // toInt() truncates, so 3 files show 33, 66 and 100.
                                val posun = ((it + 1).toFloat()/htmlList.length())*100
                                context.updateDialog.findViewById<TextView>(R.id.title).text = context.getString(tri.gcon.vk2lfuk2022.R.string.downloading_data) + " " + posun.toInt() + " %"
                            }
                            // Downloads run one after another on this thread. The server's file
                            // name is used both as the URL suffix and as the path under the
                            // external "web" directory, and downloadFile returns false for names
                            // that resolve outside that directory. If getExternalFilesDir returns
                            // null, the File constructor inside downloadFile throws within its
                            // try, which also yields false.
                            if(!downloadFile(gConApp.settings.SERVER_URL() + "previews/" + htmlList.getString(it), context.getExternalFilesDir("web")?.absolutePath, "/" + htmlList.getString(it))) statusOK = false
                        }
                    if (statusOK)
                        setPreferences("timestamp_html", resp.getString("timestamp"), context)
                } catch (e: Exception) {
                    Log.e("Update Error", e.toString())
                    // The finally block still runs after this return, so the Realm instance and
                    // the queue are closed on this path too.
                    return false

                } finally {
                    Log.e("Update STOP", "now")
                    // The Realm instance and the request queue are opened per call on this thread
                    // and are closed here, or before the early return above.
                    realm.close()
                    queue.stop()
                }
                return true
            }

        }

        /**
         * Runs the full programme sync. It returns true once the response has been handled,
         * including when access is denied and the app is restarted. It returns false when no User
         * is stored or on any exception. Each kind present in "data" is applied in its own
         * transaction, in this order: participants, days, halls, tags, sessions, presentations,
         * poster topics, posters, HTML designer entries. The order matters because later kinds
         * look up records committed by earlier ones, such as a session's day and hall or a
         * poster's topic.
         */
        fun CheckUpdate(context: UpdateActivity): Boolean {
            run {
                val realm = Realm.getDefaultInstance()
                Log.e("Update Start", "now")
                val queue = Volley.newRequestQueue(context)
                val url = gConApp.settings.SERVER_URL() + "data"
                val future = RequestFuture.newFuture<JSONObject>()
                val params = JSONObject()
                val users = realm.where(User::class.java).findAll()
                // Without a stored User there are no credentials to send, so it releases the Realm
                // and queue and fails before any request is made.
                if(users.isEmpty())
                {
                    realm.close()
                    queue.stop()
                    return false
                }
                params.put("user_id", users[0]!!.id)
                params.put("user_password", users[0]!!.password)
                params.put("token", gConApp.mInstance.getToken())
                params.put("timestamp", getPreferences("timestamp_programme", context))
                // Logs a copy of the parameters with the password removed; params itself still
                // carries the password.
                Log.e("params", JSONObject(params.toString()).apply { remove("user_password") }.toString())
                var request = JsonObjectRequest(url, params, future, future)
                queue.add(request)
                // Sets an initial timeout of 20000 ms with Volley's default retry count and
                // backoff multiplier.
                request.retryPolicy = DefaultRetryPolicy(20000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

                try{
                    // The status text is posted before the blocking wait so the dialog shows it
                    // while the request is pending.
                    context.runOnUiThread {
                        context.updateDialog.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
                        context.updateDialog.findViewById<TextView>(R.id.title).text = context.getString(tri.gcon.vk2lfuk2022.R.string.updating_program) + "..."
                    }
                    val response: JSONObject = future.get()
                    Log.e("Response", response.toString())
                    Log.e("Access", response.getString("access"))
                    // When access is false, the else branch deletes the stored credentials and
                    // restarts the app instead of writing any data.
                    if(response.getBoolean("access")) {
                        Log.e("Updating", "Participants")
                        var resp = response.getJSONObject("data")
                        if(resp.has("participant")) {
                            realm.beginTransaction()
                            // Pattern used for every kind below except the HTML entries. IDs
                            // starts as every stored id, and each id found in the response is
                            // removed from it. Whatever remains is deleted after the loop, so
                            // records missing from the response disappear. For example, stored
                            // {1,2,3} with response {2,3,4} upserts 2, 3 and 4 and deletes 1.
                            var IDs = realm.where(Participant::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("participant").length()).forEach {
                                val item = resp.getJSONArray("participant").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    // IDs is a read-only List held in a var, so -= builds a new
                                    // list without the first occurrence of that id.
                                    IDs -= item.getInt("id")
                                var participant = Participant()
                                participant.id = item.getInt("id")
                                participant.firstname = item.getString("firstname")
                                participant.surname = item.getString("surname")
                                participant.titles_before = item.getString("titles_before")
                                participant.title_after = item.getString("titles_after")
                                participant.participation = item.getString("participation")
                                participant.country = item.getString("country")
                                participant.company = item.getString("company")
                                participant.function = item.getString("function")
                                participant.networking = item.getBoolean("networking")
                                participant.instagram = item.getString("instagram")
                                participant.facebook = item.getString("facebook")
                                participant.twitter = item.getString("twitter")
                                participant.linkedin = item.getString("linkedin")
                                participant.www = item.getString("www")
                                participant.name_search = item.getString("name_search")
                                participant.description = item.getString("description")
                                // For example, id 12 with photo_timestamp 1650 gives
                                // "12_1650.jpeg". A null timestamp clears the file name.
                                if (!item.isNull("photo_timestamp")) {
                                    participant.photo_file =
                                        item.getString("id") + "_" + item.getString("photo_timestamp") + ".jpeg"
                                } else {
                                    participant.photo_file = null
                                }
                                realm.insertOrUpdate(participant)
                            }
                            realm.where(Participant::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                            // Participants are committed by now, so this lookup sees the new data.
                            // isActive becomes true only when a Participant with the user's own id
                            // has participation "active"; otherwise it becomes false.
                            realm.beginTransaction()
                            var item = realm.where(Participant::class.java)
                                .equalTo("id", users[0]!!.id).equalTo("participation", "active")
                                .findFirst()
                            if (item != null)
                                users[0]!!.isActive = true
                            else
                                users[0]!!.isActive = false
                            realm.insertOrUpdate(users[0])
                            realm.commitTransaction()
                        }
                        if (resp.has("prog_day")) {
                            realm.beginTransaction()
                            Log.e("Updating", "Days")
                            // Parses year-month-day strings to midnight in the device's default
                            // time zone.
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                            var IDs = realm.where(Day::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("prog_day").length()).forEach {
                                val item = resp.getJSONArray("prog_day").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var day = Day()
                                day.id = item.getInt("id")
                                day.name = item.getString("name")
                                var hallsList = RealmList<Int>()
                                (0 until item.getJSONArray("halls").length()).forEach {
                                    hallsList.add(item.getJSONArray("halls").getInt(it))
                                }
                                // The cast only changes the static type; the list still holds the
                                // same boxed integers.
                                day.halls_id = hallsList as RealmList<Integer>
                                day.date = dateFormat.parse(item.getString("date"))
                                realm.insertOrUpdate(day)
                            }
                            realm.where(Day::class.java)
                                .`in`("id", IDs.toTypedArray()).findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("prog_hall")) {
                            Log.e("Updating", "Halls")
                            realm.beginTransaction()
                            var IDs = realm.where(Hall::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("prog_hall").length()).forEach {
                                val item = resp.getJSONArray("prog_hall").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var hall = Hall()
                                hall.id = item.getInt("id")
                                hall.name = item.getString("name")
                                hall.order = item.getInt("order")
                                realm.insertOrUpdate(hall)
                            }
                            realm.where(Hall::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("prog_tag")) {
                            realm.beginTransaction()
                            var IDs = realm.where(Tag::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("prog_tag").length()).forEach {
                                val item = resp.getJSONArray("prog_tag").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var tag = Tag()
                                tag.id = item.getInt("id")
                                tag.color = item.getString("color")
                                tag.order = item.getInt("order")
                                tag.slug = item.getString("slug")
                                tag.description = item.getString("description")
                                realm.insertOrUpdate(tag)
                            }
                            realm.where(Tag::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("prog_session")) {
                            Log.e("Updating", "Sessions")
                            realm.beginTransaction()
                            var IDs = realm.where(Session::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("prog_session").length()).forEach {
                                val item = resp.getJSONArray("prog_session").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")

                                var session = Session()
                                Log.e("session", item.getInt("id").toString())
                                Log.e("sessionJson", item.toString())
                                session.id = item.getInt("id")
                                session.name = item.getString("name")
                                session.time_from = item.getString("time_from")
                                session.time_to = item.getString("time_to")
                                session.abstractum = item.getString("abstract")
                                session.type = item.getString("type")
                                session.name_search = item.getString("name_search")
                                session.day_id = item.getInt("id_day")
                                session.hall_id = item.getInt("id_hall")
                                // Looks up Tags committed in the earlier prog_tag transaction or
                                // stored before it. findFirst gives null when no Tag has that id,
                                // and nothing is assigned when primary_tag is null.
                                if (!item.isNull("primary_tag")) {
                                    session.primaryTag = realm.where(Tag::class.java)
                                        .equalTo("id", item.getInt("primary_tag")).findFirst()
                                }
                                var tagsList = RealmList<Int>()
                                var chairsList = RealmList<Int>()
                                (0 until item.getJSONArray("tags").length()).forEach {
                                    tagsList.add(item.getJSONArray("tags").getInt(it))
                                }
                                // chairs_id keeps the raw ids from the response, while chairs
                                // holds the matching Participant objects in response order.
                                session.chairs = RealmList()
                                (0 until item.getJSONArray("chairs").length()).forEach {
                                    chairsList.add(item.getJSONArray("chairs").getInt(it))
                                    session.chairs.add(
                                        realm.where(Participant::class.java)
                                            .equalTo("id", item.getJSONArray("chairs").getInt(it))
                                            .findFirst()
                                    )
                                }
                                session.tags_id = tagsList
                                session.chairs_id = chairsList
                                // The in query returns only ids that have a stored Tag, so tags
                                // can be shorter than tags_id.
                                val tags_of_session =
                                    realm.where(Tag::class.java).`in`("id", tagsList.toTypedArray())
                                        .findAll()
                                session.tags = RealmList()
                                session.tags.addAll(tags_of_session)
                                // Day and Hall lookups depend on the prog_day and prog_hall blocks
                                // having been committed earlier in this call, or on those records
                                // already being stored.
                                session.day =
                                    realm.where(Day::class.java)
                                        .equalTo("id", item.getInt("id_day"))
                                        .findFirst()
                                session.hall = realm.where(Hall::class.java)
                                    .equalTo("id", item.getInt("id_hall"))
                                    .findFirst()
                                realm.insertOrUpdate(session)
                            }
                            realm.where(Session::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("prog_presentation")) {
                            Log.e("Updating", "Presentations")
                            realm.beginTransaction()
                            var IDs = realm.where(Presentation::class.java).findAll()
                                .map { it.id }.toList()
                            (0 until resp.getJSONArray("prog_presentation").length()).forEach {
                                val item = resp.getJSONArray("prog_presentation").getJSONObject(it)
                                Log.e("presentation", item.toString())
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var presentation = Presentation()
                                presentation.id = item.getInt("id")
                                presentation.name = item.getString("name")
                                presentation.time = item.getString("time")
                                presentation.order = item.getInt("order")
                                presentation.abstractum = item.getString("abstract")
                                presentation.session_id = item.getInt("id_session")
                                // Looks up Sessions committed in the prog_session block above, so
                                // the session link is current when both kinds arrive together.
                                presentation.session = realm.where(Session::class.java)
                                    .equalTo("id", item.getInt("id_session")).findFirst()
                                presentation.in_personal = item.getBoolean("in_personal")
                                presentation.approval_icon = item.getString("approval_icon")
                                presentation.start_time = item.getString("start_time")
                                presentation.name_search = item.getString("name_search")
                                presentation.has_questions = item.getBoolean("has_questions")
                                var tagsList = RealmList<Int>()
                                (0 until item.getJSONArray("tags").length()).forEach {
                                    tagsList.add(item.getJSONArray("tags").getInt(it))
                                }

                                if (!item.isNull("primary_tag")) {
                                    presentation.primaryTag = realm.where(Tag::class.java)
                                        .equalTo("id", item.getInt("primary_tag")).findFirst()
                                }

                                var speakersList = RealmList<Int>()

                                // speakers is rebuilt from the response in response order, and
                                // speakers_id keeps the raw ids.
                                presentation.speakers = RealmList()
                                (0 until item.getJSONArray("speakers").length()).forEach {
                                    speakersList.add(item.getJSONArray("speakers").getInt(it))
                                    presentation.speakers.add(
                                        realm.where(Participant::class.java)
                                            .equalTo("id", item.getJSONArray("speakers").getInt(it))
                                            .findFirst()
                                    )
                                }

                                // authors_id stores the raw ids, while authors receives the
                                // resolved Participants in response order.
                                var authorsList = RealmList<Int>()
                                (0 until item.getJSONArray("authors").length()).forEach {
                                    authorsList.add(item.getJSONArray("authors").getInt(it))
                                    presentation.authors.add(
                                        realm.where(Participant::class.java)
                                            .equalTo("id", item.getJSONArray("authors").getInt(it))
                                            .findFirst()
                                    )
                                }

                                presentation.tags_id = tagsList
                                presentation.speakers_id = speakersList
                                presentation.authors_id = authorsList

                                presentation.tags = RealmList()
                                presentation.tags.addAll(
                                    realm.where(Tag::class.java).`in`("id", tagsList.toTypedArray())
                                        .findAll()
                                )

                                realm.insertOrUpdate(presentation)
                            }
                            realm.where(Presentation::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("poster_topic")) {
                            realm.beginTransaction()
                            Log.e("Updating", "Topic")
                            // Topics are written before posters because each poster is linked to
                            // its topic by id further down.
                            var IDs = realm.where(Topic::class.java).findAll().map { it.id }.toList()
                            (0 until resp.getJSONArray("poster_topic").length()).forEach {
                                val item = resp.getJSONArray("poster_topic").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var topic = Topic()
                                topic.id = item.getInt("id")
                                topic.name = item.getString("name")
                                topic.name_search = item.getString("name_search")
                                topic.abstractum = item.getString("description")
                                // time_to is read only when time_from is non-null. When time_from
                                // is null, both times keep the defaults of a new Topic.
                                if (!item.isNull("time_from")){
                                    topic.time_from = item.getString("time_from")
                                    topic.time_to = item.getString("time_to")
                                }
                                if (!item.isNull("primary_tag")) {
                                    topic.primaryTag = realm.where(Tag::class.java)
                                        .equalTo("id", item.getInt("primary_tag")).findFirst()
                                }
                                var tagsList = RealmList<Int>()
                                (0 until item.getJSONArray("tags").length()).forEach {
                                    tagsList.add(item.getJSONArray("tags").getInt(it))
                                }
                                topic.tags_id = tagsList
                                var chairsList = RealmList<Int>()
                                (0 until item.getJSONArray("chairs").length()).forEach {
                                    chairsList.add(item.getJSONArray("chairs").getInt(it))
                                }
                                topic.chairs_id = chairsList

                                var tags_of_topic =
                                    realm.where(Tag::class.java).`in`("id", tagsList.toTypedArray())
                                        .findAll()
                                // Unlike sessions, topic chairs are resolved with one in query.
                                // Unknown ids are left out, and the order is not tied to the order
                                // in the response.
                                var chairs_of_topic =
                                    realm.where(Participant::class.java).`in`("id", chairsList.toTypedArray())
                                        .findAll()
                                topic.tags = RealmList()
                                topic.tags.addAll(tags_of_topic)
                                topic.chairs = RealmList()
                                topic.chairs.addAll(chairs_of_topic)

                                // A null id_day gives a topic with no day.
                                if(!item.isNull("id_day")) {
                                    topic.day = realm.where(Day::class.java).equalTo("id", item.getInt("id_day")).findFirst()
                                } else {
                                    topic.day = null
                                }
                                realm.insertOrUpdate(topic)
                            }
                            realm.where(Topic::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        if (resp.has("poster")) {
                            realm.beginTransaction()
                            Log.e("Updating", "Posters")
                            var IDs = realm.where(Poster::class.java).findAll().map { it.id }.toList()
                            (0 until resp.getJSONArray("poster").length()).forEach {
                                val item = resp.getJSONArray("poster").getJSONObject(it)
                                if (IDs.contains(item.getInt("id")))
                                    IDs -= item.getInt("id")
                                var poster = Poster()
                                poster.id = item.getInt("id")
                                poster.name = item.getString("name")
                                poster.name_search = item.getString("name_search")
                                poster.abstractum = item.getString("abstracts")
                                poster.topic_id = item.getInt("id_topic")
                                if (!item.isNull("primary_tag")) {
                                    poster.primaryTag = realm.where(Tag::class.java)
                                        .equalTo("id", item.getInt("primary_tag")).findFirst()
                                }
                                var tagsList = RealmList<Int>()
                                (0 until item.getJSONArray("tags").length()).forEach {
                                    tagsList.add(item.getJSONArray("tags").getInt(it))
                                }
                                poster.tags_id = tagsList
                                val tags_of_poster =
                                    realm.where(Tag::class.java).`in`("id", tagsList.toTypedArray())
                                        .findAll()
                                poster.tags = RealmList()
                                poster.tags.addAll(tags_of_poster)
                                var authorsList = RealmList<Int>()
                                (0 until item.getJSONArray("authors").length()).forEach {
                                    authorsList.add(item.getJSONArray("authors").getInt(it))
                                    poster.authors.add(
                                        realm.where(Participant::class.java)
                                            .equalTo("id", item.getJSONArray("authors").getInt(it))
                                            .findFirst()
                                    )
                                }
                                poster.authors_id = authorsList
                                // Looks up Topics committed in the poster_topic block above. topic
                                // is null when no Topic has that id_topic.
                                poster.topic =
                                    realm.where(Topic::class.java).equalTo("id", item.getInt("id_topic")).findFirst()
                                realm.insertOrUpdate(poster)
                            }
                            realm.where(Poster::class.java).`in`("id", IDs.toTypedArray())
                                .findAll().deleteAllFromRealm()
                            realm.commitTransaction()
                        }
                        // Unlike the other kinds, no stale ids are deleted here, so HTML entries
                        // missing from the response stay stored.
                        if (resp.has("designer_html")) {
                            val list_html = resp.getJSONArray("designer_html")
                            realm.beginTransaction()
                            Log.e("TEST", list_html.toString())
                            (0 until list_html.length()).forEach {
                                val item = list_html.getJSONObject(it)
                                var htmlObject = HtmlObject()
                                htmlObject.id = item.getInt("id")
                                htmlObject.name = item.getString("name")
                                htmlObject.title_1 = item.getString("title_1")
                                htmlObject.title_2 = item.getString("title_2")
                                htmlObject.zoom = item.getBoolean("is_zoom")
                                realm.insertOrUpdate(htmlObject)
                            }
                            realm.commitTransaction()
                        }
                        // This runs only after every kind present has been written. Any exception
                        // above skips it, so the next call sends the previous timestamp again.
                        setPreferences("timestamp_programme", response.getString("timestamp"), context)
                    }
                    else
                    {
                        // Deletes every stored User and clears the in-memory user. It then sets
                        // firstStart back to true with commit, which writes synchronously, so the
                        // flag is stored before restartApp runs.
                        realm.beginTransaction()
                        realm.where(User::class.java).findAll().deleteAllFromRealm()
                        realm.commitTransaction()
                        gConApp.settings.user = null
                        var pref = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        pref.putBoolean("firstStart", true)
                        pref.commit()
                        Log.e("Update Error", "ACCESS FALSE")
                        gConApp.currentActivity.restartApp()
                    }
                }
                catch (e: Exception){
                    // Logs the source line of the top stack frame followed by the exception.
                    Log.e("Update Error", "" + e.stackTrace[0].lineNumber + e)
                    return false
                }
                finally {
                    Log.e("Update STOP", "now")
                    realm.close()
                    queue.stop()
                }
                return true
            }

        }

        /**
         * Makes sure a User exists. When none is stored, it registers an anonymous account for
         * this device. It returns true when a User already exists or was created, and false when
         * registration fails. While gConApp.token is null, it sleeps 400 ms and calls itself
         * again: counts 0 through 4 each retry, and count 5 sets the token to a non-null empty
         * string and recurses with count 10. That last call goes straight to registration because
         * the token is no longer null.
         */
        fun anonymousRegistration(context: Context, countOfTry: Int = 0): Boolean {
            val realm = Realm.getDefaultInstance()
            var users = realm.where(User::class.java).findAll()
            if (users.size == 0) {
                if (gConApp.token != null) {
                    Log.e("Need registration", "true")
                    val queue = Volley.newRequestQueue(context)
                    val url = gConApp.settings.SERVER_URL() + "registration"
                    val params = JSONObject()
                    params.put(
                        "resolution",
                        gConApp.settings.display_width.toString() + "x" + gConApp.settings.display_height
                    )
                    // The server receives device details: screen resolution such as "1080x1920",
                    // SDK level, model, token and language.
                    params.put("system", "Android - " + Build.VERSION.SDK_INT)
                    params.put("model", Build.MODEL)
                    params.put("token", gConApp.token)
                    params.put("language", gConApp.settings.language)
                    val future = RequestFuture.newFuture<JSONObject>()
                    Log.e("Registration_params", params.toString())
                    var request = JsonObjectRequest(url, params, future, future)
                    queue.add(request)
                    try {
                        val response: JSONObject = future.get()
                        // Logs a copy of the response without the password field.
                        Log.e("Response", JSONObject(response.toString()).apply { remove("password") }.toString())
                        val resp = JSONObject(response.toString())
                        val user = User()
                        user.id = resp.getInt("id")
                        user.password = resp.getString("password")
                        user.anonymouse = true
                        // The new user is held both in settings and in Realm, so later sync calls
                        // can read the credentials from Realm.
                        gConApp.settings.user = user
                        realm.beginTransaction()
                        realm.insertOrUpdate(user)
                        realm.commitTransaction()

                    } catch (e: Exception) {
                        Log.e("Error", e.toString())
                        realm.close()
                        // Network or parsing failures return false here without any retry.
                        return false
                    }
                } else {
                    if (countOfTry < 5) {
                        SystemClock.sleep(400)
                        // The Realm instance is closed before each recursive call, so each level
                        // leaves no instance open.
                        realm.close()
                        return anonymousRegistration(context, countOfTry + 1)
                    } else {
                        gConApp.token = ""
                        realm.close()
                        return anonymousRegistration(context, 10)
                    }
                }
            }
            realm.close()
            return true
        }

        /**
         * Saves a string in the default shared preferences with commit, which writes
         * synchronously, so the value is stored when the method returns.
         */
        fun setPreferences(tag: String, value: String, context: Context) {
            val preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            editor.putString(tag, value)
            editor.commit()
        }

        /**
         * Returns "0" when the key is absent, which the sync methods send as their timestamp on
         * the first run.
         */
        private fun getPreferences(tag: String, context: Context): String? {
            val preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            return preferences.getString(tag, "0")
        }

        /**
         * Resolves both paths canonically, which removes ".." segments and follows symbolic links.
         * It accepts name only if the result lies strictly below base. For example, base /x/web
         * with "/../a" resolves to /x/a and is rejected, while "/p.html" resolves to /x/web/p.html
         * and is accepted. A name that resolves to base itself fails because of the trailing
         * separator.
         */
        private fun isInsideDir(base: String?, name: String?): Boolean {
            val dir = File(base).canonicalFile
            return File(dir, name).canonicalPath.startsWith(dir.path + File.separator)
        }

        /**
         * The params are positional: URL, target directory, and a file name that starts with a
         * separator. The path check joins directory and name with File(dir, name), while the write
         * uses plain string concatenation; both give the same path when the name begins with a
         * separator. It returns false when the name leaves the directory or on any exception, and
         * true after the whole stream has been copied.
         */
        fun downloadFile(vararg params: String?) : Boolean {
            try {
                if (!isInsideDir(params[1], params[2])) return false
                val url = URL(params[0])
                val c = url.openConnection()
                val buffer = ByteArray(1024)
                // mkdirs creates any missing parent directories, and createNewFile creates an
                // empty file only if none exists.
                File(params[1]).mkdirs()
                File(params[1], params[2]).createNewFile()
                // FileOutputStream truncates an existing file, so a repeated download replaces the
                // old content.
                val outStream = BufferedOutputStream(FileOutputStream(params[1] + params[2]))
                val inputStream = c.getInputStream()  // Get from Server and Catch In Input Stream Object.

                var bytesRead = 0
                // read returns -1 at end of stream, and only the bytesRead bytes actually read are
                // written.
                while ({bytesRead = inputStream.read(buffer);bytesRead}() != -1) {
                    outStream.write(buffer, 0, bytesRead)  //Write In File
                }

                inputStream.close()
                outStream.close()
            } catch (e: Exception) {return false}
            return true
        }
    }

    /**
     * Performs the same three-parameter copy as downloadFile on AsyncTask's background thread. It
     * returns null in every case and reports nothing back to the caller.
     */
    class DownloadFile() : AsyncTask<String, String, String>(){

        override fun onPreExecute() {
            super.onPreExecute()

        }

        override fun doInBackground(vararg params: String?): String? {

            // Stops before any network or file work when the name resolves outside the directory.
            if (!isInsideDir(params[1], params[2])) return null

            val url = URL(params[0])

            val c = url.openConnection()
            val buffer = ByteArray(1024)
            // This has no try/catch, unlike downloadFile, so any exception from these calls
            // propagates out of doInBackground.
            File(params[1]).mkdirs()
            File(params[1], params[2]).createNewFile()
            val outStream = BufferedOutputStream(FileOutputStream(params[1] + params[2]))
            val inputStream = c.getInputStream()  // Get from Server and Catch In Input Stream Object.

            var bytesRead = 0
            while ({bytesRead = inputStream.read(buffer);bytesRead}() != -1) {
                outStream.write(buffer, 0, bytesRead)  //Write In File
            }

            inputStream.close()
            outStream.close()

            return null

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // AsyncTask runs this on the main thread after doInBackground finishes; it only logs
            // completion.
            Log.e("Hotovo", "ANO")
        }

    }

}
