/*
 * Runs the menu side of the game from one static state code. drawScreen paints the backdrop,
 * drawContent the state's sprites or text, and drawSoftKeys the corner key labels. handleKey
 * changes state from key codes, and update advances timed work once per frame. The constructor
 * starts at the first logo, where a random grid of white blocks uncovers the logo as fadeStep
 * climbs to 15 and covers it again as fadeStep falls to 0. startTransition moves to loading state
 * 20, where update frees, loads and prepares resources on fixed frameTimer values, then hands
 * control to the game's gameState or back to the main menu.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

/**
 * Menu screens: logo fade, main menu, settings, about/help text, exit and loading bar.
 * States: 0 main menu, 1 in game, 3 volume, 4 about, 5 help, 6 exit,
 * 11/12 play sub-menus, 20 loading, 21/22 logos.
 */
public final class GameScreen {

    private Image loadingImage;
    Image backImage;
    private Image mainBackImage;
    Image arrowImage;
    private Image stringImage;
    private Image softRightImage;
    private Image softLeftImage;
    Image menuImage;
    Image volumeImage;
    private Image logo1Image;
    private Image logo2Image;
    private Image exitImage;
    /**
     * Wrapped into textLines by handleKey when main menu entry 4 is confirmed, so drawing never
     * wraps it again.
     */
    private String aboutText = "Top Hacker v1.0\nMobile Games\nCopyright, 2010\nBluefield Soft Works\nwww.bluefield.example\nAll rights reserved.\n";
    /**
     * Wrapped into textLines when main menu entry 5 is confirmed.
     */
    String controlsText = "Controls:\nEach match is made up of a grid with numbers. Your objective is to occupy a larger area of the grid than the enemy, and you shall win. Select the grid to occupy by selecting the number on the grid using the corresponding key on your keypad.\n\n Notes: \n- You can only select unoccupied grids that are touching the immediate one that is occupied.\n- Press the same number key multiple times to alternate between multiple grids bearing the same number.\n- Beware of bombs. Occupying a grid beside a bomb shall cause it to explode, which will revert the 8 grids around it to being unoccupied.\n";
    /**
     * Lines drawn in states 4 and 5; the line count times the font height also sets the scroll
     * limit in update.
     */
    Vector textLines = new Vector();
    /**
     * Pixels the text is moved up, kept between 0 and the text height minus viewHeight, or at 0
     * when the text fits in the box.
     */
    int scrollOffset = 0;
    private int scrollStep = Constants.scrollStep;
    final int textWidth = Constants.textWidth;
    private int viewHeight = Constants.textViewHeight;
    private int viewWidth = Constants.screenWidth;
    private int viewBottom = Constants.screenHeight;
    /**
     * When true, drawSoftKeys swaps the left and right key positions.
     */
    private static boolean mirrored = false;
    private static Font textFont = Constants.defaultFont;
    /**
     * Static, so every GameScreen shares it; the constructor, handleKey, update and
     * startTransition all write it.
     */
    static int state;
    private int gridColumns = Constants.logoGridColumns;
    private int gridRows = Constants.logoGridRows;
    /**
     * One fade threshold per logo cell, picked at random in the constructor; a cell stays covered
     * while its value is above fadeStep.
     */
    private int[][] gridCells = new int[gridRows][gridColumns];
    /**
     * Selected main menu entry from 1 to 6; it is also the state entered on confirm and the row of
     * menuImage shown.
     */
    private int menuIndex = 1;
    /**
     * Set to plus or minus the menu image width when the selection changes, then moved back toward
     * 0 by slideSpeed on each update in state 0.
     */
    private int slideOffset = 0;
    private int slideSpeed = 4;
    private int menuY = Constants.menuY;
    /**
     * Kept between 0 and volumeMax; music volume in percent is level times 100 over max, so 3 of 6
     * gives 50.
     */
    int volumeLevel = 3;
    int volumeMax = 6;
    private MindTapGame game;
    /**
     * Row picked on play sub-menu 11: 0 leads to sub-menu 12, 1 starts transition mode 13.
     */
    private int modeSelection = 0;
    /**
     * Row picked on sub-menu 12: 0 starts mode 15, 1 starts mode 2.
     */
    private int newOrContinueSelection = 0;
    /**
     * Target mode given to startTransition and read at each loading step; -1 until the first
     * transition.
     */
    private int pendingMode = -1;
    private boolean fadingIn = true;
    /**
     * Starts at 1 and steps up to 15 and back down to 0 for each logo; its value is compared with
     * gridCells.
     */
    private int fadeStep = 1;
    /**
     * Loading frame counter; the bar width is image width times frameTimer over frameLimit, and
     * the transition ends when it reaches frameLimit.
     */
    private int frameTimer = 0;
    private int frameLimit = 20;
    /**
     * Set by startTransition and read at the middle loading step to decide whether game.saveGame
     * runs on the way back to the menu.
     */
    private boolean savePending = false;
    /**
     * Static settings table filled just before an end ad is shown from the exit screen.
     */
    static Hashtable configHashTable;

    /**
     * The logo images must be loaded before state 21 is drawn; the menu images are loaded at the
     * end, because drawContent and drawSoftKeys read them in the later states.
     */
    GameScreen(MindTapGame game) {
        this.game = game;
        logo1Image = GameUtil.loadImage("/logo1.png");
        logo2Image = GameUtil.loadImage("/logo2.png");

        // Gives each logo cell its own threshold, so the cells are uncovered in a scattered order
        // rather than all at once.
        for (int i = gridColumns - 1; i >= 0; i--) {
            for (int j = gridRows - 1; j >= 0; j--) {
                gridCells[j][i] = GameUtil.randomInt(0, 15);
            }
        }
        state = 21;
        loadImages();
    }

    /**
     * The clip is reset to the whole view first because drawContent and drawSoftKeys leave narrow
     * clips behind. Logo states paint nothing here, since drawContent fills them white.
     */
    final void drawScreen(Graphics g) {
        g.setClip(0, 0, viewWidth, viewBottom);
        int width, height, offsetX, offsetY;
        switch (state) {
            case 0:
                g.drawImage(mainBackImage, 0, 0, 0);
                break;
            case 1:
                break;
            case 20:
                g.setColor(0x000000);
                g.fillRect(0, 0, viewWidth, viewBottom);
                width = loadingImage.getWidth();
                height = loadingImage.getHeight();
                // The loading image is centred horizontally with its bottom edge at mid-screen.
                offsetX = (viewWidth - width) / 2;
                offsetY = viewBottom / 2 - height;
                g.setColor(0x3892D2);
                // The blue bar fills the lower half of the image box and is drawn before the
                // image, so the image lies over it; with an image 100 wide and frameTimer 10 of 20
                // it is 50 pixels long.
                g.fillRect(offsetX, offsetY + height / 2, (width * frameTimer) / frameLimit, height / 2);
                g.drawImage(loadingImage, offsetX, offsetY, 0);
                break;
            case 21:
            case 22:
                break;
            default:
                g.drawImage(backImage, 0, 0, 0);
                break;
        }
    }

    /**
     * Returns before any drawing in the logo, loading and in-game states.
     */
    final void drawSoftKeys(Graphics g) {
        switch (state) {
            case 21:
            case 22:
            case 20:
            case 1:
                return;
            default:
        }

        // Both keys use softRightImage's size; the halved height means only the top half of each
        // key image shows through the clip.
        int width = softRightImage.getWidth();
        int height = softRightImage.getHeight() / 2;
        // The key row sits half a key height above the bottom edge.
        int offsetY = viewBottom - (height * 3) / 2;
        int offsetX = width / 4;
        if (mirrored) {
            offsetX = viewWidth - width - offsetX;
        }
        g.setClip(offsetX, offsetY, width, height);

        // Left key label appears only in these states and is shifted a quarter width right inside
        // its clip.
        switch (state) {
            case 2:
            case 3:
            case 6:
            case 11:
            case 12:
                offsetX += width / 4;
                g.drawImage(softLeftImage, offsetX, offsetY, 0);
                break;
        }

        // Right key sits a quarter width in from the right edge, or from the left when mirrored.
        offsetX = viewWidth - width - width / 4;
        if (mirrored) {
            offsetX = width / 4;
        }
        g.setClip(offsetX, offsetY, width, height);

        // Right key label appears in these states.
        switch (state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
                g.drawImage(softRightImage, offsetX, offsetY, 0);
                break;
        }
    }

    /**
     * menuImage is a strip of six equal rows, and each state shows one row by moving the image up
     * under a one-row clip.
     */
    final void drawContent(Graphics g) {
        int width, height, offsetX, offsetY;
        switch (state) {
            case 0:
                width = menuImage.getWidth();
                height = menuImage.getHeight() / 6;
                offsetY = menuY;
                offsetX = (viewWidth - width) / 2;
                g.setClip(offsetX, offsetY, width, height);
                // Shows row menuIndex minus 1; with menuIndex 3 and rows 20 high, the image is
                // drawn 40 pixels above menuY.
                g.drawImage(menuImage, offsetX, offsetY - (menuIndex - 1) * height, 0);
                break;
            case 1:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                width = menuImage.getWidth();
                height = menuImage.getHeight() / 6;
                offsetX = (viewWidth - width) / 2;
                // Title sits four rows down and uses row state minus 1, so volume state 3 shows
                // row 2.
                offsetY = height * 4;
                g.setClip(offsetX, offsetY, width, height);
                g.drawImage(menuImage, offsetX, offsetY - (state - 1) * height, 0);
                if (state == 2) {
                    break;
                }
                // arrowImage holds two arrows side by side, and each clip shows one half-width.
                // The volume area is 5.5 volume image widths and is centred together with room for
                // eight half-arrows.
                if (state == 3) {
                    int halfArrow = arrowImage.getWidth() / 2;
                    height = arrowImage.getHeight();
                    int volumeBarWidth = volumeImage.getWidth() * 11 / 2;
                    offsetX = (viewWidth - (volumeBarWidth + halfArrow * 8)) / 2;
                    offsetY = (viewBottom - height) / 2;
                    g.setClip(offsetX, offsetY, halfArrow, height);
                    // The image is drawn half a width left of the clip, so the left-hand arrow
                    // shows the image's right half.
                    g.drawImage(arrowImage, offsetX - halfArrow, offsetY, 0);
                    // The right arrow starts seven half-arrows plus the bar width after the left
                    // one; its clip shows the image's left half.
                    int rightArrowX = offsetX + halfArrow * 6 + (halfArrow + volumeBarWidth);
                    g.setClip(rightArrowX, offsetY, halfArrow, height);
                    g.drawImage(arrowImage, rightArrowX, offsetY, 0);
                    // Works back to four half-arrows past the left arrow's start, where the first
                    // volume cell begins.
                    offsetX = rightArrowX - (halfArrow * 3 + volumeBarWidth);
                    offsetY = offsetY + (height - volumeImage.getHeight()) / 2;
                    // volumeImage holds two frames side by side, each half its width. Cells below
                    // volumeLevel show the left frame, and the rest show the right frame.
                    width = volumeImage.getWidth() / 2;
                    height = volumeImage.getHeight();
                    for (int i = 0; i < volumeLevel; i++) {
                        g.setClip(offsetX, offsetY, width, height);
                        g.drawImage(volumeImage, offsetX, offsetY, 0);
                        // Each cell moves one full image width, which is a half-width frame plus a
                        // half-width gap; with volumeMax 6 the cells fill the 11 half-widths of
                        // volumeBarWidth.
                        offsetX += width * 2;
                    }

                    for (int i = volumeLevel; i < volumeMax; i++) {
                        g.setClip(offsetX, offsetY, width, height);
                        // Drawing the image one frame-width left shows its right frame through the
                        // same clip.
                        g.drawImage(volumeImage, offsetX - width, offsetY, 0);
                        offsetX += width * 2;
                    }

                } else if (state == 4 || state == 5) {
                    width = textWidth;
                    offsetX = (viewWidth - width) / 2;
                    // Text starts two title rows lower, using the menu row height before height is
                    // reused as the font line height.
                    offsetY = offsetY + height * 2;
                    height = textFont.getHeight();
                    // The clip keeps scrolled lines inside the box that is viewHeight tall.
                    g.setClip(0, offsetY, viewWidth, viewHeight);
                    // Subtracting scrollOffset moves every line up by that many pixels.
                    offsetY = offsetY - scrollOffset;
                    for (int line = 0; line < textLines.size(); line++) {
                        GameUtil.drawText((String) textLines.elementAt(line), offsetX, offsetY, 0, g);
                        offsetY += height;
                    }

                } else if (state == 6) {
                    // Exit prompt image is centred on the screen.
                    width = exitImage.getWidth();
                    height = exitImage.getHeight();
                    offsetX = (viewWidth - width) / 2;
                    offsetY = (viewBottom - height) / 2;
                    g.setClip(offsetX, offsetY, width, height);
                    g.drawImage(exitImage, offsetX, offsetY, 0);
                }
                break;
            case 11:
                // stringImage is a grid two frames wide and nine rows tall. The selected item
                // shows column 1 and the other item column 0.
                width = stringImage.getWidth() / 2;
                height = stringImage.getHeight() / 9;
                offsetX = (viewWidth - width) / 2;
                // Both items are centred in a space four rows tall, with the second item two rows
                // below the first.
                offsetY = (viewBottom - height * 4) / 2;
                g.setClip(offsetX, offsetY, width, height);
                // Top item uses image row 0; modeSelection 0 moves the image one width left to
                // show column 1.
                g.drawImage(stringImage, offsetX - width * (1 - modeSelection), offsetY, 0);
                if (modeSelection == 0) {
                    // Arrows on both sides of the selected item: the left clip shows arrowImage's
                    // left half and the right clip its right half.
                    g.setClip(offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, 0);
                    g.setClip(offsetX + width + arrowImage.getWidth() / 2, offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX + width, offsetY + (height - arrowImage.getHeight()) / 2, 0);
                }
                offsetY = offsetY + height * 2;
                g.setClip(offsetX, offsetY, width, height);
                // Bottom item uses image row 1, and column 1 is shown when modeSelection is 1.
                g.drawImage(stringImage, offsetX - width * modeSelection, offsetY - height, 0);
                if (modeSelection == 1) {
                    g.setClip(offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, 0);
                    g.setClip(offsetX + width + arrowImage.getWidth() / 2, offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX + width, offsetY + (height - arrowImage.getHeight()) / 2, 0);
                }
                break;
            case 12:
                width = stringImage.getWidth() / 2;
                height = stringImage.getHeight() / 9;
                offsetX = (viewWidth - width) / 2;
                offsetY = (viewBottom - height * 4) / 2;
                g.setClip(offsetX, offsetY, width, height);
                // Same layout as state 11, using image rows 2 and 3.
                g.drawImage(stringImage, offsetX - width * (1 - newOrContinueSelection), offsetY - height * 2, 0);
                if (newOrContinueSelection == 0) {
                    g.setClip(offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, 0);
                    g.setClip(offsetX + width + arrowImage.getWidth() / 2, offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX + width, offsetY + (height - arrowImage.getHeight()) / 2, 0);
                }
                offsetY = offsetY + height * 2;
                g.setClip(offsetX, offsetY, width, height);
                g.drawImage(stringImage, offsetX - width * newOrContinueSelection, offsetY - height * 3, 0);
                if (newOrContinueSelection == 1) {
                    g.setClip(offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX - arrowImage.getWidth(), offsetY + (height - arrowImage.getHeight()) / 2, 0);
                    g.setClip(offsetX + width + arrowImage.getWidth() / 2, offsetY + (height - arrowImage.getHeight()) / 2, arrowImage.getWidth() / 2, height);
                    g.drawImage(arrowImage, offsetX + width, offsetY + (height - arrowImage.getHeight()) / 2, 0);
                }
                break;
            // White screen and centred logo, then a white block over each cell whose threshold is
            // still above fadeStep. Each block gets one extra pixel each way so integer division
            // leaves no gaps; for a 100-pixel logo in 7 columns, column 3 starts at 42 and is 15
            // wide.
            case 21:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, viewWidth, viewBottom);
                offsetX = (viewWidth - logo1Image.getWidth()) / 2;
                offsetY = (viewBottom - logo1Image.getHeight()) / 2;
                g.drawImage(logo1Image, offsetX, offsetY, 0);
                for (int col = gridColumns - 1; col >= 0; col--) {
                    for (int row = gridRows - 1; row >= 0; row--) {
                        if (gridCells[row][col] > fadeStep) {
                            g.fillRect(offsetX + (col * logo1Image.getWidth()) / gridColumns, offsetY + (row * logo1Image.getHeight()) / gridRows, logo1Image.getWidth() / gridColumns + 1, logo1Image.getHeight() / gridRows + 1);
                        }
                    }
                }
                break;
            // Second logo uses the same cell grid and the same fade.
            case 22:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, viewWidth, viewBottom);
                offsetX = (viewWidth - logo2Image.getWidth()) / 2;
                offsetY = (viewBottom - logo2Image.getHeight()) / 2;
                g.drawImage(logo2Image, offsetX, offsetY, 0);
                for (int col = gridColumns - 1; col >= 0; col--) {
                    for (int row = gridRows - 1; row >= 0; row--) {
                        if (gridCells[row][col] > fadeStep) {
                            g.fillRect(offsetX + (col * logo2Image.getWidth()) / gridColumns, offsetY + (row * logo2Image.getHeight()) / gridRows, logo2Image.getWidth() / gridColumns + 1, logo2Image.getHeight() / gridRows + 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // Key codes: -1..-4 directions, -5 fire, -6/-7 soft keys, 48..57 digit keys.
    final void handleKey(int code) {
        switch (state) {
            case 0:
                switch (code) {
                    case -7:
                        switch (state) {
                            case 4:
                            case 5:
                            case 6:
                                state = 0;
                                break;
                        }
                        break;

                    case -6:
                        if (state == 6) {
                            configHashTable = new Hashtable();
                            configHashTable.put("staticAdOnlyOnFailure", "false");
                            configHashTable.put("zoneId", "YOUR_ZONE_ID");
                            configHashTable.put("viewMandatory", "true");
                            configHashTable.put("showAt", "both");
                            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                            configHashTable.put("staticAdPosition", "0");
                            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                            configHashTable.put("showAds", "true");
                            new VservManager(THMid.instance, configHashTable).showAtEnd();
                        }
                        break;

                    // The chosen text is wrapped and the scroll reset before the state changes, so
                    // states 4 and 5 only read textLines. The state then becomes menuIndex, except
                    // entry 1, which opens play sub-menu 11.
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (menuIndex == 4) {
                            textLines = GameUtil.wrapText(aboutText, textFont, textWidth, " ");
                            scrollOffset = 0;
                        } else if (menuIndex == 5) {
                            textLines = GameUtil.wrapText(controlsText, textFont, textWidth, " ");
                            scrollOffset = 0;
                        }
                        if ((state = menuIndex) == 1) {
                            state = 11;
                        }
                        break;

                    // Right moves forward, wrapping from 6 back to 1; slideOffset starts a slide
                    // from the left.
                    case -4:
                    case Canvas.KEY_NUM6:
                        menuIndex++;
                        if (menuIndex == 7) {
                            menuIndex = 1;
                        }
                        // entry 2 is skipped
                        if (menuIndex == 2) {
                            menuIndex++;
                        }
                        slideOffset = -menuImage.getWidth();
                        break;

                    // Left moves back, wrapping from 0 to 6 and from 2 to 1; slideOffset starts a
                    // slide from the right.
                    case -3:
                    case Canvas.KEY_NUM4:
                        menuIndex--;
                        if (menuIndex == 0) {
                            menuIndex = 6;
                        }
                        if (menuIndex == 2) {
                            menuIndex--;
                        }
                        slideOffset = menuImage.getWidth();
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                if (code == -7) {
                    state = 0;
                }
                break;

            // Confirm or the left soft key returns to the menu. update applies the level to music
            // when a transition ends.
            case 3:
                switch (code) {
                    default:
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        state = 0;
                        break;
                    // Clamped at volumeMax, so extra presses have no effect.
                    case -4:
                    case Canvas.KEY_NUM6:
                        volumeLevel++;
                        if (volumeLevel > volumeMax) {
                            volumeLevel = volumeMax;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        volumeLevel--;
                        if (volumeLevel < 0) {
                            volumeLevel = 0;
                        }
                        break;

                }
                break;

            case 4:
            case 5:
                if (code == -7) {
                    state = 0;
                }
                break;

            case 6:
                // Left soft key fills the ad table and shows the end ad, returning before the
                // back-key check.
                if (code == -6) {
                    configHashTable = new Hashtable();
                    configHashTable.put("staticAdOnlyOnFailure", "false");
                    configHashTable.put("zoneId", "YOUR_ZONE_ID");
                    configHashTable.put("viewMandatory", "true");
                    configHashTable.put("showAt", "both");
                    configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                    configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                    configHashTable.put("staticAdPosition", "0");
                    configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                    configHashTable.put("showAds", "true");
                    new VservManager(THMid.instance, configHashTable).showAtEnd();
                    return;
                }
                if (code == -7) {
                    state = 0;
                }
                break;

            // Up and down pick a row, and confirm acts on the row; the horizontal keys are caught
            // so they do nothing.
            case 11:
                switch (code) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        modeSelection = 1;
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        modeSelection = 0;
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Top row goes on to the new-or-continue menu, and the bottom row starts
                        // loading with mode 13.
                        if (modeSelection == 0) {
                            state = 12;
                        } else if (modeSelection == 1) {
                            startTransition(13);
                        }
                        break;
                    case -4:
                    case -3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                        break;
                    case -7: {
                        state = 0;
                        break;
                    }
                }

                break;

            // Up and down pick a row; the back key returns to sub-menu 11, not to the main menu.
            case 12:
                switch (code) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        newOrContinueSelection = 1;
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        newOrContinueSelection = 0;
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // New starts loading mode 15, and continue starts mode 2.
                        if (newOrContinueSelection == 0) {
                            startTransition(15);
                        } else if (newOrContinueSelection == 1) {
                            startTransition(2);
                        }
                        break;
                    case -7: {
                        state = 11;
                        break;
                    }
                    case -4:
                    case -3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * input carries GameCanvas key-state bits, which only the text states read.
     */
    final void update(int input) {
        switch (state) {
            // Loading work is spread over separate update calls; with frameLimit 20 the steps fall
            // on frames 2, 3, 10 and 20.
            case 20:
                frameTimer++;
                if (frameTimer == 2) {
                    // Entering the game drops the menu images but keeps loadingImage, so the bar
                    // can still be drawn.
                    if (pendingMode == 15 || pendingMode == 13 || pendingMode == 2) {
                        arrowImage = null;
                        backImage = null;
                        mainBackImage = null;
                        softLeftImage = null;
                        softRightImage = null;
                        menuImage = null;
                        volumeImage = null;
                        exitImage = null;
                        stringImage = null;
                    } else if (pendingMode == 0) {
                        if (MindTapGame.music != null) {
                            try {
                                MindTapGame.music.player.stop();
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
                            MindTapGame.music = null;
                        }
                        game.releaseResources();
                    }
                }
                // Loads game resources, or reloads the menu images nulled by an earlier transition
                // into the game.
                if (frameTimer == 3) {
                    if (pendingMode == 15 || pendingMode == 13 || pendingMode == 2) {
                        game.loadResources();
                    } else if (pendingMode == 0) {
                        loadImages();
                    }
                }
                if (frameTimer == frameLimit / 2) {
                    // A board is created only if none exists, and then level 1 starts with battle
                    // music.
                    if (pendingMode == 13) {
                        if (game.battle == null) {
                            game.battle = new FloodBoard();
                        }
                        MindTapGame.music = new MusicPlayer("/bMusic.mid");
                        game.battle.level = 1;
                        game.battle.startLevel(1);
                    } else if (pendingMode == 15) {
                        game.masakuProfileLines = GameUtil.wrapText(game.characterProfiles[0], textFont, game.textWidth, " ");
                        game.hatamiProfileLines = GameUtil.wrapText(game.characterProfiles[1], textFont, game.textWidth, " ");
                        MindTapGame.music = new MusicPlayer("/mMusic.mid");
                        game.scrollOffset = 0;
                    } else if (pendingMode == 2) {
                        // With no saved record, pendingMode becomes 15 and the new-game setup
                        // runs, so the final step treats it as a new game.
                        if (!game.loadGame()) {
                            System.out.println("no saving record");
                            pendingMode = 15;
                            game.masakuProfileLines = GameUtil.wrapText(game.characterProfiles[0], textFont, game.textWidth, " ");
                            game.hatamiProfileLines = GameUtil.wrapText(game.characterProfiles[1], textFont, game.textWidth, " ");
                            MindTapGame.music = new MusicPlayer("/mMusic.mid");
                            game.scrollOffset = 0;
                        } else {
                            System.out.println("find saving record");
                            MindTapGame.music = new MusicPlayer("/bMusic.mid");
                        }
                    } else if (pendingMode == 0 && savePending) {
                        game.saveGame();
                    }
                }
                // Final step hands control over: mode 15 sets gameState 13, mode 13 sets 2, and
                // mode 2 sets 10 and loads the saved map; music starts at game.menu's volume.
                if (frameTimer == frameLimit) {
                    if (pendingMode == 15) {
                        game.gameState = 13;
                        game.battle.state = 0;
                        MindTapGame.music.play();
                        MindTapGame.music.setVolume((game.menu.volumeLevel * 100) / game.menu.volumeMax);
                    } else if (pendingMode == 13) {
                        game.gameState = 2;
                        game.battle.state = 0;
                        MindTapGame.music.play();
                        MindTapGame.music.setVolume((game.menu.volumeLevel * 100) / game.menu.volumeMax);
                    } else if (pendingMode == 2) {
                        game.gameState = 10;
                        game.stageMap = game.getStage(game.mapId);
                        game.dialogueStep = 0;
                        game.battle.state = 0;
                        MindTapGame.music.play();
                        MindTapGame.music.setVolume((game.menu.volumeLevel * 100) / game.menu.volumeMax);
                    } else if (pendingMode == 0) {
                        state = 0;
                    }
                    // Reset so a later transition starts its schedule from frame 0.
                    frameTimer = 0;
                }
                break;

            case 21:
            case 22:
                // At full reveal the frame pauses 1.2 seconds, then fading reverses. The second
                // logo starts at fadeStep 0, where this branch turns fading in back on.
                if (fadeStep == 15) {
                    GameUtil.sleep(1200L);
                    fadingIn = false;
                } else if (fadeStep == 0) {
                    fadingIn = true;
                }
                if (fadingIn) {
                	fadeStep++;
                } else {
                	fadeStep--;
                }
                // When fully covered again, the first logo gives way to the second, and the second
                // starts the transition to the main menu.
                if (fadeStep == 0) {
                    switch (state) {
                        case 21:
                            logo1Image = null;
                            loadImages();
                            state = 22;
                            break;

                        case 22:
                            startTransition(0);
                            logo2Image = null;
                            break;
                    }
                }
                break;

            // Eases the slide by slideSpeed; from 30 with speed 4 it goes 26, 22 down to 2, then
            // -2, which is clamped to 0.
            case 0:
                if (slideOffset > 0) {
                	slideOffset -= slideSpeed;
                    if (slideOffset < 0) {
                    	slideOffset = 0;
                    }
                } else if (slideOffset < 0) {
                	slideOffset += slideSpeed;
                    if (slideOffset > 0) {
                    	slideOffset = 0;
                    }
                }
                break;

            case 4:
            case 5:
                // Up stops at 0. Down stops at the text height minus viewHeight; 20 lines of 12
                // pixels in a 100-pixel view allow at most 140.
                if ((input & GameCanvas.UP_PRESSED) != 0) {
                	scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                    	scrollOffset = 0;
                    }
                }
                if ((input & GameCanvas.DOWN_PRESSED) != 0) {
                	scrollOffset += scrollStep;
                    if (scrollOffset > textLines.size() * textFont.getHeight() - viewHeight) {
                        if (textLines.size() * textFont.getHeight() > viewHeight) {
                        	scrollOffset = textLines.size() * textFont.getHeight() - viewHeight;
                        } else {
                        	scrollOffset = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs from the constructor, after the first logo, and at loading frame 3 on the way back to
     * the menu, refilling fields nulled when the game was entered.
     */
    private void loadImages() {
        arrowImage = GameUtil.loadImage("/sArrow.png");
        loadingImage = GameUtil.loadImage("/loading.png");
        backImage = GameUtil.loadImage("/back.png");
        mainBackImage = GameUtil.loadImage("/mainback.png");
        softLeftImage = GameUtil.loadImage("/softL.png");
        softRightImage = GameUtil.loadImage("/softR.png");
        menuImage = GameUtil.loadImage("/menuStr.png");
        GameUtil.loadImage("/arrow.png");
        volumeImage = GameUtil.loadImage("/volume.png");
        exitImage = GameUtil.loadImage("/exit.png");
        stringImage = GameUtil.loadImage("/imageStr.png");
        menuImage.getHeight();
        menuImage.getWidth();
    }

    /**
     * Enters loading state 20 with frameTimer at 0, so update's step schedule starts over.
     */
    final void startTransition(int mode) {
        pendingMode = mode;
        frameTimer = 0;
        state = 20;
        savePending = false; // saves only when leaving the map or a story battle
        // savePending becomes true only when the game's state at this call is 1 or 10.
        if (game.gameState != 1) {
            if (game.gameState == 10) {
                savePending = true;
            }
        } else {
            savePending = true;
        }
        // Cleared so the game's own state is 0 while loading runs.
        game.gameState = 0;
    }
}
