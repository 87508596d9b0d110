/*
 * Realm-persisted record keyed by a non-nullable integer id that defaults to 0. It carries a name,
 * two title strings and a zoom flag that defaults to false.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HtmlObject() : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name:String = ""
        set(value) {field = value }
    var title_1 : String = ""
        set(value) {
             field = value
        }
    var title_2 : String  = ""
        set(value) {field = value}
    var zoom : Boolean = false

}
