/*
 * Builds adapter errors in the "GMA" domain. The constructors pass a code, an optional message and
 * format parameters to ScarBaseError. The static helpers choose the code and the parameter list
 * for each case: not loaded, unsupported, load, show, signals and no ad.
 */
package com.unity3d.scar.adapter.common;

import placement.AdInfo;

public class ScarAdError extends ScarBaseError {
    @Override
    public String getDomain(){
        return "GMA";
    }

    /**
     * The message is null here, so only the code and the parameters reach the base class.
     */
    public ScarAdError(AdErrorCode errorCode, Object... params){
        super(errorCode, null, params);
    }

    public ScarAdError(AdErrorCode errorCode, String errorMessage, Object... params){
        super(errorCode, errorMessage, params);
    }

    //Simple specific error options
    public static ScarAdError adNotLoadedError(AdInfo adInfo) {
        // Example: placement "p1" gives "Cannot show ad that is not loaded for placement p1". That
        // text is also the last parameter, after the placement id and the query id.
        String errorMessage = String.format("Cannot show ad that is not loaded for placement %s", adInfo.getPlacementId());
        return new ScarAdError(AdErrorCode.AD_NOT_LOADED_ERROR, errorMessage,adInfo.getPlacementId(),adInfo.getQueryId(),errorMessage);
    }

    public static ScarAdError unsupportedError(String errorMessage){
        // Unlike the other helpers, this one passes no parameters.
        return new ScarAdError(AdErrorCode.SCAR_UNSUPPORTED, errorMessage);
    }

    public static ScarAdError loadError(AdInfo adInfo, String errorMessage) {
        return new ScarAdError(AdErrorCode.INTERNAL_LOAD_ERROR, errorMessage, adInfo.getPlacementId(), adInfo.getQueryId(), errorMessage);
    }

    public static ScarAdError showError(AdInfo adInfo, String errorMessage) {
        return new ScarAdError(AdErrorCode.INTERNAL_SHOW_ERROR, errorMessage, adInfo.getPlacementId(), adInfo.getQueryId(), errorMessage);
    }

    public static ScarAdError signalsError(String errorMessage) {
        // The message is used both as the message and as the only parameter.
        return new ScarAdError(AdErrorCode.INTERNAL_SIGNALS_ERROR,errorMessage, errorMessage);
    }

    public static ScarAdError noAdError(String publisherId, String placementId, String errorMessage) {
        // The parameters run publisher id, placement id, then message, which differs from the
        // placement and query order used by the load and show helpers.
        return new ScarAdError(AdErrorCode.NO_AD_ERROR,errorMessage, publisherId,placementId, errorMessage);
    }
}
