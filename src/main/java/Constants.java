import javax.microedition.lcdui.Font;

/**
 * Screen size, layout and text settings shared by the menus, the map and the battle board.
 */
final class Constants {
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static final int boardTop = 20;                          // y of the battle board
    static final int textWidth = screenWidth - (25 << 1);    // text column between the side margins
    static final int textViewHeight = 50;                    // height of a text window
    static final int scrollStep = 3;                         // pixels a held up/down key scrolls per frame
    static final int menuY = 230;                            // y of the main-menu strip
    static final int logoGridColumns = 8;                    // logo fade grid
    static final int logoGridRows = 6;
    static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
