/*
 * Plain holder for one list row: a parsed survey, or an "empty" or "error" placeholder chosen by
 * type.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

class SurveyListObj {
    lateinit var type: String
    var questionsCount = 0
    var isGame = false
    lateinit var name: String
    lateinit var time: String
    lateinit var id: String
    var anonymous = false
}
