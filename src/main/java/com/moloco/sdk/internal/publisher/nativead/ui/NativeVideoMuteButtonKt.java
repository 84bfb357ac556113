/*
 * Returns a mute button factory for native video ads and must be called while composing. The work
 * runs between composer.w and composer.L, with trace start and end events around it when tracing
 * is in progress. The button gets the color scheme's color and localized mute and unmute labels.
 */
package com.moloco.sdk.internal.publisher.nativead.ui;

import ui.ColorScheme;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;

import com.moloco.sdk.StringResources;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastComposables;

import kotlin.jvm.functions.Function7;

public abstract class NativeVideoMuteButtonKt {
    public static final Function7 nativeVideoMuteButton(Composer composer, int changed) {
        composer.w(-1062465295);
        if (runtime.ComposeTracer.isTraceInProgress()) {
            runtime.ComposeTracer.traceEventStart(-1062465295, changed, -1, "com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton (NativeVideoMuteButton.kt:11)");
        }
        long color = ColorScheme.Companion.getColor();
        // Both labels are resolved through the composer that was passed in, which is why this
        // function takes a Composer and cannot run outside composition.
        Function7 muteButton = VastComposables.createMuteButton(0L, 0L, null, 0L, Alignment.Companion.m(), null, color, res.ResourceStrings.stringResource(StringResources.muteLabel, composer, 0), res.ResourceStrings.stringResource(StringResources.unmuteLabel, composer, 0), null, composer, 1597440, 559);
        if (runtime.ComposeTracer.isTraceInProgress()) {
            runtime.ComposeTracer.traceEventEnd();
        }
        composer.L();
        return muteButton;
    }
}
