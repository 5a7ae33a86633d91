/*
 * Runs the appbuilder in a background thread and waits for it to connect back to a loopback server
 * socket whose port it is given. The status starts as an error and becomes OK only once a
 * connection is accepted, which also sets connected. The session ends when that connection closes,
 * the thread is interrupted, the appbuilder exits or an I/O error occurs. On every path the
 * process is destroyed and the plug-in's finishPhab is called for the project.
 */
package com.alrarix.tools.ide.phab.internal.ui;

import com.alrarix.tools.ide.phab.ui.PhabUIPlugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs the appbuilder in a project's folder and keeps the session while the appbuilder stays
 * connected; the appbuilder is named by the system property phab.appbuilder and is given the
 * port to connect back to.
 */
public class PhabBuilderSession extends Thread {

	private IProject project;
	
	/**
	 * Set once a connection is accepted and never cleared here; volatile so that other threads
	 * polling it see the change.
	 */
	private volatile boolean connected;
	
	/**
	 * Kept if the thread is interrupted before any connection, otherwise replaced by OK or by the
	 * failure's message.
	 */
	private volatile IStatus status = Status.error(PhabUIPlugin.getResourceString("PhabBuilderSession.No_response_from_appbuilder_1"));
	
	public PhabBuilderSession(IProject project) {
		this.project = project;
	}

	public boolean isConnected() {
		return connected;
	}

	public IStatus getStatus() {
		return status;
	}

	public void run() {
		Process process = null;
		// Port 0 lets the system choose a free port, and binding to loopback keeps the socket
		// reachable only from this machine.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(250);
			process = new ProcessBuilder(System.getProperty("phab.appbuilder", "appbuilder"), String.valueOf(server.getLocalPort()))
				.directory(project.getLocation().toFile()).inheritIO().start();
			// Short accepts, so that neither an interrupt nor the appbuilder's exit is missed.
			while(!isInterrupted()) {
				try(Socket socket = server.accept()) {
					status = Status.OK_STATUS;
					connected = true;
					// The session lasts until the appbuilder closes the connection.
					while(socket.getInputStream().read() != -1);
					return;
				} catch(SocketTimeoutException exception) {
					// A timeout while the process is gone means it exited without connecting; the
					// IOException turns this into the error status.
					if(!process.isAlive()) throw new IOException(PhabUIPlugin.getResourceString("PhabBuilderSession.Appbuilder_exited_2"));
				}
			}
		} catch(IOException exception) {
			status = Status.error(exception.getMessage());
		} finally {
			// Also runs after a normal session end, so the appbuilder is stopped however the
			// session ended.
			if(process != null) process.destroy();
			PhabUIPlugin.getDefault().finishPhab(project);
		}
	}
}
