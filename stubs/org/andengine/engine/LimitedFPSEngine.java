// Stand-in for AndEngine GLES2's LimitedFPSEngine: an engine whose loop posts at most the given
// frames a second.
package org.andengine.engine;

import org.andengine.engine.options.EngineOptions;

public class LimitedFPSEngine extends Engine {
	private final long mFrameIntervalMilliseconds;

	public LimitedFPSEngine(final EngineOptions pEngineOptions, final int pFramesPerSecond) {
		super(pEngineOptions);
		this.mFrameIntervalMilliseconds = Math.max(1, 1000 / pFramesPerSecond);
	}

	@Override
	protected long getFrameIntervalMilliseconds() {
		return this.mFrameIntervalMilliseconds;
	}
}
