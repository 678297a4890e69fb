/*
 * A one-shot latch: tryAcquire succeeds once, then fails until release resets it.
 */
package com.example.mymod.tianshu.client;

final class TianshuPhysicalPressGate {
	private boolean latched;

	boolean tryAcquire() {
		if (latched) {
			return false;
		}
		latched = true;
		return true;
	}

	void release() {
		latched = false;
	}

	boolean isLatched() {
		return latched;
	}
}
