/*
 * Eclipse UI plugin that keeps its single instance in a static field, loads a resource bundle for
 * localized strings and tracks one running PhabBuilderSession per project. startPhab starts a
 * session thread and polls it with progress reporting until it connects. Only a connected session
 * is recorded, and finishPhab drops the record. The static helpers reach the instance through
 * getDefault, so the constructor must have run before they are called.
 */
package com.alrarix.tools.ide.phab.ui;

import com.alrarix.tools.ide.phab.internal.ui.PhabBuilderSession;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class PhabUIPlugin extends AbstractUIPlugin {

	//The shared instance.
	private static PhabUIPlugin plugin;	

	//Resource bundle.
	private ResourceBundle resourceBundle;
	
	/**
	 * Maps each IProject to its connected PhabBuilderSession, and startPhab checks it to avoid
	 * starting a second session for the same project.
	 */
	private HashMap phabSessions = new HashMap();
	
	public PhabUIPlugin() {
		plugin = this;
		try {
			resourceBundle = ResourceBundle.getBundle("com.alrarix.tools.ide.phab.ui.PhabUIPluginResources");
		} catch(MissingResourceException exception) {
			// With no bundle, getResourceString hands every key back unchanged.
			resourceBundle = null;
		}
	}

	/**
	 * Gets the default.
	 */
	public static PhabUIPlugin getDefault() {
		return plugin;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault().getResourceBundle();
		if(bundle == null) return key;
		try {
			return bundle.getString(key);
		} catch(MissingResourceException exception) {
			return key;
		}
	}
	
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
	
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}
		
	public static Shell getActiveWorkbenchShell() {
		return getActiveWorkbenchWindow().getShell();
	}
	
	public IStatus startPhab(IProject project, IProgressMonitor monitor) {
		if(monitor == null)	monitor = new NullProgressMonitor();
		// The total of 60 work units matches the polling limit, so each half-second poll advances
		// the bar by one unit.
		monitor.beginTask(getResourceString("PhabUIPlugin.Starting_Photon_Appbuilder_2"), 60);
		if(phabSessions.containsKey(project)) {
			monitor.setTaskName(getResourceString("PhabUIPlugin.Photon_Appbuilder_already_running_3"));
			try {
				Thread.sleep(1000);
			} catch(InterruptedException ignore) {} 
			finally { monitor.done(); }
			return Status.OK_STATUS;
		}
		monitor.subTask(getResourceString("PhabUIPlugin.Waiting_for_response_from_appbuilder..._4"));
		PhabBuilderSession psession = new PhabBuilderSession(project);
		psession.start();
		int attempts = 0;
		try {
			// Poll the session until it connects, dies, is cancelled or the attempts run out.
			while(!monitor.isCanceled() && !psession.isConnected() && psession.isAlive()) {
				try {
					Thread.sleep(500);			
					monitor.worked(1);
					// The old count is compared, so the loop breaks on the 61st pass, after about
					// 30.5 seconds without a connection or thread exit.
					if(attempts++ >= 60) break;
				} catch(InterruptedException exception) {
					psession.interrupt();
					return Status.CANCEL_STATUS;
				}
			}
			if(!psession.isConnected()) {
				psession.interrupt();
				// On timeout or thread exit, the session's own status is returned.
				if(!monitor.isCanceled()) return psession.getStatus();
			}
			else {
				monitor.worked(60);
				monitor.subTask(getResourceString("PhabUIPlugin.Received_response._5"));
				phabSessions.put(project, psession);
			}
		} finally {
			monitor.done();
		}
		return Status.OK_STATUS;
	}
	
	public void finishPhab(IProject project) {
		// Once the record is removed, the next startPhab for this project launches a new session.
		phabSessions.remove(project);
	}

	public String getUniqueIdentifier() {
		if (plugin != null) {
			return plugin.getBundle().getSymbolicName();
		} else {
			// The static instance is only null before the constructor has run.
			return "";
		}
	}
}
