/*
 * Function object whose every call creates a new, separate MessageScrollStack for the chat
 * fragment.
 */
package app.chat.ui

internal object ChatStateFactory : () -> ChatFragment.MessageScrollStack {
    override fun invoke() = ChatFragment.MessageScrollStack()
}
