import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas {
  static private boolean running = false;
  
  private static boolean gameOver = false;
  
  private Sprite cursorSprite = null;
  
  /**
   * The buffer is 16 pixels wider and 20 taller than the 176x208 screen, which leaves room for
   * wrap-around scrolling.
   */
  private final Image backBuffer = Image.createImage(192, 228);
  
  private final Graphics backBufferGfx = backBuffer.getGraphics();
  
  private String levelName;
  
  private int cameraY;
  
  private int animFrame3;
  
  private int mapWidth;
  
  private int scrollY;
  
  private int cameraX2;
  
  private int cameraY3;
  
  private int cameraStepY;
  
  private int cameraTargetY;
  
  private boolean canResume;
  
  private boolean crashedFlag;
  
  private int combo;
  
  private int bonus;
  
  private int elapsedTicks;
  
  private int mapRows;
  
  private int currentLayer;
  
  private int actionCode;
  
  private int bossHp;
  
  private int attackPower;
  
  private int[] layerStarts;
  
  private int mode;
  
  private int dialogOffset;
  
  private int gold;
  
  private int coins;
  
  private boolean canFire;
  
  private boolean canAttack;
  
  private boolean canSkip;
  
  private int[] entityTable;
  
  private int pointCount;
  
  private int lastX;
  
  private int dragX;
  
  private int dragY;
  
  private int playerIndex;
  
  private int playerSprite;
  
  private int angle;
  
  private boolean canScrollLeft;
  
  private boolean bossAlive;
  
  private int angleBucket;
  
  private int baseWidth;
  
  private int animTick;
  
  private int animFrame2;
  
  private int spriteX;
  
  private int messageTimer;
  
  private boolean hasBomb;
  
  private int bombX;
  
  private int bombY;
  
  private int bombWidth;
  
  private int bombHeight;
  
  private int firstEntity;
  
  private int[] entityLinks;
  
  private int[] animLengths;
  
  private Graphics graphics;
  
  private int animFrame;
  
  private int currentState;
  
  private long startTime = System.currentTimeMillis();
  
  private boolean hasSavedGame;
  
  private boolean hasContinue;
  
  private Image iconImage;
  
  private Image backImage;
  
  private byte[] borderData;
  
  private Image backgroundImage;
  
  private Graphics bgGraphics;
  
  private int cursorX;
  
  private int cursorY;
  
  private int effectEndX;
  
  private int effectEndY;
  
  private Image backgroundImage2;
  
  private Image gaugeImage;
  
  private Image digitImageA;
  
  private Image digitImageB;
  
  private Image imageDead;
  
  private Image alterationImage;
  
  private Image imageFrame;
  
  private Image energyIconImage;
  
  private Image imageMenu;
  
  private Image hashButtonImage;
  
  private Image endingImage;
  
  private final byte[] textData = new byte[7444];
  
  private int hpBarWidth;
  
  private boolean fadingIn;
  
  private int actionTimer;
  
  private int drawPhase;
  
  private Image bottomBarImage;
  
  private Image arrowImage;
  
  private Image flagImage;
  
  private int bonusIndex;
  
  private int digitWidth;
  
  private int exitStep;
  
  private int subMenuState;
  
  private int counter;
  
  private final byte[] endingStats = new byte[40];
  
  private int battleSubState;
  
  private boolean demoMode;
  
  private boolean isMirrored;
  
  private boolean hasPurchase = false;
  
  private final void paintState() {
    GameCanvas m;
    int i = 0;
    switch (this.currentState) {
      case 1:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        m = this;
        if (m.animFrame < 8) {
          // Over frames 0..7 each channel fades from white. At frame 4 this is red 204, green 128,
          // blue 138.
          m.graphics.setColor(255 - (102 * m.animFrame >> 3), 255 - (255 * m.animFrame >> 3), 255 - (235 * m.animFrame >> 3));
          m.graphics.fillRect(44, 93, 100, 21);
          m.graphics.drawImage(m.iconImage, 44, 93, 20);
          break;
        }
        m.graphics.drawImage(m.backImage, 44, 93, 20);
        break;
      case 2:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        selectFont(true);
        i = 38;
        // There are six rows, 22 pixels apart, from y 38 to y 148.
        for (int row = 0; row != 6; row++) {
          drawBanner(i, 20, (row == this.exitStep));
          this.graphics.setClip(41, i + 2, 25, 17);
          // flagImage is a strip of 17-pixel-high frames. Shifting it up by row*17 inside the
          // 25x17 clip shows frame `row`.
          this.graphics.drawImage(this.flagImage, 41, i + 2 - row * 17, 20);
          drawText(row, 74, i + 11, 6);
          i += 22;
        } 
        drawScrollMarkers(38, 132);
        drawNavIcons(false, true);
        break;
      case 3:
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 176, 208);
        selectFont(true);
        drawBanner(62, 40, (0 == this.exitStep));
        this.graphics.setClip(37, 64, 40, 37);
        this.graphics.drawImage(this.flagImage, 37, 64, 20);
        drawText(122, 82, 83, 6);
        drawBanner(104, 40, (1 == this.exitStep));
        this.graphics.setClip(37, 111, 40, 28);
        this.graphics.drawImage(this.flagImage, 37, 74, 20);
        drawText(121, 82, 125, 6);
        drawScrollMarkers(62, 84);
        drawNavIcons((this.digitWidth == 0), true);
        break;
      case 4:
        m = this;
        if (m.animFrame < 56) {
          m.graphics.setColor(16777215);
        } else if (m.animFrame < 72) {
          // Frames 56..71 fade from white toward blue. At frame 60 (n = 4) this is red 191, green
          // 213, blue 255.
          m.graphics.setColor(255 - (m.animFrame - 56 << 4), 255 - (170 * (m.animFrame - 56) >> 4), 255);
        } else {
          m.graphics.setColor(22015);
        } 
        m.graphics.fillRect(0, 0, 176, 208);
        if (m.animFrame < 40) {
          if (m.animFrame < 25) {
            m.bgGraphics.setColor(48127);
            // borderData holds 64 bytes per frame, read as signed dx,dy pairs from k+2. The path
            // is drawn one pixel per pair over frames 0..24.
            for (int j = m.animFrame + 1 << 6, k = m.animFrame << 6; k != j; k += 2) {
              m.bgGraphics.fillRect(m.cursorX, m.cursorY, 1, 1);
              m.cursorX += m.borderData[k + 2];
              m.cursorY += m.borderData[k + 3];
            } 
          } 
          if (m.animFrame >= 15) {
            // Starting 15 frames behind, a second pass walks the same path and repaints a 7x7
            // square of iconImage at each point. It ends at frame 39.
            for (int j = m.animFrame - 14 << 6, k = m.animFrame - 15 << 6; k != j; k += 2) {
              m.bgGraphics.setClip(m.effectEndX - 3, m.effectEndY - 3, 7, 7);
              m.bgGraphics.drawImage(m.iconImage, 0, 0, 20);
              m.effectEndX += m.borderData[k + 2];
              m.effectEndY += m.borderData[k + 3];
            } 
            // Reset the clip to the 126x41 area so later drawing into backgroundImage is not cut
            // to the last 7x7 square.
            m.bgGraphics.setClip(0, 0, 126, 41);
          } 
          m.graphics.drawImage(m.backgroundImage, 22, 42, 20);
        } else {
          if (m.animFrame < 48) {
            // The reveal band grows from 0 to 45 pixels over frames 40..47 and stays centred on y
            // 60.
            int j = (m.animFrame - 40) * 52 >> 3;
            m.graphics.setClip(0, 60 - (j >> 1), 176, j);
          } else {
            m.graphics.drawImage(m.backgroundImage2, 85, 20, 20);
            if (m.animFrame < 56) {
              // The arc start moves from 350 down to 260 degrees in 22.5-degree steps over frames
              // 48..55. It uses the colour set by the ramp above.
              m.graphics.fillArc(77, 20, 77, 77, 350 - (180 * (m.animFrame - 48) >> 3), 170);
            }
          } 
          m.graphics.drawImage(m.backImage, 13, 34, 20);
          m.graphics.setClip(0, 0, 176, 208);
          m.graphics.drawImage(m.iconImage, 22, 42, 20);
        } 
        // This runs once per purchase: the flag is cleared after the pause and music restart. The
        // sleep blocks painting for 200 ms.
        if (m.hasPurchase) {
          try {
            Thread.sleep(200L);
          } catch (Exception exception) {}
          m.unmuteMusic();
          m.hasPurchase = false;
          m.resumeMusic();
        } 
        drawHint(172, 24);
        break;
      case 5:
        m = this;
        this.graphics.setColor(22015);
        m.graphics.fillRect(0, 0, 176, 208);
        if (m.canResume) {
          m.selectFont(true);
          m.drawText(87 + m.dialogOffset, 88, 52, 3);
          i = 95;
        } else {
          m.drawIcons();
          i = 157;
        } 
        m.drawRow(22, i, 10);
        drawHint(172, 24);
        break;
      case 6:
        // Every branch of this case returns, so nothing falls through into case 7.
        switch (this.battleSubState) {
          case 1:
            drawDialog(35, 33, 38, -1);
            return;
          case 2:
            drawDialog(34, 42, 38, -1);
            return;
          case 3:
            drawDialog(40, 41, 36, 39);
            return;
          case 4:
            drawDialog(43, 44, 38, 37);
            return;
          case 5:
            drawDialog(43, 42, 38, -1);
            return;
          case 6:
            drawDialog(43, 44, 36, 37);
            return;
          case 7:
            drawDialog(43, 42, 36, -1);
            return;
          default: {
            m = this;
            // the scrolling back buffer wraps around, so it is copied in four pieces
            i = this.mapWidth % 192;
            int dx3 = 192 - i;
            int dy0 = m.scrollY % 228;
            int dy3 = 228 - dy0;
            m.graphics.drawRegion(m.backBuffer, i, dy0, dx3, dy3, 0, 0, 0, 20);
            m.graphics.drawRegion(m.backBuffer, 0, dy0, i, dy3, 0, dx3, 0, 20);
            m.graphics.drawRegion(m.backBuffer, 0, 0, i, dy0, 0, dx3, dy3, 20);
            m.graphics.drawRegion(m.backBuffer, i, 0, dx3, dy0, 0, 0, dy3, 20);
            // Markers go under the entities for action 4 and over them for action 7 (see the
            // second check below).
            if (m.entityTable[m.playerSprite + 31] == 2 && m.entityTable[m.playerSprite + 1] == 4)
              m.drawUnitMarkers(); 
            // Entities form a list linked through entityLinks, with the next index at 2*entity+1
            // and -1 as the end. The do-while needs firstEntity to be a real entity.
            int entity = m.firstEntity;
            do {
              // Flag 2048 hides an entity. The player is skipped on odd ticks to blink, unless
              // flag 8192 is set on its sprite record.
              if (!m.hasFlags(entity * 33, 2048) && ((entity != m.playerIndex || (m.animTick & 0x1) == 0 || m.hasFlags(m.playerSprite, 8192))))
                m.drawEntity(entity); 
            } while ((entity = m.entityLinks[(entity << 1) + 1]) != -1);
            if (m.entityTable[m.playerSprite + 31] == 2 && m.entityTable[m.playerSprite + 1] == 7)
              m.drawUnitMarkers(); 
            m = this;
            if (m.hasBomb) {
              GameCanvas m0 = m;
              m.graphics.drawImage(m0.imageDead, m0.bombX - 10, m0.bombY - 10, 0);
              // The corner image is drawn unrotated at top-left, then with Sprite transforms 5
              // (ROT90), 3 (ROT180) and 6 (ROT270) for the other three corners. A new Sprite is
              // built on every paint.
              m0.cursorSprite = new Sprite(m0.imageDead);
              m0.cursorSprite.setTransform(5);
              ((Layer)m0.cursorSprite).setPosition(m0.bombX + m0.bombWidth + 3, m0.bombY - 10);
              m0.cursorSprite.paint(m0.graphics);
              m0.cursorSprite.setTransform(3);
              ((Layer)m0.cursorSprite).setPosition(m0.bombX + m0.bombWidth + 3, m0.bombY + m0.bombHeight + 3);
              m0.cursorSprite.paint(m0.graphics);
              m0.cursorSprite.setTransform(6);
              ((Layer)m0.cursorSprite).setPosition(m0.bombX - 10, m0.bombY + m0.bombHeight + 3);
              m0.cursorSprite.paint(m0.graphics);
            } 
            if (m.animFrame2 >= 0) {
              int screenX = m.spriteX - m.mapWidth;
              int screenY = m.messageTimer - m.scrollY;
              // Only the 31x35 frame is culled against the 176x208 screen. Each frame column
              // (animFrame2 >> 1) lasts two ticks, and a negative animFrame2 means nothing is
              // shown.
              if (screenX + 31 >= 0 && screenX < 176 && screenY + 35 >= 0 && screenY < 208) {
                m.graphics.setClip(screenX, screenY, 31, 35);
                m.graphics.drawImage(m.alterationImage, screenX - 31 * (m.animFrame2 >> 1), screenY, 20);
                m.graphics.setClip(0, 0, 176, 208);
              } 
            } 
            m.drawEntities();
            m.drawSelectionRange();
            m = this;
            if (m.canAttack) {
              GameCanvas m0 = m;
              m.selectFont(true);
              if (1 == (m0.mode & 0x3)) {
                m0.drawPanel(153, 18);
                m0.drawText(77, 88, 153, 17);
              } else {
                m0.drawPanel(131, 40);
                m0.drawText(77, 88, 131, 17);
                m0.graphics.drawImage(m0.digitImageA, 28, 151, 20);
                m0.drawCostLabel(m0.coins, 8, 48, 155);
                // The cost is shifted left 3 pixels per extra digit: gold 5 gives x 92, gold 42
                // gives 89, gold 100 gives 86.
                int costX = 92;
                if (m0.gold >= 10) {
                  costX -= 3;
                  if (m0.gold == 100)
                    costX -= 3; 
                } 
                m0.graphics.drawImage(m0.digitImageB, costX, 151, 20);
                m0.drawCostLabel(m0.gold, 100, costX + 11 + 2, 155);
              }
              m0.drawNavIcons(false, true);
              return;
            } 
            if (m.canResume) {
              if (1 == m.mode) {
                m.selectFont(true);
                if (0 == m.currentLayer) {
                  drawHealthLabel(76, 187, 700, false);
                  drawHealthLabel(45, 314, 741, false);
                  drawHealthLabel(126, 410, 741, false);
                  drawHealthLabel(18, 500, 744, false);
                  drawHealthLabel(87, 63, 752, false);
                  if (m.isMirrored)
                    drawHealthLabel(35, 242, 785, false); 
                  if (m.demoMode) {
                    drawHealthLabel(107, 360, 708, false);
                    drawHealthLabel(34, 324, 842, false);
                    drawHealthLabel(29, 360, 996, false);
                  } else {
                    drawHealthLabel(108, 360, 708, false);
                    drawHealthLabel(31, 360, 996, false);
                  } 
                  drawHealthLabel(81, 503, 966, false);
                } else {
                  int end = m.lastX * 33;
                  for (int p = m.pointCount * 33; p != end; p += 33) {
                    if (12 == m.entityTable[p] && 0 != m.entityTable[p + 21]) {
                      int posX = m.entityTable[p + 3];
                      int posY = m.entityTable[p + 4];
                      int level = computeSpeedTier(posX, posY);
                      boolean highlighted;
                      if (1 == (level & 0x3)) {
                        // Levels with (level & 3) == 1 test a bit of endingStats[3]. Level 9 tests
                        // bit 1 and level 5 tests bit 0.
                        highlighted = 0 != (m.endingStats[3] & 1 << (level - 5) / 4);
                      } else {
                        int k = computeStep(level);
                        highlighted = 100 == m.endingStats[k + 1] && 8 == m.endingStats[k + 2];
                      } 
                      GameCanvas m0 = m;
                      // This rewrites the two digit bytes of shared text entry 105 in place.
                      // textData[t] is its length byte, so n1 is its last byte; draw each label
                      // right after writing it or the next write wins.
                      int q = level - 2, t = m0.getGlyphOffset(105);
                      int n1 = t + (m0.textData[t] & 0xff);
                      // write the two digits of the label into the text data
                      m0.textData[n1 - 2] = (byte)(49 + q / 4);
                      // 49 is ASCII '1', so q = 5 (level 7) writes "2" and "2".
                      m0.textData[n1] = (byte)(49 + q % 4);
                      // Positions are fixed-point with 8 fraction bits, so >> 8 gives pixels.
                      drawHealthLabel(105, posX >> 8, (posY >> 8) - 24, highlighted);
                    } 
                  } 
                } 
              } 
              GameCanvas m0 = m;
              graphics.drawImage(m0.imageFrame, 4, 10, 20);
              // 21845 and 43690 are one and two thirds of 65535, so the two buttons are cut off at
              // the ends of the angle range.
              if (21845 < m0.angle && m0.canScrollLeft)
                m0.graphics.drawImage(m0.imageMenu, 2, 1, 20); 
              if (m0.angle < 43690 && m0.bossAlive)
                m0.graphics.drawImage(m0.hashButtonImage, 62, 1, 20); 
              // angle 0..65535 maps to x 4..61. angle*57 stays well inside int range.
              int n = 4 + m0.angle * 57 / 65535;
              m0.graphics.setClip(n, 0, 14, 14);
              // energyIconImage holds 14-pixel frames chosen by field 31 of the player sprite
              // record.
              m0.graphics.drawImage(m0.energyIconImage, n - 14 * m0.entityTable[m0.playerSprite + 31], 0, 20);
              // Buckets 0..4 give x 4, 18, 33, 48 and 63.
              n = 4 + m0.angleBucket * 59 / 4;
              m0.graphics.setClip(n, 15, 12, 13);
              m0.graphics.drawImage(m0.gaugeImage, n, 15, 20);
              m0.graphics.setClip(0, 0, 176, 208);
              if (1 < m0.mode) {
                m0.drawHint(91, 20);
                // The row is right-aligned: baseWidth 3 gives x 130.
                m0.drawRow(178 - (m0.baseWidth + 1) * 12, 0, m0.baseWidth);
                if (1 == (m0.mode & 0x3)) {
                  if (0 == m0.currentLayer) {
                    m0.graphics.setColor(14596830);
                    m0.graphics.drawRect(28, 188, 119, 9);
                    m0.graphics.drawRect(30, 190, 115, 5);
                    m0.graphics.setColor(3215409);
                    m0.graphics.drawRect(29, 189, 117, 7);
                    // The bar fills 114 pixels in proportion to the value over dragY, so dragY
                    // must not be zero.
                    n = 114 * m0.entityTable[m0.dragX + 2] / m0.dragY;
                    m0.graphics.setColor(16724787);
                    m0.graphics.fillRect(31, 191, n, 4);
                    if (n < 144) {
                      m0.graphics.setColor(5583701);
                      m0.graphics.fillRect(n + 31, 191, 114 - n, 4);
                    } 
                  } 
                } else {
                  m0.graphics.drawImage(m0.digitImageA, 137, 184, 20);
                  m0.drawCoinCount(m0.coins, 157);
                  m0.graphics.drawImage(m0.digitImageB, 72, 184, 20);
                  m0.drawCoinCount(m0.gold, 85);
                } 
              } else {
                m0.drawHint(172, 24);
              } 
              if (0 != m0.drawPhase) {
                m0.selectFont(false);
                // Panel height is the text height plus extra room. Phases 87..104 get 15 more,
                // plus 15 for phase 87 or every fourth phase and 26 for the others, which show the
                // cost row.
                n = m0.getTextHeight(m0.drawPhase);
                if (125 == m0.drawPhase) {
                  n += 15;
                } else if (87 <= m0.drawPhase && m0.drawPhase < 105) {
                  n += 15;
                  if (87 == m0.drawPhase || 1 == (m0.drawPhase - 87 & 0x3)) {
                    n += 15;
                  } else {
                    n += 26;
                  } 
                } 
                // Panels always end at y 173, so taller text moves the top up.
                int n1 = 173 - n;
                m0.drawPanel(n1, n);
                int textX;
                int anchor;
                if (87 <= m0.drawPhase && m0.drawPhase < 105) {
                  textX = 88;
                  anchor = 17;
                } else {
                  textX = 15;
                  anchor = 20;
                } 
                m0.drawText(m0.drawPhase, textX, n1, anchor);
                if (!m0.fadingIn || 4 != m0.counter)
                  m0.drawNavIcons((30 == m0.drawPhase || 32 == m0.drawPhase || 82 == m0.drawPhase || (87 <= m0.drawPhase && m0
                      .drawPhase < 105)), true); 
                // Phase 125 and phases 6..11, 14..17, 20..24 and 46..74 take the else branch with
                // scroll markers. Of the rest, only 87..104 draw anything more.
                if (125 != m0.drawPhase && (14 > m0.drawPhase || m0.drawPhase >= 18) && (20 > m0.drawPhase || m0.drawPhase >= 25)
                    && (46 > m0.drawPhase || m0.drawPhase >= 75) && (6 > m0.drawPhase || m0.drawPhase >= 12)) {
                  if (87 <= m0.drawPhase && m0.drawPhase < 105) {
                    if (87 != m0.drawPhase && 1 != (m0.drawPhase - 87 & 0x3)) {
                      int k = computeStep(m0.drawPhase - 87);
                      m0.gold = m0.endingStats[k + 1];
                      m0.coins = m0.endingStats[k + 2];
                      int rowY = n1 + n - 15 - 2 - 20;
                      m0.graphics.drawImage(m0.digitImageA, 28, rowY, 20);
                      m0.drawCostLabel(m0.coins, 8, 48, rowY + 4);
                      int costX = 92;
                      if (m0.gold >= 10) {
                        costX -= 3;
                        if (m0.gold == 100)
                          costX -= 3; 
                      } 
                      m0.graphics.drawImage(m0.digitImageB, costX, rowY, 20);
                      m0.drawCostLabel(m0.gold, 100, costX + 11 + 2, rowY + 4);
                    } 
                    m0.drawText(106, 88, n1 + n - 15, 17);
                  }
                } else {
                  if (125 != m0.drawPhase) {
                    m0.drawScrollMarkers(n1 - 2 - 2, n + 2 + 2 + 2 + 2);
                  }
                  if (14 == m0.drawPhase) {
                    m0.drawString(m0.levelName, 15, n1 + 15, 20);
                  } else if (125 == m0.drawPhase) {
                    // Rows are 15 pixels apart, and actionTimer picks the row that gets the side
                    // arrows.
                    int rowY = m0.actionTimer * 15 + n1 + 15 + 2 + 2;
                    m0.graphics.setClip(textX + 8, rowY, 7, 10);
                    m0.graphics.drawImage(m0.arrowImage, textX + 8 - 16, rowY, 20);
                    m0.graphics.setClip(176 - textX - 8 - 7, rowY, 7, 10);
                    m0.graphics.drawImage(m0.arrowImage, 176 - textX - 8 - 7 - 10, rowY, 20);
                    // Text 119 is used with a saved game, 120 with a continue, and 121 otherwise.
                    m0.drawText(m0.hasSavedGame ? 119 : (m0.hasContinue ? 120 : 121), textX + 19, n1 + 15 + 1, 20);
                  } 
                } 
                m0.graphics.setClip(0, 0, 176, 208);
              } else if (!m0.fadingIn || 4 != m0.counter) {
                m0.graphics.drawImage(m0.bottomBarImage, 3, 192, 20);
              } 
              drawOverlay();
              m = this;
              // This submenu is shown while fadingIn with counter 4. The bottom bar and nav icons
              // above are left out in that same state.
              if (fadingIn && 4 == m.counter) {
                m.selectFont(false);
                switch (m.subMenuState) {
                  case 0:
                    m.drawTextBox(80, 13);
                    m.drawSlots(51, 6);
                    m.selectFont(true);
                    m.drawText(19, 88, 62, 3);
                    m.drawText(84, 88, 84, 3);
                    m.drawText(45, 88, 106, 3);
                    m.drawText(86, 88, 128, 3);
                    m.drawText(78, 88, 150, 3);
                    if (m.demoMode) {
                      m.drawText(29, 88, 172, 3);
                    } else {
                      m.drawText(31, 88, 172, 3);
                    } 
                    m.drawScrollMarkers(51, 132);
                    break;
                  case 1:
                    m.drawTextBox(45, 13);
                    m.drawMessage(46 + m.exitStep, 50, true);
                    m.drawNavIcons(true, false);
                    return;
                  case 2:
                    m.drawTextBox(86, 13);
                    m.drawSlots(51, 2);
                    m.selectFont(true);
                    m.drawText(m.hasSavedGame ? 119 : (m.hasContinue ? 120 : 121), 88, 62, 3);
                    m.drawText(6 + m.bonusIndex, 88, 84, 3);
                    m.drawScrollMarkers(51, 44);
                    break;
                  case 3:
                    m.drawTextBox(84, 13);
                    m.drawMessage(85, 50, false);
                    break;
                  case 4:
                    m.drawTextBox(78, 13);
                    m.drawMessage(79, 50, false);
                    break;
                  case 5:
                    if (m.demoMode) {
                      m.drawTextBox(29, 13);
                      m.drawMessage(30, 50, false);
                      break;
                    } 
                    m.drawTextBox(31, 13);
                    m.drawMessage(32, 50, false);
                    break;
                  default:
                    return;
                } 
                m.drawNavIcons(true, true);
              } 
              return;
            } 
            drawIcons();
            drawHint(172, 24);
            selectFont(false);
            drawText(13, 88, 208 - (m.hpBarWidth << 1), 3);
            // The prompt appears only once the camera reaches its target, and then blinks. It is
            // hidden 2 of every 16 frames.
            if (m.cameraY3 == m.cameraTargetY && 0 != (m.animFrame >> 1 & 0x7))
              drawText(75, 88, 208 - m.hpBarWidth * 6, 3); 
            if (m.hasPurchase) {
              try {
                Thread.sleep(200L);
              } catch (Exception exception) {}
              m.unmuteMusic();
              m.hasPurchase = false;
              m.resumeMusic();
              return;
            } 
            return;
          }
        } 
      case 7:
        m = this;
        // The colour bands are mirrored top and bottom and step from the edges toward the middle
        // panel.
        graphics.setColor(15649928);
        m.graphics.fillRect(0, 0, 176, 20);
        m.graphics.fillRect(0, 188, 176, 20);
        m.graphics.setColor(15654314);
        m.graphics.fillRect(0, 20, 176, 7);
        m.graphics.fillRect(0, 181, 176, 7);
        m.graphics.setColor(16772812);
        m.graphics.fillRect(0, 27, 176, 6);
        m.graphics.fillRect(0, 175, 176, 6);
        m.graphics.setColor(16777181);
        m.graphics.fillRect(0, 33, 176, 5);
        m.graphics.fillRect(0, 170, 176, 5);
        m.graphics.setColor(16777198);
        m.graphics.fillRect(0, 38, 176, 132);
        if (0 == m.drawPhase) {
          m.graphics.drawImage(m.endingImage, 9, 104, 6);
          m.selectFont(true);
          int textWidth = m.getTextWidth(26);
          // (176 - w) >> 1 centres the text. A width of 100 gives x 38.
          int textX = (176 - textWidth) >> 1;
          m.drawText(26, textX, 197, 6);
          // The arrows are hidden up to frame 32, blink the same way until frame 96, and stay on
          // after that.
          if (m.canSkip && (96 < m.animFrame || (32 < m.animFrame && 0 != (m.animFrame >> 1 & 0x7)))) {
            int left = textX - 2 - 11;
            int right = textX + textWidth + 2;
            m.graphics.setClip(left, 191, 11, 12);
            m.graphics.drawImage(m.arrowImage, left - 23, 191, 20);
            m.graphics.setClip(right, 191, 11, 12);
            m.graphics.drawImage(m.arrowImage, right - 23, 191, 20);
            m.graphics.setClip(0, 0, 176, 208);
          } 
        } else {
          m.selectFont(false);
          m.drawText(m.drawPhase, 88, 104, 3);
        } 
        drawNavIcons(false, true);
        break;
      default:
        break;
    } 
  }
}
