/*
 * Holds one list entry: type picks CONVERSATION (0, the default) or MESSAGE (1) rendering, and id
 * must parse as an integer.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

class ConversationsObj{
    companion object {

        val CONVERSATION = 0
        val MESSAGE = 1
    }

    var new_message: Boolean = false
    var name : String = ""
    var message : String = ""
    var type : Int = 0
    var id : String = ""

    constructor(){

    }

    constructor(type : Int){
        this.type = type
    }
}
