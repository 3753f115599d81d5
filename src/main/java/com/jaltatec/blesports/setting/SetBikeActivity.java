/*
 * Edits the bike tire perimeter and crank length with four digit wheels, one wheel per decimal
 * place. setType picks which value the wheels edit. The perimeter is a whole number clamped to
 * 900..2500, and the crank is held times ten so its one decimal fits the digits, clamped to
 * 1100..2365. After each scroll, the value is read from the wheels, clamped and written back, and
 * the allowed digits per wheel are rebuilt from getContent. Saving stores both values in
 * SettingConfig and, if connected, pushes page 2 to the device. A local broadcast of a page-2
 * change reloads the screen.
 */
package com.jaltatec.blesports.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.pedometer.BlePedoOperation;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.NumberUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.view.wheel.BaseWheelActivity;
import com.jaltatec.library.view.wheel.WheelView;

/**
 * 设置自行车参数
 * 
 */
public class SetBikeActivity extends BaseWheelActivity {

    /**
     * Allowed digit lists for the wheels. getPerimeterContent and getCrankContent choose among
     * them so that only values inside the clamped ranges can be dialed.
     */
    private static final String[] NUMBERS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private static final String[] NUMBERS_0 = new String[] { "0" };
    private static final String[] NUMBERS_1 = new String[] { "1" };
    private static final String[] NUMBERS_05 = new String[] { "0", "5" };
    private static final String[] NUMBERS_9 = new String[] { "9" };
    private static final String[] NUMBERS_012 = new String[] { "0", "1", "2" };
    private static final String[] NUMBERS_12 = new String[] { "1", "2" };
    private static final String[] NUMBERS_0123 = new String[] { "0", "1", "2", "3" };
    private static final String[] NUMBERS_012345 = new String[] { "0", "1", "2", "3", "4", "5" };
    private static final String[] NUMBERS_0123456 = new String[] { "0", "1", "2", "3", "4", "5", "6" };
    private static final String[] NUMBERS_123456789 = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    private Button perimeterBtn;
    private Button crankBtn;
    private TextView dotTv;
    private int setType = SET_PERIMETER;

    private static final int SET_PERIMETER = 0;
    private static final int SET_CRANK = 1;

    /**
     * Array indexes for the digit places, from thousands down to units. initView binds them to
     * layout ids in reverse order, so WHEEL_1000 is wheel_3.
     */
    private static final int WHEEL_1000 = 0;
    private static final int WHEEL_100 = 1;
    private static final int WHEEL_10 = 2;
    private static final int WHEEL_1 = 3;
    private static final int WHEEL_COUNT = 4;
    private int perimeterNum;

    /**
     * The crank is stored as tenths, so 172.5 is held as 1725. initSetting truncates when it
     * converts, so 172.49 becomes 1724.
     */
    private int crankNumX10;
    private final WheelView[] wheels = new WheelView[WHEEL_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.c();
        super.onCreate(savedInstanceState);

        CrashHandler.getInstance().init(this);

        setContentView(R.layout.setting_bike);
        initView();
        init();

    }

    /**
     * initSetting must run first, because the button text and the wheels both read the clamped
     * fields it sets.
     */
    private void init() {
        initSetting();
        setBtnText();
        setWheel();
    }

    private void setWheel(){
        switch(setType){
            case SET_PERIMETER:
                doPerimeter();
                break;
            case SET_CRANK:
                doCrank();
                break;
        }
    }

    /**
     * Writes the current field back into the wheels, so a value clamped in doChangeCurrentValue
     * replaces the out-of-range digits the user scrolled to.
     */
    private void setWheelValue(){
        switch(setType){
            case SET_PERIMETER:
                setIntValue(perimeterNum);
                break;
            case SET_CRANK:
                setIntValue(crankNumX10);
                break;
        }
    }

    private void initSetting() {
        this.perimeterNum = SettingConfig.getBikePerimeter();
        // The values are clamped before anything is displayed, because an out-of-range stored
        // value would not fit the digit lists.
        this.crankNumX10 = (int) (SettingConfig.getBikeCrank() * 10);

        if(L.isDebug){
            L.d(" perimeter=%d, crank=%d", perimeterNum, crankNumX10);
        }
        checkPerimeter();
        checkCrank();
    }

    private void setBtnText() {
        setPerimeterAndBtnText(perimeterNum);
        setCrankAndBtnText(crankNumX10);
    }

    private void initView() {
        perimeterBtn = (Button) findViewById(R.id.btn_perimeter);
        crankBtn= (Button) findViewById(R.id.btn_crank);

        dotTv = (TextView) findViewById(R.id.dot);

        wheels[WHEEL_1000] = (WheelView) findViewById(R.id.wheel_3);
        wheels[WHEEL_100] = (WheelView) findViewById(R.id.wheel_2);
        wheels[WHEEL_10] = (WheelView) findViewById(R.id.wheel_1);
        wheels[WHEEL_1] = (WheelView) findViewById(R.id.wheel_0);

        measureWheelHeight();
    }

    private void setPerimeterAndBtnText(int perimeter){
        String text = getString(R.string.bike_perimeter, perimeter);
        perimeterBtn.setText(text);
    }

    private void setCrankAndBtnText(int crankX10){
        // Converts back from tenths for display, so 1725 is shown as 172.5.
        String text = getString(R.string.bike_crank, crankX10/10f);
        crankBtn.setText(text);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bike_cancel:
                doCancel();
                break;
            case R.id.btn_bike_save:
                doSave();
                break;
            case R.id.btn_perimeter:
                doPerimeter();
                break;
            case R.id.btn_crank:
                doCrank();
                break;
        }
    }

    /**
     * The crank uses the string path, so setStringValue splits the decimal string into digits with
     * NumberUtil. The dot is shown only in this mode.
     */
    private void doCrank() {
        dotTv.setVisibility(View.VISIBLE);

        this.setType = SET_CRANK;
        setSelected(crankBtn);
        showWheel(WHEEL_1, WHEEL_10, WHEEL_100, WHEEL_1000);

        setStringValue(crankNumX10 + "");
    }

    private void doPerimeter() {
        L.c();
        dotTv.setVisibility(View.GONE);

        this.setType = SET_PERIMETER;
        setSelected(perimeterBtn);

        showWheel(WHEEL_1000, WHEEL_100, WHEEL_10, WHEEL_1);
        setIntValue(perimeterNum);
    }

    public void checkPerimeter() {
        // The bounds match the perimeter digit lists: a leading 0 allows only 9 hundreds, so the
        // lowest value is 0900; at 25xx the tens and units are forced to 0, so the highest is
        // 2500.
        if(perimeterNum < 900){
            perimeterNum = 900;
        }else if(perimeterNum > 2500){
            perimeterNum = 2500;
        }
    }
    public void checkCrank() {
        // In tenths these bounds are 110.0 to 236.5, matching the crank digit lists, whose units
        // wheel offers only 0 and 5.
        if(crankNumX10 < 1100){
            crankNumX10 = 1100;
        }else if(crankNumX10 > 2365){
            crankNumX10 = 2365;
        }
    }

    private void setSelected(View v) {
        // Both buttons are cleared first so that only the active one appears selected.
        perimeterBtn.setSelected(false);
        crankBtn.setSelected(false);

        v.setSelected(true);
    }

    private void doCancel() {
        finish();
    }

    private void doSave() {
        saveSetting();
        finish();
    }

    private void saveSetting() {
        // The crank is converted back from tenths, so 1725 is saved as 172.5. Without a BLE
        // connection the values are stored locally only.
        SettingConfig.saveBikePerimeter(perimeterNum);
        SettingConfig.saveBikeCrank(crankNumX10/10f);

        if(BleSportsApplication.getInstance().isBleConnected()){
            BlePedoOperation.getInstance().saveParameterPage2ToDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and removed in onPause, so broadcasts are handled
        // only while this screen is in the foreground.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    //===========================================================================================================
    // OVERRIDE
    //===========================================================================================================

    private void doChangeBtnText() {
        switch(setType){
            case SET_PERIMETER:
                setPerimeterAndBtnText(perimeterNum);
                break;
            case SET_CRANK:
                setCrankAndBtnText(crankNumX10);
                break;
        }
    }

    private void doChangeCurrentValue() {
        // Reads the number composed from all four wheels and clamps it into the active field. For
        // example, a perimeter dialed as 2590 becomes 2500.
        int value = getIntValue();
        switch(setType){
            case SET_PERIMETER:
                perimeterNum = value;
                checkPerimeter();
                break;
            case SET_CRANK:
                crankNumX10 = value;
                checkCrank();
                break;
        }
    }

    @Override
    protected String getStringValue() {
        // Concatenates the digits from thousands to units, so the wheels 1,7,2,5 give "1725".
        return getStringValue(WHEEL_1000) + getStringValue(WHEEL_100) + getStringValue(WHEEL_10) + getStringValue(WHEEL_1);
    }

    @Override
    protected void setStringValue(String value) {
        setIntValue(NumberUtil.getBit1000(value), WHEEL_1000);
        setIntValue(NumberUtil.getBit100(value), WHEEL_100);
        setIntValue(NumberUtil.getBit10(value), WHEEL_10);
        setIntValue(NumberUtil.getBit1(value), WHEEL_1);
    }

    @Override
    protected String[] getContent(int wheelIndex) {
        String[] content = null;
        switch(setType){
            case SET_PERIMETER:
                content = getPerimeterContent(wheelIndex);
                break;
            case SET_CRANK:
                content = getCrankContent(wheelIndex);
                break;
        }
        return content;
    }
    /**
     * The hundreds and lower lists depend on the current perimeter's higher digits. A thousands
     * digit of 0 allows only 9 hundreds, a thousands digit of 2 allows 0 to 5 hundreds, and 25xx
     * allows only 0 for the tens and units.
     */
    private String[] getPerimeterContent(int wheelIndex) {
        String[] content = null;

        int bit1000 = NumberUtil.getBit1000(perimeterNum);
        int bit100 = NumberUtil.getBit100(perimeterNum);
        switch(wheelIndex){
            case WHEEL_1000:
                content = NUMBERS_012;
                break;
            case WHEEL_100:
                if(bit1000 == 0){
                    content = NUMBERS_9;
                }else if(bit1000 == 2){
                    content = NUMBERS_012345;
                }else{
                    content = NUMBERS;
                }
                break;
            case WHEEL_10:
            case WHEEL_1:
                if(bit1000 == 2 && bit100 == 5){
                    content = NUMBERS_0;
                }else{
                    content = NUMBERS;
                }
                break;
        }
        return content;
    }

    /**
     * Thousands may be 1 or 2. With 1, the hundreds run 1 to 9, so the lowest value is 1100. With
     * 2, the hundreds run 0 to 3, and 23x allows tens 0 to 6, so the highest value is 2365. The
     * units always step by 0 or 5 tenths.
     */
    private String[] getCrankContent(int wheelIndex) {
        String[] content = null;

        int bit1000 = NumberUtil.getBit1000(crankNumX10);
        int bit100 = NumberUtil.getBit100(crankNumX10);
        switch(wheelIndex){
            case WHEEL_1000:
                content = NUMBERS_12;
                break;
            case WHEEL_100:
                if(bit1000 == 2){
                    content = NUMBERS_0123;
                }else{
                    content = NUMBERS_123456789;
                }
                break;
            case WHEEL_10:
                if(bit1000 == 2 && bit100 == 3){
                    content = NUMBERS_0123456;
                }else{
                    content = NUMBERS;
                }
                break;
            case WHEEL_1:
                content = NUMBERS_05;
                break;
        }
        return content;
    }

    @Override
    protected boolean isCyclic() {
        return false;
    }

    @Override
    protected WheelView getWheel(int wheelIndex) {
        return wheels[wheelIndex];
    }

    @Override
    protected int getWheelCount() {
        return WHEEL_COUNT;
    }

    @Override
    public void onUserScrollingFinished(WheelView wheel) {
        doChangeCurrentValue();
        reloadSucceedWheel(getWheelIndex(wheel));

        setWheelValue();

        doChangeBtnText();
    }

    //===========================================================================================================
    // RECEIVER
    //===========================================================================================================

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(L.isDebug){
                L.d("onReceive,action=" + action);
            }
            // Only the page-2 change action is registered. The changed code defaults to 0 when the
            // extra is absent.
            if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED".equals(action)) {
                ParameterVO param = (ParameterVO) intent.getSerializableExtra("com.jaltatec.blesports.EXTRA_PARAMETER_VO");
                int changed = intent.getIntExtra("com.jaltatec.blesports.EXTRA_PARAMETER_CHANGED", 0);
                onParamterChanged(param, changed);
            }
        }

    };

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
    private void unregisterReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    //===========================================================================================================
    // OTHER FUNCTION
    //===========================================================================================================

    private void onParamterChanged(ParameterVO param, int changed) {
        if(L.isDebug) {
            L.d("changed=%d, name=%s", changed, ParameterVO.getChangedName(changed));
        }
        // 13: bike perimeter changed
        if(changed == SettingConfig.TYPE_BIKE_PERIMETER){
            setType = SET_PERIMETER;
        }else{
            setType = SET_CRANK;
        }
        init();
    }
}
