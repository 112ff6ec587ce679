/*
 * Forwards the countdown to an optional listener: whole seconds left on each tick, and at the end
 * the a_2 given at construction. With no listener set, both are dropped.
 */
package clientactions;

import android.os.CountDownTimer;

import com.zoho.livechat.android.a_2;
import com.zoho.livechat.android.listeners.LoaderTimerListener;

/** Counts down the wait for a client action's result and reports each second and the end. */
public class ActionCountDownTimer extends CountDownTimer {

    private final a_2 response;
    private LoaderTimerListener timerListener;

    public ActionCountDownTimer(long millisInFuture, long countDownInterval, a_2 response) {
        super(millisInFuture, countDownInterval);
        this.response = response;
    }

    public void setTimerListener(LoaderTimerListener listener) {
        this.timerListener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (timerListener != null) {
            // Integer division rounds down, so 2999 ms left reports 2.
            timerListener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (timerListener != null) {
            timerListener.onFinish(response);
        }
    }
}
