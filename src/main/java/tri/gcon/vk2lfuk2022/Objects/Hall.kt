/*
 * Realm-persisted hall with a nullable primary-key id, a name and an integer order that defaults
 * to 0.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Hall(): RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name : String = ""
        set(value) {
            field = value
        }
    var order : Int = 0
}
