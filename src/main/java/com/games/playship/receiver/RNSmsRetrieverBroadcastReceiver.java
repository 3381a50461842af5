/*
 * Receives SMS Retriever broadcasts and sends each retrieved message to JavaScript as the
 * com.RNSmsRetriever:otpReceived event, with the text in a message field. Only
 * SMS_RETRIEVED_ACTION intents are handled, and their status decides between emitting the message
 * and logging a timeout. Emitting needs the React context given to the second constructor.
 */
package com.games.playship.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class RNSmsRetrieverBroadcastReceiver extends BroadcastReceiver {

    private static final String EVENT = "com.RNSmsRetriever:otpReceived";

    private ReactApplicationContext reactApplicationContext;

    /**
     * With this constructor the context stays null, so receiveMessage returns without emitting
     * anything.
     */
    public RNSmsRetrieverBroadcastReceiver() {
        super();
    }

    public RNSmsRetrieverBroadcastReceiver(ReactApplicationContext reactContext) {
        super();
        this.reactApplicationContext = reactContext;
    }

    private void receiveMessage(String message) {
        Log.d("MORGAN: --- ", "Receicved message");

        // When this guard or the next one returns, the message is dropped; nothing is queued for a
        // later JS instance.
        if (this.reactApplicationContext == null) {
            return;
        }

        if (!this.reactApplicationContext.hasActiveReactInstance()) {
            // Check if react instance is alive
            return;
        }

        WritableNativeMap payload = new WritableNativeMap();
        payload.putString("message", message);
        this.reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT,payload);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MORGAN: --- ", "Receicved message -- Intent Action = " + intent.getAction());
        System.out.println(intent.getAction());
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle data = intent.getExtras();

            // Reads the Status attached to the broadcast; its code picks the branch below.
            Status status = (Status) data.get(SmsRetriever.EXTRA_STATUS);
            Log.d("MORGAN: ---","MESSAGE RECEIVED = " + status.getStatusCode());

            // Status codes other than SUCCESS and TIMEOUT are ignored.
            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // The full SMS text is forwarded as it is; no code is extracted here.
                    String message = (String) data.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d("MORGAN: ---","Retrieved the following message");
                    this.receiveMessage(message);
                    break;
                // A timeout ends that retriever session without an event, so JavaScript learns
                // nothing of it.
                case CommonStatusCodes.TIMEOUT:
                    Log.d("MORGAN: ---", "Timedout trying to get message ...");
                    break;
            }
        }
    }

}
