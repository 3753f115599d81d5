/*
 * Shows a live heart-rate reading and lets the user start or pause heart-rate measurement on a
 * connected BLE device. A click on the button goes through doStartOrPause, which writes a start or
 * stop command through BleHrmOperation, flips isStarted and swaps the button image between the
 * pause and start drawables. While the fragment is resumed, a local broadcast receiver handles two
 * actions. Bpm updates write the number into the text view. Transparent updates show or hide the
 * start button from the device's heart-rate flag while measurement is not started.
 */
package com.jaltatec.blesports.hrm;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.TransparentVO;
import com.jaltatec.library.utils.zhy.L;

public class HrmIntervalRealtimeFragment extends Fragment {

    /**
     * True between a connected doStart and the next doPause. It lives on the retained fragment
     * instance, so it outlasts view re-creation.
     */
    private boolean isStarted;

    private TextView bpmValueTv;

    private ImageView startBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Retaining the instance keeps isStarted across activity re-creation. The views are
        // rebuilt each time, which is why onViewCreated re-applies the pause image.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hrm_interval_realtime, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bpmValueTv = (TextView) view.findViewById(R.id.tv_bpm_value);

        startBtn = (ImageView) view.findViewById(R.id.start_btn);
        // Only the started state is re-applied here; otherwise the image that comes from the
        // inflated layout is kept.
        if (isStarted) {
            startBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause_80));
        }
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doStartOrPause();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each onResume registration is matched by one removal in onPause, so broadcasts reach the
        // views only while the fragment is in the foreground.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    private void doStartOrPause() {
        if (isStarted) {
            doPause();
        } else {
            doStart();
        }
    }

    /**
     * Does nothing when already started. With no BLE connection it shows a toast and leaves
     * isStarted false, so no command is written.
     */
    private void doStart() {
        if (!isStarted) {
            if (!BleSportsApplication.getInstance().isBleConnected()) {
                showConnectPedometerFirstToast();
            } else {
                startBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause_80));
                isStarted = true;

                BleHrmOperation.getInstance().writeCmdOfStartHrm();
            }
        }
    }

    private void showConnectPedometerFirstToast() {
        Toast.makeText(getActivity(), R.string.connect_pedometer_first, Toast.LENGTH_SHORT).show();
    }

    /**
     * The stop command is written only while connected, but the flag, the button image and the bpm
     * text are reset either way. Pausing after a disconnect therefore still returns the screen to
     * its idle state.
     */
    private void doPause() {
        if (isStarted) {

            if (BleSportsApplication.getInstance().isBleConnected()) {
                BleHrmOperation.getInstance().writeCmdOfStopHrm();
            }

            isStarted = false;
            startBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_80));

            clearBpmValue();
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED");
        filter.addAction("com.jaltatec.blesports.BROADCAST_BPM_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (L.isDebug) {
                L.d("onReceive,action=" + action);
            }

            if ("com.jaltatec.blesports.BROADCAST_TRANSPARENT_CHANGED".equals(action)) {
                TransparentVO trans = (TransparentVO) intent.getSerializableExtra(
                        "com.jaltatec.blesports.EXTRA_TRANSPARENT_VO");
                onTransparentChanged(trans);

            } else if ("com.jaltatec.blesports.BROADCAST_BPM_CHANGED".equals(action)) {
                // A missing extra yields 0, which onBpmChanged ignores.
                int bpm = intent.getIntExtra("com.jaltatec.blesports.EXTRA_BPM", 0);
                onBpmChanged(bpm);
            }
        }
    };

    /**
     * The flag is ignored while measuring, so the button's visibility is left alone then. A flag
     * of 0 shows the start button and clears the reading; any other value hides the button.
     */
    private void onTransparentChanged(TransparentVO trans) {
        if (!isStarted) {
            int hrmFlag = trans.getHeartRateFlag();
            if (L.isDebug) {
                L.d("hrmFlag=" + hrmFlag);
            }
            if (hrmFlag == 0) {
                startBtn.setVisibility(View.VISIBLE);

                clearBpmValue();
            } else {
                startBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void clearBpmValue() {
        bpmValueTv.setText(R.string.init_placeholder);
    }

    /**
     * Only positive values are shown, so a 0 keeps the last reading. Updates are applied whether
     * or not isStarted is true.
     */
    private void onBpmChanged(int bpm) {
        if (bpm > 0) {
            bpmValueTv.setText("" + bpm);
        }
    }

}
