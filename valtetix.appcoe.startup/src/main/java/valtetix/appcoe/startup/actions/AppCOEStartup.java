/*
 * Runs at workbench startup and moves setup into a background job. The job builds one
 * StartupActions, checks the Linux kernel, hides Quick Access, then decrypts libraries and manuals
 * while reporting progress.
 */
package valtetix.appcoe.startup.actions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class AppCOEStartup implements IStartup {
	public AppCOEStartup() {
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		 
		//check library decryption and copy doc files in a background job
		Job job = new Job("AppCOE Initialization") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				StartupActions action = new StartupActions(workbench);
				// This runs before beginTask. On an old kernel it only queues a warning and a
				// workbench close on the UI thread, so the later steps still run.
				action.checkLinuxVersion();
				// Four steps of 20 reach 80 of the 100 units, and done() closes the task.
				monitor.beginTask("Initializing AppCOE", 100);
				monitor.subTask("Hiding Quick Access Bar");
				action.hideQuickAccess();
				monitor.worked(20);
				monitor.subTask("Decrypting Libraries");
				action.decryptLibs();
				monitor.worked(20);
				monitor.subTask("Decrypting PDFs");
				action.decryptPDFs();
				monitor.worked(20);
				action.decryptDefaultPDFs();
				monitor.worked(20);
				monitor.done();
				return Status.OK_STATUS;
			}
			
		};
		// schedule() returns at once, so earlyStartup does not wait for the job.
		job.schedule();
	}

}
