import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchRaceTest {
	static boolean blocked(int lane) {
		Car p = GameState.playerCar;
		for (int k = 0; k < Race.traffic.length; k++) {
			int g = Race.gap(Race.traffic[k]);
			if (Race.traffic[k].lane == lane && g > -700 && g < 2500) return true;
		}
		for (int k = 0; k < Race.racers.length; k++) {
			Car r = Race.racers[k];
			int g = r.progress() - p.progress();
			if (r.active && r.lane == lane && g > -700 && g < 2500) return true;
		}
		return false;
	}
	static void drive() {
		Car p = GameState.playerCar;
		if (GameState.keys[15] <= 0) { GloftASP6.canvas.keyPressed(GameDriver.code(15)); }
		if (blocked(p.lane)) {
			for (int l = 0; l < 3; l++) {
				if (Math.abs(l - p.lane) == 1 && !blocked(l)) { GameDriver.tap(l < p.lane ? 13 : 14); return; }
			}
		}
		GameDriver.frames(1);
	}
	@Test
	public void smoke() {
		GameDriver.bootToMenu();
		for (int stage = 0; stage < 7; stage++) {
		GameState.raceSetup[1] = (byte) (stage < 5 ? 0 : 1);
		GameState.raceSetup[2] = (byte) (stage < 5 ? stage : stage - 4);
		GameState.menuLevel = 4;
		GameState.menuStart = 4;
		GameState.menuHistory[4] = 4;
		Calculator.setState(40);
		GameDriver.until(41, 5);
		GameDriver.until(42, 50);
		GameDriver.until(52, 60);
		System.out.println("type " + GameState.raceType + " laps " + GameState.goodTime);
		GameDriver.hold(15);
		GameDriver.until(49, 300);
		System.out.println("gear at start " + GameState.playerCar.gear + " rev " + GameState.launchRev);
		for (int f = 0; f < 3000 && GameState.state != 54 && GameState.state != 47; f++) {
			drive();
			if (f % 100 == 0) System.out.println("st " + GameState.state + " spd " + GameState.speed + " seg " + GameState.playerCar.segment + " lane " + GameState.playerCar.lane + " lap " + GameState.playerCar.lap + " t " + GameState.raceTime + " place " + Race.place() + " score " + GameState.score + " pick " + GameState.pickups + " st " + java.util.Arrays.toString(GameState.raceStats));
		}
		GloftASP6.canvas.keyReleased(GameDriver.code(15));
		System.out.println("end " + GameState.state + " rank " + GameState.finishRank + " crashes " + GameState.raceStats[6] + " won " + GameState.raceWon);
		GameDriver.frames(5);
		GameDriver.tap(15);
		GameDriver.frames(3);
		System.out.println("after " + GameState.state);
		GameDriver.tap(12); GameDriver.tap(15);
		for (int f = 0; f < 300 && GameState.state != 16 && GameState.state != 25 && GameState.state != 37; f++) GameDriver.frames(1);
		System.out.println("after2 " + GameState.state + " " + GameState.nextState);
		}
	}
}
