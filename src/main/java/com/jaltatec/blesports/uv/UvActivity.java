/*
 * Displays the current UV index as a number, a sunburn time, a suggestion and a ring drawn by
 * UvView. While resumed, it listens for local transparent-data broadcasts and asks the device for
 * a fresh reading when Bluetooth is connected. It also plays a two-second sweep of the ring;
 * onPause removes the listener and stops the sweep. Each reading goes through onUvChanged, which
 * maps the value to a UvLevel for the texts.
 */
package com.jaltatec.blesports.uv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.blesports.pedometer.TransparentVO;
import com.jaltatec.library.utils.zhy.L;

public class UvActivity extends TitleBarActivity {
    @Bind(R.id.uv_value)
    TextView uvTv;
    @Bind(R.id.hurt_time_value)
    TextView sunburnTimeTv;
    @Bind(R.id.uv_suggestion)
    TextView suggestionTv;
    @Bind(R.id.uv_view)
    UvView uvView;
    /**
     * Recreated on every resume and cancelled on pause, so onPause relies on onResume having
     * assigned it.
     */
    private ValueAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uv);
        initView();
    }

    /**
     * Feeds UV values 0 to 11 into onUvChanged, one per second, through delayed posts on a single
     * handler.
     */
    private void debug() {
        Handler handler = new Handler();
        for (int i = 0; i <= 11; i++) {
            final int uv = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onUvChanged(uv);
                }
            }, i * 1000);
        }
    }

    private void initView() {
        // Binding has to come after setContentView so the four annotated views can be found.
        ButterKnife.bind(this);
        setShowCalendarBar(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        // The result of this read does not come back here; it arrives later through the broadcast
        // receiver.
        if (BleSportsApplication.getInstance().isBleConnected()) {
            BlePedoOperation.getInstance().readTransparentData();//手动刷新一次
        }
        startAnimation();
    }

    private void startAnimation() {

        // ofInt drives the delta property through UvView.setDelta, which does not redraw, so the
        // view is also added as update listener to invalidate on every frame. The sweep runs from
        // 0 to 360 degrees over 2000 ms.
        animator = ObjectAnimator.ofInt(uvView, "delta", 0, 360);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());//匀速
        animator.addUpdateListener(uvView);
        animator.start();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
        animator.cancel();
    }

    private void registerReceiver() {
        final IntentFilter entryFilter = new IntentFilter();
        entryFilter.addAction("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
        // in this process reach it; paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, entryFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (L.isDebug) {
                L.d("onReceive,action=" + action);
            }
            if ( "com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED".equals(action) ) {
                // The UV value comes from a Serializable TransparentVO extra attached by the
                // sender.
                TransparentVO trans = (TransparentVO) intent.getSerializableExtra("com.jaltatec.blesports.EXTRA_TRANSPARENT_VO");
                onUvChanged(trans.getUv());
            }
        }
    };

    private void onUvChanged(int uv) {
        if (L.isDebug) {
            L.d("uv=%d", uv);
        }
        uvView.setUv(uv);
        // Concatenating with an empty string hands setText text instead of an int, which TextView
        // would take as a resource id.
        uvTv.setText("" + uv);
        // Example: uv 7 maps to MEDIUM, giving 30 minutes and the medium suggestion string.
        sunburnTimeTv.setText("" + UvLevel.getLevel(uv).getSunburnTime());
        suggestionTv.setText(UvLevel.getLevel(uv).getSuggestionResId());
    }


    /**
     * The calendar bar is hidden in initView and these callbacks are left empty, so they have no
     * effect on this screen.
     */
    @Override
    protected void onTodayBtnClicked() {

    }

    @Override
    protected void swipeToPreviousRecord() {

    }

    @Override
    protected void swipeToNextRecord() {

    }

    /**
     * Five bands of the UV index; each constant's value is its index into suggestionIds and
     * sunburnMinutes, so both arrays must follow the constant order.
     */
    enum UvLevel {
        TRACE(0), LOW(1), MEDIUM(2), OVERDOSE(3), DANGEROUS(4);

        UvLevel(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public int getSuggestionResId() {
            return suggestionIds[getValue()];
        }

        public static UvLevel getLevel(final int uv) {
            // Bands: 0-2 TRACE, 3-5 LOW, 6-7 MEDIUM, 8-10 OVERDOSE; 11 and above, and any negative
            // value, fall through to DANGEROUS.
            if (uv >= 0 && uv < 3) {
                return TRACE;
            } else if (uv >= 3 && uv < 6) {
                return LOW;
            } else if (uv >= 6 && uv < 8) {
                return MEDIUM;
            } else if (uv >= 8 && uv < 11) {
                return OVERDOSE;
            } else {
                return DANGEROUS;
            }
        }

        public int getSunburnTime() {
            return sunburnMinutes[getValue()];
        }

        private final int mValue;
        private static final int[] suggestionIds = new int[] {R.string.uv_suggestion_trace,
                                                                R.string.uv_suggestion_low,
                                                                R.string.uv_suggestion_medium,
                                                                R.string.uv_suggestion_overdose,
                                                                R.string.uv_suggestion_dangerous};
        /**
         * Minutes per level, indexed by mValue, from 60 for TRACE down to 10 for DANGEROUS.
         */
        private static final int[] sunburnMinutes = new int[] {60,45,30,15,10};
    }
}
