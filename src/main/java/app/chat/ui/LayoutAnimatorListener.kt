/*
 * Finishes a height animation on a message row: when the animation ends, the row's height goes
 * back to wrap-content, a new layout pass is requested, and the message is bound into its view
 * holder.
 */
package app.chat.ui

import android.animation.Animator
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import holder.ChatViewHolder

class LayoutAnimatorListener(private val layout: ConstraintLayout, private val index: Int, private val fragment: ChatFragment, private val message: Message, private val viewHolder: ChatViewHolder): Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {}

    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationStart(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) {
        layout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layout.requestLayout()
        ChatFragment.showMessageInHolder(message, viewHolder)
        // Only the item at index 0 triggers a scroll refresh.
        if(index == 0) {
            fragment.onScrollRefresh()
        }
    }

}
