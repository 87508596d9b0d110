/*
 * Realm-persisted personal-plan entry keyed by a nullable id. It links optionally to a session,
 * presentation, topic and poster, all null by default.
 */
package tri.gcon.vk2lfuk2022.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

//  Личный план
open class Personal() : RealmObject(){
    @PrimaryKey
    var id : Int? = null

    var session: Session? = null

    var presentation: Presentation? = null

    var topic: Topic? = null

    var poster: Poster? = null
}
