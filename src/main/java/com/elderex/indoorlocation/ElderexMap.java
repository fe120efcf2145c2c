package com.elderex.indoorlocation;

import java.util.List;

/**
 * A map with its beacons, zones and two geographic anchors, top left and bottom right. getZoneByID
 * and getZoneByName return one zone, while getZonesByTag can return several zones that share a
 * tag.
 */
public interface ElderexMap {
    // Returns the proximity UUID of the map
    String proximityUUID();

    // Returns the size of the map expressed in width and height.
    ElderexSize size();

    // Returns all beacons deployed on the map.
    List<ElderexBeacon> beacons();

    // Returns all the zones of the map.
    List<ElderexZone> zones();

    // Gets the zone that corresponds to the ID
    ElderexZone getZoneByID(int id);

    // Gets the zone that corresponds to the name
    ElderexZone getZoneByName(String name);

    // Get all the zones that are decorated with the same tag
    List<ElderexZone> getZonesByTag(String tag);

    // Returns the closest navigable point from the position given in parameters.
    ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint position);

    // Returns the geographical coordinates of the top left anchor of the map.
    ElderexCoordinates2D topLeftAnchorCoordinates();

    // Returns the geographical coordinates of the bottom right anchor of the map.
    ElderexCoordinates2D bottomRightAnchorCoordinates();

    // Returns the url of the map image.
    String imageUrl();

    // Returns a path between 2 points on the map.
    List<ElderexPoint> path(ElderexPoint from, ElderexPoint to);
}
