/*
 * Base for map objects that move on a tile grid, animate from an Animation's action tables and run
 * a small chase-and-attack AI. Each tick, update runs the two ScriptRunners and steers toward
 * targetX/targetY through computeVelocity when flag 0x0080 is set. It then ramps velX/velY toward
 * desiredVelX/desiredVelY, clips the step against collision tiles with probeTileCollision when
 * flag 0x0008 is set, and commits the whole-pixel result to posX/posY and fixedX/fixedY.
 * onStateEvent drives the AI states through the same target and velocity fields and reports back
 * through onAction. Per-instance state holds position, motion and animation, but the line-of-sight
 * scratch fields, distSq, the silhouette buffers and shadowColor are static, so every sprite
 * writes the same copies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base class of map objects: movement, tile collision, animation and simple AI. */
public abstract class Sprite {

    // Scratch state of the line-of-sight trace in hasClearPathTo()
    private static int  stepX;
    private static int  stepY;
    private static int  stepCount;
    private static int  traceFixedX;
    private static int  traceFixedY;
    private static int  traceSubX;
    private static int  traceSubY;
    private static int  traceCol;
    private static int  traceRow;
    private static byte traceSignX;
    private static byte traceSignY;
    private static int  traceDx;
    private static int  traceDy;

    // Squared distance from the last distance check
    private static int distSq;

    // Buffers for the silhouette drawn by paintShadow()
    private static Graphics bufferGraphics;
    private static Image    bufferImage;
    private static int[]    bufferPixels;
    private static int[]    drawBuffer;

    /** When set, objects move and face in eight directions instead of four. */
    public static boolean topDown = false;

    public static short defaultWidth   = 12;
    public static short sightTiles  = 7;

    /**
     * This is static: a color given to setShadow without an image changes the silhouette of every
     * sprite, and reset does not restore it.
     */
    private static int shadowColor = 0xFF404048; // dark gray

    // Behavior scripts for state and movement
    public ScriptRunner stateMotion = new ScriptRunner(ScriptRunner.defaultMode);
    /**
     * Runs after stateMotion in update; its isActive flag also serves saveTarget and restoreTarget
     * as the marker that a target is stored.
     */
    public ScriptRunner moveMotion = new ScriptRunner(ScriptRunner.altMode);

    public Sprite  effect;

    public byte    tableIndex;
    public int     offsetY;
    /**
     * Draw-queue slot passed to MapScene.enqueueDraw by updateVisibility for attached sprites;
     * offsetY is added to the depth key of that call.
     */
    public short   slotIndex;
    /**
     * Collision layer used by every tile query of this sprite; update switches it to 0 or 1 when
     * the position stands on a tile of collision value 10 or 11.
     */
    public byte    tileLayer;

    /**
     * When this is false after the scripts have run, update calls reset and skips movement for
     * that tick.
     */
    public boolean active;
    /**
     * Chooses the visibility path in updateVisibility: attached sprites go through the draw queue,
     * others are culled by their bounds.
     */
    public boolean attached;
    public boolean visible;
    private Image shadowImage = null;
    private boolean hasShadow = false;

    // ── Actor / behavior state ─────────────────────────────────
    public byte    stateId;
    public byte    monsterRow;
    public byte    dataGroup;
    public byte    dataEntry;
    /**
     * Bit set shared by update, the AI and drawing: 0x0004 pushes the player out of the hitbox,
     * 0x0008 turns on tile collision, 0x0010 sets 16 in the draw-queue depth flag, 0x0080 steers
     * toward the target, 0x0100 marks arrival, 0x0200 marks a touch link, 0x4000 reports a tile
     * block this tick, and bit 15 selects paintIfBehind over paint.
     */
    public short   flags;
    public int     energy;
    public int     maxEnergy;
    public int     animId;
    /**
     * Close-range checks left before an attack; onStateEvent tests it before decrementing, so 3
     * attacks on the fourth check.
     */
    public int     cooldown;
    public byte    hitFlag;
    /**
     * Low four bits record which probe stopped this tick: 1 right, 2 left, 4 down, 8 up; update
     * clears them before probing.
     */
    private byte blockedMask;

    // ─── Position & Velocity ───────────────────────────────────
    public int     posX, posY;
    public int     fixedX, fixedY;    // 8.8 fixed-point sub-pixel
    /**
     * Per-tick velocity in 8.8 fixed point, so 256 is one pixel per tick; stepVelocity moves it
     * toward desiredVelX/desiredVelY.
     */
    public int     velX,  velY;
    /**
     * Goal of the velocity ramp; computeVelocity rewrites it every tick while flag 0x0080 is set,
     * so moveForward and moveBackward only hold once steering is off.
     */
    public int     desiredVelX, desiredVelY;
    /**
     * Steering goal in pixels, read by computeVelocity while flag 0x0080 is set and kept by
     * saveTarget and restoreTarget.
     */
    public int     targetX, targetY;
    public int     moveSpeed;             // largest step toward the target, in pixels per tick

    // ─── Animation ─────────────────────────────────────────────
    public Animation animation;
    /**
     * Base action index; loadFrame and nextFrame add the direction offset from getDirectionOffset
     * to pick the row in animation.actionData.
     */
    public int     actionId;
    public boolean animEnded;
    /**
     * Frame number read unsigned (0 to 255) from the action data by loadFrame; it selects the
     * image to paint and the entries in the hitbox table.
     */
    private int   frameIndex;
    /**
     * Ticks the current frame lasts, taken from the second byte of its pair in the action data.
     */
    private int   frameDuration;
    /**
     * Position in the current action's frame list; nextFrame wraps it to 0 at the action's frame
     * count.
     */
    public int     animFrame;
    /**
     * Ticks spent on the current frame; nextFrame does not count it while it is negative.
     */
    public int     animTick;
    public boolean facingLeft;               // auto-set by getDirectionOffset() — true when mirrored

    // ─── Hitbox ───────────────────────────────────────────────
    public short   hitLeft, hitRight, hitTop, hitBottom;
    public short[] animBoxA = new short[4];  // [l, t, r, b] — animation collision box A
    public short[] animBoxB = new short[4];  // [l, t, r, b] — animation collision box B

    // ─── Bounds ───────────────────────────────────────────────
    public short[] boundsBox = new short[4];   // [l, t, r, b] drawn bounds

    // ─── AI State ──────────────────────────────────────────────
    private byte  turnState = 0;    // 0=none, 1=right, 2=left, 3=down, 4=up, 5=switch axis
    private byte  slideDir = -1;   // slide direction found by the last probe, -1 for none
    private int    slideDist = 0;  // how far that slide may run

    // ─── Timers ────────────────────────────────────────────────
    public int     stateTicks = 0;

    /**
     * Step of updateWanderState: 0 picks a target, 1 walks to it, 2 waits out wanderTimer.
     */
    private byte  wanderState = 0;
    private byte  wanderTimer = 0;
    private byte  wanderSide = 0;    // 0=horizontal, 1=vertical

    // ─── Follow ────────────────────────────────────────────────
    private Sprite linkedSprite;
    /**
     * Velocity this sprite had when checkTouch linked it; update reads the player's values to
     * choose the push-out side and which moves to cancel.
     */
    private int     linkDx;
    private int     linkDy;

    // Velocity change per tick on each axis
    private int accelY = 5120;
    /**
     * 5120 in 8.8 is 20 pixels per tick, so from rest any desired velocity up to that size is
     * reached in a single stepVelocity call.
     */
    private int accelX = 5120;

    // 0=up, 1=up-right, 2=right, 3=down-right, 4=down,
    // 5=down-left, 6=left, 7=up-left
    private byte direction;

    // Wander / pursuit config
    private int detectRange = 0;    // pixels — detect player
    private int attackRange = 0;    // pixels — attack when closer
    private int cooldownTicks = 0;  // upper bound of the random delay between attacks

    /**
     * Target stored by saveTarget and brought back by restoreTarget.
     */
    private int savedTargetX, savedTargetY;

    /**
     * Only the hitbox gets its default here; moveSpeed, the AI ranges, direction and
     * dataGroup/dataEntry get theirs from reset.
     */
    public Sprite() {
        resetHitbox();
    }

    public abstract void think();
    public abstract void onCommand(byte cmd);
    /**
     * Receives action codes from this class: 0 when the sprite halts, 1 when it sets off toward a
     * target, 2 on entering pursuit, 3 on attack, 9 when state 7 ends at zero energy.
     */
    public abstract void onAction(int action);
    /**
     * When true, update and nextFrame return at once, freezing scripts, movement and animation.
     */
    public abstract boolean isFrozen();
    public abstract void onSpawn();

    /** Face toward the given point (four or eight directions). */
    public final void turnToward(int tx, int ty) {
        int dx = tx - posX;
        int dy = ty - posY;
        int dir;
        // Two-to-one slopes split each quadrant: mostly vertical offsets face up or down, mostly
        // horizontal ones face sideways, and the band between is a diagonal in topDown mode, else
        // the larger axis. With dx 10, dy -3 the result is 2; with dx 10, dy -8 it is 1 in topDown
        // mode and 2 otherwise.
        if (dx > 0) {
            if (dy < 0) { // +x, -y
                if(-dy>dx*2){dir=0;} 
                else if (-(dy<<1) < dx) {dir =  2;}
                else {
                dir = topDown ?  1   // up-right
                              : dx > -dy ?  2 : 0;
                              }
            } else { // +x, +y
                if (dy <= dx*2) {
                    if(dy<<1 < dx){
                        dir = 2;
                    }else{
                        dir = topDown ?  3   // down-right
                            : (dx > dy ? 2 : 4);
                    }
                } else dir = 4;
            }
        } else { // dx<=0
            if (dy < 0) { // -x, -y
                if(-dy>-(dx*2)){dir=0;} 
                else if (-(dy<<1) < -dx) {dir =  6;}
                else{
                dir = topDown ?  7   // up-left
                    :(-dx > -dy ? 6 : 0);}
            } else{ // -x, +y
                // dx 0 lands in this branch, so a point on the sprite itself gives 5 in topDown
                // mode and 4 otherwise, while any point straight below gives 4.
                if (dy <= -dx*2) {
                    if(dy<<1 < -dx){
                        dir = 6;
                    }else{
                        dir = topDown ?  5   // down-left
                            :(-dx > dy ? 6 : 4);
                    }
                }
            else 
                dir = 4;
            }
        }
        // setDirection restarts the current action only when the result differs from the present
        // direction.
        setDirection((byte)dir);
    }
    public final void turnTowardSprite(Sprite sprite) {turnToward(sprite.posX, sprite.posY);}

    /** Start an animation action; restarts it when it changes or when reset is set. */
    public final void setAction(int action, boolean reset) {
        // Without an animation the action counts as ended at once, so AI states that wait for
        // animEnded move on.
        if (animation == null) {
            animEnded = true;
            return;
        }
        // The same action with reset false leaves the running frame and tick alone.
        if (action != actionId || reset) {
            animEnded = false;
            actionId = action;
            animFrame = 0;
            animTick = 0;
            loadFrame();
        }
    }

    public void paint(Graphics g){
        // flags is a short, so after widening ~0x7fff keeps only its sign bit; paint draws sprites
        // with bit 15 clear and paintIfBehind those with it set.
        if ((flags & ~0x7fff) == 0) {
            paintSprite(g, MapScene.getViewX(), MapScene.getViewY());
        }
    }

    /** Enable the shadow: the given image, or a silhouette in the given color. */
    public final void setShadow(Image img, int color) {
        hasShadow = true;
        // A null img keeps an image set earlier, and paintShadow still prefers that image.
        if (img == null) {
            shadowColor = color;
        } else {
            shadowImage = img;
        }
    }

    /**
     * Edges are offsets from posX/posY; checkTouch compares them strictly, so boxes that only
     * share an edge do not touch.
     */
    public final void setHitbox(short l, short t, short r, short b) {
        hitLeft = l;
        hitRight = r;
        hitTop = t;
        hitBottom = b;
    }

    /** Check if point (px, py) is within dist tiles of this sprite. Squared distance — no sqrt. */
    public final boolean isNear(int px, int py, int dist) {
        // dist is in tiles and the compare is strict: with tileSize 16 and dist 7 the limit is
        // 12544, so a point 100 pixels away (10000) is near and one 112 away (12544) is not.
        int limit = MapConfig.tileSize * MapConfig.tileSize * (dist * dist);
        int dx = px - posX;
        int dy = py - posY;
        distSq = dx * dx + dy * dy;
        return distSq < limit;
    }

    /** Check if target sprite is within dist tiles. */
    public final boolean isNearSprite(Sprite other, int dist) {
        return isNear(other.posX, other.posY, dist);
    }

    /** Check if blocked by another sprite in the facing direction. */
    public final boolean isBlockedBy(Sprite other, int maxH,
                                      int maxV, int rangeH, int rangeV) {
        int dy = posY - other.posY;
        int dx = posX - other.posX;
        // Only facings 0, 2, 4 and 6 can block, and only when the other sprite lies on the faced
        // side: dy > 0 means it is above while facing up.
        if ((dy > 0 && getDirection() == 0) || (dy < 0 && getDirection() == 4)) {
            int reach;
            // reach is the centre distance at which the hitboxes meet on this axis: hitBottom 3
            // against other.hitTop -4 gives 7, so with rangeH 4 a sprite fewer than 11 pixels
            // below blocks if its horizontal offset is under rangeV.
            if (dy < 0) { dy = -dy; reach = hitBottom - other.hitTop; }
            else { reach = -hitTop + other.hitBottom; }
            if (dy < reach + rangeH && (dx < 0 ? -dx : dx) < rangeV) return true;
        } else if ((dx > 0 && getDirection() == 6) || (dx < 0 && getDirection() == 2)) {
            // The horizontal case uses maxH as the extra reach and maxV as the cross-axis
            // tolerance.
            int reach;
            if (dx < 0) { dx = -dx; reach = hitRight - other.hitLeft; }
            else { reach = -hitLeft + other.hitRight; }
            if (dx < reach + maxH && (dy < 0 ? -dy : dy) < maxV) return true;
        }
        return false;
    }

    /** Links this sprite and other when their hitboxes overlap with this one placed at (x, y). */
    private boolean checkTouch(int x, int y, Sprite other) {
        boolean touching;
        // Strict overlap of both hitboxes with this sprite moved to (x, y).
        if (x + hitLeft < other.posX + other.hitRight && x + hitRight > other.posX + other.hitLeft
                && y + hitTop < other.posY + other.hitBottom && y + hitBottom > other.posY + other.hitTop) {
            // On a hit both sprites point at each other, both get flag 0x0200, and each stores its
            // own current velocity as its link direction.
            linkedSprite = other;
            other.linkedSprite = this;
            flags |= 0x200;
            other.flags |= 0x200;
            linkDx = velX;
            linkDy = velY;
            other.linkDx = other.velX;
            other.linkDy = other.velY;
            touching = true;
        } else {
            // On a miss only this sprite's link, link direction and flag 0x0200 are cleared; the
            // other sprite's fields stay as they were.
            linkDx = 0;
            linkDy = 0;
            linkedSprite = null;
            flags &= ~0x200;
            touching = false;
        }
        return touching;
    }

    public void update() {
        // A frozen sprite skips scripts, movement, collision and release for this tick.
        if (isFrozen()) return;
        // Blocking needs flag 0x0004 and applies only to active, visible sprites other than
        // the player. The player is always the touch partner.
        boolean blocksPlayer = active && visible && (this != MapScene.player)
                            && (flags & 0x0004) != 0;
        if (blocksPlayer) {
            checkTouch(posX, posY, MapScene.player);
            // While touching, the player is pushed back to the side it came from: a player moving
            // left (linkDx < 0) gets its left edge set to this right edge, e.g. posX 100, hitRight
            // 7 and player hitLeft -8 give player posX 115. A zero link component pushes nothing
            // on that axis.
            if ((flags & 0x0200) != 0) {
                if (linkedSprite.linkDx < 0) {
                    linkedSprite.posX = posX + hitRight - linkedSprite.hitLeft;
                } else if (linkedSprite.linkDx > 0) {
                    linkedSprite.posX = posX + hitLeft - linkedSprite.hitRight;
                }
                if (linkedSprite.linkDy < 0) {
                    linkedSprite.posY = posY + hitBottom - linkedSprite.hitTop;
                } else if (linkedSprite.linkDy > 0) {
                    linkedSprite.posY = posY + hitTop - linkedSprite.hitBottom;
                }
                // Keeps the player's fixed-point position equal to its moved pixel position.
                linkedSprite.fixedX = linkedSprite.posX << 8;
                linkedSprite.fixedY = linkedSprite.posY << 8;
            }
        }
        // stateMotion runs before moveMotion and both before steering, so script changes to flags,
        // targets or active take effect in this same tick.
        stateMotion.execute(this);
        moveMotion.execute(this);
        if (!active) {
            reset();
            return;
        }
        // Steer toward the target point
        if ((flags & 0x0080) != 0) {
            computeVelocity();
        }
        // Runs after computeVelocity so velocities set there are ramped in the same tick.
        stepVelocity();

        // Next position in 8.8 fixed point; shifting back by 8 gives whole pixels.
        int nextX = fixedX + velX;
        int nextY = fixedY + velY;

        // dx and dy are whole-pixel steps; with fixedX at posX << 8, as the last update leaves it,
        // velX 512 gives dx 2 and velX -384 gives dx -2, because the shift rounds toward negative
        // infinity.
        int dx = (nextX >> 8) - posX;
        int dy = (nextY >> 8) - posY;
        int moveX = dx;
        int moveY = dy;
        int probeDist = 0;

        // While linked to the player, steps toward it are dropped: a player that came moving left
        // sits to the right, so a rightward dx is cancelled.
        if (blocksPlayer && (flags & 0x0004) != 0 && (flags & 0x0200) != 0) {
            if (linkedSprite.linkDx < 0 ? dx > 0 : linkedSprite.linkDx > 0 && dx < 0) {
                dx = moveX = 0;
            }
            if (linkedSprite.linkDy < 0 ? dy > 0 : linkedSprite.linkDy > 0 && dy < 0) {
                dy = moveY = 0;
            }
            // A player that touched while standing still has no link direction, so this sprite
            // does not move while they stay linked.
            if (linkedSprite.linkDx == 0 && linkedSprite.linkDy == 0 && (dx != 0 || dy != 0)) {
                dx = moveX = 0;
                dy = moveY = 0;
            }
        }

        // Tile collision: each axis is clipped on its own, Y before X, by probing from the leading
        // hitbox edge.
        if ((flags & 0x0008) != 0) {
            // Clears the previous tick's block bits and flag 0x4000 so they describe only this
            // tick.
            blockedMask &= ~0xF;
            flags &= ~0x4000;
            if (velY > 0) {
                probeDist = dy;
                moveY = probeTileCollision((byte)4, probeDist);
                // Any zero result counts as blocked, and this also happens when dy is 0 because
                // velY is under one pixel per tick.
                if (moveY == 0) { flags |= 0x4000; blockedMask |= 4; }
            } else if (velY < 0) {
                probeDist = -dy;
                moveY = -probeTileCollision((byte)0, probeDist);
                if (moveY == 0) { flags |= 0x4000; blockedMask |= 8; }
            }
            // probeDist keeps the distance of the last axis probed and each probe resets slideDir,
            // so with velX non-zero the slide below follows the X probe.
            if (velX > 0) {
                probeDist = dx;
                moveX = probeTileCollision((byte)2, probeDist);
                if (moveX == 0) { flags |= 0x4000; blockedMask |= 1; }
            } else if (velX < 0) {
                probeDist = -dx;
                moveX = -probeTileCollision((byte)6, probeDist);
                if (moveX == 0) { flags |= 0x4000; blockedMask |= 2; }
            }
            // Probe hit a corner or slope — slide along it
            if (slideDir != -1) {
                // The slide step is three quarters of the last probe distance: probeDist 4 gives
                // (1024 * 3) >> 10 = 3 pixels.
                int sdist = (probeDist << 8) * 3 >> 10;
                if (slideDir == 0) {
                    // Straight slides are also capped by slideDist, the room left to the corner;
                    // Integer.MAX_VALUE leaves only the sdist cap.
                    moveY = -probeTileCollision((byte)0, slideDist > sdist ? sdist : slideDist);
                } else if (slideDir == 4) {
                    moveY = slideDist > sdist ? probeTileCollision((byte)4, sdist) : probeTileCollision((byte)4, slideDist);
                } else if (slideDir == 6) {
                    moveX = -probeTileCollision((byte)6, slideDist > sdist ? sdist : slideDist);
                } else if (slideDir == 2) {
                    moveX = slideDist > sdist ? probeTileCollision((byte)2, sdist) : probeTileCollision((byte)2, slideDist);
                } else if (slideDir == 1) {
                    // Diagonal slides move the same distance on both axes, with signs from the
                    // slide direction, here right and up.
                    moveX = probeTileCollision((byte)1, sdist);
                    moveY = -moveX;
                } else if (slideDir == 7) {
                    moveX = -probeTileCollision((byte)7, sdist);
                    moveY = moveX;
                } else if (slideDir == 3) {
                    moveX = probeTileCollision((byte)3, sdist);
                    moveY = moveX;
                } else if (slideDir == 5) {
                    moveX = -probeTileCollision((byte)5, sdist);
                    moveY = -moveX;
                }
            }
        }

        // The clipped step is committed, and fixedX/fixedY are rebuilt from the pixel position,
        // dropping any sub-pixel remainder.
        posX += moveX;
        posY += moveY;
        fixedX = posX << 8;
        fixedY = posY << 8;

        // The tile under the position point is read on the current layer: value 10 moves the
        // sprite to layer 0, 11 to layer 1.
        if (tileAt(tileLayer, posX, posY) == 10) {
            tileLayer = 0;
        } else if (tileAt(tileLayer, posX, posY) == 11) {
            tileLayer = 1;
        }

        // Beyond a six-tile margin around the columnCount by rowCount tile area at the view
        // origin, the sprite is handed to MapScene.releaseObject.
        if (posX < MapScene.getViewX() - MapConfig.tileSize * 6
                || posX > MapScene.getViewX() + MapConfig.tileSize * (MapConfig.columnCount + 6)
                || posY < MapScene.getViewY() - MapConfig.tileSize * 6
                || posY > MapScene.getViewY() + MapConfig.tileSize * (MapConfig.rowCount + 6)) {
            MapScene.releaseObject(this);
        }
    }

    /**
     * Keeps fixedX/fixedY equal to the pixel position shifted by 8, which update relies on when it
     * adds velocity.
     */
    public final void setPosX(int v) { posX = v; fixedX = posX << 8; }
    public final void setPosY(int v) { posY = v; fixedY = posY << 8; }

    public void onStateEvent(byte event) {
        // Only events 0 to 3 are handled; larger values change nothing, not even stateTicks.
        if (event >= 4) return;
        int dx = this.posX - MapScene.player.posX;
        if (dx < 0) dx = -dx;
        int dy = posY - MapScene.player.posY;
        if (dy < 0) dy = -dy;
        // dist is the Manhattan distance to the player and is compared with attackRange in pixels.
        int dist = Math.abs(dx) + Math.abs(dy);

        switch (stateId) {
            case 0: // idle
                // In idle, event 0 only wanders, event 2 only looks for the player, and events 1
                // and 3 do both.
                if (event != 2) updateWanderState();
                if (event != 0) {
                    // detectRange is in pixels and becomes whole tiles by integer division: 100
                    // with tileSize 16 gives 6.
                    int tc = detectRange / MapConfig.tileSize;
                    // canSeeSprite checks range and facing side only, not walls; on success
                    // saveTarget keeps the wander target and setState(1) also sends onAction(2).
                    if (canSeeSprite(MapScene.player, tc)) {
                        saveTarget();
                        setState((byte)1);
                    }
                }
                break;
            case 1: // pursuing
                // Within attackRange the sprite halts and counts down cooldown; event 3 first
                // lines up on the axis where the player is nearer and counts down only when that
                // offset is under 6 pixels.
                if (dist < attackRange) {
                    if (event == 3) {
                        boolean close = false;
                        // dx < dy means the player is closer horizontally; under 6 pixels counts
                        // as close, otherwise the sprite walks to the player's x on its own row,
                        // e.g. dx 10, dy 20 targets (player x, posY).
                        if (dx < dy) {
                            if (dx < 6) {
                                close = true;
                            } else {
                                setTarget(MapScene.player.posX, posY);
                                onAction(1);
                            }
                        } else if (dy < 6) {
                            close = true;
                        } else {
                            setTarget(posX, MapScene.player.posY);
                            onAction(1);
                        }
                        if (close) {
                            // Steering must be off before moveForward(0), since computeVelocity
                            // would rewrite the desired velocity while flag 0x0080 is set.
                            flags &= ~0x0080;
                            moveForward(0);
                            onAction(0);
                            turnTowardSprite(MapScene.player);
                            // Tested before the decrement, so cooldown 3 passes three checks and
                            // attacks on the fourth, leaving -1.
                            if (cooldown-- <= 0) {
                                setState((byte)2);
                                onAction(3);
                            }
                        }
                        break;
                    }
                    flags &= ~0x0080;
                    moveForward(0);
                    onAction(0);
                    turnTowardSprite(MapScene.player);
                    if (cooldown-- <= 0) {
                        setState((byte)2);
                        onAction(3);
                    }
                    break;
                }
                // setTarget zeroes velX/velY on every call, so each chasing event restarts the
                // speed ramp from 0.
                setTarget(MapScene.player.posX, MapScene.player.posY);
                onAction(1);
                // After a tile block, turnState 5 makes the next computeVelocity move along the
                // other axis instead of the dominant one.
                if ((flags & 0x4000) != 0) {
                    turnState = 5;
                }
                break;
            case 2: // attack
                // When the attack animation ends the sprite returns to pursuit with a fresh
                // cooldown from randomInRange(2, cooldownTicks).
                if (animEnded) {
                    setState((byte)1);
                    onAction(0);
                    cooldown = ScreenTransition.randomInRange(2, cooldownTicks);
                }
                break;
            case 5:
                // States 5 and 6 act alike: they end with the animation, push backward on their
                // first event and hold still afterwards.
                if (animEnded) { setState((byte)1); onAction(0); moveForward(0); break; }
                // 768 in 8.8 is 3 pixels per tick away from the facing; with accel 5120 the ramp
                // reaches it in one step.
                if (stateTicks == 0) { moveBackward(768); break; }
                moveForward(0);
                break;
            case 6:
                if (animEnded) { setState((byte)1); onAction(0); moveForward(0); break; }
                if (stateTicks == 0) { moveBackward(768); break; }
                moveForward(0);
                break;
            case 7:
                // Once the animation ends it is pinned to its last frame; the state also needs 10
                // events, then goes to state 8 with action 9 at zero energy, else back to pursuit.
                if (animEnded) endAction();
                if (animEnded && stateTicks >= 10) {
                    if (energy == 0) { setState((byte)8); onAction(9); } else { setState((byte)1); onAction(0); }
                    break;
                }
                // The backward push decays: 2560 (10 pixels per tick) for three events, 1024 for
                // two, 512 for two, then 0.
                if (stateTicks == 0 || stateTicks == 1 || stateTicks == 2) {
                    moveBackward(2560);
                } else if (stateTicks == 3 || stateTicks == 4) {
                    moveBackward(1024);
                } else if (stateTicks == 5 || stateTicks == 6) {
                    moveBackward(512);
                } else if (stateTicks >= 7) {
                    moveBackward(0);
                }
                break;
            default:
                break;
        }
        // Counted after the switch, so a state set during this call sees stateTicks 1 on its next
        // event, while one set by setState between events sees 0.
        stateTicks++;
    }
    // ── Health System ──────────────────────────────────────────

    /** Apply positive or negative energy. */
    public final void addEnergy(int amount) {
        // Zero changes nothing; other amounts are added and clamped to 0 through maxEnergy: energy
        // 90 with maxEnergy 100 becomes 100 after +30 and 0 after -150.
        if (amount == 0) return;
        energy += amount;
        if (energy > 0 && energy > maxEnergy) energy = maxEnergy;
        if (energy < 0) energy = 0;
    }

    public final void setTarget(int tx, int ty) {
        // Starts steering from rest: current and desired velocities are zeroed and flag 0x0080 is
        // set; a 0x0100 left from an earlier arrival stays set.
        desiredVelX = desiredVelY = velX = velY = 0;
        targetX = tx;
        targetY = ty;
        flags |= 0x80;
    }

    public void paintIfBehind(Graphics g) {
        // Counterpart of paint: draws only sprites whose flags have bit 15 set.
        if ((flags & ~0x7fff) != 0) {
            paintSprite(g, MapScene.getViewX(), MapScene.getViewY());
        }
    }

    /**
     * Unlike isNear, dist is in pixels and is squared directly.
     */
    public final boolean isWithin(int px, int py, int dist) {
        int dx = px - this.posX;
        int dy = py - this.posY;
        distSq = dx * dx + dy * dy;
        return distSq < (dist * dist);
    }

    public final boolean hasClearPathToSprite(Sprite other) {
        return hasClearPathTo(other.posX, other.posY);
    }

    public final boolean isWithinRange(Sprite other, int dist) {
        return isWithin(other.posX, other.posY, dist);
    }

    public final void setDirection(byte dir) {
        if (direction != dir) {
            direction = dir;
            // The frame row depends on direction through getDirectionOffset, so a turn restarts the
            // current action from frame 0.
            setAction(actionId, true);
        }
    }

    public final void moveForward(int amount) {
        // Sets the desired velocity along the facing in 8.8 fixed point per tick; 0 brings the
        // sprite to a stop.
        moveInDirection(direction, amount);
    }

    /** Walks a straight line to (px, py) and fails on the first solid tile crossed. */
    public final boolean hasClearPathTo(int px, int py) {
        // A zero delta becomes 1 so the divisions below never divide by zero.
        traceDx = px - posX;
        traceDy = py - posY;
        if (traceDx == 0) traceDx = 1;
        if (traceDy == 0) traceDy = 1;
        traceFixedX = fixedX;
        traceFixedY = fixedY;
        // traceSubX/traceSubY hold the offset inside the current tile in 8.8 fixed point,
        // traceCol/traceRow the tile indices.
        traceSubX = posX % MapConfig.tileSize << 8;
        traceSubY = posY % MapConfig.tileSize << 8;
        traceCol = posX / MapConfig.tileSize;
        traceRow = posY / MapConfig.tileSize;
        boolean crossed = false;
        int steps;
        // The longer axis advances one pixel (256) per step and the other by a proportional
        // fraction.
        if (Math.abs(traceDx) > Math.abs(traceDy)) {
            traceSignX = traceDx < 0 ? (byte)-1 : (byte)1;
            stepX = traceSignX << 8;
            // E.g. traceDx 20, traceDy 5 gives stepX 256, stepY (5 << 8) / 20 = 64 and 20 steps.
            stepY = (traceDy << 8) / Math.abs(traceDx);
            traceSignY = stepY < 0 ? (byte)-1 : (byte)1;
            steps = traceDx;
        } else {
            traceSignY = traceDy < 0 ? (byte)-1 : (byte)1;
            stepY = traceSignY << 8;
            stepX = (traceDx << 8) / Math.abs(traceDy);
            traceSignX = stepX < 0 ? (byte)-1 : (byte)1;
            steps = traceDy;
        }
        stepCount = Math.abs(steps);
        for (int step = 0; step < stepCount; step++) {
            traceFixedX += stepX;
            traceFixedY += stepY;
            traceSubX += stepX;
            traceSubY += stepY;
            // Leaving the tile on either side moves to the neighbouring column and wraps the
            // offset back into the tile.
            if (traceSubX > MapConfig.tileSizeFixed || traceSubX < 0) {
                traceCol += traceSignX;
                crossed = true;
                traceSubX = traceSubX < 0 ? traceSubX + MapConfig.tileSizeFixed : traceSubX - MapConfig.tileSizeFixed;
            }
            if (traceSubY > MapConfig.tileSizeFixed || traceSubY < 0) {
                traceRow += traceSignY;
                crossed = true;
                traceSubY = traceSubY < 0 ? traceSubY + MapConfig.tileSizeFixed : traceSubY - MapConfig.tileSizeFixed;
            }
            // Only a tile just entered is tested, so the starting tile never blocks, and only
            // collision value 1 stops the line; slope codes let it through.
            if (crossed) {
                if (MapScene.getTileCollision(tileLayer, traceCol, traceRow) == 1) {
                    return false;
                }
                crossed = false;
            }
        }
        return true;
    }

    /** True if (px, py) is within the given tiles and on the side this sprite faces. */
    public final boolean canSee(int px, int py, int tiles) {
        // tiles becomes squared pixels as in isNear, but here a point exactly at the limit still
        // counts.
        int limit = MapConfig.tileSize * MapConfig.tileSize * (tiles * tiles);
        int dx = px - posX;
        int dy = py - posY;
        distSq = dx * dx + dy * dy;
        if (distSq > limit) return false;
        // Facing up, right, down or left accepts the whole half-plane on that side; diagonal
        // facings accept only their quadrant, edges included.
        switch (direction) {
            case 0:
                if (dy <= 0) return true;
                break;
            case 1:
                if (dx >= 0 && dy <= 0) return true;
                break;
            case 2:
                if (dx >= 0) return true;
                break;
            case 3:
                if (dx >= 0 && dy >= 0) return true;
                break;
            case 4:
                if (dy >= 0) return true;
                break;
            case 5:
                if (dx <= 0 && dy >= 0) return true;
                break;
            case 6:
                if (dx <= 0) return true;
                break;
            case 7:
                if (dx <= 0 && dy <= 0) return true;
                break;
            default:
                break;
        }
        return false;
    }

    public final boolean canSeeSprite(Sprite other, int tiles) {
        return canSee(other.posX, other.posY, tiles);
    }

    public final void setState(byte state) {
        // stateTicks restarts on every call, even when the state does not change.
        stateTicks = 0;
        stateId = state;
        switch (stateId) {
            // Entering pursuit always reports action 2.
            case 1: onAction(2); break;
            default: break;
        }
    }

    private void computeVelocity() {
        // baseX/baseY start as the current velocity, so stepVelocity ramps toward wantX/wantY
        // unless a branch below snaps them.
        int baseX = velX;
        int baseY = velY;

        // Absolute gaps to the target, used later to pick the dominant axis.
        int dxAbs = posX - this.targetX;
        if (dxAbs < 0) dxAbs = -dxAbs;
        int dyAbs = this.posY - targetY;
        if (dyAbs < 0) dyAbs = -dyAbs;

        int wantX;
        // When the target is farther than moveSpeed, full speed moveSpeed * 256 is requested and
        // stepVelocity ramps to it. Within moveSpeed, the exact remaining distance is requested
        // and the velocity is set to it at once, so the step lands on the target without
        // overshoot. With moveSpeed 2 and 1 pixel left, velX becomes 256, exactly one pixel.
        if (posX > this.targetX) {
            if (posX - this.targetX > moveSpeed) {
                wantX = -moveSpeed * 256;
            } else {
                wantX = (this.targetX - posX) * 256;
                baseX = wantX;
            }
        } else if (posX < this.targetX) {
            if (this.targetX - posX > moveSpeed) {
                wantX = moveSpeed * 256;
            } else {
                wantX = (this.targetX - posX) * 256;
                baseX = wantX;
            }
        } else {
            // On the target's column the X velocity stops at once.
            wantX = 0;
            baseX = 0;
        }

        int wantY;
        if (posY > this.targetY) {
            if (posY - this.targetY > moveSpeed) {
                wantY = -moveSpeed * 256;
            } else {
                wantY = (this.targetY - posY) * 256;
                baseY = wantY;
            }
        } else if (posY < this.targetY) {
            if (this.targetY - posY > moveSpeed) {
                wantY = moveSpeed * 256;
            } else {
                wantY = (this.targetY - posY) * 256;
                baseY = wantY;
            }
        } else {
            wantY = 0;
            baseY = 0;
        }

        // Diagonal (non-axial) movement
        if (wantX != 0 && wantY != 0) {
            // On a diagonal each axis gets three quarters of its speed: moveSpeed 2 gives 512, which
            // becomes 384.
            if (topDown) {
                wantX = (wantX >> 2) * 3;
                wantY = (wantY >> 2) * 3;
                baseX = (baseX >> 2) * 3;
                baseY = (baseY >> 2) * 3;
            } else {
                // Smooth turn: commit to current axis before switching
                if (turnState == 1) {
                    // turnState 1 to 4 keeps the axis chosen earlier while the wanted motion on it
                    // keeps its sign; otherwise it drops to 0 and the block below picks an axis
                    // anew in this same call.
                    if (wantX > 0) {
                        setDirection((byte)2);
                        wantY = 0;
                        baseY = 0;
                    } else {
                        turnState = 0;
                    }
                } else if (turnState == 2) {
                    if (wantX < 0) {
                        setDirection((byte)6);
                        wantY = 0;
                        baseY = 0;
                    } else {
                        turnState = 0;
                    }
                } else if (turnState == 3) {
                    if (wantY > 0) {
                        setDirection((byte)4);
                        wantX = 0;
                        baseX = 0;
                    } else {
                        turnState = 0;
                    }
                } else if (turnState == 4) {
                    if (wantY < 0) {
                        setDirection((byte)0);
                        wantX = 0;
                        baseX = 0;
                    } else {
                        turnState = 0;
                    }
                }
                // Not committed — pick dominant axis
                if (turnState == 0 || turnState == 5) {
                    // The larger gap wins and ties go vertical; turnState 5 flips the choice once,
                    // so dxAbs 30, dyAbs 10 moves horizontally normally and vertically after a
                    // block.
                    boolean horizontal = dxAbs > dyAbs;
                    if (turnState == 5) {
                        horizontal = !horizontal;
                        turnState = 0;
                    }
                    if (horizontal) {
                        wantY = 0;
                        baseY = 0;
                        if (wantX < 0) {
                            setDirection((byte)6);
                            turnState = 2;
                        } else if (wantX > 0) {
                            setDirection((byte)2);
                            turnState = 1;
                        }
                    } else {
                        wantX = 0;
                        baseX = 0;
                        if (wantY < 0) {
                            setDirection((byte)0);
                            turnState = 4;
                        } else if (wantY > 0) {
                            setDirection((byte)4);
                            turnState = 3;
                        }
                    }
                }
            }
        }

        // desired gets the full wish, while the current velocity is the kept, snapped or scaled
        // value from above.
        desiredVelX = wantX;
        desiredVelY = wantY;
        velX = baseX;
        velY = baseY;

        // Arrival check
        if (posX == this.targetX && posY == this.targetY) {
            // Arrival sets flag 0x0100, stops steering and frees the axis lock; the equal-position
            // branches above already zeroed both velocities.
            flags |= 0x100;
            flags &= ~0x80;
            turnState = 0;
            return;
        }

        // Face target
        if (topDown) {
            // topDown faces the target in eight directions; otherwise facing follows the one axis
            // left non-zero in wantX/wantY.
            turnToward(this.targetX, this.targetY);
        } else {
            if (wantX < 0) setDirection((byte)6);
            else if (wantX > 0) setDirection((byte)2);
            if (wantY < 0) setDirection((byte)0);
            else if (wantY > 0) setDirection((byte)4);
        }
    }

    private void moveInDirection(byte dir, int speed) {
        int dirY;
        int dirX;
        // Diagonals use three quarters of speed per axis: speed 768 gives (768 >> 2) * 3 = 576.
        final short diag3d = (short)((speed >> 2) * 3); // diagonal component, about 3/4 of speed

        switch (dir) {
            case 0: // up
                dirX = 0;
                dirY = -speed;
                break;
            case 1: // up-right
                dirX = diag3d;
                dirY = -diag3d;
                break;
            case 2: // right
                dirX = speed;
                dirY = 0;
                break;
            case 3: // down-right
                dirX = diag3d;
                dirY = diag3d;
                break;
            case 4: // down
                dirX = 0;
                dirY = speed;
                break;
            case 5: // down-left
                dirX = -diag3d;
                dirY = diag3d;
                break;
            case 6: // left
                dirX = -speed;
                dirY = 0;
                break;
            case 7: // up-left
                dirX = -diag3d;
                dirY = -diag3d;
                break;
            default:
                // A value outside 0 to 7 leaves the desired velocity unchanged.
                return;
        }
        setDesiredVelocity(dirX, dirY);
    }

    private static int tileAt(int layer, int px, int py) {
        int tx = px / MapConfig.tileSize;
        int ty = py / MapConfig.tileSize;
        return MapScene.getTileCollision(layer, tx, ty);
    }

    /**
     * Returns how far the hitbox may move up to maxDist in dir before a solid or
     * sloped tile stops it; records a slide direction in slideDir when one is found.
     */
    private int probeTileCollision(byte dir, int maxDist) {
        // -1 allows no movement.
        if (dir == -1) return 0;
        // Each probe starts with no slide, so slideDir and slideDist describe only the most recent
        // probe.
        this.slideDir = -1;
        slideDist = 0;
        int result = 0;
        switch (dir) {
        // up — scan from top edge upward to destY, find first solid row
        case 0: {
            // The top hitbox edge leads; corner A (left) and corner B (right) are tested
            // separately, remA/remB being their offsets inside their columns.
            int left = posX + hitLeft;
            int right = posX + hitRight;
            int top = posY + hitTop;
            int colA = left / MapConfig.tileSize;
            int colB = right / MapConfig.tileSize;
            int remA = left - colA * MapConfig.tileSize;
            int remB = right - colB * MapConfig.tileSize;
            int row = top / MapConfig.tileSize;
            // edge starts at the bottom boundary of the row holding the top edge and climbs one
            // row per loop step.
            int edge = (row + 1) * MapConfig.tileSize;
            int destY = top - maxDist;
            int endRow = destY / MapConfig.tileSize;
            // A destination above the map allows no movement, not a partial one.
            if (destY < 0) return 0;
            int cellA = MapScene.getTileCollision(tileLayer, colA, row);
            int cellB = MapScene.getTileCollision(tileLayer, colB, row);
            result = maxDist;
            // A solid tile at corner A in the current row stops all movement.
            if (cellA == 1) return 0;
            if (cellA == 2) {
                // The expression equals edge - remA: with tileSize 16, left 35 (remA 3) and top 40
                // (row 2, edge 48) the limit is 45, top is already at or above it, so the probe
                // returns 0 with an up-right slide.
                int limit = edge - (MapConfig.tileSize - (MapConfig.tileSize - remA));
                if (top <= limit) { slideDir = 1; return 0; }
                if (destY <= limit) return top - limit;
            }
            if (cellB == 1) return 0;
            if (cellB == 4) {
                int limit = edge - (MapConfig.tileSize - remB);
                if (top <= limit) { slideDir = 7; return 0; }
                if (destY <= limit) return top - limit;
            }
            // Rows beyond the current one are walked up to the destination row, corner A then
            // corner B.
            if (row != endRow) {
                int r = row;
                while (--r >= endRow) {
                    int cellMidA = MapScene.getTileCollision(tileLayer, colA, r);
                    int cellMidB = MapScene.getTileCollision(tileLayer, colB, r);
                    edge -= MapConfig.tileSize;
                    if (cellMidA == 1) {
                        // The top edge may reach edge, the first pixel below the solid row: top 40
                        // with row 1 solid (tileSize 16) gives 40 - 32 = 8.
                        result = top - edge;
                        if (result == 0 && cellMidB != 1) {
                            // Touching with only corner A blocked slides right by the distance to
                            // the next column boundary, e.g. left 35 gives 48 - 35 = 13, or
                            // without limit if that column is solid too.
                            slideDir = 2;
                            slideDist = MapScene.getTileCollision(tileLayer, colA + 1, r) != 1
                                    ? (colA + 1) * MapConfig.tileSize - left : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidA == 2) {
                        // slope equals remA; at 0 this slope tile blocks like a solid one.
                        int slope = MapConfig.tileSize - (MapConfig.tileSize - remA);
                        if (slope == 0) {
                            result = top - edge;
                            if (result == 0) slideDir = 1;
                            break;
                        }
                        int limit = edge - slope;
                        if (destY <= limit) return top - limit;
                    }
                    if (cellMidB == 1) {
                        result = top - edge;
                        if (result == 0 && cellMidA != 1) {
                            slideDir = 6;
                            slideDist = MapScene.getTileCollision(tileLayer, colB - 1, r) != 1
                                    ? right - (colB - 1 + 1) * MapConfig.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidB == 4) {
                        int slope = MapConfig.tileSize - remB;
                        if (slope == 0) {
                            result = top - edge;
                            if (result == 0) slideDir = 7;
                            break;
                        }
                        int limit = edge - slope;
                        if (destY <= limit) return top - limit;
                    }
                }
            }
            break;
        }
        // up-right — check the corner tile ahead
        case 1: {
            // Diagonal probes test only the destination corner tile and, if it is solid, its two
            // neighbours: a solid one in the current row limits to the column gap, one in the
            // current column returns the row gap, and with neither the full maxDist stands.
            int right = posX + hitRight;
            int top = posY + hitTop;
            int col = right / MapConfig.tileSize;
            int row = top / MapConfig.tileSize;
            int endCol = (right + maxDist) / MapConfig.tileSize;
            int endRow = (top - maxDist) / MapConfig.tileSize;
            int gapX = endCol * MapConfig.tileSize;
            int gapY = (endRow + 1) * MapConfig.tileSize;
            result = maxDist;
            if (MapScene.getTileCollision(tileLayer, endCol, endRow) == 1) {
                if (MapScene.getTileCollision(tileLayer, endCol, row) == 1) result = gapX - right - 1;
                if (MapScene.getTileCollision(tileLayer, col, endRow) == 1) return top - gapY;
            }
            break;
        }
        // right — scan from right edge rightward to destX, find first solid column
        case 2: {
            // Right probe: the right hitbox edge leads, with corner A at the top and B at the
            // bottom; edge starts at the left boundary of the current column and moves right.
            int top = posY + hitTop;
            int bottom = posY + hitBottom;
            int right = posX + hitRight;
            int rowA = top / MapConfig.tileSize;
            int rowB = bottom / MapConfig.tileSize;
            int remA = top - rowA * MapConfig.tileSize;
            int remB = bottom - rowB * MapConfig.tileSize;
            int col = right / MapConfig.tileSize;
            int edge = col * MapConfig.tileSize;
            int destX = right + maxDist;
            int endCol = destX / MapConfig.tileSize;
            // A destination column past the map width allows no movement.
            if (endCol >= MapScene.mapWidth) return 0;
            int cellA = MapScene.getTileCollision(tileLayer, col, rowA);
            int cellB = MapScene.getTileCollision(tileLayer, col, rowB);
            result = maxDist;
            if (cellA == 1) return 0;
            if (cellA == 4) {
                int limit = edge + (MapConfig.tileSize - (MapConfig.tileSize - remA));
                if (right >= limit) { slideDir = 3; return 0; }
                if (destX >= limit) return limit - right;
            }
            if (cellB == 1) return 0;
            if (cellB == 3) {
                // Limit is edge + tileSize - remB - 1: tileSize 16, bottom 45 (remB 13) and edge
                // 32 give 34.
                int limit = edge + (MapConfig.tileSize - remB - 1);
                if (right >= limit) { slideDir = 1; return 0; }
                if (destX >= limit) return limit - right;
            }
            if (col != endCol) {
                int c = col;
                while (++c <= endCol) {
                    int cellMidA = MapScene.getTileCollision(tileLayer, c, rowA);
                    int cellMidB = MapScene.getTileCollision(tileLayer, c, rowB);
                    edge += MapConfig.tileSize;
                    if (cellMidA == 1) {
                        // Right and down stop one pixel short of the solid tile: right 30 with
                        // column 2 solid (tileSize 16) gives 32 - 30 - 1 = 1, ending on pixel 31.
                        result = edge - right - 1;
                        if (result == 0 && cellMidB != 1) {
                            slideDir = 4;
                            // Only corner A blocked slides the sprite down by the distance from
                            // the top edge to the next row boundary, without limit if the tile
                            // below is solid as well.
                            slideDist = MapScene.getTileCollision(tileLayer, c, rowA + 1) != 1
                                    ? (rowA + 1) * MapConfig.tileSize - top : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidA == 4) {
                        int slope = MapConfig.tileSize - (MapConfig.tileSize - remA);
                        if (slope == 0) {
                            result = edge - right - 1;
                            if (result == 0) slideDir = 3;
                            break;
                        }
                        int limit = edge + slope;
                        if (destX >= limit) return limit - right;
                    }
                    if (cellMidB == 1) {
                        result = edge - right - 1;
                        if (result == 0 && cellMidA != 1) {
                            slideDir = 0;
                            slideDist = MapScene.getTileCollision(tileLayer, c, rowB - 1) != 1
                                    ? bottom - (rowB - 1 + 1) * MapConfig.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidB == 3) {
                        int slope = MapConfig.tileSize - remB - 1;
                        if (slope == 0) {
                            result = edge - right - 1;
                            if (result == 0) slideDir = 1;
                            break;
                        }
                        int limit = edge + slope;
                        if (destX >= limit) return limit - right;
                    }
                }
            }
            break;
        }
        // down-right — check the corner tile ahead
        case 3: {
            // Same corner test as up-right, turned to right and down; both gaps stop one pixel
            // short as in the right and down probes.
            int right = posX + hitRight;
            int bottom = posY + hitBottom;
            int col = right / MapConfig.tileSize;
            int row = bottom / MapConfig.tileSize;
            int endCol = (right + maxDist) / MapConfig.tileSize;
            int endRow = (bottom + maxDist) / MapConfig.tileSize;
            int gapX = endCol * MapConfig.tileSize;
            int gapY = endRow * MapConfig.tileSize;
            result = maxDist;
            if (MapScene.getTileCollision(tileLayer, endCol, endRow) == 1) {
                if (MapScene.getTileCollision(tileLayer, endCol, row) == 1) result = gapX - right - 1;
                if (MapScene.getTileCollision(tileLayer, col, endRow) == 1) return gapY - bottom - 1;
            }
            break;
        }
        // down — scan from bottom edge downward to destY, find first solid row
        case 4: {
            // Down probe mirrors the up probe with the bottom edge leading; edge starts at the top
            // boundary of the current row.
            int left = posX + hitLeft;
            int right = posX + hitRight;
            int bottom = posY + hitBottom;
            int colA = left / MapConfig.tileSize;
            int colB = right / MapConfig.tileSize;
            int remA = left - colA * MapConfig.tileSize;
            int remB = right - colB * MapConfig.tileSize;
            int row = bottom / MapConfig.tileSize;
            int edge = row * MapConfig.tileSize;
            int destY = bottom + maxDist;
            int endRow = destY / MapConfig.tileSize;
            // A destination row past the map height allows no movement.
            if (endRow >= MapScene.mapHeight) return 0;
            int cellA = MapScene.getTileCollision(tileLayer, colA, row);
            int cellB = MapScene.getTileCollision(tileLayer, colB, row);
            result = maxDist;
            if (cellA == 1) return 0;
            if (cellA == 5) {
                int limit = edge + (MapConfig.tileSize - (MapConfig.tileSize - remA));
                if (bottom >= limit) { slideDir = 3; return 0; }
                if (destY >= limit) return limit - bottom;
            }
            if (cellB == 1) return 0;
            if (cellB == 3) {
                int limit = edge + (MapConfig.tileSize - remB - 1);
                if (bottom >= limit) { slideDir = 5; return 0; }
                if (destY >= limit) return limit - bottom;
            }
            if (row != endRow) {
                int r = row;
                while (++r <= endRow) {
                    int cellMidA = MapScene.getTileCollision(tileLayer, colA, r);
                    int cellMidB = MapScene.getTileCollision(tileLayer, colB, r);
                    edge += MapConfig.tileSize;
                    if (cellMidA == 1) {
                        // E.g. bottom 45 with row 3 solid (tileSize 16) gives 48 - 45 - 1 = 2.
                        result = edge - bottom - 1;
                        if (result == 0 && cellMidB != 1) {
                            slideDir = 2;
                            slideDist = MapScene.getTileCollision(tileLayer, colA + 1, r) != 1
                                    ? (colA + 1) * MapConfig.tileSize - left : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidA == 5) {
                        int slope = MapConfig.tileSize - (MapConfig.tileSize - remA);
                        if (slope == 0) {
                            result = edge - bottom - 1;
                            if (result == 0) slideDir = 3;
                            break;
                        }
                        int limit = edge + slope;
                        if (destY >= limit) return limit - bottom;
                    }
                    if (cellMidB == 1) {
                        result = edge - bottom - 1;
                        if (result == 0 && cellMidA != 1) {
                            slideDir = 6;
                            slideDist = MapScene.getTileCollision(tileLayer, colB - 1, r) != 1
                                    ? right - (colB - 1 + 1) * MapConfig.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidB == 3) {
                        int slope = MapConfig.tileSize - remB - 1;
                        if (slope == 0) {
                            result = edge - bottom - 1;
                            if (result == 0) slideDir = 5;
                            break;
                        }
                        int limit = edge + slope;
                        if (destY >= limit) return limit - bottom;
                    }
                }
            }
            break;
        }
        // down-left — check the corner tile ahead
        case 5: {
            // Down-left corner test: the X gap runs from the left edge to the right boundary of
            // the destination column.
            int left = posX + hitLeft;
            int bottom = posY + hitBottom;
            int col = left / MapConfig.tileSize;
            int row = bottom / MapConfig.tileSize;
            int endCol = (left - maxDist) / MapConfig.tileSize;
            int endRow = (bottom + maxDist) / MapConfig.tileSize;
            int gapX = (endCol + 1) * MapConfig.tileSize;
            int gapY = endRow * MapConfig.tileSize;
            result = maxDist;
            if (MapScene.getTileCollision(tileLayer, endCol, endRow) == 1) {
                if (MapScene.getTileCollision(tileLayer, endCol, row) == 1) result = left - gapX;
                if (MapScene.getTileCollision(tileLayer, col, endRow) == 1) return gapY - bottom - 1;
            }
            break;
        }
        // left — scan from left edge leftward to destX, find first solid column
        case 6: {
            // Left probe mirrors the right probe with the left edge leading; edge starts at the
            // right boundary of the current column.
            int top = posY + hitTop;
            int bottom = posY + hitBottom;
            int left = posX + hitLeft;
            int rowA = top / MapConfig.tileSize;
            int rowB = bottom / MapConfig.tileSize;
            int remA = top - rowA * MapConfig.tileSize;
            int remB = bottom - rowB * MapConfig.tileSize;
            int col = left / MapConfig.tileSize;
            int edge = (col + 1) * MapConfig.tileSize;
            int destX = left - maxDist;
            int endCol = destX / MapConfig.tileSize;
            // A destination left of the map allows no movement.
            if (destX < 0) return 0;
            int cellA = MapScene.getTileCollision(tileLayer, col, rowA);
            int cellB = MapScene.getTileCollision(tileLayer, col, rowB);
            result = maxDist;
            if (cellA == 1) return 0;
            if (cellA == 2) {
                int limit = edge - (MapConfig.tileSize - (MapConfig.tileSize - remA));
                if (left <= limit) { slideDir = 5; return 0; }
                if (destX <= limit) return left - limit;
            }
            if (cellB == 1) return 0;
            if (cellB == 5) {
                int limit = edge - (MapConfig.tileSize - remB);
                if (left <= limit) { slideDir = 7; return 0; }
                if (destX <= limit) return left - limit;
            }
            if (col != endCol) {
                int c = col;
                while (--c >= endCol) {
                    int cellMidA = MapScene.getTileCollision(tileLayer, c, rowA);
                    int cellMidB = MapScene.getTileCollision(tileLayer, c, rowB);
                    edge -= MapConfig.tileSize;
                    if (cellMidA == 1) {
                        // The left edge may reach edge, the first pixel right of the solid column.
                        result = left - edge;
                        if (result == 0 && cellMidB != 1) {
                            slideDir = 4;
                            slideDist = MapScene.getTileCollision(tileLayer, c, rowA + 1) != 1
                                    ? (rowA + 1) * MapConfig.tileSize - top : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidA == 2) {
                        int slope = MapConfig.tileSize - (MapConfig.tileSize - remA);
                        if (slope == 0) {
                            result = left - edge;
                            if (result == 0) slideDir = 5;
                            break;
                        }
                        int limit = edge - slope;
                        if (destX <= limit) return left - limit;
                    }
                    if (cellMidB == 1) {
                        result = left - edge;
                        if (result == 0 && cellMidA != 1) {
                            slideDir = 0;
                            slideDist = MapScene.getTileCollision(tileLayer, c, rowB - 1) != 1
                                    ? bottom - (rowB - 1 + 1) * MapConfig.tileSize + 1 : Integer.MAX_VALUE;
                        }
                        break;
                    }
                    if (cellMidB == 5) {
                        int slope = MapConfig.tileSize - remB;
                        if (slope == 0) {
                            result = left - edge;
                            if (result == 0) slideDir = 7;
                            break;
                        }
                        int limit = edge - slope;
                        if (destX <= limit) return left - limit;
                    }
                }
            }
            break;
        }
        // up-left — check the corner tile ahead
        case 7: {
            // Up-left corner test; both gaps run to the near boundary of the destination tile with
            // no one-pixel margin.
            int left = posX + hitLeft;
            int top = posY + hitTop;
            int col = left / MapConfig.tileSize;
            int row = top / MapConfig.tileSize;
            int endCol = (left - maxDist) / MapConfig.tileSize;
            int endRow = (top - maxDist) / MapConfig.tileSize;
            int gapX = (endCol + 1) * MapConfig.tileSize;
            int gapY = (endRow + 1) * MapConfig.tileSize;
            result = maxDist;
            if (MapScene.getTileCollision(tileLayer, endCol, endRow) == 1) {
                if (MapScene.getTileCollision(tileLayer, endCol, row) == 1) result = left - gapX;
                if (MapScene.getTileCollision(tileLayer, col, endRow) == 1) return top - gapY;
            }
            break;
        }
        default:
            break;
        }
        // maxDist unless a block or loop step above lowered it.
        return result;
    }

    /**
     * computeVelocity overwrites these each tick while flag 0x0080 is set.
     */
    private void setDesiredVelocity(int dx, int dy) {
        desiredVelY = dy;
        desiredVelX = dx;
    }

    private void stepVelocity() {
        // Axis X interpolate toward desired
        if (velX > desiredVelX) {
            // Each axis moves by at most accelX/accelY per tick and is clamped so it never passes
            // the desired value: velX 0 toward 512 becomes 512 in one step.
            velX -= accelX;
            if (velX < desiredVelX) velX = desiredVelX;
        } else if (velX < desiredVelX) {
            velX += accelX;
            if (velX > desiredVelX) velX = desiredVelX;
        }
        // Axis Y interpolate toward desired
        if (velY > desiredVelY) {
            velY -= accelY;
            if (velY < desiredVelY) velY = desiredVelY;
        } else if (velY < desiredVelY) {
            velY += accelY;
            if (velY > desiredVelY) velY = desiredVelY;
        }
    }

    /** Internal: paint self sprite at given screen coordinates. */
    private void paintSprite(Graphics g, int ox, int oy) {
        // Nothing is drawn without an animation; screen coordinates are the position minus the
        // view origin.
        if (animation == null) return;
        int drawX = posX - ox;
        int drawY = posY - oy;
        // The shadow is drawn first so the frame covers it.
        if (hasShadow) paintShadow(g, drawX, drawY);
        animation.paint(g, frameIndex, drawX, drawY, facingLeft, false);
    }

    /** Draws the shadow: the overlay image, or a skewed silhouette of the current frame. */
    private void paintShadow(Graphics g, int wx, int wy) {
        // An overlay image is centred on the position and takes precedence over the silhouette.
        if (shadowImage != null) {
            int width = shadowImage.getWidth();
            int height = shadowImage.getHeight();
            int left = wx - (width >> 1);
            int top = wy - (height >> 1);
            g.setClip(left, top, width, height);
            g.drawImage(shadowImage, left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The silhouette buffers are static, created on first use and then shared by all sprites.
        if (bufferImage == null) createBuffers();
        // The 32 by 48 buffer is filled with magenta, the key colour the loop below turns
        // transparent.
        bufferGraphics.setColor(0xFF00FF);
        bufferGraphics.setClip(0, 0, 32, 48);
        bufferGraphics.fillRect(0, 0, 32, 48);
        // The frame is drawn anchored at (16, 48), the bottom centre of the buffer.
        animation.paint(bufferGraphics, frameIndex, 16, 48, facingLeft, false);
        // Reads the buffer back as 32-pixel rows of ARGB values.
        bufferImage.getRGB(bufferPixels, 0, 32, 0, 0, 32, 48);
        // Each pixel becomes 0, fully transparent, or shadowColor, whose 0xFF alpha makes it
        // opaque.
        for (int i = 0; i < bufferPixels.length; i++) {
            int p = bufferPixels[i];
            // magenta background (green<=8, red>=248, blue>=248) → transparent
            bufferPixels[i] = ((p & 0xFF00) >> 8 <= 8 && (p & 0xFF0000) >> 16 >= 0xF8 && (p & 0xFF) >= 0xF8)
                    ? 0 : shadowColor;
        }
        // drawBuffer carries over between calls, so it is cleared before the new shadow is
        // written.
        for (int i = 0; i < drawBuffer.length; i++) drawBuffer[i] = 0;
        // Every second row, shifted one pixel further right per row
        int ofs = 0;
        // Rows are halved and sheared: source row 2y goes to row y, so y 23 takes source row 46
        // unshifted and each row above moves one more pixel right, up to 22 at y 1; row 0 stays
        // empty.
        for (int y = 23; y > 0; y--) {
            int base = y << 1; // y * 2
            for (int x = 0; x < 56; x++) {
                // Only x below 32 is copied, so the largest index in a row is 31 + 22 = 53, inside
                // the 56-pixel width.
                int src = base * 32 + x;
                int dst = y * 56 + x;
                if (x < 32) drawBuffer[dst + ofs] = bufferPixels[src];
            }
            ofs += 1;
        }
        // The clip is opened to the whole screen before drawRGB with alpha processing on.
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        // The 56 by 24 block starts 15 pixels left of and 25 pixels above the position.
        g.drawRGB(drawBuffer, 0, 56, wx - 16 + 1, wy - 24 - 1,
                  56, 24, true);
    }

    private byte getDirectionOffset(byte dir) {
        byte offset = 0;
        // facingLeft is reset on each call and set from the mirror bit, so every offset lookup
        // also updates the facing used for painting and hitboxes.
        facingLeft = false;
        switch (dir) {
            // directionOffsets[n] holds the action offset in bits 0-1 and the mirror flag in bit 2
            case 0: case 1: case 7:
                // Up-left and up-right share the up entry; the down diagonals share the down
                // entry.
                offset = (byte)(animation.directionOffsets[0] & 3);
                facingLeft = (animation.directionOffsets[0] & 4) != 0;
                break;
            case 2:
                offset = (byte)(animation.directionOffsets[1] & 3);
                facingLeft = (animation.directionOffsets[1] & 4) != 0;
                break;
            case 3: case 4: case 5:
                offset = (byte)(animation.directionOffsets[2] & 3);
                facingLeft = (animation.directionOffsets[2] & 4) != 0;
                break;
            case 6:
                offset = (byte)(animation.directionOffsets[3] & 3);
                facingLeft = (animation.directionOffsets[3] & 4) != 0;
                break;
            // Out-of-range directions give offset 0 and no mirroring.
            default:
                break;
        }
        return offset;
    }

    public static void createBuffers() {
        // One set for all sprites: a 32 by 48 image to render frames into, its pixel copy, and a
        // 56 by 24 output for the sheared shadow.
        bufferImage = Image.createImage(32, 48);
        bufferGraphics = bufferImage.getGraphics();
        bufferPixels = new int[32 * 48];
        drawBuffer = new int[56 * 24];
    }

    private void loadFrame() {
        // The row is actionId plus the direction offset, so a turn can change the row while the
        // action stays the same.
        int actionIndex = actionId + getDirectionOffset(direction);
        if (actionIndex >= animation.actionData.length) {
            System.out.println("Error:Animation Action total length is little than needed");
        }
        byte[] frameData = animation.actionData[actionIndex];
        if (frameData.length == 0) {
            System.out.println("Error:m_actionData[id] length is 0 ,check the Animation File,one Action is null");
        }
        // Each frame is a byte pair, frame number then duration, so frame n sits at 2n and 2n + 1.
        frameIndex = frameData[(animFrame << 1)];
        // Bytes are signed, so 256 is added to read frame numbers 128 to 255.
        if (frameIndex < 0) frameIndex = frameIndex + 256;
        frameDuration = frameData[(animFrame << 1) + 1];
        // Hitboxes follow every frame load, mirrored by the facing just computed.
        computeHitboxes();
    }

    private void computeHitboxes() {
        if (frameIndex < 0 || animation.boxes == null) return;
        // Each frame owns eight entries: box A as left, top, right, bottom at base to base + 3,
        // box B at base + 4 to base + 7.
        int base = frameIndex << 3 ;
        animBoxA[1] = animation.boxes[base + 1];
        animBoxA[3] = animation.boxes[base + 3];
        animBoxB[1] = animation.boxes[base + 1 + 4];
        animBoxB[3] = animation.boxes[base + 3 + 4];
        // Mirrored boxes swap and negate left and right: left -5, right 9 becomes left -9, right
        // 5; top and bottom are copied unchanged.
        if (facingLeft) {
            animBoxA[0] = (byte) -animation.boxes[base + 2];
            animBoxA[2] = (byte) -animation.boxes[base + 0];
            animBoxB[0] = (byte) -animation.boxes[base + 2 + 4];
            animBoxB[2] = (byte) -animation.boxes[base + 0 + 4];
        } else {
            animBoxA[0] = animation.boxes[base + 0];
            animBoxA[2] = animation.boxes[base + 2];
            animBoxB[0] = animation.boxes[base + 0 + 4];
            animBoxB[2] = animation.boxes[base + 2 + 4];
        }
    }

    public final void updateVisibility() {
        // Attached sprites with bit 15 of flags set are always visible; the others only if
        // enqueueDraw returns something other than -1.
        if (attached) {
            visible = false;
            if ((flags & ~0x7fff) != 0) {
                visible = true;
            } else {
                // Depth key: screen y of the hitbox bottom plus offsetY, narrowed to short for
                // enqueueDraw.
                int screenY = posY - MapScene.getViewY() + offsetY + hitBottom;
                // depthFlag is 1, or 17 when flag 0x0010 is set.
                byte depthFlag = (byte)(1 | ((flags & 0x10) == 0 ? 0 : 16));
                int result = MapScene.enqueueDraw(slotIndex, (byte)-1, (short) screenY, -1, depthFlag);
                if (result != -1) visible = true;
            }
        } else {
            int drawX = posX - MapScene.getViewX();
            int drawY = posY - MapScene.getViewY();
            short[] b = getBounds();
            // b is [left, top, right, bottom].
            int left = b[0];
            int top = b[1];
            int right = b[2];
            int bottom = b[3];
            // When mirrored, the box is flipped around the position: left becomes -right and right
            // becomes -left.
            if (facingLeft) {
                left = -b[2];
                right = -b[0];
            }
            // The sprite is visible when the box overlaps the area from (clipX, clipY) to
            // (viewWidth, viewHeight) in screen coordinates, edges included.
            visible = drawX + right >= MapScene.clipX && drawX + left <= MapConfig.viewWidth
                   && drawY + bottom >= MapScene.clipY && drawY + top <= MapConfig.viewHeight;
        }
    }

    public void reset() {

        // Puts the sprite back to inactive defaults; position, facingLeft, slide state, the saved
        // target and the static shadowColor keep their values.
        active = false;
        attached = false;
        visible = false;

        stateMotion.stop();
        moveMotion.stop();
        flags = 0;
        dataGroup = -1;
        dataEntry = -1;
        stateId = 0;
        monsterRow = 0;
        // Written directly, bypassing setDirection, so no action restart happens here.
        direction = 4;
        linkedSprite = null;
        effect = null;

        // Default steering speed of 2 pixels per tick.
        moveSpeed = 2;
        desiredVelY = 0;
        desiredVelX = 0;
        velX = 0;
        velY = 0;
        targetX = 0;
        targetY = 0;

        energy = 0;
        maxEnergy = 0;

        blockedMask = 0;
        offsetY = 0;
        slotIndex = 0;
        tileLayer = 0;

        animId = 0;
        animation = null;
        actionId = 0;
        animEnded = false;
        animFrame = 0;
        animTick = 0;
        
        resetHitbox();
        boundsBox[0] = 0;
        boundsBox[1] = 0;
        boundsBox[2] = 0;
        boundsBox[3] = 0;
        turnState = 0;
        wanderState = 0;
        wanderTimer = 0;
        wanderSide = 0;
        stateTicks = 0;
        cooldown = 0;
        hitFlag = 0;
        accelY = 5120;
        accelX = 5120;
        shadowImage = null;
        hasShadow = false;

        // Default AI ranges: detection within seven tiles, attack within a Manhattan distance of
        // 30 pixels, and up to 20 checks between attacks.
        detectRange = 7 * MapConfig.tileSize;
        attackRange = 30;
        cooldownTicks = 20;
    }

    public final void pickWanderTarget(int source) {
        if (source == -1) {
            // source -1 picks the axis at random, 0 horizontal, 1 vertical; any other value keeps
            // the previous axis.
            int r = ScreenTransition.randomInRange(0, 100);
            wanderSide = (byte)((r < 50) ? 0 : 1);
        } else if (source == 0 || source == 1) {
            wanderSide = (byte) source;
        }
        // The offset is pushed out of -19 to 19: -7 becomes -20, 0 and 12 become 20, -35 stays.
        int offset = ScreenTransition.randomInRange(-50, 50);
        if (offset < 0) {
            if (offset > -20) offset = -20;
        } else {
            if (offset < 20) offset = 20;
        }
        // The target is clamped 50 pixels inside the map: pixelWidth 400 with posX 380 and offset
        // 20 gives 350.
        if (wanderSide == 0) {
            targetX = posX + offset;
            if (targetX > MapScene.pixelWidth - 50) targetX = MapScene.pixelWidth - 50;
            else if (targetX < 50) targetX = 50;
            targetY = posY;
        } else {
            targetY = posY + offset;
            if (targetY > MapScene.pixelHeight - 50) targetY = MapScene.pixelHeight - 50;
            else if (targetY < 50) targetY = 50;
            targetX = posX;
        }
        flags |= 0x80;  // moving to target
        flags &= ~0x100; // not arrived yet
    }

    public final void resetHitbox() {
        // Default hitbox of 16 pixels across (-8 to 7) and 8 down (-4 to 3) around the position.
        hitLeft = -8;
        hitRight = 7;
        hitTop = -4;
        hitBottom = 3;
    }

    public final byte getDirection() {
        return direction;
    }

    public final boolean hasDirections() {
        if (animation == null) return false;
        // True when any of the four direction entries holds an offset or mirror bit.
        return animation.directionOffsets[0] != 0 || animation.directionOffsets[1] != 0
            || animation.directionOffsets[2] != 0 || animation.directionOffsets[3] != 0;
    }

    public final int getRelativeX() {
        // Screen coordinate relative to the view origin.
        return posX - MapScene.getViewX();
    }

    public final int getRelativeY() {
        return posY - MapScene.getViewY();
    }

    /** Turn by the given step and rotate the velocities with it. */
    public final void rotate(byte dir) {
        // (direction + 2 * dir) & 7 turns a quarter per step. The velocities rotate with it: dir 1
        // maps (x, y) to (-y, x), dir 2 negates both, and dir -1 maps to (y, -x). Other values
        // only change the direction.
        setDirection((byte)(direction + dir * 2 & 7));
        if (dir == 1) {
            int ty = desiredVelX;
            desiredVelX = -desiredVelY;
            desiredVelY = ty;
            int spd = velX;
            velX = -velY;
            velY = spd;
        } else if (dir == 2) {
            desiredVelX = -desiredVelX;
            desiredVelY = -desiredVelY;
            velX = -velX;
            velY = -velY;
        } else if (dir == -1) {
            int ty = desiredVelX;
            desiredVelX = desiredVelY;
            desiredVelY = -ty;
            int spd = velX;
            velX = velY;
            velY = -spd;
        }
    }

    public final void moveBackward(int amount) {
        // (direction + 4) & 7 is the opposite facing: facing 6 pushes toward 2.
        moveInDirection((byte)(direction + 4 & 7), amount);
    }

    public final void setWander(int detectRange, int attackRange, int cooldownTicks) {
        // Both ranges are in pixels: onStateEvent turns detectRange into tiles and compares
        // attackRange with the Manhattan distance to the player.
        this.detectRange = detectRange;
        this.attackRange = attackRange;
        this.cooldownTicks = cooldownTicks;
        // Raised to at least 2 so randomInRange(2, cooldownTicks) never gets an upper bound below
        // its lower one; a first cooldown is drawn at once.
        if (this.cooldownTicks < 2) this.cooldownTicks = 2;
        cooldown = ScreenTransition.randomInRange(2, this.cooldownTicks);
    }

    public final void saveTarget() {
        // moveMotion.isActive marks a stored target, so a second save before restoreTarget keeps
        // the first one.
        if (!moveMotion.isActive) {
            moveMotion.isActive = true;
            savedTargetX = targetX;
            savedTargetY = targetY;
        }
    }

    public final void restoreTarget() {
        // Restores only when a target is stored, then clears the marker.
        if (moveMotion.isActive) {
            moveMotion.isActive = false;
            targetX = savedTargetX;
            targetY = savedTargetY;
        }
    }

    public final int nextFrame() {
        // Frozen sprites keep their frame.
        if (isFrozen()) return frameIndex;
        if (animTick >= 0) animTick++;
        // With frameDuration 3 the frame advances on the third call after it loaded, when animTick
        // reaches 3.
        if (animTick < frameDuration) return frameIndex;
        animFrame++;
        // Past the last frame the action loops to frame 0; animEnded stays set until setAction
        // starts an action again.
        if (animFrame >= animation.actionFrameCounts[actionId + getDirectionOffset(direction)]) {
            animFrame = 0;
            animEnded = true;
        }
        animTick = 0;
        loadFrame();

        return frameIndex;
    }
    
    public final void endAction() {
        // Jumps to the action's last frame with a fresh tick count; animEnded is left as it is.
        int len = animation.actionFrameCounts[actionId + getDirectionOffset(direction)];
        animFrame = len - 1;
        animTick = 0;

        loadFrame();
    }

    public final short[] getBounds() {
        // With a shadow, this sprite's boundsBox is filled and returned, so its contents change on
        // the next call; without one the animation's own array is returned.
        if (animation != null){
        short[] animB = animation.getBounds(frameIndex);
        if (shadowImage != null) {
            // An overlay image widens the box to at least half its size on each side: a 20 by 10
            // image gives at least -10, -5, 10, 5.
            boundsBox[0] = (short) Math.min(animB[0], -(shadowImage.getWidth() >> 1));
            boundsBox[1] = (short) Math.min(animB[1], -(shadowImage.getHeight() >> 1));
            boundsBox[2] = (short) Math.max(animB[2],  (shadowImage.getWidth() >> 1));
            boundsBox[3] = (short) Math.max(animB[3],  (shadowImage.getHeight() >> 1));
        } else if (hasShadow) {
            if (facingLeft) {
                boundsBox[0] = (short) Math.min(animB[0], -41);
                boundsBox[2] = animB[2];
            } else {
                boundsBox[0] = animB[0];
                // The silhouette reaches 41 pixels right of the position (see paintShadow),
                // so the right bound is widened to at least 41.
                boundsBox[2] = (short) Math.max(animB[2], 41);
            }
            boundsBox[1] = animB[1];
            boundsBox[3] = animB[3];
        } else {
            return animB;
        }
    }
        // With no animation the last stored bounds come back, all zero after reset.
        return boundsBox;
    }

    public final void updateWanderState() {
        // Wander cycle: pick a target on a random axis and walk, switch axis when a tile blocks,
        // pause on arrival, repeat.
        if (wanderState == 0) {
            // Pick first wander target
            pickWanderTarget(-1);
            wanderState = 1;
            onAction(1);
        } else if (wanderState == 1) {
            // 16384 is flag 0x4000, a tile block this tick, so a new target is picked on the other
            // axis.
            if ((flags & 16384) != 0) {
                pickWanderTarget(1 - wanderSide);
            }
            // 256 is flag 0x0100, set by computeVelocity on arrival.
            if ((flags & 256) != 0) {
                wanderState = 2;
                // Pause of randomInRange(0, 20) calls before the next target.
                wanderTimer = (byte)ScreenTransition.randomInRange(0, 20);
                onAction(0);
            }
        } else if (wanderState == 2) {
            if (wanderTimer > 0) {
                wanderTimer--;
            } else {
                wanderState = 0;
            }
        }
    }

}
