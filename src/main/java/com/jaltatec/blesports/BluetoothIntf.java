/*
 * Lets Bluetooth code ask the registered screen to connect or disconnect.
 */
package com.jaltatec.blesports;

/**
 * 手环连接对mainActivity的控制接口
 */
public interface BluetoothIntf {
	void connect(String address, String name);
	
	void disconnect();
}
