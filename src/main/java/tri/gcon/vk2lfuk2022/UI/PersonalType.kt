package tri.gcon.vk2lfuk2022.UI

/**
 * Kinds of items a PersonalButton adds to the personal programme; field is the Personal link
 * and, with an "id_" prefix, the server's key.
 */
enum class PersonalType(val field: String) {
    /**
     * field must match the Personal link names used in queries such as "session.id".
     */
    SESSION("session"), PRESENTATION("presentation"), TOPIC("topic"), POSTER("poster")
}
