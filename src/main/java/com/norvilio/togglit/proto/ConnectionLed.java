/*
 * A plain View that shows a device's connection state as a coloured circle background. Each
 * constructor delegates to init, which starts the view gray, and setStatus later swaps the
 * background to red, yellow or green, or hides the view for FOUND.
 */
package com.norvilio.togglit.proto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class ConnectionLed extends View {



    public enum LedStatus {
        FOUND,
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    public ConnectionLed(Context context) {
        super(context);
        init(context);
    }

    public ConnectionLed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConnectionLed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConnectionLed(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Gray shows only until the first setStatus call with a visible status, because no status
        // maps back to it.
        setBackgroundResource(R.drawable.gray_circle);
    }

    /**
     * The status must not be null, because a Java switch on a null enum throws
     * NullPointerException.
     */
    public void setStatus(LedStatus status) {
        switch (status) {
            case FOUND:
                // INVISIBLE keeps the view's layout space. The background is left as it was, so a
                // later visible status replaces it.
                setVisibility(INVISIBLE);
                break;
            case NOT_CONNECTED:
                setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.red_circle);
                break;
            case CONNECTING:
                setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.yellow_circle);
                break;
            case CONNECTED:
                setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.green_circle);
                break;
        }
    }
}
