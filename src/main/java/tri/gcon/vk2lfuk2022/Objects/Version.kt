/*
 * Named integer stored in Realm, one row per name since name is the key.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Version : RealmObject() {
    @PrimaryKey
    var name: String = ""
    var value: Int = 0
}
