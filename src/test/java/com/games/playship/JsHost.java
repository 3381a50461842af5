package com.games.playship;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.games.playship.modules.LoadAppLibModule;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The React Native host's part, for the tests and the start example: a ReactApplicationContext on the booted
 * MainApplication, every module its packages hand out, an activity resumed through onHostResume, and calls of
 * @ReactMethods by name as the bridge makes them.
 */
public abstract class JsHost {
    protected MainApplication app;
    protected ReactApplicationContext context;
    protected Map<String, NativeModule> modules = new LinkedHashMap<>();
    protected FragmentActivity activity;

    @Before
    public void startHost() {
        app = MainApplication.instance;
        // A process loads LoadAppLibModule once, after MainApplication.onCreate; Robolectric boots a new app per test.
        LoadAppLibModule.application = app;
        context = new ReactApplicationContext(app);
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
        }
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        context.onHostResume(activity);
    }

    /** Calls the module's @ReactMethod of that name, then lets the main thread run what it posted. */
    protected void call(String module, String method, Object... args) throws Exception {
        for (Method m : modules.get(module).getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(modules.get(module), args);
                idle();
                return;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** A call that takes a promise: waits (up to 5 s) for it to settle. */
    protected PromiseImpl js(String module, String method, Object... args) throws Exception {
        PromiseImpl promise = new PromiseImpl();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        call(module, method, withPromise);
        for (int i = 0; i < 500 && !promise.settled; i++) {
            Thread.sleep(10);
            idle();
        }
        return promise;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of each event sent to JS under that name. */
    protected List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, Object> event : context.emittedEvents) if (event.getKey().equals(name)) data.add(event.getValue());
        return data;
    }
}
