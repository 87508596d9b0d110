/*
 * Mutable question holder; id, name and description throw if read unassigned, while other fields
 * start with defaults such as type "empty".
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

class QuestionObj {
    lateinit var id: String
    lateinit var name: String
    lateinit var description: String
    var required: Boolean = false // Is required
    var type: String = "empty"
    var maximum: Int = 0
    var image: Boolean = false
    var order: Int = 0
    var last: Boolean = false // Last question

}
