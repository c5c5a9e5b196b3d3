/*
 * Stand-in for Facebook Audience Network (not rebuilt here): an ad object, handed back to the listeners.
 */
package com.facebook.ads;

public interface Ad {
}
