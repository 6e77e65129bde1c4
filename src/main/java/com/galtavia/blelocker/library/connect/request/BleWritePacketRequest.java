/*
 * Splits a SendPacket's bytes into 20-byte frames and writes them one at a time to a GATT
 * characteristic. The next frame is written only after the write callback reports success for the
 * current one, and a timer runs from each accepted write until its callback arrives. After the
 * last frame the state becomes SYNC and the request waits for a notification, which
 * onCharacteristicChanged checks as one whole reply packet. Every failure or success goes through
 * onSendCallback, which clears all send and receive state before reporting the result code.
 */
package com.galtavia.blelocker.library.connect.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.galtavia.blelocker.library.Code;
import com.galtavia.blelocker.library.connect.listener.EnableNotifyListener;
import com.galtavia.blelocker.library.connect.listener.WriteCharacterListener;
import com.galtavia.blelocker.library.connect.response.BleGeneralResponse;
import com.galtavia.blelocker.library.packet.Packet;
import com.galtavia.blelocker.library.packet.PacketState;
import com.galtavia.blelocker.library.packet.RecvPacket;
import com.galtavia.blelocker.library.packet.SendPacket;
import com.galtavia.blelocker.library.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

/**
 * 该类主要功能是执行蓝牙的本地数据包发送
 */
public class BleWritePacketRequest extends BleRequest implements
        WriteCharacterListener,EnableNotifyListener {

    //需要发送的数据内容
    private byte[] mBytesToWrite;

    //发送数据包的总帧数
    private int mFrameCount;

    //当前发送的帧数序号
    private int mCurrentSync;

    private UUID mServiceUUID;
    private UUID mCharacterUUID;

    //需要发送的整个数据包长度
    private int mTotalBytes;

    private PacketState mCurrentState = PacketState.IDLE;

    //收包
    private int mTotalRecvBytes;//当前包总长度
    private ByteBuffer mRecvBuffer;//包缓冲区

    public BleWritePacketRequest(UUID service, UUID character, SendPacket packet,
                                 BleGeneralResponse response) {

        super(response);

        mServiceUUID = service;
        mCharacterUUID = character;

        //发包初始化
        mTotalBytes = packet.getSize();//包总字节长
        mFrameCount = getFrameCount(mTotalBytes);//包总帧数
        mBytesToWrite = packet.getBytes();//字节数组形式
        mCurrentSync = 0;
    }

    @Override
    public void processRequest() {

        int status = getCurrentStatus();
        switch (status) {
            // Only statuses 2 and 19 start the write flow; any other status completes the request
            // with -2 and writes nothing.
            case 2:
            case 19:
                startFlowPacketWrite();//发送流程
                break;
            default:
                onSendCallback(-2);//发送失败
                break;
        }
    }

    //启动发送流程
    private void startFlowPacketWrite() {
        sendDataPacket();
    }

    private void sendDataPacket() {
        checkRuntime();
        // mCurrentSync is the index of the next frame to write, so reaching mFrameCount means
        // every frame was acknowledged; the request does not complete here but waits for the reply
        // notification.
        if (mCurrentSync >= mFrameCount) {
            //发送完成
            log(String.format(Locale.getDefault(),
                    "all packets sended!!"));
            setCurrentState(PacketState.SYNC);
            return;
        }
        log(String.format(Locale.getDefault(),
                "send packet index = %d", mCurrentSync+1));
        //每帧最多20字节
        int startIndex = mCurrentSync * 20;
        // For a 45-byte packet and frame index 2: startIndex 40, endIndex min(45, 60) = 45, so the
        // last frame holds 5 bytes.
        int endIndex = Math.min(mBytesToWrite.length,
                (mCurrentSync + 1) * 20);

        try {
            byte[] bytes = ByteUtils.byteCut(mBytesToWrite, startIndex,
                    endIndex - startIndex);

            //开始发送
            if (writeCharacteristic(mServiceUUID, mCharacterUUID, bytes)){
                //如果发送成功则开启定时
                startRequestTiming();
            }else{
                onSendCallback(-2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCurrentState(PacketState state) {
        checkRuntime();
        log(String.format(Locale.getDefault(),"state = %s",state));
        mCurrentState = state;
    }

    private int getFrameCount(int packetBytes) {
        // Ceiling division by the 20-byte frame size: 45 bytes gives 44 / 20 + 1 = 3 frames, and
        // 40 bytes gives 39 / 20 + 1 = 2.
        return (packetBytes - 1) / 20 + 1;
    }

    private void onSendCallback(int code){
        // State is cleared before the completion is reported, so the result code goes out with the
        // buffers already released.
        resetChannelStatus();
        onRequestCompleted(code);
    }

    private void resetChannelStatus() {

        checkRuntime();
        log("resetChannelStatus");
        //设置状态
        setCurrentState(PacketState.IDLE);
        //发送部分
        mBytesToWrite = null;
        mFrameCount = 0;
        mCurrentSync = 0;
        mTotalBytes = 0;
        //接收部分
        mTotalRecvBytes = 0;
        // The buffer exists only if a notification was received, so it is null on a failure during
        // the send phase.
        if (mRecvBuffer != null) {
            mRecvBuffer.clear();
            mRecvBuffer = null;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic,
                                      int status, byte[] value){
        //接收到蓝牙回调，则停止定时
        stopRequestTiming();
        //写入成功则继续发送下一包
        if(status == BluetoothGatt.GATT_SUCCESS){
            // The index advances only on GATT_SUCCESS; any other status ends the whole packet with
            // -2 and does not retry the frame.
            mCurrentSync++;
            sendDataPacket();
        } else {
            onSendCallback(-2);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        if (Packet.isPacket(value)) {

            //获取包总长度
            mTotalRecvBytes = Packet.getPacketLen(value) + 4;
            mRecvBuffer = ByteBuffer.allocate(mTotalRecvBytes);

            // Math.min caps the copy, so a notification longer than the declared packet cannot
            // overflow the buffer.
            mRecvBuffer.put(value, 0, Math.min(value.length, mTotalRecvBytes));
            // The reply must arrive whole in one notification; a shorter notification ends with
            // -10 and nothing is kept for a later one.
            if (value.length == mTotalRecvBytes) {
                // packet length matches
                RecvPacket packet = new RecvPacket(value);
                if (packet.isValidPacket()) {
                    // The parsed packet is stored under this key before success is reported, so it
                    // travels with the result.
                    putParcelable("extra.packet.value", packet);
                    onSendCallback(Code.REQUEST_SUCCESS);
                } else {
                    //error valid packet!!!
                    onSendCallback(-10);
                }
            } else {
                //ERROR: packet length mismatch!
                onSendCallback(-10);
            }
        } else {
            //ERROR: this is not a valid packet!
            onSendCallback(-10);
        }
    }
}
