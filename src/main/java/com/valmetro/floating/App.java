package com.valmetro.floating;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class App {

    public interface EventListener {
        void onEvent(Map<String, Object> data);
    }

    private static final App instance = new App();

    private final Map<String, EventListener> listeners = new ConcurrentHashMap<>();
    private volatile FloatingWindowService floatingWindowService;

    public static App getInstance() {
        return instance;
    }

    public void on(String name, EventListener listener) {
        listeners.put(name, listener);
    }

    public void off(String name) {
        listeners.remove(name);
    }

    public void emit(String name, Map<String, Object> data) {
        EventListener listener = listeners.get(name);
        if (listener != null) {
            listener.onEvent(data);
        }
    }

    public FloatingWindowService getFloatingWindowService() {
        return floatingWindowService;
    }

    void setFloatingWindowService(FloatingWindowService service) {
        floatingWindowService = service;
    }
}
