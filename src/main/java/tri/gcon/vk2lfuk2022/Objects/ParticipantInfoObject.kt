/*
 * Non-persisted holder that pairs a type code from the companion constants with one payload
 * object. Each secondary constructor stores its type argument as given and fills only its own
 * lateinit field. Reading any other payload throws UninitializedPropertyAccessException, so
 * readers must choose the field by type.
 */
package tri.gcon.vk2lfuk2022.Objects

/**
 * The bare primary constructor leaves type at 0 (INFO) and sets no payload at all.
 */
class ParticipantInfoObject() {

    companion object {
        val INFO = 0
        val SESSION = 1
        val PRESENTATION = 2
        val POSTER = 3
        val TOPIC = 4
    }

    //  Содержит объект участника информации
    var type :Int = 0
    lateinit var presentation : Presentation
    lateinit var session : Session
    lateinit var participant : Participant
    lateinit var poster : Poster
    lateinit var topic : Topic

    constructor(type: Int, presentation: Presentation):this(){
        this.type = type
        this.presentation = presentation
    }
    constructor(type: Int, session: Session): this(){
        this.type = type
        this.session = session
    }
    constructor(type: Int, participant: Participant):this(){
        this.type = type
        this.participant = participant
    }
    constructor(type: Int, poster : Poster):this(){
        this.type = type
        this.poster = poster
    }
    constructor(type: Int, topic: Topic):this(){
        this.type = type
        this.topic = topic
    }
}
