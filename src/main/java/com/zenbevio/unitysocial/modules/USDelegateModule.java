/*
 * Routes messages from JavaScript to the host's UnitySocial listener. At construction it scans the
 * listener's class hierarchy by reflection for methods marked with BridgeHandler and maps each
 * event name to its method, so the map reflects the listener present at that moment.
 * unitySendMessage runs on React's UI queue thread: a generic message "event@params" goes to the
 * matching handler, and unless that handler returns true the message is also forwarded to the
 * listener's own unitySendMessage(String, String).
 */
package com.zenbevio.unitysocial.modules;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenbevio.thirdparty.javax.annotation.Nullable;
import com.zenbevio.unitysocial.BridgeHandler;
import com.zenbevio.unitysocial.UnitySocial;
import com.zenbevio.unitysocial.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class USDelegateModule extends ReactContextBaseJavaModule {
    /**
     * methodName value that marks data as "event@params" for handler lookup.
     */
    private static final String GENERIC_MESSAGE = "UnitySocialReceivedGenericMessage";

    /**
     * Built once and wrapped unmodifiable, so every module instance returns the same constant map.
     */
    private static final Map<String, Object> kModuleConstants;

    static {
        Map<String, Object> constants = new HashMap<>();
        constants.put("sdkSupportsGenericMessages", true);
        constants.put("sdkHasTagsFix", true);
        kModuleConstants = Collections.unmodifiableMap(constants);
    }

    private UnitySocial mUnitySocial;
    /**
     * Event name to handler. The scan goes from subclass up to superclass, so when both declare a
     * handler for the same name, the superclass entry overwrites the subclass one.
     */
    private Map<String, HandlerMethod> mListenerHandlerMethods = new HashMap<>();

    public USDelegateModule(ReactApplicationContext reactContext, UnitySocial unitySocial) {
        super(reactContext);
        mUnitySocial  = unitySocial;
        registerHandlerMethodsFromListener();
    }

    /**
     * Walks from the listener's concrete class up to, but excluding, Object; getDeclaredMethods
     * includes non-public methods. A handler flagged hasParameters is skipped unless its first
     * parameter type is JSONObject.
     */
    private void registerHandlerMethodsFromListener() {
        mListenerHandlerMethods.clear();
        if (!hasListener()) {
            return;
        }

        Class unitySocialListenerCls = mUnitySocial.getListener().getClass();
        while (unitySocialListenerCls != Object.class) {
            for (Method method : unitySocialListenerCls.getDeclaredMethods()) {
                if (method.isAnnotationPresent(BridgeHandler.class)) {
                    BridgeHandler bridgeHandlerAnnot = method.getAnnotation(BridgeHandler.class);
                    if (bridgeHandlerAnnot.hasParameters()) {
                        Class<?>[] parameters = method.getParameterTypes();
                        if (parameters.length < 1 || parameters[0] != JSONObject.class) {
                            Logger.warn("Bridge handler has parameters set but it's not a String. Not Registering.");
                            continue;
                        }
                    }
                    // Lets private or package-private handlers be invoked later.
                    method.setAccessible(true);
                    mListenerHandlerMethods.put(bridgeHandlerAnnot.eventName(), new HandlerMethod(method, bridgeHandlerAnnot.hasParameters()));
                    Logger.info("Adding %s to handle %s", method, bridgeHandlerAnnot.eventName());
                }
            }
            unitySocialListenerCls = unitySocialListenerCls.getSuperclass();
        }

    }

    @Override
    public String getName() {
        return "USDelegateManager";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return kModuleConstants;
    }

    /**
     * Requires both the UnitySocial instance and its listener to be non-null.
     */
    private boolean hasListener() {
        return mUnitySocial != null && mUnitySocial.getListener() != null;
    }

    /**
     * Without a listener the runnable is dropped, not queued for later.
     */
    private void runWithListener(Runnable runnable) {
        if (!hasListener()) {
            return;
        }
        getReactApplicationContext().runOnUiQueueThread(runnable);
    }

    /**
     * Sends the local broadcast "executeRunAfterInit" within the app process, only when a
     * UnitySocial instance was supplied.
     */
    @ReactMethod
    public void onInitialized() {
        if (mUnitySocial != null) {
            Intent runAfterInit = new Intent("executeRunAfterInit");
            LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext())
                    .sendBroadcast(runAfterInit);
        }
    }

    @ReactMethod
    public void unitySendMessage(final String methodName, final String data) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                boolean handled = false;
                UnitySocial.Listener listener = mUnitySocial.getListener();
                if (GENERIC_MESSAGE.equals(methodName)) {
                    String event = null;
                    // Splits at the first "@": "score@{\"v\":3}" gives event "score" and params
                    // "{\"v\":3}". With no "@" the event stays null and the lookup is made with
                    // null.
                    int sepIdx = data.indexOf("@");
                    if (sepIdx >= 0) {
                        event = data.substring(0, sepIdx);
                    }

                    if (mListenerHandlerMethods.containsKey(event)) {
                        HandlerMethod handlerMethodHolder = mListenerHandlerMethods.get(event);
                        Object returnVal = null;
                        try {
                            if (handlerMethodHolder.hasParameters) {
                                // Everything after the first "@" is the JSON text, so any later
                                // "@" stays inside the params.
                                String params = data.substring(sepIdx + 1, data.length());
                                JSONObject jsonParams = new JSONObject(params);
                                returnVal = handlerMethodHolder.method.invoke(listener, jsonParams);
                            } else {
                                returnVal = handlerMethodHolder.method.invoke(listener);
                            }

                            // Check if the method returned a boolean
                            Class<?> returnType = handlerMethodHolder.method.getReturnType();
                            // Only a boolean return can mark the message handled; void handlers,
                            // other return types and any caught exception leave handled false, so
                            // the message is also forwarded.
                            if (Boolean.class.equals(returnType) || boolean.class.equals(returnType)) {
                                handled = (Boolean) returnVal;
                            }

                        } catch (IllegalAccessException e) {
                            Logger.error("Error accessing bridge handler - %s", e.getMessage());
                        } catch (InvocationTargetException e) {
                            Logger.error("Error invoking bridge handler - %s", e.getMessage());
                        } catch (JSONException e) {
                            Logger.warn("Failed to parse parameters. - %s", e.getMessage());
                        }
                    }
                }

                if (!handled) {
                    try {
                        // getDeclaredMethod looks only at the listener's concrete class, not its
                        // superclasses; if the method is absent the error is logged and the
                        // message goes nowhere.
                        Method unitySendMethod = listener.getClass().getDeclaredMethod("unitySendMessage", String.class, String.class);
                        unitySendMethod.setAccessible(true);
                        unitySendMethod.invoke(listener, methodName, data);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        Logger.error("Error forwarding %s to the listener - %s", methodName, e);
                    }
                }
            }
        });
    }

    /**
     * Pairs a handler with whether it takes a JSONObject argument, as recorded by the scan.
     */
    private static class HandlerMethod {
        public Method method;
        public boolean hasParameters;

        public HandlerMethod(Method method, boolean hasParameters) {
            this.method = method;
            this.hasParameters = hasParameters;
        }
    }
}
