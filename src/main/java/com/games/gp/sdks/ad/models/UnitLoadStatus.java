/*
 * Values for a PushItem's mLoadStatus, shown in its toString.
 */
package com.games.gp.sdks.ad.models;

public enum UnitLoadStatus {
    LOADING, TIMEOUT, SUCCESS, FAILED
}
