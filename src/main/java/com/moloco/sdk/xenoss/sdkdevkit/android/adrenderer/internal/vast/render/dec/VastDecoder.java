/*
 * Defines the contract for a VAST ad player. It joins the companion renderer, renderable, renderer
 * and UI component roles, and adds access to the parsed VAST model and the video URL plus a
 * release hook.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.VastModel;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.VastUiComponent;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastRenderable;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastRenderer;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.VastCompanionRenderer;

public interface VastDecoder extends VastCompanionRenderer, VastRenderable, VastRenderer, VastUiComponent {
    VastModel getVastModel();

    String getVideoUrl();

    void release();
}
