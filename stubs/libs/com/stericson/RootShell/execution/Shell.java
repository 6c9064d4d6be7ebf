// Stand-in for the RootShell library (com.stericson.RootShell): a shell session. This stand-in
// never opens a process (RootTools.getShell refuses), so a Shell can only end commands added to
// it as terminated.
package com.stericson.RootShell.execution;

public final class Shell {
	private final boolean root;

	Shell(boolean root) {
		this.root = root;
	}

	public boolean isRoot() {
		return root;
	}

	/** Nothing is executed: the command is reported terminated. */
	public Command add(Command command) {
		command.terminate("No shell process in this environment");
		return command;
	}
}
