/*
 * Exposes the SMS Retriever to JavaScript. getHash resolves with the strings that
 * AppSignatureHelper produces. getOtp starts a retriever session, and its promise settles when
 * listening starts or fails, not when a message arrives. Incoming messages reach the broadcast
 * receiver instead, which the module registers on the current activity and then removes or
 * registers again as the host pauses, is destroyed or resumes. The isReceiverRegistered flag is
 * shared state that stops unregistration from running when no registration succeeded.
 */
package com.games.playship.modules;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.games.playship.helper.AppSignatureHelper;
import com.games.playship.receiver.RNSmsRetrieverBroadcastReceiver;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class SmsRetrieverModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final static String TAG = "SmsRetrieverModule";

    private ReactApplicationContext reactApplicationContext;
    private BroadcastReceiver mReceiver;

    /**
     * Set only after registerReceiver succeeds and cleared only after unregisterReceiver succeeds;
     * a pause or destroy that comes before any registration returns early because of it.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Holds only the latest getOtp promise.
     */
    Promise verifyDeviceCallback = null;

    public SmsRetrieverModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactApplicationContext = reactContext;
        // A single receiver instance is kept for the module's life and reused on every register
        // and unregister, so unregistration targets the same object that was registered.
        this.mReceiver = new RNSmsRetrieverBroadcastReceiver(reactApplicationContext);

        this.reactApplicationContext.addLifecycleEventListener(this);

        // At construction there may be no current activity yet; registration then does nothing and
        // waits for onHostResume.
        registerReceiverIfNecessary(mReceiver);
        Log.d("MORGAN ---","Instantiating SmsRetrieverModule");
    }

    @ReactMethod
    private void getHash(Promise promise) {
        try {
            // Any exception while collecting the signatures, including one thrown inside the
            // helper, rejects the promise instead of escaping to the bridge.
            ArrayList<String> hashSet = new AppSignatureHelper(this.reactApplicationContext).getAppSignatures();
            WritableArray hashArray = Arguments.createArray();
            for (String hash : hashSet) {
                Log.d("MORGAN ---","Hash = " + hash);
                hashArray.pushString(hash);
            }
            promise.resolve(hashArray);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    private void getOtp(Promise promise) {

        // Replaces any earlier stored promise, but each task listener below still settles the
        // promise it captured.
        verifyDeviceCallback = promise;

        // Opens a listening window in Play services; the SMS itself arrives later as a broadcast
        // to the receiver, not through this task.
        Task<Void> task = SmsRetriever.getClient(this.reactApplicationContext).startSmsRetriever();

        System.out.println("MORGAN: ---- " + task);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.e(TAG, "Started SMS Listner");
                // Resolves with true to report only that the retriever started; the message text
                // is emitted as a JS event by the receiver.
                promise.resolve(true);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                promise.reject(e);
            }
        });
    }

    private void registerReceiverIfNecessary(BroadcastReceiver receiver) {
        Log.d("MORGAN ---","Registering SMS Broadcast receiver ..");
        // Registration needs an activity; without one the flag stays false and the call has no
        // effect.
        if (this.getCurrentActivity() == null) {
            return;
        }

        try {
            // The filter accepts only SMS_RETRIEVED_ACTION, and SEND_PERMISSION limits delivery to
            // senders that hold that permission.
            this.getCurrentActivity().registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);
            Log.d(TAG, "Receiver Registered");
            this.isReceiverRegistered = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        // These guards make repeated calls harmless: a pause followed by a destroy unregisters
        // once, and the second call stops at the flag check.
        if (!this.isReceiverRegistered || this.getCurrentActivity() == null || receiver == null) {
            return;
        }

        try {
            this.getCurrentActivity().unregisterReceiver(receiver);
            Log.d(TAG, "Receiver Unregistered");
            this.isReceiverRegistered = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onHostDestroy() {
        this.unregisterReceiver(this.mReceiver);
    }

    @Override
    public void onHostPause() {
        // While the host is paused, no receiver is registered here, so retriever broadcasts sent
        // in that time never reach this module.
        this.unregisterReceiver(this.mReceiver);
    }

    @Override
    public void onHostResume() {
        // Registers again after a pause, or for the first time when construction found no
        // activity.
        this.registerReceiverIfNecessary(this.mReceiver);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void addListener(String type) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
