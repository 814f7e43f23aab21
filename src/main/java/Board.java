/*
 * Runs one hand of Dou Dizhu on a GameScreen. deal hands out a shuffled deck, and each call to
 * advance counts down delay before it moves the game through bidding, play and settlement, while
 * handleKey takes the player's bids, card choices and plays. The player's and the computer's plays
 * both go through counts, filled by countRanks, and then classify or find, which name the play and
 * its top rank; beats checks that against the table before play moves the cards out of the hand.
 * next and pass hand the turn on and clear the table once a play has gone round unbeaten, and
 * finish settles the stake when a hand empties. paint draws the table, the hand and the settlement
 * or chat box from this same state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 牌桌：一局斗地主，从发牌、叫地主、出牌到结算。
 *
 * A card is 0 to 53. card / 4 is its rank, 0 for 3 up to 11 for A and 12 for 2, and card % 4 its
 * suit, odd suits red. 52 and 53 are the small and the big joker, ranks 13 and 14. Seat 0 is the
 * player, seats 1 and 2 the computer players; seat i plays selectedTeam[i].
 */
public final class Board {
    /**
     * Indexed by rank(card), so the two jokers take the last two names.
     */
    private static final String[] RANKS = new String[]{
            "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2", "小王", "大王"};
    /**
     * Play types: 1 single, 2 pair, 3 triple, 4 triple with a single, 5 triple with a pair, 6
     * straight, 7 pair sequence, 8 plane, 9 plane with singles, 10 plane with pairs, 11 four with
     * two singles, 12 four with two pairs, 13 bomb, 14 rocket. WIDTH is the cards of each rank in
     * the play's run, KICKER the cards of each kicker (0 for none) and MIN_RUN the fewest ranks in
     * the run.
     */
    private static final int[] WIDTH = new int[]{0, 1, 2, 3, 3, 3, 1, 2, 3, 3, 3, 4, 4, 4};
    private static final int[] KICKER = new int[]{0, 0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 1, 2, 0};
    /**
     * For a straight, 5 means 3-4-5-6-7 is the shortest; for a pair sequence, 3 means three pairs.
     */
    private static final int[] MIN_RUN = new int[]{0, 1, 1, 1, 1, 1, 5, 3, 2, 2, 2, 1, 1, 1};
    private static final String LEGEND = "左右键选牌，上键或5键提牌，左软键出牌，下键不出，右软键菜单";

    public int delay; // advance 下一步之前要等的帧数。
    private GameScreen screen;

    /**
     * Shuffled order of all 54 cards; after deal, deck[51] to deck[53] stay the landlord's cards
     * and are drawn from here.
     */
    private int[] deck;
    /**
     * 20 slots per seat, enough for a landlord's 17 plus 3; only the first handSize[seat] entries
     * count.
     */
    private int[][] hands;
    private int[] handSize;
    private int[][] shown; // 各家最近出的牌。
    private int[] shownSize; // -1 为不出。
    /**
     * One flag per slot of the player's hand, toggled by handleKey and cleared by play or a pass.
     */
    private boolean[] raised;
    /**
     * Marks that computerMove fills for its seat before handing them to play.
     */
    private boolean[] chosen;
    /**
     * Slot of the player's hand under the cursor, kept in range by refresh.
     */
    private int cursor;

    private int phase; // 0=无牌局，1=叫地主，2=出牌，3=结算。
    private int turn;
    /**
     * Refusals in this deal; at 3, advance deals again.
     */
    private int bids;
    /**
     * -1 while bidding, which makes drawTable show the bottom cards face down.
     */
    private int landlord;
    private int lastSeat; // 桌上那手牌是谁出的。
    /**
     * Type and top rank of the play on the table, as classify or find named it; beats compares a
     * new play with them.
     */
    private int tableType;
    private int tableSize; // 0 表示该 lastSeat 重新领出。
    private int tableKey;
    /**
     * Top rank of the play about to be made, set by classify for the player or by computerMove,
     * and copied to tableKey by play.
     */
    private int key;
    /**
     * Counts bombs, rockets and a spring; the stake is 10 shifted left by it.
     */
    private int doubling;
    /**
     * Plays made by each seat this hand, read by finish for the spring test.
     */
    private int[] plays;
    private boolean won;
    private int stake;

    /**
     * Cards per rank, filled by countRanks and read by classify and find.
     */
    private int[] counts;
    /**
     * Cards per rank that a found play takes, written by find, or by computerMove for a rocket.
     */
    private int[] picked;
    private String message;
    /**
     * Steps the chat line stays up, counted down by advance.
     */
    private int messageTimer;

    public Board(GameScreen screen) {
        this.screen = screen;
        this.deck = new int[54];
        this.hands = new int[3][20];
        this.handSize = new int[3];
        this.shown = new int[3][20];
        this.shownSize = new int[3];
        this.raised = new boolean[20];
        this.chosen = new boolean[20];
        this.plays = new int[3];
        this.counts = new int[15];
        this.picked = new int[15];
        this.landlord = -1;
    }

    /**
     * Cards below 52 give card / 4, so card 50 is rank 12, a 2; 52 and 53 give 13 and 14.
     */
    private static int rank(int card) {
        return card < 52 ? card >> 2 : card - 39;
    }

    /**
     * Gathers all 54 cards and shuffles them. The hand in progress, if any, is given up.
     */
    public final void shuffle() {
        for(int i = 0; i < 54; ++i) {
            this.deck[i] = i;
        }

        // Swaps each position, from the top down, with one drawn by randomInRange(0, i), in the
        // manner of a Fisher–Yates shuffle.
        for(int i = 53; i > 0; --i) {
            int j = GameScreen.randomInRange(0, i);
            int card = this.deck[i];
            this.deck[i] = this.deck[j];
            this.deck[j] = card;
        }

        // Empties the hands and the shown plays and zeroes the play counts, so nothing of the last
        // hand is drawn or counted.
        for(int seat = 0; seat < 3; ++seat) {
            this.handSize[seat] = 0;
            this.shownSize[seat] = 0;
            this.plays[seat] = 0;
        }

        this.phase = 0;
        this.landlord = -1;
    }

    /**
     * 发牌：每家 17 张，留 3 张底牌（deck 51 到 53），从随机一家开始叫地主。
     */
    public final void deal() {
        this.shuffle();

        // Cards go round the seats: deck[i] lands in seat i % 3, slot i / 3, so deck[4] becomes
        // seat 1's second card.
        for(int i = 0; i < 51; ++i) {
            this.hands[i % 3][i / 3] = this.deck[i];
        }

        for(int seat = 0; seat < 3; ++seat) {
            this.handSize[seat] = 17;
        }

        // Clears all 20 flags, since a landlord's hand of the last deal used the top three slots.
        for(int i = 0; i < 20; ++i) {
            this.raised[i] = false;
        }

        this.cursor = 0;
        this.bids = 0;
        this.tableSize = 0;
        this.doubling = 0;
        this.messageTimer = 0;
        // The first bidder is drawn at random; delay 10 lets advance start the bidding only after
        // ten steps.
        this.turn = GameScreen.randomInRange(0, 2);
        this.phase = 1;
        this.delay = 10;
        // Zero makes the next advance restart the music, now with the bidding clip.
        this.screen.musicCounter = 0;
    }

    /**
     * Keeps every hand sorted by rank, so that cards just taken fall into place, and the cursor on
     * a card of the player's hand.
     */
    public final void refresh() {
        // Insertion sort by card number, which also orders by rank because rank grows with the
        // number.
        for(int seat = 0; seat < 3; ++seat) {
            int[] hand = this.hands[seat];
            for(int i = 1; i < this.handSize[seat]; ++i) {
                for(int j = i; j > 0 && hand[j - 1] > hand[j]; --j) {
                    int card = hand[j];
                    hand[j] = hand[j - 1];
                    hand[j - 1] = card;
                }
            }
        }

        // An empty hand gives -1 here, which the next test lifts back to 0.
        if (this.cursor >= this.handSize[0]) {
            this.cursor = this.handSize[0] - 1;
        }

        if (this.cursor < 0) {
            this.cursor = 0;
        }
    }

    public final void advance() {
        // The music starts again whenever musicCounter is back at 0: a new deal, a bid, music
        // switched in the settings, the pause menu, or an effect that has had its time.
        if (this.screen.musicCounter++ == 0) {
            if (this.screen.musicOn) {
                // One clip loops during bidding, the other in every other phase.
                GameCanvas.playLoop(this.phase == 1 ? this.screen.selectSound : this.screen.cancelSound);
            } else {
                GameCanvas.stopMusic();
            }
        }

        if (this.messageTimer > 0) {
            --this.messageTimer;
        }

        // While delay runs, nothing else moves, so each bid or play is followed by a pause of that
        // many calls.
        if (this.delay > 0) {
            --this.delay;
            return;
        }

        switch(this.phase) {
        case 1:
            if (this.bids == 3) {
                // 三家都不叫，重新发牌。
                this.deal();
            } else if (this.turn != 0) {
                // A computer seat bids when strength reaches 7, for example both jokers (3 + 4),
                // or three 2s and an A (2 + 2 + 2 + 1).
                this.bid(this.strength(this.turn) >= 7);
            } else if (!this.screen.dialogVisible) {
                this.screen.showDialog("叫地主？", true);
            }
            break;
        case 2:
            if (this.turn != 0) {
                // Computer seats act on their own turn; the player's turn waits for keys.
                this.computerMove();
            } else if (GameCanvas.idleTicks > 150) {
                // 玩家久不出牌，下家催一催。
                GameCanvas.idleTicks = 0;
                this.say(1, TextEntry.phrases[GameScreen.randomInRange(0, 1)]);
            }
            break;
        case 3:
            // Mode 0 asks whether to play again; in mode 1, handleKey waits for a confirm key
            // instead.
            if (this.screen.gameMode == 0 && !this.screen.dialogVisible) {
                this.screen.showChoiceDialog("再来一局", "返回", false);
            }
        }
    }

    public final void handleKey(int keyCode) {
        // Confirm keys answer dialogs and end the mode 1 game; -5 and 5 also raise cards further
        // down.
        boolean confirm = keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5;
        // -7 goes to state 7 before any other key handling, in every phase.
        if (keyCode == -7) {
            this.screen.changeState(7);
            return;
        }

        // GameScreen moves the dialog's choice; the table acts on confirm.
        if (this.screen.dialogVisible) {
            if (confirm) {
                this.screen.hideDialog();
                this.sound(this.screen.confirmSound);
                // While bidding, choice 0 is a bid; at settlement, choice 0 deals again and the
                // other returns to character selection.
                if (this.phase == 1) {
                    this.bid(this.screen.dialogChoice == 0);
                } else if (this.screen.dialogChoice == 0) {
                    this.deal();
                } else {
                    GameCanvas.stopMusic();
                    this.screen.selectCharacter(this.screen.selectedTeam[0]);
                }
            }
            return;
        }

        // 体验版打完一局，回主菜单。
        if (this.phase == 3 && this.screen.gameMode == 1 && confirm) {
            GameCanvas.stopMusic();
            this.screen.changeState(1);
            return;
        }

        // Card keys only count during play and on the player's own turn.
        if (this.phase != 2 || this.turn != 0) {
            return;
        }

        switch(keyCode) {
        case -3:
        case Canvas.KEY_NUM4:
            if (this.cursor > 0) {
                --this.cursor;
                this.sound(this.screen.moveSound);
            }
            break;
        case -4:
        case Canvas.KEY_NUM6:
            if (this.cursor < this.handSize[0] - 1) {
                ++this.cursor;
                this.sound(this.screen.moveSound);
            }
            break;
        case -1:
        case Canvas.KEY_NUM2:
        case -5:
        case Canvas.KEY_NUM5:
            // Toggles the card under the cursor; the raised cards are what a play takes.
            this.raised[this.cursor] = !this.raised[this.cursor];
            this.sound(this.screen.moveSound);
            break;
        case -6:
            // Counts the raised cards by rank; classify then names the play and sets key, which
            // beats compares with tableKey.
            int size = this.countRanks(0, this.raised);
            int type = this.classify(size);
            if (type == 0) {
                this.sound(this.screen.errorSound);
                this.screen.showToast("不成牌型！", 15);
            } else if (!this.beats(type, size)) {
                this.sound(this.screen.errorSound);
                this.screen.showToast("管不上！", 15);
            } else {
                // When this answers another seat's play, that seat may speak, at random.
                if (this.tableSize > 0 && GameScreen.randomInRange(0, 2) == 0) {
                    this.say(this.lastSeat, TextEntry.phrases[6]);
                }
                this.play(this.raised, type);
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            // 领出时不能不出。
            if (this.tableSize > 0) {
                // Drops any raised cards so that none stay up for the next turn.
                for(int i = 0; i < 20; ++i) {
                    this.raised[i] = false;
                }
                this.pass();
            }
        }
    }

    /**
     * Scores a seat's high cards as the computer's bidding gauge.
     */
    private int strength(int seat) {
        // A counts 1, 2 counts 2, the jokers 3 and 4.
        int points = 0;
        for(int i = 0; i < this.handSize[seat]; ++i) {
            int r = rank(this.hands[seat][i]);
            if (r >= 11) {
                points += r - 10;
            }
        }

        return points;
    }

    /**
     * Takes the answer of the seat whose turn it is; delay 10 spaces out the bids.
     */
    private void bid(boolean yes) {
        if (yes) {
            // 地主拿底牌并先出。
            this.landlord = this.turn;
            for(int i = 0; i < 3; ++i) {
                // The bottom cards fill slots 17 to 19, behind the 17 dealt.
                this.hands[this.turn][17 + i] = this.deck[51 + i];
            }

            this.handSize[this.turn] = 20;
            // With lastSeat set to the landlord and an empty table, the landlord leads; turn does
            // not move.
            this.lastSeat = this.turn;
            this.tableSize = 0;
            this.phase = 2;
            this.say(this.turn, "叫地主！");
            this.screen.musicCounter = 0;
        } else {
            // A refusal passes the question to the next seat; the third refusal makes advance deal
            // again.
            ++this.bids;
            this.say(this.turn, "不叫");
            this.turn = (this.turn + 1) % 3;
        }

        this.delay = 10;
    }

    private void computerMove() {
        int seat = this.turn;
        int type = this.tableType;
        int size = this.tableSize;
        // Counts the whole hand; the seat always has cards here, because a hand that empties ends
        // the game.
        this.countRanks(seat, null);
        int top = -1;
        if (size == 0) {
            // Leading, it plays all the cards of its lowest rank.
            int low = 0;
            // Stops at the first rank the seat holds.
            while(this.counts[low] == 0) {
                ++low;
            }

            size = this.counts[low];
            // Counts 1 to 3 are also the type numbers for single, pair and triple, and four of a
            // rank is led as a bomb. Searching above low - 1 makes find return low itself: holding
            // two 5s as its lowest rank, the seat leads that pair with top 2.
            type = size == 4 ? 13 : size;
            top = this.find(type, size, low - 1, false);
        } else if (seat == this.landlord || this.lastSeat == this.landlord) {
            // 农民不管同伴的牌。先找同型最小的，再找炸弹，最后火箭。
            if (type < 13) {
                top = this.find(type, size, this.tableKey, false);
            }

            // With no play of the same type, any bomb will do, unless the table holds a bomb,
            // which must be topped; a rocket on the table skips this step.
            if (top < 0 && type < 14) {
                type = 13;
                size = 4;
                top = this.find(13, 4, this.tableType == 13 ? this.tableKey : -1, false);
            }

            // The rocket needs one of each joker, so picked takes ranks 13 and 14 once each.
            if (top < 0 && this.counts[13] > 0 && this.counts[14] > 0) {
                type = 14;
                for(int r = 0; r < 15; ++r) {
                    this.picked[r] = r >= 13 ? 1 : 0;
                }
                top = 14;
            }

            if (top >= 0 && type < 13 && GameScreen.randomInRange(0, 2) == 0) {
                this.say(seat, TextEntry.phrases[3]);
            }
        }

        // Also reached when a farmer follows its partner, since neither search runs then.
        if (top < 0) {
            if (GameScreen.randomInRange(0, 2) == 0) {
                this.say(seat, TextEntry.phrases[GameScreen.randomInRange(4, 5)]);
            }
            this.pass();
            return;
        }

        // Marks the first cards of each picked rank; the hand is sorted, so the chosen cards come
        // first in slot order.
        for(int i = 0; i < this.handSize[seat]; ++i) {
            int r = rank(this.hands[seat][i]);
            this.chosen[i] = this.picked[r] > 0;
            if (this.chosen[i]) {
                --this.picked[r];
            }
        }

        // key must hold the top before play copies it to tableKey.
        this.key = top;
        this.play(this.chosen, type);
    }

    /**
     * Counts by rank the cards of a seat's hand that marks holds (all of them when marks is null),
     * and returns how many there are.
     */
    private int countRanks(int seat, boolean[] marks) {
        int size = 0;
        for(int r = 0; r < 15; ++r) {
            this.counts[r] = 0;
        }

        // For example, a raised 3, 3 and 7 give counts[0] = 2 and counts[4] = 1, and the method
        // returns 3.
        for(int i = 0; i < this.handSize[seat]; ++i) {
            if (marks == null || marks[i]) {
                ++this.counts[rank(this.hands[seat][i])];
                ++size;
            }
        }

        return size;
    }

    /**
     * 认牌型：counts 中的 size 张牌是什么牌型（不成牌型为 0），其点数放在 key。
     */
    private int classify(int size) {
        // The rocket is tested first, since find has no type for two different jokers.
        if (size == 2 && this.counts[13] == 1 && this.counts[14] == 1) {
            this.key = 14;
            return 14;
        }

        // Types are tried from 13 down and the first that fits wins. Example: 3 3 3 4 4 4 5 6,
        // size 8, fails 13 to 10 and becomes type 9, a plane with singles, with key 1.
        for(int type = 13; type > 0; --type) {
            this.key = this.find(type, size, -1, true);
            if (this.key >= 0) {
                return type;
            }
        }

        return 0;
    }

    /**
     * Looks in counts for a play of the given type and size whose run tops above the given rank,
     * and returns that top rank, or -1. With exact, every counted card must belong to the play and
     * the highest top is taken (naming a play); otherwise the lowest top with the lowest kickers
     * is taken into picked (a computer seat's search). 2 and the jokers are in no run of two or
     * more ranks.
     */
    private int find(int type, int size, int above, boolean exact) {
        int width = WIDTH[type];
        int kicker = KICKER[type];
        // Only straights, pair sequences and planes take their run length from the size: 3 3 3 4 4
        // 4 5 6 as type 9 gives 8 / (3 + 1) = 2 ranks.
        int run = type >= 6 && type <= 10 ? size / (width + kicker) : 1;
        // Four with two takes two kickers, a plane takes one for each rank of its run, and a
        // triple with a kicker takes one.
        int kickers = kicker == 0 ? 0 : (type >= 11 ? 2 : run);
        // A size that does not fit the shape exactly, or a run below MIN_RUN, fails at once.
        if (run < MIN_RUN[type] || run * width + kickers * kicker != size) {
            return -1;
        }

        int found = -1;
        // Runs of two or more ranks stop below rank 12, which leaves out 2 and the jokers;
        // single-rank shapes go up to the big joker.
        for(int top = above + 1; top < 15 && (run == 1 || top < 12); ++top) {
            // A run must start at rank 0 or above.
            boolean ok = top - run + 1 >= 0;
            int left = kickers;
            for(int r = 0; r < 15; ++r) {
                // Takes width cards from each rank of the run, top - run + 1 to top; ok fails if
                // any rank is short.
                this.picked[r] = r <= top && r > top - run ? width : 0;
                if (this.counts[r] < this.picked[r]) {
                    ok = false;
                }
            }

            // In exact mode every card outside the run must split into whole kickers; otherwise
            // kickers come from the lowest ranks outside the run that have enough spare cards.
            for(int r = 0; ok && r < 15; ++r) {
                int spare = this.counts[r] - this.picked[r];
                if (exact) {
                    // spare % kicker lets one rank give two singles, as with the two 5s of 4 4 4 4
                    // 5 5, four with two singles.
                    ok = kicker == 0 ? spare == 0 : spare % kicker == 0;
                } else if (left > 0 && kicker > 0 && this.picked[r] == 0 && spare >= kicker) {
                    this.picked[r] = kicker;
                    --left;
                }
            }

            // Exact mode keeps searching so that the highest top wins; the search mode returns the
            // first, lowest top that found all its kickers.
            if (ok && (exact || left == 0)) {
                if (!exact) {
                    return top;
                }
                found = top;
            }
        }

        return found;
    }

    /**
     * 能否管上桌上的牌：同型同张数点数大，炸弹管非炸弹和小炸弹，火箭管一切。
     */
    private boolean beats(int type, int size) {
        // When leading, any play goes, and a rocket beats everything.
        if (this.tableSize == 0 || type == 14) {
            return true;
        }

        if (this.tableType == 14) {
            return false;
        }

        // A bomb beats any non-bomb, or a lower bomb.
        if (type == 13) {
            return this.tableType != 13 || this.key > this.tableKey;
        }

        // Otherwise type and card count must match and the top must be higher: 6 6 (key 3) beats 5
        // 5 (key 2).
        return type == this.tableType && size == this.tableSize && this.key > this.tableKey;
    }

    /**
     * Moves the marked cards of the turn's seat to its shown play and packs the rest down in their
     * order.
     */
    private void play(boolean[] marks, int type) {
        int seat = this.turn;
        int size = 0;
        int kept = 0;
        for(int i = 0; i < this.handSize[seat]; ++i) {
            if (marks[i]) {
                this.shown[seat][size++] = this.hands[seat][i];
            } else {
                this.hands[seat][kept++] = this.hands[seat][i];
            }
            // Clears each mark, so raised is empty after the player plays.
            marks[i] = false;
        }

        this.handSize[seat] = kept;
        this.shownSize[seat] = size;
        this.tableType = type;
        this.tableSize = size;
        this.tableKey = this.key;
        this.lastSeat = seat;
        ++this.plays[seat];
        this.sound(this.screen.confirmSound);
        // 炸弹和火箭翻倍。
        if (type >= 13) {
            ++this.doubling;
            // A seat other than the one that played replies: seat 1 after seats 0 and 2, and seat
            // 2 after seat 1.
            this.say(seat == 1 ? 2 : 1, TextEntry.phrases[7]);
        }

        // An empty hand ends the game at once, before the turn moves.
        if (kept == 0) {
            this.finish(seat);
        } else {
            this.next();
        }
    }

    private void pass() {
        // -1 makes drawPlay show 不出 for this seat.
        this.shownSize[this.turn] = -1;
        this.next();
    }

    private void next() {
        this.turn = (this.turn + 1) % 3;
        // The seat about to act loses its old play from the table view.
        this.shownSize[this.turn] = 0;
        // 两家都不要，出牌的一家重新领出。
        if (this.turn == this.lastSeat) {
            this.tableSize = 0;
            for(int seat = 0; seat < 3; ++seat) {
                this.shownSize[seat] = 0;
            }
        }

        // Gives each turn the same pause of ten advance calls.
        this.delay = 10;
    }

    /**
     * The first seat to empty its hand wins for its side. The stake of 10 doubles for each bomb
     * or rocket and for a spring: the losers played no card, or the landlord only its first lead.
     */
    private void finish(int seat) {
        this.phase = 3;
        // Spring: the landlord wins while both farmers never played, or the farmers win while the
        // landlord played only once.
        if (seat == this.landlord ? this.plays[(seat + 1) % 3] + this.plays[(seat + 2) % 3] == 0 : this.plays[this.landlord] == 1) {
            ++this.doubling;
        }

        // Example: one bomb and a spring give doubling 2 and a stake of 10 << 2 = 40.
        this.stake = 10 << this.doubling;
        // True when the player is on the winning side: the landlord wins with the player as
        // landlord, or a farmer wins with the player as farmer.
        this.won = seat == this.landlord == (this.landlord == 0);
        this.screen.adjustFunds(this.stake, this.won ? 0 : seat);
        this.screen.recordResult(this.landlord == 0, this.won ? this.stake : -this.stake);
        this.screen.updateStreak(!this.won, this.screen.selectedTeam[0]);
        this.sound(this.won ? this.screen.winSound : this.screen.loseSound);
        // 达到开启条件时开启下一个角色。
        int next = this.screen.selectedTeam[0] < 3 ? 3 : this.screen.selectedTeam[0] + 1;
        if (this.screen.checkUnlock() && next < 8 && this.screen.locked[next]) {
            this.screen.locked[next] = false;
            this.screen.showToast(this.screen.nameTable.get(next) + "已开启！", 30);
            this.sound(this.screen.rewardSound);
        }

        this.screen.saveSettings();
        this.screen.saveBestFunds();
        GameCanvas.saveData();
        // delay 30 holds the result before advance offers the next step.
        this.delay = 30;
    }

    private void say(int seat, String phrase) {
        // '@' 之前是名字，之后是话，颜色不同。
        this.message = this.screen.nameTable.get(this.screen.selectedTeam[seat]) + "：@" + phrase;
        // 40 steps, run down by advance.
        this.messageTimer = 40;
        this.screen.textScroll = 0;
    }

    private void sound(SoundClip clip) {
        if (this.screen.effectsOn) {
            GameCanvas.playOnce(clip);
            // 音效放完再接着放音乐。
            this.screen.musicCounter = -20;
        }
    }

    private static void drawCard(Graphics g, int card, int x, int y, int width, int height, int face) {
        g.setColor(face);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        // 背面朝上的牌 card 为 -1。两个字的点数（10 和王）竖着写，叠着的牌也看得清。
        if (card >= 0) {
            String label = RANKS[rank(card)];
            // Odd suits and the big joker are drawn in one colour and the rest in black.
            g.setColor(card == 53 || card < 52 && (card & 1) == 1 ? 13369344 : 0);
            if (label.length() > 1) {
                // For 10, the 0 goes below the 1; for a joker, the second character goes below the
                // first.
                g.drawString(label.substring(1), x + 2, y + 13, 20);
                label = label.substring(0, 1);
            }
            g.drawString(label, x + 2, y + 1, 20);
        }
    }

    private void drawPlay(Graphics g, int seat, int x, int y, int anchor) {
        int size = this.shownSize[seat];
        // Shown cards overlap at 11 pixels, so three cards are 2 * 11 + 18 = 40 wide.
        int width = size > 0 ? (size - 1) * 11 + 18 : 0;
        // Anchor 1 (HCENTER) centres the row on x, 8 (RIGHT) ends it at x and 4 (LEFT) starts it
        // there.
        x -= anchor == 1 ? width / 2 : (anchor == 8 ? width : 0);
        if (size < 0) {
            g.setColor(16776960);
            g.drawString("不出", x, y + 6, 16 | anchor);
        }

        for(int i = 0; i < size; ++i) {
            drawCard(g, this.shown[seat][i], x + i * 11, y, 18, 26, 16777215);
        }
    }

    /**
     * Everything on the table above the player's hand: the seats, the three landlord cards, the
     * stake and each seat's last play.
     */
    public final void drawTable(Graphics g) {
        g.setColor(3046706);
        g.fillRect(0, 0, 240, 244);
        for(int i = 0; i < 3; ++i) {
            // Until a landlord is chosen, the three bottom cards are drawn as backs.
            drawCard(g, this.landlord < 0 ? -1 : this.deck[51 + i], 93 + i * 19, 4, 16, 24, this.landlord < 0 ? 3170496 : 16777215);
        }

        g.setColor(16777215);
        // Shows the multiplier 1 << doubling, the same factor finish applies to the stake.
        g.drawString("底分10 × " + (1 << this.doubling), 120, 31, 17);

        for(int seat = 0; seat < 3; ++seat) {
            // Seat 2 sits on the right; seats 0 and 1 sit on the left, with seat 0 at the bottom.
            int x = seat == 2 ? 192 : 4;
            int y = seat == 0 ? 186 : 4;
            // Marks the seat whose turn it is, but only during bidding and play.
            this.screen.drawAvatarFrame(g, (this.phase == 1 || this.phase == 2) && this.turn == seat, x, y, seat == this.landlord ? 14721024 : 6324384);
            g.setColor(16777215);
            g.drawString(this.screen.nameTable.get(this.screen.selectedTeam[seat]), x + 22, y + 6, 17);
            if (seat == this.landlord) {
                g.drawString("地主", x + 22, y + 24, 17);
            }

            this.screen.drawNumber(g, this.screen.getFunds(seat), x + 3, y + 46, 0, false);
            if (seat != 0) {
                g.drawString(this.handSize[seat] + "张", seat == 1 ? 52 : 188, 30, seat == 1 ? 20 : 24);
            }
        }

        this.drawPlay(g, 1, 52, 64, 4);
        this.drawPlay(g, 2, 236, 98, 8);
        this.drawPlay(g, 0, 120, 150, 1);
    }

    public final void drawHand(Graphics g) {
        g.setColor(3046706);
        g.fillRect(0, 244, 240, 76);
        int size = this.handSize[0];
        // Cards overlap by at most 20 pixels and fit 206 pixels plus one card: 20 cards give step
        // 10 and 17 cards give 12.
        int step = size > 1 ? Math.min(20, 206 / (size - 1)) : 0;
        // Centres the hand on 120: for 20 cards, (19 * 10 + 28) / 2 = 109 gives x = 11.
        int x = 120 - ((size - 1) * step + 28) / 2;
        for(int i = 0; i < size; ++i) {
            // 光标所在的牌底色发黄，提起的牌上移 10 像素。
            drawCard(g, this.hands[0][i], x + i * step, this.raised[i] ? 244 : 254, 28, 42, this.phase == 2 && this.turn == 0 && i == this.cursor ? 16777120 : 16777215);
        }
    }

    public final void paint(Graphics g) {
        this.drawTable(g);
        this.drawHand(g);
        if (this.phase == 3) {
            // 结算：哪方赢了、赌注、财富、连胜，以及开启下一角色的进度。
            g.setColor(0);
            g.fillRect(16, 54, 208, 56);
            g.setColor(16776960);
            // landlord == 0 == won is true when the landlord's side won, whether the player was
            // the landlord and won or a farmer and lost.
            g.drawString((this.landlord == 0 == this.won ? "地主胜利，" : "农民胜利，") + (this.won ? "你赢了！" : "你输了！"), 120, 57, 17);
            g.setColor(16777215);
            g.drawString("赌注" + this.stake + " 财富" + this.screen.getFunds(0) + " 连胜" + this.screen.getStreak(this.screen.selectedTeam[0]), 120, 74, 17);
            this.screen.drawScrollingText(g, this.screen.getRecordText(), 20, 90, 200, 18, 16777215, 0);
            if (this.screen.gameMode == 1) {
                GameScreen.drawTextBottomLeft("返回", 16776960);
            }
        } else if (this.phase != 0) {
            // A message still on its timer wins over the key legend, which shows only with hints
            // on during the player's turn.
            String text = this.messageTimer > 0 ? this.message : null;
            if (text == null && this.screen.hintsOn && this.phase == 2 && this.turn == 0) {
                text = LEGEND;
            }

            if (text != null) {
                g.setColor(1793568);
                g.fillRect(73, 197, 153, 36);
                this.screen.drawWrappedText(g, text, "@", 73, 197, 153, 36, 16776960, 16777215);
            }

            if (this.phase == 2 && this.turn == 0) {
                GameScreen.drawTextBottomLeft("出牌", 16776960);
            }
        }

        GameScreen.drawTextBottomRight("菜单", 16776960);
    }
}
