/*
 * Tag stored in Realm and unique by id, which Session and Topic reference both as links and as id
 * lists.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Tag : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var slug: String = ""
    var color: String = ""
    var description:String = ""
    var order: Int? = null
}
