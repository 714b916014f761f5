/*
 * Gives read access to the flight plan's GL objects: lists of POIs, way points, lines and
 * information objects, indexed lookups and reverse index searches for way points and lines, a way
 * point's neighbors, and the drone.
 */
package com.renrinix.freeflight3.flightplan;

import java.util.List;

public interface IFlightPlanObjectsAccessor
{
	List<GLPoi> getPois();
	List<GLWayPoint> getWayPoints();
	List<GLWayPointsLine> getWayPointsLines();
	List<GLInformationObject> getInformationObjects();

	int getNbWayPoints();

	GLWayPoint getPrevWayPoint(int wbIndex);
	GLWayPoint getNextWayPoint(int wbIndex);
	GLWayPoint getWayPoint(int nIndex);
	int findWayPointIndex(GLWayPoint glWayPoint);

	int getNbLines();
	GLWayPointsLine getLine(int index);
	int findLineIndex(GLWayPointsLine glWayPointsLine);

	GLDrone getDrone();
}
