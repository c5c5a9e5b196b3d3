/*
 * Reports a success flag together with the ad unit it concerns.
 */
package com.games.gp.sdks;

import com.games.gp.sdks.ad.models.PushItem;

public interface OnResultListener {
    void OnResult(boolean result, PushItem item);
}
