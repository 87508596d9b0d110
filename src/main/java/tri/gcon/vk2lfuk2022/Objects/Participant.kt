/*
 * Realm-persisted participant profile keyed by a nullable id. It covers name parts, titles,
 * participation, country, company, function, a networking flag, social and web links, a
 * description and a name_search string.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Participant() : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var firstname : String = ""

    var surname: String = ""

    var titles_before: String = ""

    var title_after : String = ""

    var participation : String = ""

    var country : String = ""

    var company:String = ""

    var function: String = ""

    var networking : Boolean = false

    var instagram: String = ""

    var facebook: String = ""

    var twitter: String = ""

    var linkedin: String = ""

    var description: String = ""

    var www: String = ""

    var name_search: String = ""

    /**
     * photo_file is the only nullable text field here, and every other string starts empty.
     */
    var photo_file: String? = null

}
