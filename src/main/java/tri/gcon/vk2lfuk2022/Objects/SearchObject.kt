/*
 * Wraps one search entry as an Int type code from the companion constants plus at most one payload
 * object, set by the matching secondary constructor.
 */
package tri.gcon.vk2lfuk2022.Objects

class SearchObject {

    /**
     * Codes 0 to 4 match payload kinds; codes 5 to 7 have no payload field and use the type-only
     * constructor.
     */
    companion object {
        val PARTICIPANT = 0
        val SESSION = 1
        val PRESENTATION = 2
        val POSTER = 3
        val TOPIC = 4
        val NOTHING = 5
        val SEARCHING = 6
        val STARTSEARCH = 7
    }

    var type = 0
    /**
     * Reading a lateinit payload that no constructor set throws
     * UninitializedPropertyAccessException, so check type first.
     */
    lateinit var participant: Participant
    lateinit var topic: Topic
    lateinit var poster: Poster
    lateinit var presentation: Presentation
    lateinit var session: Session

    constructor() {}
    constructor(type: Int) : this() {
        this.type = type
    }

    /**
     * The type is stored as given, with no check that it matches the payload, e.g.
     * SearchObject(PRESENTATION, p).
     */
    constructor(type: Int, presentation: Presentation) : this() {
        this.type = type
        this.presentation = presentation
    }

    constructor(type: Int, poster: Poster) : this() {
        this.type = type
        this.poster = poster
    }

    constructor(type: Int, session: Session) : this() {
        this.type = type
        this.session = session
    }

    constructor(type: Int, participant: Participant) : this() {
        this.type = type
        this.participant = participant
    }

    constructor(type: Int, topic: Topic) : this() {
        this.type = type
        this.topic = topic
    }
}
