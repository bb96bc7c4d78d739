package unnamed;

/**
 * The game's own state and rules: the stage set-up for the mode in MenuScreen.state[5], the step of
 * each frame and the end of a stage or a game. All state is static. Entities are 160 records of 26
 * ints with GameScreen's fields; GameState adds field 5, the x drift per frame (16.16), and field
 * 9, a shot's age in ms. Positions are 16.16 world units; the world wraps at 2048 units.
 * <p>
 * state[5]: 0 is the classic arcade mode (the default mode, with the main score table) and 1 the
 * enhanced arcade mode (its own table, the art of world state[6]); 2 the campaign (enhanced) and 3
 * the tutorial (classic).
 */
final class GameState {
    /**
     * Record b starts at int b*26. Field 0 is the type (0 free), 1 x, 2 y, 11 facing (+1 or -1),
     * 12 health, 18 the sprite slot, 20 the score points. Record 0 is the ship.
     */
    public static int[] entityData = new int[160 * 26];
    /**
     * 0 play, 1 the wave bonus panel, 2 the game over panel, 3 the ship destroyed (until progress
     * reaches 2000).
     */
    public static int gameMode;
    /** Milliseconds spent in game modes 1 to 3. */
    public static int progress;
    public static boolean enhancedMode;
    /** Classic HUD: lives, smart bombs and score; score counts in every mode. */
    public static int livesShown;
    public static int smartBombs;
    public static int score;
    /** Milliseconds played in this stage, and the countdown's length. */
    public static long elapsedTime;
    public static long startTime;
    public static boolean showTimer;
    public static boolean timerStopped;
    /** Enhanced HUD: lives left, smart bombs, and life icons in all. */
    public static int energy;
    public static int bombs;
    public static int lifeIcons;
    public static long frameCount;
    public static int ticks;
    public static int animFrame;
    /** The ship's x on screen in world units (16.16): the camera's offset from the ship. */
    public static int cameraX;
    public static int flashTimer;
    public static int flashColor = -16777216;
    public static int warningTimer;
    public static int blinkTimer;
    public static int shipType;
    /** Level fields read by GameScreen.loadSprites. */
    public static int weapon;
    public static int[] weaponSlots = {-1, -1, -1, -1, -1, -1};
    public static int[] enemyTypes = new int[8];
    public static int[] baseTypes = new int[8];
    public static boolean hasHumanoid;
    public static boolean hasLandingPlatform;
    /** Icons over the landing platform; no stage has one, so they stay 0. */
    public static int bossHealth;
    public static int bossHealthThreshold;
    /** The stage within the campaign level (0..2); stage is the same value. */
    public static int stageIndex;
    public static int stage;
    /** The arcade wave, from 0. */
    public static int stageNumber;
    /** Humanoids alive (the wave bonus counts them and the next wave brings them back). */
    public static int lifeCount;
    /** Lives in reserve; -1 when no game goes on (game over, or none started). */
    public static int lives = -1;
    /** How a campaign stage ended: 5 won, 4 lost, 0 while it is played. */
    public static int mode;
    /** A lost campaign stage may be retried (menu 3 page 1's second soft key). */
    public static boolean canContinue;
    /** The stage is the world's miniboss stage (MenuScreen.isMinibossStage). */
    public static boolean bossStage;
    /** The level's stars and completion when it was started (for MenuScreen.leaveLevel). */
    public static int totalStars;
    public static boolean unlockedAll;
    public static short[] landscapeData;
    public static int playerScore;
    /** Set by menu 1: startGame continues the game left from the pause page. */
    public static boolean restartLevel;
    /** 1 while a stage is played, 0 once it has ended or is being left. */
    public static int screenState;
    /** The ship row picked on menu 1 page 8 (state[19] / 3, also kept in state[22]). */
    public static int currentWorld;
    /** Set by menu 1 on the way to the ship select: the level's intro text is shown at its start. */
    public static boolean introPending;

    /**
     * The mask wraps x at 2048 units: (2047 << 16) + (8 << 16) becomes 7 << 16, and -1 << 16
     * becomes 2047 << 16.
     */
    private static final int WORLD = (2048 << 16) - 1;
    /** Per campaign world: two enemy codes (loadSprites' enemyTypes), a base code and the weapon. */
    private static final int[][] WORLDS = {{1, 2, 3, 0}, {3, 5, 4, 1}, {6, 8, 5, 3}, {10, 11, 6, 4}};
    /** Shot entity type and spriteCache slot per weapon 0..4 (weapon 2 has none). */
    private static final int[] SHOT_TYPE = {32, 33, 0, 35, 37};
    private static final int[] SHOT_SLOT = {3, 4, 0, 5, 6};
    /** Classic types 0..8: the period of field 10, which render divides into frames. */
    private static final int[] PERIOD = {1, 1, 16, 36, 12, 9, 48, 1, 32};
    /** Classic types 0..8: the frame widthOf measures, which spawnFragments breaks apart. */
    private static final int[] FRAME = {0, 41, 35, 9, 38, 22, 53, 69, 18};
    private static boolean lowDetail;
    private static int lastKeys;

    /**
     * Sets up a game for the mode in state[5] (or continues the one left, see restartLevel). Needs no
     * sprite data: GameFlow calls it before the stage loads.
     */
    public static void startGame() {
        int[] s = MenuScreen.state;
        boolean enhanced = s[5] == 1 || s[5] == 2;
        // The left game continues only if one is running and its enhanced and campaign kind
        // matches the chosen mode; otherwise a fresh game starts.
        if (!restartLevel || lives < 0 || enhanced != enhancedMode || (s[5] == 2) != showTimer) {
            enhancedMode = enhanced;
            score = 0;
            lives = 3;
            bombs = 3;
            stageNumber = 0;
            lifeCount = 5;
            totalStars = MenuScreen.countStars(s[6], s[7]);
            unlockedAll = MenuScreen.isCompleted(s[6], s[7]);
            setStage(0);
        }
        // Cleared on every start, so only the next start can continue.
        restartLevel = false;
        shipType = s[22];
        GameScreen.clearEffects();
        GameScreen.initStars();
        // The tutorial starts at sub-menu 1; its first message waits for the first step.
        if (s[5] == 3 && MenuScreen.subMenuId == 0) {
            MenuScreen.openSubMenu(1);
        }
        startLevel();
        if (s[5] == 2 && introPending) {
            MenuScreen.queueLevelText(0, 0);
            introPending = false;
        }
    }

    public static void setMode(int m) {
        mode = m;
    }

    /**
     * Picks the stage and fills the level fields from the world's row of the table.
     */
    public static void setStage(int n) {
        int[] s = MenuScreen.state;
        // Only the low two bits of state[6] pick the row, so world 4 reuses row 0.
        int[] w = WORLDS[s[6] & 3];
        stage = stageIndex = n;
        bossStage = s[5] == 2 && MenuScreen.isMinibossStage(s[6], s[7], n);
        // Humanoids appear in both arcade modes and in the tutorial's sub-menu 5 only.
        hasHumanoid = s[5] < 2 || s[5] == 3 && MenuScreen.subMenuId == 5;
        hasLandingPlatform = false;
        weapon = w[3];
        enemyTypes[0] = w[0];
        enemyTypes[1] = w[1];
        // A campaign level's first stage has no base.
        baseTypes[0] = s[5] == 2 && n > 0 ? w[2] : 0;
        bossHealth = bossHealthThreshold = 0;
    }

    /**
     * Places the ship and the stage's entities and resets the stage's timers. Campaign stages start
     * with full lives; arcade waves keep them.
     */
    public static void startLevel() {
        int[] e = entityData;
        int[] s = MenuScreen.state;
        // All 160 records are cleared, the ship's included.
        for (int i = 0; i < e.length; i++) {
            e[i] = 0;
        }
        screenState = 1;
        gameMode = 0;
        progress = 0;
        mode = 0;
        canContinue = false;
        elapsedTime = 0;
        // The campaign countdown is 120000 ms, two minutes.
        startTime = 120000;
        showTimer = s[5] == 2;
        timerStopped = false;
        flashTimer = 0;
        warningTimer = 0;
        lifeIcons = 3;
        if (s[5] != 3) {
            // Drops any queued message outside the tutorial; startGame queues a campaign intro
            // only after this.
            s[9] = -1;
        }
        if (showTimer) {
            lives = 3;
            bombs = 3;
        }
        e[0] = 1;
        // The ship starts mid-world at x 1024, y 100.
        e[1] = e[3] = 1024 << 16;
        e[2] = 100 << 16;
        e[11] = 1;
        e[12] = maxHealth();
        e[25] = 1;
        // Facing right, the ship sits 40 units from the left edge.
        cameraX = 40 << 16;
        // Enemies: arcade waves grow, campaign stages with level and stage, tutorial parts 4 and 5
        // have five. They keep still or drift slowly along x.
        int n = 5 + 2 * (stageNumber < 5 ? stageNumber : 5);
        if (showTimer) {
            n = 4 + s[7] + 2 * stage;
        } else if (s[5] == 3) {
            n = MenuScreen.subMenuId == 4 || MenuScreen.subMenuId == 5 ? 5 : 0;
        }
        for (int i = 0; i < n; i++) {
            // Classic enemies cycle through types 2 to 7.
            int type = 2 + (i + stageNumber) % 6;
            if (enhancedMode) {
                int code = enemyTypes[i & 1];
                // Code 3 gives type 17 in slot 15; code 8 gives type 22 in slot 21.
                type = code == 8 ? 22 : code + 14;
            }
            // x spreads from 1324 and wraps: n 5 and i 4 gives 2444, then 396. vx is -0.5, 0 or
            // +0.5 units per frame.
            spawn(type, type == 22 ? 21 : type - 2, (1324 + i * 1400 / n) << 16, (20 + i * 53 % 170) << 16,
                            (i % 3 - 1) << 15, 1, 1);
        }
        if (hasHumanoid) {
            for (int i = 0; i < lifeCount; i++) {
                // Humanoids stand on row 205, 409 units apart.
                spawn(enhancedMode ? 51 : 8, 36, (200 + i * 409) << 16, 205 << 16, 0, 1, 0);
            }
        }
        if (baseTypes[0] != 0) {
            // A base takes 3 hits and scores 450.
            spawn(41 + baseTypes[0], 25 + baseTypes[0], 1700 << 16, 180 << 16, 0, 3, 3);
        }
        if (bossStage) {
            // The miniboss (29) and the anchor its energy bar is drawn at (28). Its stage has no
            // intro: menu 3 takes a message shown while it lives for something else.
            spawn(29, 26, 1500 << 16, 40 << 16, 0, 10, 10);
            spawn(28, 26, 1500 << 16, 40 << 16, 0, 0, 0);
        } else if (showTimer) {
            MenuScreen.queueLevelText(1, stage);
        }
    }

    /**
     * One frame of play (50 ms). keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 128 smart bomb.
     */
    public static void step(int keys) {
        int[] e = entityData;
        // pressed holds only the bits that went down since the last frame.
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        // A frame counts as 50 ms, however long it really took.
        elapsedTime += 50;
        frameCount++;
        ticks++;
        animFrame++;
        blinkTimer++;
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (warningTimer > 0) {
            warningTimer--;
        }
        // Field 3 keeps the ship's x before this frame's move (the classic starfield scrolls by it).
        e[3] = e[1];
        if (screenState != 1) {
            // The stage has ended: nothing moves until menu 3's flow goes on.
        } else if (MenuScreen.state[9] >= 0 && !MenuScreen.pendingAction) {
            // A message queued before the stage was loaded (the tutorial's first, a level intro).
            MenuScreen.playPending();
        } else if (gameMode != 0) {
            progress += 50;
            if (gameMode == 3) {
                // Health refills over 2 s: with a maximum of 60, 1000 ms gives 30.
                e[12] = maxHealth() * (progress < 2000 ? progress : 2000) / 2000;
                if (progress >= 2000) {
                    // lives drops below 0 only on the crash after the last reserve, so 3 reserves
                    // allow three comebacks.
                    if (lives < 0) {
                        lose();
                    } else {
                        gameMode = 0;
                        // Field 16 goes back to 0, undoing the -1 set at the crash.
                        e[16] = 0;
                        // The ship comes back gathering from its fragments.
                        GameScreen.spawnFragments(enhancedMode ? e[18] : FRAME[1], e[1] + ((GameScreen.spriteWidth << 7) / 192 << 16),
                                        e[2] + ((GameScreen.spriteHeight << 7) / 168 << 16), 0, 0, 12, false, enhancedMode ? 0 : 3);
                        if (MenuScreen.state[5] == 3) {
                            MenuScreen.returnFromSubMenu();
                        }
                    }
                }
            } else if (progress >= 3000) {
                if (gameMode == 2) {
                    // pendingCommand 3 stops goTo(3) from marking the game as one to continue.
                    MenuScreen.pendingCommand = 3;
                    playerScore = score;
                    GameFlow.goTo(3);
                    // The stage has been released, so the rest of the step must not run.
                    return;
                }
                score += getBonusCount();
                stageNumber++;
                // The next wave brings back lifeCount humanoids.
                startLevel();
            }
        } else {
            play(keys, pressed);
        }
        livesShown = lives;
        smartBombs = bombs;
        energy = lives < 0 ? 0 : lives;
        GameScreen.updateViewport();
        for (int b = 0; b < e.length; b += 26) {
            int t = e[b];
            if (t == 0) {
                continue;
            }
            // A classic field 10 counts up to one below its period and wraps; type 3's runs 0 to
            // 35.
            if (enhancedMode) {
                GameScreen.animateEntity(b, t == 1 || t == 28 || t == 29 ? 5 : 0, t >= 32 && t <= 41);
            } else if (t <= 8) {
                // animateEntity reads spriteCache, which only the enhanced stage loads.
                e[b + 10] = (e[b + 10] + 1) % PERIOD[t];
            }
        }
    }

    private static void play(int keys, int pressed) {
        int[] e = entityData;
        int[] s = MenuScreen.state;
        int w = GameScreen.spriteWidth;
        int h = GameScreen.spriteHeight;
        if ((keys & 12) != 0) {
            // The last horizontal key sets the facing, and left wins when both are held.
            e[11] = (keys & 4) != 0 ? -1 : 1;
            // The ship moves 8 units per frame and wraps.
            e[1] = (e[1] + e[11] * (8 << 16)) & WORLD;
        }
        if ((keys & 1) != 0) {
            e[2] -= 6 << 16;
        }
        if ((keys & 2) != 0) {
            e[2] += 6 << 16;
        }
        // Pixels convert to units by 256/168: a 20-pixel sprite gives a maxY of 213 units.
        int maxY = ((160 - h) << 8) / 168 << 16;
        e[2] = e[2] < 0 ? 0 : e[2] > maxY ? maxY : e[2];
        // The camera slides the ship towards the side it flies away from.
        int d = ((e[11] > 0 ? 40 : 194 - (w << 8) / 192) << 16) - cameraX;
        cameraX += d > 6 << 16 ? 6 << 16 : d < -6 << 16 ? -6 << 16 : d;
        // Fire: at once, then every fourth frame while held.
        if ((keys & 16) != 0 && ((pressed & 16) != 0 || (ticks & 3) == 0)) {
            // Shots leave from the sprite's front edge at mid-height.
            int x = e[11] > 0 ? e[1] + ((w << 8) / 192 << 16) : e[1];
            int y = e[2] + ((h << 7) / 168 << 16);
            if (enhancedMode) {
                spawn(SHOT_TYPE[weapon], SHOT_SLOT[weapon], x, y - ((GameScreen.heightOf(SHOT_TYPE[weapon]) << 7) / 168 << 16),
                                e[11] * (16 << 16), 0, 0);
            } else {
                // The classic beam moves 24 units per frame.
                spawn(10, 0, x, y, e[11] * (24 << 16), 0, 0);
            }
        }
        if ((pressed & 128) != 0 && bombs > 0) {
            // Smart bomb: every enemy on screen is hit.
            bombs--;
            flashTimer = 4;
            flashColor = -1;
            if (enhancedMode) {
                GameScreen.setLightingIndex(1);
            }
            // Only enemies (max > 0) are hit, and the loop never reaches the ship's record.
            for (int c = 26; c < e.length; c += 26) {
                if (e[c + 20] > 0 && isVisible(e[c + 1], e[c + 2])) {
                    hit(c, 3);
                }
            }
        }
        // The ship's box: widthOf(1) x heightOf(1) centred on its sprite.
        int shipX = e[1] + (((w - GameScreen.widthOf(1)) << 7) / 192 << 16);
        int shipY = e[2] + (((h - GameScreen.heightOf(1)) << 7) / 168 << 16);
        int enemies = 0;
        for (int b = 26; b < e.length; b += 26) {
            int t = e[b];
            if (t == 0) {
                continue;
            }
            // Every record drifts by field 5, shots included.
            e[b + 1] = (e[b + 1] + e[b + 5]) & WORLD;
            if (t == 10 || t >= 32 && t <= 41) {
                // A shot ends with its age or on the first thing with health it reaches.
                int age = e[b + 9] += 50;
                if (age > (t == 10 ? 556 : 800)) {
                    e[b] = 0;
                    continue;
                }
                int x = e[b + 1];
                int sw = GameScreen.widthOf(t);
                int sh = GameScreen.heightOf(t);
                if (t == 10) {
                    // The classic beam trails its tip by render's length.
                    int len = age > 417 ? (556 - age) * 180 / 139 : age * 180 / 417;
                    // Units convert to pixels by 192/256.
                    sw = len * 192 >> 8;
                    if (e[b + 11] > 0) {
                        // Facing right, the tip is at x and the box starts len behind it.
                        x -= len << 16;
                    }
                }
                for (int c = 26; c < e.length; c += 26) {
                    // Humanoids have health 1 too, so shots can kill them.
                    if (e[c + 12] > 0 && overlap(x, e[b + 2], sw, sh, c)) {
                        e[b] = 0;
                        hit(c, 1);
                        break;
                    }
                }
            } else if (e[b + 20] > 0) {
                enemies++;
                // A crash counts only while playing, and it starts game mode 3.
                if (gameMode == 0 && overlap(shipX, shipY, GameScreen.widthOf(1), GameScreen.heightOf(1), b)) {
                    hit(b, 1);
                    GameScreen.spawnSparks();
                    gameMode = 3;
                    progress = 0;
                    e[16] = -1;
                    e[12] = 0;
                    // Tutorial crashes cost no life.
                    if (s[5] != 3) {
                        lives--;
                    }
                }
            }
        }
        int sub = MenuScreen.subMenuId;
        int item = MenuScreen.selectedItem;
        // Only records with max > 0 count, so live humanoids do not hold back a wave's end.
        if (gameMode == 0 && enemies == 0) {
            if (s[5] == 3) {
                // The tutorial's practice parts end when their enemies are gone.
                if (sub == 3 && item == 2 || sub == 4 && item == 3 || sub == 5 && item == 4) {
                    MenuScreen.selectItem(item + 1);
                }
            } else if (showTimer) {
                endStage(true);
            } else {
                // The wave's end: the bonus panel (classic; enhanced goes straight on).
                gameMode = 1;
                // Enhanced sets progress to 3000, so the next frame starts the next wave at once.
                progress = enhancedMode ? 3000 : 0;
                lifeCount = getCounter(enhancedMode ? 51 : 8);
            }
        }
        if (showTimer && !timerStopped && screenState == 1) {
            // The campaign countdown: a warning at 10 s, the stage lost at 0.
            if (startTime - elapsedTime == 10000) {
                warningTimer = 6;
            }
            if (elapsedTime >= startTime) {
                endStage(false);
            }
        }
    }

    private static int maxHealth() {
        // The maximum health differs per ship type.
        return shipType == 1 ? 54 : shipType == 2 ? 66 : 60;
    }

    /**
     * Takes the first free record. max > 0 marks an enemy (it scores 150 per point and the stage
     * ends without it); health > 0 makes a shot's target.
     */
    private static void spawn(int type, int slot, int x, int y, int vx, int health, int max) {
        int[] e = entityData;
        // When every record is taken, nothing spawns.
        for (int b = 26; b < e.length; b += 26) {
            if (e[b] == 0) {
                for (int f = 0; f < 26; f++) {
                    e[b + f] = 0;
                }
                e[b] = type;
                e[b + 1] = x & WORLD;
                e[b + 2] = y;
                e[b + 5] = vx;
                // A vx of 0 faces right.
                e[b + 11] = vx < 0 ? -1 : 1;
                e[b + 12] = health;
                e[b + 18] = slot;
                e[b + 19] = 1;
                e[b + 20] = max;
                return;
            }
        }
    }

    /**
     * True when the box at (ax, ay) (16.16, size in screen pixels) overlaps entity c's box.
     */
    private static boolean overlap(int ax, int ay, int aw, int ah, int c) {
        int[] e = entityData;
        // dx wraps to -1024..1023, so boxes across the world's seam still meet: an entity at 2040
        // and a box at 4 give -12 units, or -9 pixels.
        int dx = (((((e[c + 1] - ax) >> 16) + 1024) & 2047) - 1024) * 192 >> 8;
        int dy = ((e[c + 2] - ay) >> 16) * 168 >> 8;
        return dx < aw && -dx < GameScreen.widthOf(e[c]) && dy < ah && -dy < GameScreen.heightOf(e[c]);
    }

    /**
     * Takes damage from c's health; at 0 it explodes and scores.
     */
    private static void hit(int c, int damage) {
        int[] e = entityData;
        // Damage past 0 still kills, because the record is freed whatever the health becomes.
        if ((e[c + 12] -= damage) > 0) {
            return;
        }
        int x = e[c + 1] + ((GameScreen.widthOf(e[c]) << 7) / 192 << 16);
        int y = e[c + 2] + ((GameScreen.heightOf(e[c]) << 7) / 168 << 16);
        if (enhancedMode) {
            GameScreen.spawnParticles(x, y, lowDetail ? 4 : 16);
            GameScreen.setLightingIndex(0);
        } else {
            GameScreen.spawnExplosion(x, y);
        }
        GameScreen.spawnFragments(enhancedMode ? e[c + 18] : FRAME[e[c]], x, y, 0, 0, 12, true, 0);
        // A plain enemy scores 150, a base 450, and the miniboss 1500.
        score += 150 * e[c + 20];
        if (e[c] == 29) {
            e[findEntity(28)] = 0;
        }
        e[c] = 0;
    }

    /**
     * The last life is gone: the campaign stage is lost, an arcade game shows its game over panel.
     */
    private static void lose() {
        if (showTimer) {
            endStage(false);
        } else {
            gameMode = 2;
            progress = 0;
            // lives -1 marks that no game runs, so startGame starts afresh.
            lives = -1;
        }
    }

    /**
     * Ends a campaign stage with its message on menu 3 page 1 (the stage cleared, or the mission
     * failed); the page's keys go on through MenuScreen.handleBack (mode 5 won, mode 4 lost, with a
     * retry).
     */
    private static void endStage(boolean won) {
        int[] s = MenuScreen.state;
        screenState = 0;
        timerStopped = true;
        mode = won ? 5 : 4;
        // Only a lost stage may be retried.
        canContinue = !won;
        if (won) {
            // Stage n earns star n.
            MenuScreen.markCompleted(s[6], s[7], stage);
        }
        MenuScreen.queueLevelText(won ? 2 : 3, stage);
        // The message plays at once rather than on the next step.
        MenuScreen.playPending();
    }

    /**
     * Every stage is loaded afresh through the fade (GameFlow.goTo(9)), so none follows in place.
     */
    public static boolean hasNextStage() {
        return false;
    }

    /**
     * Goes on to the next stage in place, without the fade and the reload.
     */
    public static void continueGame() {
        GameScreen.pendingRestart = GameScreen.pendingRestartNext = GameScreen.pendingMenu = false;
        setStage(stageIndex + 1);
        startLevel();
    }

    /**
     * 1 when a game left from the pause page can be continued.
     */
    public static int getContinues() {
        return GameFlow.hasSavedGame() ? 1 : 0;
    }

    /**
     * The number of live entities of the type (8: the classic humanoids).
     */
    public static int getCounter(int type) {
        int n = 0;
        for (int b = 0; b < entityData.length; b += 26) {
            if (entityData[b] == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * The record number of the first entity of the type, or -1.
     */
    public static int findCounter(int type) {
        int b = findEntity(type);
        return b < 0 ? -1 : b / 26;
    }

    public static int findEntity(int type) {
        for (int b = 0; b < entityData.length; b += 26) {
            if (entityData[b] == type) {
                return b;
            }
        }
        return -1;
    }

    /**
     * 100 points per humanoid alive at the wave's end.
     */
    public static int getBonusCount() {
        return lifeCount * 100;
    }

    /**
     * True when the 16.16 world point lies on the playfield.
     */
    public static boolean isVisible(int x, int y) {
        // sx is in screen pixels.
        int sx = (GameScreen.wrapX((x >> 16) + GameScreen.scrollOffset) - GameScreen.playerX) * 192 >> 8;
        int sy = (y >> 16) * 168 >> 8;
        return sx >= 0 && sx < 176 && sy >= 0 && sy < 161;
    }

    /**
     * Clears the tutorial's playfield for its next part: every entity but the ship, the ship shown,
     * game mode 0.
     */
    public static void resetProgress() {
        // Starts at record 1, so the ship's record is kept.
        for (int i = 26; i < entityData.length; i++) {
            entityData[i] = 0;
        }
        entityData[16] = 0;
        gameMode = 0;
        progress = 0;
    }

    /**
     * Sets up sub-menu 3's smart bomb practice: three still enemies in view ahead of the ship.
     */
    public static void loadProgress() {
        for (int i = 1; i < 4; i++) {
            // Types 3, 4 and 5 stand at 70, 110 and 150 units ahead of the ship, at y 40, 80 and
            // 120.
            spawn(2 + i, 0, entityData[1] + ((i * 40 + 30) << 16), (i * 40) << 16, 0, 1, 1);
        }
    }

    /**
     * The detail option: fewer particles per explosion.
     */
    public static void setLowDetail(boolean low) {
        lowDetail = low;
    }
}
