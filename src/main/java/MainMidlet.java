/*
 * Runs the game as a MIDlet: the constructor builds one GameScreen and starts its thread, and the
 * lifecycle callbacks show, hide or stop that screen while keeping GameScreen.isHidden in step.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	private static GameScreen mainScreen;
	static Display display;

	public MainMidlet() {
		display = Display.getDisplay(this);
		try {
			// If this constructor throws, the thread never starts and mainScreen stays null, which
			// the null checks in the other callbacks allow for.
			mainScreen = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public final void startApp() {
		// Showing the screen that is already current would make the host hide it again afterwards.
		if (display.getCurrent() != mainScreen)
			display.setCurrent(mainScreen);
		else if (mainScreen != null)
			mainScreen.showNotify();
		GameScreen.isHidden = false;
	}

	public final void pauseApp() {
		if (mainScreen != null)
			mainScreen.hideNotify();
		this.notifyPaused();
		GameScreen.isHidden = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (mainScreen != null)
			GameScreen.stopGame();
		mainScreen = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		this.notifyDestroyed();
	}

}
