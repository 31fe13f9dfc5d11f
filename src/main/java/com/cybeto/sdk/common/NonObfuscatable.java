/*
 * Empty marker interface that adds no methods or behaviour.
 */
package com.cybeto.sdk.common;

public interface NonObfuscatable {
}
