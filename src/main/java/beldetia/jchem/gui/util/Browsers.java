package beldetia.jchem.gui.util;

import beldetia.jchem.gui.MessageDialog;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens a URI in the system browser without blocking the caller.
 */
public class Browsers {

	public static void displayInBrowser(String uri) {
		try {
			if (Desktop.isDesktopSupported()) {
				// Browsing runs on a separate thread so a slow browser launch does not block the
				// calling thread; a new executor is created on every call and shut down once its
				// task is done.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.submit(() -> {
					try {
						Desktop.getDesktop().browse(new URI(uri));
					} catch (Exception e1) {
						// Failures inside the task, such as a malformed URI, are only printed and
						// never reach the caller.
						e1.printStackTrace();
					}
				});
				executor.shutdown();
			} else {
				MessageDialog.showMessage(null, "Failed to open system browser.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
