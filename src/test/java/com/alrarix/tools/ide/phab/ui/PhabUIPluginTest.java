/*
 * Starts sessions through the plug-in with a stub appbuilder chosen by the phab.appbuilder system
 * property, then checks the progress text recorded by Monitor and the status returned. The
 * property is process-wide, so each session test sets it before starting.
 */
package com.alrarix.tools.ide.phab.ui;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class PhabUIPluginTest {

	private PhabUIPlugin plugin = new PhabUIPlugin();

	private String start(IProject project) {
		PhabExample.Monitor monitor = new PhabExample.Monitor();
		// Every start through this helper must report OK, even when a session is already running.
		assertTrue(plugin.startPhab(project, monitor).isOK());
		return monitor.shown;
	}

	@Test
	public void startsOneSessionPerProjectUntilTheAppbuilderQuits() throws Exception {
		// The absolute path keeps the command valid although the process runs in the project's
		// folder.
		System.setProperty("phab.appbuilder", new File("stubs/appbuilder").getAbsolutePath());
		IProject project = PhabExample.project("src");
		assertTrue(start(project).endsWith("Waiting for response from appbuilder...\nReceived response.\n"));
		// A second start while the first session lives reports it as already running, without
		// waiting for a response.
		assertEquals("Starting Photon Appbuilder\nPhoton Appbuilder already running\n", start(project));
		Thread.sleep(3000);
		// After the pause the earlier session has ended, so a new start must again wait for a
		// response.
		assertTrue(start(project).endsWith("Received response.\n"));
	}

	@Test
	public void appbuilderThatExitsBeforeConnectingIsAnError() {
		// "false" exits at once without connecting, so the session's exit check yields the
		// "Appbuilder exited" error; a null monitor is also accepted.
		System.setProperty("phab.appbuilder", "false");
		IStatus status = plugin.startPhab(PhabExample.project("stubs"), null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("Appbuilder exited", status.getMessage());
	}

	@Test
	public void unknownKeyIsItsOwnText() {
		assertEquals("no.such.key", PhabUIPlugin.getResourceString("no.such.key"));
		// Even with a plug-in whose bundle is null, an unknown key must still come back as itself.
		new PhabUIPlugin() { public java.util.ResourceBundle getResourceBundle() { return null; } };
		assertEquals("no.such.key", PhabUIPlugin.getResourceString("no.such.key"));
	}
}
