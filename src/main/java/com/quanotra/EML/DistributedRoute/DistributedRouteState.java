package com.quanotra.EML.DistributedRoute;

/**
 * Distributed routing state values.
 */
public enum DistributedRouteState {
	/**
     * Inactive distributed routing is not participating.
     */
    DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING,
    /**
     * Distributed Routing is participating but no route is being distributed.
     */
    DISTRIBUTED_ROUTE_STATE_INACTIVE,
    /**
     * Distributed Routing is participating and a route is being distributed.
     */
    DISTRIBUTED_ROUTE_STATE_ACTIVE,

}
