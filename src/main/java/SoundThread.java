/**
 * Background worker that plays one queued sound request at a time.
 */
final class SoundThread implements Runnable {
	static volatile boolean running;
	/**
	 * One-slot handoff: request fills the requested fields and sets this flag, and the worker
	 * clears it on every path, whether or not playback started.
	 */
	static volatile boolean requestPending;
	public static int requestedSound;
	public static int requestedChannel;
	public static int requestedLoops;
	public static Thread worker;

	public static void ensureStarted() {
		// Creates a worker only while none exists; later calls do nothing.
		if (worker == null) {
			worker = new Thread(new SoundThread());
			worker.start();
		}
	}

	public static synchronized void request(int soundId, int channel, int loops) throws Exception {
		// While a request is pending, a new one is dropped rather than queued.
		if (requestPending) {
			return;
		}
		requestedSound = soundId;
		requestedChannel = channel;
		requestedLoops = loops;
		requestPending = true;
	}

	public static void stop() {
		running = false;
	}

	/**
	 * Polls every 50 ms; if the sleep is interrupted, the pending request is discarded.
	 */
	public final void run() {
		running = true;
		while (running) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				requestPending = false;
			}
			if (requestPending) {
				try {
					// Load the sound unless it is already loaded and prepared on this channel
					if (Strings.loadedSounds[requestedChannel] != requestedSound
							|| Strings.channelStates[requestedChannel] != 2 && Strings.channelStates[requestedChannel] != 3) {
						Strings.load(requestedSound, requestedChannel);
					}
					if (Strings.players[requestedChannel] != null) {
						try {
							Strings.loopCounts[requestedChannel] = requestedLoops;
							// A loop count of 0 is passed to the player as -1; any other count is
							// passed unchanged.
							if (Strings.loopCounts[requestedChannel] == 0) {
								if (Strings.players[requestedChannel] != null) {
									Strings.players[requestedChannel].setLoopCount(-1);
								}
							} else if (Strings.players[requestedChannel] != null) {
								Strings.players[requestedChannel].setLoopCount(Strings.loopCounts[requestedChannel]);
							}
							try {
								if (Strings.players[requestedChannel] != null && !Strings.isPlaying(requestedChannel)) {
									Strings.players[requestedChannel].start();
									Strings.stopped = false;
								}
							} catch (Exception e) {
								requestPending = false;
							}
						} catch (Exception e) {
							requestPending = false;
						}
						// State 3 is set even if starting threw, and it passes the check above, so
						// a repeat request for the same sound on this channel skips loading.
						Strings.channelStates[requestedChannel] = 3;
						requestPending = false;
						continue;
					}
					requestPending = false;
					continue;
				} catch (Exception e) {
					requestPending = false;
					continue;
				}
			}
			// Reached only when nothing was pending, because every handled request ends in a
			// continue.
			Thread.yield();
		}
	}
}
