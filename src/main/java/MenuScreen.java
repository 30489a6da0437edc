/*
 * Runs the game's pause menu and its shop-side windows. update() reads one frame of key presses
 * and draw() paints the same screen, and both dispatch on screenId. Screens 0 to 6 are pages of
 * one tabbed window, whose tab bar takes the keys while cursorHidden is true. Screens 8 to 10 and
 * 12 to 20 are standalone windows for the service list, shop, selling, exchange, catalogues,
 * forging, healing and saving, a story branch and a wait prompt. Each screen is a small state
 * machine in the field state, and changeScreen resets it while running leave and enter hooks. A
 * shared modal dialog is opened by openMessage, openChoice, openDialogList or openNumberInput,
 * advanced by updateDialog each frame, and read through chosenIndex once dialogPhase is back to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only game, exitRequested, pendingPoints and description belong to an instance. Every other field
 * is static, so a second MenuScreen shares the same screen, cursor and dialog fields, and its
 * constructor resets them through setScreen.
 */
public final class MenuScreen {

    /**
     * Vertical inset that centres one text line in a 20 px row, plus 2. A font taller than 20 px
     * falls back to 2. For example, fontHeight 14 gives (6 >> 1) + 2 = 5. Titles, tab names and
     * list rows add it to the row's top edge.
     */
    public static final int textOffset = 20 - ScreenTransition.fontHeight < 0
            ? 2
            : ((20 - ScreenTransition.fontHeight) >> 1) + 2;

    /**
     * Filled by the first constructor. [0] is a strip of 16 x 15 tab icons indexed by tab, [1] is
     * the 16 x 11 hand drawn by drawHand, and [2] is the 12 x 12 corner piece that draw() stamps
     * on the tab window's corners. A failed load leaves the entry null.
     */
    public static Image[] icons = new Image[3];
    /**
     * Screen served by update() and draw(). 0 to 6 are the tabbed pages, and 8 to 10 and 12 to 20
     * are standalone windows. Switch through changeScreen so the leave and enter hooks run.
     */
    public static byte screenId = 0;
    /**
     * Sub-state of the current screen. Each update method gives the numbers its own meaning.
     * changeScreen sets it to 0 before the enter hook, which may change it again, as screen 12
     * does with state 1.
     */
    public static byte state = 0;
    /**
     * On the tabbed screens, true means the tab bar has the keys and the page is only shown.
     * update() clears it on confirm or key 2. Pages set it back to hand focus to the tabs, and
     * changeScreen always sets it.
     */
    public static boolean cursorHidden = true;
    /**
     * Highlighted tab, kept in 0..6 by the wrap-around in update(). Pages call
     * changeScreen(menuSelection) to reload themselves with focus back on the tab bar.
     */
    public static byte menuSelection = 0;
    /**
     * Meaning depends on the screen: a cell 0..17 of a 3 x 6 grid, a cell 0..5 of a catalogue row,
     * an equipment slot 0..4, a skill-tree row 0..3, or a list row.
     */
    public static byte cursor = 0;
    /**
     * For 3 x 6 grids this is the first visible row, so the item index is page * 6 + cursor. For
     * catalogues it is the index of the first shown entry, and for the skill tree the column. The
     * save and forge flows reuse it as an update counter.
     */
    public static byte page = 0;
    /**
     * Equipment slot 0..4 chosen in the gem inlay view of the item tab.
     */
    public static byte subSlot = 0;
    /**
     * Updates of the inlay animation. State 9 of updateItems counts it to 15, and drawItemPanel
     * slides the slots and flashes the screen from it.
     */
    public static byte tickCounter = 0;
    /**
     * Static, so the stats-page introduction opens once per run, on the first update in which the
     * stats page has the keys.
     */
    public static boolean showIntro = true;
    /**
     * Skill-tree view offset, eased toward the selected node by drawSkillTree on each paint.
     * scrollY below works the same way vertically.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Dialog layout. 0 is a message, 1 a message with a yes/no pair, 3 a vertical list, and 4, 5
     * and 6 quantity pickers for buying, selling and discarding.
     */
    public static byte dialogMode = 0;
    /**
     * 0 closed, 1 opening (3 updates), 2 taking input, 3 blinking the confirmed entry (5 updates),
     * 4 closing (3 updates). Screens poll getDialogPhase() and act once it is back to 0.
     */
    public static byte dialogPhase = 0;
    /**
     * Updates spent in the current dialogPhase. updateDialog increments it and zeroes it on each
     * phase change. drawDialog uses it for the opening and closing width and for the blink.
     */
    public static int phaseTick = 0;
    /**
     * Wrapped message lines, or the entries of a list. A list's length bounds selectedOption. Set
     * to null when the dialog finishes closing.
     */
    public static String[] primaryLines = null;
    /**
     * Wrapped question shown above the yes/no pair. A non-null value is what makes drawDialog add
     * the yes/no rows and their height.
     */
    public static String[] secondaryLines = null;
    /**
     * Dialog box width in pixels. It is 200 for messages, choices and quantity pickers, and the
     * caller's value for lists.
     */
    public static short dialogWidth = 150;
    /**
     * Highlighted entry: a list row, 0 for yes and 1 for no, or the quantity in a picker, which
     * starts at 1.
     */
    public static byte selectedOption = 0;
    /**
     * Result read after the dialog closes: the entry or quantity chosen, or -1 after cancel. It is
     * also -1 after confirming a plain message, because that path never assigns it and resetDialog
     * left it at -1.
     */
    public static int chosenIndex = -1;
    /**
     * Item id that the quantity picker prices and counts against gold or the stack size.
     */
    public static int pendingItem = 0;
    GameScreen game = null;

    /**
     * Set by requestExit. The service list, the nurse, story and wait screens, and cancel on the
     * tab bar are the paths that set it.
     */
    public boolean exitRequested = false;
    /**
     * Attribute points assigned on the stats tab but not yet committed, in the order power,
     * defense, agility, then precision.
     */
    public short[] pendingPoints = new short[4];
    /**
     * Wrapped description lines of the selected consumable, or null when the slot is empty. The
     * grid windows read description.length only after checking that the slot holds an item.
     */
    public String[] description = null;

    /**
     * Starts on the stats page through setScreen(0), then loads any icon that is still missing.
     * icons is static and only null entries are loaded, so later instances reuse the first images.
     */
    public MenuScreen(GameScreen gameScreen) {
        game = gameScreen;
        setScreen((byte) 0);

        // Load menu icons
        try {
            // An exception stops the remaining loads and is swallowed. drawTabs and draw() check
            // icons[0] and icons[2] for null, so those screens still paint without them.
            if (icons[0] == null) {
                icons[0] = ImageResourceLoader.loadImage(new StringBuffer().append("menu_0").append(MapConfig.IMG_TYPE).toString(), MapConfig.usePackedResources, 0, 0);
            }
            if (icons[1] == null) {
                icons[1] = ImageResourceLoader.loadImage(new StringBuffer().append("hand").append(MapConfig.IMG_TYPE).toString(), MapConfig.usePackedResources, 0, 0);
            }
            if (icons[2] == null) {
                icons[2] = ImageResourceLoader.loadImage(new StringBuffer().append("menu_biankuang").append(MapConfig.IMG_TYPE).toString(), MapConfig.usePackedResources, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sell window, screen 10. State 0 moves over the inventory grid and opens a sell-quantity
     * picker on an occupied slot. State 1 runs that picker, then pays half price per unit and
     * removes the units. Cancel in state 0 returns to the service list, screen 8.
     */
    private void updateSell() {
        if (state == 0) {
            // Key 8 moves one cell right. Past the last cell (17) the view scrolls down a row and
            // the cursor wraps to the start of the bottom row, as long as no more than 5 rows are
            // passed.
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 18) {
                    cursor++;
                } else if (cursor / 6 + page + 1 < 5) {
                    cursor -= 5;
                    page++;
                }
                // Refreshed after every move so description matches the slot that drawSellWindow
                // names. An empty slot gives null.
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    cursor += 5;
                    page--;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(2)) {
                if (cursor + 6 < 18) {
                    cursor += 6;
                } else if (cursor / 6 + page + 1 < 5) {
                    page++;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(1)) {
                if (cursor - 6 >= 0) {
                    cursor -= 6;
                } else if (page > 0) {
                    page--;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isConfirmPressed()) {
                // An empty slot (-1) ignores confirm.
                int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
                if (itemId != -1) {
                    // Mode 1 is the sell picker. Its maximum is the count of the first stack of
                    // this item, and it opens at 1.
                    openNumberInput(itemId, 1);
                    setState(1);
                }
            } else if (GameCanvas.isCancelPressed()) {
                changeScreen(8);
            }
        } else if (state == 1) {
            // The picker runs over several updates. The sale happens only on the update in which
            // its closing animation ends.
            updateDialog();
            if (dialogPhase == 0) {
                // Here chosenIndex is the chosen quantity, not a list entry, and -1 means the
                // picker was cancelled.
                if (chosenIndex != -1) {
                    int index = page * 6 + cursor;
                    int itemId = GameScreen.inventory.getItemId(index);
                    // items sell for half their price
                    short price = (short) (GameData.itemStats[itemId * 3 + 2] >> 1);
                    // Example: a listed price of 25 sells at 12 each, so 3 units add 36 gold.
                    GameScreen.gold += price * chosenIndex;
                    // One removeItem call per unit on the same index, so every unit is taken from
                    // this slot.
                    for (int i = 0; i < chosenIndex; i++) {
                        GameScreen.inventory.removeItem(index);
                    }
                    // Selling the whole stack moves the next item into this slot.
                    setDescription(GameScreen.inventory.getItemId(index));
                }
                setState(0);
            }
        }
    }

    /**
     * Screen 12 opens straight in the bag grid. This enter hook runs after changeScreen has zeroed
     * state, so its state 1 stays.
     */
    private void enterBagGrid() {
        setState(1);
    }

    /**
     * Equipment sell window, screen 12. State 1 browses the equipment bag, and confirm on an item
     * opens an action list (state 4). Entry 0 leads to a sell confirmation (state 8) and entry 1
     * to a stat sheet (state 6). Selling pays half the price shared by the item's group of three
     * ids and empties the bag row.
     */
    private void updateEquipSell() {
        if (state != 0) {
            if (state == 1) {
                // Same scrolling grid movement as updateSell, over the equipment bag.
                if (GameCanvas.isPressed(8)) {
                    if (cursor + 1 < 18) {
                        cursor++;
                    } else if (cursor / 6 + page + 1 < 5) {
                        cursor -= 5;
                        page++;
                    }
                } else if (GameCanvas.isPressed(4)) {
                    if (cursor > 0) {
                        cursor--;
                    } else if (page > 0) {
                        cursor += 5;
                        page--;
                    }
                } else if (GameCanvas.isPressed(2)) {
                    if (cursor + 6 < 18) {
                        cursor += 6;
                    } else if (cursor / 6 + page + 1 < 5) {
                        page++;
                    }
                } else if (GameCanvas.isPressed(1)) {
                    if (cursor - 6 >= 0) {
                        cursor -= 6;
                    } else if (page > 0) {
                        page--;
                    }
                } else if (GameCanvas.isConfirmPressed()) {
                    int index = page * 6 + cursor;
                    // Column 0 of a bag row is the equipment id, and -1 marks an empty row.
                    if (GameScreen.equipBag[index][0] != -1) {
                        // Action list 64 px wide. State 4 waits for it to close.
                        openDialogList(GameData.sellMenuItems, 64);
                        setState(4);
                    }
                } else if (GameCanvas.isCancelPressed()) {
                    changeScreen(8);
                }
            } else if (state != 2 && state != 3) {
                if (state == 4) {
                    // Nothing changes until the action list has fully closed.
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    if (getChosenIndex() != -1) {
                        int index = page * 6 + cursor;
                        int bagItemId = GameScreen.equipBag[index][0];
                        // Entry 0 asks for confirmation. The question shows the sale price,
                        // computed the same way as the payment in state 8.
                        if (getChosenIndex() == 0) {
                            setState(8);
                            openChoice(
                                    GameData.equipmentNames[bagItemId],
                                    new StringBuffer().append(GameData.shopMessages[4])
                                            .append(GameData.equipmentPrices[bagItemId / 3] / 2)
                                            .append(GameData.shopMessages[5])
                                            .toString());
                            return;
                        }
                        // Entry 1 places the describeEquipment sheet in the scrolling message
                        // area, and state 6 scrolls it.
                        if (getChosenIndex() == 1) {
                            setState(6);
                            GameScreen.showMessage(describeEquipment(GameScreen.equipBag[index]), 156);
                        }
                        return;
                    }
                } else {
                    if (state == 5) {
                        return;
                    }
                    // State 6 scrolls the stat sheet until confirm or cancel sends it back to the
                    // grid.
                    if (state == 6) {
                        GameScreen.scrollMessage();
                        if (!GameCanvas.isConfirmPressed() && !GameCanvas.isCancelPressed()) {
                            return;
                        }
                    } else {
                        // Only state 8 continues past here. It waits for the yes/no to close.
                        if (state == 7 || state != 8) {
                            return;
                        }
                        updateDialog();
                        if (getDialogPhase() != 0) {
                            return;
                        }
                        // Only yes (0) sells. No and cancel leave the bag untouched and still
                        // return to the grid.
                        if (getChosenIndex() != -1 && getChosenIndex() == 0) {
                            int index = page * 6 + cursor;
                            int bagItemId = GameScreen.equipBag[index][0];
                            // equipmentPrices is indexed by id / 3, so ids 6, 7 and 8 share entry
                            // 2. A price of 301 pays 150 after the integer division.
                            GameScreen.gold += GameData.equipmentPrices[bagItemId / 3] / 2;
                            // All four columns are cleared, so gems socketed in the item go with
                            // it.
                            GameScreen.equipBag[index][0] = -1;
                            GameScreen.equipBag[index][1] = -1;
                            GameScreen.equipBag[index][2] = -1;
                            GameScreen.equipBag[index][3] = -1;
                        }
                    }
                }
                setState(1);
            }
        }
    }

    /**
     * Enter hook of the exchange screen. It shows the first entry's description, or leaves
     * description null when the exchange list is empty.
     */
    private void showExchangeDescription() {
        description = null;
        int pos = page * 6 + cursor;
        if (pos < GameData.exchangeItems.length) {
            setDescription(GameData.exchangeItems[pos]);
        }
    }

    /**
     * Leave hook of the exchange screen.
     */
    private void clearExchangeText() {
        description = null;
    }

    /**
     * Exchange window, screen 17. It works like the shop, but the price is paid in units of item
     * 38 instead of gold, and each confirmation buys one unit. State 0 browses, state 1 is the
     * yes/no for the purchase, and state 2 is an information message.
     */
    private void updateExchange() {
        if (state == 0) {
            // Movement matches the shop grid. A position past the exchange list keeps the previous
            // description.
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 18) {
                    cursor++;
                } else if (cursor / 6 + page + 1 < 5) {
                    cursor -= 5;
                    page++;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.exchangeItems.length) {
                    setDescription(GameData.exchangeItems[pos]);
                }
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    cursor += 5;
                    page--;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.exchangeItems.length) {
                    setDescription(GameData.exchangeItems[pos]);
                }
            } else if (GameCanvas.isPressed(2)) {
                if (cursor + 6 < 18) {
                    cursor += 6;
                } else if (cursor / 6 + page + 1 < 5) {
                    page++;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.exchangeItems.length) {
                    setDescription(GameData.exchangeItems[pos]);
                }
            } else if (GameCanvas.isPressed(1)) {
                if (cursor - 6 >= 0) {
                    cursor -= 6;
                } else {
                    // Key 1 on the top row with page 0 returns early, so the description is not
                    // refreshed.
                    if (page <= 0) {
                        return;
                    }
                    page--;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.exchangeItems.length) {
                    setDescription(GameData.exchangeItems[pos]);
                }
            } else if (GameCanvas.isConfirmPressed()) {
                int pos = page * 6 + cursor;
                if (pos < GameData.exchangeItems.length) {
                    byte itemId = GameData.exchangeItems[pos];
                    // Entry 2 of the item's itemStats row is its price. Here it counts units of
                    // item 38.
                    short price = GameData.itemStats[itemId * 3 + 2];
                    // The stack size of the item being bought blocks the exchange once it reaches
                    // 99.
                    int bagIndex = GameScreen.inventory.findIndex(itemId);
                    int count = 0;
                    if (bagIndex >= 0) {
                        count = GameScreen.inventory.getItemCount(bagIndex);
                    }
                    // item 38 is the exchange currency
                    int moneyIndex = GameScreen.inventory.findIndex(38);
                    if (moneyIndex != -1) {
                        GameScreen.inventory.getItemCount(moneyIndex);
                    }
                    int nextState;
                    // A full stack gets the message in state 2 instead of the question.
                    if (count >= 99) {
                        openMessage(GameData.shopMessages[1]);
                        nextState = 2;
                    } else {
                        // The title is the item's name entry, and the question puts the price
                        // between two shopMessages fragments.
                        openChoice(
                                GameData.consumableNames[itemId << 1],
                                new StringBuffer().append(GameData.shopMessages[7])
                                        .append(price)
                                        .append(GameData.shopMessages[8])
                                        .toString());
                        nextState = 1;
                    }
                    setState(nextState);
                }
            } else if (GameCanvas.isCancelPressed()) {
                changeScreen(8);
            }
        } else {
            if (state == 1) {
                // Nothing happens until the yes/no has fully closed.
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                // Only yes (0) spends. No and cancel fall through to state 0.
                if (getChosenIndex() == 0) {
                    int pos = page * 6 + cursor;
                    byte itemId = GameData.exchangeItems[pos];
                    short price = GameData.itemStats[itemId * 3 + 2];
                    int moneyIndex = GameScreen.inventory.findIndex(38);
                    // A player with no item 38 counts as owning 0, so the purchase is refused with
                    // the message in state 2.
                    if ((moneyIndex != -1 ? GameScreen.inventory.getItemCount(moneyIndex) : 0) < price) {
                        openMessage(GameData.shopMessages[6]);
                        setState(2);
                        return;
                    }
                    // As in a purchase, a bag with no room for the item is refused before paying.
                    if (!GameScreen.inventory.canAdd(itemId, 0)) {
                        openMessage(GameData.shopMessages[9]);
                        setState(2);
                        return;
                    }
                    // One unit of item 38 is removed per unit of price, each call on the index
                    // found above.
                    for (int i = 0; i < price; i++) {
                        GameScreen.inventory.removeItem(moneyIndex);
                    }
                    GameScreen.inventory.addItem(itemId);
                }
            } else {
                // State 2 only waits for the information message to close.
                if (state != 2) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            }
            setState(0);
        }
    }

    /**
     * Screen 15 is the nurse's heal-or-save list. State 0 opens the list immediately, so the screen
     * needs no separate entry hook.
     */
    private void updateNurseMenu() {
        int nextState;
        if (state == 0) {
            openDialogList(GameData.healMenuItems, 200);
            nextState = 1;
        } else if (state == 1) {
            updateDialog();
            // The result is read only after the list has fully closed.
            if (dialogPhase != 0) {
                return;
            }
            // Cancel leaves the nurse screen entirely.
            if (chosenIndex == -1) {
                requestExit();
                return;
            }
            if (chosenIndex == 0) {
                // Option 0 refills HP and MP and leaves the menu.
                GameScreen.restoreHpAndMp();
                requestExit();
                return;
            }
            if (chosenIndex != 1) {
                return;
            }
            // Option 1 saves. page is zeroed because state 3 uses it to count updates.
            page = 0;
            openMessage(GameData.saveDialogTexts[2]);
            nextState = 3;
        } else {
            if (state == 3) {
                updateDialog();
                // page counts updates since the save message opened. Values 1 to 4 return, so the
                // save runs on the 5th update, or earlier on confirm.
                page = (byte) (page + 1);
                if (page <= 4 && !GameCanvas.isConfirmPressed()) {
                    return;
                }
                // saveGame runs while the save message is still shown, and then the message is
                // replaced by the done text in state 4.
                GameScreen.saveGame();
                setState(4);
                openMessage(GameData.saveDialogTexts[3]);
                return;
            }
            if (state != 4) {
                return;
            }
            updateDialog();
            if (getDialogPhase() != 0) {
                return;
            }
            // After the done message closes, state 0 reopens the heal-or-save list on the next
            // update.
            nextState = 0;
        }
        setState(nextState);
    }

    /**
     * Story branch screen, screen 16. State 0 only moves to state 1. State 1 drives the shared
     * dialog and, once it has closed, moves the story on and asks to exit.
     */
    private void updateStoryChoice() {
        if (state == 0) {
            setState(1);
        } else if (state == 1) {
            updateDialog();
            if (dialogPhase == 0) {
                // Cancel (-1) and entry 0 both advance storyStage by 1. Entry 1 advances it by 2
                // and moves the player to map 24. Any other entry changes nothing before the exit.
                if (chosenIndex != -1 && chosenIndex != 0) {
                    if (chosenIndex == 1) {
                        GameCanvas.storyStage += 2;
                        MapScene.changeMap(24, 2, 17, 18, 0, 0, false, 0);
                    }
                } else {
                    GameCanvas.storyStage++;
                }
                // Every closing path asks to exit, so the screen runs only once per branch.
                requestExit();
            }
        }
    }

    /**
     * Wait screen, screen 13. Any key asks the caller to close the menu.
     */
    private void updateWait() {
        if (GameCanvas.anyPressed()) {
            requestExit();
        }
    }

    /**
     * Shop list, screen 14, over shopNames. Keys 2 and 1 move the cursor and are clamped to the
     * list. Confirm opens the equipment catalogue (18) on row 0 or the item catalogue (19) on row
     * 1. Row 7 opens the service list (8) only while GameScreen.hideSkill is true. Cancel goes to
     * screen 6.
     */
    private void updateShopList() {
        byte maxCursor = (byte) (GameData.shopNames.length - 1);
        if (state == 0) {
            if (GameCanvas.isPressed(2)) {
                cursor++;
                if (cursor > maxCursor) {
                    cursor = maxCursor;
                }
            } else if (GameCanvas.isPressed(1)) {
                cursor--;
                // Moving up from row 0 keeps the cursor on row 0.
                if (cursor < 0) {
                    maxCursor = (byte) 0;
                    cursor = maxCursor;
                }
            }
            int nextScreen;
            if (GameCanvas.isConfirmPressed()) {
                if (cursor == 0) {
                    nextScreen = 18;
                } else if (cursor == 1) {
                    nextScreen = 19;
                } else {
                    // Rows other than 0, 1 and 7 ignore confirm, and so does row 7 when hideSkill
                    // is false.
                    if (cursor - 2 != 5 || !GameScreen.hideSkill) {
                        return;
                    }
                    nextScreen = 8;
                }
            } else {
                if (!GameCanvas.isCancelPressed()) {
                    return;
                }
                nextScreen = 6;
            }
            changeScreen(nextScreen);
        }
    }

    /**
     * Enter hook of the equipment catalogue. It shows the stat sheet of the first entry. On entry
     * page and cursor are both 0, so page * 6 + cursor is index 0.
     */
    private void showEquipCatalogText() {
        description = null;
        int index = page * 6 + cursor;
        if (index < GameData.equipCatalog.length) {
            short equipId = GameData.equipCatalog[index];
            // Catalogue entries have no gems, so the array is built with all three sockets empty
            // (-1) to match the bag-slot layout describeEquipment expects.
            int[] equipment = new int[] {equipId, -1, -1, -1};
            GameScreen.showMessage(describeEquipment(equipment), 156);
        }
    }

    /**
     * Leave hook of the equipment catalogue.
     */
    private void clearEquipCatalogText() {
        description = null;
    }

    /**
     * Equipment catalogue, screen 18. It is a single row of 6 cells that scrolls one entry at a
     * time, so the index is cursor + page. Keys 8 and 4 move and refresh the stat sheet, and keys
     * 2 and 1 scroll that sheet. Confirm on a real entry, or cancel, returns to the shop list.
     */
    private void updateEquipCatalog() {
        if (state == 0) {
            // The scroll limit is the catalogue length, but at least 6. For 10 entries page stops
            // at 4, because 5 + 4 + 1 = 10 is not below 10, so the last entry reached is index 9.
            int limit = GameData.equipCatalog.length < 6 ? 6 : GameData.equipCatalog.length;
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 6) {
                    cursor++;
                } else if (cursor + page + 1 < limit) {
                    page++;
                }
                // cursor + page, the one-row index that drawEquipCatalog also uses for its name
                // line.
                int index = cursor + page;
                if (index < GameData.equipCatalog.length) {
                    short equipId = GameData.equipCatalog[index];
                    int[] equipment = new int[] {equipId, -1, -1, -1};
                    GameScreen.showMessage(describeEquipment(equipment), 156);
                }
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    // At cell 0, key 4 shifts the row back one entry while page > 0.
                    page--;
                }
                int index = cursor + page;
                if (index < GameData.equipCatalog.length) {
                    short equipId = GameData.equipCatalog[index];
                    int[] equipment = new int[] {equipId, -1, -1, -1};
                    GameScreen.showMessage(describeEquipment(equipment), 156);
                }
            } else if (!GameCanvas.isPressed(2) && !GameCanvas.isPressed(1)) {
                // On confirm the test is whether the cursor is on a real entry. Otherwise the test
                // is whether cancel was pressed.
                if (GameCanvas.isConfirmPressed() ? cursor + page < GameData.equipCatalog.length : GameCanvas.isCancelPressed()) {
                    changeScreen(14);
                }
            } else {
                // Keys 2 and 1 scroll the stat sheet shown by showMessage.
                GameScreen.scrollMessage();
            }
        }
    }

    /**
     * Enter hook of the item catalogue. It shows the description entry, (id << 1) + 1 of
     * consumableNames, for the first entry.
     */
    private void showItemCatalogText() {
        description = null;
        int index = page * 6 + cursor;
        if (index < GameData.itemCatalog.length) {
            byte itemId = GameData.itemCatalog[index];
            GameScreen.showMessage(GameData.consumableNames[(itemId << 1) + 1], 156);
        }
    }

    /**
     * Leave hook of the item catalogue.
     */
    private void clearItemCatalogText() {
        description = null;
    }

    /**
     * Item catalogue, screen 19. It uses the same single-row scrolling as updateEquipCatalog, with
     * the item's description text in place of a stat sheet.
     */
    private void updateItemCatalog() {
        if (state == 0) {
            // At least 6, so a short catalogue still lets the cursor cross all six cells.
            int limit = GameData.itemCatalog.length < 6 ? 6 : GameData.itemCatalog.length;
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 6) {
                    cursor++;
                } else if (cursor + page + 1 < limit) {
                    page++;
                }
                int index = cursor + page;
                if (index < GameData.itemCatalog.length) {
                    byte itemId = GameData.itemCatalog[index];
                    GameScreen.showMessage(GameData.consumableNames[(itemId << 1) + 1], 156);
                }
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    page--;
                }
                int index = cursor + page;
                if (index < GameData.itemCatalog.length) {
                    byte itemId = GameData.itemCatalog[index];
                    GameScreen.showMessage(GameData.consumableNames[(itemId << 1) + 1], 156);
                }
            } else if (!GameCanvas.isPressed(2) && !GameCanvas.isPressed(1)) {
                if (GameCanvas.isConfirmPressed() ? cursor + page < GameData.itemCatalog.length : GameCanvas.isCancelPressed()) {
                    changeScreen(14);
                }
            } else {
                GameScreen.scrollMessage();
            }
        }
    }

    /**
     * Enter hook of the forge. It puts the forge introduction in the scrolling message area.
     */
    private void showForgeText() {
        GameScreen.showMessage(GameData.forgeMessages[0], 156);
    }

    /**
     * Forge, screen 20. State 0 scrolls the introduction. Confirm with at least 30000 gold starts
     * an 11-update forging message (state 1) that spends the gold, adds a random item from
     * forgeResults and saves. With less gold, a refusal is shown in state 3. States 2 and 3 wait
     * for their message to close and return to state 0, and cancel in state 0 returns to the
     * service list.
     */
    private void updateForge() {
        int nextState;
        if (state == 0) {
            GameScreen.scrollMessage();
            if (!GameCanvas.isConfirmPressed()) {
                if (GameCanvas.isCancelPressed()) {
                    changeScreen(8);
                }
                return;
            }
            // The same 30000 is deducted when forging completes in state 1.
            if (GameScreen.gold >= 30000) {
                // page is the update counter for state 1.
                page = 0;
                openMessage(GameData.forgeMessages[1]);
                nextState = 1;
            } else {
                openMessage(GameData.forgeMessages[4]);
                nextState = 3;
            }
        } else {
            if (state == 1) {
                updateDialog();
                // page reaches 11 on the 11th update, and the forge completes then. Confirm does
                // not shorten the wait.
                page = (byte) (page + 1);
                if (page > 10) {
                    GameScreen.gold -= 30000;
                    // The result is one random entry of forgeResults, and the full array
                    // length is passed as the range end.
                    short equipId = GameData.forgeResults[ScreenTransition.randomInRange(0, GameData.forgeResults.length)];
                    // addToBag reports whether the item found room in the bag. The spawn below is
                    // used only when it did not.
                    boolean added = GameScreen.addToBag(equipId);
                    if (!added) {
                        // no room in the bag: drop it at the player's feet
                        MapScene.spawnObject(-1, -1, -7, equipId, 0, 0, 0, MapScene.player.posX, MapScene.player.posY);
                    }
                    // The game is saved right after the gold is spent and the item placed.
                    GameScreen.saveGame();
                    setState(2);
                    // The result message names the forged item from equipmentNames.
                    String message = new StringBuffer().append(GameData.forgeMessages[2]).append(GameData.equipmentNames[equipId]).toString();
                    if (!added) {
                        // When the item was dropped, a '|' joins the extra forgeMessages text to
                        // the result.
                        message = new StringBuffer().append(message).append("|").append(GameData.forgeMessages[5]).toString();
                    }
                    openMessage(message);
                }
                return;
            }
            if (state == 2) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            } else {
                if (state != 3) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            }
            // Both message states return to state 0 once their dialog has closed.
            nextState = 0;
        }
        setState(nextState);
    }

    /**
     * Builds the stat-sheet text for one equipment row, where [0] is the equipment id and [1..3]
     * are socketed gem item ids or -1. Sections are joined with '|'. The text is wrapped in a
     * colour tag when id % 3 is 1 or 2, and lists the category's headline stat, the other non-zero
     * bonuses, then the gems when the item has sockets.
     */
    private static String describeEquipment(int[] equipment) {
        StringBuffer sb = new StringBuffer();
        int equipId = equipment[0];
        // equipmentStats holds 9 entries per id. This method reads entries 1 to 8: attack,
        // defense, evasion, crit rate, crit multiplier, HP, MP and socket count.
        short sockets = GameData.equipmentStats[equipId * 9 + 8];
        int category = GameData.getEquipmentType(equipId);
        short attack = GameData.equipmentStats[equipId * 9 + 1];
        short defense = GameData.equipmentStats[equipId * 9 + 2];
        short evasion = GameData.equipmentStats[equipId * 9 + 3];
        short critRate = GameData.equipmentStats[equipId * 9 + 4];
        short critMult = GameData.equipmentStats[equipId * 9 + 5];
        short hpBonus = GameData.equipmentStats[equipId * 9 + 6];
        short mpBonus = GameData.equipmentStats[equipId * 9 + 7];
        // id % 3 picks the colour tier. For example, id 4 gives 1 and the blue tag. The final 0
        // covers a negative remainder.
        int rarity = equipId % 3 == 0 ? 0 : equipId % 3 == 1 ? 1 : equipId % 3 == 2 ? 2 : 0;
        if (rarity != 0) {
            if (rarity == 1) {
                sb.append("[C:0054A6]");
            } else {
                sb.append("[C:FF00FF]");
            }
        }
        // Socket count prefix, only for items that have sockets.
        if (sockets > 0) {
            sb.append(new StringBuffer().append("(").append(sockets).append("孔)").toString());
        }
        // Category 0 starts with attack, 1 with evasion and 2 with defense. Categories 3 and 4
        // have a label only.
        if (category == 0) {
            sb.append(new StringBuffer().append("武器|攻击：").append(attack).toString());
        } else if (category == 1) {
            sb.append(new StringBuffer().append("头盔|回避：").append(evasion).toString());
        } else if (category == 2) {
            sb.append(new StringBuffer().append("防具|防御：").append(defense).toString());
        } else if (category == 3) {
            sb.append("鞋子");
        } else if (category == 4) {
            sb.append("饰品");
        }
        sb.append("|附加属性：");
        boolean hasBonus = false;
        // Each bonus skips the stat already shown as the headline of its category, so a weapon's
        // attack is not listed twice.
        if (attack != 0 && category != 0) {
            sb.append(new StringBuffer().append("|攻击：+").append(attack).toString());
            hasBonus = true;
        }
        if (defense != 0 && category != 2) {
            sb.append(new StringBuffer().append("|防御：+").append(defense).toString());
            hasBonus = true;
        }
        if (evasion != 0 && category != 1) {
            sb.append(new StringBuffer().append("|回避：+").append(evasion).toString());
            hasBonus = true;
        }
        // Crit rate and crit multiplier print with a '%' suffix.
        if (critRate != 0) {
            sb.append(new StringBuffer().append("|暴击几率：+").append(critRate).append("%").toString());
            hasBonus = true;
        }
        if (critMult != 0) {
            sb.append(new StringBuffer().append("|暴击倍数：+").append(critMult).append("%").toString());
            hasBonus = true;
        }
        if (hpBonus != 0) {
            sb.append(new StringBuffer().append("|血量：+").append(hpBonus).toString());
            hasBonus = true;
        }
        if (mpBonus != 0) {
            sb.append(new StringBuffer().append("|魔量：+").append(mpBonus).toString());
            hasBonus = true;
        }
        // With no bonus lines, the section ends with the none marker.
        if (!hasBonus) {
            sb.append("无");
        }
        // Gem lines are listed only for socketed items. Each gem's value is entry 1 of its
        // itemStats row, and its label and "%" suffix depend on the gem type.
        if (sockets > 0) {
            sb.append("|宝石附加属性：");
            boolean hasGem = false;
            // Gem columns 1 to 3 are scanned whatever the socket count is, and empty ones (-1) are
            // skipped.
            for (int i = 1; i < 4; i++) {
                if (equipment[i] != -1) {
                    // getItemType picks the gem's label. Types other than 2 to 7 get no label but
                    // still append their value.
                    int gemType = GameData.getItemType(equipment[i]);
                    if (gemType == 2) {
                        sb.append("|血量：+");
                    } else if (gemType == 3) {
                        sb.append("|魔量：+");
                    } else if (gemType == 4) {
                        sb.append("|掉宝率：+");
                    } else if (gemType == 5) {
                        sb.append("|经验值：+");
                    } else if (gemType == 6) {
                        sb.append("|回避：+");
                    } else if (gemType == 7) {
                        sb.append("|暴击率：+");
                    }
                    sb.append(GameData.itemStats[equipment[i] * 3 + 1]);
                    if (gemType == 4 || gemType == 5 || gemType == 7) {
                        sb.append("%");
                    }
                    hasGem = true;
                }
            }
            if (!hasGem) {
                sb.append("无");
            }
        }
        // The colour tag closes after every line, so the whole sheet takes the tier colour.
        if (rarity != 0) {
            sb.append("[/C]");
        }
        return sb.toString();
    }

    /**
     * Switches screen in three steps. First the leave hook of the current screenId runs, which
     * mostly clears description or pending points. Then state, cursor, page, subSlot, tickCounter
     * and tab focus are reset, and last the enter hook of the new screen runs. Because enter hooks
     * run after the reset, values they set, such as screen 12's state 1 or screen 2's cursor 1,
     * stay.
     */
    private void changeScreen(int screen) {
        switch (screenId) {
            case 0:
                clearPoints();
                break;
            case 1:
                clearDetail();
                break;
            case 17:
                clearExchangeText();
                break;
            case 18:
                clearEquipCatalogText();
                break;
            case 19:
                clearItemCatalogText();
                break;
            case 9:
                clearShopText();
                break;
            case 10:
                clearSellText();
                break;
            default:
                break;
        }

        screenId = (byte) screen;
        // Tab focus always goes back to the tab bar, which is how pages hand focus to the tabs by
        // reloading themselves.
        cursorHidden = true;
        state = 0;
        cursor = 0;
        page = 0;
        subSlot = 0;
        tickCounter = 0;

        switch (screenId) {
            case 0:
                resetPoints();
                break;
            case 1:
                showFirstItem();
                break;
            case 12:
                enterBagGrid();
                break;
            case 17:
                showExchangeDescription();
                break;
            case 18:
                showEquipCatalogText();
                break;
            case 19:
                showItemCatalogText();
                break;
            case 20:
                showForgeText();
                break;
            case 9:
                showShopDescription();
                break;
            case 5:
                showQuestText();
                break;
            case 10:
                showDefaultItem();
                break;
            case 2:
                resetCursor();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a quantity picker for item. Mode 0 is buying (dialogMode 4), 1 selling (5) and 2
     * discarding (6). The label goes into primaryLines, and drawDialog and updateDialog work out
     * the maximum from gold or stack size each frame.
     */
    private void openNumberInput(int item, int mode) {
        secondaryLines = null;
        primaryLines = null;
        String text;
        if (mode == 0) {
            dialogMode = 4;
            text = "购买数量";
            // Wrapped to 190 px less one CJK character width, the same width openMessage and
            // openChoice use.
            primaryLines = ScreenTransition.wrapText(text, null, 190 - ScreenTransition.cjkCharWidth);
        } else if (mode == 1) {
            dialogMode = 5;
            text = "卖出数量";
            primaryLines = ScreenTransition.wrapText(text, null, 190 - ScreenTransition.cjkCharWidth);
        } else if (mode == 2) {
            dialogMode = 6;
            text = "丢弃数量";
            primaryLines = ScreenTransition.wrapText(text, null, 190 - ScreenTransition.cjkCharWidth);
        }
        dialogWidth = 200;
        // The picker reads the item's price and stack from this id, not from the grid cursor.
        pendingItem = item;
        resetDialog();
        // Set after resetDialog, which zeroes it, so the picker opens at 1 rather than 0.
        selectedOption = 1;
    }

    /**
     * Two-pixel rule: a dark line with a lighter line under it, drawn with the clip reset to the
     * whole screen.
     */
    private static void drawSeparator(Graphics g, int x, int y, int width) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(0x907048);
        g.drawLine(x, y, x + width, y);
        g.setColor(0xb89868);
        g.drawLine(x, y + 1, x + width, y + 1);
    }

    /**
     * Stats tab. pendingPoints[] holds points assigned but not yet committed, and every value shown
     * adds them as a preview.
     */
    private void drawStatsPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        // Status box with the HP, MP and experience bars, 110 x 64, in the top-right corner 7 px
        // inside the window.
        int statusX = windowX + windowWidth - 110 - 7;
        int statusY = windowY + 7;
        drawFramedBox(g, statusX, statusY, 110, 64, 3);
        statusX += 27;
        statusY += 2;
        // Each pending point in pendingPoints[1] raises the previewed maximum HP by 20. For example, a
        // base of 200 with 3 points shows 260.
        int maxHp = MapScene.player.maxEnergy + pendingPoints[1] * 20;
        // The HP text switches to colour 1 while defense points are pending, which marks the
        // preview.
        GameScreen.drawDigitString(g, statusX + 40, statusY,
                new StringBuffer().append(MapScene.player.energy).append("/").append(maxHp).toString(),
                0, pendingPoints[1] > 0 ? 1 : 0);
        // The bar is drawn against the previewed maximum, so it shows shorter while points are
        // pending.
        GameScreen.drawProgressBar(g, statusX, statusY + 8, 80, MapScene.player.energy, maxHp, 0);
        statusY += 22;
        GameScreen.drawDigitString(g, statusX + 40, statusY,
                new StringBuffer().append(GameScreen.myMp).append("/").append(GameScreen.myMaxMp).toString(),
                0, 0);
        GameScreen.drawProgressBar(g, statusX, statusY + 8, 80, GameScreen.myMp, GameScreen.myMaxMp, 1);
        statusY += 22;
        GameScreen.drawDigitString(g, statusX + 40, statusY, String.valueOf(GameScreen.myExp), 0, 0);
        GameScreen.drawProgressBar(g, statusX, statusY + 8, 80, GameScreen.myExp, GameScreen.myLevelUpExp, 2);
        // Player sprite in the top-left area of the page.
        MapScene.player.animation.paint(g, 0, windowX + 32, windowY + 50, false, false);

        // Left column: the four assignable attributes and the free point count in 20 px rows,
        // inside an 82 x 100 box.
        int modColX = windowX + 7;
        int modColY = windowY + windowHeight - 100 - 7;
        drawFramedBox(g, modColX, modColY, 82, 100, 1);
        g.setColor(0xa77838);
        // The line at 80 px sets row 4, the free points, apart from the four attributes.
        g.drawLine(modColX, modColY + 80, modColX + 82, modColY + 80);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(0xffffff);
        int x = modColX + 1;
        int rowY = modColY + textOffset;
        int rowHeight = 20;
        for (int i = 0; i < 5; i++) {
            g.setColor(0x4d3a31);
            if (i == 4) {
                g.setColor(0);
            }
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // Labels come from attributeNames entries 5 to 9, and the right column uses entries 0
            // to 4.
            g.drawString(GameData.attributeNames[5 + i], x, rowY + (rowHeight - ScreenTransition.fontHeight >> 1), 20);
            // Base attribute plus its pending points. Row 4 shows the free points instead.
            String valueStr = String.valueOf(GameScreen.basePower + pendingPoints[0]);
            if (i == 1) {
                valueStr = String.valueOf(GameScreen.baseDefense + pendingPoints[1]);
            } else if (i == 2) {
                valueStr = String.valueOf(GameScreen.baseAgility + pendingPoints[2]);
            } else if (i == 3) {
                valueStr = String.valueOf(GameScreen.basePrecision + pendingPoints[3]);
            } else if (i == 4) {
                valueStr = String.valueOf(GameScreen.statPoints);
            }
            // Colour 1 marks rows with pending points, and colour 2 marks the free point row.
            int textColor = 0;
            if (i < 4 && pendingPoints[i] > 0) {
                textColor = 1;
            } else if (i == 4) {
                textColor = 2;
            }
            int boxRight = x + 82 - 24;
            GameScreen.drawDigitString(g, boxRight, rowY + 6, valueStr, 0, textColor);
            // Arrows and a yellow frame mark the selected row only while the page has the keys.
            // updateStats keeps the cursor in 0..3, so row 4 is never framed.
            if (cursor == i && !cursorHidden) {
                ScreenTransition.drawArrow(g, boxRight - 21 + (GameCanvas.frameCounter & 1), rowY + 9, 6, 16777215, 0);
                ScreenTransition.drawArrow(g, boxRight + 21 - (GameCanvas.frameCounter & 1), rowY + 9, 2, 16777215, 0);
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(0xffff00);
                g.drawRect(boxRight - 21 - 1, rowY + 3 - 1, 43, 15);
            }
            rowY += rowHeight;
        }

        // Right column: derived stats with pending points added one for one, as a preview before
        // recalculateStats runs on commit.
        int detailColX = windowX + windowWidth - 72 - 7;
        int detailColY = windowY + windowHeight - 100 - 7;
        drawFramedBox(g, detailColX, detailColY, 72, 100, 2);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(0xffffff);
        x = detailColX + 1;
        rowY = detailColY + textOffset;
        rowHeight = 20;
        for (int i = 0; i < 5; i++) {
            g.setColor(0);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.drawString(GameData.attributeNames[i], x, rowY + (rowHeight - ScreenTransition.fontHeight >> 1), 0);
            String detailStr = String.valueOf(GameScreen.myPower + pendingPoints[0] * 1);
            if (i == 1) {
                detailStr = String.valueOf(GameScreen.myDef + pendingPoints[1] * 1);
            } else if (i == 2) {
                detailStr = String.valueOf(GameScreen.myEvasion + pendingPoints[2] * 1);
            } else if (i == 3) {
                // critRate is kept in tenths of a percent, so 125 shows as "12%". Pending points
                // in pendingPoints[3] feed both crit rows of the preview.
                detailStr = new StringBuffer().append(String.valueOf((GameScreen.critRate + pendingPoints[3] * 1) / 10)).append("%").toString();
            } else if (i == 4) {
                detailStr = new StringBuffer().append(String.valueOf(GameScreen.critBonus + pendingPoints[3] * 1)).append("%").toString();
            }
            int diffColor = 0;
            // pendingPoints has only 4 entries, so row 4 takes its colour from pendingPoints[3].
            if ((i < 4 && pendingPoints[i] > 0) || (i == 4 && pendingPoints[3] > 0)) {
                diffColor = 1;
            }
            GameScreen.drawDigitString(g, x - 1 + 72 - 1, rowY + 6, detailStr, -1, diffColor);
            rowY += rowHeight;
        }

        // State 1 is the commit question and state 2 the introduction message.
        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Rounded panel in three layers: a dark border 3 px outside the box, a light border 1 px
     * outside, then the fill. style picks the colours. Style 0 and unknown styles use the
     * defaults, and styles 1 and 2 have the same colours.
     */
    private static void drawFramedBox(Graphics g, int x, int y, int width, int height, int style) {
        int borderLight = 0xd8d8a8;
        int borderDark = 0x294163;
        int fill = 0xd6ba84;
        switch (style) {
            case 1:
                borderLight = 0xffdb8c;
                borderDark = 0xa77838;
                fill = 0xffdb8c;
                break;
            case 2:
                borderLight = 0xffdb8c;
                borderDark = 0xa77838;
                fill = 0xffdb8c;
                break;
            case 3:
                borderLight = 0xddddaa;
                borderDark = 0x786858;
                fill = 0x685848;
                break;
            case 4:
                borderLight = 0xd8d8a8;
                borderDark = 0x294163;
                fill = 0x685848;
                break;
            case 5:
                borderLight = 0xa77838;
                borderDark = 0xffffff;
                fill = 0xa77838;
                break;
            case 6:
                borderLight = 0xa77838;
                borderDark = 0x4d3a31;
                fill = 0x4d3a31;
                break;
            default:
                break;
        }
        // The clip is reset so the border, which extends past x and y, is not cut by a clip left
        // by an earlier draw.
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(borderDark);
        g.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 3, 3);
        g.setColor(borderLight);
        g.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 3, 3);
        g.setColor(fill);
        g.fillRoundRect(x, y, width, height, 3, 3);
    }

    /**
     * usable false marks a slot past the usable count. Such a slot is filled red and crossed
     * out rather than left blank.
     */
    private static void drawSlot(Graphics g, int x, int y, int width, int height, boolean isHighlighted, boolean usable) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        // The background is filled before the frame, so the frame lines lie on top of it. Colour 8
        // is near-black.
        if (usable) {
            g.setColor(8);
            g.fillRect(x + 3, y + 3, width - 6, height - 6);
        } else {
            g.setColor(0xff0000);
            g.fillRect(x + 3, y + 3, width - 6, height - 6);
            g.setColor(0);
            g.drawLine(x + 3, y + 3, x + width - 3, y + height - 3);
            g.drawLine(x + 3, y + height - 3, x + width - 3, y + 3);
        }
        // Two offset rectangles give the frame cut corners, and the light rectangle sits between
        // them.
        int w = width - 1;
        g.setColor(0x786858);
        g.drawRect(x + 2, y, w - 4, height - 1);
        g.drawRect(x, y + 2, w, height - 1 - 4);
        g.setColor(0xddddaa);
        g.drawRect(x + 1, y + 1, w - 2, height - 1 - 2);
        // The highlight repaints the outer and inner rectangles in yellow over the plain frame.
        if (isHighlighted) {
            g.setColor(0xffff00);
            g.drawRect(x, y, w, height - 1);
            g.drawRect(x + 1, y + 1, w - 2, height - 1 - 2);
        }
    }

    /**
     * Skill node: a 24 x 24 frame, a 20 x 20 fill (light when unlocked, dark red when locked), the
     * 16 x 16 icon and a level digit. Clips are narrowed with clipRect, so the caller's tree clip
     * still applies.
     */
    private void drawSkillNode(Graphics g, int skillId, int x, int y, boolean unlocked) {
        g.setColor(0);
        g.drawRect(x, y, 24, 24);
        g.setColor(0xffffff);
        g.drawRect(x + 1, y + 1, 22, 22);
        int innerX = x + 2;
        int innerY = y + 2;
        g.setColor(unlocked ? 0xd8c8a0 : 0x9d080d);
        g.fillRect(innerX, innerY, 20, 20);
        innerX += 2;
        innerY += 2;
        g.clipRect(innerX, innerY, 16, 16);
        // sprites[5] stacks icons vertically 16 px apart. Shifting the image up by skillId * 16
        // brings the wanted icon into the clip.
        g.drawImage(GameScreen.sprites[5], innerX, innerY - skillId * 16, 20);
        // The digit is drawn for level 0 as well.
        if (GameData.skillLevels[skillId] >= 0) {
            // level digit in the corner of the icon
            innerX += 11;
            innerY += 9;
            // The 5 x 7 digit area ends at the icon's bottom-right corner (11 + 5 and 9 + 7 both
            // make 16), inside the icon clip. sprites[6] holds digits 5 px apart.
            g.clipRect(innerX, innerY, 5, 7);
            g.drawImage(GameScreen.sprites[6], innerX - GameData.skillLevels[skillId] * 5, innerY, 20);
        }
    }

    /**
     * Draws the pointing hand with its top 4 px above y. When animate is true it shifts left by 0
     * to 3 px following frameCounter, which makes it bob.
     */
    private void drawHand(Graphics g, int x, int y, boolean animate) {
        int handY = y - 4;
        if (animate) {
            x -= GameCanvas.frameCounter & 3;
        }
        g.setClip(x, handY, 16, 11);
        g.drawImage(icons[1], x, handY, 20);
    }

    /**
     * Outlined text in the panel palette, with lighter colours when highlight is true. flags is
     * the anchor passed through to drawOutlinedString.
     */
    private static void drawButtonText(Graphics g, String text, int x, int y, int flags, boolean highlight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int fillColor = 0xb89868;
        int borderColor = 0x583808;
        if (highlight) {
            fillColor = 0xc0a878;
            borderColor = 0xa08048;
        }
        ScreenTransition.drawOutlinedString(g, text, x, y, flags, fillColor, borderColor, 0);
    }

    /**
     * Opens a list dialog (mode 3) on lines with the given width. The array reference is stored as
     * it is, and a cancel returns -1.
     */
    private void openDialogList(String[] lines, int width) {
        dialogMode = 3;
        dialogWidth = (short) width;
        primaryLines = lines;
        secondaryLines = null;
        resetDialog();
    }

    /**
     * Polled by screens. 0 means the last dialog has closed and chosenIndex is final.
     */
    public static int getDialogPhase() {
        return dialogPhase;
    }

    /**
     * Static setter for the current screen's sub-state. It has no other effect.
     */
    private static void setState(int newState) {
        state = (byte) newState;
    }

    /**
     * Item tab, screen 1. States 6 to 10 draw the gem inlay view: the five equipment slots, the
     * gem sliding into the chosen slot's item, and the flash. Other states draw the 3 x 6
     * inventory grid, the selected item's name and description, and gold.
     */
    private void drawItemPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        if (state != 6 && state != 7 && state != 8 && state != 9 && state != 10) {
            int panelWidth = windowWidth - 14;
            int gridX = windowX + 7;
            int gridY = windowY + 7;
            drawFramedBox(g, gridX, gridY, panelWidth, 79, 4);

            int startY = gridY + 5;
            int startX = gridX + 5;
            // Grid cells are 23 px apart and 22 px wide, so a 1 px gap separates them.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 6; col++) {
                    boolean highlight = false;
                    if (!cursorHidden && cursor == row * 6 + col) {
                        highlight = true;
                    }
                    boolean usable = false;
                    // Slots whose index reaches itemCapacity are drawn as unusable.
                    if ((page + row) * 6 + col < GameData.itemCapacity) {
                        usable = true;
                    }
                    drawSlot(g, startX + col * 23, startY + row * 23, 22, 22, highlight, usable);
                    // drawSlotItem takes the inventory index and draws whatever that slot holds.
                    GameScreen.drawSlotItem(g, startX + col * 23 + 11, startY + row * 23 + 11, (page + row) * 6 + col);
                }
            }

            // Scroll bar for 3 visible rows out of 5, placed by page.
            GameScreen.drawScrollBar(g, windowX + windowWidth - 20, startY, 7, 69, 3, 5, page);

            int infoY = windowY + windowHeight - 64 - 7;
            int infoX = windowX + 7;
            // Description box (40 px) drawn 4 px below the name box (20 px).
            drawFramedBox(g, infoX, infoY + 20 + 4, panelWidth, 40, 2);
            drawFramedBox(g, infoX, infoY, panelWidth, 20, 4);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // The name line shows only for an occupied slot, and description comes from the last
            // move or enter hook.
            int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
            if (itemId != -1) {
                g.setColor(0xffffff);
                g.drawString(GameData.consumableNames[itemId << 1], infoX + 5, infoY + textOffset, 20);
                infoY += 24;
                for (int i = 0; i < description.length; i++) {
                    g.setColor(0);
                    g.drawString(description[i], infoX + 5, infoY + textOffset, 20);
                    infoY += 20;
                }
            }

            // Gold box under the grid, right-aligned in 97 px.
            int priceY = windowY + 7 + 80 + 7 + 2;
            int priceX = windowX + windowWidth - 7 - 97;
            drawFramedBox(g, priceX, priceY, 97, 12, 3);
            GameScreen.drawDigitString(g, priceX + 97 - 2, priceY + 2 + 1, String.valueOf(GameScreen.gold), -1, 0);

            // States 1 to 5 are the action lists and confirmations opened by updateItems.
            if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5) {
                drawDialog(g);
            }
        } else {
            // Inlay view: the same slot layout as the equipment tab, with subSlot highlighted.
            int panelX = windowX + 7;
            int panelY = windowY + 7;
            int panelWidth = windowWidth - 14;
            g.setColor(0xffffff);
            g.drawString(GameData.inlayMessages[0], panelX + (panelWidth >> 1), panelY, 17);
            int boxY = panelY + (ScreenTransition.fontHeight + ScreenTransition.gap);
            drawFramedBox(g, panelX, boxY, panelWidth, 100, 3);

            MapScene.player.animation.paint(g, 0, panelX + 45, boxY + 80, false, false);
            drawSlot(g, panelX + 33, boxY + 10, 22, 22, subSlot == 1, true);
            if (GameScreen.equipSlots[1][0] != -1) {
                GameScreen.drawEquipSlot(g, panelX + 33 + 11, boxY + 10 + 11, GameScreen.equipSlots[1]);
            }
            drawSlot(g, panelX + 7, boxY + 40, 22, 22, subSlot == 0, true);
            if (GameScreen.equipSlots[0][0] != -1) {
                GameScreen.drawEquipSlot(g, panelX + 7 + 11, boxY + 40 + 11, GameScreen.equipSlots[0]);
            }
            drawSlot(g, panelX + 59, boxY + 40, 22, 22, subSlot == 2, true);
            if (GameScreen.equipSlots[2][0] != -1) {
                GameScreen.drawEquipSlot(g, panelX + 59 + 11, boxY + 40 + 11, GameScreen.equipSlots[2]);
            }
            drawSlot(g, panelX + 7, boxY + 70, 22, 22, subSlot == 3, true);
            if (GameScreen.equipSlots[3][0] != -1) {
                GameScreen.drawEquipSlot(g, panelX + 7 + 11, boxY + 70 + 11, GameScreen.equipSlots[3]);
            }
            drawSlot(g, panelX + 59, boxY + 70, 22, 22, subSlot == 4, true);
            if (GameScreen.equipSlots[4][0] != -1) {
                GameScreen.drawEquipSlot(g, panelX + 59 + 11, boxY + 70 + 11, GameScreen.equipSlots[4]);
            }

            // the gem and the equipment slide together while inlaying
            int slideOffset = tickCounter <= 10 ? tickCounter * 2 : 20;
            int slotX = panelX + 120;
            // The gem slot starts 20 px below the box top and slides down by slideOffset.
            int slotY = boxY + 20 + slideOffset;
            // The upper slot holds the selected gem, read from the same inventory index as the
            // grid.
            drawSlot(g, slotX, slotY, 22, 22, false, true);
            int selectedIndex = page * 6 + cursor;
            GameScreen.drawSlotItem(g, slotX + 11, slotY + 11, selectedIndex);

            slotY += 20;
            // Before the animation starts, a cross between the two slots marks the pairing.
            if (tickCounter == 0) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(0);
                g.drawLine(slotX + 11 - 5, slotY + 11, slotX + 11 + 5, slotY + 11);
                g.drawLine(slotX + 11, slotY + 11 - 5, slotX + 11, slotY + 11 + 5);
            }

            // The equipment slot ends at boxY + 60 - slideOffset. At tick 0 the gem is at +20 and
            // the equipment at +60. From tick 10 on, both are at +40, so the two slots coincide.
            slotY = slotY + (20 - slideOffset * 2);
            drawSlot(g, slotX, slotY, 22, 22, false, true);
            // The lower slot shows the equipment in subSlot, including its current gems.
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[subSlot]);

            int infoY = windowY + 7 + 100 + ScreenTransition.fontHeight + ScreenTransition.gap + 7;
            int infoX = windowX + 7;
            drawFramedBox(g, infoX, infoY, panelWidth, 20, 4);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // Ticks 11 and 13 fill the whole screen white, which gives two flashes after the slots
            // meet at tick 10.
            if (tickCounter == 11 || tickCounter == 13) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            }
            // In state 10 the gem has been removed from the bag, so the name line is left out.
            if (state != 10) {
                g.setColor(0xffffff);
                int itemId = GameScreen.inventory.getItemId(selectedIndex);
                g.drawString(GameData.consumableNames[(itemId << 1) + 1], infoX + (panelWidth >> 1), infoY + textOffset, 17);
            }

            // 7 is a refusal message, 8 the confirmation and 10 the success message.
            if (state == 7 || state == 8 || state == 10) {
                drawDialog(g);
            }
        }
    }

    /**
     * Tab bar above the panel. The selected tab is twice as wide and shows its name, and the
     * others show their icon. With width 176, tabWidth is 22, and six tabs of 22 plus one of 44
     * fill exactly 176.
     */
    private void drawTabs(Graphics g, int x, int y, int width, int height, int selectedTab) {
        drawFramedBox(g, x, y + 20, width, height - 20, 6);
        int tabWidth = width / 8;
        // Clipped to the 20 px strip so the tab shapes stay out of the panel.
        g.setClip(x, y, width, 20);
        for (int i = 0; i < 7; i++) {
            int nextOffset;
            if (i == selectedTab) {
                drawRoundBox(g, x, y, tabWidth << 1, 20);
                g.setColor(0x4d3a31);
                // A strip in the panel's fill colour joins the selected tab to the panel below it.
                g.fillRect(x, y + 20 - 2, tabWidth << 1, 2);
                // The name is white while the tab bar has focus and black while the page has it.
                g.setColor(cursorHidden ? 0xffffff : 0);
                g.drawString(GameData.menuTabs[i], x + tabWidth, y + textOffset, 17);
                nextOffset = tabWidth << 1;
            } else {
                drawRoundBox(g, x, y, tabWidth, 20);
                if (icons[0] != null) {
                    int sprWidth = 16;
                    int sprHeight = 15;
                    // icons[0] holds one 16 x 15 icon per tab, side by side, so tab i reads from x
                    // = i * 16.
                    GameCanvas.drawTransformedRegion(g, icons[0], i * sprWidth, 0, sprWidth, sprHeight, 0,
                            x + (tabWidth - sprWidth >> 1), y + 2, 20);
                }
                nextOffset = tabWidth;
            }
            x += nextOffset;
        }
    }

    /**
     * Valid once getDialogPhase() returns 0.
     */
    public static int getChosenIndex() {
        return chosenIndex;
    }

    /**
     * Wraps an item's description, entry (id << 1) + 1 of consumableNames, to 156 px. For example,
     * id 5 reads entry 11. -1 sets description to null.
     */
    private void setDescription(int itemId) {
        String[] lines;
        if (itemId != -1) {
            lines = ScreenTransition.wrapText(GameData.consumableNames[(itemId << 1) + 1], null, 156);
        } else {
            System.out.println("null");
            lines = null;
        }
        description = lines;
    }

    /**
     * The service list screen draws nothing but the dialog list.
     */
    private void drawServiceMenu(Graphics g) {
        drawDialog(g);
    }

    /**
     * Equipment tab, screen 2. States 3 and 6 show a stat sheet, of an equipped slot (3) or a bag
     * row (6). Other states draw the five equipped slots, a five-stat column and the bag grid, and
     * in state 1 the stats are previewed with the highlighted bag item swapped in.
     */
    private void drawEquipPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        if (state == 3 || state == 6) {
            int panelX = windowX + 7;
            int panelY = windowY + 7;
            int panelWidth = windowWidth - 14;
            drawFramedBox(g, panelX, panelY, panelWidth, 20, 4);
            int[][] slots;
            int slotIndex;
            // State 3 comes from the slots, so cursor is the slot. State 6 comes from the bag
            // grid, so the row is page * 6 + cursor.
            if (state == 3) {
                slots = GameScreen.equipSlots;
                slotIndex = cursor;
            } else {
                slotIndex = page * 6 + cursor;
                slots = GameScreen.equipBag;
            }
            int itemId = slots[slotIndex][0];
            String itemName = GameData.equipmentNames[itemId];
            // Name colour follows the rarity rule of describeEquipment: id % 3 gives white, blue or
            // magenta.
            int tier = itemId % 3;
            if (tier == 0) {
                g.setColor(0xffffff);
            } else if (tier == 1) {
                g.setColor(0x54a6);
            } else if (tier == 2) {
                g.setColor(0xff00ff);
            }
            g.drawString(itemName, panelX + (panelWidth >> 1), panelY + textOffset, 17);

            panelY += 24;
            int descHeight = windowHeight - 7 - 20 - 4 - 7;
            drawFramedBox(g, panelX, panelY, panelWidth, descHeight, 2);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            // Shows the text that GameScreen.showMessage received when the state was entered.
            GameScreen.drawMessageLines(g, panelX, panelY, panelWidth, descHeight);
            return;
        }

        int gridX = windowX + 7;
        int gridY = windowY + 7;
        int panelWidth = windowWidth - 14;
        drawFramedBox(g, gridX, gridY, panelWidth, 100, 3);

        MapScene.player.animation.paint(g, 0, gridX + 45, gridY + 80, false, false);
        int slotX = gridX + 33;
        int slotY = gridY + 10;
        // Slot 1 is at the top centre, 0 and 2 are the middle pair, and 3 and 4 the bottom pair,
        // matching the movement in updateEquip.
        drawSlot(g, slotX, slotY, 22, 22, !cursorHidden && state == 0 && cursor == 1, true);
        if (GameScreen.equipSlots[1][0] != -1) {
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[1]);
        }

        slotX = gridX + 7;
        slotY = gridY + 40;
        drawSlot(g, slotX, slotY, 22, 22, !cursorHidden && state == 0 && cursor == 0, true);
        if (GameScreen.equipSlots[0][0] != -1) {
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[0]);
        }

        slotX = gridX + 59;
        drawSlot(g, slotX, slotY, 22, 22, !cursorHidden && state == 0 && cursor == 2, true);
        if (GameScreen.equipSlots[2][0] != -1) {
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[2]);
        }

        slotX = gridX + 7;
        slotY = gridY + 70;
        drawSlot(g, slotX, slotY, 22, 22, !cursorHidden && state == 0 && cursor == 3, true);
        if (GameScreen.equipSlots[3][0] != -1) {
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[3]);
        }

        slotX = gridX + 59;
        drawSlot(g, slotX, slotY, 22, 22, !cursorHidden && state == 0 && cursor == 4, true);
        if (GameScreen.equipSlots[4][0] != -1) {
            GameScreen.drawEquipSlot(g, slotX + 11, slotY + 11, GameScreen.equipSlots[4]);
        }

        int statX = gridX + 90;
        int statY = gridY + textOffset;
        // Starts from the current totals, and only state 1 changes them.
        int attack = GameScreen.myPower;
        int defense = GameScreen.myDef;
        int evasion = GameScreen.myEvasion;
        int critRate = GameScreen.critRate;
        int critBonus = GameScreen.critBonus;

        // preview the stats with the selected bag item swapped in
        if (state == 1) {
            int selectedIndex = page * 6 + cursor;
            // The bag item's category picks the equipped slot it would replace, since equipSlots
            // is indexed by that category here.
            int equipId = GameScreen.equipBag[selectedIndex][0];
            if (equipId != -1) {
                int category = GameData.getEquipmentType(equipId);
                int equippedId = GameScreen.equipSlots[category][0];
                // The equipped item in the same category is taken out first, together with its
                // evasion and crit gems. Other gem types do not change these five numbers.
                if (equippedId != -1) {
                    attack -= GameData.equipmentStats[equippedId * 9 + 1];
                    defense -= GameData.equipmentStats[equippedId * 9 + 2];
                    evasion -= GameData.equipmentStats[equippedId * 9 + 3];
                    // Equipment and gems store crit rate in whole percent while
                    // GameScreen.critRate is in tenths, hence the factor 10. A 5 % item removes
                    // 50.
                    critRate -= GameData.equipmentStats[equippedId * 9 + 4] * 10;
                    critBonus -= GameData.equipmentStats[equippedId * 9 + 5];
                    int s = 1;
                    while (s < 4) {
                        int socket = GameScreen.equipSlots[category][s];
                        if (socket != -1) {
                            int type = GameData.getItemType(socket);
                            if (type == 6) {
                                evasion -= GameData.itemStats[socket * 3 + 1];
                            } else if (type == 7) {
                                critRate -= GameData.itemStats[socket * 3 + 1] * 10;
                            }
                        }
                        s++;
                    }
                }
                // Then the candidate's own stats, and its evasion and crit gems, are added the
                // same way.
                attack += GameData.equipmentStats[equipId * 9 + 1];
                defense += GameData.equipmentStats[equipId * 9 + 2];
                evasion += GameData.equipmentStats[equipId * 9 + 3];
                critRate += GameData.equipmentStats[equipId * 9 + 4] * 10;
                critBonus += GameData.equipmentStats[equipId * 9 + 5];
                int s = 1;
                while (s < 4) {
                    int socket = GameScreen.equipBag[selectedIndex][s];
                    if (socket != -1) {
                        int type = GameData.getItemType(socket);
                        if (type == 6) {
                            evasion += GameData.itemStats[socket * 3 + 1];
                        } else if (type == 7) {
                            critRate += GameData.itemStats[socket * 3 + 1] * 10;
                        }
                    }
                    s++;
                }
            }
        }

        // Each previewed value is compared with the current total to colour it.
        for (int i = 0; i < 5; i++) {
            g.setColor(0xffffff);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.drawString(GameData.attributeNames[i], statX, statY + (20 - ScreenTransition.fontHeight >> 1), 0);
            String valueStr = "";
            int diffColor = 0;
            if (i == 0) {
                // Colour 1 marks a gain, 2 a loss and 0 no change.
                if (attack > GameScreen.myPower) {
                    diffColor = 1;
                } else if (attack < GameScreen.myPower) {
                    diffColor = 2;
                }
                valueStr = String.valueOf(attack);
            } else if (i == 1) {
                if (defense > GameScreen.myDef) {
                    diffColor = 1;
                } else if (defense < GameScreen.myDef) {
                    diffColor = 2;
                }
                valueStr = String.valueOf(defense);
            } else if (i == 2) {
                if (evasion > GameScreen.myEvasion) {
                    diffColor = 1;
                } else if (evasion < GameScreen.myEvasion) {
                    diffColor = 2;
                }
                valueStr = String.valueOf(evasion);
            } else if (i == 3) {
                if (critRate > GameScreen.critRate) {
                    diffColor = 1;
                } else if (critRate < GameScreen.critRate) {
                    diffColor = 2;
                }
                valueStr = new StringBuffer().append(String.valueOf(critRate / 10)).append("%").toString();
            } else if (i == 4) {
                if (critBonus > GameScreen.critBonus) {
                    diffColor = 1;
                } else if (critBonus < GameScreen.critBonus) {
                    diffColor = 2;
                }
                valueStr = new StringBuffer().append(String.valueOf(critBonus)).append("%").toString();
            }
            GameScreen.drawDigitString(g, statX + 70, statY + 6, valueStr, -1, diffColor);
            statY += 20;
        }

        // Equipment bag grid at the bottom of the page, 70 px high.
        int gridHeight = 70;
        int invGridX = windowX + 7;
        int invGridY = windowY + windowHeight - gridHeight - 7;
        drawFramedBox(g, invGridX, invGridY, panelWidth, gridHeight, 4);

        int gridStartY = invGridY + 1;
        int gridStartX = invGridX + 5;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                boolean highlight = false;
                // The bag highlight shows only in state 1, when the grid has the keys.
                if (!cursorHidden && state == 1 && cursor == row * 6 + col) {
                    highlight = true;
                }
                boolean usable = false;
                // Bag slots past bagSize are drawn as unusable, the same rule the item
                // panel applies with itemCapacity.
                if ((page + row) * 6 + col < GameData.bagSize) {
                    usable = true;
                }
                drawSlot(g, gridStartX + col * 23, gridStartY + row * 23, 22, 22, highlight, usable);
                int[] slot = GameScreen.equipBag[(page + row) * 6 + col];
                if (slot[0] != -1) {
                    GameScreen.drawEquipSlot(g, gridStartX + col * 23 + 11, gridStartY + row * 23 + 11, slot);
                }
            }
        }

        GameScreen.drawScrollBar(g, windowX + windowWidth - 20, gridStartY, 7, 69, 3, 5, page);

        // 2 is the slot action list, 4 and 5 are the bag lists, 7 is the bag-full message and 8
        // the discard question.
        if (state == 2 || state == 4 || state == 5 || state == 7 || state == 8) {
            drawDialog(g);
        }
    }

    /**
     * Shop window, screen 9: a grid of shopItems, the selected item's name and description, gold,
     * and the quantity picker or message in states 1 and 2.
     */
    private void drawItemWindow(Graphics g) {
        // Precedence makes this (screenWidth - 176) >> 1, which centres the 176 x 208 window. For
        // example, a 240 px wide screen gives x = 32.
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.menuTitles[0], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int gridX = windowX + 7;
        int gridY = contentY + 7;
        drawFramedBox(g, gridX, gridY, 162, 79, 4);

        int startY = gridY + 5;
        int startX = gridX + 5;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                boolean highlight = false;
                // The cell is highlighted whatever the focus, because this screen has no tab bar.
                if (cursor == row * 6 + col) {
                    highlight = true;
                }
                drawSlot(g, startX + col * 23, startY + row * 23, 22, 22, highlight, true);
                int itemIndex = (page + row) * 6 + col;
                // Cells past the shop list stay empty. drawItemIcon is offset by 8 to centre a 16
                // px icon in the 22 px cell.
                if (itemIndex < GameData.shopItems.length) {
                    GameScreen.drawItemIcon(g, startX + col * 23 + 11 - 8, startY + row * 23 + 11 - 8, GameData.shopItems[itemIndex]);
                }
            }
        }

        GameScreen.drawScrollBar(g, windowX + 176 - 20, startY, 7, 69, 3, 5, page);

        // contentY + 117 puts the 64 px name and description block 7 px above the bottom of the
        // 188 px content area.
        int infoY = contentY + 188 - 64 - 7;
        int infoX = windowX + 7;
        drawFramedBox(g, infoX, infoY + 20 + 4, 162, 40, 2);
        drawFramedBox(g, infoX, infoY, 162, 20, 4);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int selectedIndex = page * 6 + cursor;
        // The name and description are drawn only while the cursor is on a listed item.
        if (selectedIndex < GameData.shopItems.length) {
            byte itemId = GameData.shopItems[selectedIndex];
            g.setColor(0xffffff);
            g.drawString(GameData.consumableNames[itemId << 1], infoX + 5, infoY + textOffset, 20);
            infoY += 24;
            for (int i = 0; i < description.length; i++) {
                g.setColor(0);
                g.drawString(description[i], infoX + 5, infoY + textOffset, 20);
                infoY += 20;
            }
        }

        int priceY = contentY + 7 + 80 + 7 + 2;
        int priceX = windowX + 176 - 7 - 97;
        drawFramedBox(g, priceX, priceY, 97, 12, 3);
        GameScreen.drawDigitString(g, priceX + 97 - 2, priceY + 2 + 1, String.valueOf(GameScreen.gold), -1, 0);

        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Skill tab, screen 3. State 2 shows the selected skill's description text. Other states show
     * free skill points, the tree, the selected skill's name, and the dialogs of states 1, 3, 4
     * and 5.
     */
    private void drawSkillPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        // The tree has 9 columns, with cursor as the row and page as the column. For example, row
        // 2 and column 3 is slot 21.
        byte skillId = GameData.skillIndexMap[cursor * 9 + page];

        if (state == 2) {
            int panelX = windowX + 7;
            int panelY = windowY + 7;
            int panelWidth = windowWidth - 14;
            drawFramedBox(g, panelX, panelY, panelWidth, 20, 4);
            g.setColor(0xffffff);
            // Even entries of skillDescriptions are names, and the odd entry after each is the
            // text shown in this state.
            g.drawString(GameData.skillDescriptions[skillId << 1], panelX + (panelWidth >> 1), panelY + textOffset, 17);
            panelY += 24;
            int panelHeight = windowHeight - 7 - 20 - 4 - 7;
            drawFramedBox(g, panelX, panelY, panelWidth, panelHeight, 2);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameScreen.drawMessageLines(g, panelX, panelY, panelWidth, panelHeight);
        } else {
            int levelX = windowX + windowWidth - 30 - 7;
            int levelY = windowY + 7;
            drawFramedBox(g, levelX, levelY, 30, 20, 3);
            GameScreen.drawDigitString(g, levelX + 30 - 1, levelY + 6 + 1,
                    String.valueOf(GameScreen.skillPoints), -1, 0);

            int gridX = windowX + 7;
            int gridY = windowY + 7 + 20 + 7 + 3;
            int gridWidth = windowWidth - 14;
            drawFramedBox(g, gridX, gridY, gridWidth, 114, 3);
            // The tree is clipped to its 114 px box by drawSkillTree.
            drawSkillTree(g, gridX, gridY, gridWidth, 114);

            int titleY = windowY + windowHeight - 7 - 20;
            int titleX = windowX + (windowWidth - 140 >> 1);
            drawFramedBox(g, titleX, titleY, 140, 20, 4);
            g.setColor(0xffffff);
            g.drawString(GameData.skillDescriptions[skillId << 1], titleX + 70, titleY + textOffset, 17);

            if (state == 1 || state == 3 || state == 4 || state == 5) {
                drawDialog(g);
            }
        }
    }

    /**
     * Flags the menu for closing. update() returns the flag to its caller.
     */
    private void requestExit() {
        exitRequested = true;
    }

    /**
     * Sell window, screen 10: the inventory grid with the selected item's name, description and
     * gold. States 1 and 2 add the dialog.
     */
    private void drawSellWindow(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.menuTitles[1], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int gridX = windowX + 7;
        int gridY = contentY + 7;
        drawFramedBox(g, gridX, gridY, 162, 79, 4);

        int startY = gridY + 5;
        int startX = gridX + 5;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                boolean highlight = false;
                if (cursor == row * 6 + col) {
                    highlight = true;
                }
                drawSlot(g, startX + col * 23, startY + row * 23, 22, 22, highlight, true);
                // Cells are drawn from inventory indexes, so empty slots show as empty cells.
                GameScreen.drawSlotItem(g, startX + col * 23 + 11, startY + row * 23 + 11, (page + row) * 6 + col);
            }
        }

        GameScreen.drawScrollBar(g, windowX + 176 - 20, startY, 7, 69, 3, 5, page);

        int infoY = contentY + 188 - 64 - 7;
        int infoX = windowX + 7;
        drawFramedBox(g, infoX, infoY + 20 + 4, 162, 40, 2);
        drawFramedBox(g, infoX, infoY, 162, 20, 4);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
        if (itemId != -1) {
            g.setColor(0xffffff);
            g.drawString(GameData.consumableNames[itemId << 1], infoX + 5, infoY + textOffset, 20);
            infoY += 24;
            for (int i = 0; i < description.length; i++) {
                g.setColor(0);
                g.drawString(description[i], infoX + 5, infoY + textOffset, 20);
                infoY += 20;
            }
        }

        int priceY = contentY + 7 + 80 + 7 + 2;
        int priceX = windowX + 176 - 7 - 97;
        drawFramedBox(g, priceX, priceY, 97, 12, 3);
        GameScreen.drawDigitString(g, priceX + 97 - 2, priceY + 2 + 1, String.valueOf(GameScreen.gold), -1, 0);

        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Draws the 4 x 9 skill grid, scrolled so the selected node eases toward the centre. Each
     * skill gets a stub line below it, coloured by whether it is learned, and a connector from its
     * prerequisites, coloured by whether all of them are learned. Nodes are drawn last, so they
     * cover the line ends.
     */
    private void drawSkillTree(Graphics g, int x, int y, int width, int height) {
        // ease the view towards the selected node
        int targetY = y + (height - 24 >> 1) - cursor * 64;
        // Halves the distance to the target on each paint. From 0 toward 100 it goes 50, 75, 87,
        // 93. The eased value also sets where the nodes and the hand are drawn.
        scrollY = scrollY + targetY >> 1;
        int targetX = x + (width - 24 >> 1) - page * 40;
        scrollX = scrollX + targetX >> 1;
        int nodeX = scrollX;
        int nodeY = scrollY;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // The clip is reset for each node because drawSkillNode narrows it.
                g.setClip(x, y, width, height);
                int slot = row * 9 + col;
                byte skillId = GameData.skillIndexMap[slot];
                if (skillId != -1) {
                    // Every skill except the last id gets the stub below its node.
                    // skillDescriptions holds two entries per skill, which gives that id.
                    if (skillId != GameData.skillDescriptions.length / 2 - 1) {
                        if (GameData.skillLevels[skillId] == 0) {
                            g.setColor(88, 92, 92);
                        } else {
                            g.setColor(226, 233, 29);
                        }
                        drawThickLine(g, nodeX + 12, nodeY + 24, nodeX + 12, nodeY + 24 + 20);
                    }
                    // A skill is unlocked when every prerequisite slot holds a skill above level
                    // 0. A skill with no prerequisites is unlocked.
                    boolean unlocked = true;
                    for (int k = 0; k < GameData.skillRequirements[slot].length; k++) {
                        byte requiredSlot = GameData.skillRequirements[slot][k];
                        byte requiredSkill = GameData.skillIndexMap[requiredSlot];
                        if (GameData.skillLevels[requiredSkill] == 0) {
                            unlocked = false;
                            break;
                        }
                    }
                    if (!unlocked) {
                        g.setColor(88, 92, 92);
                    } else {
                        g.setColor(226, 233, 29);
                    }
                    if (GameData.skillRequirements[slot].length > 0) {
                        int minX = Integer.MAX_VALUE;
                        int maxX = -2147483647;
                        int requiredY = 0;
                        for (int k = 0; k < GameData.skillRequirements[slot].length; k++) {
                            byte requiredSlot = GameData.skillRequirements[slot][k];
                            // requiredY ends as the row of the last prerequisite, and the
                            // horizontal bar is drawn there.
                            requiredY = requiredSlot / 9 * 64 + scrollY;
                            int requiredX = requiredSlot % 9 * 40 + scrollX;
                            if (requiredX > maxX) {
                                maxX = requiredX;
                            }
                            if (requiredX < minX) {
                                minX = requiredX;
                            }
                        }
                        // The bar runs from the leftmost to the rightmost prerequisite centre at
                        // the bottom of their stubs, and a stub rises from this node to meet it.
                        drawThickLine(g, minX + 12, requiredY + 24 + 20, maxX + 12 + 1, requiredY + 24 + 20);
                        drawThickLine(g, nodeX + 12, nodeY - 1, nodeX + 12, nodeY - 20);
                    }
                    drawSkillNode(g, skillId, nodeX, nodeY, unlocked);
                }
                nodeX += 40;
            }
            nodeY += 64;
            nodeX = scrollX;
        }
        // The hand points at the selected node only while the page has the keys.
        if (!cursorHidden) {
            drawHand(g, scrollX + page * 40 - 12, scrollY + cursor * 64 + 12, true);
        }
    }

    /**
     * Enter hook of the stats page. Nothing is pending on arrival.
     */
    private void resetPoints() {
        for (int i = 0; i < pendingPoints.length; i++) {
            pendingPoints[i] = 0;
        }
    }

    /**
     * Equipment sell window, screen 12. It uses the equipment tab's layout inside its own titled
     * window, and states 3 and 6 show a stat sheet.
     */
    private void drawEquipSellWindow(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.menuTitles[2], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);

        if (state != 3 && state != 6) {
            int gridX = windowX + 7;
            int gridY = contentY + 7;
            drawFramedBox(g, gridX, gridY, 162, 100, 3);

            MapScene.player.animation.paint(g, 0, gridX + 45, gridY + 80, false, false);
            drawSlot(g, gridX + 33, gridY + 10, 22, 22, !cursorHidden && state == 0 && cursor == 1, true);
            if (GameScreen.equipSlots[1][0] != -1) {
                GameScreen.drawEquipSlot(g, gridX + 33 + 11, gridY + 10 + 11, GameScreen.equipSlots[1]);
            }
            drawSlot(g, gridX + 7, gridY + 40, 22, 22, !cursorHidden && state == 0 && cursor == 0, true);
            if (GameScreen.equipSlots[0][0] != -1) {
                GameScreen.drawEquipSlot(g, gridX + 7 + 11, gridY + 40 + 11, GameScreen.equipSlots[0]);
            }
            drawSlot(g, gridX + 59, gridY + 40, 22, 22, !cursorHidden && state == 0 && cursor == 2, true);
            if (GameScreen.equipSlots[2][0] != -1) {
                GameScreen.drawEquipSlot(g, gridX + 59 + 11, gridY + 40 + 11, GameScreen.equipSlots[2]);
            }
            drawSlot(g, gridX + 7, gridY + 70, 22, 22, !cursorHidden && state == 0 && cursor == 3, true);
            if (GameScreen.equipSlots[3][0] != -1) {
                GameScreen.drawEquipSlot(g, gridX + 7 + 11, gridY + 70 + 11, GameScreen.equipSlots[3]);
            }
            drawSlot(g, gridX + 59, gridY + 70, 22, 22, !cursorHidden && state == 0 && cursor == 4, true);
            if (GameScreen.equipSlots[4][0] != -1) {
                GameScreen.drawEquipSlot(g, gridX + 59 + 11, gridY + 70 + 11, GameScreen.equipSlots[4]);
            }

            int statX = gridX + 90;
            int statY = gridY + textOffset;
            int attack = GameScreen.myPower;
            int defense = GameScreen.myDef;
            int evasion = GameScreen.myEvasion;
            int critRate = GameScreen.critRate;
            int critBonus = GameScreen.critBonus;

            // Same swap preview as drawEquipPanel, shown while the bag grid has the keys.
            if (state == 1) {
                int selectedIndex = page * 6 + cursor;
                int equipId = GameScreen.equipBag[selectedIndex][0];
                if (equipId != -1) {
                    int category = GameData.getEquipmentType(equipId);
                    int equippedId = GameScreen.equipSlots[category][0];
                    if (equippedId != -1) {
                        attack -= GameData.equipmentStats[equippedId * 9 + 1];
                        defense -= GameData.equipmentStats[equippedId * 9 + 2];
                        evasion -= GameData.equipmentStats[equippedId * 9 + 3];
                        critRate -= GameData.equipmentStats[equippedId * 9 + 4] * 10;
                        critBonus -= GameData.equipmentStats[equippedId * 9 + 5];
                        int s = 1;
                        while (s < 4) {
                            int socket = GameScreen.equipSlots[category][s];
                            if (socket != -1) {
                                int type = GameData.getItemType(socket);
                                if (type == 6) {
                                    evasion -= GameData.itemStats[socket * 3 + 1];
                                } else if (type == 7) {
                                    critRate -= GameData.itemStats[socket * 3 + 1] * 10;
                                }
                            }
                            s++;
                        }
                    }
                    attack += GameData.equipmentStats[equipId * 9 + 1];
                    defense += GameData.equipmentStats[equipId * 9 + 2];
                    evasion += GameData.equipmentStats[equipId * 9 + 3];
                    critRate += GameData.equipmentStats[equipId * 9 + 4] * 10;
                    critBonus += GameData.equipmentStats[equipId * 9 + 5];
                    int s = 1;
                    while (s < 4) {
                        int socket = GameScreen.equipBag[selectedIndex][s];
                        if (socket != -1) {
                            int type = GameData.getItemType(socket);
                            if (type == 6) {
                                evasion += GameData.itemStats[socket * 3 + 1];
                            } else if (type == 7) {
                                critRate += GameData.itemStats[socket * 3 + 1] * 10;
                            }
                        }
                        s++;
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                g.setColor(0);
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.drawString(GameData.attributeNames[i], statX, statY + (20 - ScreenTransition.fontHeight >> 1), 0);
                String valueStr = "";
                int diffColor = 0;
                if (i == 0) {
                    if (attack > GameScreen.myPower) {
                        diffColor = 1;
                    } else if (attack < GameScreen.myPower) {
                        diffColor = 2;
                    }
                    valueStr = String.valueOf(attack);
                } else if (i == 1) {
                    if (defense > GameScreen.myDef) {
                        diffColor = 1;
                    } else if (defense < GameScreen.myDef) {
                        diffColor = 2;
                    }
                    valueStr = String.valueOf(defense);
                } else if (i == 2) {
                    if (evasion > GameScreen.myEvasion) {
                        diffColor = 1;
                    } else if (evasion < GameScreen.myEvasion) {
                        diffColor = 2;
                    }
                    valueStr = String.valueOf(evasion);
                } else if (i == 3) {
                    if (critRate > GameScreen.critRate) {
                        diffColor = 1;
                    } else if (critRate < GameScreen.critRate) {
                        diffColor = 2;
                    }
                    valueStr = new StringBuffer().append(String.valueOf(critRate / 10)).append("%").toString();
                } else if (i == 4) {
                    if (critBonus > GameScreen.critBonus) {
                        diffColor = 1;
                    } else if (critBonus < GameScreen.critBonus) {
                        diffColor = 2;
                    }
                    valueStr = new StringBuffer().append(String.valueOf(critBonus)).append("%").toString();
                }
                GameScreen.drawDigitString(g, statX + 70, statY + 6, valueStr, -1, diffColor);
                statY += 20;
            }

            int invGridX = windowX + 7;
            int invGridY = contentY + 188 - 70 - 7;
            drawFramedBox(g, invGridX, invGridY, 162, 70, 4);

            int gridStartY = invGridY + 1;
            int gridStartX = invGridX + 5;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 6; col++) {
                    boolean highlight = false;
                    // There is no tab bar here, so the highlight depends only on state 1 and every
                    // cell is drawn usable.
                    if (state == 1 && cursor == row * 6 + col) {
                        highlight = true;
                    }
                    drawSlot(g, gridStartX + col * 23, gridStartY + row * 23, 22, 22, highlight, true);
                    int[] slot = GameScreen.equipBag[(page + row) * 6 + col];
                    if (slot[0] != -1) {
                        GameScreen.drawEquipSlot(g, gridStartX + col * 23 + 11, gridStartY + row * 23 + 11, slot);
                    }
                }
            }

            GameScreen.drawScrollBar(g, windowX + 176 - 20, gridStartY, 7, 69, 3, 5, page);

            if (state == 2 || state == 4 || state == 5 || state == 7 || state == 8) {
                drawDialog(g);
            }
        } else {
            // Stat sheet states: 3 reads an equipped slot and 6 a bag row.
            int panelX = windowX + 7;
            int panelY = contentY + 7;
            drawFramedBox(g, panelX, panelY, 162, 20, 4);
            int[][] slots;
            int slotIndex;
            if (state == 3) {
                slots = GameScreen.equipSlots;
                slotIndex = cursor;
            } else {
                slotIndex = page * 6 + cursor;
                slots = GameScreen.equipBag;
            }
            int itemId = slots[slotIndex][0];
            String itemName = GameData.equipmentNames[itemId];
            // Name colour follows the id % 3 tiers that describeEquipment uses.
            int tier = itemId % 3;
            if (tier == 0) {
                g.setColor(0xffffff);
            } else if (tier == 1) {
                g.setColor(0x54a6);
            } else if (tier == 2) {
                g.setColor(0xff00ff);
            }
            g.drawString(itemName, panelX + 81, panelY + textOffset, 17);

            panelY += 24;
            drawFramedBox(g, panelX, panelY, 162, 150, 2);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameScreen.drawMessageLines(g, panelX, panelY, 162, 150);
        }
    }

    /**
     * Draws a 2 px line as two 1 px lines. The copy is shifted sideways for vertical and
     * horizontal lines and diagonally otherwise.
     */
    private static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
        if (x1 == x2) {
            x1++;
            x2++;
        } else if (y1 == y2) {
            y1++;
            y2++;
        } else {
            x1++;
            y1--;
            x2++;
            y2--;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Leave hook of the stats page. It zeroes pending points and does not change statPoints.
     */
    private void clearPoints() {
        for (int i = 0; i < pendingPoints.length; i++) {
            pendingPoints[i] = 0;
        }
    }

    /**
     * Exchange window, screen 17. It is like the shop window but lists exchangeItems, and the
     * money box shows the count of item 38 owned.
     */
    private void drawExchangeWindow(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.menuTitles[3], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int gridX = windowX + 7;
        int gridY = contentY + 7;
        drawFramedBox(g, gridX, gridY, 162, 79, 4);

        int startY = gridY + 5;
        int startX = gridX + 5;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                boolean highlight = false;
                if (cursor == row * 6 + col) {
                    highlight = true;
                }
                drawSlot(g, startX + col * 23, startY + row * 23, 22, 22, highlight, true);
                int itemIndex = (page + row) * 6 + col;
                if (itemIndex < GameData.exchangeItems.length) {
                    GameScreen.drawItemIcon(g, startX + col * 23 + 11 - 8, startY + row * 23 + 11 - 8, GameData.exchangeItems[itemIndex]);
                }
            }
        }

        GameScreen.drawScrollBar(g, windowX + 176 - 20, startY, 7, 69, 3, 5, page);

        int infoY = contentY + 188 - 64 - 7;
        int infoX = windowX + 7;
        drawFramedBox(g, infoX, infoY + 20 + 4, 162, 40, 2);
        drawFramedBox(g, infoX, infoY, 162, 20, 4);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int selectedIndex = page * 6 + cursor;
        if (selectedIndex < GameData.exchangeItems.length) {
            byte itemId = GameData.exchangeItems[selectedIndex];
            g.setColor(0xffffff);
            g.drawString(GameData.consumableNames[itemId << 1], infoX + 5, infoY + textOffset, 20);
            infoY += 24;
            for (int i = 0; i < description.length; i++) {
                g.setColor(0);
                g.drawString(description[i], infoX + 5, infoY + textOffset, 20);
                infoY += 20;
            }
        }

        int priceY = contentY + 7 + 80 + 7 + 2;
        int priceX = windowX + 176 - 7 - 97;
        drawFramedBox(g, priceX, priceY, 97, 12, 3);
        // show how many exchange tokens (item 38) the player owns
        int moneyIndex = GameScreen.inventory.indexOf(38, 0);
        GameScreen.drawDigitString(g, priceX + 97 - 2, priceY + 2 + 1,
                String.valueOf(moneyIndex != -1 ? GameScreen.inventory.getItemCount(moneyIndex) : 0), -1, 0);

        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Map tab, screen 4. It shows the current map's name, or a fixed fallback for ids outside
     * mapNames, and the small map image at double size and centred. A blinking marker sits at the
     * player's tile.
     */
    private void drawMapPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int panelX = windowX + 7;
        int panelY = windowY + 7;
        int panelWidth = windowWidth - 14;
        drawFramedBox(g, panelX, panelY, panelWidth, 20, 4);
        g.setColor(0xffffff);
        g.drawString(MapScene.mapId >= 0 && MapScene.mapId < GameData.mapNames.length
                        ? GameData.mapNames[MapScene.mapId] : "未知区域",
                panelX + (panelWidth >> 1), panelY + textOffset, 17);
        panelY += 24;
        int mapHeight = windowHeight - 7 - 20 - 4 - 7;
        drawFramedBox(g, panelX, panelY, panelWidth, mapHeight, 2);
        // Without a small map image, a centred none marker replaces it.
        if (GameScreen.map_small != null) {
            int width = GameScreen.map_small.getWidth();
            int height = GameScreen.map_small.getHeight();
            // Centred on the doubled size, so a 60 px wide image takes 120 px.
            int originX = panelX + (panelWidth - width * 2 >> 1);
            int originY = panelY + (mapHeight - height * 2 >> 1);
            // draw the minimap at double size, one source pixel at a time
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int px = originX + (col << 1);
                    int py = originY + (row << 1);
                    // Each source pixel fills a 2 x 2 block through four 1 x 1 clips. The image is
                    // shifted so that pixel (col, row) lands inside each clip, which costs 4
                    // drawImage calls per source pixel on each paint.
                    g.setClip(px, py, 1, 1);
                    g.drawImage(GameScreen.map_small, px - col, py - row, 20);
                    g.setClip(px + 1, py, 1, 1);
                    g.drawImage(GameScreen.map_small, px - col + 1, py - row, 20);
                    g.setClip(px, py + 1, 1, 1);
                    g.drawImage(GameScreen.map_small, px - col, py - row + 1, 20);
                    g.setClip(px + 1, py + 1, 1, 1);
                    g.drawImage(GameScreen.map_small, px - col + 1, py - row + 1, 20);
                }
            }
            // frameCounter & 2 shows the marker on two frames out of every four.
            if ((GameCanvas.frameCounter & 2) != 0) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                g.setColor(0xff0000);
                // Pixel position divided by tileSize gives the tile, which is doubled for the
                // scale. posX 100 with 16 px tiles is tile 6, drawn 12 px from originX.
                g.fillRect(originX + (MapScene.player.posX / MapConfig.tileSize << 1),
                        originY + (MapScene.player.posY / MapConfig.tileSize << 1), 2, 2);
            }
        } else {
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            g.setColor(0);
            g.drawString("无", panelX + (panelWidth >> 1), panelY + (mapHeight >> 1), 17);
        }
    }

    /**
     * Stats page, screen 0. In state 0, keys 2 and 1 pick one of four attributes, key 8 moves a
     * free point into pendingPoints and key 4 moves it back. Leaving with points pending asks to
     * commit (state 1), and leaving without them hands focus to the tabs. State 2 is the one-time
     * introduction.
     */
    private void updateStats() {
        if (state == 0) {
            // The message opens and state becomes 2, but keys are still handled below on this
            // update.
            if (showIntro) {
                openMessage("红色数字的点数可进行分配，增加到相应能力项上，该能力值就会得到提升！");
                setState(2);
                showIntro = false;
            }
            if (GameCanvas.isPressed(2)) {
                if (cursor < 3) {
                    cursor++;
                }
            } else if (GameCanvas.isPressed(1) && cursor > 0) {
                cursor--;
            } else if (GameCanvas.isPressed(4)) {
                if (pendingPoints[cursor] > 0) {
                    pendingPoints[cursor]--;
                    GameScreen.statPoints++;
                }
            } else if (GameCanvas.isPressed(8)) {
                if (GameScreen.statPoints > 0) {
                    GameScreen.statPoints--;
                    pendingPoints[cursor]++;
                }
            } else if (GameCanvas.isConfirmPressed() || GameCanvas.isCancelPressed() || cursor == 0 && GameCanvas.isPressed(1)) {
                boolean changed = false;
                // Any attribute with pending points counts as a change.
                for (int i = 0; i < pendingPoints.length; i++) {
                    if (pendingPoints[i] > 0) {
                        changed = true;
                    }
                }
                if (changed) {
                    // A question with no title line.
                    openChoice(null, GameData.saveDialogTexts[1]);
                    setState(1);
                } else {
                    // Reloads the stats page with focus on the tab bar.
                    changeScreen(menuSelection);
                }
            }
        } else {
            if (state == 1) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                // Yes moves each pending count into its base attribute. No and cancel keep the
                // points pending and return to state 0.
                if (getChosenIndex() != -1 && getChosenIndex() == 0) {
                    GameScreen.basePower += pendingPoints[0];
                    pendingPoints[0] = 0;
                    GameScreen.baseDefense += pendingPoints[1];
                    pendingPoints[1] = 0;
                    GameScreen.baseAgility += pendingPoints[2];
                    pendingPoints[2] = 0;
                    GameScreen.basePrecision += pendingPoints[3];
                    pendingPoints[3] = 0;
                    // Derived totals are refreshed from the new base values.
                    GameScreen.recalculateStats();
                }
            } else {
                if (state != 2) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            }
            setState(0);
        }
    }

    /**
     * The nurse screen draws nothing but the dialog.
     */
    private void drawNurseMenu(Graphics g) {
        drawDialog(g);
    }

    /**
     * Quest tab, screen 5. It shows the title for the current storyStage, entry storyStage * 2 of
     * questTexts, above the body that showQuestText put in the message area.
     */
    private void drawQuestPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int panelX = windowX + 7;
        int panelY = windowY + 7;
        int panelWidth = windowWidth - 14;
        drawFramedBox(g, panelX, panelY, panelWidth, 20, 4);
        g.setColor(0xffffff);
        g.drawString(GameData.questTexts[GameCanvas.storyStage << 1], panelX + (panelWidth >> 1), panelY + textOffset, 17);
        int textY = panelY + 24;
        int textHeight = windowHeight - 7 - 20 - 4 - 7;
        drawFramedBox(g, panelX, textY, panelWidth, textHeight, 2);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        GameScreen.drawMessageLines(g, panelX, textY, panelWidth, textHeight);
    }

    /**
     * Enter hook of the item tab: the description of inventory slot 0.
     */
    private void showFirstItem() {
        description = null;
        setDescription(GameScreen.inventory.getItemId(0));
    }

    /**
     * The story branch screen draws nothing but the dialog.
     */
    private void drawStoryChoice(Graphics g) {
        drawDialog(g);
    }

    /**
     * System tab, screen 6. State 2 shows the help text and state 5 the volume bar under a title.
     * Other states show four buttons with the cursor's button highlighted, and states 1, 3 and 4
     * add the dialog.
     */
    private void drawSystemPanel(Graphics g, int windowX, int windowY, int windowWidth, int windowHeight) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        if (state == 2) {
            int panelWidth = windowWidth - 14;
            int panelHeight = windowHeight - 14;
            int panelX = windowX + 7;
            int panelY = windowY + 7;
            drawFramedBox(g, panelX, panelY, panelWidth, panelHeight, 2);
            GameScreen.drawMessageLines(g, panelX, panelY, panelWidth, panelHeight);
        } else if (state == 5) {
            int panelX = windowX + 7;
            int panelY = windowY + 7;
            int panelWidth = windowWidth - 14;
            drawFramedBox(g, panelX, panelY, panelWidth, 20, 4);
            g.setColor(0);
            // Entry 2 is the label of button 1, the one that opens the volume control.
            g.drawString(GameData.systemMenuItems[2], panelX + (panelWidth >> 1), panelY + textOffset, 17);
            drawFramedBox(g, panelX, panelY + 24, panelWidth, windowHeight - 7 - 20 - 4 - 7, 2);
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameScreen.drawVolumeBar(g, MapConfig.screenWidth >> 1, MapConfig.screenHeight >> 1);
        } else {
            int boxWidth = windowWidth - 20;
            int boxX = windowX + 10;
            int boxY = windowY + (windowHeight - 130 >> 1);
            drawFramedBox(g, boxX, boxY, boxWidth, 130, 1);
            int itemY = boxY + 10;
            int itemX = boxX + 10;
            int itemWidth = boxWidth - 20;
            // Buttons are 20 px high and 30 px apart, with labels from systemMenuItems 1 to 4.
            for (int i = 0; i < 4; i++) {
                drawFramedBox(g, itemX, itemY, itemWidth, 20, 4);
                if (!cursorHidden && cursor == i) {
                    drawFramedBox(g, itemX, itemY, itemWidth, 20, 5);
                }
                g.setColor(0xffffff);
                g.drawString(GameData.systemMenuItems[1 + i], windowX + (windowWidth >> 1), itemY + textOffset, 17);
                itemY += 30;
            }
        }
        if (state == 1 || state == 3 || state == 4) {
            drawDialog(g);
        }
    }

    /**
     * Leave hook of the item tab.
     */
    private void clearDetail() {
        description = null;
    }

    private void drawWaitScreen(Graphics g) {
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        g.setColor(168, 136, 64);
        g.fillRect(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        // Precedence makes this (screenHeight - fontHeight) >> 1, which centres the prompt vertically.
        ScreenTransition.drawRoundedPanel(g, 4, 4, MapConfig.screenWidth - 8, MapConfig.screenHeight - 8);
        drawButtonText(g, "按任意键继续", MapConfig.screenWidth >> 1, MapConfig.screenHeight - ScreenTransition.fontHeight >> 1, 17, false);
        GameScreen.drawSoftKeys(g, 0, 1, GameData.textSoftKeys);
    }

    /**
     * Tab shape: an outer rounded box whose bottom row is filled square, then a dark inner box 2
     * px in. Clipping to the box keeps it within its own tab.
     */
    private static void drawRoundBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0xa77838);
        g.fillRoundRect(x, y, width, height, 3, 3);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(0x4d3a31);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 3, 3);
    }

    /**
     * Item tab, screen 1. State 0 browses the inventory grid, and confirm opens an action list
     * chosen by item type: itemActions for types 0 and 1 (state 1), nothing for type 8, and
     * combineActions for the rest (state 2). Those lead to the use confirmation (3), the hotkey
     * list (4), the discard confirmation (5) and the gem inlay flow (6 to 10).
     */
    private void updateItems() {
        if (state == 0) {
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 18) {
                    cursor++;
                } else if (cursor / 6 + page + 1 < 5) {
                    cursor -= 5;
                    page++;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    cursor += 5;
                    page--;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(2)) {
                if (cursor + 6 < 18) {
                    cursor += 6;
                } else if (cursor / 6 + page + 1 < 5) {
                    page++;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isPressed(1)) {
                if (cursor - 6 >= 0) {
                    cursor -= 6;
                } else {
                    // Key 1 on the top row with page 0 hands focus back to the tabs.
                    if (page <= 0) {
                        changeScreen(menuSelection);
                        return;
                    }
                    page--;
                }
                setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
            } else if (GameCanvas.isConfirmPressed()) {
                int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
                if (itemId != -1) {
                    int category = GameData.getItemType(itemId);
                    int nextState;
                    if (category != 0 && category != 1) {
                        if (category == 8) {
                            return;
                        }
                        // Any type other than 0, 1 and 8 goes through the list that leads to
                        // inlaying.
                        openDialogList(GameData.combineActions, 64);
                        nextState = 2;
                    } else {
                        openDialogList(GameData.itemActions, 64);
                        nextState = 1;
                    }
                    setState(nextState);
                }
            } else if (GameCanvas.isCancelPressed()) {
                changeScreen(menuSelection);
            }
        } else {
            int nextState;
            if (state == 1) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    // Entry 0 asks to use the item and shows current energy or MP with the amount
                    // from itemStats entry 1. Entry 1 opens the hotkey list, and entry 2 asks to
                    // discard.
                    int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
                    int next;
                    if (getChosenIndex() == 0) {
                        // State 1 is opened only for types 0 and 1, so these two cases cover it.
                        if (GameData.getItemType(itemId) == 0) {
                            openChoice(
                                    new StringBuffer().append(GameData.itemMessages[0]).append(GameData.itemMessages[1])
                                            .append(MapScene.player.energy).append("/")
                                            .append(MapScene.player.maxEnergy).toString(),
                                    new StringBuffer().append(GameData.itemMessages[2]).append(GameData.itemStats[3 * itemId + 1])
                                            .append(GameData.itemMessages[1]).append(GameData.itemMessages[4]).toString());
                        } else if (GameData.getItemType(itemId) == 1) {
                            openChoice(
                                    new StringBuffer().append(GameData.itemMessages[0]).append(GameData.itemMessages[3])
                                            .append(GameScreen.myMp).append("/").append(GameScreen.myMaxMp).toString(),
                                    new StringBuffer().append(GameData.itemMessages[2]).append(GameData.itemStats[3 * itemId + 1])
                                            .append(GameData.itemMessages[3]).append(GameData.itemMessages[4]).toString());
                        }
                        next = 3;
                    } else if (getChosenIndex() == 1) {
                        openDialogList(GameData.keyNames, 64);
                        next = 4;
                    } else {
                        if (getChosenIndex() != 2) {
                            return;
                        }
                        openChoice(GameData.consumableNames[itemId << 1], GameData.bagFullMessages[1]);
                        next = 5;
                    }
                    setState(next);
                    return;
                }
                // Cancel returns to browsing.
                nextState = 0;
            } else {
                if (state == 2) {
                    updateDialog();
                    if (getDialogPhase() == 0) {
                        int itemId = GameScreen.inventory.getItemId(page * 6 + cursor);
                        int next;
                        if (getChosenIndex() != -1) {
                            if (getChosenIndex() == 0) {
                                // Entry 0 enters the inlay view on slot 1, the top slot.
                                subSlot = 1;
                                next = 6;
                            } else {
                                if (getChosenIndex() != 1) {
                                    return;
                                }
                                openChoice(GameData.consumableNames[itemId << 1], GameData.bagFullMessages[1]);
                                next = 5;
                            }
                        } else {
                            next = 0;
                        }
                        setState(next);
                    }
                    return;
                }
                if (state == 3) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    if (getChosenIndex() == 0) {
                        // useItem applies the item, and the description is refreshed because the
                        // stack may now be gone.
                        GameScreen.useItem(page * 6 + cursor);
                        setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
                    }
                    nextState = 0;
                } else if (state == 4) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    if (getChosenIndex() != -1) {
                        int index = page * 6 + cursor;
                        int itemId = GameScreen.inventory.getItemId(index);
                        // chosenIndex is the hotkey entry picked from keyNames.
                        GameScreen.setHotkey(getChosenIndex(), itemId);
                    }
                    nextState = 0;
                } else if (state == 5) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    if (getChosenIndex() == 0) {
                        int index = page * 6 + cursor;
                        // Discarding removes one unit.
                        GameScreen.inventory.removeItem(index);
                        setDescription(GameScreen.inventory.getItemId(index));
                    }
                    nextState = 0;
                } else if (state == 6) {
                    // move between the five equipment slots
                    if (subSlot == 1) {
                        if (!GameCanvas.isPressed(8)) {
                            if (GameCanvas.isPressed(4) || GameCanvas.isPressed(2)) {
                                subSlot = 0;
                            }
                        } else {
                            subSlot = 2;
                        }
                    } else if (subSlot == 0) {
                        if (!GameCanvas.isPressed(8)) {
                            if (GameCanvas.isPressed(1)) {
                                subSlot = 1;
                            } else if (GameCanvas.isPressed(2)) {
                                subSlot = 3;
                            }
                        } else {
                            subSlot = 2;
                        }
                    } else if (subSlot == 2) {
                        if (GameCanvas.isPressed(4)) {
                            subSlot = 0;
                        } else if (GameCanvas.isPressed(1)) {
                            subSlot = 1;
                        } else if (GameCanvas.isPressed(2)) {
                            subSlot = 4;
                        }
                    } else if (subSlot == 3) {
                        if (GameCanvas.isPressed(8)) {
                            subSlot = 4;
                        } else if (GameCanvas.isPressed(1)) {
                            subSlot = 0;
                        }
                    } else if (subSlot == 4) {
                        if (GameCanvas.isPressed(4)) {
                            subSlot = 3;
                        } else if (GameCanvas.isPressed(1)) {
                            subSlot = 2;
                        }
                    }
                    // Confirm on an empty equipment slot does nothing.
                    if (GameCanvas.isConfirmPressed()) {
                        if (GameScreen.equipSlots[subSlot][0] != -1) {
                            int equipId = GameScreen.equipSlots[subSlot][0];
                            short sockets = GameData.equipmentStats[equipId * 9 + 8];
                            boolean hasFreeSocket = false;
                            // Only the first sockets entries count. An item with 2 sockets and
                            // gems in [1] and [2] is full.
                            for (int i = 0; i < sockets; i++) {
                                if (GameScreen.equipSlots[subSlot][1 + i] == -1) {
                                    hasFreeSocket = true;
                                    break;
                                }
                            }
                            int next;
                            if (!hasFreeSocket) {
                                openMessage(GameData.inlayMessages[2]);
                                next = 7;
                            } else {
                                openChoice(GameData.equipmentNames[GameScreen.equipSlots[subSlot][0]], GameData.itemMessages[5]);
                                next = 8;
                            }
                            setState(next);
                            return;
                        }
                        return;
                    }
                    // Cancel returns to browsing the grid.
                    if (!GameCanvas.isCancelPressed()) {
                        return;
                    }
                    nextState = 0;
                } else if (state == 7) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    // Refusal messages return to slot selection.
                    nextState = 6;
                } else if (state == 8) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    if (getChosenIndex() == 0) {
                        // Inlaying costs 1000 gold. The amount is checked when confirming and
                        // deducted in state 9.
                        if (GameScreen.gold < 1000) {
                            openMessage(GameData.inlayMessages[4]);
                            setState(7);
                            return;
                        }
                        nextState = 9;
                    } else {
                        nextState = 6;
                    }
                } else if (state == 9) {
                    // inlay animation, then put the gem into the first free socket
                    tickCounter++;
                    // The animation runs 15 updates. drawItemPanel slides the slots together over
                    // ticks 1 to 10 and flashes at 11 and 13.
                    if (tickCounter < 15) {
                        return;
                    }
                    int index = page * 6 + cursor;
                    int itemId = GameScreen.inventory.getItemId(index);
                    GameScreen.inventory.removeItem(index);
                    // The first -1 among columns 1 to 3 is at or before the free socket found in
                    // state 6, so the gem lands within the item's socket count.
                    for (int i = 1; i < 4; i++) {
                        if (GameScreen.equipSlots[subSlot][i] == -1) {
                            GameScreen.equipSlots[subSlot][i] = itemId;
                            break;
                        }
                    }
                    GameScreen.gold -= 1000;
                    // Stats are recalculated because the gem changes an equipped item.
                    GameScreen.recalculateStats();
                    openMessage(GameData.inlayMessages[3]);
                    nextState = 10;
                } else {
                    if (state != 10) {
                        return;
                    }
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                    // Zeroed so the next inlay view starts with the slots apart and the cross
                    // shown.
                    tickCounter = 0;
                    setDescription(GameScreen.inventory.getItemId(page * 6 + cursor));
                    nextState = 0;
                }
            }
            setState(nextState);
        }
    }

    /**
     * Shop list, screen 14. It draws one 20 px button per shopNames entry in a box sized to the
     * list and centred in the window area. Nothing is drawn outside state 0.
     */
    private void drawShopList(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        byte count = (byte) GameData.shopNames.length;
        if (state == 0) {
            // 10 px padding plus 30 px per entry. Three entries give 100 px, placed 54 px below
            // windowY.
            int boxHeight = 30 * count + 10;
            int boxX = windowX + 10;
            int boxY = windowY + (208 - boxHeight >> 1);
            drawFramedBox(g, boxX, boxY, 156, boxHeight, 3);
            int itemY = boxY + 10;
            int itemX = boxX + 10;
            for (int i = 0; i < count; i++) {
                drawFramedBox(g, itemX, itemY, 136, 20, 4);
                if (cursor == i) {
                    drawFramedBox(g, itemX, itemY, 136, 20, 5);
                }
                g.setColor(0xffffff);
                g.drawString(GameData.shopNames[i], windowX + 88, itemY + textOffset, 17);
                itemY += 30;
            }
            GameScreen.drawSoftKeys(g, 0, 1, GameData.textSoftKeys);
        }
    }

    /**
     * Enter hook of the equipment tab. It starts on slot 1, the top slot.
     */
    private static void resetCursor() {
        cursor = 1;
    }

    /**
     * Equipment catalogue, screen 18. It shows one row of 6 slots from equipCatalog starting at
     * page, with arrows when more entries lie left or right, then the selected item's name in its
     * tier colour and the stat sheet from the message area.
     */
    private void drawEquipCatalog(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.shopNames[0], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int gridX = windowX + 7;
        int gridY = contentY + 7;
        drawFramedBox(g, gridX, gridY, 162, 33, 4);

        int slotY = gridY + 5;
        int slotX = gridX + 12;
        for (int i = 0; i < 6; i++) {
            boolean highlight = false;
            if (cursor == i) {
                highlight = true;
            }
            drawSlot(g, slotX + i * 23, slotY, 22, 22, highlight, true);
            int itemIndex = page + i;
            if (itemIndex < GameData.equipCatalog.length) {
                // Catalogue entries are drawn as bag rows with all sockets empty.
                int[] equipment = new int[] {GameData.equipCatalog[itemIndex], -1, -1, -1};
                GameScreen.drawEquipSlot(g, slotX + i * 23 + 11, slotY + 11, equipment);
            }
        }

        // The left arrow shows once scrolled, and the right arrow while entries remain past the
        // six shown.
        if (page > 0) {
            ScreenTransition.drawArrow(g, windowX + 8 + (GameCanvas.frameCounter & 1), slotY + 10, 6, 16777215, 0);
        }
        if (page + 6 < GameData.equipCatalog.length) {
            ScreenTransition.drawArrow(g, windowX + 176 - 8 - (GameCanvas.frameCounter & 1), slotY + 10, 2, 16777215, 0);
        }

        int infoY = contentY + 188 - 124 - 7;
        int infoX = windowX + 7;
        drawFramedBox(g, infoX, infoY + 20 + 4, 162, 100, 2);
        drawFramedBox(g, infoX, infoY, 162, 20, 4);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int itemIndex = page + cursor;
        if (itemIndex < GameData.equipCatalog.length) {
            short equipId = GameData.equipCatalog[itemIndex];
            int tier = equipId % 3;
            if (tier == 0) {
                g.setColor(0xffffff);
            } else if (tier == 1) {
                g.setColor(0x54a6);
            } else if (tier == 2) {
                g.setColor(0xff00ff);
            }
            g.drawString(GameData.equipmentNames[equipId], infoX + 5, infoY + textOffset, 20);
            infoY += 24;
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameScreen.drawMessageLines(g, infoX, infoY, 162, 93);
        }

        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Equipment tab, screen 2. State 0 moves between the five equipped slots and opens a slot menu
     * (state 2) for an occupied one. State 1 browses the equipment bag and opens an item menu
     * (state 4), or the sort menu (state 5) on an empty row. The other states show stat sheets (3
     * and 6), a bag-full message (7) and the discard question (8).
     */
    private void updateEquip() {
        int nextState;
        if (state == 0) {
            // Slot moves follow the drawn layout: 1 at the top, 0 and 2 in the middle, 3 and 4 at
            // the bottom.
            if (cursor == 1) {
                if (GameCanvas.isPressed(8)) {
                    cursor = 2;
                } else if (!GameCanvas.isPressed(4) && !GameCanvas.isPressed(2)) {
                    if (GameCanvas.isPressed(1)) {
                        // Key 1 on the top slot hands focus back to the tabs.
                        changeScreen(menuSelection);
                    }
                } else {
                    cursor = 0;
                }
            } else if (cursor == 0) {
                if (GameCanvas.isPressed(8)) {
                    cursor = 2;
                } else if (GameCanvas.isPressed(1)) {
                    cursor = 1;
                } else if (GameCanvas.isPressed(2)) {
                    cursor = 3;
                }
            } else if (cursor == 2) {
                if (GameCanvas.isPressed(4)) {
                    cursor = 0;
                } else if (GameCanvas.isPressed(1)) {
                    cursor = 1;
                } else if (GameCanvas.isPressed(2)) {
                    cursor = 4;
                }
            } else if (cursor == 3) {
                if (GameCanvas.isPressed(8)) {
                    cursor = 4;
                } else if (GameCanvas.isPressed(1)) {
                    cursor = 0;
                } else if (GameCanvas.isPressed(2)) {
                    // Key 2 from a bottom slot enters the bag grid at its first cell.
                    cursor = 0;
                    setState(1);
                }
            } else if (cursor == 4) {
                if (GameCanvas.isPressed(4)) {
                    cursor = 3;
                } else if (GameCanvas.isPressed(1)) {
                    cursor = 2;
                } else if (GameCanvas.isPressed(2)) {
                    cursor = 0;
                    setState(1);
                }
            }
            // Confirm acts on the slot under the cursor after any move made in the same update.
            if (!GameCanvas.isConfirmPressed()) {
                if (GameCanvas.isCancelPressed()) {
                    changeScreen(menuSelection);
                }
                return;
            }
            if (GameScreen.equipSlots[cursor][0] == -1) {
                return;
            }
            // Slot 0 gets detailMenuItems and the others unequipMenuItems. State 2 reads both the
            // same way: entry 0 shows details and entry 1 unequips.
            openDialogList(cursor == 0 ? GameData.detailMenuItems : GameData.unequipMenuItems, 64);
            nextState = 2;
        } else {
            if (state == 1) {
                if (GameCanvas.isPressed(8)) {
                    if (cursor + 1 < 18) {
                        cursor++;
                        return;
                    }
                    if (cursor / 6 + page + 1 < 5) {
                        cursor -= 5;
                        page++;
                    }
                    return;
                }
                if (GameCanvas.isPressed(4)) {
                    if (cursor > 0) {
                        cursor--;
                        return;
                    }
                    if (page > 0) {
                        cursor += 5;
                        page--;
                    }
                    return;
                }
                if (GameCanvas.isPressed(2)) {
                    if (cursor + 6 < 18) {
                        cursor += 6;
                        return;
                    }
                    if (cursor / 6 + page + 1 < 5) {
                        page++;
                    }
                    return;
                }
                if (GameCanvas.isPressed(1)) {
                    if (cursor - 6 >= 0) {
                        cursor -= 6;
                        return;
                    }
                    if (page > 0) {
                        page--;
                        return;
                    }
                    // Key 1 on the top bag row at page 0 returns to the slots, on bottom-left slot
                    // 3.
                    setState(0);
                    cursor = 3;
                    return;
                }
                if (GameCanvas.isConfirmPressed()) {
                    int itemSlot = page * 6 + cursor;
                    int nextStateForPanel;
                    if (GameScreen.equipBag[itemSlot][0] != -1) {
                        openDialogList(GameData.equipmentMenuItems, 64);
                        nextStateForPanel = 4;
                    } else {
                        openDialogList(GameData.sortMenuItems, 64);
                        nextStateForPanel = 5;
                    }
                    setState(nextStateForPanel);
                    return;
                }
                if (GameCanvas.isCancelPressed()) {
                    changeScreen(menuSelection);
                }
                return;
            }
            if (state == 2) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    if (getChosenIndex() == 0) {
                        setState(3);
                        GameScreen.showMessage(describeEquipment(GameScreen.equipSlots[cursor]), 156);
                        return;
                    }
                    if (getChosenIndex() == 1) {
                        int next;
                        // When unequipItem returns false, the bag-full message opens.
                        if (GameScreen.unequipItem(cursor)) {
                            next = 0;
                        } else {
                            openMessage(GameData.bagFullMessages[0]);
                            next = 7;
                        }
                        setState(next);
                    }
                    return;
                }
                nextState = 0;
            } else if (state == 3) {
                GameScreen.scrollMessage();
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.isCancelPressed()) {
                    return;
                }
                nextState = 0;
            } else if (state == 4) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    int bagIndex = page * 6 + cursor;
                    int bagItemId = GameScreen.equipBag[bagIndex][0];
                    if (getChosenIndex() == 0) {
                        // After equipping, the cursor returns to the slots on the index of the
                        // item's category, the slot the preview compared against.
                        GameScreen.equipItem(bagIndex);
                        setState(0);
                        cursor = (byte) GameData.getEquipmentType(bagItemId);
                        return;
                    }
                    if (getChosenIndex() == 1) {
                        setState(6);
                        GameScreen.showMessage(describeEquipment(GameScreen.equipBag[bagIndex]), 156);
                        return;
                    }
                    if (getChosenIndex() == 2) {
                        // Sorting stays in the bag grid.
                        GameScreen.sortBag();
                        setState(1);
                        return;
                    }
                    if (getChosenIndex() == 3) {
                        setState(8);
                        // Entry 3 asks before discarding, and state 8 clears the row on yes.
                        openChoice(GameData.equipmentNames[bagItemId], GameData.bagFullMessages[1]);
                    }
                    return;
                }
                nextState = 1;
            } else if (state == 5) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() == -1) {
                    nextState = 1;
                } else {
                    if (getChosenIndex() != 0) {
                        return;
                    }
                    // Entry 0 of the sort menu sorts the bag. Other entries leave state 5 in
                    // place.
                    GameScreen.sortBag();
                    nextState = 1;
                }
            } else if (state == 6) {
                GameScreen.scrollMessage();
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.isCancelPressed()) {
                    return;
                }
                nextState = 1;
            } else if (state == 7) {
                // The bag-full message is left on confirm or cancel without waiting for its
                // closing animation.
                updateDialog();
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.isCancelPressed()) {
                    return;
                }
                nextState = 0;
            } else {
                if (state != 8) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    if (getChosenIndex() == 0) {
                        int bagIndex = page * 6 + cursor;
                        // Discarding clears the id and all three gem columns.
                        GameScreen.equipBag[bagIndex][0] = -1;
                        GameScreen.equipBag[bagIndex][1] = -1;
                        GameScreen.equipBag[bagIndex][2] = -1;
                        GameScreen.equipBag[bagIndex][3] = -1;
                    }
                    nextState = 1;
                } else {
                    nextState = 1;
                }
            }
        }
        setState(nextState);
    }

    /**
     * Item catalogue, screen 19. It uses the same single-row layout as drawEquipCatalog, with item
     * icons and the description text.
     */
    private void drawItemCatalog(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.shopNames[1], windowX + 88, windowY + textOffset, 17);

        int contentY = windowY + 20;
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int gridX = windowX + 7;
        int gridY = contentY + 7;
        drawFramedBox(g, gridX, gridY, 162, 33, 4);

        int slotY = gridY + 5;
        int slotX = gridX + 12;
        for (int i = 0; i < 6; i++) {
            boolean highlight = false;
            if (cursor == i) {
                highlight = true;
            }
            drawSlot(g, slotX + i * 23, slotY, 22, 22, highlight, true);
            int itemIndex = page + i;
            if (itemIndex < GameData.itemCatalog.length) {
                GameScreen.drawItemIcon(g, slotX + i * 23 + 11 - 8, slotY + 11 - 8, GameData.itemCatalog[itemIndex]);
            }
        }

        if (page > 0) {
            ScreenTransition.drawArrow(g, windowX + 8 + (GameCanvas.frameCounter & 1), slotY + 10, 6, 16777215, 0);
        }
        if (page + 6 < GameData.itemCatalog.length) {
            ScreenTransition.drawArrow(g, windowX + 176 - 8 - (GameCanvas.frameCounter & 1), slotY + 10, 2, 16777215, 0);
        }

        int infoY = contentY + 188 - 124 - 7;
        int infoX = windowX + 7;
        drawFramedBox(g, infoX, infoY + 20 + 4, 162, 100, 2);
        drawFramedBox(g, infoX, infoY, 162, 20, 4);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int itemIndex = page + cursor;
        if (itemIndex < GameData.itemCatalog.length) {
            byte itemId = GameData.itemCatalog[itemIndex];
            g.setColor(0xffffff);
            g.drawString(GameData.consumableNames[itemId << 1], infoX + 5, infoY + textOffset, 20);
            infoY += 24;
            g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
            GameScreen.drawMessageLines(g, infoX, infoY, 162, 93);
        }

        if (state == 1 || state == 2) {
            drawDialog(g);
        }
    }

    /**
     * Skill tab, screen 3. In state 0, cursor is the row (0..3) and page the column (0..8) of the
     * 4 x 9 tree, and key 1 above row 0 hands focus to the tabs. Confirm opens the skill menu
     * (state 1). From there the player can raise a level (confirmed in state 4), read the
     * description (state 2) or assign a skill hotkey (state 3), and refusals go through message
     * state 5.
     */
    private void updateSkillTree() {
        if (state == 0) {
            if (GameCanvas.isPressed(1)) {
                cursor--;
                // Moving above row 0 returns focus to the tabs instead.
                if (cursor < 0) {
                    cursor = 0;
                    cursorHidden = true;
                }
            } else if (!GameCanvas.isPressed(2)) {
                if (GameCanvas.isPressed(4)) {
                    // jump left to the nearest skill in this row
                    int moveStep = 1;
                    // Scans left for the nearest column holding a skill, with moveStep counting
                    // the columns passed. With no skill to the left, page stays.
                    for (int col = page - 1; col >= 0; col--) {
                        int slot = cursor * 9 + col;
                        if (GameData.skillIndexMap[slot] != -1) {
                            page -= moveStep;
                            break;
                        }
                        moveStep++;
                    }
                    if (page < 0) {
                        page = 0;
                    }
                } else if (GameCanvas.isPressed(8)) {
                    // jump right to the nearest skill in this row
                    int moveStep = 1;
                    for (int col = page + 1; col < 9; col++) {
                        int slot = cursor * 9 + col;
                        if (GameData.skillIndexMap[slot] != -1) {
                            page += moveStep;
                            break;
                        }
                        moveStep++;
                    }
                    if (page >= 9) {
                        page = 8;
                    }
                }
            } else {
                cursor++;
                if (cursor >= 4) {
                    cursor = 3;
                }
                // A downward move onto an empty cell snaps the column: row 2 to column 1, 3 or 6,
                // and row 3 to column 3.
                if (GameData.skillIndexMap[cursor * 9 + page] == -1) {
                    if (cursor == 2) {
                        // Example: column 5 on row 2 becomes 6, and column 2 becomes 3.
                        page = (byte) (page <= 1 ? 1 : page <= 4 ? 3 : 6);
                    } else if (cursor == 3) {
                        page = 3;
                    }
                }
            }
            if (GameCanvas.isConfirmPressed()) {
                byte skillId = GameData.skillIndexMap[cursor * 9 + page];
                String[] options;
                // Skills flagged 1 in entry 0 of SKILL_PARAMS get the full menu, which includes the
                // hotkey entry. Others get only the first two entries.
                if (GameData.SKILL_PARAMS[skillId * 4 + 0] == 1) {
                    options = GameData.skillMenuItems;
                } else {
                    options = new String[] {GameData.skillMenuItems[0], GameData.skillMenuItems[1]};
                }
                // List 84 px wide, which state 1 waits on.
                openDialogList(options, 84);
                setState(1);
            }
            if (GameCanvas.isCancelPressed()) {
                changeScreen(menuSelection);
            }
        } else {
            if (state == 1) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    int skillSlot = cursor * 9 + page;
                    byte selectedSkill = GameData.skillIndexMap[skillSlot];
                    // Same prerequisite test as drawSkillTree: every prerequisite must be above
                    // level 0.
                    boolean requirementsMet = true;
                    for (int j = 0; j < GameData.skillRequirements[skillSlot].length; j++) {
                        byte requiredSlot = GameData.skillRequirements[skillSlot][j];
                        byte requiredSkill = GameData.skillIndexMap[requiredSlot];
                        if (GameData.skillLevels[requiredSkill] == 0) {
                            requirementsMet = false;
                            break;
                        }
                    }
                    int next;
                    // Raising checks prerequisites, then free points, then the level cap of 9, and
                    // shows the first failing message.
                    if (getChosenIndex() == 0) {
                        if (!requirementsMet) {
                            openMessage(GameData.skillMessages[0]);
                            next = 5;
                        } else if (GameScreen.skillPoints <= 0) {
                            openMessage(GameData.skillMessages[1]);
                            next = 5;
                        } else if (GameData.skillLevels[selectedSkill] >= 9) {
                            openMessage(GameData.skillMessages[2]);
                            next = 5;
                        } else {
                            openChoice(GameData.skillDescriptions[selectedSkill << 1], GameData.skillMessages[3]);
                            next = 4;
                        }
                    } else {
                        if (getChosenIndex() == 1) {
                            setState(2);
                            GameScreen.showMessage(GameData.skillDescriptions[(selectedSkill << 1) + 1], 156);
                            return;
                        }
                        if (getChosenIndex() != 2) {
                            return;
                        }
                        // A hotkey needs the skill at level 1 or more and all prerequisites met.
                        if (GameData.skillLevels[selectedSkill] < 1) {
                            openMessage(GameData.skillMessages[4]);
                            next = 5;
                        } else if (!requirementsMet) {
                            openMessage(GameData.skillMessages[0]);
                            next = 5;
                        } else {
                            openDialogList(GameData.hotkeyNames, 64);
                            next = 3;
                        }
                    }
                    setState(next);
                    return;
                }
            } else if (state == 2) {
                GameScreen.scrollMessage();
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.isCancelPressed()) {
                    return;
                }
            } else if (state == 3) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    byte selectedSkill = GameData.skillIndexMap[cursor * 9 + page];
                    // chosenIndex is the hotkey entry picked from hotkeyNames.
                    GameScreen.setSkillSlot(getChosenIndex(), selectedSkill);
                }
            } else if (state == 4) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    byte selectedSkill = GameData.skillIndexMap[cursor * 9 + page];
                    // Points and the cap are checked again before the level rises.
                    if (getChosenIndex() == 0 && GameScreen.skillPoints > 0 && GameData.skillLevels[selectedSkill] < 9) {
                        GameData.skillLevels[selectedSkill]++;
                        GameScreen.skillPoints--;
                        GameScreen.recalculateStats();
                    }
                }
            } else {
                if (state != 5) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            }
            // Every handled state that reaches here returns to browsing the tree.
            setState(0);
        }
    }

    /**
     * Forge window, screen 20: a title, a heading line and the introduction text from the message
     * area. Any dialog is drawn on top.
     */
    private void drawForgeWindow(Graphics g) {
        int windowX = MapConfig.screenWidth - 176 >> 1;
        int windowY = MapConfig.screenHeight - 208 >> 1;

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        drawFramedBox(g, windowX, windowY, 176, 208, 0);
        g.setColor(0);
        g.drawString(GameData.menuTitles[4], windowX + 88, windowY + textOffset, 17);

        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        int panelX = windowX + 7;
        int panelY = windowY + 20 + 7;
        drawFramedBox(g, panelX, panelY, 162, 20, 4);
        g.setColor(0xffffff);
        g.drawString(GameData.forgeMessages[3], panelX + 81, panelY + textOffset, 17);

        panelY += 24;
        drawFramedBox(g, panelX, panelY, 162, 150, 2);
        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
        GameScreen.drawMessageLines(g, panelX, panelY, 162, 150);

        // Every state other than 0 has a dialog open.
        if (state != 0) {
            drawDialog(g);
        }
    }

    /**
     * Page update of the map tab. It takes no keys, so focus goes straight back to the tabs.
     */
    private static void returnToTabs() {
        cursorHidden = true;
    }

    /**
     * Enter hook of the quest tab: the body text for the current storyStage.
     */
    private void showQuestText() {
        GameScreen.showMessage(GameData.questTexts[(GameCanvas.storyStage << 1) + 1], 156);
    }

    /**
     * Quest tab. It scrolls the body, and focus returns to the tabs when nothing can scroll, on
     * key 1 at the top, on keys 4 or 8, or on confirm or cancel. A body that fits hands focus back
     * on the first update.
     */
    private void updateQuest() {
        GameScreen.scrollMessage();
        if (!GameScreen.canScrollUp && !GameScreen.canScrollDown
                || GameCanvas.isPressed(1) && !GameScreen.canScrollUp
                || (GameCanvas.isPressed(4) || GameCanvas.isPressed(8))
                || GameCanvas.isConfirmPressed()
                || GameCanvas.isCancelPressed()) {
            cursorHidden = true;
        }
    }

    /**
     * System tab, screen 6. Cursor 0 saves with the counted message used by the nurse, 1 opens the
     * volume control (state 5), 2 the help text (state 2), and 3 asks to quit (state 1). Key 1 on
     * button 0, or cancel, hands focus to the tabs.
     */
    private void updateSystem() {
        if (state == 0) {
            if (GameCanvas.isPressed(2)) {
                if (cursor < 3) {
                    cursor++;
                }
            } else if (GameCanvas.isPressed(1)) {
                if (cursor == 0) {
                    changeScreen(menuSelection);
                } else if (cursor > 0) {
                    cursor--;
                }
            } else if (GameCanvas.isCancelPressed()) {
                changeScreen(menuSelection);
            } else if (GameCanvas.isConfirmPressed()) {
                int nextState;
                if (cursor == 0) {
                    // page counts updates in state 3.
                    page = 0;
                    openMessage(GameData.saveDialogTexts[2]);
                    nextState = 3;
                } else if (cursor == 2) {
                    // Fixed help text placed in the message area, wrapped to 157 px. State 2
                    // scrolls it.
                    GameScreen.showMessage(
                            "[C:0000FF]\u6e38\u620f\u4ecb\u7ecd[/C]:|\u73a9\u5bb6\u6240\u8981\u626e\u6f14\u7684\u662f\u4e00\u4e2a\u5728\u8299\u857e\u96c5\u5927\u9646\u5723\u9c81\u5361\u6751\u957f\u5927\u7684\u5b64\u513f\uff0c\u4ece\u5c0f\u88ab\u6751\u957f\u9886\u517b\uff0c\u521a\u521a\u6210\u5e74\u7684\u4ed6\u51ed\u501f\u5bf9\u67aa\u68b0\u7684\u5929\u8d4b\u800c\u6210\u4e3a\u4e86\u9a71\u9b54\u730e\u4eba\uff0c\u51fa\u73b0\u5728\u8299\u857e\u96c5\u5927\u9646\u7684\u9b54\u6cd5\u9635\u5230\u5e95\u662f\u4ec0\u4e48\uff1f\u73a9\u5bb6\u626e\u6f14\u7684\u9a71\u9b54\u730e\u4eba\u4f1a\u9047\u5230\u600e\u6837\u5f3a\u608d\u7684\u9b54\u517d\uff1f|[C:0000FF]\u6e38\u620f\u89c4\u5219[/C]:|\u6e38\u620f\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u9009\u62e9\u72b6\u6001\u9009\u9879\u53ef\u4ee5\u7528\u6765\u63d0\u5347\u4f60\u7684\u5c5e\u6027(\u6bcf\u53471\u7ea7\u80fd\u83b7\u5f973\u70b9\u5c5e\u6027\u70b9\uff0c\u5c04\u51fb\u53ef\u63d0\u9ad8\u653b\u51fb\u529b\uff0c\u5f3a\u58ee\u53ef\u63d0\u9ad8\u9632\u5fa1\u529b\uff0c\u654f\u6377\u53ef\u63d0\u9ad8\u56de\u907f\u7387\uff0c\u7cbe\u51c6\u53ef\u63d0\u9ad8\u66b4\u51fb\u51e0\u7387\u4e0e\u66b4\u51fb\u500d\u6570)\uff0c\u9009\u62e9\u6b66\u5668\u9009\u9879\u53ef\u4ee5\u628a\u6b66\u5668\u88c5\u5907\u5230\u8eab\u4e0a\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u5df2\u83b7\u5f97\u7684\u9053\u5177\u6216\u8005\u5c06\u9053\u5177\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u53ef\u4ee5\u5347\u7ea7\u559c\u6b22\u7684\u6280\u80fd\u6216\u8005\u5c06\u6280\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a(\u6bcf\u5347\u4e00\u7ea7\u80fd\u83b7\u5f97\u4e00\u70b9\u6280\u80fd\u70b9)\uff0c\u9009\u62e9\u7cfb\u7edf\u9009\u9879\u5219\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u6216\u8bbe\u7f6e\u6e38\u620f\u6216\u67e5\u770b\u5e2e\u52a9\u6216\u9000\u51fa\u6e38\u620f\u3002|[C:0000FF]\u64cd\u4f5c\u65b9\u6cd5[/C]:|\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u3002\u5728\u6218\u6597\u72b6\u6001\u65f6\uff0c\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb\uff0c\u5c4f\u5e55\u4e0b\u65b9\u6709\u6280\u80fd\u5feb\u6377\u952e\u53ef\u4ee5\u70b9\u51fb\u4f7f\u7528\uff0c\u5206\u522b\u5bf9\u5e94\u6570\u5b57\u952e1,\u6570\u5b57\u952e3,\u6570\u5b57\u952e7,\u6570\u5b57\u952e9\uff0c\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u6280\u80fd\u5feb\u6377\u952e\uff0c*\u952e\u548c#\u952e\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u9053\u5177\u5feb\u6377\u952e\u3002\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u4e0e\u4eba\u7269\u5bf9\u8bdd\u3002",
                            157);
                    nextState = 2;
                } else if (cursor == 3) {
                    // A question with no title. Yes asks GameScreen for its state 2.
                    openChoice(null, GameData.saveDialogTexts[0]);
                    nextState = 1;
                } else {
                    if (cursor == -1) {
                        changeScreen(14);
                        return;
                    }
                    if (cursor != 1) {
                        return;
                    }
                    nextState = 5;
                }
                setState(nextState);
            }
        } else {
            if (state == 1) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    if (getChosenIndex() == 0) {
                        System.out.println("yes");
                        // The request goes to GameScreen, and this screen returns to state 0.
                        GameScreen.setNextState((byte) 2);
                    } else if (getChosenIndex() == 1) {
                        System.out.println("no");
                    }
                }
            } else if (state == 2) {
                GameScreen.scrollMessage();
                if (!GameCanvas.isCancelPressed() && !GameCanvas.isConfirmPressed()) {
                    return;
                }
            } else {
                if (state == 3) {
                    updateDialog();
                    page = (byte) (page + 1);
                    // Same 5-update save message as updateNurseMenu, with page used as the counter.
                    if (page <= 4 && !GameCanvas.isConfirmPressed()) {
                        return;
                    }
                    // Saves, then shows the done message, which state 4 waits for.
                    GameScreen.saveGame();
                    setState(4);
                    openMessage(GameData.saveDialogTexts[3]);
                    return;
                }
                if (state == 4) {
                    updateDialog();
                    if (getDialogPhase() != 0) {
                        return;
                    }
                } else {
                    if (state != 5) {
                        return;
                    }
                    // Each update of state 5 goes to changeVolume until confirm or cancel.
                    GameScreen.changeVolume();
                    if (!GameCanvas.isCancelPressed() && !GameCanvas.isConfirmPressed()) {
                        return;
                    }
                }
            }
            setState(0);
        }
    }

    /**
     * Starts a dialog: opening phase, first entry highlighted, and a result of -1 until something
     * is confirmed.
     */
    private static void resetDialog() {
        selectedOption = 0;
        dialogPhase = 1;
        phaseTick = 0;
        chosenIndex = -1;
    }

    /**
     * Runs at the end of closing, so the next opener starts from empty lines.
     */
    private static void clearDialogText() {
        primaryLines = null;
        secondaryLines = null;
    }

    /**
     * Service list, screen 8. It opens menuTitles as a 200 px list, then sends entry 0 to the shop
     * (9), 1 to selling (10), 2 to equipment selling (12), 3 to the exchange (17) and 4 to the
     * forge (20). Cancel exits. Those screens' cancel comes back here, and state 0 reopens the
     * list.
     */
    private void updateServiceMenu() {
        if (state == 0) {
            openDialogList(GameData.menuTitles, 200);
            setState(1);
            return;
        }
        if (state == 1) {
            updateDialog();
            if (dialogPhase != 0) {
                return;
            }
            if (chosenIndex != -1) {
                switch (chosenIndex) {
                    case 0:
                        changeScreen(9);
                        break;
                    case 1:
                        changeScreen(10);
                        break;
                    case 2:
                        changeScreen(12);
                        break;
                    case 3:
                        changeScreen(17);
                        break;
                    case 4:
                        changeScreen(20);
                        break;
                    default:
                        break;
                }
            } else {
                requestExit();
            }
        }
    }

    /**
     * Enter hook of the shop. It shows the first item's description, or leaves description null
     * when shopItems is empty.
     */
    private void showShopDescription() {
        description = null;
        int pos = page * 6 + cursor;
        if (pos < GameData.shopItems.length) {
            setDescription(GameData.shopItems[pos]);
        }
    }

    /**
     * Leave hook of the shop.
     */
    private void clearShopText() {
        description = null;
    }

    /**
     * Shop, screen 9. Confirm on a listed item checks gold against one unit and the stack against
     * 99, then opens the buy picker (state 1). Once the picker closes with a result other than -1,
     * the player pays price times count and that many units are added, if the bag can take the
     * item. State 2 shows refusals.
     */
    private void updateShop() {
        if (state == 0) {
            if (GameCanvas.isPressed(8)) {
                if (cursor + 1 < 18) {
                    cursor++;
                } else if (cursor / 6 + page + 1 < 5) {
                    cursor -= 5;
                    page++;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.shopItems.length) {
                    setDescription(GameData.shopItems[pos]);
                }
            } else if (GameCanvas.isPressed(4)) {
                if (cursor > 0) {
                    cursor--;
                } else if (page > 0) {
                    cursor += 5;
                    page--;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.shopItems.length) {
                    setDescription(GameData.shopItems[pos]);
                }
            } else if (GameCanvas.isPressed(2)) {
                if (cursor + 6 < 18) {
                    cursor += 6;
                } else if (cursor / 6 + page + 1 < 5) {
                    page++;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.shopItems.length) {
                    setDescription(GameData.shopItems[pos]);
                }
            } else if (GameCanvas.isPressed(1)) {
                if (cursor - 6 >= 0) {
                    cursor -= 6;
                } else {
                    if (page <= 0) {
                        return;
                    }
                    page--;
                }
                int pos = page * 6 + cursor;
                if (pos < GameData.shopItems.length) {
                    setDescription(GameData.shopItems[pos]);
                }
            } else if (GameCanvas.isConfirmPressed()) {
                int pos = page * 6 + cursor;
                if (pos < GameData.shopItems.length) {
                    byte itemId = GameData.shopItems[pos];
                    // Entry 2 of the item's itemStats row is the gold price per unit.
                    short price = GameData.itemStats[itemId * 3 + 2];
                    int bagIndex = GameScreen.inventory.findIndex(itemId);
                    int count = 0;
                    if (bagIndex >= 0) {
                        count = GameScreen.inventory.getItemCount(bagIndex);
                    }
                    int nextState;
                    // Gold for a single unit is needed to open the picker, and the picker then
                    // caps the count at gold / price.
                    if (GameScreen.gold < price) {
                        openMessage(GameData.shopMessages[0]);
                        nextState = 2;
                    } else if (count >= 99) {
                        openMessage(GameData.shopMessages[1]);
                        nextState = 2;
                    } else {
                        openNumberInput(itemId, 0);
                        nextState = 1;
                    }
                    setState(nextState);
                }
            } else if (GameCanvas.isCancelPressed()) {
                changeScreen(8);
            }
        } else {
            if (state == 1) {
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
                if (getChosenIndex() != -1) {
                    int pos = page * 6 + cursor;
                    byte itemId = GameData.shopItems[pos];
                    short price = GameData.itemStats[itemId * 3 + 2];
                    int nextState;
                    // canAdd is asked once, with argument 0, before all units are added.
                    if (GameScreen.inventory.canAdd(itemId, 0)) {
                        // Example: price 30 and 4 units take 120 gold. A negative result is raised
                        // to 0.
                        GameScreen.gold -= price * chosenIndex;
                        if (GameScreen.gold < 0) {
                            GameScreen.gold = 0;
                        }
                        for (int i = 0; i < chosenIndex; i++) {
                            GameScreen.inventory.addItem(itemId);
                        }
                        nextState = 0;
                    } else {
                        openMessage(GameData.shopMessages[9]);
                        nextState = 2;
                    }
                    setState(nextState);
                    return;
                }
            } else {
                if (state != 2) {
                    return;
                }
                updateDialog();
                if (getDialogPhase() != 0) {
                    return;
                }
            }
            // Cancelled pickers and closed refusal messages both return to browsing.
            setState(0);
        }
    }

    /**
     * Enter hook of the sell window: the description of inventory slot 0.
     */
    private void showDefaultItem() {
        description = null;
        setDescription(GameScreen.inventory.getItemId(0));
    }

    /**
     * Leave hook of the sell window.
     */
    private void clearSellText() {
        description = null;
    }

    /**
     * Public entry point. It starts the menu on screen with the first tab selected and the exit
     * flag cleared. screenId is set before changeScreen, so the leave hook that runs is the new
     * screen's own.
     */
    public final void setScreen(byte screen) {
        screenId = screen;
        cursorHidden = true;
        menuSelection = 0;
        exitRequested = false;
        changeScreen(screenId);
    }

    /**
     * Plain message (mode 0). Confirm or cancel closes it, and chosenIndex stays -1. A null text
     * gives an empty box.
     */
    public final void openMessage(String text) {
        dialogMode = 0;
        dialogWidth = 200;
        primaryLines = null;
        secondaryLines = null;
        if (text != null) {
            primaryLines = ScreenTransition.wrapText(text, null, 190 - ScreenTransition.cjkCharWidth);
        }
        resetDialog();
    }

    /**
     * Message with an optional question. A non-null question selects mode 1 and the yes/no pair,
     * which starts on yes. Either text may be null.
     */
    public final void openChoice(String text, String question) {
        dialogMode = 0;
        if (question != null) {
            dialogMode = 1;
        }
        dialogWidth = 200;
        primaryLines = null;
        secondaryLines = null;
        if (text != null) {
            primaryLines = ScreenTransition.wrapText(text, null, 190 - ScreenTransition.cjkCharWidth);
        }
        if (question != null) {
            secondaryLines = ScreenTransition.wrapText(question, null, 190 - ScreenTransition.cjkCharWidth);
        }
        resetDialog();
    }

    /**
     * Paints the current screen. Standalone windows are chosen by screenId. Any other id gets the
     * tab window: 176 x 208 centred, the tab bar, the page for screenId, side arrows while the
     * tabs have focus, and the corner pieces.
     */
    public final void draw(Graphics g) {
        if (screenId == 8) {
            drawServiceMenu(g);
        } else if (screenId == 9) {
            drawItemWindow(g);
        } else if (screenId == 10) {
            drawSellWindow(g);
        } else if (screenId == 12) {
            drawEquipSellWindow(g);
        } else if (screenId == 13) {
            drawWaitScreen(g);
        } else if (screenId == 14) {
            drawShopList(g);
        } else if (screenId == 15) {
            drawNurseMenu(g);
        } else if (screenId == 16) {
            drawStoryChoice(g);
        } else if (screenId == 17) {
            drawExchangeWindow(g);
        } else if (screenId == 18) {
            drawEquipCatalog(g);
        } else if (screenId == 19) {
            drawItemCatalog(g);
        } else if (screenId == 20) {
            drawForgeWindow(g);
        } else {
            int windowX = MapConfig.screenWidth - 176 >> 1;
            int windowY = MapConfig.screenHeight - 208 >> 1;
            // The tabs follow menuSelection, while the page below follows screenId.
            drawTabs(g, windowX, windowY, 176, 208, menuSelection);
            // Pages get the window below the 20 px tab strip, 176 x 188.
            int topBarY = windowY + 20;
            switch (screenId) {
                case 0:
                    drawStatsPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 1:
                    drawItemPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 2:
                    drawEquipPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 3:
                    drawSkillPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 4:
                    drawMapPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 5:
                    drawQuestPanel(g, windowX, topBarY, 176, 188);
                    break;
                case 6:
                    drawSystemPanel(g, windowX, topBarY, 176, 188);
                    break;
                default:
                    break;
            }
            // The side arrows show while keys 4 and 8 switch tabs.
            if (cursorHidden) {
                ScreenTransition.drawArrow(g, windowX - 8 + (GameCanvas.frameCounter & 1), topBarY - 20 + 10, 6, 16777215, 0);
                ScreenTransition.drawArrow(g, windowX + 176 + 8 - (GameCanvas.frameCounter & 1), topBarY - 20 + 10, 2, 16777215, 0);
            }
            // Four copies of one 12 x 12 corner piece, each drawn with its own transform value.
            if (icons[2] != null) {
                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                GameCanvas.drawTransformedRegion(g, icons[2], 0, 0, 12, 12, 0, windowX - 2, topBarY - 20, 20);
                GameCanvas.drawTransformedRegion(g, icons[2], 0, 0, 12, 12, 2, windowX + 176 - 10, topBarY - 20, 20);
                GameCanvas.drawTransformedRegion(g, icons[2], 0, 0, 12, 12, 1, windowX - 2, topBarY + 188 - 10, 20);
                GameCanvas.drawTransformedRegion(g, icons[2], 0, 0, 12, 12, 3, windowX + 176 - 10, topBarY + 188 - 10, 20);
            }
        }
    }

    /**
     * Runs one frame of input. The returned flag stays true once any path calls requestExit, until
     * setScreen clears it.
     */
    public final boolean update() {
        // Standalone screens get every key. For the tabbed screens, the tab bar takes keys while
        // cursorHidden is true, and otherwise the page's update runs.
        if (screenId == 8) {
            updateServiceMenu();
        } else if (screenId == 9) {
            updateShop();
        } else if (screenId == 10) {
            updateSell();
        } else if (screenId == 12) {
            updateEquipSell();
        } else if (screenId == 13) {
            updateWait();
        } else if (screenId == 14) {
            updateShopList();
        } else if (screenId == 15) {
            updateNurseMenu();
        } else if (screenId == 16) {
            updateStoryChoice();
        } else if (screenId == 17) {
            updateExchange();
        } else if (screenId == 18) {
            updateEquipCatalog();
        } else if (screenId == 19) {
            updateItemCatalog();
        } else if (screenId == 20) {
            updateForge();
        } else if (cursorHidden) {
            // focus is on the tab bar
            if (GameCanvas.isPressed(8)) {
                // Tab changes wrap, so 6 + 1 gives 0 and 0 - 1 gives 6. The page reloads with
                // focus still on the tabs.
                menuSelection++;
                if (menuSelection >= 7) {
                    menuSelection = 0;
                }
                changeScreen(menuSelection);
            } else if (GameCanvas.isPressed(4)) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = 6;
                }
                changeScreen(menuSelection);
            } else if (!GameCanvas.isConfirmPressed() && !GameCanvas.isPressed(2)) {
                if (GameCanvas.isCancelPressed()) {
                    requestExit();
                }
            } else {
                // Confirm or key 2 gives the page the keys.
                cursorHidden = false;
            }
        } else {
            // Page update for the tabbed screens. Ids with no case take no keys.
            switch (screenId) {
                case 0:
                    updateStats();
                    break;
                case 1:
                    updateItems();
                    break;
                case 2:
                    updateEquip();
                    break;
                case 3:
                    updateSkillTree();
                    break;
                case 4:
                    returnToTabs();
                    break;
                case 5:
                    updateQuest();
                    break;
                case 6:
                    updateSystem();
                    break;
                default:
                    break;
            }
        }
        return exitRequested;
    }

    /**
     * Paints the shared dialog. During opening and closing, a 20 px bar grows or shrinks around
     * the screen centre. In phases 2 and 3, a box sized for the mode's rows holds the content, and
     * phase 0 draws nothing.
     */
    public final void drawDialog(Graphics g) {
        if (dialogPhase != 1 && dialogPhase != 4) {
            if (dialogPhase == 2 || dialogPhase == 3) {
                // Height is 10 px of padding plus rows of gap + fontHeight each, with a gap before
                // each block.
                int boxHeight = 10;
                if (dialogMode != 0 && dialogMode != 1) {
                    if (dialogMode == 2) {
                        boxHeight = 10 + (ScreenTransition.gap + ScreenTransition.fontHeight) + ScreenTransition.gap + 30 + ScreenTransition.gap;
                        if (secondaryLines != null) {
                            boxHeight += ScreenTransition.gap + (2 + secondaryLines.length) * (ScreenTransition.gap + ScreenTransition.fontHeight);
                        }
                    } else if (dialogMode == 3) {
                        if (primaryLines != null) {
                            boxHeight = 10;
                            boxHeight += ScreenTransition.gap + primaryLines.length * (ScreenTransition.gap + ScreenTransition.fontHeight);
                        }
                    } else if (dialogMode == 4 || dialogMode == 5 || dialogMode == 6) {
                        // Four picker rows: item, gold, quantity and total. With gap 2 and
                        // fontHeight 16 this is 10 + 4 * 18 + 3 * 2 = 88.
                        boxHeight = 10 + (ScreenTransition.gap + ScreenTransition.fontHeight) + ScreenTransition.gap
                                + (ScreenTransition.gap + ScreenTransition.fontHeight) + ScreenTransition.gap
                                + (ScreenTransition.gap + ScreenTransition.fontHeight) + ScreenTransition.gap;
                        boxHeight += ScreenTransition.gap + ScreenTransition.fontHeight;
                    }
                } else {
                    // Example with gap 2 and fontHeight 16: one line gives 30. A one-line question
                    // adds 2 + 3 * 18 = 56 for the question and the yes and no rows. Having both
                    // adds a 2 px gap for the separator, 88 in all.
                    if (primaryLines != null) {
                        boxHeight = 10 + (ScreenTransition.gap + primaryLines.length * (ScreenTransition.gap + ScreenTransition.fontHeight));
                    }
                    if (secondaryLines != null) {
                        boxHeight += ScreenTransition.gap + (2 + secondaryLines.length) * (ScreenTransition.gap + ScreenTransition.fontHeight);
                    }
                    if (primaryLines != null && secondaryLines != null) {
                        boxHeight += ScreenTransition.gap;
                    }
                }
                short width = dialogWidth;
                // Centred horizontally with the same precedence as the height.
                int boxX = MapConfig.screenWidth - width >> 1;
                // Precedence gives (screenHeight - boxHeight) >> 1, which centres the box. The same
                // applies to x with the dialog width.
                int textY = MapConfig.screenHeight - boxHeight >> 1;
                drawFramedBox(g, boxX, textY, width, boxHeight, 0);
                // Content appears from the second update of phase 2 and stays through phase 3.
                if (phaseTick > 0 || dialogPhase == 3) {
                    if (dialogMode != 0 && dialogMode != 1) {
                        if (dialogMode != 2) {
                            if (dialogMode == 3) {
                                textY += 5 + ScreenTransition.gap;
                                if (primaryLines != null) {
                                    for (int i = 0; i < primaryLines.length; i++) {
                                        g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                                        // In phase 3 the chosen entry blinks on odd ticks and the
                                        // hand is hidden.
                                        if (dialogPhase == 3 && selectedOption == i) {
                                            // blink the chosen entry
                                            if ((phaseTick & 1) == 1) {
                                                drawButtonText(g, primaryLines[i], boxX + (width >> 1), textY, 17, false);
                                            }
                                        } else {
                                            drawButtonText(g, primaryLines[i], boxX + (width >> 1), textY, 17, false);
                                            // The hand marks the highlighted list entry while
                                            // input is open.
                                            if (selectedOption == i) {
                                                drawHand(g, boxX + 2, textY + 9, true);
                                            }
                                        }
                                        textY += ScreenTransition.gap + ScreenTransition.fontHeight;
                                    }
                                }
                            } else if (dialogMode == 4 || dialogMode == 5 || dialogMode == 6) {
                                int rowY = textY + (5 + ScreenTransition.gap);
                                int itemId = pendingItem;
                                // The per-unit price is entry 2 of the item's three-entry row in
                                // itemStats. Selling halves it with the same shift updateSell
                                // uses, so the total shown matches the gold actually paid.
                                int unitPrice = GameData.itemStats[itemId * 3 + 2];
                                if (dialogMode == 5) {
                                    unitPrice >>= 1;
                                }
                                // The 16 px icon is centred on the row, and the name is drawn to
                                // its right.
                                GameScreen.drawItemIcon(g, boxX + 5 + ScreenTransition.gap, rowY + (ScreenTransition.fontHeight - 14 >> 1), itemId);
                                drawButtonText(g, GameData.consumableNames[itemId << 1], boxX + 5 + ScreenTransition.gap + 14 + 2, rowY, 20, false);
                                rowY += ScreenTransition.gap + ScreenTransition.fontHeight;
                                drawSeparator(g, boxX + 10, rowY - 1, width - 20);
                                rowY += ScreenTransition.gap;
                                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                                drawButtonText(g, GameData.shopMessages[2], boxX + 5 + ScreenTransition.gap, rowY, 20, false);
                                // Gold sits after the label, measured as one CJK width per label
                                // character.
                                GameScreen.drawDigitString(g, boxX + 5 + ScreenTransition.gap + ScreenTransition.cjkCharWidth * GameData.shopMessages[2].length(),
                                        rowY + (ScreenTransition.fontHeight >> 1) - 3, String.valueOf(GameScreen.gold), 1, 0);
                                rowY += ScreenTransition.gap + ScreenTransition.fontHeight;
                                drawSeparator(g, boxX + 10, rowY - 1, width - 20);
                                rowY += ScreenTransition.gap;
                                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                                drawButtonText(g, primaryLines[0], boxX + 5 + ScreenTransition.gap + 14 + 2, rowY, 20, false);
                                // The maximum is what gold affords when buying, capped so the
                                // stack stays at 99. It is the stack count when selling and 1 when
                                // discarding.
                                int maxCount = 1;
                                if (dialogMode == 4) {
                                    // Example: 250 gold at 30 each affords 8, and with 95 owned
                                    // the cap makes it 4.
                                    maxCount = GameScreen.gold / GameData.itemStats[pendingItem * 3 + 2];
                                    int bagIndex = GameScreen.inventory.findIndex(pendingItem);
                                    int owned = 0;
                                    if (bagIndex >= 0) {
                                        owned = GameScreen.inventory.getItemCount(bagIndex);
                                    }
                                    if (maxCount > 99 - owned) {
                                        maxCount = 99 - owned;
                                    }
                                } else if (dialogMode == 5) {
                                    int bagIndex = GameScreen.inventory.findIndex(pendingItem);
                                    maxCount = GameScreen.inventory.getItemCount(bagIndex);
                                }
                                int countRight = boxX + width - 10;
                                GameScreen.drawDigitString(g, countRight, rowY + (ScreenTransition.fontHeight >> 1) - 3,
                                        new StringBuffer().append(selectedOption).append("/").append(maxCount).toString(), -1, 0);
                                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                                // arrowX moves left 7 px per digit of the maximum, so the hand and
                                // arrows stay clear of the count. A maximum of 12 gives width - 10
                                // - 14 - 21.
                                int arrowX = boxX + width - 10 - 7 * String.valueOf(maxCount).length() - 21;
                                // Arrows appear only in the directions where the count can still
                                // change.
                                if (dialogPhase != 3) {
                                    if (selectedOption < maxCount) {
                                        ScreenTransition.drawArrow(g, arrowX + 4, rowY + (ScreenTransition.fontHeight >> 1) - 3 - 7, 0, 16777215, 0);
                                    }
                                    if (selectedOption > 1) {
                                        ScreenTransition.drawArrow(g, arrowX + 4, rowY + (ScreenTransition.fontHeight >> 1) - 3 + 14, 4, 16777215, 0);
                                    }
                                }
                                if (dialogPhase != 3) {
                                    drawHand(g, arrowX - 22, rowY + (ScreenTransition.fontHeight >> 1) - 1, true);
                                } else if ((phaseTick & 1) == 1) {
                                    drawHand(g, arrowX - 22, rowY + (ScreenTransition.fontHeight >> 1) - 1, false);
                                }
                                rowY += ScreenTransition.gap + ScreenTransition.fontHeight;
                                drawSeparator(g, boxX + 10, rowY - 1, width - 20);
                                textY = rowY + ScreenTransition.gap;
                                g.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
                                drawButtonText(g, GameData.shopMessages[3], boxX + 5 + ScreenTransition.gap + 14 + 2, textY, 20, false);
                                // The total is the count times the unit price.
                                GameScreen.drawDigitString(g, boxX + width - 5 - 5, textY + (ScreenTransition.fontHeight >> 1) - 3,
                                        String.valueOf(selectedOption * unitPrice), -1, 0);
                            }
                        }
                    } else {
                        textY += 5 + ScreenTransition.gap;
                        if (primaryLines != null) {
                            for (int i = 0; i < primaryLines.length; i++) {
                                drawButtonText(g, primaryLines[i], boxX + (width >> 1), textY, 17, false);
                                textY += ScreenTransition.gap + ScreenTransition.fontHeight;
                            }
                        }
                        // A separator is drawn only when both message and question exist, matching
                        // the extra gap in the height.
                        if (primaryLines != null && secondaryLines != null) {
                            drawSeparator(g, boxX + 10, textY - 1, width - 20);
                            textY += ScreenTransition.gap;
                        }
                    }
                    // The yes/no rows follow the question lines.
                    if (secondaryLines != null) {
                        for (int i = 0; i < secondaryLines.length; i++) {
                            drawButtonText(g, secondaryLines[i], boxX + (width >> 1), textY, 17, false);
                            textY += ScreenTransition.gap + ScreenTransition.fontHeight;
                        }
                        // In phase 3 the chosen answer blinks while the other stays steady.
                        if (dialogPhase != 3 || selectedOption != 0 || (phaseTick & 1) == 1) {
                            drawButtonText(g, "是", boxX + (width >> 1), textY, 17, false);
                        }
                        int noY = textY + (ScreenTransition.gap + ScreenTransition.fontHeight);
                        if (dialogPhase != 3 || selectedOption != 1 || (phaseTick & 1) == 1) {
                            drawButtonText(g, "否", boxX + (width >> 1), noY, 17, false);
                        }
                        // The hand sits on the no row and moves up one row when yes is selected.
                        int handY = noY + (ScreenTransition.fontHeight >> 1);
                        if (selectedOption == 0) {
                            handY -= ScreenTransition.gap + ScreenTransition.fontHeight;
                        }
                        if (dialogPhase != 3) {
                            drawHand(g, boxX + (width >> 1) - ScreenTransition.cjkCharWidth - 16, handY, true);
                        }
                    }
                }
            }
        } else {
            // opening / closing animation
            int halfWidth = dialogWidth / 2;
            // Example with dialogWidth 200: opening ticks 0, 1 and 2 give widths 0, 100 and 200,
            // and closing runs the same widths in reverse.
            int openWidth = phaseTick * halfWidth;
            if (dialogPhase == 4) {
                openWidth = (2 - phaseTick) * halfWidth;
            }
            drawFramedBox(g, MapConfig.screenWidth - openWidth >> 1, MapConfig.screenHeight - 20 >> 1, openWidth, 20, 0);
        }
    }

    /**
     * Advances the dialog one update. Timed phases 1, 3 and 4 count phaseTick, and phase 2 reads
     * keys. Callers run it on every update of their waiting state and act once dialogPhase returns
     * to 0.
     */
    public final void updateDialog() {
        phaseTick++;
        if (dialogPhase == 1) {
            // Switches on the 3rd update, so opening lasts 3 updates.
            if (phaseTick > 2) {
                dialogPhase = 2;
                phaseTick = 0;
            }
        } else if (dialogPhase == 2) {
            if (dialogMode != 0 && dialogMode != 1 && dialogMode != 2) {
                if (dialogMode == 3) {
                    // List selection wraps at both ends.
                    if (GameCanvas.isPressed(2)) {
                        selectedOption++;
                        if (selectedOption >= primaryLines.length) {
                            selectedOption = 0;
                        }
                    } else if (GameCanvas.isPressed(1)) {
                        selectedOption--;
                        if (selectedOption < 0) {
                            selectedOption = (byte) (primaryLines.length - 1);
                        }
                    }
                } else if (dialogMode == 4 || dialogMode == 5 || dialogMode == 6) {
                    // In pickers, key 2 lowers and key 1 raises the count, between 1 and the same
                    // maximum that drawDialog shows.
                    if (GameCanvas.isPressed(2)) {
                        selectedOption--;
                        if (selectedOption < 1) {
                            selectedOption = 1;
                        }
                    } else if (GameCanvas.isPressed(1)) {
                        int maxCount = 1;
                        if (dialogMode == 4) {
                            maxCount = GameScreen.gold / GameData.itemStats[pendingItem * 3 + 2];
                            int bagIndex = GameScreen.inventory.findIndex(pendingItem);
                            int owned = 0;
                            if (bagIndex >= 0) {
                                owned = GameScreen.inventory.getItemCount(bagIndex);
                            }
                            if (maxCount > 99 - owned) {
                                maxCount = 99 - owned;
                            }
                        } else if (dialogMode == 5) {
                            int bagIndex = GameScreen.inventory.findIndex(pendingItem);
                            maxCount = GameScreen.inventory.getItemCount(bagIndex);
                        }
                        selectedOption++;
                        if (selectedOption >= maxCount) {
                            selectedOption = (byte) maxCount;
                        }
                    }
                }
            } else if (GameCanvas.isPressed(2)) {
                // For messages and yes/no, key 2 selects no (1) and key 1 selects yes (0).
                selectedOption = 1;
            } else if (GameCanvas.isPressed(1)) {
                selectedOption = 0;
            }
            if (GameCanvas.isConfirmPressed()) {
                // A plain message closes without the confirmation blink, and chosenIndex stays -1.
                if (dialogMode == 0) {
                    dialogPhase = 4;
                    phaseTick = 0;
                } else {
                    dialogPhase = 3;
                    phaseTick = 0;
                    // The result is fixed now, but screens read it only after the blink and the
                    // close.
                    chosenIndex = selectedOption;
                }
            } else if (GameCanvas.isCancelPressed()) {
                // Cancel closes from any mode with a result of -1.
                dialogPhase = 4;
                phaseTick = 0;
                chosenIndex = -1;
            }
        } else if (dialogPhase == 3) {
            // 5 blink updates before closing starts.
            if (phaseTick > 4) {
                dialogPhase = 4;
                phaseTick = 0;
            }
        } else if (dialogPhase == 4 && phaseTick > 2) {
            dialogPhase = 0;
            phaseTick = 0;
            // The lines are dropped once the close finishes.
            clearDialogText();
        }
    }
}
