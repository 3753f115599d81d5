/*
 * Groups the device's information strings into nested objects: manufacturer name, model name,
 * hardware and software revisions, and MAC address. Each object extends AData, so the whole record
 * and every part prints as pretty JSON.
 */
package com.jaltatec.library.ble.protocol;

/**
 * 设备信息
 *
 */
public class DeviceInfoData extends AData {
    public Manufacturer manufacturer;
    public Model model;
    public Hardware hardware;
    public Software software;
    public Mac mac;


    public static class Manufacturer extends AData {
        public String name; // 设备生产商

    }

    public static class Model extends AData {
        public String name; // 设备型号
    }


    public static class Hardware extends AData {
        public String revision; // 硬件版本号
    }

    public static class Software extends AData {
        public String revision; // 软件版本号
    }

    public static class Mac extends AData {
        public String address; // 设备MAC地址
    }


}
