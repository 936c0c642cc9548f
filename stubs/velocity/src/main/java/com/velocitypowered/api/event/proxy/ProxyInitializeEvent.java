/* Stand-in for the Velocity API (not served by Maven Central): the proxy has started. */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
