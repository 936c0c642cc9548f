/* Stand-in for the Velocity API (not served by Maven Central): the proxy is stopping. */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
