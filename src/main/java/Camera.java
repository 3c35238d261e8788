final class Camera {
	static int baseOffset;
	static int horizonY;
	static int shakeDecay;
	static int viewHeight;
	static int viewY;
}
