/*
 * Stand-in for the kernel's Java link, which only a running Wolfram kernel provides. It holds no
 * more than the library calls, plus interrupt(), the host's side of a user's abort.
 */
package com.fenvetra.jlink;

public class KernelLink {

	private volatile boolean interrupted = false;

	public boolean wasInterrupted() {
		return interrupted;
	}

	public void clearInterrupt() {
		interrupted = false;
	}

	/**
	 * The user asked the kernel to abort the call in progress.
	 */
	public void interrupt() {
		interrupted = true;
	}

}
