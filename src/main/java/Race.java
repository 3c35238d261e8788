import javax.microedition.lcdui.Graphics;

/**
 * PLAIN STAND-IN for the missing race renderer and simulation. The code that the race states call
 * for the track, the car motion, the rivals, the ghost, the traffic, the collisions, the road
 * drawing and the HUD is not part of the source; this small stand-in lets the race states run:
 * a track of segments, cars in three lanes, the player's car driven by the keys (up, 2, fire or 5
 * accelerate, down or 8 brakes, left/right or 4/6 change lane), rivals, a ghost and traffic that
 * move on their own, pickups on the road, a crash when the player runs into a car in its lane, and
 * a plain road with boxes for cars. ClipHelper, NumberFormatter, Display and GameState call it.
 */
final class Race {
	// Track units per segment (a placement of 9216 is nine segments)
	static final int segment = 1024;
	static final int lanes = 3;
	static final int segments = 32;
	// A car is this long: a car in the player's lane closer than this ahead is hit
	static final int carLength = 640;
	// Track units a second per unit of Car.speed
	static final int units = 20;
	// Player speed changes a second, on the 4096 = top speed scale
	static final int accel = 1400;
	static final int brake = 4096;
	static final int drag = 512;
	static final int trafficSpeed = 80;

	// Curve of every fourth segment of each track, -3 (left) .. 3 (right)
	static final byte[][] curves = {{0, 1, 2, 0, -2, -1, 0, 1}, {0, -2, -3, 0, 2, 3, 1, 0}, {1, 2, 0, -1, -3, 0, 2, 0},
			{0, 3, 1, -2, 0, 2, -3, 0}, {-1, 0, 2, 3, 0, -2, -1, 1}};
	static final int[] skyColors = {0x6FA8DC, 0xF4B183, 0x8EA9C1, 0x2F3F6F, 0xA9D18E};
	// Opponents' top speeds, and where they start: lane and distance ahead of the player
	static final int[] racerTops = {184, 176, 168, 160, 150};
	static final int[][] grid = {{0, 512}, {2, 1024}, {0, 1536}, {2, 2048}, {0, 2560}};
	// Traffic: segment and lane
	static final int[][] trafficPlaces = {{4, 1}, {8, 0}, {12, 2}, {17, 1}, {22, 0}, {27, 2}};

	static int track;
	static Car[] racers;
	static int[] racerTop;
	static Car[] traffic;
	// Last distance from the player to each traffic car and racer, to notice a pass
	static int[] trafficGap;
	static int[] racerGap;
	// Pickups taken on this lap, per segment
	static boolean[] taken;
	static int lastLap;
	// Ghost pace in track units a second
	static int ghostPace;
	static boolean ranked;
	// The pop-up of Calculator.showBonus: its code and points
	static int popupCode = -1;
	static int popupPoints;
	// The waiting car's bob in the tutorial, in pixels
	static int bob;

	// A table of rows x cols all set to value
	static int[][] fill(int rows, int cols, int value) {
		int[][] t = new int[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				t[r][c] = value;
			}
		}
		return t;
	}

	// The stage table of every track (the tracks share their stages)
	static int[][][] perTrack(int[][] stages) {
		return new int[][][] {stages, stages, stages, stages, stages};
	}

	// Builds the track: curves, pickups (bits 0-1 lane + 1, bits 2-3 kind: 0 plain, 1 boost,
	// 2 double score), a bridge where a car cannot be put back (top nibble 8).
	static void build(int track) {
		Race.track = track;
		int[] flags = new int[segments];
		for (int s = 0; s < segments; s++) {
			flags[s] = (curves[track][s >> 2] & 0xF) << 8;
			if ((s & 3) == 2) {
				int kind = s == 10 ? 1 : s == 26 ? 2 : 0;
				flags[s] |= ((s >> 2) + track) % lanes + 1 | kind << 2;
			}
			if (s == 20 || s == 21) {
				flags[s] |= 0x8000;
			}
		}
		GameState.trackFlags = flags;
		taken = new boolean[segments];
		racers = new Car[racerTops.length];
		racerTop = new int[racers.length];
		racerGap = new int[racers.length];
		for (int k = 0; k < racers.length; k++) {
			racers[k] = new Car();
		}
		traffic = new Car[trafficPlaces.length];
		trafficGap = new int[traffic.length];
		for (int k = 0; k < traffic.length; k++) {
			traffic[k] = new Car();
		}
		GameState.playerCar = new Car();
		GameState.rivalCar = racers[0];
		GameState.ghostCar = new Car();
		GameState.skyColor = skyColors[track];
	}

	// Puts every car and counter back at the start of the race.
	static void start() {
		int type = GameState.raceType;
		Car p = GameState.playerCar;
		p.placeAt(1, 0, 1, 0);
		p.gear = 0;
		p.speed = 0;
		p.topSpeed = type == 5 ? 350 : 200;
		p.crashed = false;
		p.airborne = false;
		p.slide = 0;
		GameState.startSegment = 0;
		lastLap = 1;
		// Lap races have opponents: a field of five, or one fast rival in type 5.
		int count = GameState.testDrive ? 0 : type == 0 || type == 4 ? racers.length : type == 5 ? 1 : 0;
		for (int k = 0; k < racers.length; k++) {
			Car r = racers[k];
			r.active = k < count;
			r.placeAt(1, 0, grid[k][0], grid[k][1]);
			r.topSpeed = racerTop[k] = type == 5 ? 330 : racerTops[k];
			r.speed = 0;
			r.resetState();
			racerGap[k] = grid[k][1];
		}
		// The ghost shows the pace of the goal: the best time in type 3, the distance in type 2.
		Car ghost = GameState.ghostCar;
		ghost.active = !GameState.testDrive && (type == 2 || type == 3);
		ghost.placeAt(1, 0, 1, 0);
		ghostPace = type == 3 ? GameState.raceLimit * segments * segment / Math.max(GameState.targets[0], 1)
				: type == 2 ? GameState.targets[2] / Math.max(GameState.raceLimit, 1) : 0;
		for (int k = 0; k < traffic.length; k++) {
			Car t = traffic[k];
			t.active = true;
			t.placeAt(0, trafficPlaces[k][0], trafficPlaces[k][1], 0);
			t.speed = t.topSpeed = trafficSpeed;
			trafficGap[k] = gap(t);
		}
		for (int s = 0; s < segments; s++) {
			taken[s] = false;
		}
		// The clock counts down from the time limit in types 1, 2 and 6.
		GameState.raceTime = type == 1 || type == 2 || type == 6 ? GameState.raceLimit * 1000 : 0;
		GameState.speed = GameState.displaySpeed = GameState.boostSpeed = GameState.trailSpeed = 0;
		for (int k = 0; k < GameState.raceStats.length; k++) {
			GameState.raceStats[k] = 0;
		}
		for (int k = 0; k < GameState.stats.length; k++) {
			GameState.stats[k] = 0;
		}
		GameState.challengeDone[0] = GameState.challengeDone[1] = -1;
		GameState.pickups = GameState.crashCount = GameState.streak = GameState.score = GameState.finishRank = 0;
		GameState.comboTimer = GameState.comboPoints = GameState.comboCount = 0;
		GameState.slowMotion = GameState.shake = GameState.boostTimer = GameState.messageTimer = 0;
		GameState.slowMotionActive = false;
		GameState.crashTimer = GameState.fadeTimer = GameState.bonusTime = 0;
		NumberFormatter.resetBoost();
		GameState.doubleScore.active = false;
		GameState.effectOverlay.active = false;
		GameState.hudHidden = false;
		GameState.countdownStep = GameState.countdownTimer = GameState.punchTimer = GameState.launchRev = 0;
		GameState.zoom = 1024;
		GameState.raceFinished = GameState.raceWon = false;
		GameState.finishTimer = 0L;
		GameState.eventFlags = 0;
		ranked = false;
		popupCode = -1;
		GameState.cameraBack = Camera.baseOffset;
		GameState.cameraFront = GameState.gearCameraFront[0];
		GameState.cameraHeight = GameState.gearCameraHeight[0];
		GameState.cameraBlend = 0;
		GameState.cameraDistance = 16384;
	}

	static boolean held(int key, int twin) {
		return GameState.keys[key] > 0 || GameState.keys[twin] > 0;
	}

	static boolean pressed(int key, int twin) {
		return GameState.keys[key] == 1 || GameState.keys[twin] == 1;
	}

	// The gear that suits a speed on the 4096 scale
	static int gearFor(int speed) {
		int gear = 1 + speed * 6 / 4097;
		return gear > 6 ? 6 : gear;
	}

	// The player's car: speed from the keys, gear, lane, motion, pickups and the race stats.
	static void drive(int delta) {
		Car p = GameState.playerCar;
		if (p.gear <= 0 || p.crashed) {
			return;
		}
		boolean done = GameState.raceFinished;
		boolean brake = done || held(12, 9);
		boolean gas = !brake && (GameState.controlMode == 1 || held(11, 3) || held(15, 6));
		int s = GameState.speed;
		if (brake) {
			s -= Race.brake * delta >> 12;
		} else if (gas) {
			// A gear above the speed's gear (the launch gear) pulls twice as hard.
			s += (p.gear > gearFor(s) ? 2 : 1) * accel * delta >> 12;
		} else {
			s -= drag * delta >> 12;
		}
		int limit = 4096;
		if (NumberFormatter.boostTime > 0) {
			s += Race.brake * delta >> 12;
			limit = NumberFormatter.boostTarget;
			if ((NumberFormatter.boostTime -= delta) <= 0) {
				NumberFormatter.resetBoost();
			}
		} else if (GameState.speed > 4096) {
			// After a boost the speed falls back to the top speed.
			limit = Math.max(4096, GameState.speed - (Race.brake * delta >> 12));
		}
		s = s < 0 ? 0 : s > limit ? limit : s;
		GameState.speed = s;
		int gear = gearFor(s);
		if (gear != p.gear && !(p.gear > gear && gas)) {
			p.setGear(gear);
		}
		p.speed = s * p.topSpeed >> 12;
		int dist = p.speed * units * delta >> 12;
		p.advance(dist);
		if (!done) {
			GameState.raceStats[8] += dist;
			int shown = GameState.metricUnits ? p.speed : p.speed * 1000 / 1609;
			if (shown > GameState.raceStats[5]) {
				GameState.raceStats[5] = shown;
			}
			if (pressed(13, 5) && p.lane > 0) {
				p.lane--;
				p.slide += 1024;
				GameState.raceStats[7]++;
			} else if (pressed(14, 7) && p.lane < lanes - 1) {
				p.lane++;
				p.slide -= 1024;
				GameState.raceStats[7]++;
			}
			collect(p);
		}
		int ease = 4096 * delta >> 12;
		p.slide = p.slide > ease ? p.slide - ease : p.slide < -ease ? p.slide + ease : 0;
		if (p.lap != lastLap) {
			lastLap = p.lap;
			for (int k = 0; k < segments; k++) {
				taken[k] = false;
			}
		}
		if (done && !ranked) {
			rank();
		}
	}

	// Takes the pickup of the player's segment when the car reaches it in its lane.
	static void collect(Car p) {
		int flags = GameState.trackFlags[p.segment];
		if ((flags & 3) != p.lane + 1 || taken[p.segment] || p.offset < segment / 2) {
			return;
		}
		taken[p.segment] = true;
		switch (flags >> 2 & 3) {
			case 1:
				// A boost: up to a quarter above the top speed for 2 s
				NumberFormatter.boostTime = 8192;
				NumberFormatter.boostTarget = 5120;
				GameState.boostTimer = 8192;
				GameState.raceStats[4]++;
				break;
			case 2:
				GameState.doubleScore.active = true;
				break;
			default:
				GameState.pickups++;
				addPoints(10, 2);
				break;
		}
	}

	// Adds points to the score and to the combo; stats[k] keeps the points of each kind.
	static void addPoints(int points, int kind) {
		if (GameState.doubleScore.active) {
			points <<= 1;
		}
		GameState.score += points;
		GameState.stats[kind] += points;
		GameState.comboPoints += points;
		GameState.comboCount++;
		GameState.comboTimer = 6144;
		if (GameState.comboCount > GameState.raceStats[3]) {
			GameState.raceStats[3] = GameState.comboCount;
		}
	}

	// Distance from the player to a car along the lap, -half a lap .. half a lap
	static int gap(Car c) {
		Car p = GameState.playerCar;
		int lap = segments * segment;
		int g = (c.segment * segment + c.offset) - (p.segment * segment + p.offset);
		g = (g % lap + lap) % lap;
		return g >= lap / 2 ? g - lap : g;
	}

	// The other cars move; then the player's car runs into a car ahead in its lane (a crash) or
	// passes it (points, combo, streak).
	static void others(int delta) {
		moveOthers(delta);
		Car p = GameState.playerCar;
		if (p.gear <= 0 || p.crashed || GameState.raceFinished) {
			return;
		}
		for (int k = 0; k < traffic.length; k++) {
			Car t = traffic[k];
			int g = gap(t);
			if (t.lane == p.lane && g >= 0 && g < carLength && p.speed > t.speed) {
				crash();
				return;
			}
			if (trafficGap[k] >= 0 && g < 0 && g > -segments * segment / 4) {
				GameState.raceStats[2]++;
				addPoints(50, 0);
				// Passing close by in the next lane at speed is a near miss.
				if (Math.abs(t.lane - p.lane) == 1 && GameState.speed > 3072) {
					GameState.raceStats[1]++;
					addPoints(50, 1);
				}
				if (++GameState.streak % 5 == 0) {
					GameState.slowMotion = 4096;
					GameState.shake = 1024;
				}
			}
			trafficGap[k] = g;
		}
		for (int k = 0; k < racers.length; k++) {
			Car r = racers[k];
			if (!r.active) {
				continue;
			}
			int g = r.progress() - p.progress();
			if (r.lane == p.lane && g >= 0 && g < carLength && p.speed > r.speed) {
				crash();
				return;
			}
			if (racerGap[k] >= 0 && g < 0) {
				GameState.raceStats[0]++;
				addPoints(100, 0);
			}
			racerGap[k] = g;
		}
	}

	// Traffic drives on, the opponents drive and keep clear of traffic, the ghost keeps its pace.
	static void moveOthers(int delta) {
		for (int k = 0; k < traffic.length; k++) {
			Car t = traffic[k];
			t.advance(t.speed * units * delta >> 12);
			t.lap = 0;
		}
		for (int k = 0; k < racers.length; k++) {
			Car r = racers[k];
			if (!r.active) {
				continue;
			}
			// A rival put back after a crash starts from 0 and its top speed climbs back.
			if (r.topSpeed < racerTop[k]) {
				r.topSpeed = Math.min(racerTop[k], r.topSpeed + (60 * delta >> 12) + 1);
			}
			r.speed = Math.min(r.topSpeed, r.speed + (r.topSpeed * accel * delta >> 24) + 1);
			Car blocker = ahead(r, r.lane);
			if (blocker != null) {
				int lane = r.lane > 0 && free(r, r.lane - 1) ? r.lane - 1 : r.lane < lanes - 1 && free(r, r.lane + 1) ? r.lane + 1 : -1;
				if (lane >= 0) {
					r.lane = lane;
				} else if (r.speed > blocker.speed) {
					r.speed = blocker.speed;
				}
			}
			r.advance(r.speed * units * delta >> 12);
		}
		Car ghost = GameState.ghostCar;
		if (ghost.active) {
			ghost.advance(ghostPace * delta >> 12);
			ghost.speed = ghostPace / units;
		}
	}

	// A lane a racer can move to: no traffic ahead in it, and not the player's lane close by
	static boolean free(Car r, int lane) {
		Car p = GameState.playerCar;
		int g = r.progress() - p.progress();
		return ahead(r, lane) == null && !(p.lane == lane && g > -2 * segment && g < 2 * segment);
	}

	// The traffic car ahead of a racer in a lane within two segments, or null
	static Car ahead(Car r, int lane) {
		int pos = r.segment * segment + r.offset;
		int lap = segments * segment;
		for (int k = 0; k < traffic.length; k++) {
			Car t = traffic[k];
			int g = ((t.segment * segment + t.offset - pos) % lap + lap) % lap;
			if (t.lane == lane && g < 2 * segment) {
				return t;
			}
		}
		return null;
	}

	// The player's car hits a car: state 50 runs the crash.
	static void crash() {
		Car p = GameState.playerCar;

		p.crashed = true;
		p.collisions++;
		GameState.raceStats[6]++;
		GameState.crashTimer = 6144;
		GameState.shake = 4096;
		GameState.effectOverlay.active = true;
		GameState.hudHidden = true;
		NumberFormatter.vibrate(30, 4096, false, 10);
		Calculator.setState(50);
	}

	// The wreck slides to a stop while the others drive on.
	static void crashStep(int delta) {
		Car p = GameState.playerCar;
		GameState.speed = Math.max(0, GameState.speed - (8192 * delta >> 12));
		p.speed = GameState.speed * p.topSpeed >> 12;
		p.advance(p.speed * units * delta >> 12);
		p.slide = (GameState.frameCount & 2) == 0 ? 512 : -512;
		GameState.shake = Math.max(0, GameState.shake - (Camera.shakeDecay * delta >> 12));
		moveOthers(delta);
	}

	// After a crash: traffic just ahead of the player is moved away so it is not hit again.
	static void clearAhead() {
		for (int k = 0; k < traffic.length; k++) {
			int g = gap(traffic[k]);
			if (g >= -carLength && g < 3 * segment) {
				traffic[k].advance(4 * segment);
				traffic[k].lap = 0;
			}
			trafficGap[k] = gap(traffic[k]);
		}
		Car p = GameState.playerCar;
		for (int k = 0; k < racers.length; k++) {
			racerGap[k] = racers[k].progress() - p.progress();
		}
	}

	// Rank at the finish: the place among the opponents in lap races, otherwise the goal met.
	static void rank() {
		ranked = true;
		int[] t = GameState.targets;
		int r = 0;
		switch (GameState.raceType) {
			case 1:
				int n = GameState.pickups;
				r = n >= t[0] ? 0 : n >= t[1] ? 1 : n >= t[2] ? 2 : 3;
				break;
			case 2:
			case 6:
				// The goal met with time left: the more time left, the better.
				int got = GameState.raceType == 2 ? GameState.raceStats[8] : GameState.raceStats[2];
				int left = GameState.raceTime;
				r = got < t[2] ? 3 : left >= t[0] * 1000 ? 0 : left >= t[1] * 1000 ? 1 : 2;
				break;
			case 3:
				int time = GameState.raceTime;
				r = time <= t[0] * 1000 ? 0 : time <= t[1] * 1000 ? 1 : time <= t[2] * 1000 ? 2 : 3;
				break;
			default:
				r = place();
				break;
		}
		GameState.finishRank = r;
	}

	// Opponents ahead of the player
	static int place() {
		int n = 0;
		int mine = GameState.playerCar.progress();
		for (int k = 0; k < racers.length; k++) {
			if (racers[k].active && racers[k].progress() > mine) {
				n++;
			}
		}
		return n;
	}

	static int active() {
		int n = 0;
		for (int k = 0; k < racers.length; k++) {
			if (racers[k].active) {
				n++;
			}
		}
		return n;
	}

	// ---- drawing ----

	// The horizon: cameraHeight below the top of the view
	static int horizon() {
		return Camera.viewY + GameState.cameraHeight;
	}

	// Depth of a point r track units ahead of the player's car: 4096 at the camera's near plane
	static int depth(int r) {
		int back = GameState.cameraBack;
		return (back * 7 << 9) / Math.max(r + back, 1);
	}

	static int shakeX() {
		int s = GameState.shake >> 10;
		return (GameState.frameCount & 1) == 0 ? s : -s;
	}

	// Screen x of a lane centre at a depth; lane may be fractional in 1/1024
	static int laneX(int lane1024, int d) {
		int curve = (GameState.trackFlags[GameState.playerCar.segment] << 20) >> 28;
		int far = 4096 - Math.min(d, 4096);
		int x = 88 + shakeX() + (curve * 30 * (far * far >> 12) >> 12);
		return x + ((lane1024 - 1024) * (84 * d >> 12) * 2 / 3 >> 10);
	}

	// The road, the pickups and the cars, far to near, into the race view.
	static void render() {
		Graphics g = GameState.graphics;
		Car p = GameState.playerCar;
		int top = horizon() + (GameState.shake >> 11);
		int bottom = Camera.viewY + Camera.viewHeight;
		int pos = p.progress();
		g.setColor(0x3C8C3C);
		g.fillRect(0, top, 176, bottom - top);
		// Road strips from the horizon down; the stripes move with the car.
		for (int y = top; y < bottom; y += 3) {
			int d = (y - top) * 4096 / Math.max(bottom - top, 1) + 16;
			int r = (GameState.cameraBack * 7 << 9) / d - GameState.cameraBack;
			int half = 4 + (84 * d >> 12);
			int cx = laneX(1024, d);
			boolean stripe = ((pos + r) >> 8 & 1) == 0;
			g.setColor(stripe ? 0xC03030 : 0xFFFFFF);
			g.fillRect(cx - half - 3, y, 2 * half + 6, 3);
			g.setColor(stripe ? 0x606060 : 0x686868);
			g.fillRect(cx - half, y, 2 * half, 3);
			if (stripe) {
				g.setColor(0xFFFFFF);
				g.fillRect(cx - half / 3 - 1, y, 2, 3);
				g.fillRect(cx + half / 3 - 1, y, 2, 3);
			}
		}
		// Objects: pickups of the next segments, traffic, opponents, the ghost; far ones first.
		int[] dist = new int[24];
		int[] lane = new int[24];
		int[] color = new int[24];
		int n = 0;
		for (int k = 1; k < 8 && n < dist.length; k++) {
			int s = (p.segment + k) % segments;
			int flags = GameState.trackFlags[s];
			if ((flags & 3) != 0 && !taken[s]) {
				dist[n] = k * segment + segment / 2 - p.offset;
				lane[n] = (flags & 3) - 1;
				color[n++] = 0x1000000 | (flags >> 2 & 3) ;
			}
		}
		for (int k = 0; k < traffic.length; k++) {
			dist[n] = gap(traffic[k]);
			lane[n] = traffic[k].lane;
			color[n++] = 0xE0C040;
		}
		for (int k = 0; k < racers.length; k++) {
			if (racers[k].active) {
				dist[n] = racers[k].progress() - pos;
				lane[n] = racers[k].lane;
				color[n++] = k == 0 ? 0xE02020 : 0xA03080;
			}
		}
		if (GameState.ghostCar.active) {
			dist[n] = GameState.ghostCar.progress() - pos;
			lane[n] = GameState.ghostCar.lane;
			color[n++] = -1;
		}
		for (int a = 0; a < n; a++) {
			int far = a;
			for (int b = a + 1; b < n; b++) {
				if (dist[b] > dist[far]) {
					far = b;
				}
			}
			int t = dist[a]; dist[a] = dist[far]; dist[far] = t;
			t = lane[a]; lane[a] = lane[far]; lane[far] = t;
			t = color[a]; color[a] = color[far]; color[far] = t;
			if (dist[a] > 0 && dist[a] < GameState.cameraDistance) {
				drawObject(g, dist[a], lane[a] << 10, color[a], top, bottom);
			}
		}
		// The player's car, and the boost lines and crash frame over it
		int d = depth(0);
		int grow = (GameState.zoom - 1024) >> 6;
		int y = top + ((bottom - top) * d >> 12) - bob;
		int w = (28 * d >> 12) + grow;
		int h = (16 * d >> 12) + (grow >> 1);
		int x = laneX((p.lane << 10) + p.slide, d);
		g.setColor(0x2060FF);
		g.fillRect(x - w / 2, y - h, w, h);
		g.setColor(0x102040);
		g.fillRect(x - w / 2 + 2, y - h + 2, w - 4, h / 3);
		if (NumberFormatter.boostTime > 0) {
			g.setColor(0xFFFFFF);
			for (int k = 0; k < 5; k++) {
				int lx = GameState.randomOffsets[k][0] * 176 >> 11;
				g.drawLine(lx, top + 4 + k * 9, lx, top + 4 + k * 9 + GameState.randomOffsets[k][1]);
			}
		}
		if (GameState.effectOverlay.active) {
			g.setColor(0xFF0000);
			g.drawRect(0, Camera.viewY, 175, Camera.viewHeight - 1);
			g.drawRect(1, Camera.viewY + 1, 173, Camera.viewHeight - 3);
		}
	}

	// A car (a box; the ghost an outline) or a pickup (a small square by kind)
	static void drawObject(Graphics g, int r, int lane1024, int color, int top, int bottom) {
		int d = depth(r);
		if (d >= 4096) {
			return;
		}
		int y = top + ((bottom - top) * d >> 12);
		int x = laneX(lane1024, d);
		if ((color & 0x1000000) != 0) {
			int size = 2 + (10 * d >> 12);
			int kind = color & 3;
			g.setColor(kind == 1 ? 0x00E0FF : kind == 2 ? 0xFF60FF : 0xFFD700);
			g.fillRect(x - size / 2, y - size, size, size);
			return;
		}
		int w = 2 + (28 * d >> 12);
		int h = 2 + (16 * d >> 12);
		if (color == -1) {
			g.setColor(0xFFFFFF);
			g.drawRect(x - w / 2, y - h, w, h);
		} else {
			g.setColor(color);
			g.fillRect(x - w / 2, y - h, w, h);
		}
	}

	// The HUD bar under the race view: speed and gear, clock, laps or the goal, place, score.
	static void hud() {
		if (GameState.hudHidden) {
			return;
		}
		Graphics g = GameState.graphics;
		ClipHelper.setClip(0, 0, 176, 205);
		int y0 = 205 - ScreenMetrics.hudHeight;
		g.setColor(0);
		g.fillRect(0, y0, 176, ScreenMetrics.hudHeight);
		Car p = GameState.playerCar;
		int type = GameState.raceType;
		int shown = GameState.displaySpeed * p.topSpeed >> 12;
		if (!GameState.metricUnits) {
			shown = shown * 1000 / 1609;
		}
		GameState.fonts[0].setPalette(1);
		GameState.drawString(String.valueOf(shown), 0, 4, y0 + 2, Graphics.TOP | Graphics.LEFT);
		GameState.drawString(Strings.getText(GameState.metricUnits ? 34 : 35), 0, 4, y0 + 13, Graphics.TOP | Graphics.LEFT);
		GameState.drawString(String.valueOf(Math.max(p.gear, 0)), 0, 44, y0 + 2, Graphics.TOP | Graphics.LEFT);
		GameState.drawString(GameScreen.formatTime(Math.max(GameState.raceTime, 0), 1 | 2 | 8), 0, 88, y0 + 2,
				Graphics.TOP | Graphics.HCENTER);
		GameState.drawString(String.valueOf(GameState.score), 0, 88, y0 + 13, Graphics.TOP | Graphics.HCENTER);
		String goal;
		if (type == 1) {
			goal = GameState.pickups + "/" + GameState.targets[0];
		} else if (type == 2) {
			goal = GameState.raceStats[8] / 1000 + "/" + GameState.targets[2] / 1000;
		} else if (type == 6) {
			goal = GameState.raceStats[2] + "/" + GameState.targets[2];
		} else {
			goal = Math.min(p.lap, GameState.raceLimit) + "/" + GameState.raceLimit;
		}
		GameState.drawString(goal, 0, 172, y0 + 2, Graphics.TOP | Graphics.RIGHT);
		if (type == 4) {
			GameState.drawString(GameState.crashCount + "/3", 0, 172, y0 + 13, Graphics.TOP | Graphics.RIGHT);
		} else if (active() > 0) {
			GameState.drawString((place() + 1) + "/" + (active() + 1), 0, 172, y0 + 13, Graphics.TOP | Graphics.RIGHT);
		}
		if (GameState.doubleScore.active) {
			g.setColor(0xFF60FF);
			g.fillRect(120, y0 + 14, 10, 10);
		}
		if (GameState.boostTimer > 0) {
			g.setColor(0x00E0FF);
			g.fillRect(56, y0 + 22, GameState.boostTimer * 64 >> 13, 3);
		}
		// The pop-up of showBonus: combo points, a challenge done, a crash penalty
		if (GameState.messageTimer > 0 && popupCode != -1) {
			String text = popupCode == 1111 ? "1" : popupCode == 2222 ? "2"
					: (popupPoints < 0 ? "" : "+") + popupPoints;
			g.setColor(popupCode == 1111 || popupCode == 2222 ? 0xFFD700 : popupPoints < 0 ? 0xC03030 : 0x2060FF);
			g.fillRect(64, Camera.viewY + 6, 48, 14);
			GameState.drawString(text, 0, 88, Camera.viewY + 7, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
