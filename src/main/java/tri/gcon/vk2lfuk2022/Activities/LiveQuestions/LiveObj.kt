/*
 * One row of the live-questions list, where type selects question, error or empty rendering.
 */
package tri.gcon.vk2lfuk2022.Activities.LiveQuestions

class LiveObj {
    lateinit var time:String
    lateinit var participantName:String
    lateinit var text:String
    lateinit var type:String
}
