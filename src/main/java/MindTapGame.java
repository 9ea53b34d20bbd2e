/*
 * Runs the game's main canvas. The constructor starts a thread that loops forever, updating and
 * drawing the current gameState. keyPressed, on the input side, moves that same state between the
 * title menu (0), the map battle and practice battle (1, 2), the world map (10), character
 * selection (13) and the story pages (14). The world map is a grid of tile codes where the player
 * walks between battle nodes; a battle ending with result 1 rewrites its node and floods adjacent
 * closed path tiles open. Battles are delegated to a FloodBoard and the title menu to a
 * GameScreen, and map progress lives in the stage arrays themselves, which saveGame and loadGame
 * persist and replay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

/**
 * gameState is read by both the game thread in run and the input callbacks, so each state's draw
 * code must tolerate any field keyPressed sets for it between frames.
 */
final public class MindTapGame extends GameCanvas implements Runnable {
	/**
	 * Copied once when the class loads, so later changes to Constants are not seen here.
	 */
	private static Font font = Constants.defaultFont;
	private static int screenWidth = Constants.screenWidth;
	private static int screenHeight = Constants.screenHeight;
	
	/**
	 * Static and replaced on every track change by the same sequence: stop, drop, construct, play,
	 * then reapply the menu volume.
	 */
	static MusicPlayer music;
		
	private Image arrowImage;
	private Image cursorImage;
	private Image gameFrame;
	private Image mapFrame;
	private Image mapPathImage;
	private Image roleImage;
	private Image roleBImage;
	private Image roleFrame;
	private Image roleSmallImage;
	private Image softLeftImage;
	private Image softRightImage;
	private Image bottomFrame;
	private Image storyImage;
	/**
	 * Shown in the order 0, 1, 4, 2, 3 by the story state, because entry 4 is inserted as a second
	 * page while storyPage is 1.
	 */
	private String[] storyTexts = new String[] {
		"2034 AD. It is a different world. With the Mind Tap Helmet, mankind has achieved instant mind control over digital data. The world's computer systems are interlinked not only to each other, but to any human that would don the Mind Tap Helmet.",
		"Unknown to the human race, the alien Kliktin Federation has been lying in wait, watching, waiting for precisely such a time in human evolution when they could tap and steal the interlinked mental and spiritual powers of the human race to fuel their Kliktin conquest of the universe.",
		"With their Mind Tap Helmets, Hackers Masaku and Hatami have noticed the anomaly in the computer networks. They have decided to join hands to eradicate this threat.",
		"As they move step by step towards encovering the Kliktin's sinister plot, it is becoming increasingly apparent that the fate of the entire human race may well come to rest in their hands.",
		"And so the Kliktins set their plans into motion, infiltrating the world's computer systems. The moment this reaches a critical mass, it would enslave the minds of those linked in with their Mind Tap Helmet (99% of the world population), channeling the spiritual powers of nearly the entire human race to use as the Kliktins deem fit."
	};
	/**
	 * Pairs of enemy line then hero line; dialogueSet picks the pair and dialogueStep the half, so
	 * the line shown is entry 2 * dialogueSet + dialogueStep.
	 */
	private String[] dialogueTexts = new String[] {
		"Com: So, we finally meet, but its futile. I am everywhere in this digital landscape; I am in the form that is indestructable.",
		"Hero: I won't count on that, buddy. Now lets see what you are made of!",
		"Com: So, you have come through, my ugly one. The Klitin Sumla (light) shines on me to ensure your defeat and destruction!",
		"Hero: Another one that's full of talk. Let me send you back to your maker!",
		"Com: Resist no more, my young one. Take heart that your subjugation contributes to our worthy cause of conquest of the universe.",
		"Hero: Now, here's one too full of itself. Lets send it packing.",
		"Com\uff1aYou humans are weak in your minds. Turn over yourself to us, and we shall give you purpose and eternal strength as a race.",
		"Hero\uff1aLike they said, give me liberty or give me death! We'll rather be master of our own destiny, thank you very much!",
		"Hero\uff1aIts getting easier in every encounter. Are you aliens getting weak?",
		"Com: My, you have seen nothing yet of our strength. Come over and fight!",
		"Hero\uff1aYou forgot something. Humans built this grid, so nobody knows the landscape like we do!",
		"Com: All of you shall soon be ours to own. We will defeat you!"
	};
	String[] characterProfiles = new String[] {
			"Masaku. Charismatic but also warm, and very composed when dealing with any crisis. Graduated from univerity at 12, with a IQ score of 200.",
			"Hatami. Attractive and alluring, but this belies a character that's more adapt at dealing with software codes and gadgets (she's really good at these) then human beings who usually cannot resist but be attracted to her."
	};
	
	/**
	 * 0 title menu, 1 battle from the map, 2 practice battle, 10 world map, 13 character
	 * selection, 14 story pages.
	 */
	int gameState;
	
	/**
	 * True when the last map step landed on an open path tile (1), which makes run keep walking
	 * once the scroll finishes.
	 */
	private boolean pathConnected = false;
	
	GameScreen menu = new GameScreen(this);
	FloodBoard battle;
	
	/**
	 * Set by the constructor; the volume code reaches the menu through it.
	 */
	static MindTapGame instance;
	
	/**
	 * 0 or 1; also indexes the portrait and role-frame sprite cells.
	 */
	private int selectedCharacter = 0;
	Vector masakuProfileLines;
	Vector hatamiProfileLines;
	
	/**
	 * Current stage 0..3; mapCount caps it, so stepping through the last stage's forward exit
	 * reloads stage 3.
	 */
	int mapId = 0;
	private int mapCount = 3;
	
	/**
	 * 0 means no dialogue; 1 and 2 mean that many dialogue pages have been shown. The next fire
	 * press after that starts the battle.
	 */
	int dialogueStep = 0;
	private int dialogueSet = 0;
	private Vector dialogueLines;
	
	/**
	 * The tile code under the player when the battle started; the battle level is currentTile %
	 * 53.
	 */
	int currentTile;

	private int storyPage = 0;
	/**
	 * Alternates 0/1 on story page 1 so that page takes two fire presses, the second showing the
	 * inserted text.
	 */
	private int storyToggle = 0;
	
	private int scrollSpeed = 6; // map scroll step per frame
	private boolean leftHeld = false;
	/**
	 * Set while a map arrow key is down and cleared in keyReleased; they only choose the pressed
	 * frame of the on-screen arrows.
	 */
	private boolean rightHeld = false;
	
	/**
	 * Map tiles and icons are drawn only where they overlap the band from margin to screenWidth -
	 * margin.
	 */
	private int margin = 29;
	private int sideMargin = 25;
	private int textY = 250;
	
	/**
	 * For example, a 240 px wide screen gives 240 - 50 = 190 px per wrapped line.
	 */
	int textWidth = screenWidth - (sideMargin << 1); // width of the text area
	private int textAreaHeight = Constants.textViewHeight;
	/**
	 * Total pixel height of the lines last drawn by drawLines; the scroll limits in run compare
	 * against it.
	 */
	private int textContentHeight = 0;
	private Vector currentText;
	
	/**
	 * How far the text is scrolled up, in pixels; each state change that shows new text sets it
	 * back to 0.
	 */
	int scrollOffset = 0;
	
	/**
	 * Remaining scroll in pixels after a map step; run moves it toward 0 by scrollSpeed per frame,
	 * and new steps are refused until both are 0.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	
	/**
	 * Stored as column, row; (0, 1) is the start tile of stage 0.
	 */
	private int[] playerPos = new int[] { 0, 1 };

	/**
	 * Points at one of the stage arrays, not a copy, so activateTile edits that stage permanently
	 * for this instance.
	 */
	int[][] stageMap = new int[0][];
	
	/**
	 * Tile codes: 0 is empty, 1 an open path, 2 a closed path, 3 the start, 50 the exit forward,
	 * 51 the exit back, and above 51 a node not yet beaten. A beaten node drops by 50 into 4..49.
	 * For example, 54 at row 1, column 3 becomes 4.
	 */
	private int[][] stage0Map = new int[][] {{0	,0	,0	,0	,0	,0	,2	,2	,56	,2	,2	,57	,2	,2	,0	,0	,0	,0	,0	,0},
		   									 {3	,1	,1	,54	,2	,2	,55	,0	,0	,0	,0	,0	,0	,60	,2	,2	,61	,2	,2	,50},
		   									 {0	,0	,0	,0	,0	,0	,2	,2	,58	,2	,2	,59	,2	,2	,0	,0	,0	,0	,0	,0}};
	
	private int[][] stage1Map = new int[][] {{0	,0	,0	,2	,64	,2	,2	,65	,2	,2	,62	,2	,2	,69	,0	,0	,0	,0	,0	,0},
											{0	,0	,0	,2	,0	,0	,0	,0	,0	,0	,2	,0	,0	,0	,0	,0	,0	,0	,0	,0},
											{51	,1	,1	,62	,2	,2	,63	,0	,0	,0	,2	,0	,0	,68	,2	,2	,69	,2	,2	,50},
											{0	,0	,0	,0	,0	,0	,2	,2	,66	,2	,67	,2	,2	,2	,0	,0	,0	,0	,0	,0}};
	
	private int[][] stage2Map = new int[][] {{0	,0	,0	,0	,0	,0	,2	,2	,73	,2	,2	,74	,2	,2	,77	,0	,0	,0	,0	,0},
		 									 {0	,0	,0	,0	,0	,0	,2	,0	,0	,0	,0	,0	,0	,0	,0	,0	,0	,0	,0	,0},
			 								 {51	,1	,1	,70	,2	,2	,71	,0	,0	,0	,0	,0	,0	,77	,2	,2	,78	,2	,2	,50},
		 									 {0	,0	,0	,0	,0	,0	,2	,2	,75	,2	,2	,76	,2	,2	,0	,0	,0	,0	,0	,0}};
	
	private int[][] stage3Map = new int[][] {{0	,0	,0	,0	,0	,0	,2	,2	,83	,2	,2	,84	,2	,2	,86	,0	,0	,0	,0	,0},
											{0	,0	,0	,2	,2	,80	,2	,0	,2	,0	,0	,2	,0	,0	,2	,2	,88	,2	,0	,0},
				 							{51	,1	,1	,79	,0	,0	,0	,0	,2	,0	,0	,2	,0	,0	,0	,0	,0	,2	,2	,90},
		 									{0	,0	,0	,2	,2	,81	,2	,2	,82	,0	,0	,85	,2	,2	,87	,0	,0	,0	,0	,0}};

	/**
	 * Persists map progress; the slot layout is the one saveGame writes.
	 */
	private SaveStore saveStore = new SaveStore("topGameTemp");
	
	/**
	 * Enters the title menu and starts the game loop at once; states other than 0 draw images that
	 * loadResources must have set first.
	 */
	public MindTapGame(boolean flag) {
		super(false);
		this.setFullScreenMode(true);
		instance = this;
		gameState = 0; // title menu
		Thread gameThread = new Thread(this);
		gameThread.start();
	}// end Gamecanvas constructor

	/**
	 * -4 pairs with KEY_NUM6 as right and -3 with KEY_NUM4 as left, matching the map movement
	 * keys.
	 */
	protected final void keyReleased(int key) {
		switch (key) {
		case -4:
		case Canvas.KEY_NUM6:
			rightHeld = false;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			leftHeld = false;
			break;
		}
	}

	/**
	 * Routes each key by gameState. In battle, overlays take priority in this order: tip, in-game
	 * menu, help, volume, quit prompt, all-won screen, then board play. Keys that do nothing
	 * simply fall out of the dispatch switch.
	 */
	protected final void keyPressed(int key) {
		dispatch: switch (this.gameState) {
		case 0: // title menu
			menu.handleKey(key);
			return;

		case 1: // battle started from the map
		case 2: { // practice battle
			// While a tip is showing, every key is swallowed.
			if (this.battle.tipTime != -1L)
				break;
			// In the in-game menu -7 closes it, fire runs the selected entry and -1/-2 move the
			// selection within 0..3.
			if (this.battle.state == 1) { // in-game menu
				switch (key) {
				case -7:
					this.battle.state = 0;
					break dispatch;
				case -6:
				case -5:
				case Canvas.KEY_NUM5: {
					if (this.battle.menuSelection == 0) {
						// Opens the volume panel. The menu images are loaded only once, when
						// arrowImage is still null.
						GameScreen.state = 3;
						if (this.menu.arrowImage == null) {
							this.menu.arrowImage = GameUtil.loadImage("/sArrow.png");
							this.menu.volumeImage = GameUtil.loadImage("/volume.png");
							this.menu.menuImage = GameUtil.loadImage("/menuStr.png");
						}
						this.battle.state = 2;
						break dispatch;
					}

					else if (this.battle.menuSelection == 1) {
						if (this.menu.menuImage == null)
							this.menu.menuImage = GameUtil.loadImage("/menuStr.png");
						// Rewraps the controls text on each visit so the help view starts from its
						// top.
						this.menu.textLines = GameUtil.wrapText(this.menu.controlsText, font, this.menu.textWidth, " ");
						this.menu.scrollOffset = 0;
						this.battle.state = 3;
						GameScreen.state = 5;
					} else if (this.battle.menuSelection == 2) {
						// Restart: a practice battle replays its own level, and a map battle
						// recomputes the level from the tile, for example tile 56 gives 56 % 53 =
						// 3.
						if (this.gameState == 2)
							this.battle.startLevel(this.battle.level);
						else if (this.gameState == 1) {
							this.battle.startLevel(this.currentTile % 53);
						}

						this.battle.state = 0;
					} else if (this.battle.menuSelection == 3) {
						this.menu.startTransition(0);
					}
					break;
				}

				case -2: {
					if (this.battle.menuSelection < 3)
						this.battle.menuSelection++;
					break;
				}

				case -1: {
					if (this.battle.menuSelection > 0)
						this.battle.menuSelection--;
					break;
				}
				}
				break dispatch;
			}

			if (this.battle.state == 3) { // help text
				if (key == -7) {
					this.battle.state = 1;
				}
				break dispatch;
			}

			if (this.battle.state == 2) { // volume setting
				switch (key) {
				case -6:
				case -5:
				case Canvas.KEY_NUM5: {
					this.battle.state = 1;
					break;
				}
				// Volume is clamped to 0..volumeMax; any key in this panel then reapplies it.
				case -4:
				case Canvas.KEY_NUM6:
					instance.menu.volumeLevel++;
					if (instance.menu.volumeLevel > instance.menu.volumeMax)
						instance.menu.volumeLevel = instance.menu.volumeMax;
					break;
				case -3:
				case Canvas.KEY_NUM4:
					instance.menu.volumeLevel--;
					if (instance.menu.volumeLevel < 0)
						instance.menu.volumeLevel = 0;
					break;
				}// end switch(key) { ...
				// Converts the level to a percentage, for example level 3 of max 5 gives 300 / 5 =
				// 60.
				music.setVolume(this.menu.volumeLevel * 100 / this.menu.volumeMax);
				break dispatch;
			}

			// -7 cancels and fire confirms; both reach the reset below. Up/down only move the
			// yes/no choice, and other keys leave the prompt open.
			if (this.battle.quitAsked) {
				switch (key) {
				case -7:
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					if (this.battle.quitSelection == 0) {
						// Quitting practice returns to the title; quitting a map battle returns to
						// the map and swaps back to the map track.
						if (this.gameState == 2) {
							this.menu.startTransition(0);
							try {
								music.player.stop();
							}
							catch (MediaException me) {
								me.printStackTrace();
							}
							music = null;
						} else if (this.gameState == 1) {
							this.gameState = 10;
							try {
								music.player.stop();
							}
							catch (MediaException me) {
								me.printStackTrace();
							}
							music = null;
							music = new MusicPlayer("/mMusic.mid");
							music.play();
							music.setVolume(this.menu.volumeLevel * 100 / this.menu.volumeMax);
						}
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					this.battle.quitSelection = 1;
					break dispatch;
				case -1:
				case Canvas.KEY_NUM2:
					this.battle.quitSelection = 0;
					break dispatch;
				default:
					break dispatch;
				}
				this.battle.quitAsked = false;
				this.battle.quitSelection = 0;
				break dispatch;
			}

			// After the final win only -7 acts: it resets the position to the stage 0 start, marks
			// the save deleted and returns to the title.
			if (this.battle.allWon) {
				if (key == -7) {
					this.playerPos[0] = 0;
					this.playerPos[1] = 1;
					this.mapId = 0;
					this.deleteStart();
					this.menu.startTransition(0);
					try {
						music.player.stop();
					}
					catch (MediaException me) {
						me.printStackTrace();
					}
					music = null;
				}
				break dispatch;
			}

			// Plain board play: -7 leaves or advances, -6 opens the menu, -5 confirms the queued
			// move, -1..-4 move the cursor and digits queue a number.
			switch (key) {
			case -7: {
				// dialogueStep is cleared so the next visit to this node starts its dialogue
				// again.
				if (this.gameState == 1) {
					this.dialogueStep = 0;
					// A negative result means the battle is still running, so leaving asks first;
					// results other than 1 return to the map without opening anything.
					if (this.battle.result < 0) {
						this.battle.quitAsked = true;
						break dispatch;
					}
					if (this.battle.result != 1) {
						this.gameState = 10;
						break dispatch;
					}
					// Result 1 converts the node under the player and floods the paths around it.
					this.gameState = 10;
					this.activateTile(this.playerPos[0], this.playerPos[1]);
				} else if (this.gameState == 2) {
					// In practice, -7 after a result goes straight to the next level.
					this.battle.level++;
					this.battle.startLevel(this.battle.level);
				}
				break dispatch;
			}
			case -6: {
				// The menu is offered only while the result is still -1.
				if (this.battle.result == -1) {
					this.menu.backImage = GameUtil.loadImage("/back.png");
					this.battle.menuSelection = 0;
					this.battle.state = 1;
				}
				break dispatch;
			}
			case -5:
				this.battle.applyQueuedMove();
				break dispatch;
			// The cursor moves only onto neighbouring cells whose owner value is 3 and never past
			// the board edge; the same rule holds for the three cases below.
			case -4: {
				FloodBoard puzzle = this.battle;
				if (puzzle.playerCol < puzzle.cols - 1 && puzzle.owner[puzzle.playerRow][puzzle.playerCol + 1] == 3)
					puzzle.playerCol++;
				break dispatch;
			}
			case -3: {
				FloodBoard puzzle = this.battle;
				if (puzzle.playerCol > 0 && puzzle.owner[puzzle.playerRow][puzzle.playerCol - 1] == 3)
					puzzle.playerCol--;
				break dispatch;
			}
			case -2: {
				FloodBoard puzzle = this.battle;
				if (puzzle.playerRow < puzzle.rows - 1 && puzzle.owner[puzzle.playerRow + 1][puzzle.playerCol] == 3)
					puzzle.playerRow++;
				break dispatch;
			}
			case -1: {
				FloodBoard puzzle = this.battle;
				if (puzzle.playerRow > 0 && puzzle.owner[puzzle.playerRow - 1][puzzle.playerCol] == 3)
					puzzle.playerRow--;
				break dispatch;
			}
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9: {
				FloodBoard puzzle = this.battle;
				int row = puzzle.playerRow;
				int col = puzzle.playerCol;
				// The board digits 0..9 map straight from the key codes; direction keys here use
				// only negative codes, so KEY_NUM2 and others count as digits.
				int number = key - Canvas.KEY_NUM0;
				// Pressing the queued digit again rotates the filled candidates, for example [A,
				// B, C, empty] becomes [B, C, A, empty], so the cell in slot 0 changes.
				if (number == puzzle.queued) {
					// same number again: rotate through the candidate cells
					int[] first = puzzle.candidates[0];
					int index = 0;
					while (index < puzzle.candidates.length - 1 && puzzle.candidates[index + 1][0] != -1) {
						puzzle.candidates[index] = puzzle.candidates[index + 1];
						index++;
					}
					puzzle.candidates[index] = first;
					break dispatch;
				}
				// A new digit clears all candidates, marking each with -1 in column 0, before
				// scanning.
				puzzle.queued = number;
				for (int i = 0; i < puzzle.candidates.length; i++) {
					puzzle.candidates[i][0] = -1;
				}
				// collect the free neighbouring cells holding the pressed number
				for (int r = row - 1; r <= row + 1; r++) {
					if (r >= 0 && r <= puzzle.rows - 1) {
						for (int c = col - 1; c <= col + 1; c++) {
							if (c >= 0 && c <= puzzle.cols - 1 && (r != row || c != col)
									&& puzzle.board[r][c] == number && puzzle.owner[r][c] == 0) {
								// Each match goes in the first empty slot; once every slot is
								// full, further matches are dropped.
								int slot = -1;
								do {
									slot++;
									if (puzzle.candidates[slot][0] == -1) {
										puzzle.candidates[slot][0] = r;
										puzzle.candidates[slot][1] = c;
										break;
									}
								} while (slot < puzzle.candidates.length - 1);
							}
						}
					}
				}
				// A single match is applied at once; several wait for rotation and -5, and none
				// clears the queue.
				if (puzzle.candidates[0][0] != -1 && puzzle.candidates[1][0] == -1) {
					puzzle.applyQueuedMove();
					break dispatch;
				}
				if (puzzle.candidates[0][0] == -1) {
					puzzle.queued = -1;
				}
				break dispatch;
			}
			}
			break;
		}
		// On the world map -7 returns to the title, fire interacts with the current tile and the
		// direction keys walk.
		case 10: { // world map
			switch (key) {
			case -7:
				this.menu.startTransition(0);
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5: {
				this.scrollOffset = 0;
				// Fire does nothing on the start tile or a path tile.
				if (this.stageMap[this.playerPos[1]][this.playerPos[0]] <= 3)
					break;
				// The forward exit loads the next stage and places the player on its 51 tile.
				// Activating there opens the entry paths without changing the 51.
				if (this.stageMap[this.playerPos[1]][this.playerPos[0]] == 50) {
					if (this.mapId < this.mapCount)
						this.mapId++;
					this.stageMap = this.getStage(this.mapId);
					forLoop: for (int row = 0; row < this.stageMap.length; row++) {
						for (int col = 0; col < this.stageMap[0].length; col++) {
							if (this.stageMap[row][col] == 51) {
								this.playerPos[0] = col;
								this.playerPos[1] = row;
								break forLoop;
							}
						}
					}
					this.activateTile(this.playerPos[0], this.playerPos[1]);
					break dispatch;
				}
				// The back exit loads the previous stage and places the player on its 50 tile.
				if (this.stageMap[this.playerPos[1]][this.playerPos[0]] == 51) {
					if (this.mapId > 0)
						this.mapId--;
					this.stageMap = this.getStage(this.mapId);
					forLoop: for (int row = 0; row < this.stageMap.length; row++) {
						for (int col = 0; col < this.stageMap[0].length; col++) {
							if (this.stageMap[row][col] == 50) {
								this.playerPos[0] = col;
								this.playerPos[1] = row;
								break forLoop;
							}
						}
					}
					this.activateTile(this.playerPos[0], this.playerPos[1]);
					break dispatch;
				}
				// A fresh dialogue picks its text pair. Nodes whose code modulo 50 is 4 (4 or 54)
				// always use pair 0, and the others draw a random pair from GameUtil.randomInt(1,
				// 5).
				if (this.dialogueStep == 0) {
					if ((this.stageMap[this.playerPos[1]][this.playerPos[0]] % 50) != 4)
						this.dialogueSet = GameUtil.randomInt(1, 5);
					else
						this.dialogueSet = 0;
				}
				// An unbeaten node shows both lines of its pair; a beaten node shows one fixed
				// line and jumps dialogueStep to 2. For example, set 2 at step 1 shows entry 5.
				if (this.dialogueStep < 2) {
					if (this.stageMap[this.playerPos[1]][this.playerPos[0]] > 50) {
						this.dialogueLines = GameUtil.wrapText(this.dialogueTexts[2 * this.dialogueSet + this.dialogueStep], font, this.textWidth, " ");
						this.dialogueStep++;
						break dispatch;
					}
					this.dialogueLines = GameUtil.wrapText("Well, you are indeed something, but I'm going to have another shot!", font, this.textWidth, " ");
					this.dialogueStep = 2;
					break dispatch;
				}

				// The third press switches to the battle track and starts the battle. The level is
				// the tile code modulo 53, for example 54 gives 1 and 90 gives 37.
				try {
					music.player.stop();
				}
				catch (MediaException me) {
					me.printStackTrace();
				}
				music = null;
				
				music = new MusicPlayer("/bMusic.mid");
				music.play();
				music.setVolume(this.menu.volumeLevel * 100 / this.menu.volumeMax);

				this.currentTile = this.stageMap[this.playerPos[1]][this.playerPos[0]];
				this.battle.startLevel(this.currentTile % 53);
				this.gameState = 1;
				break;
			}
			case -4:
			case Canvas.KEY_NUM6:
				// Walking is refused during dialogue and while the previous step is still
				// scrolling, so steps cannot stack.
				if (this.dialogueStep <= 0) {
					if (this.offsetX == 0 && this.offsetY == 0) {
						this.moveRight(this.playerPos[0], this.playerPos[1]);
						this.rightHeld = true;
					}
					return;
				}
				break;

			case -3:
			case Canvas.KEY_NUM4:
				if (this.dialogueStep <= 0) {
					if (this.offsetX == 0 && this.offsetY == 0) {
						this.moveLeft(this.playerPos[0], this.playerPos[1]);
						this.leftHeld = true;
					}
					return;
				}
				break;

			case -2:
			case Canvas.KEY_NUM8:
				if (this.dialogueStep <= 0) {
					if (this.offsetX == 0 && this.offsetY == 0) {
						this.moveDown(this.playerPos[0], this.playerPos[1]);
					}
					return;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (this.dialogueStep <= 0) {
					if (this.offsetX == 0 && this.offsetY == 0) {
						this.moveUp(this.playerPos[0], this.playerPos[1]);
					}
					return;
				}
				break;
			}// end switch (key) {...

			break;
		}// end map state

		case 13: { // character selection

			switch (key) {
			case -7: {
				this.menu.startTransition(0);
				break;
			}
			case -6:
			case -5:
			case Canvas.KEY_NUM5:{
				// Confirming a character opens the story at page 0 with the first text wrapped.
				this.storyPage = 0;
				this.currentText = GameUtil.wrapText(this.storyTexts[0], font, this.textWidth, " ");
				this.gameState = 14;
				this.scrollOffset = 0;
				break;
			}
			case -3:
			case Canvas.KEY_NUM4: {
				// The scroll offset is reset only when the choice actually changes, so the newly
				// shown profile starts at its top.
				if (this.selectedCharacter == 1)
					this.scrollOffset = 0;
				this.selectedCharacter = 0;
				return;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				if (this.selectedCharacter == 0)
					this.scrollOffset = 0;
				this.selectedCharacter = 1;
				return;
			}
			case -1:
			case Canvas.KEY_NUM2:
				return;
			case -2:
			case Canvas.KEY_NUM8:
				return;

			}// end switch(key) {...

			break;
		}

		case 14: { // story pages
			switch (key) {

			case -7:
				this.gameState = 13;
				return;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:{
				this.scrollOffset = 0;
				// Fire steps through the story texts 0, 1, 4, 2, 3. Pressing again on page 3
				// enters stage 0 at its start tile and passes the chosen character to the battle
				// board.
				if (this.storyPage < 3) {
					if (this.storyPage == 1) {
						if (this.storyToggle == 0) {
							this.currentText = GameUtil.wrapText(this.storyTexts[4], font, this.textWidth, " ");
							this.storyToggle = 1;
							return;
						}
						this.storyToggle = 0;
					}
					this.storyPage++;
					this.currentText = GameUtil.wrapText(this.storyTexts[this.storyPage], font, this.textWidth, " ");
					return;
				}

				this.stageMap = this.getStage(0);

				this.playerPos[0] = 0;
				this.playerPos[1] = 1;

				this.dialogueStep = 0;
				this.battle.character = this.selectedCharacter;
				this.gameState = 10;

				return;

			}
			case -3:
			case Canvas.KEY_NUM4: {
				return;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				return;
			}
			case -1:
			case Canvas.KEY_NUM2:
				return;
			case -2:
			case Canvas.KEY_NUM8:
				return;

			}// end switch(key) {...

			break;
		}

		}// end switch(gameState) {...

		return;

	}// end keyPressed

	/**
	 * Each pass updates, clears, draws the state's content and soft keys, then flushes and sleeps
	 * 50 ms. An exception inside a frame is printed and the loop still flushes and continues.
	 */
	public final void run() {
		Graphics gameGraphics;

		while (true) {
			gameGraphics = getGraphics();
			gameGraphics.setFont(font);
			try {

				// The title menu draws itself entirely, so the map, text and soft-key code below
				// is skipped for state 0.
				if (gameState == 0) {
					menu.update(getKeyStates());
					menu.drawScreen(gameGraphics);
					menu.drawContent(gameGraphics);
					menu.drawSoftKeys(gameGraphics);

				} else {
					switch (this.gameState) {
					case 1:
					case 2: {
						if (this.battle != null) {
							this.battle.update();
						}
						break;
					}
					
					case 10: {
						// Scroll animation: if a tile is 32 px, a step sets the offset to 32 and
						// it falls 26, 20, 14, 8, 2, then clamps to 0 on the sixth frame. On an
						// open path the walk then continues, trying the two sideways directions
						// and straight on but never back. After a step down the order is left,
						// down, right.
						if (this.offsetY > 0) {
							this.offsetY -= this.scrollSpeed;
							if (this.offsetY <= 0) {
								this.offsetY = 0;
								if (this.pathConnected && this.moveLeft(this.playerPos[0], this.playerPos[1]) == 0) {
									if (this.moveDown(this.playerPos[0], this.playerPos[1]) == 0) {
										this.moveRight(this.playerPos[0], this.playerPos[1]);
									}
								}
							}
						} else if (this.offsetY < 0) {
							this.offsetY += this.scrollSpeed;
							if (this.offsetY >= 0) {
								this.offsetY = 0;
								if (this.pathConnected && this.moveLeft(this.playerPos[0], this.playerPos[1]) == 0) {
									if (this.moveUp(this.playerPos[0], this.playerPos[1]) == 0) {
										this.moveRight(this.playerPos[0], this.playerPos[1]);
									}
								}
							}
						} else if (this.offsetX > 0) {
							this.offsetX -= this.scrollSpeed;
							if (this.offsetX <= 0) {
								this.offsetX = 0;
								// After a horizontal step the order is up, then straight on, then
								// down. Each move call returns 0 when blocked, which lets the
								// chain try the next direction.
								if (this.pathConnected && this.moveUp(this.playerPos[0], this.playerPos[1]) == 0) {
									if (this.moveRight(this.playerPos[0], this.playerPos[1]) == 0) {
										this.moveDown(this.playerPos[0], this.playerPos[1]);
									}
								}
							}
						} else if (this.offsetX < 0) {
							this.offsetX += this.scrollSpeed;
							if (this.offsetX >= 0) {
								this.offsetX = 0;
								if (this.pathConnected && this.moveUp(this.playerPos[0], this.playerPos[1]) == 0) {
									if (this.moveLeft(this.playerPos[0], this.playerPos[1]) == 0) {
										this.moveDown(this.playerPos[0], this.playerPos[1]);
									}
								}
							}
						}
						break;
					}
					}

					// Text scrolling runs in the character, story and map-dialogue views. Down is
					// allowed only while more content lies below the visible area.
					if (this.gameState == 13
							|| (this.gameState == 10 && this.dialogueStep > 0)
							|| this.gameState == 14) {
						int keys = getKeyStates();

						if ((keys & UP_PRESSED) != 0) {

							if (this.scrollOffset > 0)
								this.scrollOffset -= Constants.scrollStep;
						}
						if ((keys & DOWN_PRESSED) != 0) {
							if (this.scrollOffset + this.textAreaHeight < this.textContentHeight)
								this.scrollOffset += Constants.scrollStep;
						}
					}// end if text is scrolling

					// Clear the buffer
					switch (this.gameState) {
					case 1:
					case 2: {
						gameGraphics.setClip(0, 0, screenWidth, screenHeight);
						gameGraphics.drawImage(this.gameFrame, 0, 0, 0);
						break;
					}
					case 10: {
						gameGraphics.setClip(0, 0, screenWidth, screenHeight);
						gameGraphics.drawImage(this.mapFrame, 0, 0, 0);
						break;
					}
					default:
						gameGraphics.setClip(0, 0, screenWidth, screenHeight);
						gameGraphics.setColor(0x000000);
						gameGraphics.fillRect(0, 0, screenWidth, screenHeight);
					}

					int tWidth, tHeight, tx, ty;
					switch (this.gameState) {
					case 1:
					case 2: {
						this.battle.draw(gameGraphics);
						break;
					}

					case 10: {
						// arrowImage is a 2×2 sheet: the left column holds the left arrow and the
						// right column the right arrow, the top row is idle and the bottom row
						// held. Each draw offsets the sheet so the wanted cell falls in the clip.
						int arrowWidth = this.arrowImage.getWidth() / 2;
						int arrowHeight = this.arrowImage.getHeight() / 2;
						gameGraphics.setClip(arrowWidth, arrowHeight, arrowWidth, arrowHeight);
						if (this.leftHeld)
							gameGraphics.drawImage(this.arrowImage, arrowWidth, 0, 0);
						else
							gameGraphics.drawImage(this.arrowImage, arrowWidth, arrowHeight, 0);
						gameGraphics.setClip(screenWidth - arrowWidth * 2, arrowHeight, arrowWidth, arrowHeight);
						if (this.rightHeld)
							gameGraphics.drawImage(this.arrowImage, screenWidth - arrowWidth * 2 - arrowWidth, 0, 0);
						else
							gameGraphics.drawImage(this.arrowImage, screenWidth - arrowWidth * 2 - arrowWidth, arrowHeight, 0);

						tWidth = this.mapPathImage.getWidth() / 2;
						tHeight = this.mapPathImage.getHeight() / 2;
						// The origin is chosen so the player's cell lands at (screenWidth -
						// tWidth) / 2 on both axes, shifted by the remaining scroll offset.
						tx = (screenWidth - tWidth) / 2 - this.playerPos[0] * tWidth + this.offsetX;
						ty = (screenWidth - tWidth) / 2 - this.playerPos[1] * tHeight + this.offsetY;

						for (int row = 0; row < this.stageMap.length; row++) {
							for (int col = 0; col < this.stageMap[0].length; col++) {
								if (this.stageMap[row][col] > 0) {
									gameGraphics.setClip(tx, ty, tWidth, tHeight);

									this.drawTile(gameGraphics, tx, ty, this.stageMap[row][col]);
									
									// Exits get icon 1 and tile 90 icon 15. Beaten nodes, and the
									// current node during its dialogue, get (code % 50) % 13 + 2,
									// for example 56 gives 8.
									if (this.stageMap[row][col] == 50 || this.stageMap[row][col] == 51) {
										this.drawIcon(gameGraphics, tx, ty, 1);
									} else if (this.stageMap[row][col] == 90) {
										this.drawIcon(gameGraphics, tx, ty, 15);
									} else if ((this.stageMap[row][col] > 3 && this.stageMap[row][col] < 50)
											|| this.dialogueStep > 0 && this.stageMap[row][col] >= 53 && this.playerPos[0] == col && this.playerPos[1] == row) {
										this.drawIcon(gameGraphics, tx, ty, (this.stageMap[row][col] % 50) % 13 + 2);
									}
								}

								tx += tWidth;
							}
							tx = (screenWidth - tWidth) / 2 - this.playerPos[0] * tWidth + this.offsetX;
							ty += tHeight;
						}

						//cursor center 
						gameGraphics.setClip((screenWidth - this.cursorImage.getWidth()) / 2, (screenWidth - this.cursorImage.getWidth()) / 2, this.cursorImage.getWidth(), this.cursorImage.getHeight());
						gameGraphics.drawImage(this.cursorImage, (screenWidth - this.cursorImage.getWidth()) / 2,
								(screenWidth - this.cursorImage.getWidth()) / 2, 0);

						// roleFrame has three cells: the left frame shows the chosen character's
						// cell and the right one shows cell 2, but only during dialogue on a node
						// tile.
						int roleWidth = this.roleFrame.getWidth() / 3;
						tWidth = this.roleFrame.getWidth() / 3;
						tHeight = this.roleFrame.getHeight();
						ty = screenHeight - this.bottomFrame.getHeight() - tHeight;
						gameGraphics.setClip(0, ty, tWidth, tHeight);
						gameGraphics.drawImage(this.roleFrame, 0 - this.selectedCharacter * roleWidth, ty, 0);
						gameGraphics.setClip(screenWidth - tWidth, ty, tWidth, tHeight);
						if (this.dialogueStep > 0
								&& (this.stageMap[this.playerPos[1]][this.playerPos[0]] >= 3
										&& this.stageMap[this.playerPos[1]][this.playerPos[0]] < 50 || this.stageMap[this.playerPos[1]][this.playerPos[0]] >= 53)) {
							gameGraphics.drawImage(this.roleFrame, screenWidth - tWidth - 2 * tWidth, ty, 0); 
						}

						// roleBImage is a 5×3 sheet; the left portrait is the cell at column
						// selectedCharacter, row 0, and the right portrait uses the same icon
						// index as the map.
						tWidth = this.roleBImage.getWidth() / 5;
						tHeight = this.roleBImage.getHeight() / 3;
						tx = 0 + (this.roleFrame.getWidth() / 3 - tWidth) / 2;
						ty = ty + (this.roleFrame.getHeight() - tHeight) / 2;

						gameGraphics.setClip(tx, ty, tWidth, tHeight);
						gameGraphics.drawImage(this.roleBImage, tx - this.selectedCharacter * tWidth, ty, 0);

						tx = tx + (screenWidth - this.roleFrame.getWidth() / 3);
						gameGraphics.setClip(tx, ty, tWidth, tHeight);
						if (this.dialogueStep > 0
								&& (this.stageMap[this.playerPos[1]][this.playerPos[0]] >= 3
										&& this.stageMap[this.playerPos[1]][this.playerPos[0]] < 50 || this.stageMap[this.playerPos[1]][this.playerPos[0]] >= 53)) {
							this.battle.drawRole(gameGraphics, tx, ty, (this.stageMap[this.playerPos[1]][this.playerPos[0]] % 50) % 13 + 2);
						}

						// The text position and height must be set before drawLines, which clips
						// to them.
						this.textY = screenHeight - this.bottomFrame.getHeight() + font.getHeight();
						this.textAreaHeight = Constants.textViewHeight;
						
						if (this.dialogueStep > 0) {
							this.drawLines(gameGraphics, this.dialogueLines);
						}
						break;
					}
					
					case 13: {
						// roleImage has four cells. The left half shows cell 2 * selectedCharacter
						// and the right half cell 3 - 2 * selectedCharacter, so choice 0 shows
						// cells 0 and 3 and choice 1 shows cells 2 and 1.
						int charWidth = this.roleImage.getWidth() / 4;
						int charHeight = this.roleImage.getHeight();
						tx = (screenWidth / 2 - charWidth) / 2;
						ty = (screenHeight - this.bottomFrame.getHeight() - charHeight) / 2 ;
						
						gameGraphics.setClip(tx, ty, charWidth, charHeight);
						gameGraphics.drawImage(this.roleImage, tx - this.selectedCharacter * charWidth * 2, ty, 0);

						gameGraphics.setClip(tx + screenWidth / 2, ty, charWidth, charHeight);							
						gameGraphics.drawImage(this.roleImage, tx + screenWidth / 2 - (charWidth * (3 - this.selectedCharacter * 2)), ty, 0);							

						tWidth = this.bottomFrame.getWidth();
						tHeight = this.bottomFrame.getHeight();
						ty = screenHeight - tHeight;
						gameGraphics.setClip(0, ty, tWidth, tHeight);
						gameGraphics.drawImage(this.bottomFrame, 0, ty, 0);

						tWidth = this.textWidth;
						tHeight = font.getHeight();
						tx =  (screenWidth - tWidth) / 2;
						ty = ty + tHeight;
						gameGraphics.setClip(tx, ty, tWidth, tHeight);
						this.textY = ty;
						this.textAreaHeight = Constants.textViewHeight;
						if (this.selectedCharacter == 0) {
							this.drawLines(gameGraphics, this.masakuProfileLines);
						}
						else {
							this.drawLines(gameGraphics, this.hatamiProfileLines);
						}

						break;
					}
						
					case 14: {
						
						// storyImage is a vertical strip of four slices; storyPage picks the slice
						// by shifting the image up.
						tWidth = this.storyImage.getWidth();
						tHeight = this.storyImage.getHeight() / 4;
						tx = (screenWidth - tWidth) / 2;
						ty = 0;
						gameGraphics.setClip(tx, ty, tWidth, tHeight);
						gameGraphics.drawImage(this.storyImage, tx, ty - this.storyPage * tHeight, 0);

						this.textY = tHeight + font.getHeight();
						this.textAreaHeight = screenHeight - tHeight - 2  * font.getHeight();
						this.drawLines(gameGraphics, this.currentText);

						// The hint arrow is visible in alternate half-second periods.
						if ((System.currentTimeMillis() / 500) % 2 == 0L) { // down
																			// arrow
							gameGraphics.setColor(0xFFFFFF);
							int arrowWidth, arrowHeight;
							tx = screenWidth / 60;
							arrowWidth = screenWidth / 24;
							arrowHeight = arrowWidth * 3 / 4;
							// For overflowing text the arrow sits under the text area, centred
							// while more remains below and in the left corner once the end is
							// reached. Short text gets the arrow just below its last line.
							if (this.textContentHeight > this.textAreaHeight) {
								ty = this.textY + this.textAreaHeight;
								if (this.textContentHeight - this.scrollOffset - this.textAreaHeight <= 0) {
									tx = screenWidth / 60;
								} else {
									tx = (screenWidth - arrowWidth) / 2;
								}
							} else {
								ty = this.textY + font.getHeight() * this.currentText.size();
							}
							gameGraphics.setClip(0, 0, screenWidth, screenHeight);
							gameGraphics.fillTriangle(tx, ty, tx + arrowWidth, ty, tx + arrowWidth / 2, ty + arrowHeight);
						}
						break;
					}

					}// end switch for drawing

					// Both soft-key images have two rows; drawing one row higher shows the bottom
					// row inside the clip.
					tWidth = this.softLeftImage.getWidth();
					tHeight = this.softLeftImage.getHeight() / 2;
					tx = tWidth / 4; 
					ty = screenHeight - tHeight * 3 / 2 ;

					gameGraphics.setClip(tx, ty, tWidth, tHeight); 
					switch (this.gameState) {
					case 1:
					case 2: {
						if (this.battle.result == -1) {
							if (this.battle.state == 0) {
								gameGraphics.drawImage(this.softLeftImage, tx, ty - tHeight, 0);
							} else {
								gameGraphics.drawImage(this.softLeftImage, tx + tx, ty, 0);
							}
						}
						break;
					}
					case 10:
					case 13:
						gameGraphics.drawImage(this.softLeftImage, tx + tx, ty, 0);
						break;

					}

					tWidth = this.softRightImage.getWidth();
					tx = screenWidth - tWidth - tWidth / 4;
					gameGraphics.setClip(tx, ty, tWidth, tHeight);
					switch (this.gameState) {
					case 1:
					case 2: {

						// Once a battle has a result, the right corner shows the top row of the
						// left soft-key image, 10 px further right. The volume panel hides this
						// key.
						if (this.battle.result >= 0) {
							tx += 10;
							gameGraphics.drawImage(this.softLeftImage, tx, ty, 0);
						} else if (this.battle.state != 2) {
							if (this.gameState == 1) {
								gameGraphics.drawImage(this.softRightImage, tx, ty, 0);
							} else if (this.battle.state != 1 && this.battle.state != 3) {
								gameGraphics.drawImage(this.softRightImage, tx, ty - tHeight, 0);
							} else {
								gameGraphics.drawImage(this.softRightImage, tx, ty, 0);
							}
						}
						break;
					}
					case 10:
					case 13:
						gameGraphics.drawImage(this.softRightImage, tx, ty, 0);
						break;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// * Flush to screen
			flushGraphics();

			// * Sleep for a while
			GameUtil.sleep(50L);
		}
	}// end run

	/**
	 * Draws the lines from textY upward by scrollOffset, clipped to the text area, and records
	 * their total height. For example, 10 lines at 16 px give 160, so a 100 px area can scroll
	 * until offset + 100 reaches 160.
	 */
	private void drawLines(Graphics g, Vector buf) {
		int x = sideMargin;
		int y = textY - scrollOffset;
		int cellWidth = textWidth;
		int cellHeight = font.getHeight();
		textContentHeight = cellHeight * buf.size();
		
		g.setClip(x, textY, cellWidth, textAreaHeight);
		int row = 0;
		while (row < buf.size()) {
			String line = (String) buf.elementAt(row);
			GameUtil.drawText(line, x, y, 0, g);
			y += cellHeight;
			row++;
		}// end for
	}

	/**
	 * Index is 1-based into a 5×3 sheet; for example 8 gives column 2, row 1, and 15 the last
	 * cell.
	 */
	private void drawIcon(Graphics g, int x, int y, int index) {
		int iconWidth = roleSmallImage.getWidth() / 5;
		int iconHeight = roleSmallImage.getHeight() / 3;
		int cellCol = (index - 1) % 5;
		int cellRow = (index - 1) / 5;
		// Icons are skipped entirely when they miss the margin band; they are not trimmed like
		// tiles.
		if (x + iconWidth >= margin && x <= screenWidth - margin) {
			g.setClip(x, y, iconWidth, iconHeight);
			g.drawImage(roleSmallImage, x - cellCol * iconWidth, y - cellRow * iconHeight, 0);
		}
	}

	/**
	 * mapPathImage is a 2×2 sheet. Open paths use cell (0,1), closed paths (1,1), codes above 50
	 * (1,0) and all others, including 3, 50 and beaten nodes, (0,0).
	 */
	private void drawTile(Graphics g, int x, int y, int tile) {
		int imageW = mapPathImage.getWidth() / 2;
		if (x + imageW >= margin && x <= screenWidth - margin) {
			int mapLeft = 0, mapRight = 0;
			// Trims the tile's clip to the margin band. For example, with margin 29 and a 32 px
			// tile at x = 10, mapLeft is 19 and the clip runs from 29, 13 px wide.
			if (x < margin)
				mapLeft = margin - x;
			if (x + imageW > screenWidth - margin)
				mapRight = x + imageW - screenWidth + margin; // part sticking out past the right margin
			int imageH = mapPathImage.getHeight() / 2;
			int pathX = 0, pathY = 0;
			if (tile == 1) {
				pathY = 1;
			} else if (tile == 2) {
				pathX = 1;
				pathY = 1;
			} else if (tile > 50) {
				pathX = 1;
			}
			g.setClip(x + mapLeft, y, imageW - mapLeft - mapRight, imageH);
			g.drawImage(mapPathImage, x - pathX * imageW, y - pathY * imageH, 0);
		}
	}

	/**
	 * Returns the entered tile code, always above 0, or 0 when blocked by the edge, a closed path
	 * or an empty cell. A successful step sets the offset to one tile so run scrolls it in.
	 */
	private int moveUp(int x, int y) {
		if (y == 0)
			return 0;
		int tile = 0;
		if ((tile = stageMap[y - 1][x]) == 2 || tile <= 0)
			return 0;
		playerPos[0] = x;
		playerPos[1] = y - 1;

		if (tile == 1) {
			pathConnected = true;
		} else {
			pathConnected = false;
		}

		// Negative because the grid origin just moved down one tile; the offset keeps the map
		// still until run scrolls it.
		offsetY = -mapPathImage.getHeight() / 2;
		return stageMap[y - 1][x];
	}

	/**
	 * Same rules as moveUp; the positive offset matches the origin moving up.
	 */
	private int moveDown(int x, int y) {
		if (y == stageMap.length - 1)
			return 0;
		int tile = 0;
		if ((tile = stageMap[y + 1][x]) == 2 || tile <= 0)
			return 0;
		playerPos[0] = x;
		playerPos[1] = y + 1;
		if (tile == 1) {
			pathConnected = true;
		} else {
			pathConnected = false;
		}
		offsetY = mapPathImage.getHeight() / 2;
		return stageMap[y + 1][x];
	}

	/**
	 * Same rules as moveUp along the row.
	 */
	private int moveLeft(int x, int y) {
		if (x == 0)
			return 0;
		int tile = 0;
		if ((tile = stageMap[y][x - 1]) == 2 || tile <= 0)
			return 0;
		playerPos[0] = x - 1;
		playerPos[1] = y;
		if (tile == 1) {
			pathConnected = true;
		} else {
			pathConnected = false;
		}
		offsetX = -mapPathImage.getWidth() / 2;
		return stageMap[y][x - 1];
	}

	/**
	 * Same rules as moveUp along the row, toward the last column.
	 */
	private int moveRight(int x, int y) {
		if (x == stageMap[0].length - 1)
			return 0;
		int tile = 0;
		if ((tile = stageMap[y][x + 1]) == 2 || tile <= 0)
			return 0;
		playerPos[0] = x + 1;
		playerPos[1] = y;
		if (tile == 1) {
			pathConnected = true;
		} else {
			pathConnected = false;
		}
		offsetX = mapPathImage.getWidth() / 2;
		return stageMap[y][x + 1];
	}// end move right

	/**
	 * Any value other than 0, 1 or 2 returns stage 3.
	 */
	final int[][] getStage(int stage) {
		if (stage == 0)
			return stage0Map;
		if (stage == 1)
			return stage1Map;
		if (stage == 2)
			return stage2Map;
		return stage3Map;
	}

	/**
	 * Converts a node at (x, y) by subtracting 50, except the 51 back exit, then opens the closed
	 * paths around it. Exits and beaten nodes are left unchanged and only flood.
	 */
	private void activateTile(int x, int y) {
		if (stageMap[y][x] > 51) { // a beaten enemy; the exit back (51) stays
			stageMap[y][x] -= 50;
		}
		floodUp(x, y);
		floodLeft(x, y);
		floodDown(x, y);
		floodRight(x, y);
	}

	/**
	 * Turns a closed path above into an open one and keeps spreading from it. The recursion ends
	 * because each cell changes from 2 only once, and any non-2 tile, including an unbeaten node,
	 * stops it.
	 */
	private void floodUp(int x, int y) {
		if (!(y > 0))
			return;
		if (stageMap[y - 1][x] != 2)
			return;

		stageMap[y - 1][x] = 1;

		floodLeft(x, y - 1);
		floodUp(x, y - 1);
		floodRight(x, y - 1);
	}

	private void floodDown(int x, int y) {
		if (!(y < stageMap.length - 1))
			return;

		if (stageMap[y + 1][x] != 2)
			return;

		stageMap[y + 1][x] = 1;

		floodLeft(x, y + 1);
		floodDown(x, y + 1);
		floodRight(x, y + 1);
	}

	private void floodLeft(int x, int y) {

		if (!(x > 0))
			return;
		if (stageMap[y][x - 1] != 2)
			return;

		stageMap[y][x - 1] = 1;

		floodUp(x - 1, y);
		floodLeft(x - 1, y);
		floodDown(x - 1, y);
	}

	private void floodRight(int x, int y) {

		if (!(x < stageMap[0].length - 1))
			return;
		if (stageMap[y][x + 1] != 2)
			return;

		stageMap[y][x + 1] = 1;

		floodUp(x + 1, y);
		floodRight(x + 1, y);
		floodDown(x + 1, y);
	}

	/**
	 * Must run before entering any non-menu state. It replaces battle with a new FloodBoard, so
	 * any earlier board state is dropped.
	 */
	final void loadResources() {
		gameFrame = GameUtil.loadImage("/gameFrm.png");
		arrowImage = GameUtil.loadImage("/arrow.png");
		cursorImage = GameUtil.loadImage("/cur.png");
		GameUtil.loadImage("/gameTip.png");
		mapFrame = GameUtil.loadImage("/mapFrm.png");
		mapPathImage = GameUtil.loadImage("/mapPath.png");
		GameUtil.loadImage("/num.png");
		roleFrame = GameUtil.loadImage("/roleFrm.png");
		roleSmallImage = GameUtil.loadImage("/roleS.png");
		roleBImage = GameUtil.loadImage("/roleB.png");
		softLeftImage = GameUtil.loadImage("/softL.png");
		softRightImage = GameUtil.loadImage("/softR.png");
		bottomFrame = GameUtil.loadImage("/bottomFrm.png");
		roleImage = GameUtil.loadImage("/role.png");
		storyImage = GameUtil.loadImage("/story.png");
		GameUtil.loadImage("/sArrow.png");

		battle = new FloodBoard();
	}

	/**
	 * Drops the image references of this canvas and of the battle board; the board object and the
	 * stage maps stay.
	 */
	final void releaseResources() {
		gameFrame = null;
		arrowImage = null;
		cursorImage = null;
		mapFrame = null;
		mapPathImage = null;
		roleFrame = null;
		roleSmallImage = null;
		roleBImage = null;
		softLeftImage = null;
		softRightImage = null;
		bottomFrame = null;
		roleImage = null;
		storyImage = null;

		if (battle != null) {
			battle.roleImage = null;
			battle.numImage = null;
			battle.frameImage = null;
			battle.blox1Image = null;
			battle.blox2Image = null;
			battle.tipImage = null;
			battle.tipFrameImage = null;
			battle.yonImage = null;
			battle.arrowImage = null;
			battle.stringImage = null;
			battle.allwinImage = null;
		}
		
	}

	/**
	 * Slots 1-4 hold mapId, column, row and character. Slot 5 holds one beaten-node count per
	 * stage, and slots 6-9 hold each stage's nodes as row, column pairs at elements 2k and 2k + 1.
	 */
	final void saveGame() {
		System.out.println("save start");
		
		if (saveStore == null) {
			saveStore = new SaveStore("topGameTemp");
		}
		// An existing save is overwritten in place; otherwise the records are added in the same
		// order as the slot numbers used above.
		if (saveStore.hasRecords()) {
			saveStore.write(this.mapId, 1);
			saveStore.write(this.playerPos[0], 2);
			saveStore.write(this.playerPos[1], 3);
			saveStore.write(this.battle.character, 4);
			saveStore.write(0, 5);
		
			for (int stage = 0; stage < 4; stage++) {

				int[][] map = getStage(stage);
				int count = 0;
				saveStore.writeElement(0, stage + 6, 0);
				for (int i = 0; i < map.length; i++) {
					for (int j = 0; j < map[i].length; j++) {
						int tile;
						// Only beaten nodes (4..49) are stored, since replaying activateTile on
						// them also reopens their paths.
						if ((tile = map[i][j]) > 3 && tile < 50) {
							saveStore.writeElement(i, stage + 6, count << 1);
							saveStore.writeElement(j, stage + 6, (count << 1) + 1);
							count++;
						}
					}
				}
				// For example, if the first beaten node of stage 0 is at row 1, column 3, slot 6
				// gets 1 and 3 and slot 5 element 0 gets 1. Pairs beyond the count from an older
				// save are never read.
				saveStore.writeElement(count, 5, stage);

			}
		} else {
			saveStore.add(this.mapId);
			saveStore.add(this.playerPos[0]);
			saveStore.add(this.playerPos[1]);
			saveStore.add(this.battle.character);
			saveStore.add(0);
			
			for (int stage = 0; stage < 4; stage++) {

				int[][] map = getStage(stage);
				int count = 0;
				saveStore.add(0);
				for (int i = 0; i < map.length; i++) {
					for (int j = 0; j < map[i].length; j++) {
						int tile;
						if ((tile = map[i][j]) > 3 && tile < 50) {
							saveStore.writeElement(i, stage + 6, count << 1);
							saveStore.writeElement(j, stage + 6, (count << 1) + 1);
							count++;
						}
					}
				}
				saveStore.writeElement(count, 5, stage);
			}
			
		}
		System.out.println("save ok");
	}

	/**
	 * Returns false when there is no save or it was marked deleted. Otherwise it restores the
	 * position and character and replays every stored node.
	 */
	final boolean loadGame() {
		System.out.println("read start");
		if (saveStore == null) {
			saveStore = new SaveStore("topGameTemp");
		}
		if (saveStore.hasRecords()) {
		
			// deleteStart writes -1 to slot 1 to mark a save deleted without removing it.
			if (saveStore.read(1) == -1) {
				return false;
			}
			
			this.mapId = saveStore.read(1);
			System.out.println("mapId = " + this.mapId);
			this.playerPos[0] = saveStore.read(2);
			this.playerPos[1] = saveStore.read(3);
			this.battle.character = saveStore.read(4);
			this.selectedCharacter = this.battle.character;
		
			for (int stage = 0; stage < 4; stage++) {

				// activateTile and the flood methods work on stageMap, so each stage is made
				// current before its nodes are replayed.
				this.stageMap = getStage(stage);
				int count = saveStore.readElement(5, stage);
				for (int i = 0; i < count; i++) {

					// Column comes from the odd element and row from the even one, matching the
					// argument order of activateTile.
					activateTile(saveStore.readElement(stage + 6, (i << 1) + 1),
							saveStore.readElement(stage + 6, i << 1));
				}

			}
			
			System.out.println("read ok");
			return true;
		} 
		return false;
	}
	
	/**
	 * Marks the save as deleted by writing -1 to slot 1; it does nothing when the store has no
	 * records.
	 */
	final void deleteStart() {
		System.out.println("deleting start");
		
		if (saveStore == null) {
			saveStore = new SaveStore("topGameTemp");
		}
		
		if (saveStore.hasRecords())
			saveStore.write(-1, 1);
		System.out.println("deleted");
	}
}// end class
