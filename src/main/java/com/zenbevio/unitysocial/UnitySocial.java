/*
 * Abstract contract for the social SDK, plus the factory that picks its implementation.
 * createInstance first initializes the SDK with the application context, then loads a concrete
 * subclass by name and builds it with its no-argument constructor. An initializer
 * RuntimeException, or any of the three checked reflection failures, yields an
 * UnsupportedUnitySocial instead. The short overloads fill in defaults and delegate to their
 * abstract full forms: null push options, the "UnitySocialUI" location and an empty entry-point
 * type.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.os.Bundle;

import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.internal.annotations.Keep;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.util.Map;

@Keep
public abstract class UnitySocial {
    /**
     * When the initializer fails, this returns before any class is loaded. Each return path gives
     * a non-null object, either the reflectively built instance or an UnsupportedUnitySocial.
     */
    public static UnitySocial createInstance(Activity activity) {
        try{
            SdkInitializer.initialize(activity.getApplicationContext());
        } catch (RuntimeException e) {
            Logger.warn("Something went wrong. Disabling HeyPlay.");
            return new UnsupportedUnitySocial();
        }

        UnitySocial implementation;
        try {
            // For the cast to succeed, the loaded class must extend UnitySocial and have an
            // accessible no-argument constructor.
            Class<?> clazz = Class.forName("com.zenbevio.unitysocial.h");
            implementation = (UnitySocial) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            Logger.error("Can't find UnitySocial implementation :(");
            implementation = new UnsupportedUnitySocial();
        } catch (InstantiationException e) {
            Logger.error("Can't instantiate UnitySocial implementation :(");
            implementation = new UnsupportedUnitySocial();
        } catch (IllegalAccessException e) {
            Logger.error("Can't access UnitySocial implementation :(");
            implementation = new UnsupportedUnitySocial();
        }
        return implementation;
    }

    public abstract Listener getListener();
    public abstract void setListener(Listener listener);

    public abstract boolean isReady();
    public abstract boolean isSupported();
    
    public abstract String getManifestServer();
    public abstract void setManifestServer(String manifestServer);

    /**
     * Concrete with an empty body, so subclasses override only the callbacks they need.
     * initialized reports whether the SDK is supported.
     */
    @Keep
    public static class Listener {
        public void initialized(boolean isSupported) {}
    }

    public void initialize(Activity activity, String clientId) {
        this.initialize(activity, clientId, null);
    }

    public abstract void initialize(Activity activity, String clientId,
                                    PushNotificationOptions pushOptions);

    public void attachToWindow() {
        this.attachToWindow("UnitySocialUI");
    }
    public abstract void attachToWindow(String uiLocation);

    public void entryPointClicked() {
        this.entryPointClicked("");
    }

    public abstract void entryPointClicked(String type);
    public abstract void startSession();

    public abstract void endSession(Bundle data);
    public abstract void addTags(String[] tags);
    public abstract void removeTags(String[] tags);
    public abstract void setFlags(String[] flags);
    public abstract void enableEntryPointUpdates(int imageSizeInPixels);
    public abstract void disableEntryPointUpdates();
    public abstract Map<String, Object> getEntryPointState();
    public abstract void setEntryPointState(Map<String, Object> state);
    public abstract void setGameState(String data);
    public abstract void showNotifications();
    public abstract void hideNotifications();
    public abstract void setColorTheme(Bundle data);
}
