/*
 * A serializable record of one predicted vehicle, holding route id and name, trip and direction,
 * with its vehicle type read from the agency. The agency is transient, so only agencyName survives
 * serialization.
 */
package com.brarenor.quickmuni;

import java.io.Serializable;

    class ArrivingVehicle implements Serializable {
		private static final long serialVersionUID = -4452941932402710282L;
		public final String route_id, route_name, trip, destination;
		public transient Agency agency;
		public VehType bus_or_train;
		public final String agencyName;
		public ArrivingVehicle(Agency _agency, String _route, String _route_name, String _trip, String _dest) {
			route_id = _route;
			route_name = _route_name;
			trip = _trip;
			destination = _dest;
			agency = _agency;
			bus_or_train = _agency.getVehType(route_id);
			agencyName = (agency == null) ? null : agency.getName();
		}
	};
