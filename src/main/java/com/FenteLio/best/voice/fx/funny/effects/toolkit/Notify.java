/*
 * Listeners sit in a CopyOnWriteArrayList, so send walks a snapshot, and changes made during
 * delivery affect only later sends. addIfAbsent keeps one entry per listener, so a listener added
 * twice is still called once.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. Events are delivered on the sending thread to every listener present
 * when sent; listeners may add or remove themselves at any time.
 */
public class Notify {
	public interface Listener {
		void notify(int id, Object data);
	}

	private static Notify instance;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static synchronized Notify Singleton() {
		if (instance == null) {
			instance = new Notify();
		}
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void send(int id, Object data) {
		for (Listener listener : listeners) {
			listener.notify(id, data);
		}
	}
}
