package com.zenbevio.unitysocial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link UnitySocial.Listener} that handles a generic message from the UI
 * ("eventName@jsonParams"). With hasParameters the method takes the parsed JSONObject.
 * A boolean result of true means the message was handled and is not passed on to Unity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgeHandler {
    String eventName();
    boolean hasParameters() default false;
}
