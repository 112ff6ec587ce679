/*
 * Shows three dots that pulse in turn, as a looping animation in a message row. The constructor
 * gives all three dots one shared circular drawable. bind builds a fresh animator each time and
 * restarts it whenever it ends, and resetDots stops a running animator and returns the dots to
 * normal scale.
 */
package app.chat.input;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.M_2;

public class LoadingDotsViewHolder extends MessageViewHolder {

    private View dot1, dot2, dot3;
    private TextView label;
    private AnimatorSet bounceAnimator;

    public LoadingDotsViewHolder(View view, ViewGroup viewGroup) {
        super(view);
        setContentLayout(viewGroup);
        dot1 = view.findViewById(R.id.z8);
        dot2 = view.findViewById(R.id.A8);
        dot3 = view.findViewById(R.id.B8);
        // One GradientDrawable instance is shared by all three dots, so they always look the same.
        GradientDrawable dotDrawable = M_2.c(1, M_2.e(dot1.getContext(), android.R.attr.textColorTertiary));
        dot1.setBackground(dotDrawable);
        dot2.setBackground(dotDrawable);
        dot3.setBackground(dotDrawable);
        // label is set only when M_2.k returns 1 and stays null otherwise. The string must have at
        // least one character for substring(0, 1); for example, "abc" becomes "Abc".
        if (M_2.k(dot1.getContext()) == 1) {
            label = view.findViewById(R.id.C8);
            String labelText = getContext().getResources().getString(R.string.v0);
            label.setText(labelText.substring(0, 1).toUpperCase() + labelText.substring(1));
        }
    }

    @Override
    public void bind(SalesIQChat salesIQChat, Message message) {
        super.bind(salesIQChat, message);
        // A running animator from an earlier bind is stopped first, so two loops never drive the
        // same dots.
        if (bounceAnimator != null && bounceAnimator.isRunning()) resetDots();
        ObjectAnimator pulse1x = ObjectAnimator.ofFloat(dot1, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator pulse1y = ObjectAnimator.ofFloat(dot1, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(pulse1x, pulse1y);

        ObjectAnimator pulse2x = ObjectAnimator.ofFloat(dot2, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator pulse2y = ObjectAnimator.ofFloat(dot2, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(pulse2x, pulse2y);
        // Delays of 0, 250 and 500 ms make the dots peak one after another. Each dot grows to 1.6
        // times its size and back to 1.
        animatorSet2.setStartDelay(250);

        ObjectAnimator pulse3x = ObjectAnimator.ofFloat(dot3, "scaleX", 1.0f, 1.6f, 1.0f);
        ObjectAnimator pulse3y = ObjectAnimator.ofFloat(dot3, "scaleY", 1.0f, 1.6f, 1.0f);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(pulse3x, pulse3y);
        animatorSet3.setStartDelay(500);

        bounceAnimator = new AnimatorSet();
        bounceAnimator.playTogether(animatorSet1, animatorSet2, animatorSet3);
        bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // On an AnimatorSet, setDuration applies 500 ms to every child animation.
        bounceAnimator.setDuration(500);
        bounceAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Loop the bounce by restarting once it ends
                bounceAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        bounceAnimator.start();
    }

    /**
     * Must only be called after bind has created bounceAnimator, or it throws on the null field.
     */
    public void resetDots() {
        // Without its looping listener, so the cancel does not restart it.
        bounceAnimator.removeAllListeners();
        bounceAnimator.cancel();
        dot1.setScaleX(1.0f);
        dot1.setScaleY(1.0f);
        dot2.setScaleX(1.0f);
        dot2.setScaleY(1.0f);
        dot3.setScaleX(1.0f);
        dot3.setScaleY(1.0f);
    }
}
