/*
 * Topic stored in Realm and shaped like Session, keeping tags and chairs as linked objects and as
 * id lists. Unlike Session, its times are nullable and it carries an order value.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Topic : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name: String = ""
    var tags: RealmList<Tag> = RealmList()
    var tags_id: RealmList<Int> = RealmList()
    var abstractum: String = ""
    var day: Day? = null
    var order:Int = 0
    var chairs: RealmList<Participant> = RealmList()
    var chairs_id: RealmList<Int> = RealmList()
    var primaryTag: Tag? = null
    var time_from: String? = null
    var time_to: String? = null
    var name_search: String = ""
    // Cached number of posters in this topic, filled lazily by getPostersCount()
    @Ignore
    var posters: Int? = null
    /**
     * Counts Poster rows whose topic_id equals id only on the first call, then returns that stored
     * number, so posters added later are not reflected.
     */
    fun getPostersCount(): Int {
        if (posters == null) {
            val realm = Realm.getDefaultInstance()
            posters = realm
                .where(Poster::class.java)
                .equalTo("topic_id", id)
                .count()
                .toInt()
            realm.close()
        }
        return posters!!
    }

}
