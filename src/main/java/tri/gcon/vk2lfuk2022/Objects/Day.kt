/*
 * Realm-persisted conference day keyed by a nullable id. It holds a date, a display name and a
 * list of hall ids, and toString joins the name with the formatted date.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date

open class Day(): RealmObject() {
    @PrimaryKey
    var id : Int? = null
    var date : Date? = null
    var name : String = ""
        set(value) {field  = value}

    var halls_id : RealmList<Integer> = RealmList() // Идентификаторы залов на конкретный день

    /**
     * A new SimpleDateFormat is built on each call with the default locale and time zone. For
     * example, 5 March 2022 gives "05.03.2022", and toString then yields "name 05.03.2022".
     */
    fun formatString():String{
        val dateFormat = SimpleDateFormat("dd.MM.yyy")
        return dateFormat.format(date).toString()
    }

    override fun toString(): String {
        return "$name ${formatString()}"
    }
}
