import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements the game canvas.
 */
public class MySnakeGameCanvas extends Canvas implements Runnable {

	private static final int ROWS = 15;
	private static final int COLS = 20;

	private Thread thread; // thread for game animation
	private Image buffer; // double buffering
	private Graphics bufferGraphics;

	private int deviceType;  // type of the device
	private int size; // dimensions of board's cells
	private int left; // boundaries of the board
	private int top;
	private boolean[][] board = new boolean[ROWS][COLS]; // true if board[i][j] cell is occupied
	private Vector snakePositions; // list of positions of the snake, tail first
	private int snakeLength; // length of the snake, in number of body pieces
	private int di; // direction of movement of the snake
	private int dj;
	private int food; // counter of placed food
	private int food_i; // position of the food
	private int food_j;
	private boolean inGame = false; // true if the game is running, false for game over
	private boolean cannotStop = true; // true until the game loop has started
	private boolean waitForAction = true; // true if game waits for user input

	/**
	 * Representation of a position in the board
	 */
	private class Position {
		private int row;
		private int column;

		/**
		 * Constructs a position.
		 * @param row the row (i) of the position
		 * @param column the column (j) of the position
		 */
		public Position(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * Gets the row.
		 * @return the row.
		 */
		public int getRow() {
			return row;
		}

		/**
		 * Gets the column.
		 * @return the column.
		 */
		public int getColumn() {
			return column;
		}
	}

	/**
	 * Constructs the game's canvas.
	 */
	public MySnakeGameCanvas(int type) {
		deviceType = type;

		// double buffering
		buffer = Image.createImage(getWidth(),getHeight());
		bufferGraphics = buffer.getGraphics();

		// calculate the dimensions of board's cells and
		// calculates the boundaries of the board
		int sizeX = this.getWidth()/COLS;
		int sizeY = this.getHeight()/ROWS;
		// The smaller cell size makes the whole 20x15 grid fit, centred. For example, on a 176x208
		// screen sizeX is 8 and sizeY is 13, so size is 8, left is (176-160)/2 = 8 and top is
		// (208-120)/2 = 44.
		size = (sizeX>sizeY)?sizeY:sizeX;
		left = (this.getWidth()-size*COLS)/2;
		top = (this.getHeight()-size*ROWS)/2;
	}

	/**
	 * Paints the canvas.
	 * @param g graphics to paint with
	 */
	public void paint(Graphics g) {
		// paints the component by copying what is
		// saved in the offline buffer
		g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Starts the game.
	 */
	public void startGame() {
		cannotStop = true; // a restarted game too cannot stop until its loop has started
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the game and waits for its thread to end.
	 * @return true if the game is stopped, false otherwise
	 */
	public boolean stopGame() {
		// if the game cannot stop now return false
		if (cannotStop)
			return false;

		// makes thread's loop to end
		inGame = false;

		// now it can really stop
		try {
			if (thread!=null)
				thread.join();
		}
		catch (InterruptedException e) {
		}
		thread = null;
		return true;
	}

	/**
	 * Thread main code.
	 */
	public void run() {
		// Snake state is rebuilt on every start, so a canvas reused after Back begins a fresh
		// game.
		snakePositions = new Vector();
		snakePositions.addElement(new Position(7,10));

		snakeLength = 1;
		di = 0;
		dj = 1;
		food = 0;

		initLevel(); // initialize first level
		placeFood(); // place piece of food

		repaint(); // forces repaint

		// inGame must be set before cannotStop is cleared. Otherwise stopGame could set inGame to
		// false and this line would then set it back to true, leaving join() waiting for a loop
		// that never ends.
		inGame = true; // OK, now the game can really start
		cannotStop = false; // now the game is running

		while (inGame) {
			// measure time before moving
			long start = System.currentTimeMillis();

			moveSnake();
			// Only one turn is accepted per tick, so two quick key presses cannot turn the snake
			// back onto its own neck before it has moved.
			waitForAction = true; // now is waiting for action
			repaint(); // forces repaint

			// measure time after moving
			long end = System.currentTimeMillis();

			try {
				// This keeps one move every 250 ms whatever the move cost. The value is clamped at
				// 0 because Thread.sleep rejects a negative time.
				Thread.sleep(Math.max(0, 250-(end-start)));
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Initializes a level of the game.
	 */
	private void initLevel() {
		// draws the background
		bufferGraphics.setGrayScale(255);
		bufferGraphics.fillRect(left,top,COLS*size,ROWS*size);

		// draws the snake: color changes for device type
		if (deviceType==MySnakeMIDlet.COLORS_DEVICE)
			bufferGraphics.setColor(0,128,0);
		else
			bufferGraphics.setGrayScale(0);

		for (int i=0; i<snakePositions.size(); i++) {
			Position p = (Position)snakePositions.elementAt(i);
			bufferGraphics.fillRect(
				left+p.getColumn()*size,
				top+p.getRow()*size,
				size,size);
		}

		// draws occupied cells and board's boundaries
		bufferGraphics.setGrayScale(0);
		for (int i=0; i<board.length; i++) {
			for (int j=0; j<board[i].length; j++) {
				if (board[i][j])
					bufferGraphics.fillRect(
						left+j*size,top+i*size,size,size);
			}
		}
		// The rectangle spans from left-1 to left+COLS*size, so the border sits one pixel outside
		// the cells.
		bufferGraphics.drawRect(
			left-1,
			top-1,
			COLS*size+1,ROWS*size+1);
	}

	/**
	 * Place a piece of food.
	 */
	private void placeFood() {
		Random r = new Random();
		boolean valid;

		// random positions, until position is not occupied
		do {
			// Row in 0..ROWS-1, column in 0..COLS-1; retried until the cell is neither wall nor
			// snake.
			food_i = Math.abs(r.nextInt())%ROWS;
			food_j = Math.abs(r.nextInt())%COLS;
			valid = true;

			// check if board's cell is not occupied
			if (board[food_i][food_j])
				valid = false;
			else {
				// check if snake's body did not occupy this position
				for (int i=0; i<snakePositions.size(); i++) {
					Position p = (Position)snakePositions.elementAt(i);
					if (food_i==p.getRow() &&
					    food_j==p.getColumn()) {
						valid = false;
						break;
					}
				}
			}
		} while (!valid);

		// draws the piece of food: color changes for device type
		if (deviceType==MySnakeMIDlet.COLORS_DEVICE)
			bufferGraphics.setColor(128,0,0);
		else if (deviceType==MySnakeMIDlet.GRAYTONES_DEVICE)
			bufferGraphics.setGrayScale(128);
		else
			bufferGraphics.setGrayScale(0);
		bufferGraphics.fillRect(
			left+food_j*size,
			top+food_i*size,
			size,size);

		// increment counter
		food++;
	}

	/**
	 * Moves the snake.
	 */
	private void moveSnake() {
		// calculates new position
		Position head = (Position)snakePositions.lastElement();
		// The head is the last element, since the list is kept tail first.
		Position p = new Position(head.getRow()+di, head.getColumn()+dj);

		// check if snake move outside boundaries
		if (p.getRow()<0 || p.getColumn()<0 ||
			p.getRow()>=ROWS || p.getColumn()>=COLS)
			inGame = false;

		// check if the snake hits contact with a wall
		if (inGame && board[p.getRow()][p.getColumn()])
			inGame = false;

		// check if the snake hits contact with itself
		if (inGame) {
			for (int i=0; i<snakePositions.size(); i++) {
				Position b = (Position)snakePositions.elementAt(i);
				if (p.getRow()==b.getRow() &&
				    p.getColumn()==b.getColumn()) {
					inGame = false;
					break;
				}
			}
		}

		// true when the last piece of food is eaten
		boolean changeLevel = false;

		// check if the snake eats the food
		if (p.getRow()==food_i && p.getColumn()==food_j) {
			// food counts pieces placed, and the first placement already makes it 1. So the game
			// ends on the eighth piece eaten, after the seven earlier pieces have grown the snake
			// to 1+7*3 = 22.
			if (food==8)
				changeLevel = true;
			else {
				// Growth is spread over the next ticks, because the tail is removed only once the
				// list is longer than snakeLength.
				snakeLength += 3;
			}
		}

		// move the snake
		if (inGame) {
			// add the position to snake list, remove the tail if needed,
			// and repaint head position
			snakePositions.addElement(p);
			// The buffer is updated incrementally: the dropped tail cell is painted white here
			// instead of redrawing the whole board.
			if (snakePositions.size()>snakeLength) {
				Position b = (Position)snakePositions.firstElement();
				snakePositions.removeElementAt(0);
				bufferGraphics.setGrayScale(255);
				bufferGraphics.fillRect(
					left+b.getColumn()*size,
					top+b.getRow()*size,
					size,size);
			}

			// draws the head: color changes for device type
			if (deviceType==MySnakeMIDlet.COLORS_DEVICE)
				bufferGraphics.setColor(0,128,0);
			else
				bufferGraphics.setGrayScale(0);
			bufferGraphics.fillRect(
				left+p.getColumn()*size,
				top+p.getRow()*size,
				size,size);

			// new food is placed once the head is in the list, so it cannot land under the head
			if (p.getRow()==food_i && p.getColumn()==food_j && !changeLevel)
				placeFood();
		}
		else {
			// game over message
			bufferGraphics.setGrayScale(255);
			bufferGraphics.fillRect(left,top,COLS*size,ROWS*size);
			if (deviceType==MySnakeMIDlet.COLORS_DEVICE)
				bufferGraphics.setColor(0,0,128);
			else
				bufferGraphics.setGrayScale(0);
			bufferGraphics.drawString(
				"GAME OVER",
				left+COLS*size/2, top+ROWS*size/2,
				Graphics.BASELINE|Graphics.HCENTER);
		}

		// last piece of food, the game is done
		if (changeLevel) {
			// done message
			bufferGraphics.setGrayScale(255);
			bufferGraphics.fillRect(left,top,COLS*size,ROWS*size);
			if (deviceType==MySnakeMIDlet.COLORS_DEVICE)
				bufferGraphics.setColor(0,0,128);
			else
				bufferGraphics.setGrayScale(0);
			bufferGraphics.drawString(
				"FATTO!",
				left+COLS*size/2, top+ROWS*size/2,
				Graphics.BASELINE|Graphics.HCENTER);

			// the game is done
			inGame = false;
		}
	}

	/**
	 * When a key is pressed on game screen.
	 * @param code code of the key
	 */
	public void keyPressed(int code) {
		// Keys are ignored outside the game loop and after a turn already taken this tick.
		if (!inGame || !waitForAction)
			return;

		// get the action associated with key press
		int action = getGameAction(code);

		// change snake direction, unless already moving on the same axis
		switch (action) {
			case UP:
				// With a length of 1 there is no body to run into, so reversing onto the same axis
				// is allowed.
				if (di!=0 && snakeLength!=1)
					break;
				di = -1;
				dj = 0;
				waitForAction = false;
				break;
			case LEFT:
				if (dj!=0 && snakeLength!=1)
					break;
				di = 0;
				dj = -1;
				waitForAction = false;
				break;
			case RIGHT:
				if (dj!=0 && snakeLength!=1)
					break;
				di = 0;
				dj = 1;
				waitForAction = false;
				break;
			case DOWN:
				if (di!=0 && snakeLength!=1)
					break;
				di = 1;
				dj = 0;
				waitForAction = false;
				break;
		}
	}
}
