// Stand-in for the RootTools library (com.stericson.RootTools) on a device that is never rooted:
// root is never available, getShell refuses, and no command is ever executed.
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

public final class RootTools {
	private RootTools() {
	}

	public static boolean isRootAvailable() {
		return false;
	}

	public static Shell getShell(boolean root) throws RootDeniedException {
		throw new RootDeniedException(root ? "Root access is not available" : "Shell access is not available");
	}

	public static void runShellCommand(Shell shell, Command command) {
		if (shell == null) {
			command.terminate("No shell");
			return;
		}
		shell.add(command);
	}
}
