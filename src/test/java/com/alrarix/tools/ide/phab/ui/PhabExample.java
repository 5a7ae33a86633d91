/*
 * Stands in for the IDE in tests: main builds the plug-in directly and prints the status of
 * startPhab for each folder's project. project builds an IProject proxy that answers only location
 * and equality, and Monitor records every progress name so tests can compare what startPhab
 * reported.
 */
package com.alrarix.tools.ide.phab.ui;

import java.io.File;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Does the IDE's part: creates the plug-in as the OSGi framework would and starts the appbuilder
 * on a project in each folder given.
 */
public class PhabExample {

	public static void main(String[] folders) {
		PhabUIPlugin plugin = new PhabUIPlugin();
		for(String folder : folders) {
			System.out.println(plugin.startPhab(project(folder), new Monitor()));
		}
	}

	/**
	 * A project in a folder; projects compare by location.
	 */
	public static IProject project(String folder) {
		// The absolute path makes a relative folder such as "src" give the same location each time
		// it is used.
		Path location = new Path(new File(folder).getAbsolutePath());
		return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class[] {IProject.class},
			(proxy, method, args) -> switch(method.getName()) {
				case "getLocation" -> location;
				case "equals" -> args[0] instanceof IProject other && location.equals(other.getLocation());
				case "hashCode" -> location.hashCode();
				// Every other method returns null, so only these three answer meaningfully.
				default -> null;
			});
	}

	/**
	 * Prints the task and subtask names, and keeps them in shown.
	 */
	static class Monitor extends NullProgressMonitor {
		/**
		 * Each name ends in a newline, so tests can match the whole sequence with equals or
		 * endsWith.
		 */
		String shown = "";

		public void beginTask(String name, int totalWork) {
			// Task names go through subTask so they are recorded in the same stream and order as
			// subtasks.
			subTask(name);
		}

		public void setTaskName(String name) {
			subTask(name);
		}

		public void subTask(String name) {
			shown += name + "\n";
			System.out.println(name);
		}
	}
}
