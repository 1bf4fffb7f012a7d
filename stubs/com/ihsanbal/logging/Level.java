/*
 * Stand-in for the LoggingInterceptor library's Level (served only outside the registries here).
 */
package com.ihsanbal.logging;

public enum Level {
    BASIC
}
