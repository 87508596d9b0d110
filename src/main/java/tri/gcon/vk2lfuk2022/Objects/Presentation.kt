/*
 * Stores a presentation as a Realm object with text, flag and ordering fields. It also keeps id
 * fields for session, speakers, authors and tags beside the linked objects themselves.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Presentation: RealmObject() {

    @PrimaryKey
        var id: Int? = null

        var name: String

        var time: String

        var abstractum: String

        var has_questions: Boolean = false

        /**
         * Unlike Poster.order, which is a String, this order is an Int that defaults to 0.
         */
        var order: Int = 0

        var approval_icon: String

        var in_personal: Boolean = false

        var name_search: String

        var primaryTag: Tag? = null
        /**
         * Defaults to 0 rather than null, unlike the nullable session link.
         */
        var session_id: Int = 0
        var speakers_id: RealmList<Int>
        var authors_id: RealmList<Int>
        var tags_id: RealmList<Int>
        var authors: RealmList<Participant>
    var speakers: RealmList<Participant>
    var session: Session? = null
        var tags: RealmList<Tag>
        var start_time: String

    /**
     * Empty strings and lists fill every non-null property declared without an initializer,
     * including start_time, which is declared last.
     */
    init {
        name = ""
        time = ""
        abstractum = ""
        approval_icon = ""
        name_search = ""
        speakers_id = RealmList()
        authors_id = RealmList()
        tags_id = RealmList()
        tags = RealmList()
        speakers = RealmList()
        authors = RealmList()
        start_time = ""
    }

}
