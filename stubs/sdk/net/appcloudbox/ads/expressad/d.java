// Stand-in of the ad service's express ad view: ready at once, it shows a plain placeholder (the custom layout filled in, else "Ad"),
// holds it only while on screen, and fills itself again when put back on screen empty.
package net.appcloudbox.ads.expressad;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.appcloudbox.ads.base.ContainerView;
import net.appcloudbox.ads.common.h;

public class d extends FrameLayout {
    private static final String TAG = "d";
    private final String placement;
    private int gravity = Gravity.CENTER;
    private ContainerView.a_2 layout;

    public d(Context context, String placement, String s) {
        super(context);
        this.placement = placement;
        Log.d(TAG, "d " + placement + " '" + s + "'");
    }

    public void setGravity(int gravity) {
        Log.d(TAG, "setGravity " + gravity);
        this.gravity = gravity;
    }

    public void setAutoSwitchAd(int n) {
        Log.d(TAG, "setAutoSwitchAd " + n);
    }

    public void setCustomLayout(ContainerView.a_2 layout) {
        Log.d(TAG, "setCustomLayout " + layout.layoutId);
        this.layout = layout;
    }

    public void setExpressAdViewListener(a_2 listener) {
        Log.d(TAG, "setExpressAdViewListener " + listener);
    }

    public void a(c_2 listener) {
        Log.d(TAG, "a " + placement);
        fill();
        listener.onAdReady(this, 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            fill();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
    }

    private void fill() {
        removeAllViews();
        if (layout == null) {
            TextView text = new TextView(getContext());
            text.setText("Ad");
            addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        } else {
            View view = LayoutInflater.from(getContext()).inflate(layout.layoutId, this, false);
            ((TextView) view.findViewById(layout.titleId)).setText("Stand-in ad");
            ((TextView) view.findViewById(layout.contentId)).setText(placement);
            ((TextView) view.findViewById(layout.actionId)).setText("Open");
            view.findViewById(layout.iconId).setBackgroundColor(Color.LTGRAY);
            view.findViewById(layout.choiceId).setBackgroundColor(Color.LTGRAY);
            addView(view);
        }
    }

    public interface a_2 {
        void onAdShown(d view);

        void onAdClicked(d view);
    }

    public interface c_2 {
        void onAdReady(d view, float timeout);

        void onPrepareAdFailed(d view, h.c_2 error);
    }
}
