/*
 * Stand-in for the reporting platform's schema type LocationType: the base type of the places a report or an output lives (UriLocation, AttachmentLocation).
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class LocationType {
}
