/*
 * Abstract base that only declares an enum of four event groups.
 */
package com.cybeto.sdk.common;

public abstract class AbstractConfiguration {

    public enum EventsGroup { CLIENT_SERVICE, PUBLISHER_SESSION, REENGAGEMENT, REENGAGEMENT_EXTRAS }
}
