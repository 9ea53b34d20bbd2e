/*
 * Runs one board of a two-sided flood game on a 12 by 11 grid: startLevel lays out colored tiles,
 * holes, a bomb and obstacles, and placeAt claims a same-colored region for the player (1) or the
 * computer (2) through spreadFrom and its four directional helpers. update drives the sliding
 * level tip, the timed computer move, the stuck and scoring check and the delayed bomb blast,
 * while draw renders tiles, grid lines, menus and results. board, owner and fadeGrid are shared by
 * all of these, and playerRow/playerCol and aiRow/aiCol mark each side's latest claim, which
 * update scans around. update does nothing until lastTime is stamped, which the constructor's
 * startLevel call does.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloodBoard {
  Image roleImage;
  Image numImage;// 数字图片
  Image frameImage;// 边框
  Image stringImage;
  Image blox1Image;// blox1图片
  Image blox2Image;// blox2图片
  Image tipImage;
  Image tipFrameImage;
  Image yonImage;
  Image arrowImage;
  Image allwinImage;
  
  int rows = 12;                              // 棋盘行数
  int cols = 11;                              // 棋盘列数
  /**
   * Cell values: 0 to blockTypes - 1 are tile colors, -1 an obstacle and -2 the bomb; draw picks
   * the image from these.
   */
  int[][] board = new int[rows][cols];        // 棋盘数据
  /**
   * Besides the values named, -1 marks layout holes and, briefly, cells marked by a trial spread;
   * spreading treats any value at or below 0 as open.
   */
  int[][] owner = new int[rows][cols];        // 各位置谁占领的。0空，1是你，2是电脑
  /**
   * Counted toward zero by one per draw call; captured cells are reset to fadeMax, and update
   * holds a pending bomb until no cell is above zero.
   */
  int[][] fadeGrid = new int[rows][cols];         // 综合各逻辑渐变值
  int fadeMax = 6;
  
  private int blockTypes = 4;                 // 种类不同的方块数
  int playerRow = 0;
  int playerCol = 0;        // 记录玩家最后一个拥有的方块
  private boolean queueReady = false;
  boolean player1Stuck = false;
  int aiRow = 0, aiCol = 0;                 // 记录电脑最后一个拥有的方块
  private boolean locked = false;
  boolean player2Stuck = false;
  
  int lineColor = 0x8800FF;
  private int highlightColor = 0xFF0000;      // 高亮颜色
  int cellWidth = 20;
  int cellHeight = 20;                // 方格的宽、高
  int offsetX = (Constants.screenWidth - cellWidth * cols) / 2,
      offsetY = Constants.boardTop; // x,y轴的偏移量
  int level = 1;                              // 记录级别
  int character = 0, menuSelection = 0;
  int state = 0;                              // 回合状态
  boolean allWon = false;
  int score = 0;
  int maxFrames = 10;
  boolean quitAsked = false;
  
  int quitSelection = 0;
  int result = -1;
  /**
   * Only row 0 is read here: candidates[0] is the (row, col) the player's queued move targets and
   * draw outlines.
   */
  int[][] candidates = new int[7][2];
  /**
   * -1 means no move is waiting; any other value lets applyQueuedMove claim candidates[0].
   */
  int queued = -1;
  /**
   * Bomb cell reached by the last real spread, or -1 when none; only one is held, so a later
   * trigger overwrites it.
   */
  private int[] pendingCell = { -1, -1 };
  private long lastTime = 0;
  /**
   * Milliseconds between computer moves and stuck checks; startLevel sets it to 2400 minus 200 per
   * obstacle.
   */
  private long interval = 2000;
  /**
   * 0 while the tip slides in, a timestamp while it pauses, -1 once it is gone.
   */
  long tipTime = 0;
  private long slideSpeed = 15;
  /**
   * x of the level tip image; -1 hides it and lets the computer move.
   */
  int slideX = -1;
  
  public FloodBoard() {
    roleImage = GameUtil.loadImage("/roleB.png");
    numImage = GameUtil.loadImage("/num.png");
    frameImage = GameUtil.loadImage("/gameFrm.png");
    blox1Image = GameUtil.loadImage("/blox1.png");
    blox2Image = GameUtil.loadImage("/blox2.png");
    tipImage = GameUtil.loadImage("/gameTip.png");
    tipFrameImage = GameUtil.loadImage("/tipFrm.png");
    yonImage = GameUtil.loadImage("/yon.png");
    arrowImage = GameUtil.loadImage("/sArrow.png");
    stringImage = GameUtil.loadImage("/imageStr.png");
    allwinImage = GameUtil.loadImage("/allwin.png");
    
    // numImage is a sheet of 10 columns picked by color and 4 rows picked by owner, so one sheet
    // cell fixes the board cell size.
    cellWidth = numImage.getWidth() / 10;
    cellHeight = numImage.getHeight() / 4;
    offsetX = (Constants.screenWidth - cellWidth * cols) / 2;
    offsetY = Constants.boardTop;
    
    level = 1;
    startLevel(level);
  }
  
  public final void startLevel(int lv) // 进入某级
  {
    // Cycles through four layouts: level 1 gives 2, level 3 gives 4, level 4 gives 1.
    int layout = lv % 4 + 1;
    
    interval = 2400;
    slideX = Constants.screenWidth;
    tipTime = 0;
    // 填充fadeGrid
    for (int y = 0; y < rows; ++y) {
      for (int x = 0; x < cols; ++x) {
        // Seeds a fade that peaks on the middle diagonal: y + x = 0 gives 6, 11 gives 17, 12 gives
        // 15 and 21 gives 6.
        if ((y + x) <= (rows + cols) / 2)
          fadeGrid[y][x] = (y + x) + fadeMax;
        else
          fadeGrid[y][x] = rows + cols - (y + x + 2) + fadeMax;
        if (layout == 1) {
          // Layout 1 scatters holes: a cell becomes one when the draw from 0 up to 30 - lv / 2
          // comes out zero, so holes grow more common with level.
          if (GameUtil.randomInt(0, 30 - lv / 2) == 0) {
            board[y][x] = -1;
            owner[y][x] = -1;
            continue;
          }
        } else if (layout == 2) {
          if ((y < 3 && x > cols - 4) || (y > rows - 4 && x < 3)) {
            board[y][x] = -1;
            owner[y][x] = -1;
            continue;
          }
        } else if (layout == 3) {
          if ((x < 2 || x > cols - 3) && y < 5) {
            board[y][x] = -1;
            owner[y][x] = -1;
            continue;
          }
        } else if (layout == 4) {
          if ((x < 3 || x > cols - 4) && (y < 3 || y > rows - 4)) {
            board[y][x] = -1;
            owner[y][x] = -1;
            continue;
          }
        }
        board[y][x] = GameUtil.randomInt(0, blockTypes); // 随机方块
        owner[y][x] = 0;
      }
    }
    // Drawn from the interior ranges given, so neither the bomb nor the obstacles below can land
    // on a start cell, which always sits in column 0 or cols - 1.
    board[GameUtil.randomInt(3, rows - 3)][GameUtil.randomInt(3, cols - 3)] = -2; // 炸弹
    // Runs lv / 6 + 1 times: level 1 places one obstacle and leaves interval at 2200, level 12
    // places three and leaves 1800.
    for (int i = lv / 6; i >= 0; --i) // 障碍
    {
      board[GameUtil.randomInt(3, rows - 3)][GameUtil.randomInt(3, cols - 3)] = -1;
      interval -= 200;
    }
    result = -1;
    queueReady = false;
    player1Stuck = false;
    locked = false;
    player2Stuck = false;
    // 两家的起始位置
    if (layout == 1 || layout == 2) {
      // For layouts 2 to 4 the starts fall outside the blanked areas: layout 4 blanks only rows
      // 0-2 and 9-11 of the edge columns, so rows 8 and 3 stay open.
      playerRow = rows - 1;
      playerCol = cols - 1;
      aiCol = aiRow = 0;
    } else if (layout == 3) {
      playerRow = 5;
      playerCol = cols - 1;
      aiRow = 5;
      aiCol = 0;
    } else if (layout == 4) {
      playerRow = rows - 4;
      playerCol = cols - 1;
      aiRow = 3;
      aiCol = 0;
    }
    // Claims the start cells directly, without spreading, so a level opens with one cell per side.
    owner[aiRow][aiCol] = 2;
    owner[playerRow][playerCol] = 1;
    
    lastTime = System.currentTimeMillis();
  }
  
  public final void applyQueuedMove() // 先手下子
  {
    // Clearing queued after the claim stops the same target from being placed again on the next
    // call.
    if (queued != -1) {
      placeAt(candidates[0][0], candidates[0][1], 1);
      queued = -1;
    }
  }
  
  // p为占领方，从(r,c)开始按当前地形扩散
  final void placeAt(int r, int c, int p) {
    // Out-of-range coordinates, including a -1 row or column, are ignored.
    if (r < 0 || r >= rows || c < 0 || c >= cols) {
      return;
    }
    
    // The chosen cell's value becomes the color the whole claim follows.
    int n = board[r][c];
    
    // 开始扩散
    spreadFrom(r, c, n, p);
  }
  
  /**
   * Claims (r,c) for p and floods through 4-connected cells of color n that neither side holds,
   * returning the number of cells claimed; a start cell joined to two more of its color returns 3.
   * With p = -1 it is a trial: cells are marked -1 to count them, then a pass with p = 0 turns
   * them back to 0, so the computer can score a move without changing the board.
   */
  private int spreadFrom(final int r, final int c, final int n, final int p) {
    int span = 0;
    
    // A cell held by a side, or already marked with this p, yields 0, so claiming or testing a
    // taken cell does nothing.
    if (owner[r][c] > 0 || p == owner[r][c])
      return 0;
    
    // A side can never claim an obstacle cell.
    if (n == -1 && p > 0) {
      return 0;
    }
    
    owner[r][c] = p;
    
    span += spreadUp(r, c, n, p) + spreadLeft(r, c, n, p) + spreadDown(r, c, n, p) + spreadRight(r, c, n, p);
    
    // 试算时（p<0）把标记过的格子还原
    if (p < 0) {
      // The reset pass only enters cells whose owner is -1 and whose color is n, which are the
      // trial's marks; its count is dropped.
      spreadFrom(r, c, n, 0);
    }
    
    // Only real claims move a side's last-cell marker, and it moves to the chosen cell, not the
    // far end of the flood, so the stuck check and computer search start there.
    if (n > -1 && p > 0) {
      if (p == 1) {
        playerRow = r;
        playerCol = c;
      } else if (p == 2) {
        aiRow = r;
        aiCol = c;
      }
      fadeGrid[r][c] = fadeMax;
    }
    
    return span + 1;
  }
  
  /**
   * Claims the neighbour above and recurses in the other three directions, never back toward the
   * cell it came from, which is already claimed. It stops at the grid edge, at a cell of another
   * color, and at the bomb, which it records in pendingCell for update to detonate rather than
   * claiming.
   */
  private int spreadUp(final int r, final int c, final int n, final int p) {
    int span = 0;
    
    if (r == 0)
      return span;
    
    // Only real claims from a colored cell set off the bomb; in a trial the bomb stops the flood
    // because -2 never equals a color.
    if (board[r - 1][c] == -2 && p > 0 && n >= 0) // 爆炸
    {
      pendingCell[0] = r - 1;
      pendingCell[1] = c;
      return span;
    }
    
    if (owner[r - 1][c] <= 0 && p != owner[r - 1][c]) {
      // When n is negative, as for a claim started on the bomb cell, this color test is skipped
      // and the flood takes every reachable cell no side holds.
      if (n >= 0 && board[r - 1][c] != n)
        return span;
      
      // Marking before recursing keeps the flood from re-entering this cell by another path.
      owner[r - 1][c] = p;
      if (n > -1 && p > 0) {
        fadeGrid[r - 1][c] = fadeMax;
      }
      
      span += spreadLeft(r - 1, c, n, p)
          + spreadUp(r - 1, c, n, p)
          + spreadRight(r - 1, c, n, p);
      
      // Counts the neighbour itself on top of what the recursion claimed.
      ++span;
    }
    
    return span;
  }
  
  /**
   * Same rules as spreadUp for the row below, recursing right, down, then left.
   */
  private int spreadDown(final int r, final int c, final int n, final int p) {
    int span = 0;
    
    if (r == rows - 1)
      return span;
    
    if (board[r + 1][c] == -2 && p > 0 && n >= 0) // 爆炸
    {
      pendingCell[0] = r + 1;
      pendingCell[1] = c;
      return span;
    }
    
    if (owner[r + 1][c] <= 0 && p != owner[r + 1][c]) {
      if (n >= 0 && board[r + 1][c] != n)
        return span;
      
      owner[r + 1][c] = p;
      if (n > -1 && p > 0) {
        fadeGrid[r + 1][c] = fadeMax;
      }
      
      span += spreadRight(r + 1, c, n, p)
          + spreadDown(r + 1, c, n, p)
          + spreadLeft(r + 1, c, n, p);
      
      ++span;
    }
    
    return span;
  }
  
  /**
   * Same rules as spreadUp for the column to the left, recursing down, left, then up.
   */
  private int spreadLeft(final int r, final int c, final int n, final int p) {
    int span = 0;
    
    if (c == 0)
      return span;
    
    if (board[r][c - 1] == -2 && p > 0 && n >= 0) // 爆炸
    {
      pendingCell[0] = r;
      pendingCell[1] = c - 1;
      return span;
    }
    
    if (owner[r][c - 1] <= 0 && p != owner[r][c - 1]) {
      if (n >= 0 && board[r][c - 1] != n)
        return span;
      
      owner[r][c - 1] = p;
      if (n > -1 && p > 0) {
        fadeGrid[r][c - 1] = fadeMax;
      }
      
      span += spreadDown(r, c - 1, n, p)
          + spreadLeft(r, c - 1, n, p)
          + spreadUp(r, c - 1, n, p);
      
      ++span;
    }
    
    return span;
  }
  
  /**
   * Same rules as spreadUp for the column to the right, recursing up, right, then down.
   */
  private int spreadRight(final int r, final int c, final int n, final int p) {
    int span = 0;
    
    if (c == cols - 1)
      return span;
    
    if (board[r][c + 1] == -2 && p > 0 && n >= 0) // 爆炸
    {
      pendingCell[0] = r;
      pendingCell[1] = c + 1;
      return span;
    }
    
    if (owner[r][c + 1] <= 0 && p != owner[r][c + 1]) {
      if (n >= 0 && board[r][c + 1] != n)
        return span;
      
      owner[r][c + 1] = p;
      if (n > -1 && p > 0) {
        fadeGrid[r][c + 1] = fadeMax;
      }
      
      span += spreadUp(r, c + 1, n, p)
          + spreadRight(r, c + 1, n, p)
          + spreadDown(r, c + 1, n, p);
      
      ++span;
    }
    
    return span;
  }
  
  // portrait index (from 1) of roleImage, 5 columns x 3 rows; the caller sets the clip
  final void drawRole(Graphics g, int x, int y, int index) {
    // Example: index 7 sits in column 1, row 1 of the sheet, so the image is drawn w left and h up
    // and that portrait lands at (x, y) inside the caller's clip.
    int w = roleImage.getWidth() / 5;
    int h = roleImage.getHeight() / 3;
    g.drawImage(roleImage, x - (index - 1) % 5 * w, y - (index - 1) / 5 * h, 0);
  }
  
  public final void draw(Graphics g) {
    int w = Constants.screenWidth, h = Constants.screenHeight;
    for (int y = 0; y < rows; ++y) {
      for (int x = 0; x < cols; ++x) {
        // Counting fadeGrid here, once per frame, makes it the timer update waits on before a
        // blast; draw itself never reads it for the picture.
        if (fadeGrid[y][x] > 0) // 渐变值每帧向0靠近一步
          --fadeGrid[y][x];
        else if (fadeGrid[y][x] < 0)
          ++fadeGrid[y][x];
        int cx = offsetX + x * cellWidth, cy = offsetY + y * cellHeight;
        // Clipping to one cell lets a shifted draw of a sprite sheet show a single frame.
        g.setClip(cx, cy, cellWidth, cellHeight);
        if (board[y][x] == -1)
          g.drawImage(blox1Image, cx, cy, 0);
        else if (board[y][x] == -2)
          g.drawImage(blox2Image, cx, cy, 0);
        else
          g.drawImage(numImage, cx - board[y][x] * cellWidth, cy - owner[y][x] * cellHeight, 0);
      }
    }
    g.setClip(0, 0, w, h);
    g.setColor(lineColor);
    for (int y = 0; y <= rows; ++y)
      g.drawLine(offsetX, offsetY + y * cellHeight, offsetX + cols * cellWidth, offsetY + y * cellHeight);
    for (int x = 0; x <= cols; ++x)
      g.drawLine(offsetX + x * cellWidth, offsetY, offsetX + x * cellWidth, offsetY + rows * cellHeight);
    if (queued != -1) {
      g.setColor(highlightColor);
      g.drawRect(offsetX + candidates[0][1] * cellWidth, offsetY + candidates[0][0] * cellHeight, cellWidth - 1, cellHeight - 1);
    }
    if (slideX >= 0) // 关卡提示
      g.drawImage(tipImage, slideX, (h - tipImage.getHeight()) / 2, 0);
    
    int fx = (w - tipFrameImage.getWidth()) / 2, fy = (h - tipFrameImage.getHeight()) / 2;
    if (state == 1) { // 游戏菜单：音量、帮助、重新开始、主菜单
      g.drawImage(tipFrameImage, fx, fy, 0);
      // stringImage holds 9 text rows in 2 columns; rows 4 to 7 are the four entries, and the
      // second column is the form shown for menuSelection.
      int sw = stringImage.getWidth() / 2, sh = stringImage.getHeight() / 9;
      for (int i = 0; i < 4; ++i) {
        int sy = (h - sh * 4) / 2 + i * sh;
        g.setClip((w - sw) / 2, sy, sw, sh);
        g.drawImage(stringImage, (w - sw) / 2 - (i == menuSelection ? sw : 0), sy - (4 + i) * sh, 0);
      }
    } else if (state == 2 || state == 3) { // 音量、帮助页
      MindTapGame.instance.menu.drawScreen(g);
      MindTapGame.instance.menu.drawContent(g);
    }
    g.setClip(0, 0, w, h);
    if (quitAsked) { // 是否退出
      int yx = (w - yonImage.getWidth()) / 2, yy = (h - yonImage.getHeight()) / 2;
      g.drawImage(yonImage, yx, yy, 0);
      int aw = arrowImage.getWidth() / 2;
      // The arrow moves down half the prompt image per selection, so quitSelection 0 and 1 point
      // at its two halves.
      g.setClip(yx - aw, yy + quitSelection * yonImage.getHeight() / 2, aw, arrowImage.getHeight());
      g.drawImage(arrowImage, yx - aw, yy + quitSelection * yonImage.getHeight() / 2, 0);
    } else if (result >= 0) { // 结果
      g.drawImage(tipFrameImage, fx, fy, 0);
      GameUtil.drawText(result == 1 ? "You win!" : "You lose!", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER, g);
    }
    if (allWon)
      g.drawImage(allwinImage, 0, 0, 0);
  }
  
  public final void update() {
    // Menu pages still get key input, while the game logic below runs only in state 0.
    if (state == 3) {
      MindTapGame.instance.menu.update(MindTapGame.instance.getKeyStates());
    }
    
    if (state != 0) {
      return;
    }
    
    if (lastTime == 0) {
      return;
    }
    
    // The tip slides left by slideSpeed per update until centered and stamps tipTime; 700 ms later
    // it slides right until past the screen, waits another 700 ms, then hides and restarts
    // lastTime so the computer's first move waits a full interval.
    if (tipTime == 0 && slideX > (Constants.screenWidth - tipImage.getWidth()) / 2) {
      slideX -= slideSpeed;
      if (slideX < (Constants.screenWidth - tipImage.getWidth()) / 2) {
        slideX = (Constants.screenWidth - tipImage.getWidth()) / 2;
        tipTime = System.currentTimeMillis();
      }
      return;
    } else if (tipTime > 0 && System.currentTimeMillis() - tipTime > 700) {
      if (slideX == Constants.screenWidth) {
        slideX = -1;
        tipTime = -1;
        lastTime = System.currentTimeMillis();
      } else {
        slideX += slideSpeed;
        if (slideX > Constants.screenWidth) {
          slideX = Constants.screenWidth;
          tipTime = System.currentTimeMillis();
        }
      }
      return;
    }
    
    if (quitAsked) {
      return;
    }
    
    // This elapsed test must come before the move block restamps lastTime, or the stuck check
    // would never see the interval pass.
    if (System.currentTimeMillis() - lastTime > interval) {
      int x, y;
      boolean hasSpace = false;
      // Searches the eight cells around the side's last claim for one that is neither obstacle nor
      // bomb and still unowned; finding none marks the side stuck, a flag only startLevel clears.
      for (y = playerRow + 1; y >= playerRow - 1; --y) {
        if (y < 0 || y > rows - 1)
          continue;
        for (x = playerCol - 1; x <= playerCol + 1; ++x) {
          if (x < 0 || x > cols - 1 || (y == playerRow && x == playerCol))
            continue;
          if (board[y][x] == -1 || board[y][x] == -2)
            continue;
          if (owner[y][x] == 0) {
            hasSpace = true;
            break;
          }
        }
        if (hasSpace)
          break;
      }
      if (!hasSpace) {
        player1Stuck = true;
      }
      hasSpace = false;
      for (y = aiRow + 1; y >= aiRow - 1; --y) {
        if (y < 0 || y > rows - 1)
          continue;
        for (x = aiCol - 1; x <= aiCol + 1; ++x) {
          if (x < 0 || x > cols - 1 || (y == aiRow && x == aiCol))
            continue;
          if (board[y][x] == -1 || board[y][x] == -2)
            continue;
          if (owner[y][x] == 0) {
            hasSpace = true;
            break;
          }
        }
        if (hasSpace)
          break;
      }
      if (!hasSpace) {
        player2Stuck = true;
      }
      if (player1Stuck && player2Stuck) // 双方都无路可走：比较占领的格子数
      {
        int mine = 0, theirs = 0;
        for (y = 0; y < rows; ++y) {
          for (x = 0; x < cols; ++x) {
            if (owner[y][x] == 1)
              ++mine;
            else if (owner[y][x] == 2)
              ++theirs;
          }
        }
        // A tie counts as a loss: 40 cells each gives result 0; allWon additionally needs the
        // game-level gameState and currentTile values shown.
        result = mine > theirs ? 1 : 0;
        if (result == 1 && MindTapGame.instance.gameState == 1 && MindTapGame.instance.currentTile == 90)
          allWon = true; // 最终boss被打败
      }
    }
    
    if (slideX < 0) {
      if (lastTime == 0 || System.currentTimeMillis() - lastTime > interval) {
        lastTime = System.currentTimeMillis();
        
        // Once the center cell (6, 5) is held by anyone, the computer plays greedily: each open
        // neighbour of its last claim is scored by a trial spread and the largest wins, ties going
        // to the first in scan order.
        if (owner[rows / 2][cols / 2] != 0) {
          int des = 0;
          int desX = -1, desY = -1;
          for (int i = aiRow + 1; i >= aiRow - 1; --i) {
            if (i < 0 || i > rows - 1)
              continue;
            for (int j = aiCol - 1; j <= aiCol + 1; ++j) {
              if (j < 0 || j > cols - 1 || (i == aiRow && j == aiCol))
                continue;
              if (owner[i][j] > 0)
                continue;
              if (board[i][j] == -1)
                continue;
              if (board[i][j] == -2)
                continue;
              int span = spreadFrom(i, j, board[i][j], -1);
              // Any playable cell scores at least 1, so a move is made whenever an open neighbour
              // exists.
              if (span > des) {
                des = span;
                desX = j;
                desY = i;
              }
            }
          }
          if (desY != -1) {
            placeAt(desY, desX, 2);
          }
        } else // 中央未被占领时，尽量向中央靠近
        {
          // Until then it steps toward the center: the neighbour with the least row plus column
          // distance wins, a tie going to the larger trial spread. From (0,0), (0,1) and (1,0) are
          // 10 away but (1,1) is 9, so (1,1) is taken. An exception is printed and this interval's
          // move skipped.
          try {
            int targetRow = rows / 2;
            int targetCol = cols / 2;
            int desRow = -1;
            int desCol = -1;
            // rows + cols exceeds any distance on the board, so the first open neighbour always
            // replaces it, and it survives only when no neighbour is open.
            int tempDes = rows + cols;
            for (int i = aiRow - 1; i <= aiRow + 1; ++i) {
              if (i < 0 || i > rows - 1)
                continue;
              for (int j = aiCol - 1; j <= aiCol + 1; ++j) {
                if (j < 0 || j > cols - 1 || (i == aiRow && j == aiCol))
                  continue;
                if (owner[i][j] > 0 || board[i][j] < 0)
                  continue;
                if (tempDes > Math.abs(targetRow - i) + Math.abs(targetCol - j)) {
                  tempDes = Math.abs(targetRow - i) + Math.abs(targetCol - j);
                  desRow = i;
                  desCol = j;
                } else if (tempDes == Math.abs(targetRow - i) + Math.abs(targetCol - j)) {
                  if (spreadFrom(desRow, desCol, board[desRow][desCol], -1) < spreadFrom(i, j, board[i][j], -1)) {
                    desRow = i;
                    desCol = j;
                  }
                }
              }
            }
            if (tempDes < rows + cols) {
              placeAt(desRow, desCol, 2);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    
    // Waits until no cell's fade is above zero, so the blast follows the countdown of the latest
    // capture.
    if (pendingCell[0] != -1) // 等渐变结束后再引爆
    {
      boolean busyWait = false;
      int i, j;
      for (i = 0; i <= rows - 1; ++i) {
        for (j = 0; j <= cols - 1; ++j) {
          if (fadeGrid[i][j] > 0)
            busyWait = true;
          if (busyWait)
            break;
        }
        if (busyWait)
          break;
      }
      if (!busyWait) {
        if (pendingCell[0] != -1) {
          // The blast clears the owner of all eight surrounding cells, whoever held them, and
          // restarts their fade.
          fadeGrid[pendingCell[0]][pendingCell[1]] = -2;
          for (int row = pendingCell[0] - 1; row <= pendingCell[0] + 1; ++row) {
            if (row < 0 || row > rows - 1)
              continue;
            for (int col = pendingCell[1] - 1; col <= pendingCell[1] + 1; ++col) {
              if (col < 0 || col > cols - 1 || (pendingCell[0] == row && pendingCell[1] == col))
                continue;
              owner[row][col] = 0;
              fadeGrid[row][col] = fadeMax;
              // If a side's last claim is blasted, its marker moves to the first cell it still
              // owns in the ring one to two cells out from the bomb, in row-major order; with none
              // there it stays on the cleared cell.
              if (row == playerRow && col == playerCol) // 玩家的最后位置被炸，另找一个
              {
                boolean playerAlive = false;
                for (i = pendingCell[0] - 2; i < rows && i <= pendingCell[0] + 2; ++i) {
                  if (i < 0)
                    continue;
                  for (j = pendingCell[1] - 2; j < cols && j <= pendingCell[1] + 2; ++j) {
                    if (j < 0 || (j >= pendingCell[1] - 1 && j <= pendingCell[1] + 1 && i >= pendingCell[0] - 1 && i <= pendingCell[0] + 1))
                      continue;
                    if (owner[i][j] == 1) {
                      playerRow = i;
                      playerCol = j;
                      playerAlive = true;
                    }
                    if (playerAlive)
                      break;
                  }
                  if (playerAlive)
                    break;
                }
              } else if (row == aiRow && col == aiCol) // 电脑的最后位置被炸，另找一个
              {
                boolean aiAlive = false;
                for (i = pendingCell[0] - 2; i < rows && i <= pendingCell[0] + 2; ++i) {
                  if (i < 0)
                    continue;
                  for (j = pendingCell[1] - 2; j < cols && j <= pendingCell[1] + 2; ++j) {
                    if (j < 0 || (j >= pendingCell[1] - 1 && j <= pendingCell[1] + 1 && i >= pendingCell[0] - 1 && i <= pendingCell[0] + 1))
                      continue;
                    if (owner[i][j] == 2) {
                      aiRow = i;
                      aiCol = j;
                      aiAlive = true;
                    }
                    if (aiAlive)
                      break;
                  }
                  if (aiAlive)
                    break;
                }
              }
            }
          }
          // The bomb cell becomes an ordinary unowned tile of a random color, so no -2 cell
          // remains after a blast.
          board[pendingCell[0]][pendingCell[1]] = GameUtil.randomInt(0, blockTypes);
          owner[pendingCell[0]][pendingCell[1]] = 0;
        }
        // Reset only after the blast, so a trigger keeps waiting across updates while fades run.
        pendingCell[0] = pendingCell[1] = -1;
      }
    }
  }
}
