/*
 * Tests UpdateManager against update-information files written to a temporary folder and read
 * through file: URLs, whose first line holds tab-separated major, medium and minor numbers and a
 * download URL. The getter tests cover version comparison and the three states of connection, data
 * integrity and newer version. The dialog tests run message() on a thread of their own, find the
 * showing JDialog, check its title and text, then answer it on the event thread. Each dialog test
 * has a timeout, since its polling loops would otherwise never end.
 */
package EvteTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateManagerTest {
	private static final String HOMEPAGE = "https://example.org/";
	private static final String UPDATE_URL = "https://example.org/download";

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes an update-information file and returns its file: URL. */
	private String updateFile(String content) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.toURI().toString();
	}

	private String missingFile() {
		// The file is never created, so the URL is well-formed but unreadable: connection holds
		// while data integrity fails.
		return new File(folder.getRoot(), "missing.txt").toURI().toString();
	}

	private boolean isNewer(String version) throws IOException {
		// Only the version fields vary. For example, "2\t0\t0" becomes "2\t0\t0\t<url>\n", which
		// is compared against 1.2.3.
		return new UpdateManager(1, 2, 3, updateFile(version + "\t" + UPDATE_URL + "\n")).isNewerVersion();
	}

	@Test
	public void findsNewerVersion() throws IOException {
		UpdateManager manager = new UpdateManager(1, 2, 3, updateFile("1\t3\t0\t" + UPDATE_URL + "\n"));
		assertTrue(manager.isConnection());
		assertTrue(manager.isDataIntegrity());
		assertTrue(manager.isNewerVersion());
		assertEquals(UPDATE_URL, manager.getUrl());
	}

	@Test
	public void comparesMajorThenMediumThenMinor() throws IOException {
		assertTrue(isNewer("2\t0\t0"));
		// 0.9.9 loses on major despite its higher medium and minor numbers. 1.1.9 loses on medium,
		// and an equal 1.2.3 is not newer.
		assertFalse(isNewer("0\t9\t9"));
		assertFalse(isNewer("1\t1\t9"));
		assertFalse(isNewer("1\t2\t3"));
	}

	@Test
	public void unreadableAndMalformedLocations() {
		UpdateManager missing = new UpdateManager(1, 2, 3, missingFile());
		assertTrue(missing.isConnection());
		assertFalse(missing.isDataIntegrity());
		assertFalse(missing.isNewerVersion());
		// Unlike a missing file, a location with no scheme fails the connection check itself.
		assertFalse(new UpdateManager(1, 2, 3, "update.txt").isConnection());
	}

	@Test
	public void emptyShortOrNonNumericFirstLineIsInvalidData() throws IOException {
		// The cases are an empty file, a line with three numbers but no URL, and a non-numeric
		// medium field.
		for (String content : new String[] { "", "1\t3\t0\n", "1\tx\t0\t" + UPDATE_URL + "\n" }) {
			UpdateManager manager = new UpdateManager(1, 2, 3, updateFile(content));
			assertTrue(manager.isConnection());
			assertFalse(manager.isDataIntegrity());
		}
	}

	/** Calls message() as a program does, on a thread of its own, and returns the dialog it shows. */
	private JOptionPane showMessage(UpdateManager manager) throws InterruptedException {
		// message() does not return until the dialog is answered, so running it here would block
		// the test.
		new Thread(() -> manager.message(null, HOMEPAGE)).start();
		while (true) {
			// Polls every 50 ms until a dialog shows. The first content component is cast to the
			// JOptionPane.
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			Thread.sleep(50);
		}
	}

	private String title(JOptionPane pane) {
		return ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle();
	}

	/** Answers Yes and waits until the stand-in browser has recorded the URL. */
	private void answerYesAndAwaitBrowser(JOptionPane pane, String url) throws Exception {
		Path record = Paths.get(System.getenv("BROWSER_RECORD"));
		// Clears any earlier record so that a URL left by a previous test cannot end the wait.
		Files.deleteIfExists(record);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
		while (!Files.exists(record) || !Files.readAllLines(record).contains(url))
			Thread.sleep(50);
	}

	@Test(timeout = 30000)
	public void updateAvailableOpensUpdateUrl() throws Exception {
		JOptionPane pane = showMessage(new UpdateManager(1, 2, 3,
				updateFile("1\t3\t0\t" + UPDATE_URL + "\n### internal note\nFixes the start.\n")));
		assertEquals("Update available", title(pane));
		String message = (String) pane.getMessage();
		assertTrue(message.contains("Version 1.3.0") && message.contains(UPDATE_URL));
		// The "###" line is left out of the message, and the remaining text follows a blank line.
		assertTrue(message.endsWith("\n\nFixes the start.\n"));
		answerYesAndAwaitBrowser(pane, UPDATE_URL);
	}

	@Test(timeout = 30000)
	public void dataErrorOpensHomepage() throws Exception {
		JOptionPane pane = showMessage(new UpdateManager(1, 2, 3, missingFile()));
		assertEquals("Error!", title(pane));
		answerYesAndAwaitBrowser(pane, HOMEPAGE);
	}

	@Test(timeout = 30000)
	public void malformedLocationShowsNoConnection() throws Exception {
		JOptionPane pane = showMessage(new UpdateManager(1, 2, 3, "update.txt"));
		assertEquals("No connection", title(pane));
		// Answering No lets the message thread finish without opening anything.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
	}

	@Test(timeout = 30000)
	public void upToDateShowsNothing() throws IOException {
		// This runs on the test thread, so if a dialog appeared the call would block until the
		// timeout failed the test.
		new UpdateManager(1, 2, 3, updateFile("1\t2\t3\t" + UPDATE_URL + "\n")).message(null, HOMEPAGE);
	}
}
