/**
 * Interprets a byte-code script that drives one Sprite per instance. resetBuffers allocates the
 * shared scriptData and jumpTable, and appendBlocks then copies blocks into them and records each
 * block's start offset. setComponent picks a start block, and each execute call then runs opcodes
 * until one ends the call. Wait opcodes rewind pc so they run again on the next call. Position
 * (lastKey, savedPc) and loop state live on the instance, while the decoding registers are static
 * and shared by all runners.
 */
public final class ScriptRunner
{
  /**
   * Concatenated script blocks, 4096 bytes after resetBuffers; jumpTable gives the start offset of
   * each block inside it.
   */
  private static byte[] scriptData;
  private static short[] jumpTable;
  
  
  public static byte defaultMode = 0;
  public static byte altMode = 2;
  
  /**
   * Added to every block number before the jumpTable lookup, with the sum wrapped to 0..255, so
   * the same script bytes can address a shifted range of blocks.
   */
  public byte keyOffset;
  public byte lastKey;
  /**
   * Resume offset within the current block, written back as a byte and read unsigned, so it covers
   * 0..255.
   */
  public byte savedPc;
  public byte loopCounter;
  /**
   * prevKey, savedOffset and savedLoopCounter hold a single return point for opcodes 20 and 21; a
   * second call by opcode 20 overwrites the first.
   */
  public byte prevKey;
  public byte savedOffset;
  public byte savedLoopCounter;

  public boolean isActive = false;
  public boolean isFinished = false;

  /**
   * The fields below are static working registers that are valid only during one execute call;
   * resultValue is the exception, because it also carries over into later calls of any runner.
   */
  private static short blockCount;
  private static short writePos;
  private static boolean running;
  private static short jumpIndex;
  private static short pc;
  private static short blockBase;
  private static short opcode;
  private static short resultValue;
  private static short highByte;
  private static short lowByte;

  public ScriptRunner(int dummy)
  {
  }
  
  /**
   * Appends blocks after any loaded earlier, since writePos and blockCount survive between calls.
   * src[0] is the block count; each block is a length byte (read unsigned, 0..255) followed by
   * that many bytes copied verbatim.
   */
  public static byte appendBlocks(byte[] src)
  {
      // Starts at 1 to step past the count byte. Example: src {2, 3, a, b, c, 1, d} appends a
      // 3-byte block and then a 1-byte block.
      short readPos = 1;
      int numBlocks = src[0] & 0xFF;

      for (int i = 0; i < numBlocks; i++)
      {
          int blockLength = src[readPos++] & 0xFF;
          // The start offset is recorded before copying, so it points at the block's first byte.
          jumpTable[blockCount] = writePos;

          for (int j = 0; j < blockLength; j++)
              scriptData[writePos++] = src[readPos++];

          blockCount += 1;
      }

      System.gc();
      // Gives the index of the first block appended by this call: with 5 blocks already loaded and
      // 2 added, blockCount is 7 and the result is 5.
      return (byte)(blockCount - numBlocks);
  }

  public static void resetBuffers()
  {
      // The old arrays are released and a collection is requested before the new ones are
      // allocated.
      jumpTable = null;
      scriptData = null;
      System.gc();
      scriptData = new byte[4096];
      jumpTable = new short[255];
      writePos = 0;
      blockCount = 0;     
  }
  
  public static void reset()
{
	resetBuffers();
}
  
  private static short readShort()
  {
    // Reads big-endian and advances pc by 2: bytes 0x01 and 0x2C give 300.
    highByte = scriptData[blockBase + pc++];
    lowByte = scriptData[blockBase + pc++];

    return (short)((highByte & 0xFF) << 8 | lowByte & 0xFF);
  }

  public final void setComponent(byte key)
  {
    lastKey = key;
    keyOffset = 0;
    isActive = true;
    isFinished = false;
    savedPc = 0;
  }

  public final void execute(Sprite sprite)
  {
    if (!isActive || isFinished)
      return;

    running = true;
    blockBase = 0;

    // Example: lastKey 3 with keyOffset 10 resumes in block 13 at offset savedPc.
    jumpIndex = (short)(lastKey + keyOffset & 0xFF);
    pc = (short)(savedPc & 0xFF);
    blockBase = jumpTable[jumpIndex];

    do
    {
        // Bytes are signed, so the opcode is masked to 0..255 before the switch.
        opcode = scriptData[blockBase + pc++];
        opcode &= 0xFF;

        switch (opcode)
        {
            case 0:
                int spriteAction = scriptData[blockBase + pc++] & 0xFF;

                // The operand is read unsigned, so only the byte 0xFF selects the detach branch.
                if (spriteAction == 255)
                {
                    sprite.attached = false;
                }        
                else
                {
                    // Action indices are scaled by 3 for sprites with direction rows; action 255
                    // detaches instead.
                    spriteAction *= sprite.hasDirections() ? 3 : 1;
                    sprite.setAction(spriteAction, true);
                }
                break;

            case 1:
                // Opcode 1 waits: while the animation runs, pc steps back onto the opcode and the
                // call ends, so the opcode is retried on the next execute call.
                if (!sprite.animEnded)
                {
                    pc--;
                    running = false;
                }

                break;

            case 2:
                // Read unsigned and used as an index into MapScene.animations.
                sprite.animId = (scriptData[blockBase + pc++] & 0xFF);

                if (sprite.animId != -1)
                    sprite.animation = MapScene.animations[sprite.animId];
                break;

            case 3:
                sprite.stateId = scriptData[blockBase + pc++];
                break;

            case 4:
                sprite.rotate((byte)-1);
                break;

            case 5:
                sprite.rotate((byte)1);
                break;

            case 6:
                sprite.turnTowardSprite(MapScene.player);
                break;

            case 7:
                sprite.setDirection(scriptData[blockBase + pc++]);
                break;

            case 8:
                // Relative jump: pc still points at the operand, so the signed offset is measured
                // from the operand byte. An operand at offset 10 holding -5 continues at offset 5.
                pc += scriptData[blockBase + pc];
                break;

            case 9:
                loopCounter = scriptData[blockBase + pc++];
                break;

            case 10:
                loopCounter = (byte)(resultValue & 0xFF);
                break;

            case 11:
                // With loopCounter set to 2 by opcode 9 and a backward jump, the body runs 3
                // times: the counter goes 2 to 1, then 1 to 0, and on 0 the operand is skipped and
                // execution falls through.
                if (loopCounter == 0)
                {
                    pc++;
                }
                else
                {
                    loopCounter--;
                    pc += scriptData[blockBase + pc];
                }
                break;

            case 12:
                // Bit 0x20 is the condition flag: opcodes 12, 13, 30, 54 and 55 write it, and
                // opcodes 14 to 17 test it.
                sprite.flags &= 0xFFFFFFDF;
                break;

            case 13:
                sprite.flags |= 32;
                break;

            case 14:
                // Opcode 14 waits while the flag is set, and opcode 15 waits while it is clear.
                if (!((sprite.flags & 0x20) == 0))
                {
                    pc--;
                    running = false;
                }

                break;

            case 15:
                if (!((sprite.flags & 0x20) != 0))
                {
                    pc--;
                    running = false;
                }

                break;

            case 16:
                // Opcode 16 jumps when the flag is set and opcode 17 jumps when it is clear;
                // otherwise the operand byte is skipped.
                if (!((sprite.flags & 0x20) == 0))
                    pc += scriptData[blockBase + pc];
                else
                    pc++;

                break;

            case 17:
                if (!((sprite.flags & 0x20) != 0))
                    pc += scriptData[blockBase + pc];
                else
                    pc++;

                break;

            case 18:
                // Opcode 18 jumps to the start of another block. The operand plus keyOffset wraps
                // as a byte and is then masked to 0..255.
                jumpIndex = (short)((byte)(scriptData[(blockBase + pc)] + keyOffset) & 0xFF);
                pc = 0;
                blockBase = jumpTable[jumpIndex];
                break;

            case 19:
              jumpIndex = (short)((byte)(scriptData[(blockBase + pc)] + keyOffset) & 0xFF);
              // The second operand is the unsigned start offset within the target block.
              pc = (short)(scriptData[blockBase + pc + 1] & 0xFF);
              blockBase = jumpTable[jumpIndex];
              break;

            case 20:
              // Opcode 20 is a call: it saves the caller's block number relative to keyOffset, the
              // offset just past the operand, and the loop counter, then enters the target block
              // at offset 0.
              prevKey = (byte)(jumpIndex - keyOffset);
              jumpIndex = (short)((byte)(scriptData[blockBase + pc++] + keyOffset) & 0xFF);
              savedOffset = (byte)(pc & 0xFF);
              pc = 0;
              savedLoopCounter = loopCounter;
              blockBase = jumpTable[jumpIndex];
              break;

            case 21:
              // Opcode 21 returns to the point saved by opcode 20 and restores the loop counter.
              jumpIndex = (short)((byte)(prevKey + keyOffset) & 0xFF);
              pc = (short)(savedOffset & 0xFF);
              loopCounter = savedLoopCounter;
              blockBase = jumpTable[jumpIndex];
              break;

            case 22:
              running = false;
              break;

            case 23:
              resultValue = readShort();
              break;

            case 24:
              int minValue = readShort();
              int maxValue = readShort();
              // resultValue keeps the low 16 bits of a random value between the two operands;
              // opcode 10 later copies its low byte into loopCounter.
              minValue = ScreenTransition.randomInRange(minValue, maxValue);
              resultValue = (short)(minValue & 0xFFFF);
              break;

            case 25:
              // The four hitbox edges are signed bytes.
              short hitLeft = scriptData[blockBase + pc++];
              short hitTop = scriptData[blockBase + pc++];
              short hitRight = scriptData[blockBase + pc++];
              short hitBottom = scriptData[blockBase + pc++];
              sprite.setHitbox(hitLeft, hitTop, hitRight, hitBottom);

              // Flag bit 4 is cleared for an all-zero hitbox and set otherwise; opcode 26 always
              // sets it.
              if (hitLeft == 0 && hitTop == 0 && hitRight == 0 && hitBottom == 0)
              {
                  sprite.flags &= 0xFFFFFFFB;
              }
              else
                  sprite.flags |= 4;

              break;

            case 26:
              sprite.resetHitbox();
              sprite.flags |= 4;
              break;

            case 27:
              // Only an operand of exactly 1 attaches.
              sprite.attached = (scriptData[blockBase + pc++] == 1);
              break;

            case 28:
              byte mapId = scriptData[blockBase + pc++];
              byte subMapId = scriptData[blockBase + pc++];
              byte tileX = scriptData[blockBase + pc++];
              byte tileY = scriptData[blockBase + pc++];
              byte direction = scriptData[blockBase + pc++];
              byte subLayer = scriptData[blockBase + pc++];
              System.out.println("change map");
              MapScene.changeMap(mapId, subMapId, tileX, tileY, direction, subLayer, false, -1);
              break;

            case 29:
              // Sets bit 64, clears bit 2 and releases the sprite, then returns without storing
              // the position, so lastKey and savedPc keep their values from before this call.
              sprite.flags |= 64;
              sprite.flags &= 0xFFFFFFFD;
              MapScene.releaseObject(sprite);
              return;

            case 30:
              int randomValue = ScreenTransition.randomInRange(0, 255);

              if (randomValue <= (scriptData[blockBase + pc++] & 0xFF))
              {
                  sprite.flags |= 32;
              }
              else
              {
                  sprite.flags &= 0xFFFFFFDF;
              }

              break;

            case 32:
              // Opcodes 32 to 36 read a command id, skip 0 to 4 further operand bytes that are not
              // passed on, and call onCommand.
              byte commandId = scriptData[blockBase + pc++];
              sprite.onCommand(commandId);

              // If the runner is no longer active after onCommand, the call returns at once
              // without storing its position, so whatever stop set stays in place.
              if (!isActive)
                  return;

              break;

            case 33:
              commandId = scriptData[blockBase + pc++];
              pc++;
              sprite.onCommand(commandId);

              if (!isActive)
                  return;

              break;

            case 34:
              commandId = scriptData[blockBase + pc++];
              pc++;
              pc++;
              sprite.onCommand(commandId);

              if (!isActive)
                  return;

              break;

            case 35:
              commandId = scriptData[blockBase + pc++];
              pc++;
              pc++;
              pc++;
              sprite.onCommand(commandId);

              if (!isActive)
                  return;

              break;

            case 36:
              commandId = scriptData[blockBase + pc++];
              pc++;
              pc++;
              pc++;
              pc++;
              sprite.onCommand(commandId);

              if (!isActive)
                  return;

              break;

            case 37:
              // Opcode 37 clears bit 0x200; opcode 39 waits until that bit is set and opcode 40
              // waits until it is clear.
              sprite.flags &= 0xFFFFFDFF;
              break;

            case 38:
              sprite.monsterRow = scriptData[blockBase + pc++];
              break;

            case 39:
              if ((sprite.flags & 0x200) == 0)
              {
                  running = false;
                  pc--;
              }
              break;

            case 40:
              if ((sprite.flags & 0x200) != 0)
              {
                  running = false;
                  pc--;
              }
              break;

            case 41:
              // Tile coordinates become pixels, with half a tile added only when tileSize is 16 or
              // more: operand 3 gives 56 at size 16 and 24 at size 8. Bit 0x100 is cleared and bit
              // 0x80 is set, and opcode 42 later waits for 0x100.
              sprite.targetX = scriptData[blockBase + pc++] * MapConfig.tileSize + (MapConfig.tileSize < 16 ? 0 : MapConfig.halfTileSize);
              sprite.targetY = scriptData[blockBase + pc++] * MapConfig.tileSize + (MapConfig.tileSize < 16 ? 0 : MapConfig.halfTileSize);
              sprite.flags &= 0xFFFFFEFF;
              sprite.flags |= 128;
              break;

            case 42:
              if ((sprite.flags & 0x100) == 0)
              {
                  running = false;
                  pc--;
              }
              break;

            case 43:
              sprite.saveTarget();
              break;

            case 44:
              sprite.restoreTarget();
              break;

            case 45:
              // Opcodes 45 and 46 set or clear the flag bits named by a 16-bit operand.
              sprite.flags |= readShort();
              break;

            case 46:
              sprite.flags &= (~readShort());
              break;

            case 47:
              byte sceneId = scriptData[blockBase + pc++];
              // Fading is used only when the operand is exactly 1.
              boolean useFade = (scriptData[blockBase + pc++] == 1);
              MapScene.startScene(sceneId, useFade);
              break;

            case 48:
                // Opcode 48 waits until the scene is interactive, the key mask 1048576 is pressed
                // and the player faces the sprite from close by. It then turns the sprite toward
                // the player and calls player.think.
                if (MapScene.isInteractive() && GameCanvas.isPressed(1048576))
                {
                    boolean adjacent = false;
                    int playerLeft = MapScene.player.posX + MapScene.player.hitLeft;
                    int playerTop = MapScene.player.posY + MapScene.player.hitTop;
                    int playerWidth = MapScene.player.hitRight - MapScene.player.hitLeft;
                    int playerHeight = MapScene.player.hitBottom - MapScene.player.hitTop;
                    int xPos = sprite.posX + sprite.hitLeft;
                    int yPos = sprite.posY + sprite.hitTop;
                    int width = sprite.hitRight - sprite.hitLeft;
                    int height = sprite.hitBottom - sprite.hitTop;

                    // Player must face the sprite and stand less than 6 pixels away
                    if ((playerTop < yPos + height) && (yPos < playerTop + playerHeight))
                    {
                        // Rows overlap, so only directions 6 and 2 can count. Example for 6:
                        // player left edge 40 and sprite right edge 36 give a gap of 4, which is
                        // under 6, so the player is adjacent.
                        if (MapScene.player.getDirection() == 6)
                        {
                            int gap = playerLeft - (xPos + width);

                            if (gap >= 0 && gap < 6)
                                adjacent = true;
                        }
                        else if (MapScene.player.getDirection() == 2)
                        {
                            int gap = xPos - (playerLeft + playerWidth);

                            if (gap >= 0 && gap < 6)
                                adjacent = true;
                        }

                    }
                    else if ((playerLeft < xPos + width) && (xPos < playerLeft + playerWidth))
                    {
                        if (MapScene.player.getDirection() == 0)
                        {
                            int gap = playerTop - (yPos + height);

                            if ((gap >= 0) && (gap < 6))
                                adjacent = true;

                        }
                        else if (MapScene.player.getDirection() == 4)
                        {
                            int gap = yPos - (playerTop + playerHeight);

                            if ((gap >= 0) && (gap < 6))
                                adjacent = true;
                        }
                    }

                    if (adjacent)
                    {
                        sprite.turnTowardSprite(MapScene.player);
                        MapScene.player.think();
                    }
                    else
                    {
                        running = false;
                        pc--;
                    }
                }
                else
                {
                    running = false;
                    pc--;
                }
                break;

            case 49:
                System.out.println("SCRIPT_PLAYER_CONTINUE_MOVE");
                break;

            case 50:
                // The hitbox is converted to whole tiles, rounding the size up: with tileSize 8
                // and width 12 there is 1 column and a remainder of 4, so 2 columns are filled.
                int tileLeft = (sprite.posX + sprite.hitLeft) / MapConfig.tileSize;
                int tileTop = (sprite.posY + sprite.hitTop) / MapConfig.tileSize;
                int tileCols = (sprite.hitRight - sprite.hitLeft) / MapConfig.tileSize;
                int tileRows = (sprite.hitBottom - sprite.hitTop) / MapConfig.tileSize;
                int remainder = (sprite.hitRight - sprite.hitLeft) % MapConfig.tileSize;
                int remainderY = (sprite.hitBottom - sprite.hitTop) % MapConfig.tileSize;

                if (remainder != 0)
                    tileCols++;

                if (remainderY != 0)
                    tileRows++;

                // Opcode 50 fills the covered tiles with 1, and opcode 51 fills the same rectangle
                // with -1.
                MapScene.fillCollisionRect(sprite.tileLayer, tileLeft, tileTop, tileCols, tileRows, (byte)1);
                break;

            case 51:
                tileLeft = (sprite.posX + sprite.hitLeft) / MapConfig.tileSize;
                tileTop = (sprite.posY + sprite.hitTop) / MapConfig.tileSize;
                tileCols = (sprite.hitRight - sprite.hitLeft) / MapConfig.tileSize;
                tileRows = (sprite.hitBottom - sprite.hitTop) / MapConfig.tileSize;
                remainder = (sprite.hitRight - sprite.hitLeft) % MapConfig.tileSize;
                remainderY = (sprite.hitBottom - sprite.hitTop) % MapConfig.tileSize;

                if (remainder != 0)
                    tileCols++;

                if (remainderY != 0)
                    tileRows++;

                MapScene.fillCollisionRect(sprite.tileLayer, tileLeft, tileTop, tileCols, tileRows, (byte)-1);
                break;

            case 52:
              // The four operand bytes are skipped unread.
              pc += 4;
              sprite.updateWanderState();
              break;

            case 53:
              sprite.moveSpeed = scriptData[blockBase + pc++];
              break;

            case 54:
              if (sprite.canSeeSprite(MapScene.player, Sprite.sightTiles))
                  sprite.flags |= 32;
              else
                  sprite.flags &= 0xFFFFFFDF;

              break;

            case 55:            
                if (sprite.hasClearPathToSprite(MapScene.player))
                    sprite.flags |= 32;
                else
                    sprite.flags &= 0xFFFFFFDF;
                
              break;

            case 56:
              sprite.flags |= 128;

              // Bit 0x80 is always set, but the target moves to the player only when their
              // Manhattan distance is at least two tiles (16 pixels at tileSize 8).
              if ((Math.abs(MapScene.player.posX - sprite.posX) + Math.abs(MapScene.player.posY - sprite.posY)) < (MapConfig.tileSize << 1))
                  break;

              sprite.targetX = MapScene.player.posX;
              sprite.targetY = MapScene.player.posY;
              break;

            case 57:
              if (MapScene.sceneMode != 0)
              {
                  running = false;
                  pc--;
              }
              break;

            case 58:
              byte shakeDuration = scriptData[blockBase + pc++];
              MapScene.setShake(shakeDuration, true);
              break;

            case 59:
              sprite.offsetY = scriptData[blockBase + pc++];
              System.out.println("setZoffset = " +  sprite.offsetY);
              break;

            case 60:
              // Opcode 60 always ends the call and rewinds over the opcode and its operand, so it
              // runs on every call. While the scene is interactive, hitFlag counts 0 to 3 on the
              // first three calls, and from the fourth call onStateEvent fires each time.
              byte message = scriptData[blockBase + pc++];

              if (MapScene.isInteractive())
              {
                  if (sprite.hitFlag > 2)
                  {
                      sprite.onStateEvent(message);
                  }
                  else
                  {
                      sprite.hitFlag++;
                  }
              }

              running = false;
              pc -= 2;
              break;

            case 61:
                // Skips one operand byte.
                pc++;
              break;

            default:
                // An unknown opcode prints a message, rewinds onto itself and ends the call, so
                // the runner stops at this opcode on every later call.
                System.out.println("Script: it's all gone wrong! " + scriptData[blockBase + pc] + " " + opcode + " " + pc + " " + (jumpIndex - keyOffset));
                pc--;
                running = false;
                break;
        }
    }
    while (running);

    // Stored relative to keyOffset so that execute can add the offset back.
    lastKey = (byte)(jumpIndex - keyOffset);
    // Stored as a byte and masked back to 0..255 when execute reads it.
    savedPc = (byte)(pc & 0xFF);
}

  /**
   * Leaves isFinished unchanged; setComponent is what restarts the script.
   */
  public final void stop()
  {
    // Clears the position so that execute does nothing until setComponent makes the runner active
    // again.
    isActive = false;
    lastKey = 0;
    savedPc = 0;
  }
}
