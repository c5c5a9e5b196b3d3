/* Stand-in for Facebook's share SDK (not rebuilt here). */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
