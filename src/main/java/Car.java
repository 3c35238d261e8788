final class Car {
	int lap;
	int segment;
	int lane;
	int gear;
	int speed;
	int topSpeed;
	boolean crashed;
	boolean airborne;
	int slide;
	int collisions;
	boolean active;
	int offset;

	void rev(int delta) {
	}
	void setGear(int gear) {
	}
	void placeAt(int lap, int segment, int lane, int ahead) {
	}
	void advance(int distance) {
	}
	void resetState() {
	}
}
