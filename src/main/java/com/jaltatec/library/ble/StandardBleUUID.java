/*
 * Declares BLE service, characteristic and descriptor UUIDs as static constants, grouped by a
 * short prefix per service, for use in lookups and comparisons.
 */
package com.jaltatec.library.ble;

import java.util.UUID;

/**
 * BLE Service UUID and Characteristic UUID is collected in this file.
 *
 */
public class StandardBleUUID {

  /**
   * Every constant here uses the Bluetooth base UUID suffix -0000-1000-8000-00805f9b34fb, so only
   * the first 32-bit group differs between them. UUID.fromString runs in the static initializer,
   * so a malformed string would make class loading fail with IllegalArgumentException.
   */
  public static final UUID NOTIFY_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final UUID RSC_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");

  /**
   * Both RSC characteristics use FFA6 and FFA1, as BS_CHAR_VERSION_UUID uses FFF1, rather than the
   * 2Axx values of the other characteristic constants.
   */
  public static final UUID RSC_CHAR_ACCUMULATION_UUID = UUID.fromString("0000FFA6-0000-1000-8000-00805f9b34fb");

  public static final UUID RSC_CHAR_ENABLE_UUID = UUID.fromString("0000FFA1-0000-1000-8000-00805f9b34fb");

  /**
   * Same value as NOTIFY_DESC_UUID, as are BS_DESC_CONFIG_UUID, CTS_DESC_CONFIG_UUID and
   * HRM_DESC_CONFIG_UUID. equals() treats them all as one UUID, so comparing a descriptor against
   * them cannot tell them apart.
   */
  public static final UUID RSC_DESC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final UUID BS_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

  public static final UUID BS_CHAR_BATTERY_LEVEL_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

  public static final UUID BS_CHAR_VERSION_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");

  public static final UUID BS_DESC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final UUID CTS_SERVICE_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");

  public static final UUID CTS_CHAR_CURRENT_TIME_UUID = UUID.fromString("00002A2B-0000-1000-8000-00805f9b34fb");

  public static final UUID CTS_DESC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * The DIS constants are written in lower case. UUID.fromString parses hex regardless of case, so
   * they equal upper-case spellings of the same value.
   */
  public static final UUID DIS_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

  public static final UUID DIS_CHAR_SYSTEMID_UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

  public static final UUID DIS_CHAR_MODEL_NAME_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

  /**
   * GAS_ and GA_ are separate prefixes with distinct values, 1800 and 1801. LL_SERVICE_UUID and
   * TP_SERVICE_UUID have no characteristic constants here.
   */
  public static final UUID GAS_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

  public static final UUID GAS_CHAR_DIVICE_NAME_UUID = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");

  public static final UUID GAS_CHAR_VERSION_UUID = UUID.fromString("00002A01-0000-1000-8000-00805f9b34fb");

  public static final UUID GA_SERVICE_UUID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

  public static final UUID IA_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

  public static final UUID IA_CHAR_ALERT_LEVEL_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

  public static final UUID LL_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

  public static final UUID HRM_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

  public static final UUID HRM_CHAR_MEASURE_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

  public static final UUID HRM_CHAR_CONTROL_POINT_UUID = UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");

  public static final UUID HRM_DESC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public static final UUID TP_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");

  public static final UUID BP_SERVICE_UUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

  public static final UUID BP_CHAR_MEASURE_UUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
}
