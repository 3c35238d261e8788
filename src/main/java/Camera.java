/**
 * The race view and the camera's base values. The race HUD is the strip of
 * ScreenMetrics.hudHeight at the bottom of the screen; the view fills the screen above it.
 */
final class Camera {
	static final int viewY = 0;
	static final int viewHeight = 205 - ScreenMetrics.hudHeight;
	// Top of the HUD strip: the race dialogs end above it, and it is cleared under them
	static final int hudTop = 205 - ScreenMetrics.hudHeight;
	// Normal distance of the camera behind the car (cameraBack); the countdown starts 800 further
	static final int baseOffset = 600;
	// Shake removed per second, in 4096ths
	static final int shakeDecay = 8192;
}
