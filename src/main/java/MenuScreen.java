/*
 * Runs the menus as a state machine over integer ids: each screen built here names the ids its
 * rows, back and next lead to, and the chosen row's effects come back through chooseItem,
 * adjustItem and acceptText. Those callbacks write into fields here and into game.progress, which
 * the following states read, so many states depend on what an earlier one left behind. Quick and
 * multiplayer setups are kept in per-mode fields and persisted by saveState and loadState together
 * with eight recent player names and their last-use times. Profiles live in four name-sorted
 * slots, and pickName merges them with the sorted recent names to offer player names.
 * handleCommand loads resources and switches to the game, and update draws the two title images.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Menu state machine. createScreen maps state ids to screens or redirects, and chooseItem,
 * adjustItem and acceptText apply the choices made on those screens.
 */
final class MenuScreen extends ScreenState {

    /**
     * State id of the level screen last built (37, 42, 77 or 78); the location steps in states 79
     * and 80 and the charge in state 53 all return to it, so it must be set before those states
     * run.
     */
    private int levelScreen;
    /**
     * State id of the board screen last built (38, 43 or 73); states 86 and 87 change the board
     * and rebuild that screen through this field.
     */
    private int boardScreen;
    /**
     * Back target of the game summary screens 101 to 105. States 36, 40, 45, 51, 74 and 81 set it,
     * so back from a summary returns to whichever setup screen led there.
     */
    private int backState;
    /**
     * Where the buy-money screens 68 and 69 return to: state 51 or 64, whichever offered the buy
     * row.
     */
    private int buyReturnState;
    /**
     * Back target of the help menu (state 15); states 10 and 14 set it to their own id.
     */
    private int optionsBackState;
    /**
     * Back target of the sound menu (state 20); the main menu sets it to 6 and state 10 to 10.
     */
    private int settingsBackState;
    /**
     * State reached after choosing sound on or off in states 22 and 23: 6 when the prompt comes
     * from state 23, and 20 once state 20 has run.
     */
    private int soundNextState;
    /**
     * Difficulty index of the record table shown by state 31; chooseItem type 3 sets it, and state
     * 99 takes it from the difficulty just played.
     */
    private int selectedRound;
    /**
     * Board index of the record table shown by states 31 and 99; states 32 and 33 keep it in 1 to
     * 7 for state 31.
     */
    public int selectedItem;
    /**
     * True from state 54 until state 51 runs. While set, state 64 shows the short list used during
     * profile creation and state 51 saves every filled profile again before loading the selected
     * one.
     */
    private boolean creatingProfile;
    /**
     * Index of the multiplayer player whose name is being chosen in states 45 to 49; pickName and
     * acceptText 48 compare only against the players before it.
     */
    private int playerIndex;
    /**
     * Set by acceptText 48 when the typed name equals an earlier player's name; state 48 clears it
     * and state 49 reads it.
     */
    private boolean duplicateName;
    /**
     * Help menu row to preselect, 0 to 6 with the rules row at 3; chooseItem type 11 sets it and
     * state 16 advances it.
     */
    private int helpPage;
    /**
     * Rules page 0 to 6, set by chooseItem type 12 and advanced by state 18.
     */
    private int rulesPage;
    /**
     * Result of the last acceptText 70 check, read by state 71.
     */
    private boolean codeAccepted;
    /**
     * Copy of progress.finished after state 40 loads the quick-game save; when true the quick
     * level screen goes back to 40 instead of 9.
     */
    private boolean canResume;
    /**
     * Back and next state ids of the screen being built; several cases fill them before passing
     * them to the screen constructor.
     */
    private int backTarget;
    private int nextTarget;
    /**
     * Players, board, difficulty and location of the multiplayer game set up in state 41; state 13
     * fills them.
     */
    private int multiPlayers;
    private int multiBoard;
    private int multiDifficulty;
    private int multiLocation;
    /**
     * Players, board, difficulty and location of the quick game set up in state 36; state 12 fills
     * them.
     */
    private int quickPlayers;
    private int quickBoard;
    private int quickDifficulty;
    private int quickLocation;
    /**
     * The theme choice from chooseItem, the first byte saveState writes.
     */
    private int savedTheme;
    /**
     * Eight recently used player names, kept in ascending order by acceptText 48 so pickName can
     * merge them with the sorted profiles. An empty buffer is a free entry, and saveState keeps
     * only the first three characters of each.
     */
    private StringBuffer[] names = new StringBuffer[8];
    /**
     * Time in seconds since the epoch when each name was last used, stored at the same index as
     * its name; acceptText 48 evicts the entry with the largest age when the list is full.
     */
    private int[] nameTimes;
    /**
     * Body text of the screen being built; createScreen and handleCommand empty it first.
     */
    private StringBuffer textBuffer;
    /**
     * Title or short text of the screen being built, emptied at the start of createScreen; several
     * cases also use it as scratch, such as the pickName output in state 45 and the default name
     * in state 54.
     */
    public StringBuffer statusText;
    private StringBuffer temp;

    /**
     * Writes 9 setting bytes, then for each of the 8 recent names three chars and an int time: 9 +
     * 8 × (3 × 2 + 4) = 89 bytes in all. loadState reads the same layout back in the same order.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        // writeByte writes only the low 8 bits of each setting.
        out.writeByte(savedTheme);
        out.writeByte(multiPlayers);
        out.writeByte(multiBoard);
        out.writeByte(multiDifficulty);
        out.writeByte(multiLocation);
        out.writeByte(quickPlayers);
        out.writeByte(quickBoard);
        out.writeByte(quickDifficulty);
        out.writeByte(quickLocation);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 3; j++) {
                // Names shorter than three characters are padded with char 0, which loadState
                // drops; characters past the third are not saved.
                char c = 0;
                StringBuffer name = this.names[i];
                if (j < name.length()) {
                    c = name.charAt(j);
                }
                out.writeShort(c);
            }
            out.writeInt(this.nameTimes[i]);
        }
    }

    /**
     * The read order must match saveState. A zero player count is replaced with 2 for the
     * multiplayer game and 1 for the quick game, so a blank save still gives usable settings.
     */
    public final void loadState(DataInputStream in) {
        this.savedTheme = gs60cpd.readByteSafe(in);
        this.multiPlayers = gs60cpd.readByteSafe(in);
        if (this.multiPlayers == 0) {
            this.multiPlayers = 2;
        }
        this.multiBoard = gs60cpd.readByteSafe(in);
        this.multiDifficulty = gs60cpd.readByteSafe(in);
        this.multiLocation = gs60cpd.readByteSafe(in);
        this.quickPlayers = gs60cpd.readByteSafe(in);
        if (this.quickPlayers == 0) {
            this.quickPlayers = 1;
        }
        this.quickBoard = gs60cpd.readByteSafe(in);
        this.quickDifficulty = gs60cpd.readByteSafe(in);
        this.quickLocation = gs60cpd.readByteSafe(in);
        for (int i = 0; i < 8; i++) {
            // Each name is emptied first, so loading replaces the names rather than appending to
            // them.
            this.names[i].setLength(0);
            for (int j = 0; j < 3; j++) {
                // Zero chars are the padding written by saveState and are skipped, so a saved
                // two-letter name comes back with length 2.
                char c = (char)gs60cpd.readUnsignedShort(in);
                if (c != 0) {
                    this.names[i].append(c);
                }
            }
            this.nameTimes[i] = gs60cpd.readIntSafe(in);
        }
        // With no stream, both difficulties also start at 1.
        if (in == null) {
            this.quickDifficulty = 1;
            this.multiDifficulty = 1;
        }
    }

    // Walks the profile names and the recent names in sorted order and writes the
    // skip-th one not yet taken by an earlier player into buffer.
    private boolean pickName(StringBuffer buffer, int skip, boolean stamp) {
        // The result is built from empty, so on a false return buffer is left empty.
        buffer.setLength(0);
        int slotIdx = 0;
        int nameIdx = 0;
        // Both lists are sorted ascending, so each pass takes the smaller head of the two, as in a
        // merge. Example: profiles AL and ED with recent name BO give the order AL, BO, ED.
        while (true) {
            int slotLen = 0;
            int nameLen = 0;
            // Passing the fourth profile or reaching an empty profile name ends the profile list;
            // the same holds for the eight recent names.
            if (slotIdx < 4) {
                slotLen = this.game.progress.slots[slotIdx].text.length();
            }
            if (nameIdx < 8) {
                nameLen = this.names[nameIdx].length();
            }
            // Both lists are used up, so fewer than skip + 1 free names exist.
            if (slotLen == 0 && nameLen == 0) {
                return false;
            }
            boolean useRecent;
            if (slotLen == 0) {
                useRecent = true;
            } else if (nameLen == 0) {
                useRecent = false;
            } else {
                int cmp = gs60cpd.compareStrings(this.names[nameIdx], this.game.progress.slots[slotIdx].text);
                useRecent = cmp <= 0;
                // A name that is both a profile and a recent name is listed once: the profile copy
                // is stepped over here and the recent copy is used.
                if (cmp == 0) {
                    slotIdx++;
                }
            }
            // Names already taken by players 0 to playerIndex − 1 are passed over without using up
            // skip, so each player sees only names not yet chosen.
            boolean dup = false;
            for (int k = 0; k < this.playerIndex; k++) {
                StringBuffer candidate = useRecent ? this.names[nameIdx] : this.game.progress.slots[slotIdx].text;
                if (gs60cpd.compareStrings(this.game.progress.names[k], candidate) == 0) {
                    dup = true;
                    break;
                }
            }
            if (useRecent) {
                // skip counts down only over free names: skip 0 takes the first free name, skip 2
                // the third.
                if (!dup && --skip < 0) {
                    buffer.append(this.names[nameIdx].toString());
                    // Only recent names carry a time. Stamping it marks the name as just used, so
                    // acceptText evicts it last.
                    if (stamp) {
                        this.nameTimes[nameIdx] = (int)(System.currentTimeMillis() / 1000L);
                    }
                    return true;
                }
                // Taken or not yet the wanted one: move past this recent name.
                nameIdx++;
            } else {
                if (!dup && --skip < 0) {
                    buffer.append(this.game.progress.slots[slotIdx].text.toString());
                    return true;
                }
                slotIdx++;
            }
        }
    }

    /**
     * Removes the selected profile: its table is reset, the later profiles move down one slot and
     * the reset table becomes slot 3, so the remaining profiles keep their order with no gap.
     * selectedSlot must be 0 to 3; with 3 nothing moves.
     */
    private void resetRecords() {
        StatTable removed = this.game.progress.slots[this.game.progress.selectedSlot];
        removed.reset();
        // Each moved profile is loaded from its scratch copy and saved again; progress.data is
        // kept beforehand and put back after each step, so the loop leaves it as it was.
        for (int i = this.game.progress.selectedSlot; i < 3; i++) {
            this.game.progress.slots[i] = this.game.progress.slots[i + 1];
            byte[] savedBytes = this.game.progress.data;
            this.game.progress.loadState(this.game.progress.slots[i].scratch);
            this.game.progress.saveState();
            this.game.progress.data = savedBytes;
        }
        // The same table object is reused as the new empty last slot.
        this.game.progress.slots[3] = removed;
        // Deletes the record store named cpdc3; any exception, such as the store not existing, is
        // ignored.
        try {
            RecordStore.deleteRecordStore("cpdc3");
        } catch (Exception e) {
        }
    }

    /**
     * Each case either returns a new screen or calls setState to another id and returns null; ids
     * not listed, and states 27 and 28, also end with null. Both text buffers are emptied first so
     * every screen starts from blank text.
     */
    protected final Screen createScreen(int id) {
        Screen screen = null;
        this.textBuffer.setLength(0);
        this.statusText.setLength(0);
        switch (id) {
            case 1:
                return new SplashScreen(this.game, this.game.hud, 16777215, 1000L, 2000L, -1, 3, 3, "/s_mobdlx.png", 0);

            case 3:
                return new SplashScreen(this.game, this.game.hud, 0, 1000L, 2000L, -1, 4, 4, null, 65536);

            case 4:
                // Dropping the cached title images makes update load them again on its next call.
                this.game.cachedImageA = null;
                this.game.cachedImageB = null;
                this.setState(id + 1);
                return null;

            case 5:
                screen = new TimedScreen(this.game, this.game.hud, this.game.strings.readString(0, 101), 1000L, 114);
                return screen;

            case 6:
                // The main menu makes the sound menu come back here; its rows lead to states 9,
                // 20, 25, 14 and 34.
                this.soundNextState = 20;
                this.settingsBackState = id;
                this.game.sounds.playMusic("/m_music");
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 1), 34, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 2), null, 9, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 3), null, 20, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 4), null, 25, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 5), null, 14, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 107), null, 34, 0, 0, 4));
                return screen;

            case 9:
                // Resets progress to no profile, no saved data, no upgrade and theme 0 before the
                // game choice, so a game picked here does not inherit an earlier profile. Rows
                // lead to the quick game (40), the profile list (50) and the multiplayer game
                // (41).
                this.game.progress.upgradeLevel = -1;
                this.game.progress.finished = false;
                this.game.progress.selectedSlot = -1;
                this.game.progress.data = null;
                this.game.progress.theme = 0;
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 2), 6, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 8), null, 40, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 9), null, 50, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 10), null, 41, 0, 0, 4));
                return screen;

            case 10:
                // Sound, help and this menu's own targets all point back to state 10, so leaving
                // any of those submenus returns here.
                this.settingsBackState = 10;
                this.soundNextState = 10;
                this.optionsBackState = 10;
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 96), 11, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 91), null, 11, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 3), null, 20, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 6), null, 15, 0, 0, 4));
                // The row to the profile menu (51) is offered only when a profile is selected.
                if (this.game.progress.selectedSlot >= 0) {
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 94), null, 51, 0, 0, 4));
                }
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 1), null, 6, 0, 0, 4));
                return screen;

            case 11:
                this.game.progress.endTurn();
                screen = new TimedScreen(this.game, this.game.hud, this.game.strings.readString(0, 101), 500L, 0);
                return screen;

            case 12:
                // The settings the game ran with are copied back into the quick-game fields, so
                // the next quick game and saveState use them; the summary of state 101 leads here.
                this.quickPlayers = this.game.progress.game.playerCount;
                this.quickBoard = this.game.progress.game.mode;
                this.quickDifficulty = this.game.progress.difficulty;
                this.quickLocation = this.game.progress.location;
                this.setState(11);
                return null;

            case 13:
                // The same copy for the multiplayer fields; the summary of state 102 leads here.
                this.multiPlayers = this.game.progress.game.playerCount;
                this.multiBoard = this.game.progress.game.mode;
                this.multiDifficulty = this.game.progress.difficulty;
                this.multiLocation = this.game.progress.location;
                this.setState(11);
                return null;

            case 14:
                this.optionsBackState = 14;
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 5), 6, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 6), null, 15, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 7), null, 19, 0, 0, 4));
                return screen;

            case 15:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 6), this.optionsBackState, 0, 8);
                // Six help pages plus the rules entry inserted before the fourth page give seven
                // rows, so row n matches helpPage n with the rules at row 3.
                for (int i = 0; i < 6; i++) {
                    if (i == 3) {
                        ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 241), null, 17, 0, 0, 4));
                    }
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, i + 235), null, 16, 11, 0, 4));
                }
                ((MenuList)screen).setInitialSelection(this.helpPage);
                return screen;

            case 16: {
                // the rules entry sits at position 3 of the help menu, so later pages shift down by one
                int page = this.helpPage;
                if (page > 3) {
                    page--;
                }
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 235 + page), this.game.strings.readString(0, 249 + page), 15, 5, 15, -1, 232);
                // Advancing helpPage makes the menu reopen on the next row. Example: helpPage 4
                // shows page 3 (strings 238 and 252) and leaves helpPage at 5; from 6 it wraps to
                // 0.
                this.helpPage = (this.helpPage + 1) % 7;
                return screen;
            }

            case 17:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 241), 15, 0, 8);
                // Seven rules pages; the chosen row sets rulesPage through chooseItem type 12
                // before state 18.
                for (int i = 0; i < 7; i++) {
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 242 + i), null, 18, 12, 0, 4));
                }
                ((MenuList)screen).setInitialSelection(this.rulesPage);
                return screen;

            case 18:
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 242 + this.rulesPage), this.game.strings.readString(0, 255 + this.rulesPage), 17, 5, 17, -1, 232);
                // Advanced so the rules menu reopens on the next page, wrapping from 6 to 0.
                this.rulesPage = (this.rulesPage + 1) % 7;
                return screen;

            case 19:
                // The text is string 118, a fixed literal, then string 119.
                this.game.strings.readStringInto(this.textBuffer, 0, 118);
                this.textBuffer.append("1.3.2");
                this.game.strings.readStringInto(this.textBuffer, 0, 119);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 7), this.textBuffer.toString(), 14, 5, 14, -1, 232);
                return screen;

            case 20:
                this.soundNextState = 20;
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 3), this.settingsBackState, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 97), null, 22, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 99), null, 21, 0, 0, 4));
                return screen;

            case 21:
                // progress.score is zeroed before the message is shown.
                this.game.progress.score = 0;
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 99), this.game.strings.readString(0, 100), 20, -1, 20, 3, 104);
                return screen;

            case 23:
                // State 23 falls through into 22 after sending the sound choice on to the main
                // menu (6); its list has no back target (-1), while state 22 goes back to 20.
                this.soundNextState = 6;
            case 22: {
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 97), id == 23 ? -1 : 20, 1, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 102), null, this.soundNextState, 1, 1, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 103), null, this.soundNextState, 1, 0, 4));
                // soundOn holds the sound on/off choice from chooseItem type 1. Row 0 turns it on
                // and row 1 off, and the cursor starts on the current setting.
                int enabled = this.game.soundOn ? 1 : 0;
                ((MenuList)screen).selectByGroup(enabled);
                ((MenuList)screen).setInitialSelection(1 - enabled);
                return screen;
            }

            case 25:
                // With no profile selected the stats screen would index slot -1, so slot 0 becomes
                // the default.
                if (this.game.progress.selectedSlot < 0) {
                    this.game.progress.selectedSlot = 0;
                }
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 4), 6, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 11), null, 26, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 12), null, 30, 0, 0, 4));
                return screen;

            case 26:
            case 90:
                // An empty slot 0 means no profiles exist, so state 29 shows the no-profiles
                // message instead.
                if (!this.game.progress.slots[0].hasText()) {
                    this.setState(29);
                    return null;
                }
                // Body: string 19 and the profile's difficulty name (string 49 plus stat 14), then
                // stats 8 to 13 each after a label from strings 220 to 225, string 226, then stats
                // 1 to 7 each after a board name (string 127 + i). Stat 0 is left out.
                this.game.strings.readStringInto(this.textBuffer, 0, 19);
                this.textBuffer.append(" ");
                this.game.strings.readStringInto(this.textBuffer, 0, 49 + this.game.progress.slots[this.game.progress.selectedSlot].get(14));
                this.textBuffer.append("\\\\");
                for (int i = 220; i <= 225; i++) {
                    this.game.strings.readStringInto(this.textBuffer, 0, i);
                    this.game.progress.slots[this.game.progress.selectedSlot].appendValue(this.game, this.textBuffer, i - 220 + 8);
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 226);
                for (int i = 0; i < 8; i++) {
                    if (i != 0) {
                        this.textBuffer.append("\\");
                        this.game.strings.readStringInto(this.textBuffer, 0, i + 127);
                        this.textBuffer.append(": ");
                        this.game.progress.slots[this.game.progress.selectedSlot].appendValue(this.game, this.textBuffer, i);
                    }
                }
                // Back and next both return to the profile entry menu (25) or to the profile menu
                // (51), depending on which id opened this screen.
                this.backTarget = id == 26 ? 25 : 51;
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.textBuffer.toString(), this.backTarget, 5, this.backTarget, -1, 232);
                // Previous and next profile navigation exists only from state 26 and only when at
                // least two profiles exist.
                if (id == 26 && this.game.progress.slots[1].hasText()) {
                    ((MessageScreen)screen).setNavigation(27, 28);
                }
                return screen;

            case 27:
                // Stepping back from slot 0 wraps to the highest filled slot, found by scanning
                // down from 3; slot 0 is known to be filled because state 26 checked it.
                if (--this.game.progress.selectedSlot < 0) {
                    this.game.progress.selectedSlot = 3;
                    while (!this.game.progress.slots[this.game.progress.selectedSlot].hasText()) {
                        this.game.progress.selectedSlot--;
                    }
                }
                this.setState(26);
                break;

            case 28:
                // Stepping forward past slot 3 or onto an empty slot wraps to slot 0.
                if (++this.game.progress.selectedSlot >= 4 || !this.game.progress.slots[this.game.progress.selectedSlot].hasText()) {
                    this.game.progress.selectedSlot = 0;
                }
                this.setState(26);
                break;

            case 29:
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 11), this.game.strings.readString(0, 13), 25, 5, 25, -1, 232);
                return screen;

            case 30:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 12), 25, 0, 8);
                // Four difficulty rows (strings 49 to 52); chooseItem type 3 stores the chosen row
                // as selectedRound before state 31.
                for (int i = 49; i <= 52; i++) {
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, i), null, 31, 3, 0, 4));
                }
                return screen;

            case 31:
            case 99: {
                int backId;
                int backKey;
                int nextId;
                int nextKey;
                if (id == 31) {
                    // Board 0 has no table on this screen; state 33 steps selectedItem to 1 and
                    // comes back.
                    if (this.selectedItem == 0) {
                        this.setState(33);
                        return null;
                    }
                    this.game.progress.clearFlags();
                    backId = 30;
                    backKey = 5;
                    nextId = 30;
                    nextKey = -1;
                } else {
                    // From state 99 the table shown is the one for the board and difficulty just
                    // played, and next leads to 97.
                    this.selectedRound = this.game.progress.difficulty;
                    this.selectedItem = this.game.progress.game.mode;
                    backId = 0;
                    backKey = -1;
                    nextId = 97;
                    nextKey = 3;
                }
                int score;
                // Lists up to five ranks and stops at the first zero score, which marks an unused
                // rank.
                for (int rank = 0; rank < 5 && (score = this.game.progress.getRecordScore(this.selectedItem, this.selectedRound, rank)) != 0; rank++) {
                    this.textBuffer.append("   ");
                    this.textBuffer.append(rank + 1);
                    this.textBuffer.append(")  ");
                    if (rank == 0) {
                        this.textBuffer.append(" ");
                    }
                    // Records are stored flat with 5 ranks per difficulty and 4 difficulties per
                    // board, so the index is rank + 5 × (difficulty + 4 × board). Example: board
                    // 2, difficulty 1, rank 0 gives 0 + 5 × (1 + 8) = 45.
                    this.textBuffer.append(this.game.progress.recordName[rank + 5 * (this.selectedRound + 4 * this.selectedItem)].toString());
                    this.textBuffer.append("  ");
                    this.textBuffer.append(score);
                    // A rank flagged in recordNew is tagged with an arrow.
                    if (this.game.progress.recordNew[rank + 5 * (this.selectedRound + 4 * this.selectedItem)]) {
                        this.textBuffer.append(" <--");
                    }
                    this.textBuffer.append("\\");
                }
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 12), this.textBuffer.toString(), backId, backKey, nextId, nextKey, 232);
                if (id == 31) {
                    ((MessageScreen)screen).setNavigation(32, 33);
                }
                return screen;
            }

            case 32:
            case 33:
                do {
                    // Adding 8 before the modulo keeps the step back from 0 non-negative, and
                    // board 0 is skipped, so the value cycles through 1 to 7. Example: from 1,
                    // state 32 gives 0 and then 7.
                    this.selectedItem = (this.selectedItem + 8 + (id == 32 ? -1 : 1)) % 8;
                } while (this.selectedItem == 0);
                this.setState(31);
                return null;

            case 34:
                screen = new MessageScreen(this.game, this.game.hud, null, this.game.strings.readString(0, 95), 6, 5, -1, 3, 224);
                return screen;

            case 36:
                // Quick game: the stored quick settings are loaded into progress, and back from
                // the summary returns to the options list (39).
                this.backState = 39;
                this.game.progress.finished = false;
                this.game.progress.game.playerCount = this.quickPlayers;
                this.game.progress.game.mode = this.quickBoard;
                this.game.progress.difficulty = this.quickDifficulty;
                this.game.progress.location = this.quickLocation;
                this.setState(37);
                return null;

            case 37:
            case 42:
            case 77:
                // States 37, 42 and 77 clear any chosen upgrade unless a game is in progress;
                // state 78 keeps it.
                if (!this.game.progress.finished) {
                    this.game.progress.upgradeLevel = -1;
                }
            case 78:
                this.levelScreen = id;
                // The level screen is shown unless this is state 77 or 78 with a game still in
                // progress, which goes to state 52 first.
                if (id != 77 && id != 78 || !this.game.progress.finished) {
                    switch (id) {
                        case 37:
                            this.nextTarget = 38;
                            // Quick game: back goes to the resume menu (40) when a saved game
                            // exists, else to the play menu (9).
                            this.backTarget = this.canResume ? 40 : 9;
                            break;

                        case 42:
                            this.nextTarget = 43;
                            this.backTarget = 9;
                            break;

                        case 77:
                            this.nextTarget = 76;
                            this.backTarget = 51;
                            break;

                        default:
                            this.nextTarget = 85;
                            this.backTarget = 51;
                            break;
                    }
                    // The body is the location text (string 57 + location); states 79 and 80 step
                    // the location and rebuild this screen through levelScreen.
                    screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 53), this.game.strings.readString(0, 57 + this.game.progress.location), this.backTarget, 5, this.nextTarget, 3, 232);
                    ((MessageScreen)screen).setNavigation(79, 80);
                    return screen;
                }
                this.setState(52);
                return null;

            case 38:
                // Board description from string 127 + mode and string 135 + mode; states 86 and 87
                // step the board and come back here through boardScreen.
                this.boardScreen = id;
                this.game.strings.readStringInto(this.textBuffer, 0, 127 + this.game.progress.game.mode);
                this.textBuffer.append("\\\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 135 + this.game.progress.game.mode);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 61), this.textBuffer.toString(), 37, 5, 39, 3, 232);
                ((MessageScreen)screen).setNavigation(86, 87);
                return screen;

            case 39:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 8), 38, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 19), null, 100, 0, 0, 131076));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 49 + this.game.progress.difficulty), null, 100, 6, 0, 262148));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 21), null, 100, 0, 0, 131076));
                // Board 0 allows one player only: the count is forced to 1, the player row gets
                // the extra flag bit 131072, and the highlight is cleared around it.
                if (this.game.progress.game.mode == 0) {
                    ((MenuList)screen).clearHighlight();
                    this.game.progress.game.playerCount = 1;
                }
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 22 + this.game.progress.game.playerCount - 1), null, 100, 9, 0, 0x40004 | (this.game.progress.game.mode == 0 ? 131072 : 0)));
                if (this.game.progress.game.mode == 0) {
                    ((MenuList)screen).clearHighlight();
                }
                ((MenuList)screen).focused = true;
                return screen;

            case 40:
                // Loads the saved quick game from progress.buffer; progress.finished then tells
                // whether it can be resumed.
                this.game.progress.loadState(this.game.progress.buffer);
                this.canResume = this.game.progress.finished;
                this.game.progress.gameMode = 0;
                this.game.progress.upgradeLevel = -1;
                this.game.progress.selectedSlot = -1;
                this.backState = 40;
                // Nothing to resume: this menu is skipped and a new quick setup starts.
                if (!this.canResume) {
                    this.setState(36);
                    return null;
                }
                // Rows: resume the saved game (100) or start a new one (36).
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 8), 9, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 14), null, 100, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 16), null, 36, 0, 0, 4));
                return screen;

            case 41:
                // Multiplayer: naming restarts with the first player and the stored multiplayer
                // settings are loaded into progress.
                this.game.progress.gameMode = 1;
                this.playerIndex = 0;
                this.game.progress.game.playerCount = this.multiPlayers;
                this.game.progress.difficulty = this.multiDifficulty;
                this.game.progress.location = this.multiLocation;
                this.game.progress.game.mode = this.multiBoard;
                this.setState(42);
                return null;

            case 43:
                this.boardScreen = id;
                this.game.strings.readStringInto(this.textBuffer, 0, 127 + this.game.progress.game.mode);
                this.textBuffer.append("\\\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 135 + this.game.progress.game.mode);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 61), this.textBuffer.toString(), 42, 5, 44, 3, 232);
                ((MessageScreen)screen).setNavigation(86, 87);
                return screen;

            case 44:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 10), 43, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 39), null, 43, 0, 0, 131076));
                this.statusText.append(this.game.progress.game.playerCount);
                ((MenuList)screen).addItem(new MenuItem(this.statusText.toString(), null, 45, 8, 0, 262148));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 19), null, 43, 0, 0, 131076));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 49 + this.game.progress.difficulty), null, 45, 6, 0, 262148));
                ((MenuList)screen).focused = true;
                return screen;

            case 45: {
                int now = (int)(System.currentTimeMillis() / 1000L);
                // fill empty recent-name slots with default player names
                for (int i = 0; i < 4; i++) {
                    if (this.names[i].length() == 0) {
                        this.statusText.setLength(0);
                        this.names[i].setLength(0);
                        this.statusText.append(this.game.strings.readString(0, 42));
                        this.statusText.append(i + 1);
                        this.names[i].append(this.statusText.toString());
                        this.nameTimes[i] = now;
                    }
                }
                // The board chosen so far is kept in multiBoard, and back from the summary returns
                // to name entry.
                this.multiBoard = this.game.progress.game.mode;
                this.backState = 46;
                this.statusText.setLength(0);
                // Title: string 40 followed by the 1-based player number.
                this.game.strings.readStringInto(this.statusText, 0, 40);
                this.statusText.append(this.playerIndex + 1);
                screen = new MenuList(this.game, this.game.hud, this.statusText.toString(), 46, 0, 8);
                // Rows come from pickName in the same order that chooseItem type 4 uses when a row is
                // chosen, so row n maps to skip n.
                for (int skip = 0; this.pickName(this.statusText, skip, false); skip++) {
                    ((MenuList)screen).addItem(new MenuItem(this.statusText.toString(), null, 47, 4, 0, 4));
                }
                // The last row types a new name on the keypad (state 48).
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 43), null, 48, 0, 0, 4));
                return screen;
            }

            case 46:
                // Back steps to the previous player's name choice, or from the first player to the
                // options list (44).
                if (this.playerIndex > 0) {
                    this.playerIndex--;
                    this.setState(45);
                } else {
                    this.setState(44);
                }
                return null;

            case 47:
                this.playerIndex++;
                // Once every player has a name the game starts (100).
                this.setState(this.playerIndex < this.game.progress.game.playerCount ? 45 : 100);
                return null;

            case 48:
                // Cleared before typing so only acceptText 48 for this entry can set it; back
                // returns to the name list (45) and done goes to 49.
                this.duplicateName = false;
                screen = new KeypadScreen(this.game, this.game.hud, this.game.strings.readString(0, 43), "", 45, 5, 49, 3, 3, ";;ABC;DEF;GHI;JKL;MNO;PQRS;TUV;WXYZ;;;", ';', 8);
                return screen;

            case 49:
                // acceptText 48 has already stored the typed text as this player's name. Empty
                // text shows string 48 and returns to typing; a duplicate shows string 71 and
                // returns to the name list; otherwise the next player follows.
                if (this.game.progress.names[this.playerIndex].length() == 0) {
                    screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 43), this.game.strings.readString(0, 48), 0, -1, 48, 3, 232);
                    return screen;
                }
                if (this.duplicateName) {
                    screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 43), this.game.strings.readString(0, 71), 0, -1, 45, 3, 232);
                    return screen;
                }
                this.setState(47);
                return null;

            case 50: {
                this.temp.setLength(0);
                // The profile list starts with no profile selected and difficulty reset to 1.
                this.game.progress.selectedSlot = -1;
                this.game.progress.difficulty = 1;
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 62), 9, 0, 8);
                int count = 0;
                // One row per filled profile with its name and money (stat 8); chooseItem type 2
                // sets selectedSlot from the chosen row.
                for (int i = 0; i < 4; i++) {
                    if (this.game.progress.slots[i].hasText()) {
                        count++;
                        this.statusText.setLength(0);
                        this.statusText.append(this.game.progress.slots[i].text.toString());
                        this.statusText.append(": ");
                        gs60cpd.appendMoney(this.statusText, this.game.progress.slots[i].get(8));
                        ((MenuList)screen).addItem(new MenuItem(this.statusText.toString(), null, 51, 2, 0, 4));
                    }
                }
                // The new-profile row (54) is offered only while a slot is free.
                if (count < 4) {
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 63), null, 54, 0, 0, 4));
                }
                return screen;
            }

            case 51:
                // acceptText 54 may have moved profiles between slots, so after a creation each
                // filled profile is loaded from its scratch copy and saved again.
                if (this.creatingProfile) {
                    for (int i = 0; i < 4; i++) {
                        if (this.game.progress.slots[i].hasText()) {
                            this.game.progress.loadState(this.game.progress.slots[i].scratch);
                            this.game.progress.saveState();
                        }
                    }
                }
                this.creatingProfile = false;
                // Opening a profile restarts the trophy view at 0, loads its saved state, takes
                // its difficulty from stat 14 and sets two players.
                this.game.trophyIndex = 0;
                this.game.progress.loadState(this.game.progress.slots[this.game.progress.selectedSlot].scratch);
                this.game.progress.difficulty = this.game.progress.slots[this.game.progress.selectedSlot].get(14);
                this.game.progress.game.playerCount = 2;
                this.statusText.append(this.game.progress.slots[this.game.progress.selectedSlot].text.toString());
                this.statusText.append(": ");
                gs60cpd.appendMoney(this.statusText, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                screen = new MenuList(this.game, this.game.hud, this.statusText.toString(), 50, 0, 8);
                // A game in progress gets a resume row (100); otherwise a profile with less than
                // 15 money gets the buy row (68), which returns here.
                if (this.game.progress.finished) {
                    this.backState = id;
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 14), null, 100, 0, 0, 4));
                } else if (this.game.progress.slots[this.game.progress.selectedSlot].get(8) < 15) {
                    this.buyReturnState = id;
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 83), null, 68, 0, 0, 4));
                }
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 66), null, 77, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 67), null, 78, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 68), null, 90, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 69), null, 61, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 70), null, 64, 0, 0, 4));
                return screen;

            case 52:
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                // Back returns to the profile menu (51); next goes to 53, which charges for the
                // game and clears progress.finished.
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.game.strings.readString(0, 17), 51, 5, 53, 3, 232);
                return screen;

            case 53:
                // Stat 10 goes up by one; with an upgrade chosen stat 12 goes up too, otherwise
                // the stake of selectedItem is taken from money (stat 8).
                this.game.progress.slots[this.game.progress.selectedSlot].add(10, 1);
                if (this.game.progress.upgradeLevel >= 0) {
                    this.game.progress.slots[this.game.progress.selectedSlot].add(12, 1);
                } else {
                    this.game.progress.slots[this.game.progress.selectedSlot].add(8, -this.game.progress.stakes[this.game.progress.selectedItem]);
                }
                // progress.finished is cleared and saved before returning to levelScreen, so that
                // screen no longer redirects to state 52.
                this.game.progress.finished = false;
                this.game.progress.saveState();
                this.setState(this.levelScreen);
                return null;

            case 54:
                this.creatingProfile = true;
                // Finds the first slot whose name is not the default name with number i + 1.
                // statusText then holds that name, or the version numbered 4 if all four match.
                // acceptText 54 creates the profile under that name.
                for (int i = 0; i < 4; i++) {
                    this.statusText.setLength(0);
                    this.statusText.append(this.game.strings.readString(0, 64));
                    this.statusText.append(i + 1);
                    if (gs60cpd.compareStrings(this.game.progress.slots[i].text, this.statusText) != 0) {
                        break;
                    }
                }
                // The default name is submitted at once, and state 55 judges the outcome from
                // progress.selectedSlot.
                this.acceptText(54, this.statusText);
                this.statusText.setLength(0);
                this.setState(55);
                return null;

            case 55:
                // Result codes left by acceptText 54.
                if (this.game.progress.selectedSlot == -2) {
                    screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 43), this.game.strings.readString(0, 48), 0, -1, 54, 3, 232);
                    return screen;
                }
                if (this.game.progress.selectedSlot == -3) {
                    screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 43), this.game.strings.readString(0, 71), 0, -1, 50, 3, 232);
                    return screen;
                }
                // Success: selectedSlot holds the new profile's slot, and its difficulty is chosen
                // next.
                this.setState(57);
                return null;

            case 56:
                // The selected profile's name is copied into temp, the profile is removed, and
                // state 54 then creates a new default profile.
                this.temp.setLength(0);
                this.temp.append(this.game.progress.slots[this.game.progress.selectedSlot].text.toString());
                this.resetRecords();
                this.setState(54);
                return null;

            case 57:
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 65), 50, 0, 8);
                // Four difficulty rows with the current one preselected; chooseItem type 13 stores
                // the choice in progress and in stat 14 of the profile.
                for (int i = 0; i < 4; i++) {
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, i + 49), null, 64, 13, 0, 4));
                }
                ((MenuList)screen).setInitialSelection(this.game.progress.difficulty);
                return screen;

            case 61: {
                // Nine trophies in three groups of three, one per location: the group picks string
                // 54 + group, the same strings the summaries use for the location, and prizeCounts
                // picks the board name.
                int group = this.game.trophyIndex / 3;
                this.game.strings.readStringInto(this.textBuffer, 0, group + 54);
                this.textBuffer.append("\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 127 + this.game.progress.prizeCounts[this.game.trophyIndex]);
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.textBuffer.toString(), 51, 5, 51, -1, 33000);
                ((MessageScreen)screen).setNavigation(62, 63);
                return screen;
            }

            case 62:
                // Adding 9 − 1 steps back with wrap: from 0 it gives 8.
                this.game.trophyIndex = (this.game.trophyIndex + 9 - 1) % 9;
                this.setState(61);
                return null;

            case 63:
                this.game.trophyIndex = (this.game.trophyIndex + 1) % 9;
                this.setState(61);
                return null;

            case 64:
                // During creation this short list is titled by string 70, goes back to the
                // difficulty list (57), and its first row finishes at the profile menu (51).
                if (this.creatingProfile) {
                    screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, 70), 57, 0, 8);
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 120), null, 51, 0, 0, 4));
                } else {
                    this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                    screen = new MenuList(this.game, this.game.hud, this.statusText.toString(), 51, 0, 8);
                }
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 88), null, 67, 0, 0, 4));
                if (!this.creatingProfile) {
                    // The buy row added here returns to this menu.
                    this.buyReturnState = id;
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 83), null, 68, 0, 0, 4));
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 72), null, 65, 0, 0, 4));
                    // The last row enters a code on the keypad (state 70); stat 15 greys it out below.
                    ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 73), null, 70, 0, 0, 4));
                }
                // A nonzero stat 15 clears the menu highlight; acceptText 70 sets it.
                if (this.game.progress.slots[this.game.progress.selectedSlot].get(15) != 0) {
                    ((MenuList)screen).clearHighlight();
                }
                return screen;

            case 65:
                // Confirmation step: next (66) removes the profile.
                screen = new MessageScreen(this.game, this.game.hud, this.game.progress.slots[this.game.progress.selectedSlot].text.toString(), this.game.strings.readString(0, 76), 64, 5, 66, 3, 232);
                return screen;

            case 66:
                // The name is read into the message before resetRecords removes the profile, so
                // the message still shows it; both targets return to the profile list.
                screen = new MessageScreen(this.game, this.game.hud, this.game.progress.slots[this.game.progress.selectedSlot].text.toString(), this.game.strings.readString(0, 77), 50, -1, 50, 3, 232);
                this.resetRecords();
                return screen;

            case 67:
                // Shows the profile's money between strings 89 and 90.
                this.game.strings.readStringInto(this.textBuffer, 0, 89);
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                this.game.strings.readStringInto(this.textBuffer, 0, 90);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 88), this.textBuffer.toString(), 64, 5, 64, -1, 232);
                return screen;

            case 68:
                this.game.strings.readStringInto(this.textBuffer, 0, 84);
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                this.game.strings.readStringInto(this.textBuffer, 0, 85);
                // Offers a fixed 1000; state 69 sets money to that amount rather than adding it.
                gs60cpd.appendMoney(this.textBuffer, 1000);
                this.game.strings.readStringInto(this.textBuffer, 0, 86);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 83), this.textBuffer.toString(), this.buyReturnState, 5, 69, 3, 232);
                return screen;

            case 69:
                this.game.progress.slots[this.game.progress.selectedSlot].set(8, 1000);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 83), this.game.strings.readString(0, 87), this.buyReturnState, -1, this.buyReturnState, 3, 232);
                return screen;

            case 70:
                // Code entry on a digit and letter keypad; back returns to 64 and done goes to 71
                // after acceptText 70 has set codeAccepted.
                screen = new KeypadScreen(this.game, this.game.hud, this.game.strings.readString(0, 73), "", 64, 5, 71, 3, 10, "0;1;abc2;def3;ghi4;jkl5;mno6;pqrs7;tuv8;wxyz9;;;", ';', 200);
                return screen;

            case 71:
                // An accepted code shows string 75 in state 72; otherwise string 74 is shown and
                // typing starts again.
                if (this.codeAccepted) {
                    this.setState(72);
                    return null;
                }
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 73), this.game.strings.readString(0, 74), 70, -1, 70, 3, 232);
                return screen;

            case 72:
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 73), this.game.strings.readString(0, 75), 64, -1, 64, 3, 232);
                return screen;

            case 73:
                // Game mode 2 does not use board 0, so it moves to board 1; states 86 and 87 also
                // skip 0 while a profile is selected.
                this.game.progress.gameMode = 2;
                if (this.game.progress.game.mode == 0) {
                    this.game.progress.game.mode = 1;
                }
                this.boardScreen = id;
                this.game.strings.readStringInto(this.textBuffer, 0, 127 + this.game.progress.game.mode);
                this.textBuffer.append("\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 135 + this.game.progress.game.mode);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 61), this.textBuffer.toString(), 77, 5, 74, 3, 33000);
                ((MessageScreen)screen).setNavigation(86, 87);
                return screen;

            case 74:
                // Back from the summary returns to this item choice.
                this.backState = id;
                // Keeps selectedItem within the six items of the current level; location × 18 / 3
                // is location × 6. Example: level 2 allows items 12 to 17.
                if (this.game.progress.selectedItem < this.game.progress.location * 18 / 3 || this.game.progress.selectedItem >= (this.game.progress.location + 1) * 18 / 3) {
                    this.game.progress.selectedItem = this.game.progress.location * 18 / 3;
                }
                // The item text is string 193 + selectedItem; states 88 and 89 step through the
                // level's six items.
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 60), this.game.strings.readString(0, 193 + this.game.progress.selectedItem), 73, 5, 75, 3, 232);
                ((MessageScreen)screen).setNavigation(88, 89);
                return screen;

            case 75: {
                // Enough money starts the game; otherwise a message shows the current money and
                // the price and returns here.
                int price = this.game.progress.stakes[this.game.progress.selectedItem];
                if (this.game.progress.slots[this.game.progress.selectedSlot].get(8) >= price) {
                    this.setState(100);
                    return null;
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 78);
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                this.game.strings.readStringInto(this.textBuffer, 0, 79);
                gs60cpd.appendMoney(this.textBuffer, price);
                this.game.strings.readStringInto(this.textBuffer, 0, 81);
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.textBuffer.toString(), 74, 5, 74, -1, 232);
                return screen;
            }

            case 76:
            case 85: {
                int okState;
                int backId;
                int price;
                // Entry requires at least the price of the first item of the level's block:
                // stakes[6 × level] or prizeAmounts[3 × level].
                if (id == 76) {
                    okState = 73;
                    backId = 77;
                    price = this.game.progress.stakes[6 * this.game.progress.location];
                } else {
                    backId = 78;
                    okState = 81;
                    price = this.game.progress.prizeAmounts[3 * this.game.progress.location];
                }
                if (this.game.progress.slots[this.game.progress.selectedSlot].get(8) >= price) {
                    this.setState(okState);
                    return null;
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 78);
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                this.game.strings.readStringInto(this.textBuffer, 0, 79);
                gs60cpd.appendMoney(this.textBuffer, price);
                this.game.strings.readStringInto(this.textBuffer, 0, 82);
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.textBuffer.toString(), backId, 5, backId, -1, 232);
                return screen;
            }

            case 79:
                // Adding 3 − 1 keeps the step back non-negative: location 0 goes to 2.
                this.game.progress.location = (this.game.progress.location + 3 - 1) % 3;
                this.setState(this.levelScreen);
                return null;

            case 80:
                this.game.progress.location = (this.game.progress.location + 1) % 3;
                this.setState(this.levelScreen);
                return null;

            case 81:
                this.game.progress.gameMode = 3;
                this.backState = id;
                // Keeps upgradeLevel within the three upgrades of the current level; location × 9 /
                // 3 is location × 3. Example: level 1 allows upgrades 3 to 5.
                if (this.game.progress.upgradeLevel < this.game.progress.location * 9 / 3 || this.game.progress.upgradeLevel >= (this.game.progress.location + 1) * 9 / 3) {
                    this.game.progress.upgradeLevel = this.game.progress.location * 9 / 3;
                }
                // Each upgrade fixes its board through prizeCounts, so no board is chosen on this
                // path.
                this.game.progress.game.mode = this.game.progress.prizeCounts[this.game.progress.upgradeLevel];
                // The text is string 211 + upgradeLevel; states 82 and 83 cycle the three upgrades
                // of the level.
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 67), this.game.strings.readString(0, 211 + this.game.progress.upgradeLevel), 78, 5, 84, 3, 232);
                ((MessageScreen)screen).setNavigation(82, 83);
                return screen;

            case 82:
                // Block start location × 3 plus the step inside the block; since blocks begin at
                // multiples of 3, upgradeLevel mod 3 is the place in the block. Example: location
                // 1, upgradeLevel 3, step back gives 3 + (3 + 2) % 3 = 5.
                this.game.progress.upgradeLevel = this.game.progress.location * 9 / 3 + (this.game.progress.upgradeLevel + 3 - 1) % 3;
                this.setState(81);
                return null;

            case 83:
                this.game.progress.upgradeLevel = this.game.progress.location * 9 / 3 + (this.game.progress.upgradeLevel + 1) % 3;
                this.setState(81);
                return null;

            case 84: {
                // Money must cover the upgrade's prizeAmounts entry before the game starts;
                // otherwise the shortfall message returns to 81.
                int cost = this.game.progress.prizeAmounts[this.game.progress.upgradeLevel];
                if (this.game.progress.slots[this.game.progress.selectedSlot].get(8) >= cost) {
                    this.setState(100);
                    return null;
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 78);
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.slots[this.game.progress.selectedSlot].get(8));
                this.game.strings.readStringInto(this.textBuffer, 0, 79);
                gs60cpd.appendMoney(this.textBuffer, cost);
                this.game.strings.readStringInto(this.textBuffer, 0, 80);
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.textBuffer.toString(), 81, 5, 81, -1, 232);
                return screen;
            }

            case 86:
                do {
                    // Boards cycle through 0 to 7, and board 0 is skipped while a profile is
                    // selected. Example: stepping back from 1 with a profile gives 0 and then 7.
                    this.game.progress.game.mode = (this.game.progress.game.mode + 8 - 1) % 8;
                } while (this.game.progress.game.mode == 0 && this.game.progress.selectedSlot >= 0);
                this.setState(this.boardScreen);
                return null;

            case 87:
                do {
                    this.game.progress.game.mode = (this.game.progress.game.mode + 1) % 8;
                } while (this.game.progress.game.mode == 0 && this.game.progress.selectedSlot >= 0);
                this.setState(this.boardScreen);
                return null;

            case 88:
                // Same pattern as state 82 over blocks of six. Example: location 2, item 12, step
                // back gives 12 + (12 + 5) % 6 = 17.
                this.game.progress.selectedItem = this.game.progress.location * 18 / 3 + (this.game.progress.selectedItem + 6 - 1) % 6;
                this.setState(74);
                return null;

            case 89:
                this.game.progress.selectedItem = this.game.progress.location * 18 / 3 + (this.game.progress.selectedItem + 1) % 6;
                this.setState(74);
                return null;

            case 95:
            case 96:
                // Scores are updated before the end-of-game menu; its first row leads to 100 and
                // is labelled string 93 for one player, 92 otherwise.
                this.game.progress.updateScore();
                screen = new MenuList(this.game, this.game.hud, this.game.strings.readString(0, id == 95 ? 8 : 10), 0, 0, 8);
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, this.game.progress.game.playerCount == 1 ? 93 : 92), null, 100, 0, 0, 4));
                ((MenuList)screen).addItem(new MenuItem(this.game.strings.readString(0, 1), null, 6, 0, 0, 4));
                return screen;

            case 97:
                // Only game mode 3 shows the progress message; other modes return straight to the
                // profile menu.
                this.game.progress.clearFlags();
                if (this.game.progress.gameMode != 3) {
                    this.setState(51);
                    return null;
                }
                this.statusText.append((Object)this.game.progress.slots[this.game.progress.selectedSlot].text);
                // After the message, next goes to 105 while an upgrade is set, else to 51.
                screen = new MessageScreen(this.game, this.game.hud, this.statusText.toString(), this.game.progress.statusText.toString(), 0, -1, this.game.progress.upgradeLevel >= 0 ? 105 : 51, 3, 232);
                return screen;

            case 98: {
                // Index of the human player, whose ranks entry is negative: player 0 when ranks[0] is.
                int human = this.game.progress.ranks[0] < 0 ? 0 : 1;
                // The human player's turns count is the score that is compared and recorded.
                int score = this.game.progress.game.turns[human];
                // current is the profile's stored best for this board, kept at the stat index
                // equal to the board; 0 means none yet, so any score replaces it.
                int current = this.game.progress.slots[this.game.progress.selectedSlot].get(this.game.progress.game.mode);
                // board 4 keeps the highest score, every other board the lowest
                if (this.game.progress.game.chosen == human && ((this.game.progress.game.mode == 4 ? score : 134217727 - score)
                        > (this.game.progress.game.mode == 4 ? current : 134217727 - current) || current == 0)) {
                    // For boards other than 4, both values are subtracted from 134217727 so that
                    // one greater-than test serves both orders. Example: score 40 against a best
                    // of 55 gives 134217687 > 134217672, so 40 is stored. Only the player whose
                    // index equals game.chosen updates the profile.
                    this.game.progress.slots[this.game.progress.selectedSlot].set(this.game.progress.game.mode, score);
                }
                // Only a qualifying result for the player whose index equals game.chosen enters the
                // record table and shows it in state 99. Otherwise the flow goes straight to state
                // 97.
                if (this.game.progress.game.chosen == human && this.game.progress.canQualify(score, this.game.progress.game.mode, this.game.progress.difficulty)) {
                    this.game.progress.insertRecord(score, this.game.progress.names[human], this.game.progress.scores[human], this.game.progress.game.mode, this.game.progress.difficulty);
                    this.game.progress.updateScore();
                    this.setState(99);
                } else {
                    this.game.progress.updateScore();
                    this.setState(97);
                }
                return null;
            }

            case 100:
                // A quick game that is not being resumed reseeds the random generator; a resumed
                // one does not.
                if (this.game.progress.gameMode == 0 && !this.game.progress.finished) {
                    this.game.progress.seedRandom();
                }
                // resetLevel gets true only in game mode 3; the summary screen is then chosen by
                // game mode.
                this.game.progress.resetLevel(this.game.progress.gameMode == 3);
                switch (this.game.progress.gameMode) {
                    case 0:
                        this.setState(101);
                        return null;

                    case 1:
                        this.setState(102);
                        return null;

                    case 2:
                        this.setState(103);
                        return null;

                    case 3:
                        // An upgrade game already in progress skips the prize screen (104) and
                        // goes straight to 105.
                        this.setState(this.game.progress.finished ? 105 : 104);
                        return null;

                    default:
                        return null;
                }

            case 101:
                // Body: title, then string 22 for one player or string 25 with the item name (175
                // + selectedItem) for more, then board, location and difficulty each after its
                // label string. Next goes to 12, which saves the quick settings.
                this.game.strings.readStringInto(this.textBuffer, 0, 8);
                this.textBuffer.append("\\\\");
                if (this.game.progress.game.playerCount > 1) {
                    this.game.strings.readStringInto(this.textBuffer, 0, 25);
                    this.game.strings.readStringInto(this.textBuffer, 0, 175 + this.game.progress.selectedItem);
                } else {
                    this.game.strings.readStringInto(this.textBuffer, 0, 22);
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 27);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.game.mode + 127);
                this.game.strings.readStringInto(this.textBuffer, 0, 28);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.location + 54);
                this.game.strings.readStringInto(this.textBuffer, 0, 29);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.difficulty + 49);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 45), this.textBuffer.toString(), this.backState, 5, 12, 3, 33000);
                return screen;

            case 102:
                this.game.strings.readStringInto(this.textBuffer, 0, 10);
                this.textBuffer.append("\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 24);
                // Names are joined with commas, spaces and backslash separators. Example: four
                // players A to D give A, B,\C, D; three give A, B,\C; two give A\B.
                for (int k = 0; k < this.game.progress.game.playerCount; k++) {
                    this.textBuffer.append(this.game.progress.names[k].toString());
                    if (k < this.game.progress.game.playerCount - 1) {
                        if (this.game.progress.game.playerCount > 2) {
                            this.textBuffer.append(",");
                        }
                        if ((k == 0 && this.game.progress.game.playerCount > 2) || (k == 2 && this.game.progress.game.playerCount > 3)) {
                            this.textBuffer.append(" ");
                        } else {
                            this.textBuffer.append("\\");
                        }
                    }
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 27);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.game.mode + 127);
                this.game.strings.readStringInto(this.textBuffer, 0, 28);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.location + 54);
                this.game.strings.readStringInto(this.textBuffer, 0, 29);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.difficulty + 49);
                // Next goes to 13, which saves the multiplayer settings.
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 45), this.textBuffer.toString(), this.backState, 5, 13, 3, 33000);
                return screen;

            case 103: {
                this.game.strings.readStringInto(this.textBuffer, 0, 66);
                this.textBuffer.append("\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 24);
                for (int m = 0; m < 2; m++) {
                    this.textBuffer.append(this.game.progress.names[m].toString());
                    this.textBuffer.append("\\");
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 26);
                // The ranks entry of player 0, or of player 1 when player 0's is negative, used as
                // an index into stakes.
                int stakeIndex = this.game.progress.ranks[0] < 0 ? this.game.progress.ranks[1] : this.game.progress.ranks[0];
                gs60cpd.appendMoney(this.textBuffer, this.game.progress.stakes[stakeIndex]);
                this.game.strings.readStringInto(this.textBuffer, 0, 27);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.game.mode + 127);
                this.game.strings.readStringInto(this.textBuffer, 0, 28);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.location + 54);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 45), this.textBuffer.toString(), this.backState, 5, 11, 3, 33000);
                return screen;
            }

            case 104: {
                this.game.strings.readStringInto(this.textBuffer, 0, 67);
                this.game.strings.readStringInto(this.textBuffer, 0, 27);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.game.mode + 127);
                this.game.strings.readStringInto(this.textBuffer, 0, 28);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.location + 54);
                this.game.strings.readStringInto(this.textBuffer, 0, 30);
                // The prize and 6 and 2 times it are listed. Example: prize 100 shows 100, 600 and
                // 200.
                int prize = this.game.progress.prizeAmounts[this.game.progress.upgradeLevel];
                gs60cpd.appendMoney(this.textBuffer, prize);
                this.game.strings.readStringInto(this.textBuffer, 0, 31);
                gs60cpd.appendMoney(this.textBuffer, prize * 6);
                this.game.strings.readStringInto(this.textBuffer, 0, 32);
                gs60cpd.appendMoney(this.textBuffer, prize << 1);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 45), this.textBuffer.toString(), this.backState, 5, 105, 3, 33000);
                return screen;
            }

            case 105: {
                this.game.strings.readStringInto(this.textBuffer, 0, 67);
                this.game.strings.readStringInto(this.textBuffer, 0, 33);
                // Counts are shown 1-based: rounds + 1, and the round number is one more than the
                // wins so far.
                this.textBuffer.append(1 + this.game.progress.rounds);
                this.game.strings.readStringInto(this.textBuffer, 0, 37);
                this.game.strings.readStringInto(this.textBuffer, 0, 34);
                int round = 1 + this.game.progress.winsA + this.game.progress.winsB;
                this.textBuffer.append(round);
                this.game.strings.readStringInto(this.textBuffer, 0, 37);
                this.textBuffer.append("\\\\");
                this.game.strings.readStringInto(this.textBuffer, 0, 24);
                for (int p = 0; p < 2; p++) {
                    this.textBuffer.append(this.game.progress.names[p].toString());
                    // Win counts appear from the second round on. The player whose ranks entry is
                    // negative shows winsA and the other winsB, followed by string 35 when the
                    // count is exactly 1 and string 36 otherwise.
                    if (round > 1) {
                        this.textBuffer.append(": ");
                        int wins = this.game.progress.ranks[p] < 0 ? this.game.progress.winsA : this.game.progress.winsB;
                        this.textBuffer.append(wins);
                        this.game.strings.readStringInto(this.textBuffer, 0, 35 + (wins != 1 ? 1 : 0));
                    }
                    this.textBuffer.append("\\");
                }
                this.game.strings.readStringInto(this.textBuffer, 0, 27);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.game.mode + 127);
                this.game.strings.readStringInto(this.textBuffer, 0, 28);
                this.game.strings.readStringInto(this.textBuffer, 0, this.game.progress.location + 54);
                screen = new MessageScreen(this.game, this.game.hud, this.game.strings.readString(0, 45), this.textBuffer.toString(), this.backState, 5, 11, 3, 33000);
                return screen;
            }

            case 114:
                // State 114 only redirects to the sound prompt (23).
                this.setState(23);
                return null;

            case 163:
                screen = new TimedScreen(this.game, this.game.hud, this.game.strings.readString(0, 295), 500L, -1);
                return screen;

            default:
                break;
        }
        return null;
    }

    /**
     * Applies a chosen menu row: type selects what the row sets, value is the row's value and flag
     * its on or off. Unknown types do nothing. Type 13 writes stat 14 of the selected profile, so
     * selectedSlot must then be 0 to 3.
     */
    public final void chooseItem(int value, int type, int flag) {
        switch (type) {
            case 1:
                // One choice drives both music and sound effects.
                this.game.soundOn = flag != 0;
                this.game.sounds.setMusicEnabled(this.game.soundOn);
                this.game.sounds.setSoundEnabled(this.game.soundOn);
                break;

            case 2:
                this.game.progress.selectedSlot = value;
                break;

            case 3:
                this.selectedRound = value;
                break;

            case 4:
                // Uses the same pickName walk as state 45, so the chosen row's value selects the
                // same name; stamping refreshes that name's time.
                this.pickName(this.game.progress.names[this.playerIndex], value, true);
                break;

            case 10:
                // The theme is kept in savedTheme as well as in progress so saveState stores it.
                this.savedTheme = value;
                this.game.progress.theme = value;
                break;

            case 11:
                this.helpPage = value;
                break;

            case 12:
                this.rulesPage = value;
                break;

            case 13:
                this.game.progress.difficulty = value;
                this.game.progress.slots[this.game.progress.selectedSlot].set(14, value);
                break;

            default:
                break;
        }
    }

    /**
     * Changes a setting in place when a row is scrolled and rewrites the row text. A delta of 0
     * does nothing, and actions other than 6, 8 and 9 are ignored.
     */
    public final void adjustItem(MenuItem item, int action, int delta) {
        if (delta == 0) {
            return;
        }
        switch (action) {
            case 6:
                // Difficulty wraps in 0 to 3; adding 4 keeps a step of −1 non-negative. Example: 0
                // − 1 + 4 = 3, and 3 % 4 = 3.
                this.game.progress.difficulty = (this.game.progress.difficulty + delta + 4) % 4;
                item.setText(this.game.strings.readString(0, 49 + this.game.progress.difficulty), null);
                break;

            case 8:
                // Player count wraps in 2 to 4: 4 + 1 becomes 2 and 2 − 1 becomes 4. Each bound is
                // checked once, so a step past the range lands on the opposite end.
                this.game.progress.game.playerCount += delta;
                if (this.game.progress.game.playerCount > 4) {
                    this.game.progress.game.playerCount = 2;
                }
                if (this.game.progress.game.playerCount < 2) {
                    this.game.progress.game.playerCount = 4;
                }
                this.statusText.setLength(0);
                this.statusText.append(this.game.progress.game.playerCount);
                item.setText(this.statusText.toString(), null);
                break;

            case 9:
                // The same wrap in 1 to 2; the row text is string 22 or 23.
                this.game.progress.game.playerCount += delta;
                if (this.game.progress.game.playerCount > 2) {
                    this.game.progress.game.playerCount = 1;
                }
                if (this.game.progress.game.playerCount < 1) {
                    this.game.progress.game.playerCount = 2;
                }
                item.setText(this.game.strings.readString(0, 22 + this.game.progress.game.playerCount - 1), null);
                break;

            default:
                break;
        }
    }

    /**
     * Takes text typed on a keypad screen, keyed by the state that asked for it (48, 54 or 70);
     * other ids are ignored.
     */
    public final void acceptText(int id, StringBuffer buffer) {
        switch (id) {
            case 48: {
                // The text becomes the current player's name before any check, so state 49 can
                // test it; an empty name stops here.
                this.game.progress.names[this.playerIndex].setLength(0);
                this.game.progress.names[this.playerIndex].append(buffer.toString());
                if (buffer.length() == 0) {
                    return;
                }
                // A match with an earlier player sets duplicateName and leaves the recent list
                // unchanged.
                for (int i = 0; i < this.playerIndex; i++) {
                    if (gs60cpd.compareStrings(buffer, this.game.progress.names[i]) == 0) {
                        this.duplicateName = true;
                        return;
                    }
                }
                // Profile names are not added to the recent list, since pickName already offers
                // them.
                for (int j = 0; j < 4; j++) {
                    if (gs60cpd.compareStrings(this.game.progress.slots[j].text, buffer) == 0) {
                        return;
                    }
                }
                // A name already in the list only gets its time refreshed.
                for (int k = 0; k < 8; k++) {
                    if (gs60cpd.compareStrings(this.names[k], buffer) == 0) {
                        this.nameTimes[k] = (int)(System.currentTimeMillis() / 1000L);
                        return;
                    }
                }
                int now = (int)(System.currentTimeMillis() / 1000L);
                // list is full: drop the least recently used name
                if (this.names[7].length() != 0) {
                    int maxAge = 0;
                    int target = 0;
                    for (int i = 0; i < 8; i++) {
                        int age = now - this.nameTimes[i];
                        if (age > maxAge) {
                            maxAge = age;
                            target = i;
                        }
                    }
                    this.names[target].setLength(0);
                }
                // The new name goes into the first empty entry, which after an eviction is the one
                // just cleared.
                for (int i = 0; i < 8; i++) {
                    if (this.names[i].length() == 0) {
                        this.names[i].append(buffer.toString());
                        this.nameTimes[i] = now;
                        break;
                    }
                }
                // Bubble sort into ascending order, moving each time with its name so the two
                // arrays stay paired; pickName relies on this order. Pairs whose second entry is
                // empty are never swapped.
                boolean swapped = true;
                // This local buffer shadows the field of the same name.
                StringBuffer temp = new StringBuffer(3);
                while (swapped) {
                    swapped = false;
                    for (int i = 0; i < 7; i++) {
                        if ((this.names[i + 1].length() != 0) && (gs60cpd.compareStrings(this.names[i], this.names[i + 1]) > 0)) {
                            swapped = true;
                            int tmp = this.nameTimes[i];
                            this.nameTimes[i] = this.nameTimes[i + 1];
                            this.nameTimes[i + 1] = tmp;
                            temp.setLength(0);
                            temp.append(this.names[i].toString());
                            this.names[i].setLength(0);
                            this.names[i].append(this.names[i + 1].toString());
                            this.names[i + 1].setLength(0);
                            this.names[i + 1].append(temp.toString());
                        }
                    }
                }
                break;
            }

            case 54: {
                // Outcome codes for state 55: −2 for an empty name, −3 for a name already used by
                // a profile, else the new slot.
                if (buffer.length() == 0) {
                    this.game.progress.selectedSlot = -2;
                    return;
                }
                for (int i = 0; i < 4; i++) {
                    if (gs60cpd.compareStrings(this.game.progress.slots[i].text, buffer) == 0) {
                        this.game.progress.selectedSlot = -3;
                        return;
                    }
                }
                // shift profiles that sort after the new name up by one
                int i = 3;
                while (i >= 0) {
                    if (this.game.progress.slots[i].hasText()) {
                        if (gs60cpd.compareStrings(this.game.progress.slots[i].text, buffer) <= 0) {
                            break;
                        }
                        StatTable t = this.game.progress.slots[i];
                        this.game.progress.slots[i] = this.game.progress.slots[i + 1];
                        this.game.progress.slots[i + 1] = t;
                    }
                    i--;
                }
                // i is the last slot that stopped the walk, so i + 1 is the free position; the
                // table there is reset and given the name.
                i++;
                this.game.progress.slots[i].reset();
                this.game.progress.slots[i].text.setLength(0);
                this.game.progress.slots[i].text.append(buffer.toString());
                this.game.progress.selectedSlot = i;
                break;
            }

            case 70:
                // Cleared first so any mismatch leaves the code rejected.
                this.codeAccepted = false;
                // The text must equal the fixed string exactly: the same length, then every
                // character.
                if (buffer.length() != "gs60darts".length()) {
                    return;
                }
                for (int i = 0; i < buffer.length(); i++) {
                    if (buffer.charAt(i) != "gs60darts".charAt(i)) {
                        return;
                    }
                }
                this.codeAccepted = true;
                // A match adds 500 to money (stat 8), sets stat 15 to 1 and saves.
                this.game.progress.slots[this.game.progress.selectedSlot].add(8, 500);
                this.game.progress.slots[this.game.progress.selectedSlot].set(15, 1);
                this.game.progress.saveState();
                break;

            default:
                break;
        }
    }

    /**
     * Runs a numbered command: 1 creates the game state and loads the save and text tables, 5
     * loads sounds, fonts and images, and 11 switches to the game screen.
     */
    public final void handleCommand(int command) {
        this.textBuffer.setLength(0);
        switch (command) {
            case 1:
                // progress is replaced by a new GameScreen before loadSave and saveGame run.
                this.game.progress = new GameScreen(this.game);
                this.game.loadSave();
                this.game.saveGame(true);
                // Text tables 0 and 1 each load a blob and an indexed table; the readString(0, n)
                // calls in this class read table 0.
                this.game.strings.loadBlob(0, "/huffman_data_");
                this.game.strings.loadIndexedTable(0, 0, "/text_global_");
                this.game.strings.loadBlob(1, "/huffman_data_");
                this.game.strings.loadIndexedTable(1, 1, "/text_update_builtin_");
                return;

            case 5:
                this.game.loadSounds();
                // Each custom font is loaded with a system font as its third argument; releaseData
                // runs on each font only after its cacheGlyph calls.
                this.game.fontMain.loadCustomFont(this.game, "/g_font_menu.fnt", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 7);
                this.game.fontSecondary.loadCustomFont(this.game, "/g_font_chalk.fnt", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 2);
                this.game.fontMain.cacheGlyph(0, 6579300);
                this.game.fontMain.cacheGlyph(12976642, 6579300);
                this.game.fontMain.cacheGlyph(0, 13740842);
                this.game.fontMain.cacheGlyph(0, 16777215);
                this.game.fontMain.cacheGlyph(12976642, 16777215);
                this.game.fontMain.cacheGlyph(5007196, 16777215);
                this.game.fontMain.cacheGlyph(10526880, 0);
                this.game.fontSecondary.cacheGlyph(5007196, 16777215);
                this.game.fontSecondary.cacheGlyph(10526880, 0);
                this.game.fontMain.releaseData();
                this.game.fontSecondary.releaseData();
                this.game.progress.loadImages();
                return;

            case 11:
                // Switching to the game screen also stops the menu sound.
                this.game.setScreen(this.game.progress);
                this.game.sounds.stop();
                break;

            default:
                break;
        }
    }

    /**
     * Draws the title background: clears the 360 by 640 area, loads the two title images once
     * while cachedImageA is null, trying PNG then JPG and ignoring load errors, and centres them.
     */
    public final void update() {
        this.game.setColor(0);
        this.game.fillRect(0, 0, 360, 640);
        if (this.game.cachedImageA == null) {
            try {
                this.game.cachedImageA = Image.createImage("/s_title_top.png");
            } catch (Exception e) {
            }
            if (this.game.cachedImageA == null) {
                try {
                    this.game.cachedImageA = Image.createImage("/s_title_top.jpg");
                } catch (Exception e) {
                }
            }
            try {
                this.game.cachedImageB = Image.createImage("/s_title_bottom.png");
            } catch (Exception e) {
            }
            if (this.game.cachedImageB == null) {
                try {
                    this.game.cachedImageB = Image.createImage("/s_title_bottom.jpg");
                } catch (Exception e) {
                }
            }
        }
        // Both images are centred horizontally. Vertically the free space, 640 minus twice the top
        // image's height, is split into three equal gaps. Example: a top image 200 high gives y =
        // 80 for the top and 2 × 80 + 200 = 360 for the bottom.
        int x = 360 - this.game.cachedImageA.getWidth() >> 1;
        int y = (640 - this.game.cachedImageA.getHeight() - this.game.cachedImageA.getHeight()) / 3;
        this.game.drawImageAt(this.game.cachedImageA, x, y);
        x = 360 - this.game.cachedImageB.getWidth() >> 1;
        y = (y << 1) + this.game.cachedImageA.getHeight();
        this.game.drawImageAt(this.game.cachedImageB, x, y);
    }

    /**
     * Allocates the eight empty name buffers that loadState, pickName and acceptText fill in
     * place, and the text buffers with their starting capacities.
     */
    public MenuScreen(gs60cpd game) {
        super(game);
        for (int i = 0; i < 8; i++) {
            this.names[i] = new StringBuffer();
        }
        this.nameTimes = new int[8];
        this.textBuffer = new StringBuffer(1023);
        this.statusText = new StringBuffer(255);
        this.temp = new StringBuffer(3);
        this.selectedItem = 0;
        this.rulesPage = 0;
        this.helpPage = 0;
    }
}
