/*
 * Shows a blocking alert over a transparent layout, chosen by the integer flag in the starting
 * intent. One alert asks to silence the anti-lost alarm; the other asks whether to keep the
 * device's or the phone's pedometer parameters. The static isShowing and instance fields let other
 * code see whether the dialog is up and reach it through getInstance, for example to call
 * closeSelf. The dialog cannot be cancelled and Back is ignored, so the activity ends only through
 * a button, closeSelf or destruction.
 */
package com.jaltatec.blesports.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.antilost.BleAntiLostOperation;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.blesports.setting.ParameterVO;
import com.jaltatec.blesports.setting.SettingConfig;

public class TransparentActivity extends Activity {
    public static boolean isShowing = false;
    public static final String FLAG = "flag";
    public static final int FLAG_STOP_ALARM = 1;
    public static final int FLAG_PARAMETER_DIFFRENT = 2;
    private AlertDialog alertDialog;

    private static TransparentActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        Intent intent = getIntent();
        // A missing or unknown flag reads as 0, which shows no dialog, yet the activity still
        // marks itself as showing below.
        int flag = intent.getIntExtra(FLAG, 0);
        switch (flag) {
            case FLAG_STOP_ALARM:
                showStopAlarmAlert();
                break;
            case FLAG_PARAMETER_DIFFRENT:
                // The parameter object arrives as a Serializable extra under this key, which the
                // sender supplies for this flag.
                ParameterVO parameterVO = (ParameterVO) getIntent().getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
                showParameterAlert(parameterVO);
                break;
            default:
                break;
        }
        // closeSelf resets these, and onDestroy resets them if this is still the current instance.
        isShowing = true;
        instance = this;
    }

    private void showStopAlarmAlert() {
        alertDialog = new AlertDialog.Builder(TransparentActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.popup_title)
                .setMessage(R.string.popup_msg_stop_alarm)
                .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Silences the device through the anti-lost operation singleton before
                        // closing.
                        BleAntiLostOperation.getInstance().silentPedometer();
                        closeSelf();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showParameterAlert(final ParameterVO param) {
        alertDialog = new AlertDialog.Builder(TransparentActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)//普通消息对话框
                        .setTitle(R.string.popup_title)//对话框的标题
                        .setMessage(R.string.popup_msg_parameter)
                        .setPositiveButton(R.string.popup_pedometer, new DialogInterface.OnClickListener() {//指定按钮文字
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//响应单击
                                //保存手机参数
                                saveParameter2Phone(param);
                                // 延迟发送参数变更广播
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs 500 ms later on the main thread, after
                                        // closeSelf has already asked the activity to finish, and
                                        // still uses this activity as the broadcast context.
                                        BlePedoOperation.sendParameterChangedBroadcast(TransparentActivity.this, param);
                                    }
                                }, 500);
                                closeSelf();
                            }
                        })
                        .setNegativeButton(R.string.popup_cellphone, new DialogInterface.OnClickListener() {//指定按钮文字
                            @Override
                            public void onClick(DialogInterface dialog, int which) {//响应单击
                                //手机参数同步到设备
                                BlePedoOperation.getInstance().saveParameter2Device();
                                closeSelf();
                            }
                        })//取消按钮
                        .setCancelable(false)
                        .show();
    }

    private void saveParameter2Phone(ParameterVO param) {
        SettingConfig.savePedometerParamter(param);
    }

    @Override
    public void onBackPressed() {
        // 禁止使用返回键
    }

    public void closeSelf() {
        // Dismisses the dialog before finishing, then clears the static state at once instead of
        // waiting for onDestroy.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        isShowing = false;
        instance = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Only clears the static state when no newer instance has replaced this one, so destroying
        // an old instance cannot hide a dialog that is still showing.
        if (instance == this) {
            isShowing = false;
            instance = null;
        }
        super.onDestroy();
    }

    public static TransparentActivity getInstance() {
        // Returns null when no instance is showing, so callers check before calling closeSelf.
        return instance;
    }
}
