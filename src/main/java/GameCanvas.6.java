import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   private static boolean running = false;
   private static boolean gameOver = false;
   private String levelName;
   private int cameraX;
   private int animFrame3;
   private int cameraY2;
   private int mapWidth;
   private int scrollY;
   private int cameraStartX;
   private byte[] mapData;
   // Step chosen by computeSlideStep
   private int stepX;
   private int stepY;
   private int[] entityTable;
   private int activeSprite;
   private byte[] animData;
   private byte[][] frameTable;

   // Scans a vertical run of tiles and reports 14 if any of them is tile 14
   private final int findTileAlong(int x, int fromY, int toY) {
      // Coordinates are 8.8 fixed point. The map is split into blocks of 12 by 12 tiles, addressed
      // by block and cell.
      int pixelX = x >> 8;
      int startY = fromY >> 8;
      int endY = toY >> 8;
      int blockX = pixelX / 12;
      int cellX = pixelX % 12;
      int rowY = startY;
      int blockY = startY / 12;

      for(int cellY = startY % 12; rowY <= endY; ++rowY) {
         if(14 == this.tileAt(blockY, blockX, cellY, cellX)) {
            return 14;
         }

         ++cellY;
         if(cellY >= 12) {
            cellY = 0;
            ++blockY;
         }
      }

      return -1;
   }

   /**
    * Samples the segment every 768 units (3 pixels) and fails on tile 14 or 13, or wherever the
    * tile-17 state differs from the start. Example: length 3000 is checked at ratios 65, 131 and
    * 196 out of 256. Both endpoints must also agree on tile 17.
    */
   private final boolean hasClearLine(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      int length = approxMagnitude(dx, dy);
      boolean startSpecial = 17 == this.tileAtPixel(fromX, fromY);

      for(int step = 768; step < length; step += 768) {
         int ratio = (step << 8) / length;
         int tile;
         if((tile = this.tileAtPixel(fromX + (dx * ratio >> 8), fromY + (dy * ratio >> 8))) == 14 || tile == 13) {
            return false;
         }

         if(startSpecial != (17 == tile)) {
            return false;
         }
      }

      boolean endSpecial = 17 == this.tileAtPixel(toX, toY);
      if(startSpecial == endSpecial) {
         return true;
      } else {
         return false;
      }
   }

   // Picks a passable step: axis-aligned first, then the move rotated 45 degrees either way
   private final void computeSlideStep(int x, int y, int moveX, int moveY) {
      int currentTile = this.tileAtPixel(x, y);
      // A diagonal move tries pure X and then pure Y before any rotation.
      if(moveX != 0 && moveY != 0) {
         int nextTile = this.tileAtPixel(x + moveX, y);
         if(isPassable(currentTile, nextTile)) {
            this.stepX = moveX;
            this.stepY = 0;
            return;
         }

         nextTile = this.tileAtPixel(x, y + moveY);
         if(isPassable(currentTile, nextTile)) {
            this.stepX = 0;
            this.stepY = moveY;
            return;
         }
      }

      // A zero move leaves nothing to rotate, and this check keeps the rotated magnitude out of
      // the divisor.
      int length = approxMagnitude(moveX, moveY);
      if(length == 0) {
         this.stepX = 0;
         this.stepY = 0;
      } else {
         // (x - y, x + y) is the move turned 45 degrees, which also grows it; scale brings it back
         // to the original length in 1/256 steps.
         int rotatedX = -moveY + moveX;
         int rotatedY = moveX + moveY;
         int scale = (length << 8) / approxMagnitude(rotatedX, rotatedY);
         int candidateX = rotatedX * scale >> 8;
         int candidateY = rotatedY * scale >> 8;
         int candidateTile = this.tileAtPixel(x + candidateX, y + candidateY);
         if(isPassable(currentTile, candidateTile)) {
            this.stepX = candidateX;
            this.stepY = candidateY;
         } else {
            rotatedX = moveY + moveX;
            rotatedY = -moveX + moveY;
            scale = (length << 8) / approxMagnitude(rotatedX, rotatedY);
            candidateX = rotatedX * scale >> 8;
            candidateY = rotatedY * scale >> 8;
            candidateTile = this.tileAtPixel(x + candidateX, y + candidateY);
            if(isPassable(currentTile, candidateTile)) {
               this.stepX = candidateX;
               this.stepY = candidateY;
            } else {
               this.stepX = 0;
               this.stepY = 0;
            }
         }
      }
   }

   /**
    * Tiles 13 to 16 always block. Tile 17 can be entered only from tile 17 and left only for tiles
    * 0 to 4.
    */
   private static boolean isPassable(int fromTile, int toTile) {
      if(toTile != 14 && toTile != 13 && toTile != 15 && toTile != 16) {
         if(fromTile == 17 || toTile != 17) {
            if(fromTile != 17 || toTile <= 4) {
               return true;
            }

            return false;
         }
      }

      return false;
   }

   private int getSpriteFrame(int entity) {
      // Entity is the base index of a record in entityTable. Slots 26 and 27 together select a
      // byte in animData.
      byte frameIndex = this.animData[this.entityTable[entity + 26] + this.entityTable[entity + 27] + 1];
      int frameSet = this.entityTable[entity + 32];
      // Frame entries come in pairs, and this reads the second value of the pair.
      return this.frameTable[frameSet][frameIndex * 2 + 1];
   }

   private final int snapToTileTop(int x, int y) {
      int pixelX = x >> 8;
      int rowY = y >> 8;
      int blockX = pixelX / 12;
      int cellX = pixelX % 12;
      int blockY = rowY / 12;
      int cellY = rowY % 12;

      while(13 == this.tileAt(blockX, blockY, cellX, cellY)) {
         --rowY;
         --cellY;
         if(cellY < 0) {
            cellY = 11;
            --blockY;
         }
      }

      // The distance in 8.8 units from y up to the first non-13 row above it.
      return y - (rowY << 8);
   }

   private final int snapToTileBottom(int x, int y) {
      int pixelX = x >> 8;
      int rowY = y >> 8;
      int blockX = pixelX / 12;
      int cellX = pixelX % 12;
      int blockY = rowY / 12;
      int cellY = rowY % 12;

      while(13 == this.tileAt(blockX, blockY, cellX, cellY)) {
         ++rowY;
         ++cellY;
         if(cellY >= 12) {
            cellY = 0;
            ++blockY;
         }
      }

      // The distance in 8.8 units from y down to the first non-13 row below it.
      return (rowY << 8) - y;
   }

   // Height of the first run of tile 13 below y within range, or -1 if tile 14 comes first or none is found
   private int findWallDistance(int x, int y, int range) {
      int pixelX = x >> 8;
      int startY = y >> 8;
      int rowY = startY;
      // The range is in 8.8 units, and the scan includes the last row.
      int endY = startY + (range >> 8);
      int blockX = pixelX / 12;
      int cellX = pixelX % 12;
      int blockY = startY / 12;
      int cellY = startY % 12;

      while(rowY <= endY) {
         int tile = this.tileAt(blockX, blockY, cellX, cellY);
         if(tile == 13) {
            int rowPixelY = rowY << 8;
            return this.snapToTileTop(x, rowPixelY) + this.snapToTileBottom(x, rowPixelY);
         }

         if(tile == 14) {
            return -1;
         }

         ++rowY;
         ++cellY;
         if(cellY >= 12) {
            cellY = 0;
            ++blockY;
         }
      }

      return -1;
   }

   private final void setTarget(int targetX, int targetY, boolean updateAngle) {
      if(updateAngle) {
         // Slot 11 holds the target angle, taken from the target's offset from the position in
         // slots 3 and 4.
         this.entityTable[this.activeSprite + 11] = computeAngle(targetX - this.entityTable[this.activeSprite + 3], targetY - this.entityTable[this.activeSprite + 4]);
      }

      this.entityTable[this.activeSprite + 8] = targetX;
      this.entityTable[this.activeSprite + 9] = targetY;
   }

   private final void setEntityTarget(int entity, int targetX, int targetY, boolean updateAngle) {
      this.entityTable[entity + 11] = computeAngle(targetX - this.entityTable[entity + 3], targetY - this.entityTable[entity + 4]);
      this.entityTable[entity + 8] = targetX;
      this.entityTable[entity + 9] = targetY;
   }

   // Angles are in 256 steps per turn, so the difference wraps around
   private static boolean isWithinRange(int angleDiff, int limit) {
      // The difference is expected in 0..255, and either way around the circle counts.
      if(angleDiff <= limit || 256 - angleDiff <= limit) {
         return true;
      } else {
         return false;
      }
   }

   // Turns the active entity's angle toward its target angle by its type's turn rate
   private final void stepAngle(boolean chooseDirection) {
      int angle = this.entityTable[this.activeSprite + 10];
      int targetAngle = this.entityTable[this.activeSprite + 11];
      if(angle != targetAngle) {
         byte turnRate;
         switch(this.entityTable[this.activeSprite]) {
         case 1:
            turnRate = 32;
            break;
         case 3:
            turnRate = 16;
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 26:
         case 28:
         case 29:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 42:
         case 43:
         case 44:
         case 45:
         case 48:
         case 49:
         case 50:
         // With a rate of 0 the angle never reaches a different target, so these types do not
         // turn.
         default:
            turnRate = 0;
            break;
         case 21:
            turnRate = 6;
            break;
         case 25:
            turnRate = 16;
            break;
         case 27:
            turnRate = 10;
            break;
         case 30:
            turnRate = 10;
            break;
         case 40:
            turnRate = 16;
            break;
         case 41:
            turnRate = 8;
            break;
         case 46:
            turnRate = 10;
            break;
         case 47:
            turnRate = 10;
         }

         byte rate = turnRate;
         int turnDirection = this.entityTable[this.activeSprite + 12];
         // The difference wraps into 0..255, where values below 128 mean the angle is past the
         // target. Example: angle 10 and target 250 give 16. At rate 32 it snaps to the target,
         // and at rate 6 it turns down to 4.
         int angleDiff = angle - targetAngle & 255;
         if(isWithinRange(angleDiff, rate)) {
            this.entityTable[this.activeSprite + 10] = targetAngle;
         } else {
            if(chooseDirection) {
               if(angleDiff < 128) {
                  turnDirection = 0;
               } else if(128 < angleDiff) {
                  turnDirection = 1;
               }
            }

            if(turnDirection == 1) {
               this.entityTable[this.activeSprite + 10] = angle + rate & 255;
            } else {
               this.entityTable[this.activeSprite + 10] = angle - rate & 255;
            }
         }

         this.entityTable[this.activeSprite + 12] = turnDirection;
      }

   }
}
