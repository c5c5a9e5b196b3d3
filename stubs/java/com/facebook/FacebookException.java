/* Stand-in for Facebook's SDK (not rebuilt here). */
package com.facebook;

public class FacebookException extends RuntimeException {
}
