/*
 * Part of the navigation engine's stand-in: starts the engine's parts anew when the engine
 * loads its map data (generated: each part's reset).
 */
package standin;

class Engine {
	static void reset() {
		Device.reset();
		MapRoads.reset();
		MapScreen.reset();
		Navigation.reset();
		NavigationDialogs.reset();
		Search.reset();
		TravelBook.reset();
		TravelBookBranches.reset();
		UserPlaces.reset();
	}
}
