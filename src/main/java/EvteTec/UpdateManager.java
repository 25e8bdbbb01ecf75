package EvteTec;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

public class UpdateManager {
	private int[] internal = { -1, -1, -1 };
	private int[] external = { -1, -1, -1 };
	private String url = "";
	private boolean connection = false;
	private boolean dataIntegrity = false;
	private boolean isNewerVersion = false;
	private String updateMessage = "";

	/**
	 * Checks for updates and provides some basic information - notice: no info is
	 * displayed!
	 * 
	 */
	public UpdateManager(int major, int medium, int minor, String location) {
		internal[0] = major; // Major Version Number
		internal[1] = medium; // Medium Version Number
		internal[2] = minor; // Minor Version Number
		// checkUpdates must run first because it fills external and url, which the integrity check
		// reads. It also overwrites any dataIntegrity value that checkUpdates set.
		connection = checkUpdates(location);
		// A value of -1 means that version field was never parsed. An empty url fails the check as
		// well.
		if (external[0] == -1 || external[1] == -1 || external[2] == -1 || url.length() == 0)
			dataIntegrity = false;
		else
			dataIntegrity = true;
		// This runs even when the data is invalid. With external still at -1, the result is false
		// for any non-negative internal version.
		isNewerVersion = compareVersion();
	}

	// partial methods
	/**
	 * Compares two versions (x.y.z format)
	 * 
	 * @return true, if external version has a higher version number
	 */
	private boolean compareVersion() {
		// Compares field by field, major first. For example, 1.3.0 against internal 1.2.9 is newer
		// because 3 > 2, and minor is never looked at. Equal versions give false.
		if (external[0] > internal[0])
			return true;
		else if (external[0] == internal[0]) // same major version?
			if (external[1] > internal[1])
				return true;
			else if (external[1] == internal[1]) // same medium
				if (external[2] > internal[2])
					return true;
				else
					return false;
			else
				return false;
		else
			return false;
	}

	/**
	 * Downloads the update information. The first line holds the major, medium and
	 * minor version number and the URL of the update, separated by tabs. Further
	 * lines not starting with ### form the update message.
	 * 
	 * @return false, if the location is no valid URL, otherwise true
	 */
	private boolean checkUpdates(String location) {
		URL url = null;
		URLConnection urlConn = null;
		InputStreamReader inStream = null;
		BufferedReader buff = null;

		// Data
		String updateInfo = "";
		String message = "";

		// Network
		try {
			url = new URL(location);
			urlConn = url.openConnection();
			inStream = new InputStreamReader(urlConn.getInputStream());
			buff = new BufferedReader(inStream);

			// updateInfo
			updateInfo = buff.readLine();

			// download message, if available.
			// A message could tell something about technical problems.
			while (true) {
				String nextLine = buff.readLine();
				if (nextLine == null)
					break;
				// Lines starting with ### are skipped. Every kept line gets a trailing newline.
				if (!nextLine.startsWith("###"))
					message += nextLine + "\n";
			}

			// parsing
			String data[] = updateInfo.split("\t");
			external[0] = Integer.parseInt(data[0]);
			external[1] = Integer.parseInt(data[1]);
			external[2] = Integer.parseInt(data[2]);
			this.url = data[3];
			updateMessage = message;
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Only a malformed location makes connection false.
			return false;
		} catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException | NumberFormatException e1) {

			// An I/O failure or an empty, short or non-numeric first line still returns true, so
			// connection stays true. A field that was not parsed stays -1 or empty, and the
			// integrity branch of message() handles the case.
			dataIntegrity = false;
		} finally {
			try {
				if (buff != null)
					buff.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	// methods
	/**
	 * Opens Browser with the URL
	 * 
	 * @return true, if it is successful, otherwise it returns false
	 */
	public boolean browseURL() {
		Desktop desktop = null;
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
			try {
				URI uri = new URI(url);
				desktop.browse(uri);
				return true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		// A false result tells the caller to show the URL as text instead.
		return false; // no Desktop support; URL needs to be displayed
	}

	/**
	 * Opens Browser with the given homepage instead of the update URL
	 * 
	 * @param homepage Given homepage
	 * @return true, if it is successful, otherwise it returns false
	 */
	public boolean browseURL(String homepage) {
		Desktop desktop = null;
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
			try {
				URI uri = new URI(homepage);
				desktop.browse(uri);
				return true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false; // no Desktop support; URL needs to be displayed
	}

	// get-methods
	public boolean isConnection() {
		return connection;
	}

	public boolean isDataIntegrity() {
		return dataIntegrity;
	}

	public boolean isNewerVersion() {
		return isNewerVersion;
	}

	public String getUrl() {
		return url;
	}

	// message functions
	/**
	 * Displays a message depending on the given information and could initialize -
	 * if necessary - the browsing with the web browser.
	 * 
	 * @param frame frame which is using the functionality
	 * @param HOMEPAGE homepage which is used, if no valid url is detected
	 */
	public void message(Component frame, final String HOMEPAGE) {
		String msg;
		int r = 0;
		// Checks run in order: connection, then integrity, then version. Nothing is shown when no
		// newer version exists.
		if (!isConnection()) {
			msg = "The update information could not be downloaded.\nYou can find further information at\n" + HOMEPAGE;
			JOptionPane.showConfirmDialog(frame, msg, "No connection", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE);
		} else if (!isDataIntegrity()) {
			msg = "The update information could not be downloaded.\nYou can find further information at\n" + HOMEPAGE
					+ "\n\nDo you want to open this page right now?";
			r = JOptionPane.showConfirmDialog(frame, msg, "Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if (r == JOptionPane.YES_OPTION) {
				// Opens HOMEPAGE because url may be empty or unusable here.
				boolean success = browseURL(HOMEPAGE);
				if (!success)
					JOptionPane.showMessageDialog(frame,
							"The browser could not be opened.\nYou find the update at\n" + HOMEPAGE + ".");
			}
		} else { // data integrity is ok. Check version.
			if (isNewerVersion()) {
				if (updateMessage.length() == 0) {
					msg = "A program update (Version " + external[0] + "." + external[1] + "." + external[2]
							+ ") is available.\n" + "Do you want to open the website (" + getUrl() + ")\n"
							+ "now in your browser ?";
					r = JOptionPane.showConfirmDialog(frame, msg, "Update available", JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE);
				} else { // if updateMessage available
					// The server message follows after a blank line, and only when it is
					// non-empty.
					msg = "A program update (Version " + external[0] + "." + external[1] + "." + external[2]
							+ ") is available.\n" + "Do you want to open the website  (" + getUrl() + ")\n"
							+ "now in your browser ?\n\n" + updateMessage;
					r = JOptionPane.showConfirmDialog(frame, msg, "Update available", JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE);
				}
				if (r == JOptionPane.YES_OPTION) {
					boolean success = browseURL();
					if (!success)
						JOptionPane.showMessageDialog(frame,
								"The browser could not be opened.\nYou find the update at\n" + getUrl() + ".");
				}
			}

		}
	}
}
