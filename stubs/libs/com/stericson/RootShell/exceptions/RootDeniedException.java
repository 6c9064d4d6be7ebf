// Stand-in for the RootShell library (com.stericson.RootShell): thrown when a root shell is asked
// for and root access is not there.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
	public RootDeniedException(String message) {
		super(message);
	}
}
