/*
 * Lists a fixed set of button kinds, in declaration order.
 */
package tri.gcon.vk2lfuk2022.UI

enum class buttonType(){
    INFO, PERSONAL, RATING, DOWNLOAD, NOTE, LIVEQUESTIONS, DISCUSSION, MESSAGE
}
