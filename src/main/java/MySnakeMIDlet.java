import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * This class implements MIDlet.
 */
public class MySnakeMIDlet extends MIDlet implements CommandListener {

	// device types
	/**
	 * These values select the title image and the drawing colours.
	 */
	public static final int COLORS_DEVICE = 0;
	public static final int GRAYTONES_DEVICE = 1;
	public static final int BW_DEVICE = 2;

	private int deviceType; // type of the device

	private MySnakeTitleCanvas titleCanvas = null; // title canvas
	private MySnakeGameCanvas gameCanvas = null; // game canvas

	/**
	 *MySnake game's commands.
	 */
	private Command cmdExit = new Command("Esci", Command.EXIT, 1);
	private Command cmdStart = new Command("Gioca", Command.SCREEN, 2);
	private Command cmdBack = new Command("Indietro", Command.BACK, 2);

	/**
	 * Constructs a MIDlet.
	 */
	public MySnakeMIDlet() {
		// get current display
		Display display = Display.getDisplay(this);

		// set device type
		if (display.isColor()) // colors device
			deviceType = COLORS_DEVICE;
		else if (display.numColors()>=256) // graytones device
			deviceType = GRAYTONES_DEVICE;
		else // b/w device
			deviceType = BW_DEVICE;

		titleCanvas = new MySnakeTitleCanvas(deviceType); // generate title canvas

		// set action commands to title canvas
		titleCanvas.addCommand(cmdExit);
		titleCanvas.addCommand(cmdStart);
		titleCanvas.setCommandListener(this);
	}

	/**
	 * Performs the user selected action.
	 * @param  command command to execute
	 * @param  displayable displayable at the action's generation
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Exit command
		if (command==cmdExit)
			shutdown();

		// Start command
		else if (command==cmdStart) {
			// the first time generate game canvas
			if (gameCanvas==null) {
				// The game canvas is created once and reused. Its thread is started again on each
				// Start.
				gameCanvas = new MySnakeGameCanvas(deviceType);

				// set action commands to game canvas
				gameCanvas.addCommand(cmdExit);
				gameCanvas.addCommand(cmdBack);
				gameCanvas.setCommandListener(this);
			}

			// set current display to game canvas
			Display display = Display.getDisplay(this);
			// The canvas is shown before the thread starts, so the first repaint goes to the
			// visible screen.
			display.setCurrent(gameCanvas);

			// START THE GAME
			gameCanvas.startGame();
		}

		// Back command
		else if (command==cmdBack) {
			// if game is stopped succesfully set current
			// display to title canvas
			if (gameCanvas.stopGame()) {
				// stopGame returns false until the game loop has started. Back is then ignored and
				// the game screen stays current.
				Display display = Display.getDisplay(this);
				display.setCurrent(titleCanvas);
			}
		}
	}

	/**
	 * When application starts.
	 */
	public void startApp() {
		// set current display to title canvas
		Display display = Display.getDisplay(this);
		display.setCurrent(titleCanvas);
	}

	/**
	 * When application is paused.
	 */
	public void pauseApp() {
	}

	/**
	 * When application is destroyed.
	 */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * When application ends.
	 */
	public void shutdown() {
		// notifyDestroyed does not call destroyApp itself, so cleanup is invoked here first.
		destroyApp(false);
		notifyDestroyed();
	}
}
