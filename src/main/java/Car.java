/**
 * A car of the race: the player's, a rival, the ghost or a traffic car. It is part of the plain
 * stand-in for the missing race simulation (see Race): a car sits in a lane of a track segment and
 * moves along the segments.
 */
final class Car {
	// Lap number, 1 on the first lap
	int lap;
	// Track segment, an index into GameState.trackFlags
	int segment;
	// Lane 0..Race.lanes - 1
	int lane;
	// -1 rolling start, 0 waiting at the grid, 1..6 driving
	int gear;
	// Speed in the unit of topSpeed; 0 is stopped
	int speed;
	int topSpeed;
	boolean crashed;
	boolean airborne;
	// Sideways offset left from a lane change, in 1/1024 of a lane; it eases back to 0
	int slide;
	int collisions;
	boolean active;
	// Distance into the current segment, 0..Race.segment - 1
	int offset;

	// Revs the engine while a start key is held in the countdown; the launch gear reads it.
	void rev(int delta) {
		GameState.launchRev += delta;
		if (GameState.launchRev > 2048) {
			GameState.launchRev = 2048;
		}
	}

	// Puts the car in a gear; the player's camera then blends to the gear's setting.
	void setGear(int gear) {
		this.gear = gear;
		if (this == GameState.playerCar) {
			GameState.cameraBlend = 6144;
		}
	}

	// Places the car at the start of a segment of a lap, in a lane, then moves it ahead.
	void placeAt(int lap, int segment, int lane, int ahead) {
		this.lap = lap;
		this.segment = segment;
		this.lane = lane;
		offset = 0;
		advance(ahead);
	}

	// Moves the car forward; passing the last segment starts the next lap.
	void advance(int distance) {
		offset += distance;
		while (offset >= Race.segment) {
			offset -= Race.segment;
			if (++segment >= GameState.trackFlags.length) {
				segment = 0;
				lap++;
			}
		}
	}

	// Resets a rival's driving: it drives in its lane again, and its top speed climbs back.
	void resetState() {
		crashed = false;
		airborne = false;
		slide = 0;
		gear = 1;
	}

	// Distance driven since the start of lap 0, in track units
	int progress() {
		return (lap * GameState.trackFlags.length + segment) * Race.segment + offset;
	}
}
