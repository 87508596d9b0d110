/*
 * Conference session stored in Realm, holding related records both as linked objects and as raw id
 * lists. hall() looks the hall up by hall_id instead of reading the linked field.
 * getPresentationsCount() counts Presentation rows whose session_id equals id and keeps the result
 * in a field that Realm does not persist.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Session : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name: String = ""
    var tags: RealmList<Tag> = RealmList()
    var tags_id: RealmList<Int> = RealmList()
    var abstractum: String = ""
    var day_id: Int? = null
    var day: Day? = null
    var hall_id: Int? = null
    var hall: Hall? = null
    var chairs: RealmList<Participant> = RealmList()
    var chairs_id: RealmList<Int> = RealmList()
    var primaryTag: Tag? = null
    var time_from: String = ""
    var time_to: String = ""
    var type:String = ""
    var name_search: String = ""
    /**
     * Queries the default Realm for the first Hall whose id equals hall_id and returns null when
     * none matches.
     */
    fun hall(): Hall? {
        return Realm.getDefaultInstance()
            .where(Hall::class.java)
            .equalTo("id", hall_id)
            .findFirst()

    }

    // Cached number of presentations in this session, filled lazily by getPresentationsCount()
    @Ignore
    var presentations: Int? = null
    /**
     * Queries only when the field is still null. Later calls on the same object return the stored
     * number, so presentations added afterwards are not counted.
     */
    fun getPresentationsCount(): Int {
        if (presentations == null) {
            val realm = Realm.getDefaultInstance()
            presentations = realm
                .where(Presentation::class.java)
                .equalTo("session_id", id)
                .count()
                .toInt()
            realm.close()
        }
        return presentations!!
    }

}
