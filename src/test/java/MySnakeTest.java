import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts MySnake in MicroEmulator, headless, as the phone does, and plays it with the soft keys
 * and the arrow keys. Private game state is only set where a rule needs the random food in a known
 * place, and read to follow the snake.
 */
public class MySnakeTest {

	private static final int GREEN = 0x008000, RED = 0x800000, BLUE = 0x000080, WHITE = 0xFFFFFF;

	private DisplayAccess da;
	private int snakeColour = GREEN, foodColour = RED; // what this phone draws them in
	private int replays; // games that play started again

	@Test
	public void launchShowsTitleWithEsciAndGioca() throws Exception {
		launch();
		assertEquals("Esci Gioca", labels());
	}

	@Test
	public void giocaShowsGameAndSnakeMovesRightACellATick() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		assertEquals("Esci Indietro", labels());
		int[] h = head(game);
		assertEquals(7, h[0]);
		await(() -> head(game)[1]==h[1]+1);
		await(() -> head(game)[1]==h[1]+2);
		await(() -> cell(game, 7, h[1]+2)==GREEN && cell(game, 7, h[1]+1)==WHITE);
		assertEquals(7, head(game)[0]);
	}

	@Test
	public void arrowKeysTurnOnceATickNeverBackOnTheSameAxisOnceLonger() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		key(Canvas.LEFT); // one cell long: it may turn back
		assertEquals(-1, (int) get(game, "dj"));
		await(() -> get(game, "waitForAction"));
		set(game, "snakeLength", 3);
		key(Canvas.DOWN);
		key(Canvas.LEFT); // a second turn in the same tick
		assertEquals(1, (int) get(game, "di"));
		int[] h = head(game);
		await(() -> head(game)[0]==h[0]+2 && length(game)==3);
		key(Canvas.UP); // back onto the same axis
		assertEquals(1, (int) get(game, "di"));
		key(Canvas.RIGHT);
		int[] turn = head(game);
		await(() -> head(game)[1]==turn[1]+1);
		assertEquals(turn[0], head(game)[0]);
	}

	@Test
	public void eatingGrowsTheSnakeByThreeAndPlacesNewFood() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		int[] h = head(game);
		setFood(game, 7, h[1]+2);
		await(() -> (int) get(game, "food")==2);
		assertEquals(foodColour, cell(game, get(game, "food_i"), get(game, "food_j")));
		await(() -> length(game)==4);
		int[] grown = head(game);
		await(() -> head(game)[1]==grown[1]+1);
		assertEquals(4, length(game));
	}

	@Test
	public void newFoodNeverLandsUnderTheHead() throws Exception {
		launch();
		for (int round = 0; round<3; round++) {
			MySnakeGameCanvas game = play();
			// walls everywhere but the next two cells and the top left corner
			boolean[][] board = get(game, "board");
			int[] h = head(game);
			for (boolean[] row : board)
				Arrays.fill(row, true);
			board[0][0] = board[7][h[1]+1] = board[7][h[1]+2] = false;
			setFood(game, 7, h[1]+2);
			await(() -> (int) get(game, "food")==2);
			assertEquals(0, (int) get(game, "food_i"));
			assertEquals(0, (int) get(game, "food_j"));
			for (boolean[] row : board)
				Arrays.fill(row, false);
			press("Indietro");
		}
	}

	@Test
	public void leavingTheBoardOrRunningIntoItselfEndsTheGame() throws Exception {
		launch();
		assertEnds(play(), "GAME OVER"); // straight on into the right border
		press("Indietro");
		MySnakeGameCanvas game = play();
		set(game, "snakeLength", 5);
		await(() -> length(game)==5);
		turn(game, Canvas.DOWN);
		turn(game, Canvas.LEFT);
		key(Canvas.UP);
		assertEnds(game, "GAME OVER");
		assertEquals(8, head(game)[0]); // ended on its own body, not at the border
	}

	@Test
	public void eatingTheEighthPieceShowsFatto() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		set(game, "food", 8); // seven pieces eaten
		setFood(game, 7, head(game)[1]+2);
		assertEnds(game, "FATTO!");
	}

	@Test
	public void indietroIsIgnoredUntilTheLoopRunsThenShowsTheTitle() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		Thread loop = get(game, "thread");
		set(game, "cannotStop", true); // as before the loop has started
		press("Indietro");
		assertSame(game, da.getCurrent());
		assertTrue(loop.isAlive());
		set(game, "cannotStop", false);
		press("Indietro");
		await(() -> da.getCurrent() instanceof MySnakeTitleCanvas);
		assertFalse(loop.isAlive());
		assertEquals("Esci Gioca", labels());
	}

	@Test
	public void giocaAfterIndietroStartsAFreshGameOnTheSameScreen() throws Exception {
		launch();
		MySnakeGameCanvas game = play();
		set(game, "snakeLength", 4);
		key(Canvas.DOWN);
		await(() -> length(game)==4);
		Command back = command("Indietro");
		press("Indietro");
		// Gioca and at once Indietro, before the new loop has started: ignored or stopping, never
		// waiting on a game that plays on unseen
		Thread quick = new Thread(() -> { press("Gioca"); da.commandAction(back, game); });
		quick.start();
		quick.join(2000);
		assertFalse(quick.isAlive());
		await(() -> da.getCurrent() instanceof MySnakeTitleCanvas || (boolean) get(game, "inGame"));
		if (da.getCurrent()==game)
			press("Indietro");
		await(() -> da.getCurrent() instanceof MySnakeTitleCanvas);
		assertSame(game, play());
		assertEquals(7, head(game)[0]);
		assertTrue(length(game)<=2);
	}

	@Test
	public void esciEndsTheMidletFromTitleAndGame() throws Exception {
		launch();
		press("Esci");
		await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MySnakeMIDlet));
		launch();
		play();
		press("Esci");
		await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MySnakeMIDlet));
	}

	@Test
	public void colourPhoneShowsItsTitlePictureAndColours() throws Exception {
		assertPhone(0xC0C0C0, "device");
	}

	@Test
	public void greyscalePhoneShowsItsTitlePictureBlackSnakeAndGreyFood() throws Exception {
		snakeColour = 0;
		foodColour = 0x7F7F7F;
		assertPhone(0xBFBFBF, "graytones");
	}

	@Test
	public void blackAndWhitePhoneShowsItsTitlePictureAndAllBlack() throws Exception {
		snakeColour = foodColour = 0;
		assertPhone(0, "bw");
	}

	/** Checks the title picture (not the text fallback) and, through play, the game's colours. */
	private void assertPhone(int picture, String phone) throws Exception {
		launch(phone);
		Canvas title = (Canvas) da.getCurrent();
		int w = title.getWidth();
		assertEquals(picture, shot(title)[(title.getHeight()/2-20)*w+w/2-20]);
		play();
	}

	/** Starts a fresh MIDlet in the emulator on the colour phone and waits for its title screen. */
	private void launch() throws Exception {
		launch("device");
	}

	/** The same on the phone described by org/microemu/device/default/NAME.xml. */
	private void launch(String phone) throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
			"--device", "org/microemu/device/default/"+phone+".xml", "MySnakeMIDlet"});
		await(() -> MIDletBridge.getCurrentMIDlet()!=before &&
			MIDletBridge.getCurrentMIDlet() instanceof MySnakeMIDlet &&
			MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof MySnakeTitleCanvas);
		da = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses Gioca and waits for the game loop; checks that snake and food are drawn, then moves
	 * the food out of the way.
	 */
	private MySnakeGameCanvas play() throws Exception {
		await(() -> da.getCurrent() instanceof MySnakeTitleCanvas);
		press("Gioca");
		await(() -> da.getCurrent() instanceof MySnakeGameCanvas);
		MySnakeGameCanvas game = (MySnakeGameCanvas) da.getCurrent();
		await(() -> get(game, "inGame"));
		await(() -> cell(game, head(game)[0], head(game)[1])==snakeColour);
		assertEquals(foodColour, cell(game, get(game, "food_i"), get(game, "food_j")));
		setFood(game, 0, 0);
		if ((int) get(game, "snakeLength")>1) { // the first food lay just ahead and was eaten
			assertTrue("no fresh game", replays++<3);
			press("Indietro");
			return play();
		}
		return game;
	}

	/** Waits for the loop to end on a cleared board that shows the message alone. */
	private void assertEnds(MySnakeGameCanvas game, String message) throws Exception {
		Thread loop = get(game, "thread");
		loop.join(10000);
		assertFalse(loop.isAlive());
		int[] shown = shot(game);
		for (int c : shown)
			assertTrue(c!=GREEN && c!=RED);
		Image expected = Image.createImage(game.getWidth(), game.getHeight());
		Graphics g = expected.getGraphics();
		g.setColor(BLUE);
		g.drawString(message, 0, 20, Graphics.BASELINE|Graphics.LEFT);
		assertEquals(span(rgb(expected), game.getWidth()), span(shown, game.getWidth()));
	}

	/** How wide the message colour stretches. */
	private static int span(int[] rgb, int w) {
		int first = w, last = 0;
		for (int k = 0; k<rgb.length; k++) {
			if (rgb[k]==BLUE) {
				first = Math.min(first, k%w);
				last = Math.max(last, k%w);
			}
		}
		return last-first+1;
	}

	private void turn(MySnakeGameCanvas game, int action) throws Exception {
		key(action);
		await(() -> get(game, "waitForAction"));
	}

	/** Presses an arrow and waits until the phone's event queue has handed it on. */
	private void key(int action) throws Exception {
		da.keyPressed(((Canvas) da.getCurrent()).getKeyCode(action));
		CountDownLatch handled = new CountDownLatch(1);
		da.getDisplay().callSerially(handled::countDown);
		assertTrue(handled.await(10, TimeUnit.SECONDS));
	}

	private void press(String label) {
		da.commandAction(command(label), da.getCurrent());
	}

	private Command command(String label) {
		for (Object ui : da.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label))
				return command;
		}
		fail(label+" is not on screen");
		return null;
	}

	private String labels() {
		String s = "";
		for (Object ui : da.getCurrentUI().getCommandsUI())
			s += " "+((CommandUI) ui).getCommand().getLabel();
		return s.trim();
	}

	private static void setFood(MySnakeGameCanvas game, int i, int j) throws Exception {
		set(game, "food_i", i);
		set(game, "food_j", j);
	}

	/** Cells the snake covers now. */
	private static int length(MySnakeGameCanvas game) throws Exception {
		return ((Vector<?>) get(game, "snakePositions")).size();
	}

	private static int[] head(MySnakeGameCanvas game) throws Exception {
		Object p = ((Vector<?>) get(game, "snakePositions")).lastElement();
		return new int[] {get(p, "row"), get(p, "column")};
	}

	/** The colour shown in the middle of board cell i, j. */
	private static int cell(MySnakeGameCanvas game, int i, int j) throws Exception {
		int size = get(game, "size"), left = get(game, "left"), top = get(game, "top");
		return shot(game)[(top+i*size+size/2)*game.getWidth()+left+j*size+size/2];
	}

	/** What the canvas shows, as RGB without alpha. */
	private static int[] shot(Canvas canvas) throws Exception {
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, img.getGraphics());
		return rgb(img);
	}

	private static int[] rgb(Image img) {
		int[] rgb = new int[img.getWidth()*img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int k = 0; k<rgb.length; k++)
			rgb[k] &= 0xFFFFFF;
		return rgb;
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name) throws Exception {
		return (T) field(o, name).get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void await(Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis()+10000;
		while (!check.call()) {
			assertTrue("timed out", System.currentTimeMillis()<end);
			Thread.sleep(10);
		}
	}
}
