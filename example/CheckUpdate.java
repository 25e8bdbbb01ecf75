import EvteTec.UpdateManager;

/**
 * Example: a program of version 1.2.3 checks the update information at the
 * location given as its first argument and tells the user.
 */
public class CheckUpdate {
	private static final String HOMEPAGE = "https://example.org/";

	public static void main(String[] args) {
		// The version is passed as major, medium, minor; args[0] must be given or this throws.
		UpdateManager updateManager = new UpdateManager(1, 2, 3, args[0]);
		updateManager.message(null, HOMEPAGE);
		// Exits explicitly so threads left running by the dialog do not keep the program alive.
		System.exit(0);
	}
}
