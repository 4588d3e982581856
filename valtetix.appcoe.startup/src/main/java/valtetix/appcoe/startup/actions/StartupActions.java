package valtetix.appcoe.startup.actions;

import java.io.File;

import valtetix.appcoe.core.encryption.Decrypt;
import valtetix.appcoe.core.util.FileUtil;
import valtetix.appcoe.core.util.PDFDecrypt;
import valtetix.appcoe.core.util.TargetXML;
import valtetix.appcoe.doc.Activator;
import valtetix.appcoe.host.HostPluginActivator;
import valtetix.appcoe.license.manager.LicenseManagerClient;
import valtetix.appcoe.license.manager.LicenseNotFoundException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Startup work run from the background job: the kernel check, hiding Quick Access, and
 * license-gated decryption of libraries and PDF manuals. UI work is posted to the display thread
 * with asyncExec.
 */
public class StartupActions {
	private IWorkbench workbench = null;
	private TargetXML targetxml;
	// The directory where all the encrypted libraries are located.
	private static final String ENCRYPTED_DIRECTORY_NAME = "lib";

	// Message dialog title.
	private static final String MESSAGE_DIALOG_TITLE = "AppCOE "
			+ "Optimized Target Code Generator";

	private final String LOCATE_PATH_ERROR = "Could not locate the host library directory."
			+ System.getProperty("line.separator")
			+ "Please contact Contoso Labs for assistance.";
	
	private final String LOCATE_DOCS_PATH_ERROR = "Could not locate the pdfs manuals directory."
			+ System.getProperty("line.separator")
			+ "Please contact Contoso Labs for assistance.";
	
	private static final String ENCRYPTED_PDF_DIRECTORY_NAME = "enc_pdfs";
	
	/**
	 * File names of the manuals inside enc_pdfs; getPDFs maps product strings to them.
	 */
	private static final String MANUAL_OS_ABSTRACTOR = "OS_Abstractor_Interface_reference_Manual.pdf";
	private static final String MANUAL_PSOS_INTERFACE = "pSOS_Interface_Reference_Manual.pdf";
	private static final String MANUAL_VXWORKS_INTERFACE = "VxWorks_Interface_Reference_Manual.pdf";
	private static final String MANUAL_THREADX_INTERFACE = "Threadx_Interface_Reference_Manual.pdf";
	private static final String MANUAL_NUCLEUS_INTERFACE = "Nucleus_Interface_Reference_Manual.pdf";
	private static final String MANUAL_POSIX_INTERFACE = "POSIX_Interface_Reference_Manual.pdf";
	private static final String MANUAL_UITRON_INTERFACE = "micro-ITRON_Interface_reference_Manual.pdf";
	private static final String MANUAL_WINDOWS_INTERFACE = "Windows_Interface_Reference_Manual.pdf";
	private static final String MANUAL_FREERTOS_INTERFACE = "FreeRTOS_Interface_Reference_Manual.pdf";
	private static final String MANUAL_UCOS_INTERFACE = "UCOS_Interface_Reference_Manual.pdf";
	private static final String MANUAL_VRTX_INTERFACE = "VRTX_Interface_Reference_Manual.pdf";
	private static final String MANUAL_QNX_INTERFACE = "QNX_Interface_Reference_Manual.pdf";
	private static final String MANUAL_RTLINUX_INTERFACE = "RTLinux_Interface_Reference_Manual.pdf";
	private static final String MANUAL_RELEASE_NOTES = "Release_Notes.pdf";
	private static final String MANUAL_GETTING_STARTED = "APPCOE_Quick_Start_Guide.pdf";
	private static final String MANUAL_USER = "Application_Common_Operating_Environment_User_Manual.pdf";
	private static final String MANUAL_SYSTEM_CONFIG_GUIDE = "system_configuration_guide.pdf";
	// The DSA public key used to decrypt the PDF manuals.
	private static final String PUBLIC_KEY = "308201B8"
			+ "3082012C06072A8648CE3804013082011F02818100"
			+ "FD7F53811D75122952DF4A9C2EECE4E7"
			+ "F611B7523CEF4400C31E3F80B6512669"
			+ "455D402251FB593D8D58FABFC5F5BA30"
			+ "F6CB9B556CD7813B801D346FF26660B7"
			+ "6B9950A5A49F9FE8047B1022C24FBBA9"
			+ "D7FEB7C61BF83B57E7C6A8A6150F04FB"
			+ "83F6D3C51EC3023554135A169132F675"
			+ "F3AE2B61D72AEFF22203199DD14801C7"
			+ "0215009760508F15230BCCB292B982A2"
			+ "EB840BF0581CF502818100F7E1A085D6"
			+ "9B3DDECBBCAB5C36B857B97994AFBBFA"
			+ "3AEA82F9574C0B3D078267515957"
			+ "8EBAD4594FE67107108180B44916712"
			+ "3E84C281613B7CF09328CC8A6E13C167"
			+ "A8B547C8D28E0A3AE1E2BB3A675916EA"
			+ "37F0BFA213562F1FB627A01243BCCA4F"
			+ "1BEA8519089A883DFE15AE59F06928B6"
			+ "65E807B552564014C3BFECF492A03818"
			+ "50002818100C49891E228997A1980276"
			+ "434CB12C9D57180BA2875CAC1C7EBDC5"
			+ "BB7703EE8E4B9F02C22020F37AA4F7B7"
			+ "DF32CAED016C9FC40FFCEEE8CA542A19"
			+ "19FCF526F0D803BFB0283A0CDF955404"
			+ "3EE85B35402BDA26A1008B0E8E91622D"
			+ "70561A6557F6ABBDFC6E5A0F700E344B"
			+ "F00827240ADA1A7837372ACB8193F20B"
			+ "615E91A32FE";

	public StartupActions(final IWorkbench workbench) {
		this.workbench = workbench;
		// TargetXML supplies the library paths and file names used for every product.
		targetxml = TargetXML.getInstance();
	}
	/**
	 * Hides the Quick Access search field in the top trim
	 */
	public void hideQuickAccess() {
		// This method is called from a background job, so the trim change is posted to the UI
		// thread and the widget is only touched there.
		workbench.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchWindow tempActiveWorkbenchWindow = PlatformUI
						.getWorkbench().getActiveWorkbenchWindow();
				// The top trim is reached through the internal WorkbenchWindow class; any other
				// window type leaves Quick Access visible.
				if (tempActiveWorkbenchWindow instanceof WorkbenchWindow) {
					WorkbenchWindow workWin = (WorkbenchWindow) tempActiveWorkbenchWindow;
					MTrimBar mtb = workWin.getTopTrim();
					for (MTrimElement elem : mtb.getChildren()) {
						if ("SearchField".equals(elem.getElementId())) {
							Control ctrl = (Control) elem.getWidget();
							ctrl.dispose();
							// Only the first element with id SearchField is disposed.
							break;
						}
					}
				}
			}

		});
	}

	/**
	 * Checks the OS and version of kernel if applicable
	 */
	public void checkLinuxVersion() {
		String platform = Platform.getOS();
		if("linux".equals(platform)){
		
			String version = System.getProperty("os.version");
			// Only the first two dot-separated parts are parsed, e.g. "3.10.0" gives major 3,
			// minor 10, which passes the 2.6 check.
			String[] versions = version.split("\\.");
			 
			int major = Integer.parseInt(versions[0]);
			int minor = Integer.parseInt(versions[1]);
			//check if version of kernel is older than 2.6
			if (major < 2 || (major == 2 && minor < 6)) {
				final String message = "This version of Linux is unsupported."
						+ "\nPlease upgrade to an OS with a kernel version 2.6.x or greater"
						+ "\n\n\nCurrent kernel version: " + version;
				// The workbench may only be closed on the UI thread, and closing it disposes an open
				// warning, so it is closed there once the user has dismissed the warning.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(null, MESSAGE_DIALOG_TITLE, message);
						workbench.close();
					}
				});
			}
		}
	}
	/**
	 * Gets the installation path of the host plug-in and determines the users'
	 * machine platform. Then passes the information to the decryption method
	 * which is responsible for decrypting all the files.
	 */
	public void decryptLibs() {
		HostPluginActivator plugin = new HostPluginActivator();
		String platform = Platform.getOS();
		File libroot = null;
		// get the root path.
		File root = new File(plugin.getPluginFolder().toString() + File.separatorChar + ENCRYPTED_DIRECTORY_NAME
				+ File.separatorChar);
		// Each OS gets its own library directory from TargetXML; the interface libraries below are
		// decrypted into that same directory.
		if (root.exists()) {
			if ("win32".equals(platform)) {
				// windows os
				libroot = new File(root, targetxml.getLibPath("Windows", "XP")
						+ File.separatorChar);
				decryptProductLib(libroot, "00", "Windows", "XP");
				// platform is rewritten to the lowercase name because it is passed as the version
				// of the Ada runtime library below.
				platform = "windows";
			} else if ("linux".equals(platform)) {
				// linux os
				libroot = new File(root, targetxml.getLibPath("Linux",
						"2.4.x or Greater")
						+ File.separatorChar);
				decryptProductLib(libroot, "00", "Linux", "2.4.x or Greater");
				platform = "linux";
			} else if ("solaris".equals(platform)) {
				// solaris os
				libroot = new File(root, targetxml.getLibPath("Solaris", "All")
						+ File.separatorChar);
				decryptProductLib(libroot, "00", "Solaris", "All");
				platform = "solaris";
			}
			// Decrypt the ADA runtime libraries and the interface libraries
			decryptProductLib(libroot, "06", "ada_rtl",platform);
			decryptProductLib(libroot, "01", "POSIX_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "04", "VXWORKS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "03", "PSOS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "02", "NUCLEUS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "09", "THREADX_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "05", "UITRON_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "08", "WINDOWS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "10", "FREERTOS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "11", "UCOS_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "12", "VRTX_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "13", "QNX_INTERFACE", "INTERFACE");
			decryptProductLib(libroot, "14", "RTLINUX_INTERFACE", "INTERFACE");
		} else {
			showMessage(LOCATE_PATH_ERROR);
		}
	}
  
	/**
	 * Decrypts one product's library in root and in its process and nonprocess subdirectories when
	 * a license covers the index; index "06" decrypts the two Ada runtime archives instead.
	 * LicenseNotFoundException deletes the library; a null key leaves the files as they are.
	 */
	public void decryptProductLib(File root, String index, String product, String version) {
    	File libproc = new File(root, "process");
    	File libnonproc = new File(root, "nonprocess");

		try {
			String featureKey = checkLibLicense(index, product, version);
			if (featureKey != null) {
				if("06".equals(index))
				{
					//decrypt ada library
					Decrypt.DecryptAdaLib(root, "librtl.a", version);
					Decrypt.DecryptAdaLib(root, "libadartl.a", version);
				}
				else
				{
					DecryptLib(root, product, version);
					DecryptLib(libproc, product, version);
					DecryptLib(libnonproc, product, version);
				}
			}

		} catch (LicenseNotFoundException e) {
			// delete the library upon license not found.
			DeleteLib(root, product, version);
		}
	}
	/**
	 * Gets the installation path of the doc plug-in and decrypts the
	 * manuals that are available without a product license.
	 */
	public void decryptDefaultPDFs()
	{
		Activator plugin = new Activator();
		File root = new File(plugin.getPluginFolder().toString()
				+ File.separatorChar + ENCRYPTED_PDF_DIRECTORY_NAME
				+ File.separatorChar);
		if (root.exists()) {
			// These four manuals are decrypted without any license check; the names must match the
			// keys in getPDFs.
			decryptCopyPdfs(root, "Release_Notes");
			decryptCopyPdfs(root, "OS Porting");
			decryptCopyPdfs(root, "APPCOE_Quick_Start_Guide");
			decryptCopyPdfs(root, "system_configuration_guide");
		}
	}

	public void decryptPDFs() {
		Activator plugin = new Activator();
		String platform = Platform.getOS();
		File docsroot = null;
		// get the root path.
		File root = new File(plugin.getPluginFolder().toString()
				+ File.separatorChar + ENCRYPTED_PDF_DIRECTORY_NAME
				+ File.separatorChar);
		if (root.exists()) {

			// Windows and Linux both use the OS Abstractor manual under Feature_100; Solaris looks
			// in its TargetXML library subdirectory.
			if ("win32".equals(platform)) {
				// windows os
				docsroot = new File(root + File.separator);
				checkPDFsLicense(docsroot, "00", "Windows");
			} else if ("linux".equals(platform)) {
				// linux os
				docsroot = new File(root + File.separator);
				checkPDFsLicense(docsroot, "00", "Linux");
			} else if ("solaris".equals(platform)) {
				// solaris os
				docsroot = new File(root, targetxml.getLibPath("Solaris", "All")
						+ File.separatorChar);
				checkPDFsLicense(docsroot, "00", "Solaris");
			}
			checkPDFsLicense(docsroot, "01", "POSIX_INTERFACE");
			checkPDFsLicense(docsroot, "04", "VXWORKS_INTERFACE");
			checkPDFsLicense(docsroot, "03", "PSOS_INTERFACE");
			checkPDFsLicense(docsroot, "02", "NUCLEUS_INTERFACE");
			checkPDFsLicense(docsroot, "09", "THREADX_INTERFACE");
			checkPDFsLicense(docsroot, "05", "UITRON_INTERFACE");
			checkPDFsLicense(docsroot, "08", "WINDOWS_INTERFACE");
			checkPDFsLicense(docsroot, "10", "FREERTOS_INTERFACE");
			checkPDFsLicense(docsroot, "11", "UCOS_INTERFACE");
			checkPDFsLicense(docsroot, "12", "VRTX_INTERFACE");
			checkPDFsLicense(docsroot, "13", "QNX_INTERFACE");
			checkPDFsLicense(docsroot, "14", "RTLINUX_INTERFACE");
		} else {
			showMessage(LOCATE_DOCS_PATH_ERROR);
		}
	}
  
	/**
	 * Checks the license for the library product.
	 * 
	 * @param licIndex
	 *            String library index
	 * @param product
	 *            String library product
	 * @param version
	 *            String library version
	 * @return String the licensed feature key, or null if none is licensed
	 * @throws LicenseNotFoundException
	 */
	private String checkLibLicense(String licIndex, String product,
			String version) throws LicenseNotFoundException

	{
		String feature_key = null;
		String val = null;

		LicenseManagerClient manager = LicenseManagerClient.getInstance();
		if (licIndex.compareTo("0") == 0) {
			feature_key = "Feature_100";
		} else {
			// Index "14" gives Feature_114.
			feature_key = "Feature_1" + licIndex;
		}

		// Lookup order: the exact feature, then Feature_002 or any tier variant of this key, then
		// any tier of Feature_107. A Feature_107 tier grants every index and returns Feature_107
		// rather than the indexed key.
		if (manager.getFeature(feature_key) != null) {
			val = feature_key;
		} else if (manager.getFeature("Feature_002") != null
				|| manager.getFeature(feature_key + "_10K") != null
				|| manager.getFeature(feature_key + "_20K") != null
				|| manager.getFeature(feature_key + "_50K") != null
				|| manager.getFeature(feature_key + "_150K") != null
				|| manager.getFeature(feature_key + "_500K") != null
				|| manager.getFeature(feature_key + "_500K+") != null
				|| manager.getFeature(feature_key + "_UDK") != null) {
			val = feature_key;
		} else {
			feature_key = "Feature_107";
			if (manager.getFeature(feature_key + "_10K") != null
					|| manager.getFeature(feature_key + "_20K") != null
					|| manager.getFeature(feature_key + "_50K") != null
					|| manager.getFeature(feature_key + "_150K") != null
					|| manager.getFeature(feature_key + "_500K") != null
					|| manager.getFeature(feature_key + "_500K+") != null
					|| manager.getFeature(feature_key + "_UDK") != null) {
				val = feature_key;
			}
		}
		return val;
	}

	private void checkPDFsLicense(File root, String licIndex, String product) {
		String feature_key = null;
		// Index "00" gives Feature_100, "09" gives Feature_109. Unlike libraries, only the exact
		// feature unlocks a manual; tier variants and Feature_002 are not consulted.
		if (licIndex.compareTo("00") == 0) {
			feature_key = "Feature_100";
		} else {
			feature_key = "Feature_1" + licIndex;
		}
		try {
			LicenseManagerClient manager = LicenseManagerClient.getInstance();
			if (manager.getFeature(feature_key) != null)
				decryptCopyPdfs(root, product);
		} catch (LicenseNotFoundException e) {
			// no license: the manual is left encrypted
		}
	}


	/**
	 * Decrypts the library file and places the decrypted version in the specified directory.
	 * 
	 * @param root
	 *            The directory holding the encrypted library.
	 * @param product
	 *            The library product.
	 * @param version
	 *            The library version.
	 */
	private void DecryptLib(File root, String product, String version)
    {
    	// The plain name is prefix + name + suffix from TargetXML; the encrypted copy adds ".enc"
    	// to it.
    	String filename = targetxml.getLibPrefix(product, version) +
   				targetxml.getLibName(product, version) + targetxml.getLibSuffix(product, version);
    	File file = new File(root, filename + ".enc");
		
		File target_file = new File(root, filename);
		// An existing decrypted file is never overwritten, so each library is decrypted once; the
		// plain file must be removed to decrypt it again.
		if(!target_file.exists())
		{
			if (file.exists()) {
				Decrypt dec = new Decrypt();
				dec.decrypt_file(file, target_file);
			}
		}
    }

	/**
	 * Deletes the library 
	 * @param root root path to delete from
	 * @param product the library product
	 * @param version the library version
	 */
	private void DeleteLib(File root, String product, String version)
	{
		String filename;
		// The Ada runtime uses the same fixed archive names that decryptProductLib decrypts; other
		// products are named through TargetXML.
		if(!product.contains("ada_rtl")){
			filename = targetxml.getLibPrefix(product, version) +
				targetxml.getLibName(product, version) + targetxml.getLibSuffix(product, version);
			FileUtil.recursiveDeleteFile(root,	filename);
		}
		else {	
			filename = "librtl.a";
			FileUtil.recursiveDeleteFile(root,	filename);
			filename = "libadartl.a";
			FileUtil.recursiveDeleteFile(root,	filename);
		}
		
	}
	
	/**
     * Decrypts the manual of the given product in place
     * 
     */
	private void decryptCopyPdfs(File pdf_root, String product) {

		String fileName = getPDFs(product);
		File docRoot = null;
		if (pdf_root.exists()) {
			docRoot = new File(pdf_root, fileName);
			// Input and output paths are the same, so the manual is replaced by its decrypted
			// form in place.
			PDFDecrypt pdf = new PDFDecrypt(PUBLIC_KEY, docRoot.getAbsolutePath(), docRoot.getAbsolutePath());
			pdf.decrypt();
		}
	}
	/**
	 * Maps a product name to the file name of its manual.
	 * 
	 * @param product
	 * @return the manual's file name, or an empty string if unknown
	 */
	private String getPDFs(String product) {
		// Keys must match exactly the product strings passed by decryptPDFs and
		// decryptDefaultPDFs; "OS Porting" maps to the user manual.
		String fileName = "";
		if (product.equals("Windows") || product.equals("Linux")) {
			fileName = MANUAL_OS_ABSTRACTOR;
		} else if (product.equals("system_configuration_guide")) {
			fileName = MANUAL_SYSTEM_CONFIG_GUIDE;
		} else if (product.equals("Release_Notes")) {
			fileName = MANUAL_RELEASE_NOTES;
		} else if (product.equals("APPCOE_Quick_Start_Guide")) {
			fileName = MANUAL_GETTING_STARTED;
		} else if (product.equals("OS Porting")) {
			fileName = MANUAL_USER;
		}
		else if (product.equals("POSIX_INTERFACE")) {
			fileName = MANUAL_POSIX_INTERFACE;
		}
		else if (product.equals("NUCLEUS_INTERFACE")) {
			fileName = MANUAL_NUCLEUS_INTERFACE;
		}
		else if (product.equals("THREADX_INTERFACE")) {
			fileName = MANUAL_THREADX_INTERFACE;
		}
		else if (product.equals("VXWORKS_INTERFACE")) {
			fileName = MANUAL_VXWORKS_INTERFACE;
		}
		else if (product.equals("PSOS_INTERFACE")) {
			fileName = MANUAL_PSOS_INTERFACE;
		}
		else if (product.equals("UITRON_INTERFACE")) {
			fileName = MANUAL_UITRON_INTERFACE;
		}
		else if (product.equals("WINDOWS_INTERFACE")) {
			fileName = MANUAL_WINDOWS_INTERFACE;
		}
		else if (product.equals("FREERTOS_INTERFACE")) {
			fileName = MANUAL_FREERTOS_INTERFACE;
		}
		else if (product.equals("UCOS_INTERFACE")) {
			fileName = MANUAL_UCOS_INTERFACE;
		}
		else if (product.equals("VRTX_INTERFACE")) {
			fileName = MANUAL_VRTX_INTERFACE;
		}
		else if (product.equals("QNX_INTERFACE")) {
			fileName = MANUAL_QNX_INTERFACE;
		}
		else if (product.equals("RTLINUX_INTERFACE")) {
			fileName = MANUAL_RTLINUX_INTERFACE;
		}
		return fileName;
	}

	/**
	 * Opens a message dialog to the provided message.
	 * <p>
	 * The dialog is opened asynchronously so the calling thread is not
	 * blocked until the dialog is closed.
	 * 
	 * @param message
	 *            The message to display to the user.
	 */
	private void showMessage(final String message) {
		// Display.getDefault() lets this be called from the background job; the null parent makes
		// the dialog a top-level shell.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(null, MESSAGE_DIALOG_TITLE,
						message);
			}
		});
	}
}
