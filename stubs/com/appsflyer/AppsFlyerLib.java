// Stand-in for AppsFlyer SDK: keeps the install's UID, reports first launch, logs and records events.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final String PREFS = "appsflyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private AppsFlyerConversionListener listener;

    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Every event logged so far in this process, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The dev key and context are ignored; nothing is checked or registered.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    /**
     * Reports no real attribution: the listener is called synchronously on each start with only
     * is_first_launch, read from a local flag.
     */
    public void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean first = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Log.i(TAG, "start: uid=" + getAppsFlyerUID(context) + " first launch=" + first);
        if (listener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("is_first_launch", String.valueOf(first));
            listener.onConversionDataSuccess(data);
        }
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /**
     * Sends nothing anywhere; the event is only logged and kept in memory.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? new HashMap<>() : new HashMap<>(eventValues);
        Log.i(TAG, "logEvent: " + eventName + " " + values);
        events.add(new Event(eventName, Collections.unmodifiableMap(values)));
    }
}
