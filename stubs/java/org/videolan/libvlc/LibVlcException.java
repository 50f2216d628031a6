// Stand-in for libVLC's org.videolan.libvlc.LibVlcException (the native renderer is not on this host).
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;

	public LibVlcException(String message) {
		super(message);
	}
}
