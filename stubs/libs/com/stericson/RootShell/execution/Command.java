// Stand-in for the RootShell library (com.stericson.RootShell): a shell command with callbacks.
// Subclasses override commandOutput / commandCompleted / commandTerminated; the base versions
// record the output, exit code and termination reason. Nothing here runs a process.
package com.stericson.RootShell.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Command {
	private final int id;
	private final String[] command;
	private final List<String> output = new ArrayList<>();
	private boolean finished;
	private int exitCode = -1;
	private String terminationReason;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}

	public int getId() {
		return id;
	}

	public String getCommand() {
		return String.join("\n", Arrays.asList(command));
	}

	public void commandOutput(int id, String line) {
		output.add(line);
	}

	public void commandCompleted(int id, int exitCode) {
		this.exitCode = exitCode;
		finished = true;
	}

	public void commandTerminated(int id, String reason) {
		terminationReason = reason;
		finished = true;
	}

	/** Ends the command without running it: reports commandTerminated(id, reason). */
	public void terminate(String reason) {
		commandTerminated(id, reason);
	}

	public boolean isFinished() {
		return finished;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getTerminationReason() {
		return terminationReason;
	}

	public List<String> getOutput() {
		return output;
	}
}
