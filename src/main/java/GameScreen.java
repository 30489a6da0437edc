/*
 * Runs a mobile action RPG as a frame-driven state machine: update() compares nextState with
 * gameState, calls unloadState for the old state and loadState for the new one, then runs that
 * frame's logic, while render() draws the same state. The states used here are 0 (splash), 1
 * (loading), 2 (title menu), 7 (game loading), 8 (play), 9 (game over) and 10 (epilogue). The
 * character's level, stats, inventory, equipment, skill slots, sound and HUD all live in public
 * static fields that the methods read and write directly, and recalculateStats rebuilds the
 * derived combat values from them. In play, action() turns keys into player action ids,
 * attackNearest and hitEnemy resolve hits through calcPlayerDamage, and doEnemyAttack with
 * takeDamage handles hits on the player. saveGame and loadSaveGame write and read one record in a
 * fixed field order, and saveOptions with loadOptions do the same for a second record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Only one instance is expected. The constructor stores itself in instance, and loadSound
 * registers that reference as the listener of every sound Player. The class also receives the
 * commands of the name-entry TextBox. Because the fields are static, a second instance would share
 * and overwrite all of them.
 */
public final class GameScreen extends GameCanvas implements CommandListener, PlayerListener {

    // -------- 声音 --------
    public static String[] soundFiles;
    /**
     * Holds one Player per entry of soundFiles, at the same index. loadSounds sizes and fills it.
     * closeSound and stopAllSounds close players and leave null entries, which playSound recreates
     * from soundFiles when that index is next played.
     */
    public static Player[] soundPlayers;

    // -------- 核心状态 --------
    public static boolean invincible = false;
    /**
     * Starts at -1, which matches no state. The very first update therefore sees nextState 0
     * differ from it, runs the splash setup through loadState and switches to state 0.
     */
    public static byte gameState = -1;
    /**
     * The requested state, set only through setNextState. The switch is applied at the start of
     * the next update, so the rest of the current frame still runs and draws under the old state.
     */
    public static byte nextState = 0;
    /**
     * Counts updates since the last state change. loadState resets it to 0, and update increments
     * it before each state's logic.
     */
    public static int frameCount = 0;
    /**
     * While true, render draws nothing. update sets it around each state change, so nothing is
     * drawn while one state's resources are released and the next state's are loaded. It starts
     * true, so no frame is drawn before the first update.
     */
    public static boolean skipRender = true;

    // -------- 图片资源 --------
    public static Image[] sprites = new Image[27];
    // 菜单资源：0=背景,1=版权,2=标题闪光,3=滚动底图,4=菜单文字,5=前言
    public static Image[] menuImages = new Image[6];
    /**
     * Loaded when state 9 is entered and set to null when it is left. drawGameOver falls back to
     * centred text while it is null.
     */
    public static Image gameOverImage = null;

    /**
     * Shared counter with two uses. In the splash it counts frames down until the logo changes or
     * the sound question appears. In loading states 1 and 7 it starts at 8, and each stage adds 9
     * after running, so the stages run at 10, 20, 30, 40 and 50. drawLoadingProgress draws it as a
     * fraction of 50.
     */
    public static int loadStep = 0;
    /**
     * Set by the constructor and used as the PlayerListener of every sound, so playerUpdate runs
     * on this object.
     */
    public static GameScreen instance = null;
    /**
     * One portrait per entry of GameData.CHARACTER_IDS, loaded in step 10 of the game loading
     * state. drawSpeaker picks one by speaker index.
     */
    public static Image[] characterPortraits = new Image[GameData.CHARACTER_IDS.length];
    /**
     * True while a scene command's text scroll is in progress. runSceneCommand is called again for
     * the same command until it reports done, and this flag tells commands 2, 3, 5 and 6 whether
     * to start the scroll or keep advancing it.
     */
    public static boolean speechActive = false;

    // -------- 滚动字幕 --------
    public static int textScrollOffset = 0;
    /**
     * Set by showTextScroll and cleared by drawTextScroll once every line has scrolled past the
     * top. advanceTextScroll returns it so a scene command can finish.
     */
    public static boolean textScrolling = false;

    // -------- 菜单 --------
    public static byte splashState = 0;
    /**
     * Reset to 0 by loadMenuImages each time the title menu is entered, so the menu opens on the
     * item list.
     */
    public static int menuPage = 0;
    /**
     * Highlighted title-menu entry, 0 to 5, wrapping at both ends. drawMenu uses it as the row of
     * the 16-pixel-high entry strip, or as an index into GameData.mainMenuItems when that image is
     * missing.
     */
    public static int menuEntry = 0;
    /**
     * Reused per screen. On menu page 4 it is the sub-step (0 for the choice dialog, 1 while
     * waiting for text input). On page 6 and in the epilogue it is the scroll distance in pixels
     * read by the drawing code.
     */
    public static int myAnimStep = 0;
    /**
     * Reset to false each time the title menu is entered.
     */
    public static boolean continueFromSave = false;
    /**
     * Title sparkle cycle. At 0 a new random position is chosen and the tick becomes 1. Ticks 2
     * and 3 draw the first 11x11 cell and tick 4 the second cell. The next frame wraps to 0
     * without drawing, so one cycle lasts six frames.
     */
    public static short sparkleTick = 0;
    /**
     * Top-left corner of the sparkle, taken from randomInRange(111, 241) for x and
     * randomInRange(166, 206) for y whenever sparkleTick is 0.
     */
    public static short sparkleX = 0;
    public static short sparkleY = 0;

    // 秘籍按键序列
    public static final int[] CHEAT_KEYS = {1, 2, 1, 2, 4, 4, 8, 8};
    /**
     * The sequence is up, down, up, down, left, left, right, right, using the same key bits that
     * getHeldDirection reads. cheatIndex is the position reached so far.
     */
    public static int cheatIndex = 0;

    // -------- 角色属性 --------
    public static short myLevel = 1;
    /**
     * Reset to 0 on each level up, so it counts only the exp gathered since the last level.
     */
    public static int myExp = 0;
    /**
     * Exp needed for the next level, set by computeExpToNext. It starts at 1, not 0, and drawHud
     * divides by it when drawing the exp bar.
     */
    public static int myLevelUpExp = 1;
    /**
     * Current magic points. Regeneration, potions and the level-up refill cap it at myMaxMp, and
     * cmdSkill subtracts each skill's cost from it.
     */
    public static short myMp = 0;
    /**
     * Rebuilt by recalculateStats from level, equipment, gems and skill 1. It starts at 1 because
     * drawHud divides by it.
     */
    public static short myMaxMp = 1;
    public static int gold = 0;
    /**
     * Points to spend on the four base stats. addExperience grants 3 per level.
     */
    public static short statPoints = 0;
    /**
     * Base stats are the part that stat points raise and the save record stores. Their initial
     * values match what startNewGame resets them to: power 10, defence 8, agility 3 and precision
     * 0.
     */
    public static short basePower = 10;
    public static short baseDefense = 8;
    public static short baseAgility = 3;
    /**
     * Precision adds to both critRate and critBonus in recalculateStats, one for one.
     */
    public static short basePrecision = 0;
    /**
     * myPower, myDef, myEvasion and myDodge are derived values. Every recalculateStats call
     * overwrites them, so a write to them elsewhere lasts only until the next recalculation.
     */
    public static short myPower = 0;
    public static short myDef = 0;
    public static short myEvasion = 0;
    /**
     * Chance in percent to avoid an enemy hit, derived from myEvasion through diminishingPercent.
     * doEnemyAttack compares it with a roll from randomInRange(1, 101).
     */
    public static short myDodge = 0;
    /**
     * Critical chance in tenths of a percent. hitEnemy compares critRate / 10 with a roll from
     * randomInRange(1, 101), so the reset value 20 gives a threshold of 2. Equipment and gem crit
     * values are whole percents and are multiplied by 10 when added.
     */
    public static short critRate = 20;
    public static short critBonus = 100;
    /**
     * Percent added to kill exp in handleEnemyKilled. recalculateStats rebuilds it from gems.
     */
    public static short expBonus = 0;
    /**
     * Each point lowers all three drop thresholds in handleEnemyKilled by 10 out of the roll range
     * of 1000. For example, 5 points move the equipment threshold from 900 to 850.
     */
    public static short dropBonus = 0;
    /**
     * Whole-number exp multiplier applied after expBonus. It is stored as one byte in the options
     * record.
     */
    public static short expMultiplier = 1;
    /**
     * Points for raising skill levels. addExperience grants 1 per level.
     */
    public static short skillPoints = 0;

    // -------- 背包系统 --------
    public static ItemSlots inventory = new ItemSlots(30, GameData.itemCapacity);
    /**
     * Equipment bag of 30 rows. Each row holds an equipment id and three gem ids, with -1 marking
     * an empty row or socket. addToBag fills only the first GameData.bagSize rows, while
     * equipItem, unequipItem, sortBag and the save scan all 30.
     */
    public static int[][] equipBag = new int[30][4];
    /**
     * Worn equipment, one row per equipment type as returned by GameData.getEquipmentType, in the
     * same four-entry layout as equipBag. Row 0 also decides which weapon image loadWeaponImage
     * installs.
     */
    public static int[][] equipSlots = new int[5][4];
    /**
     * Skill id per hotbar slot, -1 when empty. action() maps key bits 32, 128, 2048 and 8192 to
     * slots 0 to 3, and drawSkillSlot labels them with columns 1, 3, 7 and 9 of the status_num
     * sheet.
     */
    public static int[] skillSlots = new int[4];
    /**
     * Per-slot cooldown counter, saved together with its slot as a short.
     */
    public static int[] skillCooldowns = new int[4];
    /**
     * Two item hotkeys, each holding [item id, count]. Only the id is saved. refreshHotkeyCounts
     * copies the count from the inventory and unbinds the key when the item is gone.
     */
    public static int[][] itemHotkeys = new int[2][2];

    /**
     * Non-zero while the in-game menu is open. updateGame then only updates myMenuScn, and
     * drawGameScene draws the map behind the menu without the HUD.
     */
    public static byte menuMode = 0;
    /**
     * Created once, during the first loading stage, and kept for the rest of the run. The title
     * menu's dialogs and the in-game menu both go through it.
     */
    public static MenuScreen myMenuScn = null;
    /**
     * Set by level-ups and by the buff action. drawGameScene paints the whole screen white and
     * clears it in the same frame.
     */
    public static boolean screenFlash = false;
    /**
     * Minimap image, rebuilt from the current map by loadMinimap on every map load. The HUD skips
     * the minimap while it is null.
     */
    public static Image map_small = null;
    /**
     * -1 means no popup. showPopup sets it to 0, and drawPopup counts it up on each drawn frame
     * and clears it after it passes 20, so a popup is visible for 21 drawn frames.
     */
    public static int popupTimer = -1;
    /**
     * Selects the popup text in drawPopup: 0 an amount of gold, 1 a consumable name, 2 an
     * equipment name coloured by tier, 3 to 6 fixed messages, and 7 the current map name.
     */
    public static byte popupType = 0;
    /**
     * Number or id used by popup types 0, 1 and 2.
     */
    public static int popupArg = 0;
    public static int hudState = 1; //0:hide 1:show 2:unfold bottom hud 3:fold bottom hud
    /**
     * Frame of the HUD slide, 0 to 7, or -1 when no slide is running. stepHudSlide advances it
     * once per play update.
     */
    public static int hudStep = 0;
    /**
     * Incremented by every damaging hit in hitEnemy. It is a byte, so it wraps to a negative value
     * after 127 hits.
     */
    public static byte hitCount = 0;
    /**
     * 0 in normal play. The ending script sets 5, and resumeGame reads that on the next continue.
     * It is stored in the options record.
     */
    public static byte newGamePlus = 0;
    /**
     * Wrapped lines for the help and about pages. showMessage sets them and drawMessageLines draws
     * them, starting at messageTopLine.
     */
    public static String[] messageLines = null;
    public static short messageTopLine = 0;
    /**
     * Both scroll flags are recomputed while the message is drawn and read by scrollMessage on the
     * next update, so scrolling follows what was actually on screen.
     */
    public static boolean canScrollDown = false;
    public static boolean canScrollUp = false;
    /**
     * When true, left and right change the volume in steps of 10 and the volume page shows ten
     * bars. When false, either key toggles between 0 and 80 and the page shows an on or off label.
     */
    public static boolean volumeBarMode = true;
    /**
     * Whether the sound started last should restart when it ends. Every playSound call made with a
     * non-zero volume overwrites it, and playerUpdate reads it.
     */
    public static boolean loopMusic = false;
    /**
     * Volume control of the player that last had its level set in playSound. setVolume adjusts it,
     * and closing a player drops it.
     */
    public static VolumeControl volumeControl = null;
    /**
     * Master volume from 0 to 100. At 0 playSound starts nothing and only records looping music
     * ids, so setVolume can resume them later.
     */
    public static int volume = 50;
    /**
     * Index of the sound started last, or -1. playSound compares it with the requested index to
     * decide whether to fetch the volume control again.
     */
    public static int currentMusicId = -1;
    /**
     * Music to resume when the volume becomes non-zero, or -1. It is set by setVolume when muting
     * and by playSound while muted.
     */
    public static int pausedMusicId = -1;
    /**
     * These four flags, together with myDefEnabled, are only stored in and restored from the
     * options record within this class.
     */
    public static boolean barShowOn = false;
    public static boolean hideSkill = false;
    public static boolean bkgSound = false;
    public static boolean myDefEnabled = false;

    /**
     * Result of the name TextBox. It is null while the box is open, then the accepted text, or an
     * empty string after back. updateMenu polls it each frame on menu page 4.
     */
    String inputText;
    TextBox inputBox;
    /**
     * Direction used by the last walking update. A different held direction turns the player and
     * restarts the walk speed.
     */
    public byte lastWalkDirection = -1;

    /**
     * The constructor publishes instance before anything else runs, then switches to full-screen
     * mode and fixes the screen size and soft-key codes in initScreen. Engine setup waits until
     * the splash state is left.
     */
    public GameScreen(XMessage message) {
        super(message);
        instance = this;
        setFullScreenMode(true);
        initScreen();
    }

    /**
     * Loading state 1. resetMenu sets loadStep to 8, so the first frame only makes it 9 and each
     * later frame runs one stage: 10 loads the image index and the menu screen, 20 builds the
     * object pool and the player, 30 only advances the bar, 40 loads the sounds, and 50 moves to
     * the title menu.
     */
    private void updateLoading() {
        loadStep++;
        switch (loadStep) {
            case 10:
                // The menu screen is created only if none exists, so returning to this state
                // reuses the existing one.
                ImageResourceLoader.loadIndex();
                if (myMenuScn == null) {
                    myMenuScn = new MenuScreen(this);
                }
                loadStep += 9;
                break;
            case 20: {
                // Pool of 48 units handed to MapScene. Code in this class that scans for enemies
                // walks indices 1 to 47 of MapScene.objects.
                Unit[] units = new Unit[48];
                for (int i = 0; i < 48; i++) {
                    units[i] = new Unit();
                }
                MapScene.init(GameData.SPRITE_FILES, units);
                // The player is initialised and the skill and item hotkeys are cleared before the
                // camera is set on the player.
                initPlayer();
                clearSkillSlots();
                clearHotkeys();
                MapScene.setFocus(MapScene.player, -1, -1, true);
                loadStep += 9;
                break;
            }
            case 30:
                // Stage 30 does no work. It only moves the progress bar on.
                loadStep += 9;
                break;
            case 40:
                // Every sound player is created here in a single frame, each registered with
                // instance as its listener.
                loadSounds(GameData.musicFiles);
                loadStep += 9;
                break;
            case 50:
                setNextState((byte) 2);
                break;
            default:
                break;
        }
    }

    /**
     * Entering the title menu resets the navigation fields, loads the menu images and starts sound
     * 0 looping. An exception stops the loading at the failing image and leaves later entries
     * null; drawMenu checks each entry before drawing it.
     */
    private static void loadMenuImages() {
        menuPage = 0;
        menuEntry = 0;
        myAnimStep = 0;
        continueFromSave = false;
        try {
            // The soft-key image goes into sprites, not menuImages, so unloadMenuImages leaves it
            // loaded for the later states.
            sprites[11] = ImageResourceLoader.loadImage("softkey" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[0] = ImageResourceLoader.loadImage("menu_bg" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[5] = ImageResourceLoader.loadImage("foreword" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[4] = ImageResourceLoader.loadImage("menu_string" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[1] = ImageResourceLoader.loadImage("copyright" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[2] = ImageResourceLoader.loadImage("title_1" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            menuImages[3] = ImageResourceLoader.loadImage("title_2" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With volume 0 this only records sound 0 as the current and paused music, and setVolume
        // starts it once the volume is raised.
        playSound(0, true);
    }

    /**
     * Leaving the title menu closes its music player and drops all six menu images before
     * collecting garbage. showEpilogue reloads the one image it needs.
     */
    private static void unloadMenuImages() {
        closeSound(0);
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
        }
        System.gc();
    }

    /**
     * menuPage selects the menu page. 0 is the item list, 1 is help, 2 is volume, 3 is about,
     * 4 is name entry, 5 is the no-save notice, 6 is the opening story, 7 and 10 are scrolling
     * text pages, and 8 asks to confirm exit.
     */
    private void updateMenu() {
        // The item list reacts to left and right (key bits 4 and 8), wrapping between entries 0
        // and 5, and to the confirm key on the highlighted entry.
        if (menuPage == 0) {
            if (GameCanvas.isPressed(4)) {
                menuEntry--;
                if (menuEntry < 0) {
                    menuEntry = 5;
                }
            } else if (GameCanvas.isPressed(8)) {
                menuEntry++;
                if (menuEntry > 5) {
                    menuEntry = 0;
                }
            }
            if (GameCanvas.isConfirmPressed()) {
                if (menuEntry == 0) {
                    // A default name is filled in before the confirm dialog opens, so both the
                    // dialog and the text box start from it.
                    GameCanvas.playerName = "艾塔亚";
                    myMenuScn.openChoice(GameCanvas.playerName, GameData.confirmPrompts[2]);
                    menuPage = 4;
                } else if (menuEntry == 1) {
                    // loadSaveGame writes straight into the game globals. When it returns true,
                    // the game loading state rebuilds the world from them instead of starting a
                    // new game. When it returns false, a notice is shown on page 5.
                    if (loadSaveGame()) {
                        continueFromSave = true;
                        setNextState((byte) 7);
                    } else {
                        myMenuScn.openMessage(GameData.confirmPrompts[1]);
                        menuPage = 5;
                    }
                } else if (menuEntry == 2) {
                    // Volume page; changeVolume handles its keys.
                    menuPage = 2;
                } else if (menuEntry == 3) {
                    // The help text is wrapped to the panel width, the screen width minus 8, and
                    // showMessage takes a further margin off for the scroll bar.
                    showMessage("[C:0000FF]\u6e38\u620f\u4ecb\u7ecd[/C]:|\u73a9\u5bb6\u6240\u8981\u626e\u6f14\u7684\u662f\u4e00\u4e2a\u5728\u8299\u857e\u96c5\u5927\u9646\u5723\u9c81\u5361\u6751\u957f\u5927\u7684\u5b64\u513f\uff0c\u4ece\u5c0f\u88ab\u6751\u957f\u9886\u517b\uff0c\u521a\u521a\u6210\u5e74\u7684\u4ed6\u51ed\u501f\u5bf9\u67aa\u68b0\u7684\u5929\u8d4b\u800c\u6210\u4e3a\u4e86\u9a71\u9b54\u730e\u4eba\uff0c\u51fa\u73b0\u5728\u8299\u857e\u96c5\u5927\u9646\u7684\u9b54\u6cd5\u9635\u5230\u5e95\u662f\u4ec0\u4e48\uff1f\u73a9\u5bb6\u626e\u6f14\u7684\u9a71\u9b54\u730e\u4eba\u4f1a\u9047\u5230\u600e\u6837\u5f3a\u608d\u7684\u9b54\u517d\uff1f|[C:0000FF]\u6e38\u620f\u89c4\u5219[/C]:|\u6e38\u620f\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u9009\u62e9\u72b6\u6001\u9009\u9879\u53ef\u4ee5\u7528\u6765\u63d0\u5347\u4f60\u7684\u5c5e\u6027(\u6bcf\u53471\u7ea7\u80fd\u83b7\u5f973\u70b9\u5c5e\u6027\u70b9\uff0c\u5c04\u51fb\u53ef\u63d0\u9ad8\u653b\u51fb\u529b\uff0c\u5f3a\u58ee\u53ef\u63d0\u9ad8\u9632\u5fa1\u529b\uff0c\u654f\u6377\u53ef\u63d0\u9ad8\u56de\u907f\u7387\uff0c\u7cbe\u51c6\u53ef\u63d0\u9ad8\u66b4\u51fb\u51e0\u7387\u4e0e\u66b4\u51fb\u500d\u6570)\uff0c\u9009\u62e9\u6b66\u5668\u9009\u9879\u53ef\u4ee5\u628a\u6b66\u5668\u88c5\u5907\u5230\u8eab\u4e0a\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u5df2\u83b7\u5f97\u7684\u9053\u5177\u6216\u8005\u5c06\u9053\u5177\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u53ef\u4ee5\u5347\u7ea7\u559c\u6b22\u7684\u6280\u80fd\u6216\u8005\u5c06\u6280\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a(\u6bcf\u5347\u4e00\u7ea7\u80fd\u83b7\u5f97\u4e00\u70b9\u6280\u80fd\u70b9)\uff0c\u9009\u62e9\u7cfb\u7edf\u9009\u9879\u5219\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u6216\u8bbe\u7f6e\u6e38\u620f\u6216\u67e5\u770b\u5e2e\u52a9\u6216\u9000\u51fa\u6e38\u620f\u3002|[C:0000FF]\u64cd\u4f5c\u65b9\u6cd5[/C]:|\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u3002\u5728\u6218\u6597\u72b6\u6001\u65f6\uff0c\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb\uff0c\u5c4f\u5e55\u4e0b\u65b9\u6709\u6280\u80fd\u5feb\u6377\u952e\u53ef\u4ee5\u70b9\u51fb\u4f7f\u7528\uff0c\u5206\u522b\u5bf9\u5e94\u6570\u5b57\u952e1,\u6570\u5b57\u952e3,\u6570\u5b57\u952e7,\u6570\u5b57\u952e9\uff0c\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u6280\u80fd\u5feb\u6377\u952e\uff0c*\u952e\u548c#\u952e\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u9053\u5177\u5feb\u6377\u952e\u3002\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u4e0e\u4eba\u7269\u5bf9\u8bdd\u3002",
                            MapConfig.screenWidth - 8);
                    menuPage = 1;
                } else if (menuEntry == 4) {
                    showMessage("内容提供:Example Studio|示例代理发行|客服联系人:张三|电话:4000000000|email: |support@mail.example",
                            MapConfig.screenWidth - 8);
                    // About page, scrolled by the same code as the help page.
                    menuPage = 3;
                } else if (menuEntry == 5) {
                    // Entry 5 shuts the program down.
                    GameCanvas.shutdown();
                } else if (menuEntry == 6) {
                    try {
                        GameCanvas.shutdown();
                        GameCanvas.midlet.platformRequest("http://wap.example/firm.asp?id=001");
                        XMessage.instance.exitApp();
                    } catch (Exception e) {
                    }
                }
            }

            // 秘籍检测
            if (GameCanvas.isPressed(CHEAT_KEYS[cheatIndex])) {
                // A press of the next expected key advances cheatIndex and returns. Completing all
                // eight falls through to the reset below, so cheatIndex never indexes past
                // CHEAT_KEYS. Any other key press resets the progress, and a frame with no press
                // returns and keeps it. Example: up, down, then left resets to 0 on the left
                // press, because the third expected key is up.
                cheatIndex++;
                if (cheatIndex != CHEAT_KEYS.length) {
                    return;
                }
                System.out.println("cheat");
                // invincible makes takeDamage ignore every incoming hit.
                invincible = true;
                if (invincible) {
                    GameCanvas.playerName = "淘米";
                }
            } else if (!GameCanvas.anyPressed()) {
                return;
            }
            cheatIndex = 0;
        } else if (menuPage == 1) {
            // Help page: up and down scroll the text, and cancel returns to the list.
            scrollMessage();
            if (GameCanvas.isCancelPressed()) {
                menuPage = 0;
            }
        } else if (menuPage == 2) {
            changeVolume();
            if (GameCanvas.isCancelPressed()) {
                menuPage = 0;
            }
        } else if (menuPage == 3) {
            scrollMessage();
            if (GameCanvas.isCancelPressed()) {
                menuPage = 0;
            }
        } else if (menuPage == 4) {
            // Name entry alternates between the confirm dialog (sub-step 0) and the system TextBox
            // (sub-step 1).
            if (myAnimStep == 0) {
                myMenuScn.updateDialog();
                // The dialog is updated each frame until its phase returns to 0, then the chosen
                // index decides the next step: 0 accepts the name and starts the opening story, 1
                // opens the text box, and anything else returns to the list.
                if (MenuScreen.getDialogPhase() == 0) {
                    int choice = MenuScreen.getChosenIndex();
                    if (choice == 0) {
                        continueFromSave = false;
                        // The story is wrapped into ScreenTransition.lines, which page 6 scrolls
                        // by myAnimStep. myAnimStep is 0 at this point, so the scroll starts from
                        // the bottom.
                        ScreenTransition.wrapText(GameData.storyTexts[0], null, MapConfig.screenWidth - 10);
                        menuPage = 6;
                    } else if (choice == 1) {
                        // The text box accepts at most 3 characters with constraint 0, so
                        // commandAction returns the text as typed.
                        openTextInput(GameData.confirmPrompts[3], GameCanvas.playerName, 3, 0);
                        myAnimStep = 1;
                    } else {
                        menuPage = 0;
                    }
                }
            } else if (myAnimStep == 1 && inputText != null) {
                if (inputText.trim().length() > 0) {
                    GameCanvas.playerName = inputText;
                }
                myMenuScn.openChoice(GameCanvas.playerName, GameData.confirmPrompts[2]);
                myAnimStep = 0;
            }
        } else if (menuPage == 6) {
            // 开场剧情滚动，按键加速
            myAnimStep++;
            // The opening story scrolls one pixel per frame, or five while the fire key, up, down,
            // or soft-key bit 65536 (131072 when leftSoftKeyNormal is false) is held. Cancel skips
            // to game loading only when none of these is held; otherwise drawMenu moves there once
            // the last line has scrolled away.
            if (!GameCanvas.isHeld(1048576) && !GameCanvas.isHeld(2) && !GameCanvas.isHeld(1)
                    && (!GameCanvas.leftSoftKeyNormal || !GameCanvas.isHeld(65536))
                    && (GameCanvas.leftSoftKeyNormal || !GameCanvas.isHeld(131072))) {
                if (GameCanvas.isCancelPressed()) {
                    setNextState((byte) 7);
                }
            } else {
                myAnimStep += 4;
            }
        } else if (menuPage == 5) {
            // The no-save notice stays up until its dialog closes.
            myMenuScn.updateDialog();
            if (MenuScreen.getDialogPhase() == 0) {
                menuPage = 0;
            }
        } else if (menuPage == 7) {
            // Page 7 scrolls like the help page. Confirm closes the program after asking the
            // platform to open an external page.
            scrollMessage();
            if (GameCanvas.isCancelPressed()) {
                menuPage = 0;
            } else if (GameCanvas.isConfirmPressed()) {
                try {
                    GameCanvas.shutdown();
                    GameCanvas.midlet.platformRequest("http://wap.example/firm.asp?id=001");
                    XMessage.instance.exitApp();
                } catch (Exception e) {
                }
            }
        } else if (menuPage == 10) {
            scrollMessage();
            if (GameCanvas.isCancelPressed()) {
                menuPage = 0;
            }
        } else if (menuPage == 8) {
            // Exit confirmation: the cancel key exits and the confirm key returns to the list.
            // drawMenu labels this page with commonButtons entries 5 and 4.
            if (GameCanvas.isCancelPressed()) {
                GameCanvas.shutdown();
            } else if (GameCanvas.isConfirmPressed()) {
                menuPage = 0;
            }
        }
    }

    /**
     * Game loading starts at 8 so that, as in updateLoading, the first frame is idle and stage 10
     * runs on the second.
     */
    private static void resetLoadStep() {
        loadStep = 8;
    }

    /**
     * Game loading state 7: stage 10 loads the sprite sheets and portraits, 20 loads the animation
     * frames, 30 builds the game from a save or from scratch, 40 only advances the bar, and 50
     * enters play.
     */
    private void updateGameLoading() {
        loadStep++;
        switch (loadStep) {
            case 10:
                try {
                    // Each sheet goes into a fixed sprites index that the drawing methods read,
                    // for example 17 and 19 for the two hit-number sizes and 9 for the small key
                    // labels. An exception stops the block at that image and leaves the later
                    // entries null.
                    sprites[1] = ImageResourceLoader.loadImage("num" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[2] = ImageResourceLoader.loadImage("english" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[3] = ImageResourceLoader.loadImage("item_0" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[4] = ImageResourceLoader.loadImage("item_1" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[26] = ImageResourceLoader.loadImage("item_2" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[6] = ImageResourceLoader.loadImage("item_num" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[7] = ImageResourceLoader.loadImage("shadow_0" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[8] = ImageResourceLoader.loadImage("statusbar" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[9] = ImageResourceLoader.loadImage("status_num" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[21] = ImageResourceLoader.loadImage("pointtip" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[10] = ImageResourceLoader.loadImage("press" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[17] = ImageResourceLoader.loadImage("hitnum" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[19] = ImageResourceLoader.loadImage("hitnum_1" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[18] = ImageResourceLoader.loadImage("hitnumeffect" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[20] = ImageResourceLoader.loadImage("critical" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[5] = ImageResourceLoader.loadImage("skills" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[12] = ImageResourceLoader.loadImage("equip_0" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[13] = ImageResourceLoader.loadImage("equip_1" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[14] = ImageResourceLoader.loadImage("equip_2" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[15] = ImageResourceLoader.loadImage("equip_3" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[16] = ImageResourceLoader.loadImage("equip_4" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[22] = ImageResourceLoader.loadImage("status_hit" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[23] = ImageResourceLoader.loadImage("status_hitnum" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    sprites[24] = ImageResourceLoader.loadImage("topic_frame" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
                    // Portraits are read unpacked, because of the false argument, whatever
                    // MapConfig.usePackedResources says.
                    for (int i = 0; i < characterPortraits.length; i++) {
                        characterPortraits[i] = ImageResourceLoader.loadImage("head_" + GameData.CHARACTER_IDS[i] + MapConfig.IMG_TYPE, false, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadStep += 9;
                break;
            case 20:
                // Only animation entries that the map scene created are loaded; null entries are
                // skipped.
                for (int i = 0; i < GameData.SPRITE_FILES.length; i++) {
                    if (MapScene.animations[i] != null) {
                        MapScene.animations[i].loadImages();
                    }
                }
                loadStep += 9;
                break;
            case 30:
                // continueFromSave is set only after loadSaveGame succeeded. In that case the
                // globals already hold the saved game and only the map is rebuilt. Otherwise a
                // fresh character is created.
                if (continueFromSave) {
                    resumeGame();
                } else {
                    startNewGame();
                }
                loadStep += 9;
                break;
            case 40:
                loadStep += 9;
                break;
            case 50:
                // State 8 is play; enterPlayState runs when the switch happens.
                setNextState((byte) 8);
                break;
            default:
                break;
        }
    }

    /**
     * Exp for the next level grows quadratically as 100 + 50 * level * (level - 1). Level 1 needs
     * 100, level 2 needs 200 and level 3 needs 400.
     */
    private static void computeExpToNext() {
        myLevelUpExp = 100 + 50 * myLevel * (myLevel - 1);
    }

    /**
     * Empties all 30 bag rows, gems included, regardless of GameData.bagSize.
     */
    private static void clearBagSlots() {
        for (int i = 0; i < equipBag.length; i++) {
            equipBag[i][0] = -1;
            equipBag[i][1] = -1;
            equipBag[i][2] = -1;
            equipBag[i][3] = -1;
        }
    }

    /**
     * Empties all five worn-equipment rows.
     */
    private static void clearEquipSlots() {
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i][0] = -1;
            equipSlots[i][1] = -1;
            equipSlots[i][2] = -1;
            equipSlots[i][3] = -1;
        }
    }

    /**
     * Equipment ids come in groups of three tiers that share one weapon image, named "s" plus id /
     * 3, so id 7 loads "s2". The image replaces the "s15" animation image, and a failed load keeps
     * the old one. Nothing happens while slot 0 is empty.
     */
    private static void loadWeaponImage() {
        if (equipSlots[0][0] >= 0) {
            Image weaponImage = ImageResourceLoader.loadImage("s" + equipSlots[0][0] / 3
                    + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
            if (weaponImage != null) {
                Animation.setImage("s15", weaponImage);
            }
        }
    }

    /**
     * Builds a 23-row byte table and stores it in stageSubMaps. It runs once, when the splash
     * state is left.
     */
    private static void initLevelTable() {
        byte[][] keyMap = new byte[23][];
        keyMap[0] = new byte[]{22, 1, 35, 1, 10, 1, 1, 1, 0, 1};
        keyMap[1] = new byte[]{0, 2, 2, 2};
        keyMap[2] = new byte[]{0, 10, 2, 3};
        keyMap[3] = new byte[]{22, 4, 21, 1};
        keyMap[4] = new byte[]{22, 4, 21, 2, 2, 3, 0, 3, 5, 2};
        keyMap[5] = new byte[]{0, 11, 21, 2, 22, 4, 2, 3, 5, 2, 25, 3};
        keyMap[6] = new byte[]{3, 2, 24, 2};
        keyMap[7] = new byte[]{25, 3, 24, 1, 3, 3};
        keyMap[8] = new byte[]{3, 4, 25, 3};
        keyMap[9] = new byte[]{0, 6};
        keyMap[10] = new byte[]{0, 4, 2, 3, 21, 2, 22, 4, 5, 2, 25, 3, 3, 5};
        keyMap[11] = new byte[]{0, 7, 2, 3, 5, 2};
        keyMap[12] = new byte[]{0, 8, 2, 3, 3, 6, 5, 2, 9, 2, 10, 4, 21, 2, 22, 4, 25, 3, 26, 1};
        keyMap[13] = new byte[]{0, 8, 2, 3, 3, 6, 5, 2, 9, 2, 10, 4, 21, 2, 22, 4, 25, 3, 26, 0};
        keyMap[14] = new byte[]{29, 2, 3, 6, 25, 3, 5, 1, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4};
        keyMap[15] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4};
        keyMap[16] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4, 36, 2};
        keyMap[17] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4, 36, 2, 30, 2};
        keyMap[18] = new byte[]{41, 2, 0, 12};
        keyMap[19] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4, 33, 3};
        keyMap[20] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4, 33, 3, 36, 2};
        keyMap[21] = new byte[]{0, 9, 5, 2, 25, 3, 3, 6, 29, 2, 2, 3, 21, 2, 22, 4, 9, 2, 10, 4, 33, 3, 36, 2, 30, 2};
        keyMap[22] = new byte[]{41, 2, 0, 12};
        stageSubMaps = keyMap;
    }

    /**
     * Creates a fresh character. Stats, inventory, equipment, skills and hotkeys are reset; then
     * stats are recalculated, energy and magic are filled, and the first map is loaded at a fixed
     * start position.
     */
    private static void startNewGame() {
        myLevel = 1;
        gold = 0;
        computeExpToNext();
        myExp = 0;
        skillPoints = 0;
        statPoints = 0;
        basePower = 10;
        baseDefense = 8;
        baseAgility = 3;
        basePrecision = 0;
        // The capacity is applied before the inventory is cleared, then the starting consumables
        // are added: two of item 0 and one each of items 4 and 8.
        inventory.setCapacity(GameData.itemCapacity);
        inventory.clear();
        inventory.addItem(0);
        inventory.addItem(0);
        inventory.addItem(4);
        inventory.addItem(8);
        clearEquipSlots();
        clearBagSlots();
        // Equipment id 0 goes into row 0 of the emptied bag and is equipped from there, which
        // empties that row again.
        addToBag(0);
        equipItem(0);

        // All skill levels are zeroed, then skills 12 and 13 are set to level 1 and placed in
        // slots 0 and 1.
        for (int i = 0; i < GameData.skillLevels.length; i++) {
            GameData.skillLevels[i] = 0;
        }
        GameData.skillLevels[12] = 1;
        GameData.skillLevels[13] = 1;
        clearSkillSlots();
        clearHotkeys();
        setSkillSlot(0, 12);
        setSkillSlot(1, 13);

        // Every skill level is then set to 1, and skills 15, 16 and 20 to 9. setSkillSlot(1, 15)
        // replaces skill 13, so the slots end as 12, 15, 16 and 20.
        for (int i = 0; i < GameData.skillLevels.length; i++) {
            GameData.skillLevels[i] = 1;
        }
        GameData.skillLevels[15] = 9;
        GameData.skillLevels[16] = 9;
        GameData.skillLevels[20] = 9;
        setSkillSlot(1, 15);
        setSkillSlot(2, 16);
        setSkillSlot(3, 20);
        // More consumables follow, and the hotkeys are bound to items 0 and 4, whose counts
        // refreshHotkeyCounts reads from the inventory.
        inventory.addItem(0);
        inventory.addItem(0);
        inventory.addItem(0);
        inventory.addItem(4);
        inventory.addItem(4);
        inventory.addItem(4);
        inventory.addItem(4);
        setHotkey(0, 0);
        setHotkey(1, 4);
        // Equipment 27 lands in bag row 0, which the first equipItem emptied, and equipItem(0)
        // wears it. Any item of the same type already worn swaps back into the bag.
        addToBag(27);
        equipItem(0);
        // Stats are recalculated before the refills, so energy and magic are filled to the new
        // maxima, and the weapon image matches the final slot 0.
        recalculateStats();
        loadWeaponImage();
        MapScene.player.addEnergy(MapScene.player.maxEnergy);
        myMp = myMaxMp;
        MapScene.player.setAction(0, false);
        // Story progress and every chest flag are reset.
        GameCanvas.storyStage = 0;
        for (int i = 0; i < GameData.chestOpened.length; i++) {
            GameData.chestOpened[i] = false;
        }
        // These start coordinates must match the newGamePlus 5 branch in resumeGame.
        MapScene.startTileX = 11;
        MapScene.startTileY = 28;
        MapScene.mapId = 22;
        MapScene.subMapId = 1;
        MapScene.startDirection = 0;
        MapScene.startSubLayer = 0;
        MapScene.pendingScene = 0;
        // The start position, together with the flag true and pending scene 0, is passed on to
        // changeMap.
        MapScene.changeMap(MapScene.mapId, MapScene.subMapId,
                MapScene.startTileX, MapScene.startTileY,
                MapScene.startDirection, MapScene.startSubLayer, true, MapScene.pendingScene);
    }

    /**
     * Used after loading a save. The map position comes from the save, unless newGamePlus is 5, which
     * the ending script sets before the epilogue.
     */
    private static void resumeGame() {
        // The player is set idle and the camera focused on it before the map change. The stats
        // were already rebuilt by loadSaveGame.
        MapScene.player.setAction(0, false);
        MapScene.setFocus(MapScene.player, -1, -1, true);
        loadWeaponImage();
        // The stored scene index is kept only if it belongs to the level that was saved. Otherwise
        // -1 is passed to changeMap.
        if (MapScene.pendingScene >= 0 && MapScene.stageAtMapChange != GameCanvas.storyStage) {
            MapScene.pendingScene = -1;
        }
        // newGamePlus 5 restarts at the opening village with stats and gear kept. The flag is then
        // cleared and both records are saved, so the restart happens only once.
        if (newGamePlus == 0) {
            MapScene.changeMap(MapScene.mapId, MapScene.subMapId,
                    MapScene.startTileX, MapScene.startTileY,
                    MapScene.startDirection, MapScene.startSubLayer, true, MapScene.pendingScene);
        } else if (newGamePlus == 5) {
            // 通关后继续：回到起始村庄
            GameCanvas.storyStage = 0;
            MapScene.startTileX = 11;
            MapScene.startTileY = 28;
            MapScene.mapId = 22;
            MapScene.subMapId = 1;
            MapScene.startDirection = 0;
            MapScene.startSubLayer = 0;
            MapScene.pendingScene = 0;
            MapScene.changeMap(MapScene.mapId, MapScene.subMapId,
                    MapScene.startTileX, MapScene.startTileY,
                    MapScene.startDirection, MapScene.startSubLayer, true, MapScene.pendingScene);
            newGamePlus = 0;
            saveGame();
            saveOptions();
        }
        // The wipe-out transition is started after the map change.
        ScreenTransition.setMode(ScreenTransition.MODE_WIPE_OUT);
    }

    /**
     * Empties every skill slot and marks its cooldown as ready (-1).
     */
    private static void clearSkillSlots() {
        for (int i = 0; i < skillSlots.length; i++) {
            skillSlots[i] = -1;
            skillCooldowns[i] = -1;
        }
    }

    /**
     * Unbinds both item hotkeys and zeroes their counts.
     */
    private static void clearHotkeys() {
        for (int i = 0; i < itemHotkeys.length; i++) {
            itemHotkeys[i][0] = -1;
            itemHotkeys[i][1] = 0;
        }
    }

    /**
     * Bound hotkeys are matched to the inventory by item id. If the id is no longer found, the key
     * is unbound; otherwise its displayed count is copied from that slot. In this class it runs
     * after an item is used, after a key is bound and after a save is loaded.
     */
    private static void refreshHotkeyCounts() {
        for (int i = 0; i < itemHotkeys.length; i++) {
            if (itemHotkeys[i][0] != -1) {
                int idx = inventory.findIndex(itemHotkeys[i][0]);
                if (idx == -1) {
                    itemHotkeys[i][0] = -1;
                    itemHotkeys[i][1] = 0;
                } else {
                    itemHotkeys[i][1] = inventory.getItemCount(idx);
                }
            }
        }
    }

    /**
     * Entering play closes any menu and gives the player the shadow image from sprites[7], which
     * step 10 of game loading loaded.
     */
    private static void enterPlayState() {
        menuMode = 0;
        MapScene.player.setShadow(sprites[7], -1728053248);
    }

    /**
     * Leaving play frees all animation images and the map, and drops the number, text, item, press
     * and weapon-icon sheets. The other sheets stay until the next game load replaces them.
     */
    private static void releaseSprites() {
        for (int i = 0; i < MapScene.animations.length; i++) {
            if (MapScene.animations[i] != null) {
                MapScene.animations[i].releaseImages();
            }
        }
        MapScene.release();
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[10] = null;
        sprites[12] = null;
    }

    /**
     * While a menu is open (menuMode not 0), only the menu runs. It is closed when its update
     * returns true.
     */
    private void updateGame() {
        if (menuMode != 0) {
            if (myMenuScn.update()) {
                setMenuMode((byte) 0);
            }
        } else {
            try {
                // Frames advance first, then the player's input becomes actions, then the scene
                // moves, then the HUD slide steps. An exception is printed, and the rest of the
                // frame still runs.
                MapScene.advanceAllFrames();
                action();
                MapScene.update();
                stepHudSlide();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Regeneration and the menu keys apply only while the scene accepts input.
            if (MapScene.isInteractive()) {
                // 每 50 帧自然回复生命与魔力
                if (GameCanvas.frameCounter % 50 == 0) {
                    // Per tick, skill 2 sets the energy regained and skill 3 the magic, each read
                    // from skillValues at 9 * skill + level - 1, with 1 when the skill is
                    // unlearned. Example: skill 2 at level 3 reads skillValues[20].
                    short hpRegen;
                    if (GameData.skillLevels[2] > 0) {
                        hpRegen = GameData.skillValues[18 + (GameData.skillLevels[2] - 1)];
                    } else {
                        hpRegen = 1;
                    }
                    MapScene.player.addEnergy(hpRegen);
                    short mpRegen;
                    if (GameData.skillLevels[3] > 0) {
                        mpRegen = GameData.skillValues[27 + (GameData.skillLevels[3] - 1)];
                    } else {
                        mpRegen = 1;
                    }
                    // The energy regen above refills HP, and this value refills myMp, capped at
                    // myMaxMp.
                    myMp = (short) (myMp + mpRegen);
                    if (myMp > myMaxMp) {
                        myMp = myMaxMp;
                    }
                }

                // While the death action 24 runs, none of these keys act.
                if (MapScene.player.actionId != 24) {
                    // Both menu keys open the menu only when no screen transition is running: key
                    // bit 65536 opens menu screen 0, and bit 131072 opens screen 6 with selection
                    // 6. Bits 16384 and 32768 use the two item hotkeys.
                    if (GameCanvas.isPressed(65536) && ScreenTransition.getMode() == ScreenTransition.IDLE) {
                        setMenuMode((byte) 1);
                        myMenuScn.setScreen((byte) 0);
                    } else if (GameCanvas.isPressed(16384)) {
                        useItemHotkey(0);
                    } else if (GameCanvas.isPressed(32768)) {
                        useItemHotkey(1);
                    } else if (GameCanvas.isPressed(16)) {
                        gold += 10000;
                    } else if (GameCanvas.isPressed(131072) && ScreenTransition.getMode() == ScreenTransition.IDLE) {
                        setMenuMode((byte) 1);
                        myMenuScn.setScreen((byte) 6);
                        MenuScreen.menuSelection = 6;
                    }
                }
            }
        }
    }

    /**
     * Called from onMapLoaded, so the minimap follows every map load.
     */
    private static void loadMinimap() {
        map_small = MapScene.createMapImage(0);
    }

    /**
     * Activates the player object with animation 0, stopped and in action 0, and sets its flags to
     * 14.
     */
    private static void initPlayer() {
        MapScene.player.active = true;
        MapScene.player.animId = 0;
        MapScene.player.animation = MapScene.animations[MapScene.player.animId];
        MapScene.player.visible = true;
        MapScene.player.moveForward(0);
        MapScene.player.setAction(0, true);
        MapScene.player.flags = 14;
    }

    // 返回方向：0 上、4 下、6 左、2 右，无按键为 -1
    private static byte getHeldDirection() {
        // Up wins over down, down over left, and left over right when several are held. The values
        // step by 2 around eight directions, so (d + 4) & 7 is the opposite direction, which
        // doEnemyAttack and attackNearest use.
        return GameCanvas.isHeld(1) ? (byte) 0
                : GameCanvas.isHeld(2) ? (byte) 4
                : GameCanvas.isHeld(4) ? (byte) 6
                : GameCanvas.isHeld(8) ? (byte) 2 : (byte) -1;
    }

    /**
     * Same mapping for keys pressed this frame rather than held; walking uses it to start a dash.
     */
    private static byte getPressedDirection() {
        return GameCanvas.isTapped(1) ? (byte) 0
                : GameCanvas.isTapped(2) ? (byte) 4
                : GameCanvas.isTapped(4) ? (byte) 6
                : GameCanvas.isTapped(8) ? (byte) 2 : (byte) -1;
    }

    /**
     * One frame of player control, chosen by the current action id. Speeds are passed to
     * moveForward: 2048 for walking, 3584 for dashing and 0 to stop. Attack and skill actions act
     * on particular animation frames, and checks for tick 0 make an effect fire once on that
     * frame.
     */
    private void action() {
        if (MapScene.isInteractive()) {
            byte direction = getHeldDirection();
            // From idle, a held direction starts walking, the held fire key (bit 1048576) starts
            // the first attack, and the four skill keys trigger their slots through cmdSkill.
            if (MapScene.player.actionId == 0) {
                if (direction != -1) {
                    MapScene.player.setDirection(direction);
                    MapScene.player.setAction(3, false);
                    MapScene.player.moveForward(2048);
                } else if (GameCanvas.isHeld(1048576)) {
                    MapScene.player.setAction(9, false);
                } else if (GameCanvas.isPressed(32)) {
                    cmdSkill(0);
                } else if (GameCanvas.isPressed(128)) {
                    cmdSkill(1);
                } else if (GameCanvas.isPressed(2048)) {
                    cmdSkill(2);
                } else if (GameCanvas.isPressed(8192)) {
                    cmdSkill(3);
                }
            } else if (MapScene.player.actionId == 3) {
                // While walking, a freshly pressed direction starts a dash (action 6) at the
                // higher speed, releasing all directions stops the player, and a different held
                // direction turns the player and restarts the walk speed.
                if (getPressedDirection() != -1) {
                    MapScene.player.moveForward(3584);
                    MapScene.player.setAction(6, false);
                } else if (direction == -1) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                } else if (lastWalkDirection != direction) {
                    MapScene.player.setDirection(direction);
                    MapScene.player.moveForward(2048);
                    lastWalkDirection = direction;
                } else {
                    MapScene.player.moveForward(2048);
                }
            } else if (MapScene.player.actionId == 6) {
                // The dash lasts one animation, then the player stops.
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                }
            } else if (MapScene.player.actionId == 9) {
                // Three-step combo: action 9 hits on frames 1 and 3, action 12 on frame 1 and
                // action 15 on frame 2, each at tick 0. Holding fire when an animation ends chains
                // to the next step; otherwise the player returns to idle. The player stands still
                // during each step.
                if (MapScene.player.animEnded) {
                    if (GameCanvas.isHeld(1048576)) {
                        MapScene.player.setAction(12, false);
                    } else {
                        MapScene.player.setAction(0, false);
                    }
                } else {
                    if ((MapScene.player.animFrame == 1 || MapScene.player.animFrame == 3)
                            && MapScene.player.animTick == 0) {
                        attackNearest(MapScene.player.actionId);
                    }
                    MapScene.player.moveForward(0);
                }
            } else if (MapScene.player.actionId == 12) {
                if (MapScene.player.animEnded) {
                    if (GameCanvas.isHeld(1048576)) {
                        MapScene.player.setAction(15, false);
                    } else {
                        MapScene.player.setAction(0, false);
                    }
                } else {
                    if (MapScene.player.animFrame == 1 && MapScene.player.animTick == 0) {
                        attackNearest(MapScene.player.actionId);
                    }
                    MapScene.player.moveForward(0);
                }
            } else if (MapScene.player.actionId == 15) {
                if (MapScene.player.animEnded) {
                    MapScene.player.setAction(0, false);
                } else {
                    if (MapScene.player.animFrame == 2 && MapScene.player.animTick == 0) {
                        attackNearest(MapScene.player.actionId);
                    }
                    MapScene.player.moveForward(0);
                }
            } else if (MapScene.player.actionId == 27) {
                // Action 27, started by skill 12, pushes the player backwards at 1536 and calls
                // attackNearest every frame until the animation ends.
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                } else {
                    MapScene.player.moveBackward(1536);
                    attackNearest(MapScene.player.actionId);
                }
            } else if (MapScene.player.actionId == 30) {
                // Action 30, started by skill 13. Frame 1 at tick 0 spawns effect object 18 and
                // darkens the scene. On frame 2 object 20 is spawned and sent forward at 4096 with
                // a screen shake, and every frame other than 1 lifts the blackout.
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                } else if (MapScene.player.animFrame == 1) {
                    if (MapScene.player.animTick == 0) {
                        MapScene.spawnObject(-1, -1, 18, 0, MapScene.player.getDirection(), -32752, 0,
                                MapScene.player.posX, MapScene.player.posY);
                        MapScene.setBlackout(true);
                    }
                } else {
                    if (MapScene.player.animFrame == 2) {
                        Unit animObj = (Unit) MapScene.spawnObject(-1, -1, 20, 0, MapScene.player.getDirection(), 0, 0,
                                MapScene.player.posX, MapScene.player.posY);
                        if (animObj != null) {
                            animObj.moveForward(4096);
                        }
                        MapScene.setShake(8, true);
                    }
                    MapScene.setBlackout(false);
                }
            } else if (MapScene.player.actionId == 33) {
                // Action 33, started by skill 14, works like action 30 with objects 19 and 21. Its
                // first effect is offset from the player by direction: up (-3, -40), right (24,
                // -16), left (-24, -16) and down (0, 13).
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                } else if (MapScene.player.animFrame == 1) {
                    if (MapScene.player.animTick == 0) {
                        int x = MapScene.player.posX;
                        int y = MapScene.player.posY;
                        if (MapScene.player.getDirection() == 0) {
                            x -= 3;
                            y -= 40;
                        } else if (MapScene.player.getDirection() == 2) {
                            x += 24;
                            y -= 16;
                        } else if (MapScene.player.getDirection() == 6) {
                            x -= 24;
                            y -= 16;
                        } else if (MapScene.player.getDirection() == 4) {
                            y += 13;
                        }
                        MapScene.spawnObject(-1, -1, 19, 0, MapScene.player.getDirection(), -32752, 0, x, y);
                        MapScene.setBlackout(true);
                    }
                } else {
                    if (MapScene.player.animFrame == 2) {
                        Unit animObj = (Unit) MapScene.spawnObject(-1, -1, 21, 0, MapScene.player.getDirection(), 0, 0,
                                MapScene.player.posX, MapScene.player.posY);
                        if (animObj != null) {
                            animObj.moveForward(4096);
                        }
                        MapScene.setShake(8, true);
                    }
                    MapScene.setBlackout(false);
                }
            } else if (MapScene.player.actionId == 36) {
                // Action 36, started by skill 15. Frame 1 at tick 0 plays the hit sound and spawns
                // object 22 well ahead of the player (164 up, 126 down, 140 left or right). From
                // frame 2 on the screen shakes and attackNearest runs every frame, which for this
                // action hits every enemy in its wider range. Shaking stops when the animation
                // ends.
                if (MapScene.player.animEnded) {
                    MapScene.setShaking(false);
                    MapScene.player.setAction(0, false);
                } else if (MapScene.player.animFrame == 1) {
                    if (MapScene.player.animTick == 0) {
                        playSound(1, false);
                        int x = 0;
                        int y = 0;
                        if (MapScene.player.getDirection() == 0) {
                            y = -164;
                            x = -1;
                        } else if (MapScene.player.getDirection() == 4) {
                            y = 126;
                            x = -1;
                        } else if (MapScene.player.getDirection() == 6) {
                            x = -140;
                            y = -25;
                        } else if (MapScene.player.getDirection() == 2) {
                            x = 140;
                            y = -25;
                        }
                        MapScene.spawnObject(-1, -1, 22, 0, MapScene.player.getDirection(), -32752, 0,
                                MapScene.player.posX + x, MapScene.player.posY + y);
                    }
                } else if (MapScene.player.animFrame >= 2) {
                    MapScene.setShaking(true);
                    attackNearest(MapScene.player.actionId);
                }
            } else if (MapScene.player.actionId == 39) {
                // Action 39, started by skill 16, deals its damage once, when the animation ends:
                // every active, targetable object whose screen position is strictly inside the
                // screen is hit. Before that, frame 1 at tick 0 darkens the scene and spawns
                // object 23, and every other frame plays the sound and shakes the screen.
                if (MapScene.player.animEnded) {
                    MapScene.setShaking(false);
                    MapScene.setBlackout(false);
                    MapScene.player.setAction(0, false);
                    // 命中屏幕内所有可攻击的敌人
                    for (int i = 1; i < 48; i++) {
                        if (MapScene.objects[i].active && ((Unit) MapScene.objects[i]).isTargetable()
                                && MapScene.objects[i].getRelativeX() > 0
                                && MapScene.objects[i].getRelativeX() < MapConfig.screenWidth
                                && MapScene.objects[i].getRelativeY() > 0
                                && MapScene.objects[i].getRelativeY() < MapConfig.screenHeight) {
                            hitEnemy((Unit) MapScene.objects[i], 39);
                        }
                    }
                } else if (MapScene.player.animFrame == 1) {
                    if (MapScene.player.animTick == 0) {
                        MapScene.setBlackout(true);
                        MapScene.spawnObject(-1, -1, 23, 0, MapScene.player.getDirection(), -32752, 0,
                                MapScene.player.posX - 2, MapScene.player.posY - 6);
                    }
                } else {
                    playSound(1, false);
                    MapScene.setShaking(true);
                }
            } else if (MapScene.player.actionId == 42) {
                // Action 42, started by skill 20, ends with the same screen-wide hit as action 39.
                // On frame 4, object 53 is spawned at a random spot in the view on the even ticks
                // 0 to 14, up to eight times.
                if (MapScene.player.animEnded) {
                    MapScene.setShaking(false);
                    MapScene.setBlackout(false);
                    MapScene.player.setAction(0, false);
                    for (int i = 1; i < 48; i++) {
                        if (MapScene.objects[i].active && ((Unit) MapScene.objects[i]).isTargetable()
                                && MapScene.objects[i].getRelativeX() > 0
                                && MapScene.objects[i].getRelativeX() < MapConfig.screenWidth
                                && MapScene.objects[i].getRelativeY() > 0
                                && MapScene.objects[i].getRelativeY() < MapConfig.screenHeight) {
                            hitEnemy((Unit) MapScene.objects[i], 42);
                        }
                    }
                } else if (MapScene.player.animFrame == 1) {
                    if (MapScene.player.animTick == 0) {
                        MapScene.setBlackout(true);
                        MapScene.spawnObject(-1, -1, 23, 0, MapScene.player.getDirection(), -32752, 0,
                                MapScene.player.posX - 2, MapScene.player.posY - 6);
                    }
                } else {
                    if (MapScene.player.animFrame == 4) {
                        playSound(1, false);
                        MapScene.setShaking(true);
                        if (MapScene.player.animTick >= 0 && MapScene.player.animTick <= 14
                                && (MapScene.player.animTick & 1) == 0) {
                            MapScene.spawnObject(-1, -1, 53, 0, 0, 16, 0,
                                    ScreenTransition.randomInRange(MapScene.getViewX() + 10,
                                            MapScene.getViewX() + (MapConfig.viewWidth - 20)),
                                    ScreenTransition.randomInRange(MapScene.getViewY() + 30,
                                            MapScene.getViewY() + (MapConfig.viewHeight - 30)));
                        }
                    }
                    MapScene.setBlackout(false);
                }
            } else if (MapScene.player.actionId == 18) {// hit
                // Action 18 is the hit reaction that doEnemyAttack sets. On frame 0 it ends any
                // blackout or shake left by a skill and knocks the player back by 768, 512 and 256
                // on ticks 1 to 3, then stops.
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.setAction(0, false);
                } else if (MapScene.player.animFrame == 0) {
                    if (MapScene.isBlackout()) {
                        MapScene.setBlackout(false);
                    }
                    MapScene.setShaking(false);
                    if (MapScene.player.animTick == 1) {
                        MapScene.player.moveBackward(768);
                    } else if (MapScene.player.animTick == 2) {
                        MapScene.player.moveBackward(512);
                    } else if (MapScene.player.animTick == 3) {
                        MapScene.player.moveBackward(256);
                    } else {
                        MapScene.player.moveForward(0);
                    }
                }
            } else if (MapScene.player.actionId == 24) {
                // Action 24 is death. After its animation the HUD folds and a wipe-in starts,
                // unless one is already running or the screen is already black. Once the
                // transition reports BLACK_SCREEN while this branch runs, game over (state 9) is
                // requested.
                if (MapScene.player.animEnded) {
                    MapScene.player.moveForward(0);
                    MapScene.player.endAction();
                    hideHud(false);
                    if (ScreenTransition.getMode() != ScreenTransition.MODE_WIPE_IN
                            && ScreenTransition.getMode() != ScreenTransition.BLACK_SCREEN) {
                        ScreenTransition.setMode(ScreenTransition.MODE_WIPE_IN);
                    }
                    if (ScreenTransition.getMode() == ScreenTransition.BLACK_SCREEN) {
                        setNextState((byte) 9);
                    }
                } else if (MapScene.player.animFrame != 0) {
                    MapScene.player.moveForward(0);
                }
            } else if (MapScene.player.actionId == 45) {
                if (MapScene.player.animEnded) {
                    MapScene.player.setAction(0, false);
                } else if (MapScene.player.animFrame == 1 && MapScene.player.animTick == 0) {
                    // screenFlash makes the next frame paint the whole screen white once, as a
                    // flash.
                    screenFlash = true;
                }
            }
        }
    }

    /**
     * Starts unfolding (state 2, from step 0) unless the HUD is already shown or unfolding.
     */
    private static void showHud() {
        if (hudState != 1 && hudState != 2) {
            hudState = 2;
            hudStep = 0;
        }
    }

    /**
     * A slide lasts 8 steps. When it ends, an unfolding HUD (2) becomes shown (1), any other state
     * becomes hidden (0), and hudStep returns to -1.
     */
    private static void stepHudSlide() {
        if (hudStep != -1) {
            hudStep++;
            if (hudStep >= 8) {
                hudStep = -1;
                hudState = hudState == 2 ? 1 : 0;
            }
        }
    }

    /**
     * A new popup replaces any visible one and restarts its timer.
     */
    public static void showPopup(byte type, int arg) {
        popupType = type;
        popupArg = arg;
        popupTimer = 0;
    }

    /**
     * The item is removed only when useConsumable accepted it, and hotkey counts are refreshed
     * either way. An empty slot (id -1) only triggers the refresh.
     */
    public static void useItem(int slot) {
        int itemId = inventory.getItemId(slot);
        if (itemId != -1 && useConsumable(itemId)) {
            inventory.removeItem(slot);
        }
        refreshHotkeyCounts();
    }

    /**
     * A skill may sit in only one slot, so any other slot holding it is emptied first. The new
     * slot starts ready (-1).
     */
    public static void setSkillSlot(int slot, int skill) {
        for (int i = 0; i < skillSlots.length; i++) {
            if (skillSlots[i] == skill) {
                skillSlots[i] = -1;
                skillCooldowns[i] = -1;
            }
        }
        skillSlots[slot] = skill;
        skillCooldowns[slot] = 0;
        skillCooldowns[slot] = -1;
    }

    /**
     * The content type comes from the text after the first dot of the name: "mid" gives audio/midi
     * and anything else audio/x-wav, so "a.mid" plays as MIDI. Any exception is swallowed and
     * leaves the entry null, and playSound tries to load it again.
     */
    private static void loadSound(int index, String name) {
        try {
            String type = name.substring(name.indexOf(".") + 1);
            System.out.println("sound type = " + type);
            soundPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(
                    ImageResourceLoader.loadBytes(name, MapConfig.usePackedResources)),
                    type.equals("mid") ? "audio/midi" : "audio/x-wav");
            // A player that is already prefetched is deallocated so it holds no audio
            // resources until it is first played.
            if (soundPlayers[index].getState() == Player.PREFETCHED) {
                soundPlayers[index].deallocate();
            }
            // The listener is the single GameScreen instance stored in instance by the constructor.
            // playerUpdate uses it to loop music.
            soundPlayers[index].addPlayerListener(instance);
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound, looping when loop is true. While muted (volume 0) nothing starts: a looping
     * request only records its index as current and paused, so setVolume can start it later, and a
     * one-shot request is dropped. A negative index is ignored.
     */
    private static void playSound(int index, boolean loop) {
        if (volume == 0) {
            if (loop) {
                currentMusicId = index;
                pausedMusicId = currentMusicId;
            }
        } else if (index >= 0) {
            loopMusic = loop;
            try {
                if (soundPlayers[index] == null) {
                    loadSound(index, soundFiles[index]);
                }
                switch (soundPlayers[index].getState()) {
                    // The fall-through from UNREALIZED is deliberate: an unrealized player is
                    // realized and then prefetched. Any other state, such as started or closed,
                    // returns without playing.
                    case Player.UNREALIZED:
                        soundPlayers[index].realize();
                    case Player.REALIZED:
                        soundPlayers[index].prefetch();
                        break;
                    case Player.PREFETCHED:
                        break;
                    default:
                        return;
                }
                // The volume control is fetched, and the level applied to it, only when an index
                // other than the current one starts.
                if (currentMusicId != index && volume > 0) {
                    volumeControl = null;
                    volumeControl = (VolumeControl) soundPlayers[index].getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
                // loopMusic is set on every call made with a non-zero volume, and currentMusicId
                // after each successful start, for effects as well as music.
                soundPlayers[index].start();
                currentMusicId = index;
            } catch (Exception e) {
            }
        }
    }

    /**
     * The monster type is read from the enemy's monsterRow.
     */
    public static void handleEnemyKilled(Unit enemy) {
        // monsterStats holds 9 entries per monster type. Here [4] is its level, [6] its maximum
        // gold, [7] an item id and [8] an equipment group, with -1 meaning none.
        byte monsterType = enemy.monsterRow;
        short monsterLevel = GameData.monsterStats[monsterType * 9 + 4];
        // Base exp is 20 plus 10 per monster level. Example: a level 5 monster gives 70, and a
        // level 8 player is 3 levels above it, so 70 / 3 = 23. A gap over 6 divides by 6, and a
        // monster at or above the player's level gives the full amount.
        int exp = 20 + 10 * monsterLevel;
        int levelGap = myLevel - monsterLevel;
        // 等级差过大时获得的经验值减少，最多除以 6
        if (levelGap > 0) {
            exp /= levelGap > 6 ? 6 : levelGap;
        }
        // The exp bonus is a percentage added before the expMultiplier multiplier. Example: 13 with
        // expBonus 10 gives 13 + 1 = 14, then times expMultiplier.
        addExperience((exp + exp * expBonus / 100) * expMultiplier);
        // One roll chooses at most one drop. With dropBonus 0, a roll above 900 drops equipment,
        // above 800 an item, above 100 gold, and anything lower nothing.
        int roll = ScreenTransition.randomInRange(0, 1000);
        if (roll > 900 - dropBonus * 10) {
            short equipGroup = GameData.monsterStats[monsterType * 9 + 8];
            if (equipGroup != -1) {
                // Tier within the group: below 700 gives tier 0, below 990 tier 1, otherwise tier
                // 2, and the id is group * 3 + tier.
                int quality = ScreenTransition.randomInRange(0, 1000);
                int equipId;
                if (quality < 700) {
                    equipId = equipGroup * 3;
                } else if (quality < 990) {
                    equipId = equipGroup * 3 + 1;
                } else {
                    equipId = equipGroup * 3 + 2;
                }
                MapScene.spawnObject(-1, -1, -7, equipId, 0, 0, 0, enemy.posX, enemy.posY);
            }
        } else if (roll > 800 - dropBonus * 10) {
            int itemId = GameData.monsterStats[monsterType * 9 + 7];
            if (itemId != -1) {
                // The table item drops as it is, except that a chance below 100 replaces it with 8
                // + kind * 5 + grade, using a random kind and a grade of 3 above 90, 2 above 80, 1
                // above 60, else 0. Example: kind 2 with chance 85 gives item 20.
                int chance = ScreenTransition.randomInRange(0, 1000);
                if (chance < 100) {
                    int kind = ScreenTransition.randomInRange(0, 6);
                    int grade = 0;
                    if (chance > 90) {
                        grade = 3;
                    } else if (chance > 80) {
                        grade = 2;
                    } else if (chance > 60) {
                        grade = 1;
                    }
                    itemId = 8 + kind * 5 + grade;
                }
                MapScene.spawnObject(-1, -1, -6, itemId, 0, 0, 0, enemy.posX, enemy.posY);
            }
        } else if (roll > 100 - dropBonus * 10) {
            short maxGold = GameData.monsterStats[monsterType * 9 + 6];
            // The local gold shadows the field, hence GameScreen.gold below. The amount lies
            // between half the maximum and the maximum.
            int gold = ScreenTransition.randomInRange(maxGold >> 1, maxGold);
            showPopup((byte) 0, gold);
            GameScreen.gold += gold;
        }
        // The death effect is spawned, the enemy's flags are changed and it is released back to
        // the scene.
        MapScene.spawnObject(-1, -1, 11, 0, 0, 0, 0, enemy.posX, enemy.posY);
        enemy.flags |= 0x40;
        enemy.flags &= ~2;
        MapScene.releaseObject(enemy);
    }

    /**
     * When called from this class, skill is the player's action id (9, 12, 15, 27, 36, 39 or 42).
     * Objects that are not enemies, while in action 0, switch to action 1 and may drop a random
     * item on a roll below 100 of 1000. Enemies with energy left get a hit effect, a reaction and
     * damage.
     */
    public static void hitEnemy(Unit enemy, int skill) {
        if (!enemy.isEnemy()) {
            if (enemy.actionId == 0) {
                enemy.setAction(1, false);
                if (ScreenTransition.randomInRange(0, 1000) < 100) {
                    int itemId = ScreenTransition.randomInRange(0, 8);
                    if (itemId != -1) {
                        MapScene.spawnObject(-1, -1, -6, itemId, 0, 0, 0, enemy.posX, enemy.posY);
                    }
                }
            }
        } else if (enemy.energy > 0) {
            MapScene.spawnObject(-1, -1, 10, 0, 0, -32752, 0, enemy.posX, enemy.posY);
            enemy.flags &= ~0x80;
            enemy.moveForward(0);
            // An enemy already in state 9 keeps it and only takes damage. Otherwise combo step 9
            // sets state 5, step 12 sets state 6, action 30 sets state 9 with status 0 and returns
            // before any damage, and any other id sets the hurt state 7.
            if (enemy.stateId != 9) {
                if (skill == 9) {
                    enemy.setState((byte) 5);
                    enemy.onAction(6);
                } else if (skill == 12) {
                    enemy.setState((byte) 6);
                    enemy.onAction(7);
                } else {
                    if (skill == 30) {
                        System.out.println("bingshui");
                        enemy.setState((byte) 9);
                        enemy.statusEffect = 0;
                        enemy.statusTimer = 0;
                        return;
                    }
                    enemy.setState((byte) 7);
                    enemy.onAction(8);
                    // Skill 33 first plays the normal hurt reaction and then overrides it with
                    // state 9. Its statusEffect is 1, where skill 30 uses 0.
                    if (skill == 33) {
                        enemy.setState((byte) 9);
                        enemy.onAction(0);
                        enemy.statusEffect = 1;
                        enemy.statusTimer = 0;
                    }
                }
            }
            // Damage starts from calcPlayerDamage. The skill actions then scale it by the percent
            // in their skill's table at 9 * skill + level - 1: action 27 uses skill 12, 36 skill
            // 15, 39 skill 16 and 42 skill 20. Example: 40 damage with a table value of 150
            // becomes 60. A result of 0 or less becomes a random 0 to 2.
            int damage = 0;
            boolean critical = false;
            if (enemy.isEnemy()) {//计算伤害
                byte monsterType = enemy.monsterRow;
                if (ScreenTransition.randomInRange(1, 101) <= critRate / 10) {//暴击判定
                    critical = true;
                }
                damage = calcPlayerDamage(monsterType);
                if (skill == 27) {
                    if (GameData.skillLevels[12] > 0) {
                        damage = damage * GameData.skillValues[108 + (GameData.skillLevels[12] - 1)] / 100;
                    }
                    if (damage <= 0) {
                        damage = ScreenTransition.randomInRange(0, 2);
                    }
                } else if (skill == 33) {// 必定暴击
                    critical = true;
                } else if (skill == 36) {
                    if (GameData.skillLevels[15] > 0) {
                        damage = damage * GameData.skillValues[135 + (GameData.skillLevels[15] - 1)] / 100;
                    }
                    if (damage <= 0) {
                        damage = ScreenTransition.randomInRange(0, 2);
                    }
                } else if (skill == 39) {
                    if (GameData.skillLevels[16] > 0) {
                        damage = damage * GameData.skillValues[144 + (GameData.skillLevels[16] - 1)] / 100;
                    }
                    if (damage <= 0) {
                        damage = ScreenTransition.randomInRange(0, 2);
                    }
                } else if (skill == 42) {
                    if (GameData.skillLevels[20] > 0) {
                        damage = damage * GameData.skillValues[180 + (GameData.skillLevels[20] - 1)] / 100;
                    }
                    if (damage <= 0) {
                        damage = ScreenTransition.randomInRange(0, 2);
                    }
                }
                if (critical) {//额外伤害
                    // critBonus is the extra percentage added on a critical hit. Example: 40
                    // damage with the default 100 becomes 80.
                    damage += damage * critBonus / 100;
                }
                // A critical hit also shakes the screen.
                if (critical) {//暴击抖动
                    MapScene.setShake(8, false);
                }
            }
            if (skill == 57) {
                damage = 99999;
            }
            // The hit lowers the enemy's energy, counts toward hitCount, restarts the enemy's
            // health bar and spawns a damage-number object that carries the critical flag.
            enemy.addEnergy(-damage);
            hitCount++;
            enemy.healthBarTimer = 0;
            Unit damageNumber = (Unit) MapScene.spawnObject(-1, -1, -2, damage, 0, -32752, 0, enemy.posX, enemy.posY);
            if (damageNumber != null) {
                damageNumber.critical = critical;//暴击标签显示
            }
            // Here the kill reward runs only for hits from skills 9 and 12. The effect link is
            // broken first, so the released enemy no longer refers to its effect.
            if (enemy.energy <= 0 && (skill == 9 || skill == 12)) {
                if (enemy.effect != null) {
                    enemy.effect.reset();
                    enemy.effect = null;
                }
                handleEnemyKilled(enemy);
            }
        }
    }

    /**
     * Wrapping leaves room for the scroll bar by taking 6 pixels plus one CJK character width off
     * the given width. The view returns to the top, with both scroll flags cleared until the next
     * draw.
     */
    public static void showMessage(String text, int width) {
        messageLines = ScreenTransition.wrapText(text, null, width - 6 - ScreenTransition.cjkCharWidth);
        messageTopLine = 0;
        canScrollDown = false;
        canScrollUp = false;
    }

    /**
     * The TextBox replaces this canvas on the display. inputText is cleared so updateMenu waits;
     * commandAction sets it and restores the canvas when OK or back is chosen, telling the two
     * commands apart by their labels.
     */
    private void openTextInput(String title, String text, int maxSize, int constraints) {
        inputText = null;
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.addCommand(new Command(GameData.commonButtons[0], Command.OK, 1));
        inputBox.addCommand(new Command(GameData.commonButtons[1], Command.BACK, 1));
        inputBox.setCommandListener(this);
        Display.getDisplay(GameCanvas.midlet).setCurrent(inputBox);
    }

    /**
     * Bar mode draws ten bars, each 7 pixels right of, 2 higher than and 2 taller than the last,
     * and fills bar i while i * 10 is below the volume, so volume 50 fills the first five. Text
     * mode draws an on or off label instead. The left and right arrows sit 55 pixels from the
     * centre.
     */
    public static void drawVolumeBar(Graphics g, int centerX, int centerY) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor('\uf000');
        int barX = centerX - 36;
        int barY = centerY;
        int barHeight = 3;
        int level = 0;
        if (volumeBarMode) {
            for (int i = 0; i < 10; i++) {
                if (level < volume) {
                    g.setColor('\uf000');
                    g.fillRect(barX, barY, 5, barHeight);
                }
                g.setColor(0);
                g.drawRect(barX, barY, 5, barHeight);
                barX += 7;
                barY -= 2;
                barHeight += 2;
                level += 10;
            }
        } else {
            ScreenTransition.drawOutlinedString(g, volume == 0 ? "声音 关" : "声音 开",
                    centerX, centerY - 6 - (ScreenTransition.fontHeight >> 1), 17, 0, 16777215, 1);
        }
        drawArrowButton(g, centerX - 35 - 20, centerY - 5, 6, 0, 11571280);
        drawArrowButton(g, centerX + 35 + 20, centerY - 5, 2, 0, 11571280);
    }

    /**
     * Draws the item in an inventory slot centred on x, y, with its count at the bottom right when
     * it is above 1. An empty slot draws nothing.
     */
    public static void drawSlotItem(Graphics g, int x, int y, int slot) {
        int itemId = inventory.getItemId(slot);
        int count = inventory.getItemCount(slot);
        if (itemId != -1) {
            drawItemIcon(g, x - 8, y - 8, itemId);
            if (count > 1) {
                drawDigit(g, x + 8, y + 8, count);
            }
        }
    }

    /**
     * Draws value digit by digit from the right, centred on x with its bottom at y, from a strip
     * whose column is the digit and whose row selects the colour row. Style 1 uses 24-pixel glyphs
     * from sprites[19], otherwise 16-pixel glyphs from sprites[17].
     */
    public static void drawNumber(Graphics g, int x, int y, int value, int row, int style) {
        int digitWidth = 16;
        int digitHeight = 16;
        if (style == 1) {
            digitWidth = 24;
            digitHeight = 24;
        }
        int step = digitWidth + 1;
        int top = y - digitHeight;
        int length = String.valueOf(value).length();
        // Left edge of the last digit, chosen so the whole number centres on x. Example: x 100,
        // step 17 and three digits give (200 - 17 + 34) >> 1 = 108, then 91 and 74, spanning 74 to
        // 124.
        int drawX = (x << 1) - step + step * (length - 1) >> 1;
        for (int i = length - 1; i >= 0; i--) {
            int digit = value % 10;
            // For a negative value the remainder is negative, and that glyph is skipped.
            if (digit >= 0) {
                g.setClip(drawX, top, digitWidth, digitHeight);
                g.drawImage(style == 1 ? sprites[19] : sprites[17],
                        drawX - digit * digitWidth, top - row * digitHeight, 20);
            }
            drawX -= step;
            value /= 10;
        }
    }

    /**
     * Draws a white outline, then a fill of value * width / max pixels: red for type 0, blue for
     * 1, green for 2 and black for any other type. Example: 30 of 60 on a 40-pixel bar fills 20.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int value, int max, int type) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(16777215);
        g.drawRect(x - 1, y, width + 1, 5);
        int color = 0;
        if (type == 0) {
            color = 16711680;
        } else if (type == 1) {
            color = 255;
        } else if (type == 2) {
            color = '\uff00';
        }
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(color);
        g.fillRect(x, y + 1, value * width / max, 4);
    }

    /**
     * Scroll bar with end caps. The thumb height is visible * track / total, capped at the track.
     * Its step per line is kept in 1/1024 pixels, and the rounding remainder rest is added at the
     * last position so the thumb ends exactly at the bottom of the track.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int width, int height,
            int visible, int total, int offset) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(41, 56, 41);
        g.fillRect(x, y, width, height);
        g.setColor(156, 121, 140);
        int right = width - 1;
        int bottom = height - 1;
        g.drawRect(x, y, right, bottom);
        g.drawRect(x, y, right, 6);
        g.drawRect(x, y + bottom - 6, right, 6);
        // A small plus mark is drawn in each end cap.
        g.drawLine(x + 1 + (right - 3 >> 1), y + 3, x + (right - 3 >> 1) + 3, y + 3);
        g.drawLine(x + 1 + (right - 3 >> 1) + 1, y + 2, x + 1 + (right - 3 >> 1) + 1, y + 4);
        g.drawLine(x + 1 + (right - 3 >> 1), y + bottom - 6 + 3, x + (right - 3 >> 1) + 3, y + bottom - 6 + 3);
        g.drawLine(x + 1 + (right - 3 >> 1) + 1, y + bottom - 6 + 2, x + 1 + (right - 3 >> 1) + 1, y + bottom - 6 + 4);
        // Example: track 100 with 5 of 12 lines visible gives thumb 41, step (59 << 10) / 7 = 8630
        // and rest 59 - (8630 * 7 >> 10) = 1, so at offset 7 the thumb sits at 58 + 1 = 59, the
        // end of the track.
        int track = bottom - 15;
        g.setColor(198, 178, 148);
        // A total of 0 or less is treated as 1, so the division below cannot divide by zero.
        if (total <= 0) {
            total = 1;
        }
        int thumb = visible * track / total;
        if (thumb > track) {
            thumb = track;
        }
        int step = 0;
        int rest = 0;
        if (visible < total) {
            step = (track - thumb << 10) / (total - visible);
            rest = track - thumb - (step * (total - visible) >> 10);
        }
        g.fillRect(x + 2, y + 8 + (step * offset >> 10) + (offset + visible < total ? 0 : rest), right - 3, thumb);
    }

    /**
     * Draws text with the 7x7 glyph sheet in sprites[1], from the last character back, 8 pixels
     * apart. Digits use the column character minus '0', and '/', '*', '+', '-' and '%' use columns
     * 10 to 14; a space leaves a gap. align -1 ends the text just left of x, 0 centres it on x,
     * and any other value starts it at x.
     */
    public static void drawDigitString(Graphics g, int x, int y, String text, int align, int row) {
        int length = text.length();
        int drawX;
        if (align == -1) {
            drawX = x - 8;
        } else if (align == 0) {
            drawX = (x << 1) - 8 + 8 * (length - 1) >> 1;
        } else {
            drawX = x + 8 * (length - 1);
        }
        for (int i = length - 1; i >= 0; i--) {
            char ch = text.charAt(i);
            int glyph;
            if (ch == '/') {
                glyph = 10;
            } else if (ch == '*') {
                glyph = 11;
            } else if (ch == '+') {
                glyph = 12;
            } else if (ch == '-') {
                glyph = 13;
            } else if (ch == '%') {
                glyph = 14;
            } else if (ch == ' ') {
                glyph = -1;
            } else {
                glyph = ch - 48;
            }
            if (glyph >= 0) {
                g.setClip(drawX, y, 7, 7);
                g.drawImage(sprites[1], drawX - glyph * 7, y - row * 7, 20);
            }
            drawX -= 8;
        }
    }

    /**
     * In image mode (asText false), left 2 draws one icon at the bottom left, and unless right is
     * 3, left 0 and right 1 draw their icons on the sides given by leftSoftKeyNormal, swapped when
     * it is false. Text mode draws GameData.commonButtons labels, with -1 meaning no label on that
     * side.
     */
    public static void drawSoftKeys(Graphics g, int left, int right, boolean asText) {
        if (!asText) {
            if (left == 2) {
                drawImageRegion(g, sprites[11], 0, MapConfig.screenHeight - 11, 0, 17, 10, 11);
            }
            if (right != 3) {
                if (GameCanvas.leftSoftKeyNormal) {
                    if (left == 0) {
                        drawImageRegion(g, sprites[11], 0, MapConfig.screenHeight - 10, 0, 0, 10, 8);
                    }
                    if (right == 1) {
                        drawImageRegion(g, sprites[11], MapConfig.screenWidth - 9, MapConfig.screenHeight - 10, 0, 8, 9, 9);
                    }
                } else {
                    if (left == 0) {
                        drawImageRegion(g, sprites[11], MapConfig.screenWidth - 10, MapConfig.screenHeight - 10, 0, 0, 10, 8);
                    }
                    if (right == 1) {
                        drawImageRegion(g, sprites[11], 0, MapConfig.screenHeight - 10, 0, 8, 9, 9);
                    }
                }
            }
        } else {
            g.setColor(16777215);
            int textY = MapConfig.screenHeight - ScreenTransition.fontHeight - 2;
            if (GameCanvas.leftSoftKeyNormal) {
                if (left != -1) {
                    g.drawString(GameData.commonButtons[left], 2, textY, 20);
                }
                if (right == -1) {
                    return;
                }
                g.drawString(GameData.commonButtons[right],
                        MapConfig.screenWidth - g.getFont().stringWidth(GameData.commonButtons[right]) - 2, textY, 20);
            } else {
                if (right != -1) {
                    g.drawString(GameData.commonButtons[right], 2, textY, 20);
                }
                if (left == -1) {
                    return;
                }
                g.drawString(GameData.commonButtons[left],
                        MapConfig.screenWidth - g.getFont().stringWidth(GameData.commonButtons[left]) - 2, textY, 20);
            }
        }
    }

    /**
     * Draws an equipment icon with its gem sockets. equipmentStats[id * 9 + 8] sockets appear as
     * 4x4 white squares along the icon's bottom right, filled red when the socket holds a gem.
     * Example: 2 sockets put squares 6 and 11 pixels from the icon's left edge.
     */
    public static void drawEquipSlot(Graphics g, int x, int y, int[] equip) {
        if (equip[0] != -1) {
            drawEquipIcon(g, x, y, equip[0]);
            int left = x - 8;
            int top = y - 8;
            short gemSlots = GameData.equipmentStats[equip[0] * 9 + 8];
            if (gemSlots > 0) {
                for (int i = 0; i < gemSlots; i++) {
                    g.setColor(16777215);
                    g.fillRect(left + 16 - (gemSlots - i) * 5, top + 16 - 5, 4, 4);
                    g.setColor(equip[1 + i] >= 0 ? 16711680 : 0);
                    g.fillRect(left + 16 - (gemSlots - i) * 5 + 1, top + 16 - 5 + 1, 2, 2);
                }
            }
        }
    }

    /**
     * Draws the width by height region of image starting at srcX, srcY onto x, y by clipping to
     * the target rectangle and shifting the image. The clip stays set, and the later drawing code
     * sets its own clip.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y,
            int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
    }

    /**
     * Creates every sound player up front, in soundFiles order.
     */
    private static void loadSounds(String[] names) {
        soundFiles = names;
        soundPlayers = new Player[soundFiles.length];
        for (int i = 0; i < soundPlayers.length; i++) {
            loadSound(i, soundFiles[i]);
        }
    }

    private static void loadGameOverImage() {
        try {
            gameOverImage = ImageResourceLoader.loadImage("gameover" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void releaseGameOverImage() {
        gameOverImage = null;
    }

    /**
     * Any key on the game-over screen returns to the title menu.
     */
    private static void checkAnyKey() {
        if (GameCanvas.anyPressed()) {
            setNextState((byte) 2);
        }
    }

    /**
     * The foreword image was dropped when the title menu was left, so it is loaded again. The
     * ending text is wrapped into ScreenTransition.lines, and myAnimStep restarts the scroll at 0.
     */
    private static void showEpilogue() {
        try {
            menuImages[5] = ImageResourceLoader.loadImage("foreword" + MapConfig.IMG_TYPE, MapConfig.usePackedResources, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScreenTransition.wrapText("消灭魔兽教皇以后，整个大陆的魔兽都平静了下来！|恭喜您通关|开发人员：|Example Studio|继续游戏将进入二周目模式，装备与属性将继承",
                null, MapConfig.screenWidth - 10);
        myAnimStep = 0;
    }

    private static void releaseForeword() {
        menuImages[5] = null;
    }

    /**
     * Epilogue scroll speed: one pixel per frame, or five while fire, up or down is held.
     * drawEpilogue detects the end.
     */
    private static void updateScrollText() {
        myAnimStep++;
        if (GameCanvas.isHeld(1048576) || GameCanvas.isHeld(2) || GameCanvas.isHeld(1)) {
            myAnimStep += 4;
        }
    }

    /**
     * Every player is closed and its slot emptied, so any later playSound must reload from
     * soundFiles.
     */
    private static void stopAllSounds() {
        // Players are stopped before they are closed.
        stopAllPlayers();
        if (soundPlayers != null) {
            for (int i = 0; i < soundPlayers.length; i++) {
                if (soundPlayers[i] != null) {
                    try {
                        soundPlayers[i].close();
                    } catch (Exception e) {
                    }
                }
                soundPlayers[i] = null;
            }
        }
        currentMusicId = -1;
        pausedMusicId = -1;
        volumeControl = null;
        System.gc();
    }

    /**
     * Stops every player through stopSound, which does nothing while the volume is 0. The players
     * stay allocated.
     */
    private static void stopAllPlayers() {
        if (soundPlayers != null) {
            for (int i = 0; i < soundPlayers.length; i++) {
                stopSound(i);
            }
        }
    }

    /**
     * Writes eight bytes in the order loadOptions reads them. writeByte keeps only the low 8 bits,
     * so each value, bagSize and itemCapacity included, must lie within -128 to 127 to come back
     * unchanged; 200 would return as -56.
     */
    private static void saveOptions() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        try {
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
            out.writeByte(expMultiplier);
            out.writeByte(barShowOn ? 1 : 0);
            out.writeByte(newGamePlus);
            out.writeByte(hideSkill ? 1 : 0);
            out.writeByte(bkgSound ? 1 : 0);
            out.writeByte(GameData.bagSize);
            out.writeByte(GameData.itemCapacity);
            out.writeByte(myDefEnabled ? 1 : 0);
            data = byteStream.toByteArray();
            out.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The record name "gunoption" must match the one loadOptions reads.
        GameCanvas.saveRecord(data, "gunoption");
    }

    /**
     * Without a stored record the defaults stay. The byte order mirrors saveOptions.
     */
    private static void loadOptions() {
        byte[] data = GameCanvas.loadRecord("gunoption");
        if (data != null) {
            ByteArrayInputStream byteStream = null;
            DataInputStream in = null;
            try {
                byteStream = new ByteArrayInputStream(data);
                in = new DataInputStream(byteStream);
                expMultiplier = in.readByte();
                barShowOn = in.readByte() == 1;
                newGamePlus = in.readByte();
                hideSkill = in.readByte() == 1;
                bkgSound = in.readByte() == 1;
                GameData.bagSize = in.readByte();
                GameData.itemCapacity = in.readByte();
                myDefEnabled = in.readByte() == 1;
                in.close();
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                    byteStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the save record into the live globals in exactly the order saveGame writes them, so
     * any change to one method must be made to both. Returns false when no record exists or a read
     * throws.
     */
    private static boolean loadSaveGame() {
        byte[] data = GameCanvas.loadRecord("gun");
        if (data == null) {
            return false;
        }
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        try {
            byteStream = new ByteArrayInputStream(data);
            in = new DataInputStream(byteStream);
            myLevel = in.readShort();
            basePower = in.readShort();
            baseDefense = in.readShort();
            baseAgility = in.readShort();
            basePrecision = in.readShort();
            gold = in.readInt();
            // Energy is read before the stats are rebuilt; recalculateStats at the end lowers it
            // to the new maximum when it is above.
            MapScene.player.energy = in.readShort();
            myMp = in.readShort();
            myExp = in.readInt();
            skillPoints = in.readShort();
            statPoints = in.readShort();
            // The number of skill-level bytes is GameData.skillLevels.length. A record written
            // with a different length is read out of step from this point on.
            for (int i = 0; i < GameData.skillLevels.length; i++) {
                GameData.skillLevels[i] = in.readByte();
            }
            GameCanvas.storyStage = in.readInt();
            // Map position fields are single bytes in the record, so tile coordinates above 127 do
            // not come back unchanged.
            MapScene.mapId = in.readByte();
            MapScene.subMapId = in.readByte();
            MapScene.startSubLayer = in.readByte();
            MapScene.startTileX = in.readByte();
            MapScene.startTileY = in.readByte();
            MapScene.startDirection = in.readByte();
            MapScene.pendingScene = in.readByte();
            MapScene.stageAtMapChange = in.readShort();
            GameCanvas.playerName = in.readUTF();
            // The capacity from the options record is set before the inventory blob, stored with
            // its length first, is loaded.
            inventory.setCapacity(GameData.itemCapacity);
            byte[] itemData = new byte[in.readInt()];
            in.read(itemData);
            inventory.load(itemData);
            for (int i = 0; i < equipBag.length; i++) {
                equipBag[i][0] = in.readShort();
                equipBag[i][1] = in.readByte();
                equipBag[i][2] = in.readByte();
                equipBag[i][3] = in.readByte();
            }
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i][0] = in.readShort();
                equipSlots[i][1] = in.readByte();
                equipSlots[i][2] = in.readByte();
                equipSlots[i][3] = in.readByte();
            }
            for (int i = 0; i < skillSlots.length; i++) {
                skillSlots[i] = in.readByte();
                skillCooldowns[i] = in.readShort();
            }
            // Only the hotkey item ids are stored. refreshHotkeyCounts below restores the counts
            // or unbinds keys whose item is gone.
            for (int i = 0; i < itemHotkeys.length; i++) {
                itemHotkeys[i][0] = in.readByte();
            }
            // GameData.chestOpened is created in initEngine, so this relies on the engine having been
            // set up during the splash.
            for (int i = 0; i < GameData.chestOpened.length; i++) {
                GameData.chestOpened[i] = in.readByte() == 1;
            }
            // Derived values are rebuilt last: hotkey counts, the next-level exp and the combat
            // stats.
            refreshHotkeyCounts();
            computeExpToNext();
            recalculateStats();
            System.out.println("RMS load OK");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Requests a state change, which update applies at the start of the next frame.
     */
    public static final void setNextState(byte state) {
        nextState = state;
    }

    /**
     * An item may be bound to only one hotkey, so the other key is cleared first. The count is
     * read at once, and if the item is not in the inventory the key is unbound again.
     */
    public static void setHotkey(int slot, int itemId) {
        for (int i = 0; i < itemHotkeys.length; i++) {
            if (itemHotkeys[i][0] == itemId) {
                itemHotkeys[i][0] = -1;
                itemHotkeys[i][1] = 0;
            }
        }
        itemHotkeys[slot][0] = itemId;
        refreshHotkeyCounts();
    }

    /**
     * Ignored while the player is dying. The dodge roll compares randomInRange(1, 101) with
     * myDodge and shows a miss object. Otherwise the player turns to face the enemy, plays the hit
     * reaction and takes the damage. Example: an enemy facing 2 turns the player to (2 + 4) & 7 =
     * 6.
     */
    public static void doEnemyAttack(Unit enemy) {
        if (MapScene.player.actionId != 24) {
            if (ScreenTransition.randomInRange(1, 101) < myDodge) {
                MapScene.spawnObject(-1, -1, -5, 0, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY);
            } else {
                MapScene.player.setDirection((byte) (enemy.getDirection() + 4 & 7));
                MapScene.player.setAction(18, false);
                MapScene.spawnObject(-1, -1, 10, 0, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY);
                takeDamage(enemy.monsterRow);
            }
        }
    }

    /**
     * Starts a scene text scroll: the lines go into ScreenTransition.lines, and drawTextScroll
     * shows them from offset 0.
     */
    private static void showTextScroll(String text) {
        textScrolling = true;
        textScrollOffset = 0;
        ScreenTransition.wrapText(text, null, MapConfig.screenWidth - 10);
    }

    /**
     * Draws the minimap inside a two-line frame at x, y and marks the player with a 2x2 red dot at
     * the player's tile coordinates, which treats the image as one pixel per tile.
     */
    private static void drawMinimap(Graphics g, int x, int y) {
        if (map_small != null) {
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            int width = map_small.getWidth();
            int height = map_small.getHeight();
            int imageX = x + 2;
            int imageY = y + 2;
            g.drawImage(map_small, imageX, imageY, 20);
            g.setColor(0);
            g.drawRect(x, y, width + 3, height + 3);
            g.setColor(16777215);
            g.drawRect(x + 1, y + 1, width + 1, height + 1);
            g.setColor(16711680);
            g.fillRect(imageX + MapScene.player.posX / MapConfig.tileSize,
                    imageY + MapScene.player.posY / MapConfig.tileSize, 2, 2);
        }
    }

    /**
     * Draws a 16x16 item icon with its top left at x, y. Types 0 and 1 take column itemId from
     * sprites[3], and type 8 uses the first cell of sprites[26]. Any other type uses sprites[4]
     * with column (itemId - 8) / 5, one column per group of five grades, so item 23 uses column 3.
     */
    public static void drawItemIcon(Graphics g, int x, int y, int itemId) {
        g.setClip(x, y, 16, 16);
        Image image;
        int type = GameData.getItemType(itemId);
        if (type != 0 && type != 1) {
            if (type == 8) {
                image = sprites[26];
            } else {
                image = sprites[4];
                x -= (itemId - 8) / 5 * 16;
            }
        } else {
            image = sprites[3];
            x -= itemId * 16;
        }
        g.drawImage(image, x, y, 20);
    }

    /**
     * Fits as many lines as the height allows, splits the leftover space into top and bottom
     * padding, and draws from messageTopLine. canScrollDown becomes true when lines remain below,
     * and canScrollUp when the top line is not 0; the scroll bar appears only when either holds.
     */
    public static void drawMessageLines(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        short visibleLines = (short) (height / (ScreenTransition.fontHeight + ScreenTransition.gap));
        short padding = (short) (height % (ScreenTransition.fontHeight + ScreenTransition.gap) >> 1);
        int textX = x + (ScreenTransition.cjkCharWidth >> 1);
        int textY = y + padding;
        canScrollDown = false;
        if (messageLines != null) {
            for (int line = messageTopLine; line < messageLines.length; line++) {
                if (line - messageTopLine >= visibleLines) {
                    canScrollDown = true;
                    break;
                }
                drawButtonLabel(g, messageLines[line], textX, textY, 20, false);
                textY += ScreenTransition.fontHeight + ScreenTransition.gap;
            }
            canScrollUp = messageTopLine > 0;
            if (!canScrollDown && !canScrollUp) {
                return;
            }
            drawMessageScrollBar(g, x + width - 6, y + padding, 4, height - (padding << 1),
                    visibleLines, messageLines.length, messageTopLine);
        }
    }

    /**
     * Draws a filled triangle six lines long pointing up (0), right (2), down (4) or left (6),
     * with its tip at x, y, plus a four-line inner fill in innerColor when the colours differ.
     * Other direction values draw nothing.
     */
    private static void drawArrowButton(Graphics g, int x, int y, int direction, int color, int innerColor) {
        g.setColor(color);
        switch (direction) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    g.drawLine(x - i, y + i, x + i, y + i);
                }
                if (color != innerColor) {
                    g.setColor(innerColor);
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 6; i++) {
                    g.drawLine(x - i, y - i, x - i, y + i);
                }
                if (color != innerColor) {
                    g.setColor(innerColor);
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(x - 1 - i, y - i, x - 1 - i, y + i);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < 6; i++) {
                    g.drawLine(x - i, y - i, x + i, y - i);
                }
                if (color != innerColor) {
                    g.setColor(innerColor);
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
                    }
                }
                break;
            case 6:
                for (int i = 0; i < 6; i++) {
                    g.drawLine(x + i, y - i, x + i, y + i);
                }
                if (color != innerColor) {
                    g.setColor(innerColor);
                    for (int i = 0; i < 4; i++) {
                        g.drawLine(x + 1 + i, y - i, x + 1 + i, y + i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same thumb arithmetic as drawScrollBar, on a plain track without end caps.
     */
    private static void drawMessageScrollBar(Graphics g, int x, int y, int width, int height,
            int visible, int total, int offset) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(8997198);
        g.fillRect(x, y, width, height);
        g.setColor(14001480);
        int track = height - 2;
        if (total <= 0) {
            total = 1;
        }
        int thumb = visible * track / total;
        if (thumb > track) {
            thumb = track;
        }
        int step = 0;
        int rest = 0;
        if (visible < total) {
            step = (track - thumb << 10) / (total - visible);
            rest = track - thumb - (step * (total - visible) >> 10);
        }
        g.fillRect(x + 1, y + 1 + (step * offset >> 10) + (offset + visible < total ? 0 : rest), width - 2, thumb);
    }

    /**
     * Draws one line of possibly tagged text through GameCanvas.drawColoredText, with a different
     * base colour when selected.
     */
    private static void drawButtonLabel(Graphics g, String text, int x, int y, int anchor, boolean selected) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(selected ? 10518600 : 5781512);
        GameCanvas.drawColoredText(g, text, x, y, anchor, true);
    }

    /**
     * immediate hides the HUD at once. Otherwise a fold (state 3) starts from step 0, unless the
     * HUD is hidden or already folding.
     */
    private static void hideHud(boolean immediate) {
        if (immediate) {
            if (hudState != 0) {
                hudState = 0;
            }
        } else if (hudState != 0 && hudState != 3) {
            hudState = 3;// fold bottom hud
            hudStep = 0;
        }
    }

    /**
     * Puts equipment into the first empty row among the first GameData.bagSize rows, with empty
     * sockets. Returns false when those rows are full.
     */
    public static boolean addToBag(int itemId) {
        for (int i = 0; i < GameData.bagSize; i++) {
            if (equipBag[i][0] == -1) {
                equipBag[i][0] = itemId;
                equipBag[i][1] = -1;
                equipBag[i][2] = -1;
                equipBag[i][3] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * 0 closes the in-game menu, and any other value opens it.
     */
    public static void setMenuMode(byte mode) {
        menuMode = mode;
    }

    /**
     * The target equipment slot comes from getEquipmentType. Whatever was equipped there swaps
     * back into the bag, gems included.
     */
    public static void equipItem(int bagIndex) {
        // An empty bag row leads straight to the stat and weapon refresh at the end.
        int equipId = equipBag[bagIndex][0];
        if (equipId != -1) {
            int slot = GameData.getEquipmentType(equipId);
            if (equipSlots[slot][0] != -1) {
                int oldId = equipSlots[slot][0];
                int oldGem1 = equipSlots[slot][1];
                int oldGem2 = equipSlots[slot][2];
                int oldGem3 = equipSlots[slot][3];
                equipSlots[slot][0] = equipId;
                equipSlots[slot][1] = equipBag[bagIndex][1];
                equipSlots[slot][2] = equipBag[bagIndex][2];
                equipSlots[slot][3] = equipBag[bagIndex][3];
                // The bag row is emptied before the search below, so the swapped-out item always
                // finds a row: this one or an earlier empty one.
                equipBag[bagIndex][0] = -1;
                equipBag[bagIndex][1] = -1;
                equipBag[bagIndex][2] = -1;
                equipBag[bagIndex][3] = -1;
                // 换下的装备放回背包第一个空位
                for (int i = 0; i < equipBag.length; i++) {
                    if (equipBag[i][0] == -1) {
                        equipBag[i][0] = oldId;
                        equipBag[i][1] = oldGem1;
                        equipBag[i][2] = oldGem2;
                        equipBag[i][3] = oldGem3;
                        break;
                    }
                }
            } else {
                equipSlots[slot][0] = equipId;
                equipSlots[slot][1] = equipBag[bagIndex][1];
                equipSlots[slot][2] = equipBag[bagIndex][2];
                equipSlots[slot][3] = equipBag[bagIndex][3];
                equipBag[bagIndex][0] = -1;
                equipBag[bagIndex][1] = -1;
                equipBag[bagIndex][2] = -1;
                equipBag[bagIndex][3] = -1;
            }
        }
        // Stats and the weapon image are refreshed even when nothing changed.
        recalculateStats();
        loadWeaponImage();
    }

    /**
     * Each equipment type has its own sheet, sprites 12 to 16. The first id of that type is found
     * by scanning equipmentStats rows, and the column is (equipId - firstId) / 3, so the three
     * tiers of a group share one icon. Example: if type 1 starts at id 9, id 14 uses column 1.
     */
    public static void drawEquipIcon(Graphics g, int x, int y, int equipId) {
        int slot = GameData.getEquipmentType(equipId);
        Image image = null;
        if (slot == 0) {
            image = sprites[12];
        } else if (slot == 1) {
            image = sprites[13];
        } else if (slot == 2) {
            image = sprites[14];
        } else if (slot == 3) {
            image = sprites[15];
        } else if (slot == 4) {
            image = sprites[16];
        }
        int left = x - 8;
        int top = y - 8;
        g.setClip(left, top, 16, 16);
        int firstId = 0;
        for (int i = 0; i < GameData.equipmentStats.length; i += 9) {
            if (slot == GameData.equipmentStats[i]) {
                firstId = i / 9;
                break;
            }
        }
        g.drawImage(image, left - (equipId - firstId) / 3 * 16, top, 20);
    }

    /**
     * This scroll's end is detected while drawing: textScrolling is cleared once the last line has
     * passed the top. advanceTextScroll picks that up on the next script step.
     */
    private static void drawTextScroll(Graphics g) {
        // Lines start at baseY and move up by textScrollOffset, one line height apart. Each line's
        // colour is blended between black and white over one line height as it leaves baseY, and
        // blended the other way once it enters the band below the top edge.
        if (textScrolling) {
            g.setColor(0);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            int half = MapConfig.screenHeight / 2;
            int top = 10 + (MapConfig.screenHeight - half >> 1);
            int lineHeight = ScreenTransition.fontHeight + ScreenTransition.gap;
            g.setClip(0, top, MapConfig.screenWidth, MapConfig.screenHeight - top);
            int baseY = MapConfig.screenHeight - ScreenTransition.fontHeight - (MapConfig.screenHeight - half >> 1);
            int offset = textScrollOffset;
            for (int i = 0; i < ScreenTransition.lines.length; i++) {
                int targetColor;
                int startColor;
                int fade;
                if (baseY - offset < top + lineHeight) {
                    targetColor = 0;
                    startColor = 16777215;
                    fade = offset - (baseY - (top + lineHeight));
                } else {
                    targetColor = 16777215;
                    startColor = 0;
                    fade = offset;
                }
                g.setColor(ScreenTransition.blendColor(targetColor, startColor, fade, lineHeight));
                g.drawString(ScreenTransition.lines[i], MapConfig.screenWidth >> 1, baseY - offset, 17);
                offset -= lineHeight;
            }
            if (textScrollOffset > ScreenTransition.lines.length * lineHeight + (baseY - top) - lineHeight) {
                textScrolling = false;
            }
            drawSoftKeys(g, 0, -1, GameData.textSoftKeys);
        }
    }

    /**
     * Skill icons are stacked vertically in sprites[5], 16 pixels per skill.
     */
    public static void drawSkillIcon(Graphics g, int x, int y, int skill) {
        g.setClip(x, y, 16, 16);
        g.drawImage(sprites[5], x, y - skill * 16, 20);
    }

    /**
     * Moves a worn item with its gems into the first empty row of all 30 bag rows and recalculates
     * the stats. Returns false, with nothing changed, when the bag has no empty row.
     */
    public static boolean unequipItem(int slot) {
        for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i][0] == -1) {
                equipBag[i][0] = equipSlots[slot][0];
                equipBag[i][1] = equipSlots[slot][1];
                equipBag[i][2] = equipSlots[slot][2];
                equipBag[i][3] = equipSlots[slot][3];
                equipSlots[slot][0] = -1;
                equipSlots[slot][1] = -1;
                equipSlots[slot][2] = -1;
                equipSlots[slot][3] = -1;
                recalculateStats();
                return true;
            }
        }
        return false;
    }

    // 根据等级、属性点、装备与技能重新计算角色属性
    public static void recalculateStats() {
        // All derived values restart from their defaults before being rebuilt, so repeated calls
        // give the same result for the same inputs.
        myMaxMp = 1;
        myPower = 0;
        myDef = 0;
        myEvasion = 0;
        critRate = 20;
        critBonus = 100;
        expBonus = 0;
        dropBonus = 0;
        // Example for level 3 with baseDefense 8: maxEnergy = 300 + 30 * 2 + 8 * 20 = 520, and
        // myMaxMp = 200 + 20 * 2 = 240 before equipment is added.
        int maxEnergy = 300 + 30 * (myLevel - 1);
        myMaxMp = (short) (200 + 20 * (myLevel - 1));
        myPower = basePower;
        myDef = baseDefense;
        maxEnergy += (short) (baseDefense * 20);
        myEvasion = baseAgility;
        critRate += basePrecision;
        critBonus += basePrecision;

        // equipmentStats uses 9 entries per item. [0] is the slot, [1] power, [2] defence, [3]
        // luck, [4] crit rate in whole percent, [5] crit damage, [6] max energy, [7] myMaxMp, and
        // [8] the number of gem sockets.
        for (int slot = 0; slot < equipSlots.length; slot++) {
            int equipId = equipSlots[slot][0];
            if (equipId != -1) {
                myPower += GameData.equipmentStats[equipId * 9 + 1];
                myDef += GameData.equipmentStats[equipId * 9 + 2];
                myEvasion += GameData.equipmentStats[equipId * 9 + 3];
                critRate += GameData.equipmentStats[equipId * 9 + 4] * 10;
                critBonus += GameData.equipmentStats[equipId * 9 + 5];
                maxEnergy += GameData.equipmentStats[equipId * 9 + 6];
                myMaxMp += GameData.equipmentStats[equipId * 9 + 7];

                // Entries 1 to 3 of an equipment row hold gem ids, with -1 for an empty socket.
                // itemStats uses 3 entries per item and [1] is the bonus amount. The type
                // returned by getItemType selects which stat that amount feeds.
                for (int gem = 1; gem < 4; gem++) {
                    int gemId = equipSlots[slot][gem];
                    if (gemId != -1) {
                        int type = GameData.getItemType(gemId);
                        if (type == 2) {
                            maxEnergy += GameData.itemStats[gemId * 3 + 1];
                        } else if (type == 3) {
                            myMaxMp += GameData.itemStats[gemId * 3 + 1];
                        } else if (type == 4) {
                            dropBonus += GameData.itemStats[gemId * 3 + 1];
                        } else if (type == 5) {
                            expBonus += GameData.itemStats[gemId * 3 + 1];
                        } else if (type == 6) {
                            myEvasion += GameData.itemStats[gemId * 3 + 1];
                        } else if (type == 7) {
                            critRate += GameData.itemStats[gemId * 3 + 1] * 10;
                        }
                    }
                }
            }
        }

        // Skill bonus tables give each skill 9 consecutive entries, one per skill level, and the
        // skill's level is held in GameData.skillLevels. A level of 0 means the skill is not
        // learned and its table is skipped. Example: level 2 of skill 1 reads skillValues[9 + 1].
        if (GameData.skillLevels[0] > 0) {
            maxEnergy += GameData.skillValues[0 + (GameData.skillLevels[0] - 1)];
        }
        if (GameData.skillLevels[1] > 0) {
            myMaxMp += GameData.skillValues[9 + (GameData.skillLevels[1] - 1)];
        }
        if (GameData.skillLevels[5] > 0) {
            myPower += GameData.skillValues[45 + (GameData.skillLevels[5] - 1)];
        }
        if (GameData.skillLevels[6] > 0) {
            myDef += GameData.skillValues[54 + (GameData.skillLevels[6] - 1)];
        }
        if (GameData.skillLevels[7] > 0) {
            myEvasion += GameData.skillValues[63 + (GameData.skillLevels[7] - 1)];
        }

        // The buff adds a percent of the value built so far, so it also scales equipment and skill
        // bonuses. The crit buff adds whole percents times 10 instead.
        Unit player = (Unit) MapScene.player;
        if (player.buffTimer != -1) {
            if (GameData.skillLevels[8] > 0 && player.iconIndex == 8) {
                myPower += myPower * GameData.skillValues[72 + (GameData.skillLevels[8] - 1)] / 100;
            }
            if (GameData.skillLevels[9] > 0 && player.iconIndex == 9) {
                myDef += myDef * GameData.skillValues[81 + (GameData.skillLevels[9] - 1)] / 100;
            }
            if (GameData.skillLevels[10] > 0 && player.iconIndex == 10) {
                myEvasion += myEvasion * GameData.skillValues[90 + (GameData.skillLevels[10] - 1)] / 100;
            }
            if (GameData.skillLevels[11] > 0 && player.iconIndex == 11) {
                critRate += GameData.skillValues[99 + (GameData.skillLevels[11] - 1)] * 10;
            }
        }

        // The new maximum is written to the player, and current energy is lowered to it when
        // above.
        MapScene.player.maxEnergy = maxEnergy;
        if (MapScene.player.energy > maxEnergy) {
            MapScene.player.energy = maxEnergy;
        }
        // Example: evasion 25 gives 25 * 100 / 125 = 20 percent dodge.
        myDodge = (short) diminishingPercent(myEvasion);
    }

    /**
     * Splash state 0 shows the current logo centred on white. State 1 asks whether to enable
     * sound, with the two answers placed according to leftSoftKeyNormal.
     */
    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        if (splashState == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            if (sprites[0] != null) {
                g.drawImage(sprites[0],
                        MapConfig.screenWidth - sprites[0].getWidth() >> 1,
                        MapConfig.screenHeight - sprites[0].getHeight() >> 1, 20);
            }
        } else if (splashState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(16777215);
            g.drawString(GameData.confirmPrompts[0], MapConfig.screenWidth >> 1,
                    MapConfig.screenHeight - ScreenTransition.fontHeight >> 1, 17);
            if (GameCanvas.leftSoftKeyNormal) {
                g.drawString(GameData.commonButtons[4], 2,
                        MapConfig.screenHeight - ScreenTransition.fontHeight - 2, 20);
                g.drawString(GameData.commonButtons[5], MapConfig.screenWidth
                        - ScreenTransition.cjkCharWidth - 2, MapConfig.screenHeight
                        - ScreenTransition.fontHeight - 2, 20);
            } else {
                g.drawString(GameData.commonButtons[5], 2,
                        MapConfig.screenHeight - ScreenTransition.fontHeight - 2, 20);
                g.drawString(GameData.commonButtons[4], MapConfig.screenWidth
                        - ScreenTransition.cjkCharWidth - 2, MapConfig.screenHeight
                        - ScreenTransition.fontHeight - 2, 20);
            }
            drawSoftKeys(g, 4, 5, true);
        }
    }

    /**
     * Draws a count with its bottom-right corner at x, y, using 5x7 glyphs from sprites[6]. Values
     * from 10 up draw the tens glyph left of the units glyph, so 12 draws 1 and then 2.
     */
    private static void drawDigit(Graphics g, int x, int y, int value) {
        x -= 5;
        y -= 7;
        if (value < 10) {
            g.setClip(x, y, 5, 7);
            g.drawImage(sprites[6], x - value * 5, y, 20);
        } else {
            g.setClip(x - 5, y, 5, 7);
            g.drawImage(sprites[6], x - 5 - value / 10 * 5, y, 20);
            g.setClip(x, y, 5, 7);
            g.drawImage(sprites[6], x - value % 10 * 5, y, 20);
        }
    }

    /**
     * Fills energy and magic to their current maxima.
     */
    public static void restoreHpAndMp() {
        MapScene.player.energy = MapScene.player.maxEnergy;
        myMp = myMaxMp;
    }

    /**
     * The bar is 50 units wide, each unit being the text width plus 30, divided by 50, and
     * progress is loadStep units. Example: a text width of 70 gives unit 2, so loadStep 29 fills
     * 58 of 100 pixels. Half the division remainder is added to centre the bar.
     */
    private static void drawLoadingProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int barY = MapConfig.screenHeight >> 1;
        g.setColor(16777215);
        g.drawString("载入中...", MapConfig.screenWidth >> 1, barY
                - (ScreenTransition.gap + ScreenTransition.fontHeight), 17);
        int totalWidth = ScreenTransition.font.stringWidth("载入中...") + 30;
        int unit = totalWidth / 50;
        int progress = loadStep * unit;
        int barX = (MapConfig.screenWidth - totalWidth >> 1) + (totalWidth % 50 >> 1);
        g.setColor(16777215);
        g.drawRect(barX, barY, unit * 50, 3);
        g.fillRect(barX, barY, progress, 3);
        g.drawRect(barX - 15, barY - 30, unit * 50 + 30, 40);
        drawSoftKeys(g, -1, -1, GameData.textSoftKeys);
    }

    /**
     * skillSlots holds the skill id per slot and skillCooldowns holds the cooldown counter, where -1
     * means ready. The counter advances here, in drawing, so cooldowns progress only while the HUD
     * is drawn.
     */
    private static void drawSkillSlot(Graphics g, int x, int y, int slot) {
        // Slot frame: a white outer line, a black inner line, and a red background instead of grey
        // when myMp is below the skill's cost in SKILL_PARAMS[skill * 4 + 2].
        int skill = skillSlots[slot];
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(16777215);
        g.drawRect(x, y, 23, 23);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, 21, 21);
        // 魔力不足时显示红色底
        if (skill != -1 && myMp < GameData.SKILL_PARAMS[skill * 4 + 2]) {
            g.setColor(157, 8, 13);
        } else {
            g.setColor(53, 55, 68);
        }
        g.fillRect(x + 2, y + 2, 20, 20);
        int innerX = x + 2;
        int innerY = y + 2;
        if (skill != -1) {
            drawSkillIcon(g, innerX + 2, innerY + 2, skill);
        }
        g.setClip(innerX, innerY, 20, 20);
        if (skill != -1 && skillCooldowns[slot] != -1) {
            skillCooldowns[slot]++;
            // The cooldown lasts SKILL_PARAMS[skill * 4 + 1] times 10 frames. While it runs, a
            // black pie covering 360 - 360 * counter / cooldown degrees hides the icon and shrinks
            // as time passes. Example: 25 of 100 frames leaves 270 degrees.
            int cooldown = GameData.SKILL_PARAMS[skill * 4 + 1] * 10;
            if (GameData.skillLevels[21] > 0) {
                // The cooldown-reduction skill at skillLevels 21 removes its percentage. Example:
                // a cooldown of 100 frames with 20 percent becomes 80.
                cooldown -= cooldown * GameData.skillValues[189 + (GameData.skillLevels[21] - 1)] / 100;
            }
            if (skillCooldowns[slot] > cooldown) {
                skillCooldowns[slot] = -1;
            } else {
                int angle = 360 - 360 * skillCooldowns[slot] / cooldown;
                g.setColor(0);
                if (angle > 0) {
                    g.fillArc(innerX - 5, innerY - 5, 30, 30, 90, angle);
                }
            }
        }
        // The key label on each slot comes from the status_num sheet, 6 pixels per column.
        int keyIndex = 1;
        if (slot == 0) {
            keyIndex = 1;
        } else if (slot == 1) {
            keyIndex = 3;
        } else if (slot == 2) {
            keyIndex = 7;
        } else if (slot == 3) {
            keyIndex = 9;
        }
        innerX -= 2;
        innerY -= 2;
        g.setClip(innerX, innerY, 6, 7);
        g.drawImage(sprites[9], innerX - 6 * keyIndex, innerY, 20);
    }

    // 按物品编号排序背包，空位排在最后
    public static void sortBag() {
        // Bubble sort over all 30 rows that moves each row's gems together with its id. Empty rows
        // compare as Integer.MAX_VALUE, so they end up at the back.
        for (int pass = 0; pass < equipBag.length; pass++) {
            for (int i = 0; i < equipBag.length - pass - 1; i++) {
                int current = equipBag[i][0];
                int next = equipBag[i + 1][0];
                if (current == -1) {
                    current = Integer.MAX_VALUE;
                }
                if (next == -1) {
                    next = Integer.MAX_VALUE;
                }
                if (current > next) {
                    int id = equipBag[i][0];
                    int gem1 = equipBag[i][1];
                    int gem2 = equipBag[i][2];
                    int gem3 = equipBag[i][3];
                    equipBag[i][0] = equipBag[i + 1][0];
                    equipBag[i][1] = equipBag[i + 1][1];
                    equipBag[i][2] = equipBag[i + 1][2];
                    equipBag[i][3] = equipBag[i + 1][3];
                    equipBag[i + 1][0] = id;
                    equipBag[i + 1][1] = gem1;
                    equipBag[i + 1][2] = gem2;
                    equipBag[i + 1][3] = gem3;
                }
            }
        }
    }

    /**
     * Pages other than 0 and 5 get a full-screen page with their own soft keys. Pages 0 and 5 draw
     * the animated title screen, with page 5 adding its dialog on top. Any other page number draws
     * nothing.
     */
    private static void drawMenu(Graphics g) {
        if (menuPage != 0 && menuPage != 5) {
            int leftKey;
            int rightKey;
            boolean asText;
            if (menuPage == 1) {
                g.setColor(168, 136, 64);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                int width = MapConfig.screenWidth - 8;
                int height = MapConfig.screenHeight - 8;
                ScreenTransition.drawRoundedPanel(g, 4, 4, width, height);
                drawButtonLabel(g, GameData.mainMenuItems[3], MapConfig.screenWidth >> 1, 4 + ScreenTransition.gap, 17, false);
                drawMessageLines(g, 4, 4 + (ScreenTransition.fontHeight + (ScreenTransition.gap << 1)), width,
                        height - (ScreenTransition.fontHeight + (ScreenTransition.gap << 1) + 10));
                leftKey = -1;
                rightKey = 1;
                asText = GameData.textSoftKeys;
            } else if (menuPage == 2) {
                g.setColor(168, 136, 64);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                ScreenTransition.drawRoundedPanel(g, 4, 4, MapConfig.screenWidth - 8, MapConfig.screenHeight - 8);
                drawButtonLabel(g, GameData.mainMenuItems[2], MapConfig.screenWidth >> 1, 4 + ScreenTransition.gap, 17, false);
                drawVolumeBar(g, MapConfig.screenWidth >> 1, MapConfig.screenHeight >> 1);
                leftKey = -1;
                rightKey = 1;
                asText = GameData.textSoftKeys;
            } else if (menuPage == 3) {
                g.setColor(168, 136, 64);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                int width = MapConfig.screenWidth - 8;
                int height = MapConfig.screenHeight - 8;
                ScreenTransition.drawRoundedPanel(g, 4, 4, width, height);
                drawButtonLabel(g, GameData.mainMenuItems[4], MapConfig.screenWidth >> 1, 4 + ScreenTransition.gap, 17, false);
                drawMessageLines(g, 4, 4 + (ScreenTransition.fontHeight + (ScreenTransition.gap << 1)), width,
                        height - (ScreenTransition.fontHeight + (ScreenTransition.gap << 1)));
                leftKey = -1;
                rightKey = 1;
                asText = GameData.textSoftKeys;
            } else if (menuPage == 4) {
                g.setColor(0);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                myMenuScn.drawDialog(g);
                leftKey = 0;
                rightKey = 1;
                asText = GameData.textSoftKeys;
            } else if (menuPage == 6) {
                g.setColor(0);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                // Page 6 scrolls the opening story by myAnimStep with the same fade as
                // drawTextScroll, below the foreword image when it is loaded, and requests game
                // loading once the last line has passed the top.
                int half = MapConfig.screenHeight / 2;
                int top = 10 + (MapConfig.screenHeight - half >> 1);
                int lineHeight = ScreenTransition.fontHeight + ScreenTransition.gap;
                if (menuImages[5] != null) {
                    g.drawImage(menuImages[5], MapConfig.screenWidth >> 1, top, 17);
                    top += menuImages[5].getHeight() + 2;
                }
                g.setClip(0, top, MapConfig.screenWidth, MapConfig.screenHeight - top);
                int baseY = MapConfig.screenHeight - ScreenTransition.fontHeight - (MapConfig.screenHeight - half >> 1);
                int offset = myAnimStep;
                if (ScreenTransition.lines != null) {
                    for (int i = 0; i < ScreenTransition.lines.length; i++) {
                        int targetColor;
                        int startColor;
                        int fade;
                        if (baseY - offset < top + lineHeight) {
                            targetColor = 0;
                            startColor = 16777215;
                            fade = offset - (baseY - (top + lineHeight));
                        } else {
                            targetColor = 16777215;
                            startColor = 0;
                            fade = offset;
                        }
                        g.setColor(ScreenTransition.blendColor(targetColor, startColor, fade, lineHeight));
                        g.drawString(ScreenTransition.lines[i], MapConfig.screenWidth >> 1, baseY - offset, 17);
                        offset -= lineHeight;
                    }
                    if (myAnimStep > ScreenTransition.lines.length * lineHeight + (baseY - top) - lineHeight) {
                        setNextState((byte) 7);
                    }
                }
                leftKey = 0;
                rightKey = 1;
                asText = GameData.textSoftKeys;
            } else if (menuPage == 7) {
                g.setColor(0);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(16777215);
                if (ScreenTransition.lines != null) {
                    String[] lines = ScreenTransition.lines;
                    // Page 7 centres all wrapped lines vertically, without scrolling.
                    int lineY = MapConfig.screenHeight - lines.length * (ScreenTransition.fontHeight + ScreenTransition.gap) >> 1;
                    g.setColor(16777215);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], MapConfig.screenWidth >> 1, lineY, 17);
                        lineY += ScreenTransition.fontHeight + ScreenTransition.gap;
                    }
                }
                leftKey = 0;
                rightKey = 1;
                asText = true;
            } else if (menuPage == 8) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                int textY = MapConfig.screenHeight - (ScreenTransition.fontHeight + ScreenTransition.gap) >> 1;
                g.setColor(16777215);
                g.drawString("确认退出", MapConfig.screenWidth >> 1, textY, 17);
                leftKey = 5;
                rightKey = 4;
                asText = true;
            } else {
                if (menuPage != 10) {
                    return;
                }
                g.setColor(168, 136, 64);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                int width = MapConfig.screenWidth - 8;
                int height = MapConfig.screenHeight - 8;
                ScreenTransition.drawRoundedPanel(g, 4, 4, width, height);
                g.setColor(16777215);
                drawMessageLines(g, 4, 4 + (ScreenTransition.fontHeight + (ScreenTransition.gap << 1)), width,
                        height - (ScreenTransition.fontHeight + (ScreenTransition.gap << 1)));
                leftKey = -1;
                rightKey = 1;
                asText = false;
            }
            drawSoftKeys(g, leftKey, rightKey, asText);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            if (menuImages[0] != null) {
                g.drawImage(menuImages[0], MapConfig.screenWidth - menuImages[0].getWidth() >> 1, 0, 20);
            }
            // 上下两条滚动的底图
            if (menuImages[3] != null) {
                // Enough 36-pixel tiles to cover the width, plus one, shifted by 3 pixels per
                // frame modulo 37. The bottom strip moves right, and the top strip, drawn through
                // drawTransformedRegion, moves left.
                int count = (MapConfig.screenWidth + 36) / 36 + 1;
                int shift = GameCanvas.frameCounter * 3 % 37;
                for (int i = 0; i < count; i++) {
                    g.drawImage(menuImages[3], -36 + i * 36 + shift, MapConfig.screenHeight - 44, 20);
                }
                for (int i = 0; i < count; i++) {
                    GameCanvas.drawTransformedRegion(g, menuImages[3], 0, 0, 36, 44, 1, i * 36 - shift, 0, 20);
                }
            }
            if (menuImages[1] != null) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.drawImage(menuImages[1], MapConfig.screenWidth - menuImages[1].getWidth() >> 1,
                        MapConfig.screenHeight - menuImages[1].getHeight() - 2, 20);
            }
            // 标题上随机位置的闪光
            if (menuImages[2] != null) {
                if (sparkleTick == 0) {
                    sparkleX = (short) ScreenTransition.randomInRange(111, 241);
                    sparkleY = (short) ScreenTransition.randomInRange(166, 206);
                    sparkleTick = 1;
                } else {
                    sparkleTick++;
                    if (sparkleTick > 4) {
                        sparkleTick = 0;
                    }
                    if (sparkleTick == 2 || sparkleTick == 3) {
                        drawImageRegion(g, menuImages[2], sparkleX, sparkleY, 0, 0, 11, 11);
                    } else if (sparkleTick == 4) {
                        drawImageRegion(g, menuImages[2], sparkleX, sparkleY, 11, 0, 11, 11);
                    }
                }
            }
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(16777215);
            int centerX = MapConfig.screenWidth >> 1;
            int itemY = MapConfig.screenHeight - 42;
            if (menuImages[4] == null) {
                ScreenTransition.drawOutlinedString(g, GameData.mainMenuItems[menuEntry], centerX, itemY, 17, 0, 16777215, 1);
            } else {
                itemY -= 8;
                // The entry strip holds one 64x16 row per menu entry.
                drawImageRegion(g, menuImages[4], centerX - 32, itemY, 0, 0 + menuEntry * 16, 64, 16);
            }
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // The side arrows bob by frameCounter & 3, that is 0 to 3 pixels.
            ScreenTransition.drawArrow(g, centerX - 63 - (GameCanvas.frameCounter & 3),
                    itemY + (ScreenTransition.fontHeight >> 1) - 1, 6, 0, 16777215);
            ScreenTransition.drawArrow(g, centerX + 63 + (GameCanvas.frameCounter & 3),
                    itemY + (ScreenTransition.fontHeight >> 1) - 1, 2, 0, 16777215);
            drawSoftKeys(g, 0, -1, GameData.textSoftKeys);
            if (menuPage == 5) {
                myMenuScn.drawDialog(g);
            }
        }
    }

    /**
     * Item hotkey slot: the same frame as a skill slot, with the bound item's icon and its count
     * when above 1, and a label from sprites[9] at offset 60 for slot 0 and 67 for slot 1.
     */
    private static void drawHotkeySlot(Graphics g, int x, int y, int slot) {
        int itemId = itemHotkeys[slot][0];
        int count = itemHotkeys[slot][1];
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(16777215);
        g.drawRect(x, y, 23, 23);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, 21, 21);
        g.setColor(53, 55, 68);
        g.fillRect(x + 2, y + 2, 20, 20);
        int innerX = x + 2;
        int innerY = y + 2;
        g.setClip(innerX, innerY, 20, 20);
        if (itemId != -1) {
            drawItemIcon(g, innerX + 2, innerY + 2, itemId);
            if (count > 1) {
                drawDigit(g, innerX + 2 + 16, innerY + 2 + 16, count);
            }
        }
        innerX -= 2;
        innerY -= 2;
        if (slot == 0) {
            g.setClip(innerX, innerY, 7, 7);
            g.drawImage(sprites[9], innerX - 60, innerY, 20);
        } else {
            if (slot != 1) {
                return;
            }
            g.setClip(innerX, innerY, 7, 7);
            g.drawImage(sprites[9], innerX - 67, innerY, 20);
        }
    }

    private void drawLoadingScene(Graphics g) {
        drawLoadingProgress(g);
    }

    /**
     * Low is an absolute threshold of 200 energy, not a share of maxEnergy.
     */
    public static boolean isPlayerHpLow() {
        return MapScene.player.energy < 200;
    }

    /**
     * Down moves one line only when the last draw found more lines below. Up moves one line only
     * when not at the top, and the result is held at 0 or above.
     */
    public static void scrollMessage() {
        if (GameCanvas.isPressed(2)) {
            if (!canScrollDown) {
                return;
            }
            messageTopLine = (short) (messageTopLine + 1);
        } else {
            if (!GameCanvas.isPressed(1) || !canScrollUp) {
                return;
            }
            messageTopLine--;
            if (messageTopLine >= 0) {
                return;
            }
            messageTopLine = 0;
        }
    }

    /**
     * With the menu open, the map is drawn behind the menu with fixed soft keys. In play the map
     * comes first, then the HUD, the text scroll and the soft keys, and the white flash last, so
     * it covers everything for one frame.
     */
    private void drawGameScene(Graphics g) {
        if (menuMode != 0) {
            MapScene.paint(g);
            myMenuScn.draw(g);
            drawSoftKeys(g, 0, 1, GameData.textSoftKeys);
        } else {
            MapScene.paint(g);
            drawHud(g);
            drawTextScroll(g);
            drawSoftKeys(g, !MapScene.isSceneActive()
                    && ScreenTransition.getMode() == ScreenTransition.IDLE ? 2 : -1, -1, false);
            if (screenFlash) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                screenFlash = false;
            }
        }
    }

    /**
     * Maps a non-negative value to a percent that approaches 100 without reaching it: value * 100
     * / (value + 100). For example, 100 gives 50 and 300 gives 75. The product value * 1000000
     * must fit in an int, which holds for values up to 2147.
     */
    private static int diminishingPercent(int value) {
        return value * 10000 * 100 / (value + 100) / 10000;
    }

    /**
     * Left lowers and right raises the volume. The result goes through setVolume, which also mutes
     * or resumes the music.
     */
    public static void changeVolume() {
        if (GameCanvas.isPressed(4)) {
            if (volumeBarMode) {
                volume -= 10;
                if (volume < 0) {
                    volume = 0;
                }
            } else {
                volume = volume != 0 ? 0 : 80;
            }
        } else {
            if (!GameCanvas.isPressed(8)) {
                return;
            }
            if (volumeBarMode) {
                volume += 10;
                if (volume > 100) {
                    volume = 100;
                }
            } else {
                volume = volume != 0 ? 0 : 80;
            }
        }
        setVolume(volume);
    }

    /**
     * The timer advances only while the popup is drawn. Gold shows the amount between two message
     * parts, consumable names are read at index popupArg * 2, and map names fall back to a fixed
     * label for ids outside GameData.mapNames.
     */
    private static void drawPopup(Graphics g) {
        if (popupTimer != -1) {
            popupTimer++;
            if (popupTimer > 20) {
                popupTimer = -1;
            }
            String text;
            if (popupType == 0) {
                text = GameData.pickupMessages[0] + popupArg + GameData.pickupMessages[1];
            } else if (popupType == 1) {
                text = GameData.pickupMessages[0] + GameData.consumableNames[popupArg << 1];
            } else if (popupType == 2) {
                text = GameData.pickupMessages[0] + GameData.equipmentNames[popupArg];
            } else if (popupType == 3) {
                text = GameData.pickupMessages[2];
            } else if (popupType == 4) {
                text = GameData.pickupMessages[3];
            } else if (popupType == 5) {
                text = GameData.pickupMessages[4];
            } else if (popupType == 6) {
                text = GameData.pickupMessages[5];
            } else {
                if (popupType != 7) {
                    return;
                }
                text = MapScene.mapId >= 0 && MapScene.mapId < GameData.mapNames.length
                        ? GameData.mapNames[MapScene.mapId] : "未知区域";
            }
            int width = ScreenTransition.font.stringWidth(text) + 6;
            int height = ScreenTransition.fontHeight + ScreenTransition.gap;
            int x = MapConfig.screenWidth - width >> 1;
            int y = MapConfig.screenHeight - 58;
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            ScreenTransition.drawRoundedPanel(g, x, y, width, height);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            if (MenuScreen.icons[2] != null) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 0, x - 2 - 2, y - 2, 20);
                GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 2, x + width - 10 + 2, y - 2, 20);
                GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 1, x - 2 - 2, y + height - 10 + 2, 20);
                GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 3, x + width - 10 + 2, y + height - 10 + 2, 20);
            }
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            int textX = MapConfig.screenWidth >> 1;
            int textY = y + (ScreenTransition.gap >> 1);
            // 装备品质颜色
            int color = 5781512;
            // Equipment popups are coloured by tier, popupArg % 3. Tier 0 keeps the default
            // colour, and tiers 1 and 2 each get their own.
            if (popupType == 2 && popupArg % 3 != 0) {
                if (popupArg % 3 == 1) {
                    color = 21670;
                } else if (popupArg % 3 == 2) {
                    color = 16711935;
                }
            }
            ScreenTransition.drawOutlinedString(g, text, textX, textY, 17, 12097640, color, 0);
        }
    }

    /**
     * Writes the whole game in the fixed order that loadSaveGame reads: stats, skill levels, story
     * stage, map position, name, the inventory blob after its length, 30 bag rows, 5 worn rows,
     * skill slots with cooldowns, hotkey ids and chest flags. Values written with writeByte keep
     * only their low 8 bits.
     */
    public static void saveGame() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream out = null;
        try {
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
            out.writeShort(myLevel);
            out.writeShort(basePower);
            out.writeShort(baseDefense);
            out.writeShort(baseAgility);
            out.writeShort(basePrecision);
            out.writeInt(gold);
            out.writeShort(MapScene.player.energy);
            out.writeShort(myMp);
            out.writeInt(myExp);
            out.writeShort(skillPoints);
            out.writeShort(statPoints);
            for (int i = 0; i < GameData.skillLevels.length; i++) {
                out.writeByte(GameData.skillLevels[i]);
            }
            out.writeInt(GameCanvas.storyStage);
            out.writeByte(MapScene.mapId);
            out.writeByte(MapScene.subMapId);
            out.writeByte(MapScene.startSubLayer);
            out.writeByte(MapScene.startTileX);
            out.writeByte(MapScene.startTileY);
            out.writeByte(MapScene.startDirection);
            out.writeByte(MapScene.pendingScene);
            out.writeShort(MapScene.stageAtMapChange);
            out.writeUTF(GameCanvas.playerName);
            byte[] itemData = inventory.save();
            out.writeInt(itemData.length);
            out.write(itemData);
            for (int i = 0; i < equipBag.length; i++) {
                out.writeShort(equipBag[i][0]);
                out.writeByte(equipBag[i][1]);
                out.writeByte(equipBag[i][2]);
                out.writeByte(equipBag[i][3]);
            }
            for (int i = 0; i < equipSlots.length; i++) {
                out.writeShort(equipSlots[i][0]);
                out.writeByte(equipSlots[i][1]);
                out.writeByte(equipSlots[i][2]);
                out.writeByte(equipSlots[i][3]);
            }
            for (int i = 0; i < skillSlots.length; i++) {
                out.writeByte(skillSlots[i]);
                out.writeShort(skillCooldowns[i]);
            }
            for (int i = 0; i < itemHotkeys.length; i++) {
                out.writeByte(itemHotkeys[i][0]);
            }
            for (int i = 0; i < GameData.chestOpened.length; i++) {
                out.writeByte(GameData.chestOpened[i] ? 1 : 0);
            }
            data = byteStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The record name "gun" must match the one loadSaveGame reads.
        GameCanvas.saveRecord(data, "gun");
        System.out.println("RMS save OK");
    }

    /**
     * At most one level is gained per call, and leftover exp is discarded. Stats are recomputed
     * before energy and myMp are refilled, so the refill uses the new maxima.
     */
    private static void addExperience(int amount) {
        // Example: at level 1, where 100 is needed, a gain of 130 gives level 2 with myExp 0 and
        // 200 needed next; the other 30 are lost.
        myExp += amount;
        if (myExp >= myLevelUpExp) {
            myLevel++;
            myExp = 0;
            computeExpToNext();
            recalculateStats();
            // Two effect objects mark the level up, and screenFlash whitens the screen in the next
            // drawn frame.
            MapScene.spawnObject(-1, -1, -4, 0, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY);
            skillPoints++;
            statPoints += 3;
            MapScene.player.energy = MapScene.player.maxEnergy;
            myMp = myMaxMp;
            MapScene.spawnObject(-1, -1, 12, 0, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY);
            screenFlash = true;
        }
    }

    /**
     * The HUD is skipped during scenes and while hidden. The top panel slides 8 pixels per step,
     * unfolding down from -68 or folding up from 0, and the bottom slots slide 3 pixels per step,
     * rising from 24 below their place or sinking from it. Example: unfolding at step 4 puts the
     * panel at -36 and the slots 12 pixels low.
     */
    private void drawHud(Graphics g) {
        if (!MapScene.isSceneActive() && hudState != 0) {
            int top = 0;
            if (hudState == 2) {
                top = -68;
            }
            if (hudState != 2 && hudState != 3) {
                if (hudState == 1) {
                    top = 0;
                }
            } else {
                int slide = 8 * hudStep;
                top = hudState == 3 ? top - slide : top + slide;
            }
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.drawImage(sprites[8], 0, top, 20);
            // Each bar is 40 px at full. The red bar is energy (HP), the blue bar is myMp and the
            // green bar is experience.
            int barWidth = MapScene.player.energy * 40 / MapScene.player.maxEnergy;
            g.setColor(16711680);// HP
            g.fillRect(45, top + 12, barWidth, 3);
            barWidth = myMp * 40 / myMaxMp;
            g.setColor(255);// MP
            g.fillRect(45, top + 20, barWidth, 3);
            barWidth = myExp * 40 / myLevelUpExp;
            g.setColor(65280);// Exp
            g.fillRect(40, top + 29, barWidth, 2);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // The level is drawn with the small glyph sheet, starting at x 53.
            drawDigitString(g, 53, top + 1, String.valueOf(myLevel), 1, 0);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);

            int slotY = MapConfig.screenHeight - 26;
            if (hudState == 2 || hudState == 3) {
                int slide = 3 * hudStep;
                if (hudState == 3) {
                    slotY += slide;
                } else {
                    slotY += 24;
                    slotY -= slide;
                }
            }
            // Skill slots are 28 pixels apart from the left edge, and the two item slots end 4
            // pixels from the right edge.
            drawSkillSlot(g, 10, slotY, 0);
            drawSkillSlot(g, 38, slotY, 1);
            drawSkillSlot(g, 66, slotY, 2);
            drawSkillSlot(g, 94, slotY, 3);
            int hotkeyX = MapConfig.screenWidth - 4 - 28 - 28;
            drawHotkeySlot(g, hotkeyX, slotY, 0);
            drawHotkeySlot(g, hotkeyX + 28, slotY, 1);
            if (map_small != null) {
                int mapWidth = map_small.getWidth();
                drawMinimap(g, MapConfig.screenWidth - mapWidth - 4, 0);
            }
            drawPopup(g);
        }
    }

    /**
     * Black screen with the game-over image centred and the text near the bottom, or only the
     * text, centred, when the image is missing.
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int textX;
        int textY;
        if (gameOverImage != null) {
            int top = MapConfig.screenHeight - gameOverImage.getHeight() >> 1;
            g.drawImage(gameOverImage, MapConfig.screenWidth - gameOverImage.getWidth() >> 1, top, 20);
            gameOverImage.getHeight();
            textX = MapConfig.screenWidth >> 1;
            textY = MapConfig.screenHeight - ScreenTransition.fontHeight - 10;
        } else {
            textX = MapConfig.screenWidth >> 1;
            textY = MapConfig.screenHeight - ScreenTransition.fontHeight >> 1;
        }
        ScreenTransition.drawOutlinedString(g, "游戏结束", textX, textY, 17, 16711680, 16777215, 0);
        drawSoftKeys(g, -1, 1, false);
    }

    /**
     * Counts the objects 1 to 47 for which isEnemy is true, whether active or not. The byte
     * counter can hold the at most 47 results.
     */
    public static boolean allEnemiesDead() {
        byte alive = 0;
        for (int i = 1; i < 48; i++) {
            if (((Unit) MapScene.objects[i]).isEnemy()) {
                alive++;
            }
        }
        return alive == 0;
    }

    /**
     * Type 0 items restore energy (HP) and type 1 items restore myMp up to myMaxMp. Any other
     * type returns false and is not consumed.
     */
    private static boolean useConsumable(int itemId) {
        // Amounts come from itemStats[itemId * 3 + 1], and a zero amount restores nothing.
        if (GameData.getItemType(itemId) == 0) {
            short amount = GameData.itemStats[itemId * 3 + 1];
            if (amount != 0) {
                MapScene.player.addEnergy(amount);
            }
        } else {
            if (GameData.getItemType(itemId) != 1) {
                return false;
            }
            short amount = GameData.itemStats[itemId * 3 + 1];
            if (amount != 0) {
                myMp += amount;
                if (myMp > myMaxMp) {
                    myMp = myMaxMp;
                }
            }
        }
        return true;
    }

    /**
     * When the skill is on cooldown or myMp is below its cost, a popup explains why and nothing
     * else happens. A counter of exactly 0, just after use, shows no popup and still blocks the
     * skill.
     */
    private static void cmdSkill(int slot) {
        // The popups report only the first reason: cooldown is checked before magic.
        int skill = skillSlots[slot];
        if (skill != -1) {
            byte cost = GameData.SKILL_PARAMS[skill * 4 + 2];
            if (skillCooldowns[slot] > 0) {//skill is cooling down
                showPopup((byte) 5, 0);
            } else if (myMp < cost) {
                showPopup((byte) 6, 0);
            }
            // Use needs a ready slot (-1) and enough magic. Skill 4 heals by its table value and
            // spawns its effect. Skills 8 to 11 play action 45 from idle and apply the buff at
            // once. Skills 12, 13, 14, 15, 16 and 20 start actions 27, 30, 33, 36, 39 and 42 when
            // the player is idle. The cooldown then starts at 0 and the cost is paid.
            if (skillCooldowns[slot] == -1 && myMp >= cost) {
                if (skill == 4) {
                    if (GameData.skillLevels[4] > 0) {
                        MapScene.player.addEnergy(GameData.skillValues[36 + (GameData.skillLevels[4] - 1)]);
                    }
                    MapScene.spawnObject(-1, -1, 24, 0, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY + 1);
                } else if (skill == 8 || skill == 9 || skill == 10 || skill == 11) {
                    // 增益技能
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(45, false);
                    }
                    Unit player = (Unit) MapScene.player;
                    player.iconIndex = skill;
                    // Skills 8 to 11 are buffs. Only one buff is active at a time, named by
                    // iconIndex. Setting buffTimer to 0 makes recalculateStats include it right away.
                    player.buffTimer = 0;
                    recalculateStats();
                } else if (skill == 12) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(27, false);
                    }
                } else if (skill == 13) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(30, false);
                    }
                } else if (skill == 14) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(33, false);
                    }
                } else if (skill == 15) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(36, false);
                    }
                } else if (skill == 16) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(39, false);
                    }
                } else if (skill == 20) {
                    if (MapScene.player.actionId == 0) {
                        MapScene.player.setAction(42, false);
                    }
                }
                skillCooldowns[slot] = 0;
                myMp -= cost;
            }
        }
    }

    /**
     * Same fade scroll as drawTextScroll, starting at the bottom of the screen below the foreword
     * image. Once the last line has passed the top, the title menu is requested.
     */
    private static void drawEpilogue(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int top = 10;
        int lineHeight = ScreenTransition.fontHeight + ScreenTransition.gap;
        if (menuImages[5] != null) {
            g.drawImage(menuImages[5], MapConfig.screenWidth >> 1, 10, 17);
            top = 10 + (menuImages[5].getHeight() + 2);
        }
        g.setClip(0, top, MapConfig.screenWidth, MapConfig.screenHeight - top);
        int baseY = MapConfig.screenHeight - ScreenTransition.fontHeight;
        int offset = myAnimStep;
        for (int i = 0; i < ScreenTransition.lines.length; i++) {
            int targetColor;
            int startColor;
            int fade;
            if (baseY - offset < top + lineHeight) {
                targetColor = 0;
                startColor = 16777215;
                fade = offset - (baseY - (top + lineHeight));
            } else {
                targetColor = 16777215;
                startColor = 0;
                fade = offset;
            }
            g.setColor(ScreenTransition.blendColor(targetColor, startColor, fade, lineHeight));
            g.drawString(ScreenTransition.lines[i], MapConfig.screenWidth >> 1, baseY - offset, 17);
            offset -= lineHeight;
        }
        if (myAnimStep > ScreenTransition.lines.length * lineHeight + (baseY - top) - lineHeight) {
            setNextState((byte) 2);
        }
    }

    /**
     * Looks up the inventory slot holding the bound item id on each use. Nothing happens when
     * findIndex returns -1.
     */
    private static void useItemHotkey(int slot) {
        int index = inventory.findIndex(itemHotkeys[slot][0]);
        if (index != -1) {
            useItem(index);
        }
    }

    /**
     * Plays the hit sound and looks for active, targetable objects within the range passed to
     * isBlockedBy: 128 by 136 normally, and 320 by 320 for action 36. Action 36 hits every object
     * found, while other actions hit only the nearest by horizontal plus vertical distance. Each
     * target hit is turned to the direction opposite the player's.
     */
    private static void attackNearest(int skillId) {
        playSound(1, false);
        int rangeX = 128;
        int rangeY = 136;
        // 冰系技能攻击范围更大，并命中范围内所有敌人
        if (skillId == 36) {
            rangeX = 320;
            rangeY = 320;
        }
        Unit targetObject = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int index = 1; index < 48; index++) {
            if (MapScene.objects[index].active) {
                Unit enemy = (Unit) MapScene.objects[index];
                if (enemy.isTargetable() && MapScene.player.isBlockedBy(MapScene.objects[index], rangeX, 20, rangeY, 20)) {
                    if (skillId == 36) {
                        enemy.setDirection((byte) (MapScene.player.getDirection() + 4 & 7));
                        hitEnemy(enemy, skillId);
                    } else {
                        int deltaX = enemy.posX - MapScene.player.posX;
                        if (deltaX < 0) {
                            deltaX = -deltaX;
                        }
                        int deltaY = enemy.posY - MapScene.player.posY;
                        if (deltaY < 0) {
                            deltaY = -deltaY;
                        }
                        // deltaX and deltaY are already non-negative here, so this is the plain
                        // Manhattan distance.
                        int distance = Math.abs(deltaX) + Math.abs(deltaY);
                        if (closestDistance > distance) {
                            closestDistance = distance;
                            targetObject = enemy;
                        }
                    }
                }
            }
        }
        if (targetObject != null) {
            targetObject.setDirection((byte) (MapScene.player.getDirection() + 4 & 7));
            hitEnemy(targetObject, skillId);
        }
    }

    private static int calcPlayerDamage(int monsterType) {
        // monsterStats[type * 9 + 2] is the monster's defence.
        short defense = GameData.monsterStats[monsterType * 9 + 2];
        short attack = myPower;
        // Defence removes diminishingPercent(defence) percent of the attack. Example: attack 50
        // against defence 100 gives (5000 - 50 * 50) / 100 = 25.
        int damage = (attack * 100 - attack * diminishingPercent(defense)) / 100;
        // The result varies by up to an eighth either way: jitter is drawn from randomInRange(0,
        // damage >> 3), or from randomInRange(0, 2) for small damage, and is added or subtracted
        // at random. Damage of 0 or less becomes a random 0 to 2. Example: 40 damage gives a
        // spread of 5.
        boolean add = ScreenTransition.randomInRange(0, 2) == 0;
        int spread = damage >> 3;
        int jitter = ScreenTransition.randomInRange(0, spread <= 1 ? 2 : spread);
        return damage <= 0 ? ScreenTransition.randomInRange(0, 2) : add ? damage + jitter : damage - jitter;
    }

    /**
     * Mirror of calcPlayerDamage for hits on the player: the monster's attack at [1] against
     * myDef, the same jitter, then elements 1, 2 and 3 from [3] reduced by the percent of
     * resistance skills 17, 18 and 19.
     */
    private static int calcIncomingDamage(int monsterType) {
        short attack = GameData.monsterStats[monsterType * 9 + 1];
        short element = GameData.monsterStats[monsterType * 9 + 3];
        short defense = myDef;
        int baseDamage = (attack * 100 - attack * diminishingPercent(defense)) / 100;
        boolean add = ScreenTransition.randomInRange(0, 2) == 0;
        int spread = baseDamage >> 3;
        int jitter = ScreenTransition.randomInRange(0, spread <= 1 ? 2 : spread);
        int damage;
        if (baseDamage <= 0) {
            damage = ScreenTransition.randomInRange(0, 2);
        } else if (add) {
            damage = baseDamage + jitter;
        } else {
            damage = baseDamage - jitter;
        }
        // 属性抗性技能减伤
        if (element != 0) {
            if (element == 1) {
                if (GameData.skillLevels[17] > 0) {
                    damage -= damage * GameData.skillValues[153 + (GameData.skillLevels[17] - 1)] / 100;
                }
            } else if (element == 2) {
                if (GameData.skillLevels[18] > 0) {
                    damage -= damage * GameData.skillValues[162 + (GameData.skillLevels[18] - 1)] / 100;
                }
            } else if (element == 3 && GameData.skillLevels[19] > 0) {
                damage -= damage * GameData.skillValues[171 + (GameData.skillLevels[19] - 1)] / 100;
            }
        }
        return damage;
    }

    /**
     * Fixes the screen at 240 by 320 and the soft-key codes at -6 and -7, with the normal left
     * soft-key layout.
     */
    private static void initScreen() {
        MapConfig.screenWidth = 240;
        MapConfig.screenHeight = 320;
        MapConfig.leftSoftKeyCode = -6;
        MapConfig.rightSoftKeyCode = -7;
        GameCanvas.leftSoftKeyNormal = true;
    }

    /**
     * With invincible set, hits are ignored completely. Otherwise energy at or below 0 starts the
     * death action 24, and any blackout or shake from a skill is ended.
     */
    private static void takeDamage(int monsterType) {
        // The damage-number object shows the amount at the player, and the player's health-bar
        // timer restarts.
        if (!invincible) {
            int damage = calcIncomingDamage(monsterType);
            MapScene.player.addEnergy(-damage);
            ((Unit) MapScene.player).healthBarTimer = 0;
            MapScene.spawnObject(-1, -1, -3, damage, 0, -32752, 0, MapScene.player.posX, MapScene.player.posY);
            if (MapScene.player.energy <= 0) {
                MapScene.player.setAction(24, true);
                MapScene.player.moveForward(0);
            }
            if (MapScene.isBlackout()) {
                MapScene.setBlackout(false);
            }
            MapScene.setShaking(false);
        }
    }

    /**
     * The spawn table is installed as given. GameData.chestOpened gets one flag per pair of entries
     * in chestContents.
     */
    private void initEngine() {
        // Tiles are 16 pixels and the view covers the whole screen, with a scroll buffer, a frame
        // rate of 12, PNG images, and packed resources for images and tiles but not for maps.
        MapScene.setCanvas(this);
        MapConfig.setTileSize(16);
        MapConfig.tileInset = 0;
        MapConfig.setViewSize(MapConfig.screenWidth, MapConfig.screenHeight - MapConfig.tileInset);
        MapConfig.useScrollBuffer = true;
        GameCanvas.setFrameRate(12);
        MapConfig.IMG_TYPE = ".png";
        MapConfig.usePackedResources = true;
        MapScene.packedMaps = false;
        MapScene.packedTiles = true;
        MapConfig.debugMode = false;
        MapScene.setSpawnTable(new byte[]{-1, -1, 3, 0, 0, 0, 0, 0, -1, -1, 3, 1, 0, 0, 0, 0, -1, -1, 3, 2, 0, 0, 0, 0, -1, -1, 3, 3, 0, 0,
            0, 0, -1, -1, 3, 4, 0, 0, 0, 0, -1, -1, 3, 5, 0, 0, 0, 0, -1, -1, 3, 6, 0, 0, 0, 0, -1, -1, 3, 7, 0, 0,
            0, 0});
        // saveGame and loadSaveGame iterate over this array, so it has to exist before either of
        // them runs.
        GameData.chestOpened = new boolean[GameData.chestContents.length / 2];
        try {
            // Class.forName throws when the class is absent, so useDirectGraphics is set only on
            // devices that provide it.
            if (Class.forName("com.nokia.mid.ui.DirectGraphics") != null) {
                MapConfig.useDirectGraphics = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The ids are cleared so a closed player is not treated as current or paused. volumeControl is
     * dropped because it belonged to the closed player.
     */
    private static void closeSound(int index) {
        // Stops the player, then closes it and empties its slot.
        stopSound(index);
        if (soundPlayers[index] != null) {
            try {
                soundPlayers[index].close();
            } catch (Exception e) {
            }
        }
        soundPlayers[index] = null;
        if (index == currentMusicId) {
            currentMusicId = -1;
        }
        if (index == pausedMusicId) {
            pausedMusicId = -1;
        }
        volumeControl = null;
    }

    /**
     * Volume is clamped to 0..100. Dropping to 0 stops every player and remembers the started
     * track as paused. Any later non-zero level resumes that track in a loop.
     */
    private static void setVolume(int level) {
        // Example: lowering the volume to 0 while sound 0 is started records it as paused and
        // stops every player. Raising the volume to 10 starts sound 0 again, looping, and clears
        // the paused id.
        if (level < 0) {
            level = 0;
        }
        volume = level > 100 ? 100 : level;
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
        if (volume == 0) {
            if (pausedMusicId == -1 && currentMusicId != -1) {
                pausedMusicId = soundPlayers[currentMusicId].getState() == Player.STARTED ? currentMusicId : -1;
            }
            for (int i = 0; i < soundPlayers.length; i++) {
                if (soundPlayers[i] != null) {
                    try {
                        soundPlayers[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (pausedMusicId != -1) {
            System.out.println("sndPauseIdx" + pausedMusicId);
            playSound(pausedMusicId, true);
            pausedMusicId = -1;
        }
    }

    /**
     * Scene scroll speed: one pixel per frame, or five while fire, up, down, or soft-key bit 65536
     * (131072 when leftSoftKeyNormal is false) is held. Returns whether the scroll was still
     * running at the last draw.
     */
    private static boolean advanceTextScroll() {
        textScrollOffset++;
        if (GameCanvas.isHeld(1048576) || GameCanvas.isHeld(2) || GameCanvas.isHeld(1)
                || GameCanvas.leftSoftKeyNormal && GameCanvas.isHeld(65536)
                || !GameCanvas.leftSoftKeyNormal && GameCanvas.isHeld(131072)) {
            textScrollOffset += 4;
        }
        return textScrolling;
    }

    /**
     * Per-state setup when a state is entered, run after the old state's cleanup in unloadState.
     */
    private void loadState() {
        frameCount = 0;
        switch (gameState) {
            case 0:
                loadSplash();
                break;
            case 1:
                resetMenu();
                break;
            case 2:
                loadMenuImages();
                break;
            case 7:
                resetLoadStep();
                break;
            case 8:
                enterPlayState();
                break;
            case 9:
                loadGameOverImage();
                break;
            case 10:
                showEpilogue();
                break;
            default:
                break;
        }
    }

    /**
     * Skipped while muted, because setVolume stopped every player when the volume reached 0.
     */
    private static void stopSound(int index) {
        if (volume != 0 && soundPlayers[index] != null) {
            try {
                soundPlayers[index].stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The cleanup for a state runs when that state is left. Leaving the splash (state 0) is also
     * where the level table, the engine and the saved options are first set up, so nothing that
     * needs MapScene, GameData.chestOpened or the options record can run before the splash ends.
     */
    private void unloadState() {
        switch (gameState) {
            case 0:
                initGameData();
                break;
            case 2:
                unloadMenuImages();
                break;
            case 8:
                releaseSprites();
                break;
            case 9:
                releaseGameOverImage();
                break;
            case 10:
                releaseForeword();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the first of up to three logo images that exists and sets loadStep as a frame
     * countdown. updateSplash swaps in the second image at frameRate * 3 frames left and the third
     * at frameRate. With a frameRate of 10, the first logo starts at 50, the second at 30 and the
     * third at 10. When none exists, the sound question appears at once.
     */
    private static void loadSplash() {
        splashState = 0;
        // The name is cleared, so none is shown until the title menu sets one.
        GameCanvas.playerName = "";
        loadStep = GameCanvas.frameRate * 2;
        boolean found = true;
        try {
            sprites[0] = Image.createImage("/cmcc.png");
            loadStep = GameCanvas.frameRate * 5;
        } catch (Exception e) {
            found = false;
        }
        if (!found) {
            try {
                sprites[0] = Image.createImage("/sp.png");
                loadStep = GameCanvas.frameRate * 3;
            } catch (Exception e) {
                try {
                    sprites[0] = Image.createImage("/cp.png");
                    loadStep = GameCanvas.frameRate;
                } catch (Exception e2) {
                    splashState = 1;
                }
            }
        }
    }

    /**
     * Runs when the splash ends: the level table, the engine and the stored options are set up,
     * and the logo image is dropped.
     */
    private void initGameData() {
        initLevelTable();
        initEngine();
        loadOptions();
        sprites[0] = null;
    }

    /**
     * While the countdown runs, the later logos are swapped in at their frames; at 0 the sound
     * question appears. Confirm keeps the volume, raising it to 70 only if it was 0, and cancel
     * mutes. Either answer moves on to loading.
     */
    private static void updateSplash() {
        if (splashState == 0) {
            if (loadStep > 0) {
                loadStep--;
                if (loadStep == GameCanvas.frameRate * 3) {
                    try {
                        sprites[0] = null;
                        sprites[0] = Image.createImage("/sp.png");
                    } catch (Exception e) {
                    }
                } else if (loadStep == GameCanvas.frameRate) {
                    try {
                        sprites[0] = null;
                        sprites[0] = Image.createImage("/cp.png");
                    } catch (Exception e) {
                        splashState = 1;
                    }
                }
            } else {
                splashState = 1;
            }
        } else if (splashState == 1) {
            // 是否开启声音
            if (GameCanvas.isConfirmPressed()) {
                if (volume == 0) {
                    volume = 70;
                }
            } else {
                if (!GameCanvas.isCancelPressed()) {
                    return;
                }
                volume = 0;
            }
            setNextState((byte) 1);
        }
    }

    /**
     * Entering loading state 1 clears the menu images and sets loadStep so that stage 10 runs on
     * the second frame.
     */
    private static void resetMenu() {
        loadStep = 8;
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
        }
    }

    /**
     * Stops and closes every sound player and clears the music ids.
     */
    @Override
    public final void cleanup() {
        stopAllSounds();
    }

    /**
     * Draws the current state unless a state change is in progress. States without a case draw
     * nothing.
     */
    @Override
    public final void render(Graphics g) {
        if (!skipRender) {
            switch (gameState) {
                case 0:
                    drawSplash(g);
                    break;
                case 1:
                    drawLoadingProgress(g);
                    break;
                case 2:
                    drawMenu(g);
                    break;
                case 7:
                    drawLoadingScene(g);
                    break;
                case 8:
                    drawGameScene(g);
                    break;
                case 9:
                    drawGameOver(g);
                    break;
                case 10:
                    drawEpilogue(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Portraits are drawn bottom-anchored (36 is BOTTOM | LEFT) at the screen edge for the given
     * side. The name box sits beside the portrait. Speaker 0 shows the player's own name from
     * playerName.
     */
    @Override
    public final void drawSpeaker(Graphics g, byte side, int y, byte speaker) {
        // Side 0 draws the portrait at the left edge with the name box to its right; side 1 draws
        // it at the right edge with the box to its left. A CHARACTER_IDS value of -1 means no
        // portrait, and sprites[25] holds the portrait being drawn.
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int x = 0;
        if (side == 1) {
            x = MapConfig.screenWidth;
        }
        if (GameData.CHARACTER_IDS[speaker] != -1) {
            sprites[25] = characterPortraits[speaker];
            if (sprites[25] != null) {
                if (side == 0) {
                    g.drawImage(sprites[25], x, y, 36);
                    x += sprites[25].getWidth();
                } else {
                    x = MapConfig.screenWidth - sprites[25].getWidth();
                    g.drawImage(sprites[25], x, y, 36);
                }
            }
        }
        String name = GameData.characterNames[speaker];
        if (speaker == 0) {
            name = GameCanvas.playerName;
        }
        int width = ScreenTransition.font.stringWidth(name) + 10;
        if (side == 1) {
            x -= width;
        }
        // The name box is 20 pixels tall, sits directly above y and is 10 pixels wider than the
        // name.
        int top = y - 20;
        g.setClip(x, top, width, 20);
        g.setColor(216, 200, 160);
        g.fillRect(x, top, width, 20);
        g.setColor(144, 112, 72);
        g.drawRect(x, top, width - 1, 20);
        x += 5;
        ScreenTransition.drawOutlinedString(g, name, x, top + 1 + (20 - ScreenTransition.fontHeight >> 1),
                20, 12097640, 5781512, 1);
    }

    /**
     * Draws the base frame and, when the corner icon is loaded, one 12x12 icon in each corner,
     * using transforms 0 to 3 for the four orientations.
     */
    @Override
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        super.drawFrame(g, x, y, width, height);
        if (MenuScreen.icons[2] != null) {
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 0, x - 2, y, 20);
            GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 2, x + width - 10, y, 20);
            GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 1, x - 2, y + height - 10, 20);
            GameCanvas.drawTransformedRegion(g, MenuScreen.icons[2], 0, 0, 12, 12, 3, x + width - 10, y + height - 10, 20);
        }
    }

    @Override
    public final void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        super.drawShadowText(g, text, x, y, anchor);
    }

    /**
     * Before a map change, the player's health bar and any popup are hidden and the HUD folds, or
     * disappears at once when immediate is true.
     */
    @Override
    public final void prepareMapChange(boolean immediate) {
        ((Unit) MapScene.player).healthBarTimer = -1;
        popupTimer = -1;
        hideHud(immediate);
    }

    // 执行剧情脚本指令，返回 true 表示该指令已完成
    @Override
    public final boolean runSceneCommand(byte command) {
        // Commands are called again until they return true. Commands 2 and 5 start a text scroll
        // on the first call and return true once drawTextScroll ends it. Command 3 starts its
        // scroll, opens menu screen 16 and returns true at once, and later calls with the scroll
        // active advance it. Command 6 also resets equipment to item 0 when it starts its scroll.
        switch (command) {
            case 0:
                // The ending marks the save with newGamePlus 5 and writes both records before the
                // epilogue, so the next continue restarts at the village with stats and gear kept.
                newGamePlus = 5;
                saveGame();
                saveOptions();
                setNextState((byte) 10);
                return false;
            case 1:
                return false;
            case 2:
                if (!speechActive) {
                    showTextScroll("新的一天");
                    speechActive = true;
                }
                speechActive = advanceTextScroll();
                return !speechActive;
            case 3:
                if (speechActive) {
                    speechActive = advanceTextScroll();
                    return !speechActive;
                }
                showTextScroll("一切终于结束了");
                speechActive = true;
                setMenuMode((byte) 1);
                myMenuScn.setScreen((byte) 16);
                return true;
            case 4:
                setMenuMode((byte) 1);
                myMenuScn.setScreen((byte) 16);
                return true;
            case 5:
                if (!speechActive) {
                    showTextScroll(GameData.storyTexts[1]);
                    speechActive = true;
                }
                speechActive = advanceTextScroll();
                return !speechActive;
            case 6:
                if (speechActive) {
                    speechActive = advanceTextScroll();
                    return !speechActive;
                }
                showTextScroll(GameData.storyTexts[2]);
                speechActive = true;
                clearEquipSlots();
                clearBagSlots();
                addToBag(0);
                equipItem(0);
                System.out.println("call my script does not define");
                return false;
            default:
                System.out.println("call my script does not define");
                return false;
        }
    }

    @Override
    public final void update() {
        // Nothing runs while the canvas is hidden. A pending state change unloads the old state,
        // collects garbage, switches, loads the new state and resets the keys, with rendering
        // suspended throughout. The state's per-frame logic runs after that.
        if (!GameCanvas.hidden) {
            if (nextState != gameState) {
                skipRender = true;
                unloadState();
                System.gc();
                gameState = nextState;
                loadState();
                GameCanvas.resetKeys();
                skipRender = false;
            }
            frameCount++;
            switch (gameState) {
                case 0:
                    updateSplash();
                    break;
                case 1:
                    updateLoading();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 7:
                    updateGameLoading();
                    break;
                case 8:
                    updateGame();
                    break;
                case 9:
                    checkAnyKey();
                    break;
                case 10:
                    updateScrollText();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void drawCursor(Graphics g) {
        // Animated cursor at the bottom right, made of three 15-pixel frames from the press sheet,
        // or a drawn arrow that bobs while that sheet is not loaded, as after leaving play.
        if (sprites[10] == null) {
            drawArrowButton(g, MapConfig.screenWidth - 10,
                    MapConfig.screenHeight - 5 - GameCanvas.frameCounter % 3, 4, 13277762, 15185501);
        } else {
            drawImageRegion(g, sprites[10], MapConfig.screenWidth - 15, MapConfig.screenHeight - 16,
                    GameCanvas.frameCounter % 3 * 15, 0, 15, 16);
        }
    }

    /**
     * After each map load the minimap is rebuilt, the player stops in idle, the HUD unfolds and
     * the map-name popup (type 7) appears.
     */
    @Override
    public final void onMapLoaded() {
        loadMinimap();
        MapScene.player.moveForward(0);
        MapScene.player.setAction(0, false);
        showHud();
        showPopup((byte) 7, 0);
    }

    @Override
    public final void drawLoading(Graphics g) {
        // Draws a loading label only while the transition reports a black screen.
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(16777215);
        if (ScreenTransition.getMode() == ScreenTransition.BLACK_SCREEN) {
            g.drawString("载入中...", MapConfig.screenWidth >> 1,
                    (MapConfig.screenHeight >> 1) - (ScreenTransition.gap + ScreenTransition.fontHeight), 17);
        }
    }

    /**
     * Acts only while the TextBox, not this canvas, is current. OK takes the text: an empty box
     * gives an empty string, constraints with bits 0 and 1 clear keep the text as typed, and other
     * constraints need the text to parse as an integer, in two parts split after the fifth
     * character when it is longer than 6, or it becomes empty. Back gives an empty string. Both
     * return the display to this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (Display.getDisplay(GameCanvas.midlet).getCurrent() != this) {
            if (command.getLabel().compareTo(GameData.commonButtons[0]) == 0) {
                String text;
                if (inputBox.getString() == null || inputBox.getString().length() == 0) {
                    text = "";
                } else if ((inputBox.getConstraints() & 2) == 0 && (inputBox.getConstraints() & 3) == 0) {
                    text = inputBox.getString();
                } else {
                    // 数字输入需校验格式，非法时置空
                    text = "";
                    try {
                        String value = inputBox.getString();
                        if (value.length() > 6) {
                            Integer.valueOf(value.substring(5));
                            Integer.valueOf(value.substring(0, 5));
                        } else {
                            Integer.valueOf(value);
                        }
                        text = inputBox.getString();
                    } catch (Exception e) {
                    }
                }
                inputText = text;
                Display.getDisplay(GameCanvas.midlet).setCurrent(this);
            }
            if (command.getLabel().compareTo(GameData.commonButtons[1]) == 0) {
                inputText = "";
                Display.getDisplay(GameCanvas.midlet).setCurrent(this);
            }
        }
    }

    @Override
    public final int getMapMarkerColor() {
        return -1;
    }

    @Override
    public final void hideNotify() {
        // When the canvas is hidden, sound stops and, during play with no menu open, menu screen
        // 13 opens, so updateGame runs only the menu on return. A repaint is then forced.
        super.hideNotify();
        stopAllPlayers();
        if (gameState == 8 && menuMode == 0) {
            setMenuMode((byte) 1);
            myMenuScn.setScreen((byte) 13);
        }
        repaint();
        serviceRepaints();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // When a sound reaches its end and loopMusic is set, currentMusicId is played again with
        // the same loop flag.
        try {
            if (event.equals("endOfMedia") && loopMusic) {
                playSound(currentMusicId, loopMusic);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returning to the title menu restarts its music if music was looping.
     */
    @Override
    public final void showNotify() {
        super.showNotify();
        if (gameState == 2 && loopMusic) {
            playSound(0, true);
        }
    }
}
