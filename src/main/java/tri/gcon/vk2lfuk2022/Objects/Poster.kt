/*
 * Stores a poster as a Realm object, keeping raw id fields for tags, authors and topic next to the
 * linked Tag, Participant and Topic objects.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Poster: RealmObject() {

    @PrimaryKey
        var id: Int? = null

        var name: String

        var order: String

        var tags_id: RealmList<Int>

        var abstractum: String

        var name_search: String

        var primaryTag: Tag? = null
        var authors_id: RealmList<Int>
        var topic_id: Int? = null
        var tags: RealmList<Tag>
        var authors: RealmList<Participant>
    var topic: Topic? = null

    /**
     * Non-null properties without initializers get empty defaults here, so a new object never
     * holds null text or lists.
     */
    init {
        name = ""
        order = ""
        abstractum = ""
        name_search = ""
        tags_id = RealmList()
        authors_id = RealmList()
        tags = RealmList()
        authors = RealmList()
    }

}
