/*
 * User stored in Realm and keyed by id; the password and both flags are nullable and start as
 * null.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var password: String? = null
    var anonymouse: Boolean? = null
    var isActive: Boolean? = null
}
