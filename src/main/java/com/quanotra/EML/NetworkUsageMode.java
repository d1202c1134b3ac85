/*
 * Three levels of network use: none, low and normal.
 */
package com.quanotra.EML;

public enum NetworkUsageMode
{
    NETWORK_USAGE_MODE_NONE,
    NETWORK_USAGE_MODE_LOW,
    NETWORK_USAGE_MODE_NORMAL,
};
