/*
 * Stand-in for the kernel's Java link, which only a running Wolfram kernel provides. It keeps the
 * one link of the call in progress.
 */
package com.fenvetra.jlink;

public class StdLink {

	private static final KernelLink link = new KernelLink();

	public static KernelLink getLink() {
		return link;
	}

}
