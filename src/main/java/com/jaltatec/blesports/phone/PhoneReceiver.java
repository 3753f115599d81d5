/*
 * Forwards phone events to the connected Bluetooth LE device when the system broadcasts them.
 * onReceive drops every event while the application reports no BLE connection. A call-state change
 * reads the current state from TelephonyManager and maps it to a BlePhoneOperation command. An
 * incoming SMS has its first PDU parsed, and its sender and body are sent to the device. The
 * listener field holds a PhoneStateListener that applies the same call-state mapping when its
 * callback fires.
 */
package com.jaltatec.blesports.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.Date;

/**
 * 广播接收来电号码	
 */
public class PhoneReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(L.isDebug){
			L.i(TAG, "action=" + intent.getAction());
		}
		
		// Events that arrive while disconnected are dropped, not queued, so the device never
		// learns of calls or messages received during that time.
		if(!BleSportsApplication.getInstance().isBleConnected()){
			return;
		}
		
		if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
			
			// getStringExtra returns null when the extra is absent. The number is only passed on
			// in the ringing case; since Android 9 a ringing broadcast also comes without it (once
			// more with it if the app may read the call log), and that one is skipped.
			String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// The state comes from TelephonyManager's current call state, not from a state extra
			// in the intent.
			int state = tm.getCallState();
			if(L.isDebug) {
                L.i(TAG, "广播方式 电话状态改变 state=" + state);
            }
			// Idle and offhook both send writeCmdOfOffhook, so the device gets the same command
			// whether a call was answered or ended. Any other state value matches no case and
			// sends nothing.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: 
			{// 当tm.getCallState()返回值为0时 表示空闲状态值	
				if(L.isDebug) {
                    L.i(TAG, "挂断");
                }
				BlePhoneOperation.getInstance().writeCmdOfOffhook();
			}
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
			{// 当tm.getCallState()返回值为2时 表示接听的状态值	
				if(L.isDebug) {
                    L.i(TAG, "接听");
                }
				BlePhoneOperation.getInstance().writeCmdOfOffhook();
			}
				break;
				
			case TelephonyManager.CALL_STATE_RINGING:
			{ // 当tm.getCallState()返回值为1时 表示没有摘机的响铃状态值				
				if(L.isDebug) {
                    L.i(TAG, "响铃:来电号码" + incomingNumber);
                }
				
				if (incomingNumber != null) {
					BlePhoneOperation.getInstance().writeCmdOfIncomingCall(incomingNumber);
				}
			}
				break;
			}
			
		}else if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){

			// 收信息
			Bundle bundle = intent.getExtras();
			
			if(bundle == null) return;
			// A long message can arrive as several PDUs in this array. Only index 0 is parsed, so
			// the device gets only the first part of the body.
			Object pdus[] = (Object[]) bundle.get("pdus"); // 获取短信内容
			// 只处理第一条
			if (pdus.length > 0) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    
                    String msgTxt = message.getMessageBody(); // 短信内容
                    //短信时间
                    Date date = new Date(message.getTimestampMillis());
                    //格式化为字符串
                    String receiveTime = DateUtil.formatDateTimeString(date);
                    //查询发送人(电话号码)
                    String senderNumber = message.getOriginatingAddress();
                    // The body is also shown on the phone as a long toast before it is forwarded.
                    Toast.makeText(context, msgTxt, Toast.LENGTH_LONG).show();
                    if(L.isDebug){
                        L.i("发送人：" + senderNumber + "  短信内容：" + msgTxt + "接受时间：" + receiveTime);
                    }
                    //发送数据至蓝牙设备	
                    BlePhoneOperation.getInstance().writeCmdOfReceivedSms(senderNumber, msgTxt);
			}
		}
		
	}
	
    /** 
     * 
     * 电话状态监听
     */ 
    PhoneStateListener listener = new PhoneStateListener(){ 
      
      // Same mapping as onReceive: idle and offhook send writeCmdOfOffhook, and ringing forwards
      // incomingNumber as received. Here logging goes to standard output, and no BLE connection
      // check is made before writing.
      @Override 
      public void onCallStateChanged(int state, String incomingNumber) { 
          super.onCallStateChanged(state, incomingNumber); 
          
          switch(state){ 
              
          case TelephonyManager.CALL_STATE_IDLE: 
              System.out.println("挂断"); 
              
              BlePhoneOperation.getInstance().writeCmdOfOffhook();
              break;    
          case TelephonyManager.CALL_STATE_OFFHOOK: 
              System.out.println("接听"); 
              BlePhoneOperation.getInstance().writeCmdOfOffhook();
              break;    
          case TelephonyManager.CALL_STATE_RINGING: 
              System.out.println("响铃:来电号码"+incomingNumber); 

              BlePhoneOperation.getInstance().writeCmdOfIncomingCall(incomingNumber);
              break;
          
          default: 
              break;    } 
        
      } 
    }; 
	
}
