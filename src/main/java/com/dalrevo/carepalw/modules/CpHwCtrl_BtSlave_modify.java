/*
 * Connects four Bluetooth measuring devices (a thermometer, an ECG recorder and two pulse
 * oximeters) to one caller Handler. OpenBtSlaveDev builds the matching driver with the device MAC
 * and one of four private Handlers, and that driver reports connection status and readings back
 * through it. Each Handler turns the driver's message into a CpHwCtrl_modify message code and
 * bundle keys and forwards it to mHdrSender. The static lastrevstamp throttles thermometer and ECG
 * readings across all instances. alreadyReceiveFlag is shared by both oximeter handlers and the
 * one-hour CountThread watchdog, and Close shuts down whichever drivers were created.
 */
package com.dalrevo.carepalw.modules;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrevo.carepalw.modules.dev.Dalrevo_CardioCareBt15s;
import com.dalrevo.carepalw.modules.dev.Dalrevo_ETH102bt;
import com.dalrevo.carepalw.modules.dev.Dalrevo_Hemoxi;
import com.dalrevo.carepalw.modules.dev.Dalrevo_HemoxiFTSpO2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CpHwCtrl_BtSlave_modify {
    /**
     * Time in epoch milliseconds of the last thermometer or ECG reading that was accepted; -1
     * means none yet. Being static, it is shared by every instance and every device. Example: a
     * reading accepted at 10000 ms makes one at 14000 ms (difference 4000, not above 5000) be
     * dropped, while one at 15001 ms is accepted. The HemOxi disconnect handler resets it to -1.
     */
    private static long lastrevstamp = -1;
    /**
     * Each driver field stays null until OpenBtSlaveDev opens its model; Close skips the null
     * ones, and the data handlers call Close on the matching field.
     */
    private Dalrevo_CardioCareBt15s mDalrevo_CardioCareBt15s = null;
    private Dalrevo_Hemoxi mDalrevo_Hemoxi = null;
    private Dalrevo_HemoxiFTSpO2 mDalrevo_HemoxiFTSpO2 = null;
    private Dalrevo_ETH102bt mDalrevo_ETH102bt = null;

    /**
     * Destination for every translated message. If it is null, the first forward throws a
     * NullPointerException.
     */
    private Handler mHdrSender;

    /**
     * The four Handler fields are initialised before this body runs. Their no-argument Handler
     * constructor binds them to the constructing thread's Looper, so this object must be created
     * on a thread that has one.
     */
    public CpHwCtrl_BtSlave_modify(Handler pHandler){
        mHdrSender = pHandler;
    }

    /**
     * Only brand "dalreVo" with one of four exact model strings opens anything. Any other pair does
     * nothing and sends no message. A null pBrand or pModel throws. Each call replaces the stored
     * driver for that model without closing the previous one.
     */
    public void OpenBtSlaveDev(String pBrand, String pModel, String pDevMac){
        if(pBrand.equals("dalreVo") && pModel.equals("Cardio Care(15sec)")){
            Bundle vBundle = new Bundle();
            vBundle.putString(Dalrevo_CardioCareBt15s.Parameter.inStringMacAddress.toString(), pDevMac);
            // The driver gets this class's ETH-free ECG handler, so all its callbacks return here;
            // Open starts the connection right after construction.
            this.mDalrevo_CardioCareBt15s = new Dalrevo_CardioCareBt15s(mHdrDalrevo_CardioCareBt15s, vBundle);
            this.mDalrevo_CardioCareBt15s.Open();
        }else if(pBrand.equals("dalreVo") && pModel.equals("HemOxi Care(BT)")) {
            Bundle vBundle = new Bundle();
            vBundle.putString(Dalrevo_Hemoxi.Parameter.inStringMacAddress.toString(), pDevMac);
            // HemOxi callbacks go to mHdrDalrevo_Hemoxi, the only handler that starts the
            // CountThread watchdog after connecting.
            this.mDalrevo_Hemoxi = new Dalrevo_Hemoxi(mHdrDalrevo_Hemoxi, vBundle);
            this.mDalrevo_Hemoxi.Open();
            Log.e("tobren","OpenBtSlaveDev");
        }else if(pBrand.equals("dalreVo") && pModel.equals("Fingertip Pulse(BT)")){
            Bundle vBundle = new Bundle();
            vBundle.putString(Dalrevo_Hemoxi.Parameter.inStringMacAddress.toString(), pDevMac);
            // Fingertip callbacks go to mHdrDalrevo_HemoxiFTSpO2.
            this.mDalrevo_HemoxiFTSpO2 = new Dalrevo_HemoxiFTSpO2(mHdrDalrevo_HemoxiFTSpO2, vBundle);
            this.mDalrevo_HemoxiFTSpO2.Open();
        }else if(pBrand.equals("dalreVo") && pModel.equals("ETH-102")){
            Bundle vBundle = new Bundle();
            vBundle.putString(Dalrevo_ETH102bt.Parameter.inStringMacAddress.toString(), pDevMac);
            // Thermometer callbacks go to mHdrDalrevo_ETH102bt.
            this.mDalrevo_ETH102bt = new Dalrevo_ETH102bt(mHdrDalrevo_ETH102bt, vBundle);
            this.mDalrevo_ETH102bt.Open();
        }
    }

    /**
     * Closes every driver that has been created, each inside its own try so an exception from one
     * does not stop the others from closing; exceptions are discarded. The fields are not set back
     * to null, so a second Close calls Close on the same drivers again.
     */
    public void Close(){
        if(this.mDalrevo_CardioCareBt15s!=null) {
            try {
                this.mDalrevo_CardioCareBt15s.Close();
            }catch (Exception e){
            }
        }
        if(this.mDalrevo_Hemoxi!=null) {
            try {
                this.mDalrevo_Hemoxi.Close();
            }catch (Exception e){
            }
        }
        if(this.mDalrevo_HemoxiFTSpO2!=null) {
            try {
                this.mDalrevo_HemoxiFTSpO2.Close();
            }catch (Exception e){
            }
        }
        if(this.mDalrevo_ETH102bt!=null) {
            try {
                this.mDalrevo_ETH102bt.Close();
            }catch (Exception e){
            }
        }
    }

    /**
     * Translates thermometer driver messages. Each branch compares msg.what against a driver code
     * and, except for Unit, sends one message to mHdrSender.
     */
    private Handler mHdrDalrevo_ETH102bt = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // A temperature reading is accepted only if none has been accepted yet or more than
            // 5000 ms have passed since the last accepted thermometer or ECG reading, because
            // lastrevstamp is shared with the ECG handler.
            if(msg.what==Dalrevo_ETH102bt.HandlerMessages.ReceivedData.value()){
                long newstamp = System.currentTimeMillis();
                // ignore readings that arrive within 5 seconds of the previous one
                if(lastrevstamp<0  || newstamp - lastrevstamp > 5000) {
                    // The stamp is updated before the data is read, so a later reading within 5 s
                    // is dropped even if this one fails to forward.
                    lastrevstamp = newstamp;
                    double outDoubleTemp = msg.getData().getDouble(Dalrevo_ETH102bt.Parameter.outDoubleTemp.toString());
                    String outStringUnit = msg.getData().getString(Dalrevo_ETH102bt.Parameter.outStringUnit.toString());
                    // The driver is closed as soon as one reading is accepted, so one connection
                    // produces at most one forwarded temperature.
                    mDalrevo_ETH102bt.Close();
                    // The measure date is the phone's time when the reading arrives, formatted in
                    // the default time zone, not a time reported by the device.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Bundle vBundle = new Bundle();
                    vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BodyTemperature.value());
                    vBundle.putDouble(CpHwCtrl_modify.Parameter.dataBtDoubleTemperature.toString(), outDoubleTemp);
                    vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                    // The unit string from the driver is passed through unchanged beside the
                    // numeric temperature.
                    vBundle.putString(CpHwCtrl_modify.Parameter.dataStringTempUnit.toString(), outStringUnit);
                    Message vMsg = new Message();
                    vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData.value();
                    vMsg.setData(vBundle);
                    mHdrSender.sendMessage(vMsg);
                }
            }else if(msg.what==Dalrevo_ETH102bt.HandlerMessages.ConnectionLess.value()){
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BodyTemperature.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "ETH-102");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.connectionless.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_ETH102bt.HandlerMessages.Opening.value()){
                // Opening becomes btSlaveConnecting, again carrying brand and model.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BodyTemperature.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "ETH-102");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnecting.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_ETH102bt.HandlerMessages.ConnectFail.value()){
                // Connect failure is sent with no bundle, so the receiver cannot tell from this
                // message which device failed.
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectFail.value();
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_ETH102bt.HandlerMessages.ConnectComplete.value()) {
                // Connect success carries only the factor, not brand or model.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BodyTemperature.value());
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectSuccess.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else
            if(msg.what==Dalrevo_ETH102bt.HandlerMessages.Unit.value()){
            }
        }
    };

    /**
     * Translates ECG driver messages. The three data variants (ReceivedData, ReceivedData15sec,
     * ReceivedData30sec) follow the same steps: throttle on the shared stamp, close the driver,
     * check the sample count, then forward under the matching receivedData, receivedData15sec or
     * receivedData30sec code.
     */
    private Handler mHdrDalrevo_CardioCareBt15s = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ReceivedData.value()){
                // Same 5000 ms throttle as the thermometer, checked against the same static stamp,
                // so a thermometer reading within 5 s also blocks an ECG recording.
                long newstamp = System.currentTimeMillis();
                if(lastrevstamp<0  || newstamp - lastrevstamp > 5000) {
                    lastrevstamp = newstamp;
                    int outIntHr = msg.getData().getInt(Dalrevo_CardioCareBt15s.Parameter.outIntHr.toString());
                    ArrayList<Integer> outRawData = msg.getData().getIntegerArrayList(Dalrevo_CardioCareBt15s.Parameter.outRawData.toString());
                    // The driver is closed before the length check, so even a rejected recording
                    // ends the session.
                    mDalrevo_CardioCareBt15s.Close();

                    // too few samples for a complete recording
                    if (outRawData.size() < 3840) {
                        // A recording under 3840 samples is reported as formaterror with no
                        // payload. lastrevstamp was already updated, so a retry within 5 s is also
                        // dropped. Example: a short recording at t=0 is rejected, and a full one
                        // at t=3000 ms is ignored.
                        Message vMsg = new Message();
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.formaterror.value();
                        mHdrSender.sendMessage(vMsg);
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Bundle vBundle = new Bundle();
                        // The ECG payload holds factor, heart rate, the raw sample list as
                        // received, and the phone-side measure date.
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString(), outIntHr);
                        vBundle.putIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString(), outRawData);
                        vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                        Message vMsg = new Message();
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData.value();
                        vMsg.setData(vBundle);
                        mHdrSender.sendMessage(vMsg);
                    }
                }
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ReceivedData15sec.value()){
                // The 15-second variant has the same throttle, close and 3840-sample minimum as
                // ReceivedData. Only the forwarded code differs.
                long newstamp = System.currentTimeMillis();
                if(lastrevstamp<0  || newstamp - lastrevstamp > 5000) {
                    lastrevstamp = newstamp;
                    int outIntHr = msg.getData().getInt(Dalrevo_CardioCareBt15s.Parameter.outIntHr.toString());
                    ArrayList<Integer> outRawData = msg.getData().getIntegerArrayList(Dalrevo_CardioCareBt15s.Parameter.outRawData.toString());
                    mDalrevo_CardioCareBt15s.Close();

                    if (outRawData.size() < 3840) {
                        Message vMsg = new Message();
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.formaterror.value();
                        mHdrSender.sendMessage(vMsg);
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Bundle vBundle = new Bundle();
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString(), outIntHr);
                        vBundle.putIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString(), outRawData);
                        vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                        Message vMsg = new Message();
                        // The receiver tells recording lengths apart by this code, since the
                        // bundle keys are the same as in the other two variants.
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData15sec.value();
                        vMsg.setData(vBundle);
                        mHdrSender.sendMessage(vMsg);
                    }
                }
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ReceivedData30sec.value()){
                // The 30-second variant uses the same 3840-sample minimum as the shorter ones and
                // is forwarded as receivedData30sec.
                long newstamp = System.currentTimeMillis();
                if(lastrevstamp<0  || newstamp - lastrevstamp > 5000) {
                    lastrevstamp = newstamp;
                    int outIntHr = msg.getData().getInt(Dalrevo_CardioCareBt15s.Parameter.outIntHr.toString());
                    ArrayList<Integer> outRawData = msg.getData().getIntegerArrayList(Dalrevo_CardioCareBt15s.Parameter.outRawData.toString());
                    mDalrevo_CardioCareBt15s.Close();

                    if (outRawData.size() < 3840) {
                        Message vMsg = new Message();
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.formaterror.value();
                        mHdrSender.sendMessage(vMsg);
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Bundle vBundle = new Bundle();
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                        vBundle.putInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString(), outIntHr);
                        vBundle.putIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString(), outRawData);
                        vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                        Message vMsg = new Message();
                        vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData30sec.value();
                        vMsg.setData(vBundle);
                        mHdrSender.sendMessage(vMsg);
                    }
                }
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.PacketGet.value()){
                // PacketGet is forwarded with no payload and does not touch lastrevstamp, so it is
                // never throttled.
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.packetGet.value();
                mHdrSender.sendMessage(vMsg);
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ConnectionLess.value()){
                // ECG disconnect is forwarded with brand and model. Unlike the HemOxi handler, it
                // does not reset lastrevstamp.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "Cardio Care(15sec)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.connectionless.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.Opening.value()){
                // Opening becomes btSlaveConnecting with the ECG factor, brand and model.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "Cardio Care(15sec)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnecting.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ConnectFail.value()){
                // Connect failure is forwarded with no bundle, as for the other devices.
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectFail.value();
                mHdrSender.sendMessage(vMsg);
            }else
            if(msg.what==Dalrevo_CardioCareBt15s.HandlerMessages.ConnectComplete.value()) {
                Log.e("tobren","btSlaveConnectSuccess");
                Bundle vBundle = new Bundle();
                // Connect success carries only the ECG factor.
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.ECG.value());
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectSuccess.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }
        }
    };

    /**
     * Written on the handler's thread and read in CountThread's loop; volatile makes the write
     * visible to that loop. Either oximeter's first reading sets it, and nothing here sets it back
     * to false, so once true, any later CountThread exits without closing anything.
     */
    volatile boolean alreadyReceiveFlag = false;
    boolean alreadycloseflag = false;
    /**
     * Translates HemOxi driver messages. Readings are not throttled and the driver is not closed
     * on data, so each reading is forwarded as it arrives.
     */
    private Handler mHdrDalrevo_Hemoxi = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what==Dalrevo_Hemoxi.HandlerMessages.ReceivedData.value()){
                // Setting the flag before forwarding tells the running CountThread to stop
                // waiting.
                alreadyReceiveFlag =true;
                int vSpO2 = msg.getData().getInt(Dalrevo_Hemoxi.Parameter.outIntSpO2.toString());
                int vHr = msg.getData().getInt(Dalrevo_Hemoxi.Parameter.outIntHr.toString());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                long sendtime = System.currentTimeMillis();
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                // The integer SpO2 is widened to a double because the receiving key is a double.
                vBundle.putDouble(CpHwCtrl_modify.Parameter.dataBoDoubleOxygen.toString(), vSpO2);
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataBoIntHeartRate.toString(), vHr);
                vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                // The epoch-millisecond fetch time is sent as well as the formatted date, so the
                // receiver gets the exact arrival time.
                vBundle.putLong(CpHwCtrl_modify.Parameter.dataBoLongFetchTime.toString(), sendtime);
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_Hemoxi.HandlerMessages.ConnectionLess.value()){
                // Resetting the shared stamp makes the next thermometer or ECG reading be accepted
                // at once, whatever its timing.
                lastrevstamp = -1;
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "HemOxi Care(BT)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.connectionless.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_Hemoxi.HandlerMessages.Opening.value()){
                // Opening becomes btSlaveConnecting with the BloodOxygen factor, brand and model.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "HemOxi Care(BT)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnecting.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_Hemoxi.HandlerMessages.ConnectFail.value()){
                // Connect failure is forwarded with no bundle.
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectFail.value();
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_Hemoxi.HandlerMessages.ConnectComplete.value()) {
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectSuccess.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
                // Each ConnectComplete starts a new watchdog thread, so repeated connects run
                // several at once, all reading the same flag.
                new CountThread().start();
            }
        }
    };

    // Closes the oximeter if no reading has arrived within an hour of connecting.
    public class CountThread extends Thread{
        /**
         * Holds the latest clock sample taken in the loop.
         */
        long connectedComplete = 0;
        /**
         * Taken when the thread object is constructed, that is, when ConnectComplete is handled,
         * not when run starts.
         */
        long startCountTime = System.currentTimeMillis();
        @Override
        public void run() {
            // Polls the clock without sleeping until a reading sets the flag or 1000*60*60 =
            // 3,600,000 ms (one hour) have passed since startCountTime.
            while(!alreadyReceiveFlag){
                connectedComplete = System.currentTimeMillis();
                if(connectedComplete > startCountTime+1000*60*60){
                    // Closes whatever driver mDalrevo_Hemoxi holds at that moment, from this
                    // thread rather than the handler's. If the device was reopened in the
                    // meantime, that is the newer driver.
                    mDalrevo_Hemoxi.Close();
                    break;
                }
            }
        }
    }

    /**
     * Translates Fingertip oximeter messages the same way as the HemOxi handler, with no throttle
     * and no close on data. Its disconnect does not reset lastrevstamp, and its connect success
     * starts no watchdog.
     */
    private Handler mHdrDalrevo_HemoxiFTSpO2 = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what==Dalrevo_HemoxiFTSpO2.HandlerMessages.ReceivedData.value()){
                // Shares the flag with the HemOxi handler, so a Fingertip reading also ends a
                // running HemOxi watchdog.
                alreadyReceiveFlag =true;
                // The values are read with the HemOxi driver's parameter key names.
                int vSpO2 = msg.getData().getInt(Dalrevo_Hemoxi.Parameter.outIntSpO2.toString());
                int vHr = msg.getData().getInt(Dalrevo_Hemoxi.Parameter.outIntHr.toString());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                long sendtime = System.currentTimeMillis();
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                // SpO2 is widened to a double for the dataBoDoubleOxygen key.
                vBundle.putDouble(CpHwCtrl_modify.Parameter.dataBoDoubleOxygen.toString(), vSpO2);
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataBoIntHeartRate.toString(), vHr);
                vBundle.putString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString(), df.format(new Date()));
                // The fetch time is sent in epoch milliseconds next to the formatted date.
                vBundle.putLong(CpHwCtrl_modify.Parameter.dataBoLongFetchTime.toString(), sendtime);
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.receivedData.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_HemoxiFTSpO2.HandlerMessages.ConnectionLess.value()){
                // Disconnect is forwarded with the Fingertip model string, which the receiver can
                // use to tell this oximeter from the HemOxi one.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "Fingertip Pulse(BT)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.connectionless.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_HemoxiFTSpO2.HandlerMessages.Opening.value()){
                // Opening becomes btSlaveConnecting with brand and model.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                vBundle.putString(CpHwCtrl_modify.Parameter.StringBrand.toString(), "dalreVo");
                vBundle.putString(CpHwCtrl_modify.Parameter.StringModel.toString(), "Fingertip Pulse(BT)");
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnecting.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_HemoxiFTSpO2.HandlerMessages.ConnectFail.value()){
                // Connect failure is forwarded with no bundle, like every other device.
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectFail.value();
                mHdrSender.sendMessage(vMsg);
            }else if(msg.what==Dalrevo_HemoxiFTSpO2.HandlerMessages.ConnectComplete.value()) {
                // Connect success sends only the factor. No CountThread is started for this
                // device.
                Bundle vBundle = new Bundle();
                vBundle.putInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString(), CpHwCtrl_modify.FactorTypes.BloodOxygen.value());
                Message vMsg = new Message();
                vMsg.what = CpHwCtrl_modify.HandlerMessages.btSlaveConnectSuccess.value();
                vMsg.setData(vBundle);
                mHdrSender.sendMessage(vMsg);
            }
        }
    };
}
