/*
 * Shows one button that puts a session, presentation, topic or poster into the personal programme
 * or takes it out. active holds the state the server last granted. init builds the button and
 * draws the icon from active. Each tap posts the opposite state. A granted answer flips active,
 * rewrites the Personal rows in one Realm transaction, stamps changePersonal and redraws. A denied
 * answer changes nothing, and a failed request only shows a connection toast.
 */
package tri.gcon.vk2lfuk2022.UI

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import java.util.Date

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

/**
 * Adds the item to the personal programme or removes it. The server is asked first; the Personal
 * rows and the icon change only when it grants access.
 */
class PersonalButton(context: Context, type: PersonalType, id: Int, private var active: Boolean) : LinearLayout(context) {

    init {
        addView(ActionButton(context, context.getString(R.string.navigation_my_schedule), buttonType.PERSONAL, false) { setPersonal(type, id) })
        showState()
    }

    private fun showState() {
        findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(if (active) R.drawable.iconconfirm else R.drawable.iconaddpersonal))
    }

    private fun setPersonal(type: PersonalType, id: Int) {
        val url = gConApp.settings.SERVER_URL() + "personal/set"
        // A tap with no saved user throws here.
        val user = gConApp.settings.getSavedUser()!!

        val jsonRequest = JSONObject()
        jsonRequest.put("user_id", user.id)
        jsonRequest.put("user_password", user.password)
        jsonRequest.put("id_" + type.field, id)
        // The state wanted after the tap is sent, not the current one.
        jsonRequest.put("active", !active)

        val request = JsonObjectRequest(Request.Method.POST, url, jsonRequest,
            Response.Listener { response ->
                if (response.getBoolean("access")) {
                    // active flips before the branch, so the branch acts on the new state.
                    active = !active
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                    if (active) {
                        // A new row takes the next free id after the rows PersonalProgramme stored
                        val personal = Personal()
                        // With rows 0, 2 and 5 the new id is 6; with no rows it is 0.
                        personal.id = (realm.where(Personal::class.java).findAll().maxOfOrNull { it.id!! } ?: -1) + 1
                        when (type) {
                            // findFirst gives null when the item is not stored locally, and the
                            // link then stays empty.
                            PersonalType.SESSION -> personal.session = realm.where(Session::class.java).equalTo("id", id).findFirst()
                            PersonalType.PRESENTATION -> personal.presentation = realm.where(Presentation::class.java).equalTo("id", id).findFirst()
                            PersonalType.TOPIC -> personal.topic = realm.where(Topic::class.java).equalTo("id", id).findFirst()
                            PersonalType.POSTER -> personal.poster = realm.where(Poster::class.java).equalTo("id", id).findFirst()
                        }
                        realm.insertOrUpdate(personal)
                    } else {
                        // Every row linked to the item is removed, duplicates included.
                        val removed = realm.where(Personal::class.java).equalTo(type.field + ".id", id).findAll()
                        val gone = removed.map { it.id!! }
                        removed.deleteAllFromRealm()
                        // The rows after a removed one move down, as the server's list does, so that
                        // PersonalProgramme's download by position overwrites each of them
                        for (row in realm.where(Personal::class.java).sort("id").findAll().toList()) {
                            // shift counts removed ids below this row. With ids 0 to 5 and ids 1
                            // and 3 removed, 2 becomes 1, 4 becomes 2 and 5 becomes 3. Going up by
                            // id, each new id belongs to a removed row or to one already moved,
                            // never to a kept row.
                            val shift = gone.count { it < row.id!! }
                            if (shift == 0) continue
                            // The loop walks a toList copy, so deleting rows does not disturb the
                            // iteration.
                            val moved = Personal()
                            moved.id = row.id!! - shift
                            moved.session = row.session
                            moved.presentation = row.presentation
                            moved.topic = row.topic
                            moved.poster = row.poster
                            row.deleteFromRealm()
                            realm.insertOrUpdate(moved)
                        }
                    }
                    // One commit covers both the add and the remove branch.
                    realm.commitTransaction()
                    // The personal programme downloads again on its next resume
                    gConApp.settings.changePersonal = Date()
                    showState()
                }
            },
            Response.ErrorListener {
                // After a failed request, active, the rows and the icon stay as they were.
                gConApp.currentActivity.createToast(context.getString(R.string.check_internet_connection))
            }
        )
        gConApp.mInstance.requestQueue.add(request)
    }
}
