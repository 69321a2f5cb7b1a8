// Stand-in helper of the AndEngine GLES2 stand-in: a thread-safe list of update handlers that may be
// changed (from any thread, or by a handler itself) while it runs its handlers.
package org.andengine.engine.handler;

import java.util.ArrayList;

public class UpdateHandlerList implements IUpdateHandler {
	private final ArrayList<IUpdateHandler> mHandlers = new ArrayList<IUpdateHandler>();

	public synchronized void add(final IUpdateHandler pHandler) {
		if(pHandler != null) {
			this.mHandlers.add(pHandler);
		}
	}

	public synchronized boolean remove(final IUpdateHandler pHandler) {
		return this.mHandlers.remove(pHandler);
	}

	public synchronized void clear() {
		this.mHandlers.clear();
	}

	private synchronized boolean contains(final IUpdateHandler pHandler) {
		for(int i = this.mHandlers.size() - 1; i >= 0; i--) {
			if(this.mHandlers.get(i) == pHandler) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final IUpdateHandler[] handlers;
		synchronized(this) {
			if(this.mHandlers.isEmpty()) {
				return;
			}
			handlers = this.mHandlers.toArray(new IUpdateHandler[this.mHandlers.size()]);
		}
		// Handlers run first-added first, where AndEngine's UpdateHandlerList walks its list from
		// the last handler back to the first.
		for(int i = 0; i < handlers.length; i++) {
			/* One removed by an earlier handler of this frame is skipped. */
			if(this.contains(handlers[i])) {
				handlers[i].onUpdate(pSecondsElapsed);
			}
		}
	}

	@Override
	public void reset() {
		final IUpdateHandler[] handlers;
		synchronized(this) {
			handlers = this.mHandlers.toArray(new IUpdateHandler[this.mHandlers.size()]);
		}
		for(int i = 0; i < handlers.length; i++) {
			handlers[i].reset();
		}
	}
}
