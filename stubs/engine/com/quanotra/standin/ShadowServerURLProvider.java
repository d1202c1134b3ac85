/*
 * Stand-in for the native engine (libEML): ServerURLProvider. Server URLs point at this machine,
 * where Launch and tests start the stand-in servers. Settings (system properties):
 *   smartgps.server.<ServerType name>  full URL for one server type, e.g.
 *                                       smartgps.server.ResourcesServer=https://localhost:8443/res/
 *   smartgps.server                     base URL for the others (default https://localhost:8443);
 *                                       a type without its own setting gets <base>/<ServerType name>/
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.ServerURLProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServerURLProvider.class)
public class ShadowServerURLProvider
{
    @Implementation
    protected static String getServerURL(ServerURLProvider.ServerType serverType)
    {
        String url = System.getProperty("smartgps.server." + serverType.name());
        if (url == null)
        {
            String base = System.getProperty("smartgps.server", "https://localhost:8443");
            url = (base.endsWith("/") ? base : base + "/") + serverType.name() + "/";
        }
        return url;
    }
}
