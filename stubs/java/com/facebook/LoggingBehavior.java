/* Stand-in for Facebook's SDK (not rebuilt here). */
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    INCLUDE_ACCESS_TOKENS,
    INCLUDE_RAW_RESPONSES,
    DEVELOPER_ERRORS
}
