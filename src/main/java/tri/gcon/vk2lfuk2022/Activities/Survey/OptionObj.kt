/*
 * Mutable holder for an option; lateinit strings must be assigned before reading.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

class OptionObj {
    lateinit var id: String
    lateinit var name: String
    lateinit var type: String
    var checked: Boolean = false

}
