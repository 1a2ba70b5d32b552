/** Shared state and rules for the active dartboard game mode. */
final class DartGame {

    /**
     * Set by bind; layout, draw, appendLabel, handleHit and pickTarget all call through it, so
     * bind has to run first.
     */
    private gs60cpd renderer;

    /**
     * Set by bind; draw reads the player names and markImage from it.
     */
    private GameScreen view;

    /**
     * Rule set in use; reset, layout, draw, appendLabel, handleHit and pickTarget each branch on
     * it, with cases 0 to 7.
     */
    public int mode;

    /**
     * Player whose turn it is; nextPlayer advances it past inactive players, and breakTie may move
     * it to the first tied player.
     */
    public int cursor;

    /**
     * Player compared with cursor to detect a completed round in modes 4, 5 and 6, and in draw's
     * window choice; breakTie sets it to the first tied player.
     */
    public int leader;

    /**
     * Players in the game; every per-player array has room for 4.
     */
    public int playerCount;

    /**
     * Throws taken in the current turn; most modes pass the turn at 3. While revealing it indexes
     * ranks instead.
     */
    public int attempts;

    /**
     * Set while handleHit collects one speed per player to build order; draw hides per-round
     * results and pickTarget aims at the center while it is set.
     */
    public boolean revealing;

    /**
     * Cursor's score at the start of the turn, set by resetTurn and breakTie.
     */
    public int baseline;

    /**
     * Rounds completed, incremented by nextPlayer each time the cursor wraps to player 0.
     */
    public int round;

    /**
     * Winner's index, or -1 after reset; set by handleHit or breakTie.
     */
    public int chosen;

    /**
     * Play order built from the collected speeds when revealing ends.
     */
    public int[] order;

    public int[] scores;

    /**
     * Incremented once per scored throw by handleHit; nothing else in this class reads it.
     */
    public int[] counts;

    /**
     * Throws made in modes 1, 2, 3 and 7; a copy of the score in modes 0, 4, 5 and 6.
     */
    public int[] turns;

    /**
     * Players still in play; breakTie clears it for those below a tie, and nextPlayer skips
     * cleared players.
     */
    public boolean[] active;

    /**
     * Round in which breakTie eliminated the player; draw shows "-" for that round and later ones.
     */
    public int[] eliminatedAt;

    /**
     * Scratch for speeds while revealing; the sorting pass overwrites each used entry with
     * Integer.MAX_VALUE.
     */
    public int[] ranks;

    /**
     * Per player, the points change of each round as recordHistory writes it; 25 slots, shifted
     * left by nextPlayer once round reaches 25.
     */
    public short[][] history;

    /**
     * Starting score of modes 2 and 3 (301 or 501); a score still equal to it means no throw has
     * counted yet.
     */
    public int targetScore;

    /**
     * Rounds per cycle of target numbers in modes 5 and 6: 9 in mode 5, 18 otherwise.
     */
    public int cycleLength;

    /**
     * Per player, marks still needed in 7 slots: slots 0 to 5 for 20 down to 15 and slot 6 for
     * values above 20; 3 each after reset, 0 means closed.
     */
    public int[][] marks;

    /**
     * State of the 31-bit linear congruential generator that picks mode 0 targets.
     */
    public int randomState;

    /**
     * Clock-based seed taken in reset; resetRound copies it into randomState.
     */
    public int timeSeed;

    /**
     * Point the mode 0 distance test measures hits against; resetRound zeroes it.
     */
    public int anchorX;

    public int anchorY;

    /**
     * Latest mode 0 target from handleHit; the generator is rerun until it differs from the
     * anchor.
     */
    public int targetX;

    public int targetY;

    /**
     * Result of the latest mode 0 distance test; chooses the label string and whether the hit
     * gains 2 or loses 1.
     */
    public boolean nearby;

    /**
     * Set by the first mode 0 hit after resetRound clears it.
     */
    public boolean touched;

    /**
     * Set to 90000 by resetRound in mode 0.
     */
    public long timeLeft;

    /**
     * Aim point written by pickTarget.
     */
    public int hitX;

    public int hitY;

    /**
     * Amounts pickTarget subtracts from the remaining score while searching for an aim; filled by
     * bind.
     */
    private int[] offsets;

    /**
     * Per-player text anchor x and y from layout, read by draw.
     */
    private int[] columnX;

    private int[] columnY;

    /**
     * Larger of the two fonts' ascents, from layout.
     */
    private int lineHeight;

    /**
     * Vertical step between header and rows, from layout; its size differs by mode.
     */
    private int rowGap;

    /**
     * Height of one table row, from layout.
     */
    private int rowHeight;

    /**
     * Width of one round cell in mode 4: two widest digits plus 2.
     */
    private int cellStep;

    /**
     * Rounds shown at once; capped at 9 in modes 4, 5 and 6.
     */
    private int rowCount;

    /**
     * Mode 4 label column width: three widest letters plus 2.
     */
    private int labelWidth;

    /**
     * Mode 4 total column width: string 155 plus 4.
     */
    private int totalWidth;

    /**
     * Width of the two widest digits, the base of every column spacing.
     */
    private int digitWidth;

    /**
     * Ink and background colors passed to the fonts' setColorIndex and to setColor in draw.
     */
    public int inkColor;

    public int backColor;

    /**
     * Label of the latest hit, rebuilt on each handleHit call.
     */
    public StringBuffer text;

    /**
     * Allocates every per-player array at the fixed capacity of 4, so playerCount must stay at 4
     * or below; history keeps 25 rounds per player and marks 7 slots each. renderer is still null
     * here, so bind has to run before anything that measures, draws or reads strings.
     */
    public DartGame() {
        this.order = new int[4];
        this.scores = new int[4];
        this.counts = new int[4];
        this.turns = new int[4];
        this.active = new boolean[4];
        this.eliminatedAt = new int[4];
        this.ranks = new int[4];
        this.history = new short[4][25];
        this.marks = new int[4][7];
        this.offsets = new int[20];
        this.columnX = new int[4];
        this.columnY = new int[4];
        this.text = new StringBuffer(63);
        this.mode = 0;
    }

    /**
     * Stores the renderer and screen and fills offsets, the table of amounts pickTarget subtracts
     * from the remaining score while searching for a throw that leaves 1 to 20. Call it before
     * layout, draw, appendLabel, handleHit or pickTarget, which all go through renderer.
     */
    public final void bind(gs60cpd game, GameScreen screen) {
        this.renderer = game;
        this.view = screen;
        this.offsets[0] = 32;
        this.offsets[1] = 16;
        this.offsets[2] = 8;
        this.offsets[3] = 40;
        this.offsets[4] = 24;
        this.offsets[5] = 36;
        this.offsets[6] = 28;
        this.offsets[7] = 20;
        this.offsets[8] = 12;
        this.offsets[9] = 4;
        this.offsets[10] = 38;
        this.offsets[11] = 34;
        this.offsets[12] = 30;
        this.offsets[13] = 26;
        this.offsets[14] = 22;
        this.offsets[15] = 18;
        this.offsets[16] = 14;
        this.offsets[17] = 10;
        this.offsets[18] = 6;
        this.offsets[19] = 2;
    }

    /**
     * Starts a new game for the current mode and playerCount: cursor and leader go back to player
     * 0, chosen to -1, every player active with 3 marks in each of the 7 slots. Mode 7 starts
     * scores at 1, modes 2 and 3 at 301 or 501 with targetScore to match, the rest at 0. It ends
     * with resetTurn, which reads scores[0] into baseline, so scores must be set before it, then
     * resetRound.
     */
    public final void reset() {
        this.cursor = 0;
        this.leader = 0;
        this.attempts = 0;
        // revealing opens only with more than one player, and mode 0 turns it off below.
        this.revealing = (this.playerCount > 1);
        this.baseline = 0;
        this.round = 0;
        this.chosen = -1;
        this.cycleLength = ((this.mode == 5) ? 9 : 18);
        if (this.mode == 0) {
            this.revealing = false;
        }
        for (int i = 0; i < 4; ++i) {
            this.scores[i] = 0;
            this.turns[i] = 0;
            if (this.mode == 7) {
                this.scores[i] = 1;
            }
            if (this.mode == 2) {
                this.scores[i] = 301;
                this.targetScore = 301;
            }
            if (this.mode == 3) {
                this.scores[i] = 501;
                this.targetScore = 501;
            }
            // Masking keeps the seed non-negative, the same 31-bit range the generator in
            // handleHit keeps.
            this.timeSeed = (int)(System.currentTimeMillis() & 0x7FFFFFFFL);
            this.active[i] = true;
            for (int j = 0; j < 7; ++j) {
                this.marks[i][j] = 3;
            }
        }
        this.resetTurn();
        this.resetRound();
    }

    /**
     * Stores the points gained this turn so far, score minus the turn's baseline, in the current
     * round's slot; from round 25 on the index stays at 24, the slot nextPlayer frees by shifting.
     * Example: baseline 301 and score 241 store -60, which draw negates to 60 in modes 2 and 3.
     */
    private void recordHistory() {
        this.history[this.cursor][(this.round < 25) ? this.round : 24] = (short)(this.scores[this.cursor] - this.baseline);
    }

    /**
     * Marks the start of a turn: the cursor's current score becomes the baseline that
     * recordHistory subtracts, that a bust in modes 2 and 3 restores and that modes 5 and 6 add
     * points to.
     */
    private void resetTurn() {
        this.baseline = this.scores[this.cursor];
        this.attempts = 0;
    }

    /**
     * Restarts the target generator from timeSeed, so a given seed replays the same sequence of
     * mode 0 targets, and clears target, anchor and touched; in mode 0 it also sets timeLeft to
     * 90000.
     */
    public final void resetRound() {
        this.randomState = this.timeSeed;
        this.targetX = 0;
        this.anchorX = 0;
        this.targetY = 0;
        this.anchorY = 0;
        this.touched = false;
        if (this.mode == 0) {
            this.timeLeft = 90000L;
        }
    }

    /**
     * Moves cursor to the next active player and returns true when the move wrapped past the last
     * player into a new round. The loop needs at least one active player among the first
     * playerCount to end. resetTurn then loads the new player's score into baseline.
     */
    public final boolean nextPlayer() {
        boolean roundFinished = false;
        do {
            if (++this.cursor >= this.playerCount) {
                this.cursor = 0;
                ++this.round;
                roundFinished = true;
                // From round 25 on, each wrap shifts every history row left one slot and clears
                // the vacated slot. Example: when round becomes 25, round 0's entry drops out,
                // rounds 1 to 24 sit in slots 0 to 23 and slot 24 is free for round 25.
                if (this.round >= 25) {
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 1; j < 25; ++j) {
                            this.history[i][j - 1] = this.history[i][j];
                            this.history[i][j] = 0;
                        }
                    }
                }
            }
        } while (!this.active[this.cursor]);
        this.resetTurn();
        return roundFinished;
    }

    /**
     * Finds the best active score: the highest when highest is set, the lowest otherwise. With one
     * best player, chosen is set to that player. With a tie, every active player below the best is
     * eliminated at this round, and leader and cursor move to the first tied player. Either way,
     * baseline is reloaded from the cursor's score.
     */
    public final void breakTie(boolean highest) {
        // Starting at -9999999 lets the first active player's value replace it; equal values only
        // add to bestCount, and a strictly better one resets it to 1.
        int bestScore = -9999999;
        int bestCount = 0;
        int bestPlayer = 0;
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.active[i]) {
                // Negating the score when highest is false lets the same comparisons find the
                // lowest score.
                if (highest ? (this.scores[i] == bestScore) : (-this.scores[i] == bestScore)) {
                    ++bestCount;
                }
                else if (highest ? (this.scores[i] > bestScore) : (-this.scores[i] > bestScore)) {
                    bestPlayer = i;
                    bestScore = (highest ? this.scores[i] : (-this.scores[i]));
                    bestCount = 1;
                }
            }
        }
        // Example with highest set and active scores 7, 9, 9: bestScore 9 and bestCount 2, so
        // player 0 is eliminated and leader and cursor become player 1.
        if (bestCount > 1) {
            this.cursor = -1;
            for (int i = 0; i < this.playerCount; ++i) {
                if (this.active[i]) {
                    if (highest ? (this.scores[i] < bestScore) : (-this.scores[i] < bestScore)) {
                        this.active[i] = false;
                        this.eliminatedAt[i] = this.round;
                    }
                    else if (this.cursor < 0) {
                        this.leader = i;
                        this.cursor = i;
                    }
                }
            }
        }
        else {
            this.chosen = bestPlayer;
        }
        // With a single best player the cursor is left as it was, so baseline is reloaded for the
        // current player.
        this.baseline = this.scores[this.cursor];
    }

    /**
     * Measures the fonts and fixes column positions, row heights and row counts for the current
     * mode and playerCount; draw reads only these results, so call it again after mode or
     * playerCount changes.
     */
    public final void layout(int boardWidth, int boardHeight) {
        renderer.fontSecondary.setColorIndex(0, 16777215);
        char longestLetter = ' ';
        char longestDigit = ' ';
        int longestLetterWidth = 0;
        int longestDigitWidth = 0;
        this.lineHeight = renderer.fontSecondary.ascent;
        if (this.lineHeight < renderer.fontMain.ascent) {
            this.lineHeight = renderer.fontMain.ascent;
        }
        final StringBuffer scratch = new StringBuffer(63);
        // Finds the widest capital letter and the widest digit by measured width; strict
        // comparison keeps the earliest character on equal widths.
        for (char ch = 'A'; ch <= 'Z'; ++ch) {
            scratch.setLength(0);
            scratch.append(ch);
            final int width = renderer.measureString(scratch.toString());
            if (width > longestLetterWidth) {
                longestLetter = ch;
                longestLetterWidth = width;
            }
        }
        for (char ch = '0'; ch <= '9'; ++ch) {
            scratch.setLength(0);
            scratch.append(ch);
            final int width = renderer.measureString(scratch.toString());
            if (width > longestDigitWidth) {
                longestDigit = ch;
                longestDigitWidth = width;
            }
        }
        scratch.setLength(0);
        // sampleWidth is three copies of the widest letter, the room mode 4 gives its label
        // column; digitWidth below is two copies of the widest digit.
        for (int i = 0; i < 3; ++i) {
            scratch.append(longestLetter);
        }
        int sampleWidth = renderer.measureString(scratch.toString());
        scratch.setLength(0);
        scratch.append(longestDigit);
        scratch.append(longestDigit);
        this.digitWidth = renderer.measureString(scratch.toString());
        switch (this.mode) {
            case 0:
            case 7: {
                // With a two-digit width of 12 this gives 12 * 5 / 2 + 5 = 35. If 4 players need
                // more than boardWidth, spacing drops to boardWidth / 4.
                int columnSpacing = this.digitWidth * 5 / 2 + 4 + 1;
                if (columnSpacing * this.playerCount > boardWidth) {
                    columnSpacing = boardWidth / this.playerCount;
                }
                // The shift binds after the subtraction, so this halves the space left over once
                // the gaps between centers are taken. Example: boardWidth 176, 4 players and
                // spacing 35 give (176 - 105) >> 1 = 35, so centers at 35, 70, 105 and 140.
                this.columnX[0] = boardWidth - (this.playerCount - 1) * columnSpacing >> 1;
                this.rowHeight = this.lineHeight + 3;
                this.rowGap = this.rowHeight + 1 + 3;
                for (int i = 0; i < 4; ++i) {
                    this.columnX[i] = this.columnX[0] + i * columnSpacing;
                    this.columnY[i] = 10;
                }
                break;
            }
            case 1: {
                // Mode 1 lays out at least two columns, since draw fills a second column even for
                // one player.
                int logicalPlayers = (this.playerCount < 2) ? 2 : this.playerCount;
                int columnSpacing = this.digitWidth * 5 / 2 + 4 + 1;
                if (columnSpacing * logicalPlayers > boardWidth) {
                    columnSpacing = boardWidth / logicalPlayers;
                }
                this.columnX[0] = boardWidth - (logicalPlayers - 1) * columnSpacing >> 1;
                this.rowHeight = this.lineHeight;
                this.rowGap = this.rowHeight + 1;
                for (int i = 0; i < 4; ++i) {
                    this.columnX[i] = this.columnX[0] + i * columnSpacing;
                    this.columnY[i] = 2;
                }
                break;
            }
            case 2:
            case 3: {
                int columnSpacing = this.digitWidth * 5 / 2 + 4 + 1;
                if (columnSpacing * this.playerCount > boardWidth) {
                    columnSpacing = boardWidth / this.playerCount;
                }
                this.columnX[0] = boardWidth - (this.playerCount - 1) * columnSpacing >> 1;
                this.rowHeight = this.lineHeight;
                this.rowGap = this.rowHeight + 1;
                for (int i = 0; i < 4; ++i) {
                    this.columnX[i] = this.columnX[0] + i * columnSpacing;
                    this.columnY[i] = 3;
                }
                // Each round takes two rows, the total and the change, below the header. Example:
                // boardHeight 200 and lineHeight 10 give rowHeight 10, rowGap 11 and (200 - 6 - 11
                // - 10) / 20 = 8 rounds.
                this.rowCount = (boardHeight - 6 - this.rowGap - this.rowHeight) / (this.rowHeight << 1);
                break;
            }
            case 4: {
                // Mode 4 runs rounds across the width: cells of cellStep between a label column
                // and a total column whose width comes from string 155, with at most 9 cells.
                this.cellStep = this.digitWidth + 2;
                this.labelWidth = sampleWidth + 2;
                scratch.setLength(0);
                renderer.strings.readStringInto(scratch, 0, 155);
                renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                this.totalWidth = renderer.measureString(scratch.toString()) + 4;
                this.rowCount = (boardWidth - this.labelWidth - this.totalWidth - 4) / this.cellStep;
                if (this.rowCount > 9) {
                    this.rowCount = 9;
                }
                for (int i = 0; i < 4; ++i) {
                    // Every entry gets the same x, the left edge of the centered grid plus half
                    // the label column; players differ only in columnY, one rowGap apart below two
                    // header rows.
                    this.columnX[i] = (boardWidth - this.totalWidth - this.labelWidth - this.cellStep * this.rowCount >> 1) + (this.labelWidth >> 1);
                    this.rowGap = this.lineHeight + 1 + 2;
                    this.columnY[i] = 8 + this.rowGap * (i + 2);
                }
                break;
            }
            case 5:
            case 6: {
                // With fewer than 4 players one extra column on the left holds the round labels,
                // so columnX[0] moves right by one spacing; with 4 players the labels sit in a
                // boxed column between players 1 and 2.
                int logicalPlayers = (this.playerCount > 3) ? 4 : (this.playerCount + 1);
                int columnSpacing = this.digitWidth * 5 / 2 + 4 + 1;
                if (columnSpacing * logicalPlayers > boardWidth + 4) {
                    columnSpacing = (boardWidth - 4) / logicalPlayers;
                }
                this.columnX[0] = boardWidth - (logicalPlayers - 1) * columnSpacing >> 1;
                if (this.playerCount < 4) {
                    this.columnX[0] += columnSpacing;
                }
                this.rowHeight = this.lineHeight;
                this.rowGap = this.rowHeight + 1;
                // Each row holds one round after two header gaps, at most 9 rows; columnY centers
                // the block vertically but is capped at 7.
                this.rowCount = (boardHeight - 6 - (this.rowGap << 1)) / this.rowHeight;
                if (this.rowCount > 9) {
                    this.rowCount = 9;
                }
                for (int i = 0; i < 4; ++i) {
                    this.columnX[i] = this.columnX[0] + i * columnSpacing;
                    this.columnY[i] = this.rowGap - this.rowHeight + (boardHeight - (this.rowGap << 1) - this.rowHeight * this.rowCount >> 1);
                    if (this.columnY[i] > 7) {
                        this.columnY[i] = 7;
                    }
                }
            }
        }
    }

    /**
     * Paints the score sheet for the current mode at offset (drawX, drawY) from the layout
     * results: player names first, then a mode-specific table. A round cell stays blank when its
     * round is later than round, or it is the current round and the player comes after the cursor,
     * or is the cursor before its first throw.
     */
    public final void draw(int drawX, int drawY) {
        int labelOffset = (renderer.fontMain.ascent - renderer.fontSecondary.ascent) / 2;
        // Once history has been shifted, this negative offset turns a round number into its slot.
        // Example: round 30 and rowCount 5 give firstDrawnRound 26 and firstVisibleRound -6, so
        // the bottom row r = 4 reads slot 4 + 26 - 6 = 24, the newest.
        int firstVisibleRound = 0;
        if (this.round >= 25) {
            firstVisibleRound = 24 - this.round;
        }
        int firstDrawnRound = this.round + 1 - this.rowCount;
        // At the start of a round, before the leader has thrown, the window drops back one round
        // so the last filled round stays in view.
        if (this.cursor == this.leader && this.attempts == 0) {
            --firstDrawnRound;
        }
        if (firstDrawnRound < 0) {
            firstDrawnRound = 0;
        }
        renderer.setColor(this.inkColor);
        renderer.fontSecondary.setColorIndex(this.backColor, this.inkColor);
        int digitHeight = renderer.fontMain.ascent;
        final StringBuffer scratch = new StringBuffer(63);
        for (int i = 0; i < this.playerCount; ++i) {
            renderer.drawStringAt(view.names[i].toString(), drawX + this.columnX[i], drawY + this.columnY[i] + labelOffset, 17);
        }
        switch (this.mode) {
            case 0: {
                // Mode 0 shows each score under its name, a vertical rule between neighbouring
                // columns and one horizontal rule under the names.
                for (int i = 0; i < this.playerCount; ++i) {
                    scratch.setLength(0);
                    scratch.append(this.scores[i]);
                    renderer.drawStringAt(scratch.toString(), drawX + this.columnX[i], drawY + this.columnY[i] + this.rowGap, 17);
                    if (i > 0) {
                        renderer.fillRect(drawX + (this.columnX[i - 1] + this.columnX[i] >> 1), drawY + this.columnY[i], 1, this.rowHeight + (this.rowGap << 1));
                    }
                }
                int columnSpacing = this.columnX[1] - this.columnX[0];
                renderer.fillRect(drawX + this.columnX[0] - (columnSpacing >> 1), drawY + this.columnY[0] + this.rowHeight, columnSpacing * this.playerCount, 1);
                return;
            }
            case 1: {
                int doubleColumn = 0;
                int columnSpacing = this.columnX[1] - this.columnX[0];
                // highlightIndex picks the gap that holds the boxed number column: between players
                // 1 and 2 with 4 players, otherwise between 0 and 1.
                int highlightIndex = (this.playerCount == 4) ? 1 : 0;
                int cellHeight = view.markImage.getHeight();
                // markImage holds three frames side by side, so one cell is a third of its width.
                int cellWidth = view.markImage.getWidth() / 3;
                int logicalPlayers = (this.playerCount < 2) ? 2 : this.playerCount;
                renderer.fillRect(drawX + this.columnX[0] - (columnSpacing >> 1) + 2, drawY + this.columnY[0] + this.rowGap, logicalPlayers * columnSpacing - 4, 1);
                renderer.fillRect(drawX + this.columnX[0] - (columnSpacing >> 1) + 2, drawY + this.columnY[0] + 8 * this.rowGap, logicalPlayers * columnSpacing - 4, 1);
                for (int column = 0; column < logicalPlayers; ++column) {
                    if (column < logicalPlayers - 1) {
                        int boundaryX = drawX + this.columnX[column] + (columnSpacing >> 1);
                        if (column == highlightIndex) {
                            renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                            renderer.fillRect(boundaryX, drawY + this.columnY[0], 1, this.rowGap);
                            for (int value = 0; value < 7; ++value) {
                                scratch.setLength(0);
                                // The lines show 20 down to 15, and string 154 on the seventh,
                                // matching mark slots 0 to 6.
                                if (value == 6) {
                                    renderer.strings.readStringInto(scratch, 0, 154);
                                }
                                else {
                                    scratch.append(20 - value);
                                }
                                renderer.drawStringAt(scratch.toString(), boundaryX, drawY + this.columnY[0] + (value + 1) * this.rowGap, 17);
                                if (value == 0) {
                                    // doubleColumn, half the first label's width plus 2, is taken
                                    // from the label 20 and sizes the boxes on all seven lines;
                                    // the two neighbouring columns' marks move sideways by half of
                                    // it so they clear the boxes.
                                    doubleColumn = 2 + renderer.measureString(scratch.toString()) / 2;
                                }
                                renderer.drawFrame(boundaryX - doubleColumn, drawY + this.columnY[0] + (value + 1) * this.rowGap, doubleColumn << 1, this.rowGap + 1);
                            }
                            renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                            renderer.fillRect(boundaryX, drawY + this.columnY[0] + 8 * this.rowGap, 1, this.rowGap);
                        }
                        else {
                            renderer.fillRect(boundaryX, drawY + this.columnY[0], 1, 9 * this.rowGap);
                        }
                    }
                    if (column <= this.playerCount) {
                        int centerX = drawX + this.columnX[column];
                        int centerY = drawY + this.columnY[0] + 8 * this.rowGap;
                        // Scores are drawn under the bottom rule only once they are above 0.
                        if (this.scores[column] > 0) {
                            scratch.setLength(0);
                            scratch.append(this.scores[column]);
                            renderer.drawStringAt(scratch.toString(), centerX, centerY, 17);
                        }
                        int markY = drawY + this.columnY[0] + this.rowGap + (digitHeight - cellHeight >> 1);
                        int markX = centerX - (cellWidth >> 1);
                        if (column == highlightIndex) {
                            markX -= doubleColumn >> 1;
                        }
                        if (column == highlightIndex + 1) {
                            markX += doubleColumn >> 1;
                        }
                        for (int i = 0; i < 7; ++i) {
                            if (this.marks[column][i] < 3) {
                                // markImage is used as three equal-width frames side by side. The
                                // frame index is 2 minus the remaining marks: 2 marks left shows
                                // frame 0, 0 left shows frame 2, and 3 left draws nothing.
                                int clipX = cellWidth * (2 - this.marks[column][i]);
                                renderer.drawImageClipped(view.markImage, markX, markY, cellWidth, cellHeight, markX - clipX, markY);
                            }
                            markY += this.rowGap;
                        }
                    }
                }
                return;
            }
            case 2:
            case 3: {
                // Modes 2 and 3 fill each player's column bottom-up: displayedScore starts at the
                // current score and each history entry is subtracted on the way up, so every row
                // shows the total before that round's change. Example: score 241 after a round
                // recorded as -60 draws 241 with 60 above it, then 301 for the row above.
                int columnSpacing = this.columnX[1] - this.columnX[0];
                renderer.fillRect(drawX + this.columnX[0] - (columnSpacing >> 1) + 2, drawY + this.columnY[0] + this.rowHeight, this.playerCount * columnSpacing - 4, 1);
                for (int player = 0; player < this.playerCount; ++player) {
                    if (player < this.playerCount - 1) {
                        renderer.fillRect(drawX + this.columnX[player] + (columnSpacing >> 1), drawY + this.columnY[0], 1, this.rowGap + (2 * this.rowCount + 1) * this.rowHeight);
                    }
                    int lineY = drawY + this.columnY[0] + 2 * this.rowGap + this.rowHeight * (2 * this.rowCount - 1);
                    int centerX = drawX + this.columnX[player] - ((columnSpacing >> 1) - 2);
                    int historyX = drawX + this.columnX[player] + ((columnSpacing >> 1) - 2);
                    int displayedScore = this.scores[player];
                    for (int r = this.rowCount - 1; r >= -1; --r) {
                        // Unplayed rows, and all rounds while revealing, only move lineY up by two
                        // rows; r = -1 draws the oldest total in view and then stops.
                        if (r + firstDrawnRound > this.round || (this.revealing && r >= 0) || (r + firstDrawnRound == this.round && (this.cursor < player || (this.cursor == player && this.attempts == 0)))) {
                            lineY -= 2 * this.rowHeight;
                        }
                        else {
                            scratch.setLength(0);
                            scratch.append(displayedScore);
                            renderer.drawStringAt(scratch.toString(), centerX, lineY, 20);
                            int historyY = lineY - this.rowHeight;
                            if (r == -1) {
                                break;
                            }
                            scratch.setLength(0);
                            scratch.append(-this.history[player][r + firstDrawnRound + firstVisibleRound]);
                            renderer.drawStringAt(scratch.toString(), historyX, historyY, 24);
                            lineY = historyY - this.rowHeight;
                            displayedScore -= this.history[player][r + firstDrawnRound + firstVisibleRound];
                        }
                    }
                }
                return;
            }
            case 4: {
                // Mode 4 draws a grid: a title from string 156 over the round cells, a header row
                // of round numbers with string 155 over the total column, one line per player with
                // each round's gain or "-", and the score in the total column.
                int left = drawX + this.columnX[0] - (this.labelWidth >> 1);
                int top = drawY + this.columnY[0] - 1 - 1 - 2 * this.rowGap;
                renderer.fillRect(left + this.labelWidth, top, this.rowCount * this.cellStep, 1);
                renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                scratch.setLength(0);
                renderer.strings.readStringInto(scratch, 0, 156);
                renderer.drawStringAt(scratch.toString(), left + this.labelWidth + (this.rowCount * this.cellStep >> 1), top + 1, 17);
                renderer.fillRect(left + this.labelWidth, top, 1, this.rowGap * (2 + this.playerCount));
                renderer.fillRect(left + this.labelWidth + this.rowCount * this.cellStep, top, 1, this.rowGap * (2 + this.playerCount));
                int headerY = top + this.rowGap;
                renderer.fillRect(left + this.labelWidth, headerY, this.rowCount * this.cellStep + this.totalWidth, 1);
                for (int line = 1; line < this.playerCount + 2; ++line) {
                    renderer.fillRect(left, headerY + line * this.rowGap, this.labelWidth + this.totalWidth + this.rowCount * this.cellStep, 1);
                }
                renderer.fillRect(left, headerY + this.rowGap, 1, this.rowGap * this.playerCount);
                renderer.fillRect(left + this.labelWidth + this.rowCount * this.cellStep + this.totalWidth, headerY, 1, this.rowGap * (1 + this.playerCount) + 1);
                for (int slot = 0; slot < this.rowCount; ++slot) {
                    renderer.fillRect(left + this.labelWidth + slot * this.cellStep, headerY, 1, this.rowGap * (1 + this.playerCount));
                    scratch.setLength(0);
                    scratch.append(slot + firstDrawnRound + 1);
                    int cellX = left + this.labelWidth + (((slot << 1) + 1) * this.cellStep >> 1);
                    renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                    renderer.drawStringAt(scratch.toString(), cellX, headerY + 1 + 1, 17);
                    renderer.fontSecondary.setColorIndex(this.backColor, this.inkColor);
                    for (int p = 0; p < this.playerCount; ++p) {
                        // break rather than continue: once player p's cell is unplayed, every
                        // later player in the same round is unplayed too, since they also come
                        // after the cursor.
                        if (slot + firstDrawnRound > this.round || (slot + firstDrawnRound == this.round && (this.cursor < p || (this.cursor == p && this.attempts == 0))) || this.revealing) {
                            break;
                        }
                        scratch.setLength(0);
                        if (!this.active[p] && firstDrawnRound + slot >= this.eliminatedAt[p]) {
                            scratch.append("-");
                        }
                        else {
                            scratch.append(this.history[p][slot + firstDrawnRound + firstVisibleRound]);
                        }
                        renderer.drawStringAt(scratch.toString(), cellX, headerY + (p + 1) * this.rowGap + 1 + 1 + labelOffset, 17);
                    }
                }
                int totalX = left + this.labelWidth + this.rowCount * this.cellStep + (this.totalWidth >> 1);
                scratch.setLength(0);
                renderer.strings.readStringInto(scratch, 0, 155);
                renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                renderer.drawStringAt(scratch.toString(), totalX, headerY + 1 + 1, 17);
                renderer.fontSecondary.setColorIndex(this.backColor, this.inkColor);
                for (int player = 0; player < this.playerCount; ++player) {
                    scratch.setLength(0);
                    scratch.append(this.scores[player]);
                    renderer.drawStringAt(scratch.toString(), totalX, headerY + (player + 1) * this.rowGap + 1 + 1 + labelOffset, 17);
                }
                return;
            }
            case 5:
            case 6: {
                // Modes 5 and 6 run rounds down the rows and players across; halfCell sizes the
                // boxes of the label column used with 4 players. highlightIndex 999 keeps that
                // boxed column unused with fewer players, whose labels go in the extra left column
                // under string 157.
                int halfCell = (this.digitWidth + 1 >> 1) + 2;
                int columnSpacing = this.columnX[1] - this.columnX[0];
                int logicalPlayers = (this.playerCount > 3) ? 4 : (this.playerCount + 1);
                int highlightIndex = (this.playerCount == 4) ? 1 : 999;
                int left = drawX + this.columnX[0] - (columnSpacing >> 1);
                if (this.playerCount != 4) {
                    left -= columnSpacing;
                }
                renderer.fillRect(left, drawY + this.columnY[0] + this.rowHeight, logicalPlayers * columnSpacing, 1);
                renderer.fillRect(left, drawY + this.columnY[0] + this.rowHeight - this.rowGap, logicalPlayers * columnSpacing, 1);
                renderer.fillRect(left, drawY + this.columnY[0] + this.rowHeight * this.rowCount + this.rowGap - 1, logicalPlayers * columnSpacing, 1);
                renderer.fillRect(left, drawY + this.columnY[0] + this.rowHeight * this.rowCount + 2 * this.rowGap - 1, logicalPlayers * columnSpacing, 1);
                // column -1 draws the left border of the extra label column, which exists only
                // with fewer than 4 players.
                for (int column = -1; column < this.playerCount + 1; ++column) {
                    if (column >= 0 || this.playerCount != 4) {
                        int boundaryX = drawX + this.columnX[0] + ((column * 2 - 1) * columnSpacing >> 1);
                        if (column == highlightIndex + 1) {
                            renderer.fillRect(boundaryX, drawY + this.columnY[0] + this.rowHeight - this.rowGap, 1, this.rowHeight + 1);
                            for (int value = 0; value < this.rowCount; ++value) {
                                renderer.drawFrame(boundaryX - halfCell, drawY + this.columnY[0] + (value + 1) * this.rowHeight, halfCell << 1, this.rowGap);
                            }
                            renderer.fillRect(boundaryX, drawY + this.columnY[0] + this.rowHeight * this.rowCount + this.rowGap, 1, this.rowGap);
                        }
                        else {
                            renderer.fillRect(boundaryX, drawY + this.columnY[0] + this.rowHeight - this.rowGap, 1, this.rowCount * this.rowHeight + 2 * this.rowGap + 1);
                        }
                        if (column >= 0 && column < this.playerCount) {
                            int cellX = drawX + this.columnX[column];
                            int cellY = drawY + this.columnY[0] + this.rowCount * this.rowHeight + this.rowGap;
                            if (this.scores[column] > 0) {
                                scratch.setLength(0);
                                scratch.append(this.scores[column]);
                                renderer.drawStringAt(scratch.toString(), cellX, cellY, 17);
                            }
                            int cellTop = drawY + this.columnY[0] + this.rowHeight + 1;
                            if (column == highlightIndex) {
                                cellX -= halfCell >> 1;
                            }
                            if (column == highlightIndex + 1) {
                                cellX += halfCell >> 1;
                            }
                            for (int slot = 0; slot < this.rowCount; ++slot) {
                                // Skipped rows leave cellTop in place; they are the latest rounds
                                // of the window, so nothing is drawn below them.
                                if (slot + firstDrawnRound > this.round || (slot + firstDrawnRound == this.round && (this.cursor < column || (this.cursor == column && this.attempts == 0)))) {
                                    continue;
                                }
                                if (this.revealing) {
                                    break;
                                }
                                scratch.setLength(0);
                                if (!this.active[column] && firstDrawnRound + slot >= this.eliminatedAt[column]) {
                                    scratch.append("-");
                                }
                                else {
                                    scratch.append(this.history[column][slot + firstDrawnRound + firstVisibleRound]);
                                }
                                renderer.drawStringAt(scratch.toString(), cellX, cellTop, 17);
                                cellTop += this.rowHeight;
                            }
                        }
                    }
                }
                renderer.fontMain.setColorIndex(this.backColor, this.inkColor);
                int headerX;
                if (this.playerCount < 4) {
                    headerX = drawX + this.columnX[0] - columnSpacing;
                    scratch.setLength(0);
                    renderer.strings.readStringInto(scratch, 0, 157);
                    renderer.drawStringAt(scratch.toString(), headerX, drawY + this.columnY[0], 17);
                }
                else {
                    headerX = drawX + (this.columnX[highlightIndex + 1] + this.columnX[highlightIndex] >> 1);
                }
                int valueY = drawY + this.columnY[0] + this.rowHeight;
                for (int slot = 0; slot < this.rowCount; ++slot) {
                    scratch.setLength(0);
                    scratch.append(slot + 1 + firstDrawnRound);
                    renderer.drawStringAt(scratch.toString(), headerX, valueY, 17);
                    valueY += this.rowHeight;
                }
                return;
            }
            case 7: {
                // Mode 7 shows the number each player must hit next; above 1 the previous number
                // sits on the first line with a diagonal stroke through it and the next number one
                // row lower. A score above 20 means the player has finished, and only the struck
                // number is drawn.
                for (int player = 0; player < this.playerCount; ++player) {
                    if (this.scores[player] <= 20) {
                        scratch.setLength(0);
                        scratch.append(this.scores[player]);
                        renderer.drawStringAt(scratch.toString(), drawX + this.columnX[player], drawY + this.columnY[player] + this.rowGap + ((this.scores[player] > 1) ? this.rowHeight : 0), 17);
                    }
                    if (this.scores[player] > 1) {
                        scratch.setLength(0);
                        scratch.append(this.scores[player] - 1);
                        renderer.drawStringAt(scratch.toString(), drawX + this.columnX[player], drawY + this.columnY[player] + this.rowGap, 17);
                        int slashX = drawX + this.columnX[player];
                        int slashY = drawY + this.columnY[player] + this.rowGap + (this.lineHeight >> 1);
                        int slashHalf = this.lineHeight >> 1;
                        renderer.drawLine(slashX + slashHalf - 1, slashY - slashHalf + 1, slashX - slashHalf, slashY + slashHalf);
                    }
                    if (player > 0) {
                        renderer.fillRect(drawX + (this.columnX[player - 1] + this.columnX[player] >> 1), drawY + this.columnY[player], 1, this.rowHeight + (this.rowGap << 1));
                    }
                }
                int columnSpacing = this.columnX[1] - this.columnX[0];
                renderer.fillRect(drawX + this.columnX[0] - (columnSpacing >> 1), drawY + this.columnY[0] + this.rowHeight, columnSpacing * this.playerCount, 1);
                return;
            }
        }
    }

    /**
     * Appends the text for a hit to buffer. Mode 0 uses string 152 or 153 depending on nearby.
     * Otherwise multiplier picks the form: 1 and 2 the bare value, 4 and 8 a prefix string then
     * the value, 16 string 123 then 125, 32 string 125 alone, 64 string 122, 128 and 256 string
     * 121; any other multiplier appends nothing.
     */
    public final void appendLabel(StringBuffer buffer, int value, int multiplier) {
        if (this.mode == 0) {
            renderer.strings.readStringInto(buffer, 0, (!this.nearby) ? 153 : 152);
            return;
        }
        switch (multiplier) {
            case 1:
            case 2: {
                buffer.append(value);
                return;
            }
            case 4: {
                renderer.strings.readStringInto(buffer, 0, 123);
                buffer.append(value);
                return;
            }
            case 8: {
                renderer.strings.readStringInto(buffer, 0, 124);
                buffer.append(value);
                return;
            }
            // Cases 16 and 32 break out of the switch to the shared string 125 below; every other
            // case returns first.
            case 16: {
                renderer.strings.readStringInto(buffer, 0, 123);
                break;
            }
            case 32: {
                break;
            }
            case 64: {
                renderer.strings.readStringInto(buffer, 0, 122);
                return;
            }
            case 128:
            case 256: {
                renderer.strings.readStringInto(buffer, 0, 121);
                return;
            }
            default: {
                return;
            }
        }
        renderer.strings.readStringInto(buffer, 0, 125);
    }

    /**
     * Applies one throw and returns a bit set describing it. While revealing each throw's speed is
     * collected for ordering; otherwise the throw is counted, labelled into text and scored by
     * mode. Bits used here: 0x1 a scoring throw, 0x8 the turn passes on (and every revealing
     * call), 0x10 ordering complete, 0x2 a winner in chosen, 0x20 a bust in modes 2 and 3, 0x40
     * and 0x80 for points 1 and 5 in modes 5 and 6, 0x100 to 0x1000 mode 1 details.
     */
    public final int handleHit(int hitValue, int multiplier, int speed, int x, int y) {
        int flags = 0;
        this.text.setLength(0);
        if (this.revealing) {
            flags |= 0x8;
            this.text.setLength(0);
            // ranks[attempts] takes each speed in throw order; once every player has thrown, a
            // selection pass fills order.
            this.ranks[this.attempts++] = speed;
            if (this.attempts >= this.playerCount) {
                final boolean simple = this.isSimpleMode();
                // Each pass picks the smallest remaining speed, the first index on equal speeds,
                // and removes it by setting it to MAX_VALUE. Simple modes fill order from the
                // front and modes 4, 5 and 6 from the back. Example: speeds 5, 3, 9 give order 1,
                // 0, 2 in simple modes and 2, 0, 1 otherwise.
                for (int i = 0; i < this.playerCount; ++i) {
                    int bestSpeed = Integer.MAX_VALUE;
                    int destination = simple ? i : (this.playerCount - 1 - i);
                    for (int j = 0; j < this.playerCount; ++j) {
                        if (this.ranks[j] < bestSpeed) {
                            bestSpeed = this.ranks[j];
                            this.order[destination] = j;
                        }
                    }
                    this.ranks[this.order[destination]] = Integer.MAX_VALUE;
                }
                this.revealing = false;
                this.attempts = 0;
                // 0x18 adds 0x10 to the 0x8 set above; revealing and attempts are cleared so the
                // next call scores normally.
                flags |= 0x18;
            }
        }
        else {
            ++this.counts[this.cursor];
            if (this.mode == 0) {
                // Mode 0 measures the hit from the anchor. The box test keeps each shifted square
                // within int range, and 4460544 is 270336 squared shifted right by 14, so the box
                // and the circle share the same radius.
                final int missX = x - this.anchorX;
                final int missY = y - this.anchorY;
                this.nearby = false;
                if (missX < 270336 && missX > -270336 && missY < 270336 && missY > -270336) {
                    this.nearby = ((int)(missX * (long)missX >> 14) + (int)(missY * (long)missY >> 14) < 4460544);
                }
                this.touched = true;
            }
            this.appendLabel(this.text, hitValue, multiplier);
            switch (this.mode) {
                case 0: {
                    if (this.nearby) {
                        // A near hit earns 2 and any other costs 1, with the score floored at 0.
                        this.scores[this.cursor] += 2;
                        flags |= 0x1;
                    }
                    else {
                        --this.scores[this.cursor];
                    }
                    if (this.scores[this.cursor] < 0) {
                        this.scores[this.cursor] = 0;
                    }
                    this.turns[this.cursor] = this.scores[this.cursor];
                    this.attempts = 0;
                    // pick a new target spot from the linear congruential generator until it moves
                    do {
                        int radius = 0;
                        int angle = 0;
                        this.randomState = (this.randomState * 1664525 + 1013904223 & 0x7FFFFFFF);
                        // One draw in nine, a remainder of 0, leaves radius and angle at 0;
                        // otherwise the next two draws pick one of 20 angle steps of 16384 / 20
                        // and one of four radii.
                        if ((this.randomState >> 8) % 9 >= 1) {
                            this.randomState = (this.randomState * 1664525 + 1013904223 & 0x7FFFFFFF);
                            angle = (this.randomState >> 8) % 20 * 16384 / 20;
                            this.randomState = (this.randomState * 1664525 + 1013904223 & 0x7FFFFFFF);
                            switch ((this.randomState >> 8) % 4) {
                                case 0: {
                                    radius = 1335541;
                                    break;
                                }
                                case 1: {
                                    radius = 2177269;
                                    break;
                                }
                                case 2: {
                                    radius = 1818132;
                                    break;
                                }
                                default: {
                                    radius = 785612;
                                    break;
                                }
                            }
                        }
                        // Fixed-point scaling: radius times the sine value, shifted right 14 bits;
                        // y uses the angle advanced by 4096.
                        this.targetX = (int)(radius * (long)this.renderer.sin(angle) >> 14);
                        this.targetY = (int)(radius * (long)this.renderer.sin(angle + 4096) >> 14);
                    } while (this.targetX == this.anchorX && this.targetY == this.anchorY);
                    break;
                }
                case 2:
                case 3: {
                    ++this.turns[this.cursor];
                    boolean busted = false;
                    // While the score still equals targetScore only a multiplier 4 or 16 hit
                    // counts; any other throw leaves the score as it is but is still recorded and
                    // uses up a throw.
                    boolean finished = multiplier == 4 || multiplier == 16;
                    if (finished || this.scores[this.cursor] != this.targetScore) {
                        // Multipliers 4 and 16 double the value and 8 triples it before it is
                        // subtracted.
                        if (multiplier == 4 || multiplier == 16) {
                            hitValue <<= 1;
                        }
                        if (multiplier == 8) {
                            hitValue *= 3;
                        }
                        this.scores[this.cursor] -= hitValue;
                        if (hitValue != 0) {
                            // Reaching exactly 0 wins only with multiplier 4 or 16; ending on 1 or
                            // less otherwise busts: 0x1 is cleared, 0x20 set, the score goes back
                            // to the turn's baseline and the turn ends at once. Example: 40 left
                            // and 20 with multiplier 4 reach 0 and win; 3 left and a single 2
                            // leave 1 and bust.
                            if (this.scores[this.cursor] > 1 || (this.scores[this.cursor] == 0 && finished)) {
                                flags |= 0x1;
                            }
                            if (this.scores[this.cursor] == 0 && finished) {
                                flags |= 0xA;
                                this.chosen = this.cursor;
                            }
                            else if (this.scores[this.cursor] <= 1) {
                                busted = true;
                                flags = ((flags & 0xFFFFFFFE) | 0x20);
                                this.scores[this.cursor] = this.baseline;
                            }
                        }
                    }
                    this.recordHistory();
                    // busted short-circuits, so a bust passes the turn without counting the
                    // attempt.
                    if (busted || ++this.attempts >= 3) {
                        this.nextPlayer();
                        flags |= 0x8;
                        break;
                    }
                    break;
                }
                case 7: {
                    ++this.turns[this.cursor];
                    // Hitting the current number moves the player on to the next; passing 20 sets
                    // 0xB and records the winner in chosen.
                    if (hitValue == this.scores[this.cursor]) {
                        ++this.scores[this.cursor];
                        flags |= 0x1;
                        if (this.scores[this.cursor] > 20) {
                            flags |= 0xB;
                            this.chosen = this.cursor;
                        }
                    }
                    this.recordHistory();
                    if (++this.attempts >= 3) {
                        this.nextPlayer();
                        flags |= 0x8;
                        break;
                    }
                    break;
                }
                case 1: {
                    ++this.turns[this.cursor];
                    // Only values of 15 and up count. 15 to 20 map to slots 0 to 5 (20 minus the
                    // value) with 2 marks for multiplier 4 and 3 for 8, else 1; values above 20
                    // use slot 6, with 2 marks only for 25 with multiplier 16. Lower values set
                    // 0x200 below.
                    if (hitValue >= 15) {
                        int slot = 6;
                        int markCount = 1;
                        if (hitValue <= 20) {
                            slot = 20 - hitValue;
                            if (multiplier == 4) {
                                markCount = 2;
                            }
                            if (multiplier == 8) {
                                markCount = 3;
                            }
                        }
                        else if (hitValue == 25 && multiplier == 16) {
                            markCount = 2;
                        }
                        // Each mark first goes toward closing the player's own slot, and 0x400 is
                        // set whenever this hit's remaining marks cover what is left. Marks past a
                        // closed slot score its value when some player still has it open, or with
                        // one player; 0x800 is set when all players have closed it. Example: 2
                        // left on 20 and multiplier 8 set 0x400 twice, close 20 and score 20 once
                        // if a rival is open.
                        while (markCount > 0) {
                            if (this.marks[this.cursor][slot] != 0) {
                                if (this.marks[this.cursor][slot] <= markCount) {
                                    flags |= 0x400;
                                }
                                --this.marks[this.cursor][slot];
                            }
                            else {
                                boolean unopened = true;
                                for (int k = 0; k < this.playerCount; ++k) {
                                    if (this.marks[k][slot] != 0) {
                                        unopened = false;
                                    }
                                }
                                if (unopened) {
                                    flags |= 0x800;
                                }
                                if (!unopened || this.playerCount == 1) {
                                    this.scores[this.cursor] += hitValue;
                                    flags |= 0x1000;
                                }
                            }
                            --markCount;
                        }
                        // 0x100 when all seven own slots are closed; it becomes a win, 0xA with
                        // chosen set, only if no other player has a higher score.
                        boolean winByClosure = true;
                        for (int slot2 = 0; slot2 < 7; ++slot2) {
                            if (this.marks[this.cursor][slot2] != 0) {
                                winByClosure = false;
                            }
                        }
                        if (winByClosure) {
                            flags |= 0x100;
                        }
                        for (int player = 0; player < this.playerCount; ++player) {
                            if (player != this.cursor && this.scores[player] > this.scores[this.cursor]) {
                                winByClosure = false;
                            }
                        }
                        if (winByClosure) {
                            flags |= 0xA;
                            this.chosen = this.cursor;
                        }
                    }
                    else {
                        flags |= 0x200;
                    }
                    this.recordHistory();
                    if (++this.attempts >= 3) {
                        this.nextPlayer();
                        flags |= 0x8;
                        break;
                    }
                    break;
                }
                case 4: {
                    // text is cleared again because mode 4 writes its own label in place of
                    // appendLabel's.
                    this.text.setLength(0);
                    // From round 9 on, only multipliers 16 and 32 count, rewritten as the round's
                    // number with multiplier 4 or 1, so they gain 2 or 1; any other hit scores
                    // nothing.
                    if (this.round >= 9) {
                        if (multiplier == 16) {
                            hitValue = this.round + 1;
                            multiplier = 4;
                        }
                        else if (multiplier == 32) {
                            hitValue = this.round + 1;
                            multiplier = 1;
                        }
                        else {
                            hitValue = 0;
                        }
                    }
                    // Hitting round + 1 gains 1, or 2 with multiplier 4 and 3 with multiplier 8;
                    // text gets the gain and then string 144 for 1 or 145 otherwise, while a miss
                    // gets string 143.
                    if (hitValue == this.round + 1) {
                        int gained = 1;
                        if (multiplier == 4) {
                            gained = 2;
                        }
                        if (multiplier == 8) {
                            gained = 3;
                        }
                        this.scores[this.cursor] += gained;
                        this.text.append(gained);
                        renderer.strings.readStringInto(this.text, 0, (gained == 1) ? 144 : 145);
                    }
                    else {
                        renderer.strings.readStringInto(this.text, 0, 143);
                    }
                    this.turns[this.cursor] = this.scores[this.cursor];
                    this.recordHistory();
                    if (++this.attempts >= 3) {
                        this.nextPlayer();
                        flags |= 0x8;
                        // Once round 9 is done and play is back at the leader, breakTie(true)
                        // either names the highest scorer or keeps only the tied players for more
                        // rounds.
                        if (this.round >= 9 && this.cursor == this.leader) {
                            this.breakTie(true);
                            if (this.chosen >= 0) {
                                flags |= 0xA;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 5:
                case 6: {
                    this.text.setLength(0);
                    // Points replace rather than add: the score becomes the turn's baseline plus
                    // the latest throw's points. Missing the round's number gives 5; hitting it
                    // gives 3, 4, 1 or 2 for multipliers 1, 2, 4 and 8, and any other multiplier
                    // keeps 5. Example: cycleLength 9 at round 10 targets 10 % 9 + 1 = 2.
                    int points = 5;
                    if (hitValue == this.round % this.cycleLength + 1) {
                        if (multiplier == 1) {
                            points = 3;
                        }
                        if (multiplier == 2) {
                            points = 4;
                        }
                        if (multiplier == 4) {
                            points = 1;
                        }
                        if (multiplier == 8) {
                            points = 2;
                        }
                    }
                    this.scores[this.cursor] = this.baseline + points;
                    // Strings 146 to 150 label points 1 to 5.
                    renderer.strings.readStringInto(this.text, 0, 146 + points - 1);
                    this.turns[this.cursor] = this.scores[this.cursor];
                    this.recordHistory();
                    // A 1-point throw ends the turn at once, the lowest result in a mode that
                    // finishFinishTurn ranks with breakTie(false); otherwise the turn ends after 3
                    // throws.
                    if (++this.attempts >= 3 || points == 1) {
                        flags |= this.finishTurn(0);
                    }
                    if (points == 1) {
                        flags |= 0x40;
                    }
                    if (points == 5) {
                        flags |= 0x80;
                        break;
                    }
                    break;
                }
            }
        }
        return flags;
    }

    /**
     * Ends a turn in modes 5 and 6 and returns flags with 0x8 added; other modes get flags back
     * unchanged. Once cycleLength rounds are done and play returns to the leader, breakTie(false)
     * ranks the lowest score best: a single winner adds 0x2, a tie leaves only the tied players in
     * play.
     */
    public final int finishTurn(int flags) {
        switch (this.mode) {
            case 5:
            case 6: {
                this.nextPlayer();
                flags |= 0x8;
                if (this.round >= this.cycleLength && this.cursor == this.leader) {
                    this.breakTie(false);
                    if (this.chosen >= 0) {
                        flags |= 0x2;
                    }
                    break;
                }
                break;
            }
        }
        return flags;
    }

    /**
     * Chooses a board number and a radius for the current player from mode, score and hint bits in
     * flags, then turns them into hitX and hitY around (centerX, centerY). Returns false only in
     * modes 5 and 6 when the handicap rules below call for a miss; the point is still computed.
     * Mode 0 leaves hitValue and radius at 0, and radius 0 puts the point at the center whatever
     * the number.
     */
    public final boolean pickTarget(int flags, int centerX, int centerY) {
        boolean pickable = true;
        int hitValue = 0;
        int radius = 0;
        int zone = flags & 0x3;
        switch (this.mode) {
            case 1: {
                // rival alternates between players 0 and 1 by the low bit of cursor + 1; each
                // side's lowest open slot is the first with marks left, or 7 when all are closed.
                final int rival = this.cursor + 1 & 0x1;
                int lowestMine = 0;
                while (lowestMine < 7 && this.marks[this.cursor][lowestMine] == 0) {
                    ++lowestMine;
                }
                int lowestRival = 0;
                while (lowestRival < 7 && this.marks[rival][lowestRival] == 0) {
                    ++lowestRival;
                }
                // Hint bits 0xC can force an aim: 0x4 aims at the center while slot 6 is open, 0x8
                // at 16 while slot 4, the 16 slot, is open.
                if ((flags & 0xC) == 0x4 && this.marks[this.cursor][6] != 0) {
                    radius = 0;
                    hitValue = 0;
                    break;
                }
                if ((flags & 0xC) == 0x8 && this.marks[this.cursor][4] != 0) {
                    hitValue = 16;
                    radius = 1335541;
                    break;
                }
                boolean targetRival = false;
                if (lowestMine >= 7) {
                    targetRival = true;
                }
                switch (flags & 0x10) {
                    case 16: {
                        if (this.scores[this.cursor] < this.scores[rival]) {
                            targetRival = true;
                            break;
                        }
                        break;
                    }
                }
                // Chase the rival's lowest open number when all own slots are closed, when bit
                // 0x10 is set and the player trails, or when the rival is further along and the
                // player leads by at most 10 times the value in bits 12 to 18. Example: value 2
                // and a rival on 10: a player on 30 chases (30 < 31), one on 31 does not.
                if (lowestMine > lowestRival && this.scores[this.cursor] < this.scores[rival] + ((flags >> 12 & 0x7F) * 10 + 1)) {
                    targetRival = true;
                }
                final int laneIndex = targetRival ? lowestRival : lowestMine;
                // Lane 6 or 7, slot 6 or everything closed, aims at the center.
                if (laneIndex >= 6) {
                    radius = 0;
                    hitValue = 0;
                    break;
                }
                hitValue = 20 - laneIndex;
                // Radius follows the own marks left in the lane, counted as 3 when the rival still
                // has it open: 1 left picks 1818132, 0 left keeps radius 0, and 2, 3 or more pick
                // 1335541.
                int laneMarks = this.marks[this.cursor][laneIndex];
                if (this.marks[rival][laneIndex] > 0) {
                    laneMarks = 3;
                }
                switch (laneMarks) {
                    default: {
                        radius = 1335541;
                        break;
                    }
                    case 1: {
                        radius = 1818132;
                        break;
                    }
                    case 2: {
                        radius = 1335541;
                        break;
                    }
                    case 0: {
                        break;
                    }
                }
                break;
            }
            case 7: {
                hitValue = this.scores[this.cursor];
                radius = 1818132;
                break;
            }
            case 2:
            case 3: {
                radius = 1335541;
                // Bits 0x60 set the fallback aim used when no rule below applies: 20, 19, the
                // center (20 with radius 0) or 16.
                switch (flags & 0x60) {
                    case 0: {
                        hitValue = 20;
                        break;
                    }
                    case 32: {
                        hitValue = 19;
                        break;
                    }
                    case 64: {
                        hitValue = 20;
                        radius = 0;
                        break;
                    }
                    case 96: {
                        hitValue = 16;
                        break;
                    }
                }
                // Before the first counted throw the number comes from bits 19 to 23 of flags, at
                // radius 2177269.
                if (this.scores[this.cursor] == this.targetScore) {
                    hitValue = (flags >> 19 & 0x1F);
                    radius = 2177269;
                    break;
                }
                // An even score of 40 or less aims at half of it at radius 2177269; 32 aims at 16.
                if (this.scores[this.cursor] <= 40 && (this.scores[this.cursor] & 0x1) == 0x0) {
                    radius = 2177269;
                    hitValue = this.scores[this.cursor] >> 1;
                    break;
                }
                // At 50 on the third throw, attempts 2, the aim is the center.
                if (this.scores[this.cursor] == 50 && this.attempts == 2) {
                    radius = 0;
                    break;
                }
                // These four scores aim at (score - 50) / 3: 110, 107, 104 and 101 give 20, 19, 18
                // and 17.
                if (this.scores[this.cursor] == 110 || this.scores[this.cursor] == 107 || this.scores[this.cursor] == 104 || this.scores[this.cursor] == 101) {
                    radius = 1335541;
                    hitValue = (this.scores[this.cursor] - 50) / 3;
                    break;
                }
                // First search: the first offsets entry whose subtraction leaves 1 to 20 gives
                // that remainder at radius 1818132. Example: 45 - 32 = 13, so 45 aims at 13.
                int doubleIndex = 0;
                while (doubleIndex < 20) {
                    final int remainder = this.scores[this.cursor] - this.offsets[doubleIndex];
                    if (remainder > 0 && remainder <= 20) {
                        hitValue = remainder;
                        radius = 1818132;
                        break;
                    }
                    ++doubleIndex;
                }
                // Second search, per offset: the remainder halved, if even, at radius 2177269,
                // else divided by 3 at radius 1335541, whichever first lands in 1 to 20; after a
                // failed halving residual is doubled back so the 3 test sees the whole remainder.
                // Example: 100 fails both tests for 32, 16 and 8; at 40, 60 halves to 30, too big,
                // but 60 / 3 = 20.
                if (doubleIndex >= 20) {
                    int tripleIndex = 0;
                    while (tripleIndex < 20) {
                        int residual = this.scores[this.cursor] - this.offsets[tripleIndex];
                        if (residual % 2 == 0) {
                            residual >>= 1;
                            if (residual > 0 && residual <= 20) {
                                hitValue = residual;
                                radius = 2177269;
                                break;
                            }
                            residual = residual << 1;
                        }
                        if (residual % 3 == 0) {
                            residual /= 3;
                            if (residual > 0 && residual <= 20) {
                                hitValue = residual;
                                radius = 1335541;
                                break;
                            }
                        }
                        ++tripleIndex;
                    }
                    // Fallback only on the first throw of a turn at 170 or less, at radius
                    // 1335541; the seven listed scores of 130 and up keep the aim from bits 0x60,
                    // and past these conditions that aim stands too.
                    if (tripleIndex >= 20 && this.attempts == 0 && this.scores[this.cursor] <= 170) {
                        radius = 1335541;
                        if (this.scores[this.cursor] >= 130) {
                            if (this.scores[this.cursor] == 169 || this.scores[this.cursor] == 168 || this.scores[this.cursor] == 166 || this.scores[this.cursor] == 165 || this.scores[this.cursor] == 163 || this.scores[this.cursor] == 162 || this.scores[this.cursor] == 159) {
                                break;
                            }
                            hitValue = 20;
                            if (this.scores[this.cursor] == 137) {
                                hitValue = 17;
                            }
                            break;
                        }
                        else {
                            // Below 130 most scores aim at 20, some at 15, 17, 18 or 19, and 125
                            // at the center.
                            switch (this.scores[this.cursor]) {
                                default: {
                                    hitValue = 20;
                                    break;
                                }
                                case 95: {
                                    hitValue = 15;
                                    break;
                                }
                                case 97:
                                case 99:
                                case 107:
                                case 119:
                                case 123:
                                case 127:
                                case 129: {
                                    hitValue = 19;
                                    break;
                                }
                                case 101: {
                                    hitValue = 17;
                                    break;
                                }
                                case 104:
                                case 122:
                                case 128: {
                                    hitValue = 18;
                                    break;
                                }
                                case 125: {
                                    radius = 0;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Mode 4 aims at the round's number with a radius picked by the two zone bits;
                // from round 9 on it aims at the center.
                hitValue = this.round + 1;
                switch (zone) {
                    case 0: {
                        radius = 1818132;
                        break;
                    }
                    case 1: {
                        radius = 1576836;
                        break;
                    }
                    default: {
                        radius = 1335541;
                        break;
                    }
                }
                if (this.round >= 9) {
                    radius = 0;
                    break;
                }
                break;
            }
            case 5:
            case 6: {
                hitValue = this.round % this.cycleLength + 1;
                boolean handicapMiss = false;
                // needed is score minus baseline, the points held this turn; 0, before any throw,
                // is treated as 6, above every threshold below.
                int needed = this.scores[this.cursor] - this.baseline;
                if (needed == 0) {
                    needed = 6;
                }
                // handicapMiss, a false return, is set in zone 0 at 4 points or fewer, in zone 1
                // at 3 or fewer or at 4 from the third throw, and in other zones at 3 or fewer.
                // Zones 1 and up aim at radius 2177269 on early throws and 1335541 after one throw
                // (zone 1) or two (others).
                switch (zone) {
                    case 0: {
                        if (needed <= 4) {
                            handicapMiss = true;
                        }
                        radius = 1335541;
                        break;
                    }
                    case 1: {
                        if (needed <= 3) {
                            handicapMiss = true;
                        }
                        if (needed <= 4 && this.attempts >= 2) {
                            handicapMiss = true;
                        }
                        if (this.attempts >= 1) {
                            radius = 1335541;
                            break;
                        }
                        radius = 2177269;
                        break;
                    }
                    default: {
                        if (needed <= 3) {
                            handicapMiss = true;
                        }
                        if (this.attempts >= 2) {
                            radius = 1335541;
                            break;
                        }
                        radius = 2177269;
                        break;
                    }
                }
                if (handicapMiss) {
                    pickable = false;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // index of the number in board order, starting at 20
        int segment;
        switch (hitValue) {
            case 1: {
                segment = 1;
                break;
            }
            case 2: {
                segment = 8;
                break;
            }
            case 3: {
                segment = 10;
                break;
            }
            case 4: {
                segment = 3;
                break;
            }
            case 5: {
                segment = 19;
                break;
            }
            case 6: {
                segment = 5;
                break;
            }
            case 7: {
                segment = 12;
                break;
            }
            case 8: {
                segment = 14;
                break;
            }
            case 9: {
                segment = 17;
                break;
            }
            case 10: {
                segment = 6;
                break;
            }
            case 11: {
                segment = 15;
                break;
            }
            case 12: {
                segment = 18;
                break;
            }
            case 13: {
                segment = 4;
                break;
            }
            case 14: {
                segment = 16;
                break;
            }
            case 15: {
                segment = 7;
                break;
            }
            case 16: {
                segment = 13;
                break;
            }
            case 17: {
                segment = 9;
                break;
            }
            case 18: {
                segment = 2;
                break;
            }
            case 19: {
                segment = 11;
                break;
            }
            case 20: {
                segment = 0;
                break;
            }
            default: {
                // Values outside 1 to 20 use segment 20, which gives angle 16384.
                segment = 20;
                break;
            }
        }
        // Segments are 16384 / 20 angle units apart; segment 2, the number 18, gives angle 1638.
        final int angle = segment * 16384 / 20;
        // While revealing the aim is forced to the center.
        if (this.revealing) {
            radius = 0;
        }
        // Same 14-bit fixed-point scaling as the mode 0 target, but the y part is subtracted from
        // centerY.
        this.hitX = centerX + (int)(radius * (long)renderer.sin(angle) >> 14);
        this.hitY = centerY - (int)(radius * (long)renderer.sin(angle + 4096) >> 14);
        return pickable;
    }

    public final boolean isClassic() {
        if (this.mode == 0) {
            return true;
        }
        return false;
    }

    /**
     * False for modes 4, 5 and 6, whose play order handleHit fills from the back.
     */
    final boolean isSimpleMode() {
        return this.mode != 5 && this.mode != 6 && this.mode != 4;
    }
}
