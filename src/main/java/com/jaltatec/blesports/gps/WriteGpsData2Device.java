/*
 * Sends GPS data to the device in packets of BleGpsOperation.DATA_BYTES_IN_ONE_PACKET bytes,
 * passing each packet to BleGpsOperation.writeOnePacket together with the dataIndex given at
 * construction, which tells the device which slot the data fills.
 */
package com.jaltatec.blesports.gps;

import android.content.Context;

import com.jaltatec.library.ble.operation.WriteMassData2Device;

public class WriteGpsData2Device extends WriteMassData2Device<BleGpsOperation> {

    private int dataIndex;

    public WriteGpsData2Device(Context context, BleGpsOperation bleOperation,
                               byte[] dataOfWrite, int dataIndex) {
        super(context, bleOperation, dataOfWrite);
        this.dataIndex = dataIndex;
    }

    @Override
    protected int getDataLengthInOnePacket() {
        return BleGpsOperation.DATA_BYTES_IN_ONE_PACKET;
    }

    @Override
    protected void writeOnePacket(int dataAmount, int dataRank, byte[] valueInPacket) {
        bleOperation.writeOnePacket(dataAmount, dataRank, dataIndex, valueInPacket);
    }

}
