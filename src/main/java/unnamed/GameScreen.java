/*
 * Draws and animates the in-game screen in two looks, chosen by GameState.enhancedMode. The
 * classic look has a starfield, a vector landscape outline and frames from one sprite sheet. The
 * enhanced look has parallax layers, a tiled foreground and per-type sprites held in spriteCache.
 * loadStage fills the shared static resources in numbered steps, updateWorld advances effects,
 * parallax, lighting, particles, stars and HUD change detection on each call, and render paints
 * everything from GameState.entityData, which holds 26 ints per entity. World x wraps at 2048 and
 * is scaled by 192/256 across and 168/256 down onto a 176 by 220 screen whose playfield starts at
 * y 59, while updateFade and drawFade run a separate fade that starts, restarts or leaves the
 * level when it reaches 255.
 */
package unnamed;

/**
 * All members are static, so every caller shares one copy of each field and the order of
 * loadStage, updateWorld and render calls decides what state the others see.
 */
final class GameScreen {

    /**
     * Twelve colours cycled by frameCount % 12 for blinking radar blips, beams and the screen
     * flash, and indexed 0..11 by the classic star twinkle.
     */
    public static final int[] colorPalette = {-16728610, -12386338, -108, -7012608, -12386560, -4325632, -256, -27648,
            -65470, -65388, -65314, -9756194};

    /**
     * Reused text builder for the status panel; loadStage creates it and releaseResources drops
     * it, so drawStatusPanel needs a loaded stage.
     */
    private static TextBuilder meter;
    /**
     * Classic sprite sheet; the frame numbers passed to its draw calls are the same indices whose
     * width and height pairs classicSpriteData holds.
     */
    private static Sprite mainSprites;
    /**
     * 8x2 tile holding a one-pixel zigzag, built in loadStage and repeated along flat runs of the
     * classic landscape outline.
     */
    private static Sprite scratchSprite;
    /**
     * Index of the outline point last found under the left screen edge; render resumes its search
     * from here, so it must stay even and below landscapeLength.
     */
    private static int landscapeCursor;
    /**
     * Number of shorts in the first -1-terminated section of landscapeData, which is twice the
     * outline point count.
     */
    private static int landscapeLength;
    /**
     * One ground height per world column 0..2047; classic mode fills it from the second landscape
     * section and enhanced mode sets every column to 75.
     */
    public static short[] terrainHeights;
    /**
     * Player ship size in whole pixels, also used as the left culling margin when effects and
     * classic sprites are drawn.
     */
    public static int spriteWidth;
    public static int spriteHeight;
    /**
     * The same ship sizes in 16.16 fixed point, matching the fixed-point positions in entityData.
     */
    public static int shipWidthFixed;
    public static int shipHeightFixed;
    /**
     * Player world x in whole pixels, refreshed from entityData[1] by updateViewport.
     */
    public static int playerX;
    /**
     * Camera x in whole pixels; a world point is drawn at screen x (wrapX(x + scrollOffset) -
     * playerX) * 192 >> 8.
     */
    public static int scrollOffset;
    /**
     * Per slot: 0 type, 1 sprite id, 2-3 current x,y and 4-5 target x,y in 16.16, 6-7 velocity per
     * update, 8-9 fragment offset or rectangle size, 10 remaining life; life 0 marks a free slot.
     */
    private static int[] effectTable = new int[3300];// 300 slots * 11 fields
    /**
     * Star x,y pairs for the classic starfield, x at even indices in 0..starfieldWidth-1 and y at
     * odd indices in 0..154; the star code uses the first 40 pairs.
     */
    private static short[] starPositions = new short[1600];
    private static int starfieldWidth = 480;
    private static Sprite staticBackground;
    private static Sprite parallaxLayers;
    /**
     * Rows of parallaxHeightTable indexed by state[6], giving for each of the three layers how far
     * above y 220 its top sits.
     */
    private static int[][] parallaxHeights;
    /**
     * Horizontal scroll of each parallax layer, kept by updateWorld between minus that layer's
     * frame width and 176.
     */
    private static int[]   parallaxOffsets;
    /**
     * Previous value of scrollOffset - playerX; updateWorld compares the new value with it to get
     * headingDelta.
     */
    private static int lastHeading;
    /**
     * Change of scrollOffset - playerX since the last update, wrapped into -1024..1024; parallax
     * layers and particles move by it.
     */
    private static int headingDelta;
    /**
     * Indexed [state[6]][layer]: four themes, three layers, each value subtracted from 220 to
     * place that layer's top edge.
     */
    private static int[][] parallaxHeightTable = {
        {107, 82, 57}, {102, 112, 127}, {161, 82, 57}, {161, 152, 67}
    };
    private static Sprite  foregroundLayer;
    /**
     * Two rows of 32 tile indices, row-major; a negative entry leaves that 48 px cell empty.
     */
    private static byte[]  foregroundMap;
    /**
     * Rows of per-frame light values; lightingLengths gives how many frames each row plays,
     * lightingIndex picks the row and lightingFrame is -1 when no sequence runs.
     */
    private static int[][] lightingPatterns;
    private static byte[]  lightingLengths;
    private static int     lightingFrame;
    private static int     lightingIndex;
    /**
     * Two sequences of length 5 and 7; a lightingLengths entry longer than its row would make
     * render index past the row's end.
     */
    private static int[][] lightingTable = {
        {0, 1, 2, 1, 1}, {0, 1, 2, 3, 2, 2, 1}
    };
    private static Sprite radarSprite;
    private static Sprite radarBackground;
    /**
     * Tile width of radarBackground, used to repeat it across the 172 px radar.
     */
    private static int    radarBgWidth;
    private static Sprite radarElements;
    /**
     * scrollOffset mapped onto the 172 px radar as scrollOffset * 172 / 2048, recomputed on each
     * render.
     */
    private static int    radarOffset;
    private static Sprite transEdgeLeft;
    private static Sprite transEdgeRight;
    private static int    transEdgeRightWidth;
    /**
     * Set by loadRadar to 4 + 129 / widthOf(1) and subtracted from the radar landscape marker x.
     */
    private static int hudSpacing;
    private static Sprite hudTopBottom;
    private static Sprite hudLeftRight;
    private static Sprite hudElements;
    /**
     * hudDirty asks render to repaint the HUD values in the top strip and hudFullRedraw also the
     * frame around the radar; render clears both once it has painted.
     */
    public static boolean hudDirty;
    public static boolean hudFullRedraw;
    /**
     * Values the HUD last showed; updateWorld raises hudDirty when any differs from GameState.
     * Classic mode uses the first three, enhanced mode the other four.
     */
    private static int cachedLives;
    private static int cachedSmartBombs;
    private static int cachedScore;
    private static int cachedHealth;
    private static int cachedTimeSeconds;
    private static int cachedEnergy;
    private static int cachedBombs;
    /**
     * Top of the HUD text line, centring a line of MenuScreen.fontLineHeight() inside the 12 px
     * top strip.
     */
    private static int hudTextY;
    private static Sprite healthBars;
    /**
     * 176 particles: four ints each (x, y, vx, vy in screen pixels with 8 fraction bits), an age
     * that is -1 when the slot is free and counts up to 20, and a flag that draws the particle 2
     * px wide.
     */
    private static int[]     particlePhysics;
    private static byte[]    particleLife;
    private static boolean[] particleFlip;
    /**
     * Enhanced sprites in fixed slots filled by loadSprites: 0 ship, 1-3 explosion and bullets,
     * 4-12 weapons, 13-25 enemies, 26-27 miniboss, 28-33 bases, 34 platform, 35 recoloured
     * snatcher, 36-37 humanoid, 38-39 pickups.
     */
    public static Sprite[] spriteCache;
    /**
     * Signed x,y byte pairs, eight parts per theme (16 bytes per state[6] value), offsetting each
     * part of a type 29 entity.
     */
    public static byte[] multiBaseOffsets;
    /**
     * One signed x,y pair per state[6] value, placing the type 29 energy bar relative to the type
     * 28 entity.
     */
    private static byte[] energyOffsets;
    /**
     * Start of the entity record whose position anchors the boss health icons when a landing
     * platform is present.
     */
    public static int bossSlot;
    public static int pendingScore;
    public static int alternateStat;
    /**
     * One signed x,y pair per entity type 44..49, read at (type - 44) * 2, placing that entity's
     * health bar.
     */
    private static byte[] baseOffsets;
    /**
     * Counts 0..7 on each enhanced update and selects the pickup sparkle frame.
     */
    private static int blinkFrame;

    /**
     * Signed width,height byte pairs: sprite n sits at bytes 2n and 2n+1. loadSpriteData fills
     * only the array for the current mode.
     */
    public static byte[] classicSpriteData;
    public static byte[] enhancedSpriteData;

    /**
     * fadeLevel runs 0..255 in steps of 16 and becomes the top byte of every fade pixel; fadeState
     * is 0 while moving, 1 at 255 and 2 at 0, where drawFade draws nothing. fadingOut picks the
     * direction and the pending flags pick what happens on reaching 255.
     */
    private static int fadeLevel;
    private static int[] fadeBuffer;
    public static int fadeState;
    private static boolean fadingOut;
    public static boolean pendingRestart;
    public static boolean pendingRestartNext;
    public static boolean pendingMenu;

    /**
     * Loads resources for one numbered setup step. Classic mode handles steps 0 and 1, enhanced
     * mode 0, 1 and 3, and any other step does nothing. An exception is printed and reported
     * through GameFlow.errorState = 1, and fields loaded before it keep their new values.
     */
    public static void loadStage(int index) {
        try {
            if (!GameState.enhancedMode) {
                switch (index) {
                case 0:
                    // Must come first: the ship size read just below comes from classicSpriteData.
                    loadSpriteData();
                    mainSprites = Sprite.load("/game.spr");
                    // Bytes 82 and 83 are pair 41, the same pair widthOf(1) and heightOf(1) return
                    // in classic mode.
                    spriteWidth = classicSpriteData[82];
                    spriteHeight = classicSpriteData[83];
                    shipWidthFixed = spriteWidth << 16;
                    shipHeightFixed = spriteHeight << 16;
                    meter = new TextBuilder(100, 0);
                    GameState.landscapeData = ResourceLoader.loadShorts("/landscape.bin", false);
                    // Finds the first -1 terminator; the shorts before it are the outline, stored
                    // as x,y pairs.
                    landscapeLength = 0;
                    while (landscapeLength < GameState.landscapeData.length
                                    && GameState.landscapeData[landscapeLength] != -1) {
                        landscapeLength++;
                    }
                    // The second section starts after that terminator and runs to the next -1 or
                    // the array end; it holds the points that shape terrainHeights.
                    int segStart = landscapeLength + 1;
                    int segEnd = segStart;
                    while (segEnd < GameState.landscapeData.length && GameState.landscapeData[segEnd] != -1) {
                        segEnd++;
                    }
                    // segLength counts the terminator as well, so the loop below stops before
                    // segEnd - 1 and reads only whole pairs.
                    int segLength = segEnd - (segStart - 1);
                    terrainHeights = new short[2048];
                    // Shifting a short left 10 bits and dividing by 1024 returns the same value,
                    // so these are the raw stored coordinates.
                    int prevX = (GameState.landscapeData[segStart] << 10) / 1024;
                    int prevY = (GameState.landscapeData[segStart + 1] << 10) / 1024;
                    // Each pair is joined to the previous point; x values index terrainHeights, so
                    // they must lie in 0..2047.
                    for (int idx = segStart + 2; idx < (segStart + segLength) - 2; idx += 2) {
                        int x = (GameState.landscapeData[idx] << 10) / 1024;
                        int y = (GameState.landscapeData[idx + 1] << 10) / 1024;
                        int endY = y;
                        int endX = x;
                        int startY = prevY;
                        int startX = prevX;
                        // A flat run fills from startX up to but not including endX.
                        if (startY == endY) {
                            for (int x2 = startX; x2 < endX; x2++) {
                                terrainHeights[x2] = (short) startY;
                            }
                        } else if (startY > endY) {
                            for (int x2 = startX; x2 <= endX; x2++) {
                                terrainHeights[x2] = (short) (startY - (x2 - startX));
                            }
                        } else {
                            for (int x2 = startX; x2 <= endX; x2++) {
                                terrainHeights[x2] = (short) (startY + (x2 - startX));
                            }
                        }
                        prevX = x;
                        prevY = y;
                    }
                    // Builds the zigzag tile: a black 8x2 block with one lit pixel per column,
                    // alternating between rows 0 and 1.
                    scratchSprite = Sprite.create(8, 2);
                    Canvas g = scratchSprite.getCanvas();
                    g.setColor(0);
                    g.fillRect(0, 0, 8, 2);
                    g.setColor(-4374016);
                    for (int x2 = 0; x2 < 8; x2++) {
                        g.fillRect(x2, x2 & 1, 1, 1);
                    }
                    // Rescales the outline in place to screen units: x by 192/256 and y by
                    // 168/256, so x 1000, y 100 become 750, 65 and the 2048-wide world becomes
                    // 1536 wide.
                    for (int idx = 0; idx < landscapeLength; idx += 2) {
                        int x2 = (GameState.landscapeData[idx] << 10) / 1024;
                        x2 = (x2 * 192) >> 8;
                        int y2 = (GameState.landscapeData[idx + 1] << 10) / 1024;
                        y2 = (y2 * 168) >> 8;
                        GameState.landscapeData[idx] = (short) x2;
                        GameState.landscapeData[idx + 1] = (short) y2;
                    }
                    // render starts its cursor search from the first outline point.
                    landscapeCursor = 0;
                    return;
                case 1:
                    // loadRadar divides by widthOf(1), which reads classicSpriteData, so step 0
                    // has to run before this step.
                    loadRadar();
                    loadHud();
                    // Classic mode skips the fade; state 2 makes drawFade draw nothing.
                    fadeState = 2;
                    return;
                }
                return;
            }
            switch (index) {
            case 0:
                // 64x64 pixel tile that drawFade fills with one value and repeats over the screen.
                fadeBuffer = new int[64 * 64];
                // Starts fully faded at 255 and takes the first step down, leaving fadeLevel 239
                // and fadeState 0.
                setFade(true);
                fadingOut = true;
                updateFade();
                meter = new TextBuilder(100, 0);
                return;
            case 1:
                // Enhanced ground is flat: every column gets height 75 and there is no outline
                // data.
                GameState.landscapeData = null;
                terrainHeights = new short[2048];
                int i = 0;
                while (i < 2048) {
                    terrainHeights[i] = 75;
                    i++;
                }
                // state[6] picks the theme whose background, layer and foreground files are
                // loaded.
                staticBackground = Sprite.load("/parallaxbgstatic"
                                + MenuScreen.state[6] + ".png");
                parallaxLayers = Sprite.load("/parallaxbglayers"
                                + MenuScreen.state[6] + ".spr");
                parallaxHeights = parallaxHeightTable;
                parallaxOffsets = new int[3];
                byte[] fgPalette = ResourceLoader
                                .loadBytes("/parallaxfglayer"
                                                + MenuScreen.state[6] + "pal.bin");
                // When the plain palette name gives null, the theme's _0 palette file is loaded
                // instead.
                if (fgPalette == null) {
                    fgPalette = ResourceLoader.loadBytes("/parallaxfglayer"
                                    + MenuScreen.state[6] + "_0pal.bin");
                }
                // Bytes 4 and 5 of the palette file form a little-endian count, which is divided
                // by 3 for the Sprite.load call.
                int fgColors = (fgPalette[4] & 0xFF)
                                | ((fgPalette[5] & 0xFF) << 8);
                foregroundLayer = Sprite
                                .load("/parallaxfglayer"
                                                + MenuScreen.state[6]
                                                + ".spr",
                                                fgPalette,
                                                8, fgColors / 3, 4);
                foregroundMap = ResourceLoader.loadBytes("/fgmap.i08");
                lightingPatterns = lightingTable;
                lightingLengths = ResourceLoader
                                .loadBytes("/lightinglength.i08");
                // No lighting sequence runs until setLightingIndex starts one.
                lightingFrame = -1;
                loadHud();
                initParticles();
                loadSpriteData();
                // Has to follow loadSpriteData, because loadRadar calls widthOf(1), which reads
                // enhancedSpriteData through shipWidth.
                loadRadar();
                multiBaseOffsets = ResourceLoader.loadBytes("/mboffsets.i08");
                energyOffsets = ResourceLoader
                                .loadBytes("/mbenergyoffsets.i08");
                baseOffsets = ResourceLoader.loadBytes("/baseoffsets.i08");
                healthBars = Sprite.load("/hud_health_bars.spr");
                return;
            // loadSprites reads weapon, enemy, base and stage setup from GameState and MenuScreen,
            // so those must be set before this step.
            case 3:
                loadSprites();
                // The ship size comes from the first pair of enhancedSpriteData, which step 1
                // loaded.
                spriteWidth = enhancedSpriteData[0];
                spriteHeight = enhancedSpriteData[1];
                shipWidthFixed = spriteWidth << 16;
                shipHeightFixed = spriteHeight << 16;
                return;
            }
            return;
        } catch (Exception e) {
            GameFlow.errorState = 1;
            e.printStackTrace();
        }
    }

    /**
     * Drops the references to stage resources. render, drawStatusPanel and drawEffects use many of
     * them without null checks, so loadStage has to run again before the next frame is drawn.
     * Fields not listed here, such as terrainHeights, foregroundMap and fadeBuffer, keep their
     * arrays.
     */
    public static void releaseResources() {
        meter = null;
        parallaxOffsets = null;
        parallaxLayers = null;
        staticBackground = null;
        foregroundLayer = null;
        radarSprite = null;
        radarBackground = null;
        radarElements = null;
        transEdgeLeft = null;
        transEdgeRight = null;
        hudTopBottom = null;
        hudLeftRight = null;
        hudElements = null;
        particlePhysics = null;
        particleLife = null;
        particleFlip = null;
        if (spriteCache != null) {
            for (int i = 0; i < 26; i++) {
                spriteCache[i] = null;
            }
        }
        spriteCache = null;
        multiBaseOffsets = null;
        energyOffsets = null;
        baseOffsets = null;
        healthBars = null;
        classicSpriteData = null;
        enhancedSpriteData = null;
        mainSprites = null;
        scratchSprite = null;
    }

    /**
     * Advances screen-side state by one update. It moves effects unless gameMode is 2 and flags
     * the HUD when a shown value changed. Enhanced mode then runs parallax, lighting, particles
     * and the sparkle blink and returns. Classic mode scrolls the starfield while gameMode is 0.
     */
    public static void updateWorld() {
        if (GameState.gameMode != 2) {
            for (int i = 0; i < 300; i++) {
                int base = i * 11;
                // Life above zero marks a live slot.
                if (effectTable[base + 10] > 0) {
                    int dx = effectTable[base + 6];
                    int dy = effectTable[base + 7];
                    boolean xDone = false;
                    boolean yDone = false;
                    int expType = effectTable[base];
                    if (effectTable[base + 10] < 0) {
                        effectTable[base + 10] = 0;
                    } else if ((GameState.gameMode != 3)
                                    || (expType == 1)
                                    || (GameState.progress >= 2000)) {
                        // An axis counts as arrived once its position has reached or passed the
                        // target in the direction of travel; zero velocity counts as arrived at
                        // once.
                        if ((dx >= 0)
                                        && (effectTable[base + 2] >= effectTable[base + 4])) {
                            xDone = true;
                        }
                        if ((dx <= 0)
                                        && (effectTable[base + 2] <= effectTable[base + 4])) {
                            xDone = true;
                        }
                        if ((dy >= 0)
                                        && (effectTable[base + 3] >= effectTable[base + 5])) {
                            yDone = true;
                        }
                        if ((dy <= 0)
                                        && (effectTable[base + 3] <= effectTable[base + 5])) {
                            yDone = true;
                        }
                        effectTable[base + 2] += dx;
                        effectTable[base + 3] += dy;
                        // Life starts at duration * 62 and loses 62 per update, so a slot frees
                        // after duration moves unless both axes arrived sooner; duration 12 starts
                        // at 744 and frees on the 12th update.
                        effectTable[base + 10] -= 62;
                        if (xDone && yDone) {
                            effectTable[base + 10] = 0;
                        }
                    }
                }
            }
        }
        // The classic HUD watches lives, smart bombs and score; the caches are refreshed on every
        // call, so one change raises hudDirty once.
        if (!GameState.enhancedMode) {
            if ((GameState.livesShown != cachedLives) ||
                            (GameState.smartBombs != cachedSmartBombs) ||
                            (GameState.score != cachedScore)) {
                hudDirty = true;
            }
            cachedLives = GameState.livesShown;
            cachedSmartBombs = GameState.smartBombs;
            cachedScore = GameState.score;
        } else {
            // The enhanced HUD watches player health (entityData[12]), whole seconds of
            // elapsedTime, energy and bombs, so the timer text repaints once a second.
            if ((GameState.entityData[12] != cachedHealth) ||
                            ((GameState.elapsedTime / 1000L) != cachedTimeSeconds) ||
                            (GameState.energy != cachedEnergy) ||
                            (GameState.bombs != cachedBombs)) {
                hudDirty = true;
            }
            cachedHealth = GameState.entityData[12];
            cachedTimeSeconds = (int) (GameState.elapsedTime / 1000L);
            cachedEnergy = GameState.energy;
            cachedBombs = GameState.bombs;
        }
        if (GameState.enhancedMode) {
            // target is scrollOffset - playerX. Its change is wrapped into -1024..1024 because x
            // wraps every 2048: a last value of 1000 and a new one of -1040 give a raw 2040, which
            // becomes -8.
            int target = -playerX + scrollOffset;
            headingDelta = lastHeading - target;
            if (headingDelta < -1024) {
                headingDelta += 2048;
            } else if (headingDelta > 1024) {
                headingDelta -= 2048;
            }
            // Farther layers move less: layer 0 by delta/4, layer 1 by delta/3, layer 2 by
            // delta/2, and Java division truncates toward zero, so a delta of 3 leaves layer 0
            // still. A layer is shifted back by one frame width once it passes either end.
            for (int i = 0; i < 3; i++) {
                parallaxOffsets[i] -= headingDelta / (4 - i);
                if (parallaxOffsets[i] < -parallaxLayers
                                .frameWidth(i)) {
                    parallaxOffsets[i] += parallaxLayers
                                    .frameWidth(i);
                } else if (parallaxOffsets[i] > 176) {
                    parallaxOffsets[i] -= parallaxLayers
                                    .frameWidth(i);
                }
            }
            lastHeading = target;
            // A running sequence advances one frame per update and returns to -1 once it reaches
            // its row's length.
            if (lightingFrame >= 0) {
                lightingFrame++;
            }
            if (lightingFrame >= lightingLengths[lightingIndex]) {
                lightingFrame = -1;
            }
            // Live particles age by one; at 20 the slot frees, otherwise the particle moves by its
            // velocity and also by -headingDelta pixels (shifted 8 bits for the fraction), the
            // same camera change that moves the parallax.
            for (int i = 0; i < 0xB0; i++) {
                if (particleLife[i] != -1) {
                    particleLife[i]++;
                    if (particleLife[i] == 20) {
                        particleLife[i] = -1;
                    } else {
                        particlePhysics[i << 2] += particlePhysics[(i << 2) + 2];
                        particlePhysics[i << 2] -= headingDelta << 8;
                        particlePhysics[(i << 2) + 1] += particlePhysics[(i << 2) + 3];
                    }
                }
            }
            // blinkFrame steps 0..7, one sparkle frame per update.
            blinkFrame++;
            if (blinkFrame >= 8) {
                blinkFrame = 0;
            }
            return;
        }
        // The classic starfield scrolls only in gameMode 0. dir is half the distance from playerX
        // to the whole-pixel value of entityData[3], wrapped into -512..512.
        if (GameState.gameMode == 0) {
            int dir = ((GameState.entityData[3] >> 16) - playerX) >> 1;
            if (dir < -512) {
                dir += 1024;
            }
            if (dir > 512) {
                dir -= 1024;
            }
            int absDir = dir >= 0 ? dir : -dir;
            // A star leaving one edge respawns at the opposite edge in a band as wide as the move:
            // dir -6 takes x 3 to -3, which respawns in 474..479. Random.nextInt(absDir) needs
            // absDir above 0, which the dir != 0 test ensures.
            if (dir != 0) {
                for (int i = 0; i < 40; i++) {
                    int idx = i << 1;
                    starPositions[idx] += dir;
                    if (starPositions[idx] <= 0) {
                        starPositions[idx] = (short) (starfieldWidth
                                        - absDir + Random
                                                        .nextInt(absDir));
                    }
                    if (starPositions[idx] >= starfieldWidth) {
                        starPositions[idx] = (short) Random
                                        .nextInt(absDir);
                    }
                }
            }
        }
    }

    /**
     * Claims the lowest free slot (life 0) and fills it; when all 300 are live the effect is
     * dropped with no error. Velocity is the whole path divided by duration, truncated toward
     * zero, so duration must be above zero; 0 to 60 << 16 over 12 updates gives 327680, which is 5
     * px per update.
     */
    private static void spawnEffect(int type, int sourceId, int offsetX, int offsetY, int startX, int startY,
                    int endX, int endY, int duration) {
        int slot = -1;
        for (int i = 0; i < 300; i++) {
            int idx = i * 11;
            if (effectTable[idx + 10] == 0) {
                slot = idx;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        int velX = (endX - startX) / duration;
        int velY = (endY - startY) / duration;
        effectTable[slot] = type;
        effectTable[slot + 1] = sourceId;
        effectTable[slot + 8] = offsetX;
        effectTable[slot + 9] = offsetY;
        effectTable[slot + 2] = startX;
        effectTable[slot + 3] = startY;
        effectTable[slot + 4] = endX;
        effectTable[slot + 5] = endY;
        effectTable[slot + 6] = velX;
        effectTable[slot + 7] = velY;
        effectTable[slot + 10] = duration * 62;
    }

    /**
     * Zeroing every int also zeroes each life field, which frees all 300 slots.
     */
    public static void clearEffects() {
        for (int i = 0; i < 3300; i++) {
            effectTable[i] = 0;
        }
    }

    /**
     * Splits a sprite into step-sized squares (2 px classic, 4 px enhanced) and starts one effect
     * per square. Without flip, the squares start on a grid spaced 60 px around the destination
     * plus the start offset and close into a grid spaced 5 px around the destination; flip swaps
     * the two ends and the two spacings. Nothing is spawned when the destination is not visible.
     */
    public static void spawnFragments(int spriteId, int destX, int destY, int startX, int startY, int duration,
                    boolean flip, int type) {
        int width;
        int height;
        if (!GameState.enhancedMode) {
            width = classicSpriteData[spriteId << 1];
            height = classicSpriteData[(spriteId << 1) + 1];
        } else {
            width = enhancedSpriteData[spriteId << 1];
            height = enhancedSpriteData[(spriteId << 1) + 1];
        }
        int step = 2;
        if (GameState.enhancedMode) {
            step = 4;
        }
        // Rounds up so a partial last column or row still gets a square: width 13 at step 2 gives
        // 6 + 1 = 7 columns.
        int cols = width / step;
        int rows = height / step;
        int endSpacing = 5 << 16;
        int startSpacing = 60 << 16;
        // Visibility is tested at the destination as passed in, before flip swaps the ends.
        if (!GameState.isVisible(destX, destY)) {
            return;
        }
        if (width % step != 0) {
            cols++;
        }
        if (height % step != 0) {
            rows++;
        }
        int spawnCentreX = destX + startX;
        int spawnCentreY = destY + startY;
        // A positive startX moves the spawn centre a further 55 px right, the gap between the two
        // spacings.
        if (startX > 0) {
            spawnCentreX += startSpacing - endSpacing;
        }
        if (flip) {
            int swap = spawnCentreX;
            spawnCentreX = destX;
            destX = swap;
            swap = spawnCentreY;
            spawnCentreY = destY;
            destY = swap;
            swap = startSpacing;
            startSpacing = endSpacing;
            endSpacing = swap;
        }
        int x = 0;
        // Each grid is centred on its point by starting half its width to the left: 7 columns at 5
        // px spacing start 17.5 px left of destX.
        int settleX = destX - ((endSpacing * cols) >> 1);
        int spawnX = spawnCentreX - ((startSpacing * cols) >> 1);
        for (int c = 0; c < cols; c++) {
            int y = 0;
            int settleY = destY - ((endSpacing * rows) >> 1);
            int spawnY = spawnCentreY - ((startSpacing * rows) >> 1);
            for (int r = 0; r < rows; r++) {
                // x and y are the square's offset inside the sprite; drawEffects uses them so that
                // square shows through a small clip.
                spawnEffect(type, spriteId, x, y, spawnX, spawnY, settleX, settleY, duration);
                y += step;
                settleY += endSpacing;
                spawnY += startSpacing;
            }
            x += step;
            settleX += endSpacing;
            spawnX += startSpacing;
        }
    }

    /**
     * Sends 16 plain rectangles (type 2, 12 updates each) outward from a pattern anchored at x -
     * 10, y - 10: four 1x1 corner pieces, eight 2x2 pieces in two columns and four 2x2 side
     * pieces. Each piece starts at an offset in units of 5 px and ends at the same offset in units
     * of 60 px, so the pattern grows twelvefold.
     */
    public static void spawnExplosion(int x, int y) {
        int startGap = 5 << 16;
        int endGap = 60 << 16;
        int spread = startGap << 2;
        int left = x - (spread >> 1);
        int top = y - (spread >> 1);

        // For type 2 the offset arguments are the rectangle size that drawEffects fills.
        spawnEffect(2, -1, 1, 1, left - (startGap + (startGap >> 1)), top - (startGap + (startGap >> 1)),
                        left - (endGap + (endGap >> 1)), top - (endGap + (endGap >> 1)), 12);
        spawnEffect(2, -1, 1, 1, left + (startGap + (startGap >> 1)), top - (startGap + (startGap >> 1)),
                        left + (endGap + (endGap >> 1)), top - (endGap + (endGap >> 1)), 12);
        spawnEffect(2, -1, 1, 1, left - (startGap + (startGap >> 1)), top + (startGap + (startGap >> 1)),
                        left - (endGap + (endGap >> 1)), top + (endGap + (endGap >> 1)), 12);
        spawnEffect(2, -1, 1, 1, left + (startGap + (startGap >> 1)), top + (startGap + (startGap >> 1)),
                        left + (endGap + (endGap >> 1)), top + (endGap + (endGap >> 1)), 12);

        int rowY = top - (startGap + (startGap >> 1));
        int rowY2 = top - (endGap + (endGap >> 1));
        // Four rows at -1.5, -0.5, 0.5 and 1.5 gaps from top, the start row stepping by 5 px and
        // the end row by 60 px.
        for (int i = 0; i < 4; i++) {
            spawnEffect(2, -1, 2, 2, left - (startGap >> 1), rowY, left - (endGap >> 1), rowY2, 12);
            spawnEffect(2, -1, 2, 2, left + (startGap >> 1), rowY, left + (endGap >> 1), rowY2, 12);
            rowY += startGap;
            rowY2 += endGap;
        }
        spawnEffect(2, -1, 2, 2, left - (startGap + (startGap >> 1)), top - (startGap >> 1),
                        left - (endGap + (endGap >> 1)), top - (endGap >> 1), 12);
        spawnEffect(2, -1, 2, 2, left - (startGap + (startGap >> 1)), top + (startGap >> 1),
                        left - (endGap + (endGap >> 1)), top + (endGap >> 1), 12);
        spawnEffect(2, -1, 2, 2, left + (startGap + (startGap >> 1)), top - (startGap >> 1),
                        left + (endGap + (endGap >> 1)), top - (endGap >> 1), 12);
        spawnEffect(2, -1, 2, 2, left + (startGap + (startGap >> 1)), top + (startGap >> 1),
                        left + (endGap + (endGap >> 1)), top + (endGap >> 1), 12);
    }

    /**
     * Fires 50 sparks from the player position (entityData[1] and [2]) along random angles 0..511:
     * each starts 0..4 px out, ends r1..199 px out and flies for 32 updates.
     */
    public static void spawnSparks() {
        int x0 = GameState.entityData[1];
        int y0 = GameState.entityData[2];
        for (int i = 0; i < 50; i++) {
            int r1 = Random.nextInt(5);
            int r2 = Random.nextInt(200 - r1) + r1;
            int angle = Random.nextInt(512);
            int cos = Random.cos(angle);
            int sin = Random.sin(angle);
            // The product with cos or sin is shifted down 16 bits and back up, which truncates the
            // offset to whole pixels before adding it to the 16.16 origin.
            int x1 = (((r1 * cos) >> 16) << 16) + x0;
            int y1 = (((r1 * sin) >> 16) << 16) + y0;
            int x2 = (((r2 * cos) >> 16) << 16) + x0;
            int y2 = (((r2 * sin) >> 16) << 16) + y0;
            spawnEffect(1, -1, 0, 0, x1, y1, x2, y2, 32);
        }
    }

    /**
     * Draws each live effect at its projected screen position, skipping any at or right of 176,
     * left of -spriteWidth or above the playfield top at y 59. Sparks and explosion pieces are
     * filled rectangles; types 0 and 3 show one square of a sprite through a clip.
     */
    private static void drawEffects(Canvas g) {
        int size = 2;
        if (GameState.enhancedMode) {
            size = 4;
        }
        for (int i = 0; i < 300; i++) {
            int base = i * 11;
            int effectType = effectTable[base];
            if (effectTable[base + 10] > 0) {
                int x = (wrapX((effectTable[base + 2] >> 16) + scrollOffset) - playerX) * 192 >> 8;
                int y = ((effectTable[base + 3] >> 16) * 168 >> 8) + 59;
                if (x < 176 && x >= -spriteWidth && y >= 59) {
                    int life = effectTable[base + 10];
                    if (effectType != 0 && effectType != 3) {
                        if (effectType == 1) {
                            // spark colour cools from white over yellow to red
                            int heat = life * 255 / 1000;
                            // heat is life scaled by 255/1000: a spark's starting life 1984 gives
                            // 505, which is red 255 with green 252, and life 500 gives 127, red
                            // 127 with no green.
                            if (heat <= 255) {
                                g.setColor(packColor(heat, 0));
                            } else if (heat <= 510) {
                                g.setColor(packColor(255, heat >> 1));
                            } else {
                                g.setColor(-1);
                            }
                            setClipFull(g);
                            g.fillRect(x, y, size, size);
                        } else if (effectType == 2) {
                            int w = effectTable[base + 8];
                            int h = effectTable[base + 9];
                            setClipFull(g);
                            // Green is the raw life, which overflows its byte: life 744 packs to
                            // 0xFFE800.
                            g.setColor(packColor(255, life));
                            g.fillRect(x, y, w, h);
                        }
                    } else {
                        // draw one fragment of a sprite through a small clip
                        g.setClip(x, y, size, size);
                        int offsetX = effectTable[base + 8];
                        int offsetY = effectTable[base + 9];
                        if (!GameState.enhancedMode) {
                            int frame;
                            // In classic mode type 3 ignores the stored sprite id and cycles
                            // frames 89..94 by frameCount.
                            if (effectType == 3) {
                                frame = 89 + (int) (GameState.frameCount % 6L);
                            } else {
                                frame = effectTable[base + 1];
                            }
                            // Half the sprite's stored width and height, added when positioning
                            // the sprite so its square at offsetX, offsetY falls in the clip.
                            int halfW = classicSpriteData[frame << 1] >> 1;
                            int halfH = classicSpriteData[(frame << 1) + 1] >> 1;
                            mainSprites.draw(g, x - offsetX + halfW, y - offsetY + halfH, frame, 0, 20);
                        } else {
                            int halfW = enhancedSpriteData[effectTable[base + 1] << 1] >> 1;
                            int halfH = enhancedSpriteData[(effectTable[base + 1] << 1) + 1] >> 1;
                            spriteCache[effectTable[base + 1]].draw(g, x - offsetX + halfW, y - offsetY + halfH,
                                            0, 0, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scatters the 40 classic stars over x 0..479 and y 0..154.
     */
    public static void initStars() {
        for (int i = 0; i < 40; i++) {
            int idx = i << 1;
            starPositions[idx] = (short) Random.nextInt(starfieldWidth);
            starPositions[idx + 1] = (short) Random.nextInt(155);
        }
    }

    /**
     * Starts row index of the lighting table at frame 0; updateWorld advances it and sets the
     * frame back to -1 after lightingLengths[index] frames, so index must be 0 or 1.
     */
    public static void setLightingIndex(int index) {
        lightingIndex = index;
        lightingFrame = 0;
    }

    /**
     * Loads the radar sprites for the current mode. widthOf(1) needs the current mode's sprite
     * data and a nonzero ship width; width 30 gives hudSpacing 4 + 129 / 30 = 8.
     */
    private static void loadRadar() {
        hudSpacing = 4;
        hudSpacing = 4 + (129 / widthOf(1));
        if (GameState.enhancedMode) {
            radarSprite = Sprite.load("/radar.spr");
            radarBackground = Sprite.load("/radar_bg.png");
            radarBgWidth = radarBackground.frameWidth(0);
            radarElements = Sprite.load("/radar_elements.spr");
            transEdgeLeft = Sprite.load("/trans_edge_left.png");
            transEdgeRight = Sprite.load("/trans_edge_right.png");
            transEdgeRightWidth = transEdgeRight.frameWidth(0);
        } else {
            radarSprite = Sprite.load("/classicradar.spr");
        }
    }

    /**
     * Draws frame 0 at x and a second copy 172 px away, to the left when x >= 2 and to the right
     * otherwise, so the marker continues across the radar's wrap under the caller's radar clip.
     */
    private static void drawRadarMarker(Canvas g, int x) {
        radarSprite.draw(g, x, 14, 0, 0, 20);
        if (x >= 2) {
            radarSprite.draw(g, x - 172, 14, 0, 0, 20);
        } else {
            radarSprite.draw(g, x + 172, 14, 0, 0, 20);
        }
    }

    /**
     * Maps the entity record starting at i onto the radar. x is the wrapped distance from the
     * player scaled by 172/2048 (>> 11) plus radarOffset + 77, and y 0..241 is scaled to 0..43 and
     * moved down to 14. An entity 1024 px right of the player lands 86 px right of 77 +
     * radarOffset, and y 241 lands at 57. Types without a case draw nothing.
     */
    private static void drawRadarEntity(Canvas g, int i) {
        int type = GameState.entityData[i];
        int x = GameState.entityData[i + 1] >> 16;
        int y = GameState.entityData[i + 2] >> 16;
        x = ((wrapX(x) - playerX) * 172) >> 11;
        x += radarOffset + 77;
        y = (y * 43) / 241;
        y += 14;
        switch (type) {
        case 2:
            g.setColor(-477184);
            g.fillRect(x, y, 4, 2);
            g.setColor(-16730112);
            g.fillRect(x, y + 2, 4, 2);
            break;
        case 3:
            // colorPalette[frameCount % 12] makes these blips cycle through the twelve colours.
            g.setColor(colorPalette[(int) (GameState.frameCount % 12L)]);
            g.fillRect(x, y, 4, 2);
            g.setColor(-16730112);
            g.fillRect(x, y + 2, 4, 2);
            break;
        case 4:
            g.setColor(-16730112);
            g.fillRect(x, y, 4, 4);
            break;
        case 5:
            g.setColor(-524072);
            g.fillRect(x, y, 4, 4);
            break;
        case 6:
            g.setColor(colorPalette[(int) (GameState.frameCount % 12L)]);
            g.fillRect(x, y, 4, 4);
            break;
        case 7:
            g.setColor(-65536);
            g.fillRect(x, y, 2, 4);
            g.setColor(-477184);
            g.fillRect(x + 2, y, 2, 4);
            break;
        case 8:
            g.setColor(-7303024);
            g.fillRect(x, y, 4, 4);
            break;
        case 15:
            radarElements.draw(g, x, y, 2, 0, 20);
            break;
        case 16:
            radarElements.draw(g, x, y, 5, 0, 20);
            break;
        case 17:
            radarElements.draw(g, x, y, 4, 0, 20);
            break;
        case 18:
            radarElements.draw(g, x, y, 3, 0, 20);
            break;
        case 19:
            radarElements.draw(g, x, y, 10, 0, 20);
            break;
        case 20:
            radarElements.draw(g, x, y, 7, 0, 20);
            break;
        case 21:
            radarElements.draw(g, x, y, 8, 0, 20);
            break;
        case 22:
            radarElements.draw(g, x, y, 9, 0, 20);
            break;
        case 24:
            radarElements.draw(g, x, y, 11, 0, 20);
            break;
        case 29:
            radarElements.draw(g, x, y, 13, 0, 20);
            break;
        case 43:
            g.setColor(-256);
            g.fillRect(x, y, 4, 4);
            break;
        case 44:
        case 45:
        case 46:
            radarElements.draw(g, x, y, 14, 0, 20);
            break;
        case 47:
        case 48:
        case 49:
            radarElements.draw(g, x, y, 15, 0, 20);
            break;
        case 50:
            radarElements.draw(g, x, y, 2, 0, 20);
            break;
        case 51:
            radarElements.draw(g, x, y, 6, 0, 20);
            break;
        case 52:
            radarElements.draw(g, x, y - 6, 16, 0, 20);
            break;
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
            // Shows the blip while bit 8 of elapsedTime is clear, so it alternates every 256
            // units.
            if (((GameState.elapsedTime << 2) >> 10 & 1L) == 0L) {
                radarElements.draw(g, x, y, 15, 0, 20);
            }
            break;
        }
    }

    /**
     * Loads the enhanced HUD frames and forces a full HUD repaint. hudTextY centres text in the 12
     * px top strip: a line height of 8 gives (12 - 8) >> 1 = 2.
     */
    private static void loadHud() {
        if (GameState.enhancedMode) {
            hudTopBottom = Sprite.load("/hud_top_bottom.spr");
            hudLeftRight = Sprite.load("/hud_left_right.spr");
            hudElements = Sprite.load("/hud_elements.spr");
        }
        hudTextY = 12 - MenuScreen.fontLineHeight();
        hudTextY >>= 1;
        hudDirty = true;
        hudFullRedraw = true;
    }

    /**
     * Draws a 22x3 bar: the fill frame over the left fill pixels and the base frame over the rest,
     * each through its own clip. fill = value * 22 / maxValue using 8 fraction bits: max 60 and
     * value 45 give 11520 / 60 = 192, then 192 * 22 >> 8 = 16 px. maxValue must be nonzero.
     */
    private static void drawBar(Canvas g, int x, int y, int maxValue, int value, int frameIndex) {
        int fill = (value << 8) / maxValue;
        fill = (fill * 22) >> 8;
        int clipY = y;
        // Mode 1 bars sit on the playfield, so their clip starts no higher than y 59.
        if (frameIndex == 1) {
            clipY = y >= 59 ? y : 59;
        }
        int baseFrame = 0;
        int fillFrame = 0;
        switch (frameIndex) {
        case 0:
            baseFrame = 1;
            fillFrame = 0;
            break;
        case 1:
            baseFrame = 3;
            fillFrame = 2;
            break;
        case 2:
            baseFrame = 3;
            fillFrame = 4;
            break;
        }
        g.setClip(x + fill, clipY, 22 - fill, 3);
        healthBars.draw(g, x, y, baseFrame, 0, 20);
        g.setClip(x, clipY, fill, 3);
        healthBars.draw(g, x, y, fillFrame, 0, 20);
        // Leaves the caller with the full-screen clip.
        setClipFull(g);
    }

    /**
     * Allocates the 176 particle slots and marks each one free with age -1.
     */
    private static void initParticles() {
        particlePhysics = new int[0xB0 << 2];
        particleLife = new byte[0xB0];
        particleFlip = new boolean[0xB0];
        for (int i = 0; i < 0xB0; i++) {
            particleLife[i] = -1;
        }
    }

    /**
     * Converts the 16.16 world point to screen pixels, then to 8.8, and starts up to count
     * particles there, each in the lowest free slot; once no slot is free the remaining requests
     * do nothing. Velocities are Random.next() % 3072 scaled by 192/256 and 168/256, at most 2303
     * and 2015, about 9 and 8 px per update.
     */
    public static void spawnParticles(int x, int y, int count) {
        int x2 = wrapX((x >> 16) + scrollOffset) - playerX;
        x2 = (x2 * 192) >> 8;
        int y2 = (y >> 16) * 168;
        y2 = (y2 >> 8) + 59;
        for (int i = 0; i < count; i++) {
            int idx = -1;
            do {
                idx++;
                if (idx >= 0xB0) {
                    break;
                }
                if (particleLife[idx] != -1) {
                    continue;
                }
                particlePhysics[idx << 2] = x2 << 8;
                particlePhysics[(idx << 2) + 1] = y2 << 8;
                particlePhysics[(idx << 2) + 2] = (Random.next() % 3072 * 192) >> 8;
                particlePhysics[(idx << 2) + 3] = (Random.next() % 3072 * 168) >> 8;
                // r3 is negative only when Random.next() is negative; that case draws the particle
                // 2 px wide.
                int r3 = Random.next() % 3;
                if (r3 < 0) {
                    particleFlip[idx] = true;
                } else {
                    particleFlip[idx] = false;
                }
                // Starting age is the absolute remainder, 0..9, so a particle frees on its 11th to
                // 20th update.
                int life = Random.next() % 10;
                particleLife[idx] = (byte) (life >= 0 ? life : -life);
                break;
            } while (true);
        }
    }

    /**
     * Fills spriteCache for the stage's ship, weapons, enemies, bases and extras. Most loads sit
     * behind a null check, so a slot filled by an earlier call is kept until releaseResources
     * drops the array. The ship, explosion, bullet, pickup, humanoid, platform and miniboss slots
     * load again on each call.
     */
    private static void loadSprites() {
        if (spriteCache == null) {
            spriteCache = new Sprite[40];
        }
        int playerType = GameState.shipType;
        // Ship types 1 and 2 swap for the file number, so type 1 loads player_ship2.spr and type 2
        // loads player_ship1.spr.
        if (playerType == 1) {
            playerType = 2;
        } else if (playerType == 2) {
            playerType = 1;
        }
        spriteCache[0] = Sprite.load("/player_ship"
                        + playerType + ".spr");
        spriteCache[1] = Sprite.load("/explosion1.spr");
        spriteCache[2] = Sprite.load("/enemiesbullet.spr");
        if ((GameState.weapon == 0)
                        || (MenuScreen.isMinibossStage(MenuScreen.state[6],
                                        MenuScreen.state[7],
                                        GameState.stageIndex))) {
            spriteCache[3] = Sprite.load("/standard_bullet.spr");
        }
        boolean hasWeaponPowerups = false;
        int type = -1;
        // i = -1 maps the current weapon to a type through the switch; 0..5 read the weapon slots.
        // type starts at -1, so an unmapped weapon loads nothing, and any weapon slot other than
        // -1 marks the stage as having pickups.
        for (int i = -1; i < 6; i++) {
            if (i == -1) {
                switch (GameState.weapon) {
                case 1:
                    type = 0;
                    break;
                case 3:
                    type = 2;
                    break;
                case 4:
                    type = 3;
                    break;
                case 5:
                    type = 4;
                    break;
                case 6:
                    type = 5;
                    break;
                case 7:
                    type = 6;
                    break;
                case 8:
                    type = 7;
                    break;
                case 10:
                    type = 8;
                    break;
                }
            } else {
                type = GameState.weaponSlots[i];
            }
            if (type != -1) {
                switch (type) {
                case 0:
                    if (spriteCache[4] == null) {
                        spriteCache[4] = Sprite.load("/laser.spr");
                    }
                    break;
                case 1:
                    if (spriteCache[11] == null) {
                        spriteCache[11] = Sprite
                                        .load("/player_bomb.spr");
                    }
                    break;
                case 2:
                    if (spriteCache[5] == null) {
                        spriteCache[5] = Sprite.load("/broad_shot.spr");
                    }
                    break;
                case 3:
                    if (spriteCache[6] == null) {
                        spriteCache[6] = Sprite.load("/multiplier.spr");
                    }
                    break;
                case 4:
                    if (spriteCache[7] == null) {
                        spriteCache[7] = Sprite.load("/heat_seeker.spr");
                    }
                    break;
                case 5:
                    if (spriteCache[8] == null) {
                        spriteCache[8] = Sprite.load("/tidal_wave.spr");
                    }
                    break;
                case 6:
                    if (spriteCache[9] == null) {
                        spriteCache[9] = Sprite.load("/bazooka.spr");
                    }
                    break;
                case 7:
                    if (spriteCache[10] == null) {
                        spriteCache[10] = Sprite.load("/sling_shot.spr");
                    }
                    break;
                case 8:
                    if (spriteCache[12] == null) {
                        spriteCache[12] = Sprite.load("/shield.spr");
                    }
                    break;
                }
                if (i != -1) {
                    hasWeaponPowerups = true;
                }
            }
        }
        if (hasWeaponPowerups) {
            spriteCache[38] = Sprite.load("/pickup_sparkle.spr");
            spriteCache[39] = Sprite.load("/pickup.spr");
        }
        // Bombs need their sprite even when no weapon slot asked for it.
        if ((GameState.bombs > 0) && (spriteCache[11] == null)) {
            spriteCache[11] = Sprite.load("/player_bomb.spr");
        }
        for (int i = 0; i < 8; i++) {
            switch (GameState.enemyTypes[i]) {
            case 1:
                if (spriteCache[13] == null) {
                    spriteCache[13] = Sprite
                                    .load("/formationflyer.spr");
                }
                break;
            case 2:
                if (spriteCache[14] == null) {
                    spriteCache[14] = Sprite
                                    .load("/flareship.spr");
                }
                break;
            case 3:
                if (spriteCache[15] == null) {
                    spriteCache[15] = Sprite
                                    .load("/dark_matter.spr");
                }
                break;
            case 4:
                if (spriteCache[16] == null) {
                    spriteCache[16] = Sprite.load("/snatcher.spr");
                    // The snatcher sheet is also loaded with its own palette into slot 35; bytes 4
                    // and 5 of that palette form a little-endian count that is divided by 3 for
                    // the call.
                    byte[] pal = ResourceLoader
                                    .loadBytes("/snatcherpal.bin");
                    int colorCount = (pal[4] & 0xFF)
                                    | ((pal[5] & 0xFF) << 8);
                    spriteCache[35] = Sprite.load(
                                    "/snatcher.spr", pal, 8,
                                    colorCount / 3, 1);
                }
                break;
            case 5:
                if (spriteCache[17] == null) {
                    spriteCache[17] = Sprite
                                    .load("/teleporter.spr");
                }
                break;
            case 6:
                if (spriteCache[18] == null) {
                    spriteCache[18] = Sprite.load("/breeder.spr");
                }
                break;
            case 7:
                if (spriteCache[20] == null) {
                    spriteCache[20] = Sprite.load("/snake.spr");
                    spriteCache[19] = Sprite
                                    .load("/snake_head.spr");
                }
                break;
            case 8:
                if (spriteCache[21] == null) {
                    spriteCache[21] = Sprite.load("/pincher.spr");
                }
                break;
            case 10:
                if (spriteCache[22] == null) {
                    spriteCache[22] = Sprite
                                    .load("/gun_turret.spr");
                }
                break;
            case 11:
                if (spriteCache[23] == null) {
                    spriteCache[23] = Sprite.load("/meteor.spr");
                }
                break;
            case 12:
                if (spriteCache[24] == null) {
                    spriteCache[24] = Sprite.load("/meteor_small.spr");
                }
                break;
            case 13:
                if (spriteCache[25] == null) {
                    spriteCache[25] = Sprite.load("/mine.spr");
                }
                break;
            }
        }
        if (GameState.hasHumanoid) {
            spriteCache[36] = Sprite.load("/humanoid.spr");
            spriteCache[37] = Sprite.load("/humanoid_beam_up.spr");
        }
        // Base types 3..8 map to slots 28..33 and to files base0..base5.
        for (int i = 0; i < 8; i++) {
            switch (GameState.baseTypes[i]) {
            case 3:
                if (spriteCache[28] == null) {
                    spriteCache[28] = Sprite.load("/base0.spr");
                }
                break;
            case 4:
                if (spriteCache[29] == null) {
                    spriteCache[29] = Sprite.load("/base1.spr");
                }
                break;
            case 5:
                if (spriteCache[30] == null) {
                    spriteCache[30] = Sprite.load("/base2.spr");
                }
                break;
            case 6:
                if (spriteCache[31] == null) {
                    spriteCache[31] = Sprite.load("/base3.spr");
                }
                break;
            case 7:
                if (spriteCache[32] == null) {
                    spriteCache[32] = Sprite.load("/base4.spr");
                }
                break;
            case 8:
                if (spriteCache[33] == null) {
                    spriteCache[33] = Sprite.load("/base5.spr");
                }
                break;
            }
        }
        if (GameState.hasLandingPlatform) {
            spriteCache[34] = Sprite
                            .load("/landing_platform.spr");
        }
        if (MenuScreen.isMinibossStage(MenuScreen.state[6],
                        MenuScreen.state[7], GameState.stageIndex)) {
            spriteCache[26] = Sprite.load("/miniboss"
                            + MenuScreen.state[6] + ".spr");
            spriteCache[27] = Sprite
                            .load("/boss_bullets.spr");
            // On miniboss stages the snatcher sheet goes into slot 16 whatever the enemy list
            // holds.
            spriteCache[16] = Sprite.load("/snatcher.spr");
        }
    }

    /**
     * Advances frame field 10 of the entity record at i by animation mode type. Frames run from
     * min up to the sprite's getWidth() value; with isWeapon set, direction -1 limits them to the
     * first half and any other direction to the second half, and the frame is clamped into that
     * range first. Mode 0 loops, 1 clears the type field at the end, 2 holds the last frame, 3
     * alternates the last two, 4 bounces by step field 19 and 5 leaves the frame.
     */
    public static void animateEntity(int i, int type, boolean isWeapon) {
        // Field 24 counts calls; modes 0 to 3 reset it to 0.
        GameState.entityData[i + 24]++;
        if (GameState.entityData[i] == 36) {
            System.out.println("x: "
                            + GameState.entityData[i + 1]);
            System.out.println("y: "
                            + GameState.entityData[i + 2]);
        }
        if (i == 0) {
            System.out.println("s x: "
                            + GameState.entityData[i + 1]);
            System.out.println("s y: "
                            + GameState.entityData[i + 2]);
        }
        int min;
        int max;
        if (!isWeapon) {
            min = 0;
            max = spriteCache[GameState.entityData[i + 18]].getWidth();
        } else {
            if (GameState.entityData[i + 11] == -1) {
                max = spriteCache[GameState.entityData[i + 18]].getWidth() >> 1;
                min = 0;
            } else {
                max = spriteCache[GameState.entityData[i + 18]].getWidth();
                min = max >> 1;
            }
            GameState.entityData[i + 10] = GameState.entityData[i + 10] >= min ? GameState.entityData[i + 10]
                            : min;
            GameState.entityData[i + 10] = GameState.entityData[i + 10] <= max ? GameState.entityData[i + 10]
                            : max;
        }
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
            GameState.entityData[i + 10]++;
            GameState.entityData[i + 24] = 0;
            // In mode 3, at max - 1 the increment reaches max and the -2 lands on max - 2, so
            // frames alternate between max - 2 and max - 1.
            if (GameState.entityData[i + 10] >= max) {
                switch (type) {
                case 0:
                    GameState.entityData[i + 10] = min;
                    return;
                case 1:
                    GameState.entityData[i] = 0;
                    return;
                case 2:
                    GameState.entityData[i + 10]--;
                    return;
                case 3:
                    GameState.entityData[i + 10] -= 2;
                    return;
                }
                return;
            }
            return;
        case 4:
            // Field 19 flips sign when the next step would reach max or drop below min: with step
            // 1 and max 6, frame 5 turns back to 4.
            if (GameState.entityData[i + 10]
                            + GameState.entityData[i + 19] >= max
                            || (GameState.entityData[i + 10])
                                            + (GameState.entityData[i + 19]) < min) {
                GameState.entityData[i + 19] = -GameState.entityData[i + 19];
            }
            GameState.entityData[i + 10] += GameState.entityData[i + 19];
            return;
        case 5:
            return;
        default:
            break;
        }
    }

    /**
     * 75% of the enhanced ship width with 8 fraction bits, truncated at each step: width 40 gives
     * 10240 / 100 = 102, then 102 * 75 = 7650, then 7650 >> 8 = 29.
     */
    public static int shipWidth() {
        return ((enhancedSpriteData[0] << 8) / 100 * 75) >> 8;
    }

    /**
     * Loads only the current mode's size table; the other array keeps what it held.
     */
    private static void loadSpriteData() {
        if (!GameState.enhancedMode) {
            classicSpriteData = ResourceLoader
                            .loadBytes("/classicsprites.i08");
        } else {
            enhancedSpriteData = ResourceLoader
                            .loadBytes("/enhancedsprites.i08");
        }
    }

    /**
     * Draws one frame in layers: background, terrain or foreground, radar, HUD, the classic ship,
     * entities, enhanced health overlays, effects and particles, status text, then full-screen
     * flashes and menu marks. The background and terrain use playerX and scrollOffset from the
     * previous call, since updateViewport runs only after them.
     */
    public static void render(Canvas g) {
        if (!GameState.enhancedMode) {
            setClipFull(g);
            g.setColor(0);
            g.fillRect(0, 59, 176, 161);
            for (int i = 0; i < 40; i++) {
                int idx = i << 1;
                // Star x is taken relative to scrollOffset - 240 and scaled by 192/256. The
                // twinkle phase mixes animFrame with the star's screen position, and 6 of every 18
                // steps of phase >> 2 draw nothing; phase 100 gives 25 % 18 = 7, so
                // colorPalette[7].
                int x = (scrollOffset - 240 + starPositions[idx]) * 192 >> 8;
                int y = (starPositions[idx + 1] * 168 >> 8) + 59;
                int phase = GameState.animFrame + x + y;
                phase = phase >= 0 ? phase : -phase;
                int colorId = (phase >> 2) % 18;
                if (colorId < 12) {
                    g.setColor(colorPalette[colorId]);
                    g.fillRect(x, y, 1, 1);
                }
            }
        } else {
            staticBackground.draw(g, 0, 59, 0, 0, 20);
            for (int i = 0; i < 3; i++) {
                // Tiles layer i from 176 px left of its offset across the screen, skipping tiles
                // that are wholly left of 0. Each tile's top is 220 minus
                // parallaxHeights[state[6]][i], so state[6] must pick one of its 4 rows.
                for (int x = -176 + parallaxOffsets[i]; x < 176; x += parallaxLayers
                                .frameWidth(i)) {
                    if (x <= -parallaxLayers.frameWidth(i)) {
                        continue;
                    }
                    parallaxLayers.draw(
                                    g,
                                    x,
                                    220 - parallaxHeights[MenuScreen.state[6]][i], i, 0, 20);
                }
            }
            setClipFull(g);
        }
        // Landscape and foreground shift in screen pixels: scrollOffset - playerX scaled by
        // 192/256.
        int scrollX = (-playerX + scrollOffset) * 192 >> 8;
        if (!GameState.enhancedMode) {
            // The outline is hidden while a flash runs, unless menu state[5] is 3.
            if (GameState.flashTimer == 0
                            || MenuScreen.state[5] == 3) {
                // edgeX is the outline x under the left screen edge, wrapped into 0..1535.
                int edgeX = -scrollX;
                if (edgeX < 0) {
                    edgeX += 1536;
                } else if (edgeX >= 1536) {
                    edgeX -= 1536;
                }
                // nextIdx is the point after idx, wrapping to 0 at landscapeLength.
                int idx = landscapeCursor;
                int nextIdx;
                if ((nextIdx = idx + 2) >= landscapeLength) {
                    nextIdx = nextIdx - landscapeLength;
                }
                // move the cursor to the landscape segment under the left screen edge
                if (GameState.landscapeData[idx] < edgeX) {
                    // Starts from last frame's cursor, so usually only a step or two is taken. It
                    // stops when the point at idx is at or left of edgeX and the next point is
                    // right of it. Indices step by 2 and wrap at landscapeLength, which must be
                    // even.
                    while (GameState.landscapeData[idx] < edgeX
                                    && (GameState.landscapeData[idx] > edgeX
                                                    || GameState.landscapeData[nextIdx] <= edgeX)) {
                        idx = nextIdx;
                        nextIdx += 2;
                        if (nextIdx >= landscapeLength) {
                            nextIdx = nextIdx - landscapeLength;
                        }
                    }
                } else {
                    // Otherwise steps back, wrapping below 0, until the point at idx is left of
                    // edgeX or sits exactly on it with the next point to its right.
                    while (GameState.landscapeData[idx] >= edgeX
                                    && (GameState.landscapeData[idx] > edgeX
                                                    || GameState.landscapeData[nextIdx] <= edgeX)) {
                        nextIdx = idx;
                        idx -= 2;
                        if (idx < 0) {
                            idx += landscapeLength;
                        }
                    }
                }
                landscapeCursor = idx;
                // Screen coordinates of the first point; the outline is drawn 160 px below its
                // stored y.
                int curX = GameState.landscapeData[idx] - edgeX;
                int curY = GameState.landscapeData[idx + 1] + 160;
                g.setColor(-4374016);
                // Walks segments until one starts at or past the right edge at 176. Flat segments
                // repeat the zigzag tile every 8 px inside a clip as wide as the segment; sloped
                // ones use fillGradient between their end points.
                while (curX < 176) {
                    int nextX = GameState.landscapeData[nextIdx] - edgeX;
                    int nextY = GameState.landscapeData[nextIdx + 1] + 160;
                    if (curY == nextY) {
                        g.setClip(curX, curY - 1, nextX
                                        - curX, 2);
                        for (int dx = curX; dx < nextX; dx += 8) {
                            scratchSprite.draw(g, dx, curY - 1, 0, 0, 20);
                        }
                        g.setClip(0, 0, 176, 220);
                    } else {
                        g.fillGradient(curX, curY, nextX, nextY);
                    }
                    curX = nextX;
                    curY = nextY;
                    // When the polyline wraps to its first point, edgeX drops by 1536 so the
                    // restarted x values land after the seam.
                    if ((nextIdx += 2) >= landscapeLength) {
                        nextIdx = nextIdx - landscapeLength;
                        edgeX = edgeX - 1536;
                    }
                }
            }
        } else {
            // light is the current lighting value, or 0 when no sequence runs.
            int light = 0;
            if (lightingFrame >= 0) {
                light = lightingPatterns[lightingIndex][lightingFrame];
            }
            // The foreground is 32 columns of 48 px, 1536 px in all, and repeats every 1536. Each
            // tile draws at its own place and, near the ends of the scroll range, one strip width
            // later or earlier: -1360 is 176 - 1536, where the strip's right end enters the
            // screen, and from 0 on the strip's left end is on screen.
            for (int col = 0; col < 32; col++) {
                for (int row = 0; row < 2; row++) {
                    int tile;
                    if ((tile = foregroundMap[(row << 5) + col]) >= 0) {
                        int fx = scrollX + col * 48;
                        if (fx > -48 && fx < 176) {
                            foregroundLayer.draw(g, fx, 124 + row * 48, tile, light, 20);
                        }
                        if (scrollX < -1360) {
                            if ((fx += 1536) > -48 && fx < 176) {
                                foregroundLayer.draw(g, fx, 124 + row * 48, tile, light, 20);
                            }
                        } else if (scrollX >= 0) {
                            int wx;
                            if ((wx = fx - 1536) > -48 && wx < 176) {
                                foregroundLayer.draw(g, wx, 124 + row * 48, tile, light, 20);
                            }
                        }
                    }
                }
            }
            setClipFull(g);
        }
        // From here on positions use this frame's player and camera.
        updateViewport();
        int shipY = GameState.entityData[2] >> 16;
        int shipFrame = GameState.entityData[10];
        int shipDir = GameState.entityData[11];
        // Radar geometry: the ship marker sits at 83 + radarOffset, the landscape marker moves by
        // the player's x scaled by 172/2048, and shipY 0..241 maps to radar rows 16..59.
        radarOffset = (scrollOffset * 172) / 2048;
        int radarShipX = 81 + radarOffset + 2;
        int markerX = (-playerX * 172 / 2048) + 86 - 2 + 2 + radarOffset - hudSpacing;
        int radarShipY = (shipY * 43) / 241 + 14;
        radarShipY += 2;
        int markerPos = markerX - 4;
        if (!GameState.enhancedMode) {
            g.setClip(2, 14, 172, 43);
            // The landscape marker is left out while a flash runs, in step with the hidden
            // outline.
            if (GameState.flashTimer != 0
                            && MenuScreen.state[5] != 3) {
                g.setColor(0);
                g.fillRect(2, 14, 172, 43);
            } else {
                g.setColor(-16777216);
                g.fillRect(2, 14, 172, 43);
                drawRadarMarker(g, markerPos);
            }
            setClipFull(g);
            // White brackets over x 77..97 above and below the radar, drawn on each classic frame.
            g.setColor(-1);
            g.fillRect(77, 12, 21, 2);
            g.fillRect(77, 12 + 2, 2, 2);
            g.fillRect(77 + 19, 12 + 2, 2, 2);
            g.fillRect(77, 12 + 45, 21, 2);
            g.fillRect(77, 12 + 43, 2, 2);
            g.fillRect(77 + 19, 12 + 43, 2, 2);
            if (GameState.gameMode == 1) {
                drawStatusPanel(g);
            }
        } else {
            g.setClip(2, 14, 172, 43);
            // The enhanced radar background repeats every radarBgWidth and moves with half the
            // marker position.
            for (int i = (markerPos >> 1) % radarBgWidth - radarBgWidth; i < 172; i += radarBgWidth) {
                radarBackground.draw(g, i + 2, 14, 0, 0, 20);
            }
            drawRadarMarker(g, markerPos);
        }
        int shipMarkerX = radarShipX - 4;
        clipRadar(g);
        if (!GameState.enhancedMode) {
            mainSprites.draw(g, shipMarkerX, radarShipY, 81, 0, 20);
        } else {
            int markerFrame = 0;
            // Marker frame 1 shows the player facing direction -1.
            if (GameState.entityData[11] == -1) {
                markerFrame = 1;
            }
            radarElements.draw(g, shipMarkerX, radarShipY, markerFrame, 0, 20);
        }
        setClipFull(g);
        // With menu state[5] 3 and item 4 of submenu 1 selected, frame 110 marks the ship on the
        // radar.
        if (MenuScreen.state[5] == 3 && MenuScreen.selectedItem == 4
                        && MenuScreen.subMenuId == 1) {
            mainSprites.draw(g, radarShipX, radarShipY, 110, 0, 20);
        }
        setClipFull(g);
        if (!GameState.enhancedMode) {
            // The classic top strip is cleared and repainted only when hudDirty is set: lives at
            // the left, score centred and smart bombs at the right, with negative counts shown as
            // 0.
            if (hudDirty) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 12);
            }
            if (hudDirty) {
                mainSprites.draw(g, 13, 6, 74, 0, 20);
                MenuScreen.textBox.setLength(0);
                MenuScreen.textBox.append("x");
                int lives = GameState.livesShown;
                MenuScreen.textBox.append(lives >= 0 ? lives : 0);
                MenuScreen.drawTextOn(g, 24, hudTextY, 1, MenuScreen.textBox, MenuScreen.textBox.length(), 1, 20);
                MenuScreen.textBox.setLength(0);
                MenuScreen.textBox.append(GameState.score);
                MenuScreen.drawTextOn(g, 90, hudTextY, 1, MenuScreen.textBox, MenuScreen.textBox.length(), 1, 17);
                mainSprites.draw(g, 151, 6, 73, 0, 20);
                MenuScreen.textBox.setLength(0);
                MenuScreen.textBox.append("x");
                int smartBombs = GameState.smartBombs;
                MenuScreen.textBox.append(smartBombs >= 0 ? smartBombs : 0);
                MenuScreen.drawTextOn(g, 162, hudTextY, 1, MenuScreen.textBox, MenuScreen.textBox.length(), 1, 20);
            }
            // A full redraw also repaints the radar frame and its brackets.
            if (hudFullRedraw) {
                g.setColor(-14614380);
                g.fillRect(0, 12, 176, 2);
                g.fillRect(0, 12 + 45, 176, 2);
                g.fillRect(0, 12 + 2, 2, 43);
                g.fillRect(176 - 2, 12 + 2, 2, 43);
                g.setColor(-1);
                g.fillRect(77, 12, 21, 2);
                g.fillRect(77, 12 + 2, 2, 2);
                g.fillRect(77 + 19, 12 + 2, 2, 2);
                g.fillRect(77, 12 + 45, 21, 2);
                g.fillRect(77, 12 + 43, 2, 2);
                g.fillRect(77 + 19, 12 + 43, 2, 2);
            }
        } else {
            if (hudDirty) {
                hudTopBottom.draw(g, 0, 0, 0, 0, 20);
            }
            if (hudDirty) {
                // Health bar maximum by ship type: 60 by default, 54 for type 1 and 66 for type 2.
                int maxHealth = 60;
                switch (GameState.shipType) {
                case 1:
                    maxHealth = 54;
                    break;
                case 2:
                    maxHealth = 66;
                    break;
                }
                drawBar(g, 18, 3, maxHealth, GameState.entityData[12], 0);
                if (GameState.showTimer && !GameState.timerStopped) {
                    // Remaining whole seconds plus one, from startTime - elapsedTime: 4500 left
                    // shows 5.
                    int seconds = (int) (((GameState.startTime - GameState.elapsedTime) / 1000L) + 1L);
                    MenuScreen.textBox.setLength(0);
                    MenuScreen.textBox.append(seconds);
                    MenuScreen.drawTextOn(g, 85, 8, 3, MenuScreen.textBox, MenuScreen.textBox.length(), 0, 20);
                }
                MenuScreen.textBox.setLength(0);
                MenuScreen.textBox.append(GameState.bombs);
                MenuScreen.drawTextOn(g, 146, 4, 3, MenuScreen.textBox, MenuScreen.textBox.length(), 0, 20);
                int iconFrame = 0;
                // One icon per life slot, frame 0 below index energy and frame 1 from there on: 5
                // slots with energy 3 show 0, 0, 0, 1, 1.
                for (int i = 0; i < GameState.lifeIcons; i++) {
                    if ((iconFrame == 0) && (i >= GameState.energy)) {
                        iconFrame = 1;
                    }
                    hudElements.draw(g, 26 + (i * 7), 7, iconFrame, 0, 20);
                }
            }
            if (hudFullRedraw) {
                hudTopBottom.draw(g, 0, 0, 0, 0, 20);
                hudTopBottom.draw(g, 0, 12 + 45, 1, 0, 20);
                hudLeftRight.draw(g, 0, 12 + 2, 0, 0, 20);
                hudLeftRight.draw(g, 176 - 2, 12 + 2, 1, 0, 20);
            }
        }
        // Both flags reset here; updateWorld, a later full-screen fill or drawFade sets them
        // again.
        hudDirty = false;
        hudFullRedraw = false;
        if (!GameState.enhancedMode) {
            // In gameMode 3 the ship uses frames 3 further on and stays hidden until progress
            // reaches 2000; field 16 below 0 also hides it.
            if (GameState.gameMode == 3) {
                shipFrame += 3;
                if (GameState.progress < 2000) {
                    shipFrame = -1;
                }
            }
            if (GameState.entityData[16] < 0) {
                shipFrame = -1;
            }
            if (shipFrame >= 0) {
                // The ship's own wrapped distance from playerX is 0, so it is drawn at
                // scrollOffset scaled by 192/256.
                int screenX = scrollOffset * 192 >> 8;
                // Three ticks out of four use flame frames from 95 (facing right) or 100 (facing
                // left) placed 11 px behind; the fourth uses frames from 105 placed 9 px behind.
                // animFrame % 5 picks one of five frames, and flameY centres the flame's height on
                // the ship's.
                boolean flameOn = (GameState.ticks & 3) != 0;
                int screenY = (shipY * 168 >> 8) + 59;
                clipPlayfield(g);
                int baseFrame;
                if (shipDir < 0) {
                    mainSprites.draw(g, screenX, screenY, shipFrame + 47, 0, 20); // facing left
                    baseFrame = 100;
                } else {
                    mainSprites.draw(g, screenX, screenY, shipFrame + 41, 0, 20); // facing right
                    baseFrame = 95;
                }
                int flameGap;
                if (!flameOn) {
                    baseFrame = 105;
                    flameGap = 9;
                } else {
                    flameGap = 11;
                }
                byte flameHeight = classicSpriteData[(baseFrame << 1) + 1];
                int frame = baseFrame + GameState.animFrame % 5;
                int flameY = screenY - ((flameHeight - spriteHeight) >> 1);
                int flameX;
                if (shipDir < 0) {
                    flameX = screenX + flameGap;
                } else {
                    flameX = screenX - flameGap;
                }
                mainSprites.draw(g, flameX, flameY, frame, 0, 20);
            }
        }
        if (!GameState.enhancedMode) {
            // Classic entity pass over 160 records of 26 ints: type 0 or field 16 below 0 is
            // skipped; most types draw a radar blip under the radar clip, then a sprite under the
            // playfield clip.
            for (int i = 0; i < 160; i++) {
                int base = i * 26;
                int type;
                if (((type = GameState.entityData[base]) == 0)
                                || GameState.entityData[base + 16] < 0) {
                    continue;
                }
                switch (type) {
                case 2:
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    drawAnimatedEntity(g, base, false);
                    break;
                case 3:
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    drawAnimatedEntity(g, base, true);
                    break;
                case 4:
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    drawSpriteAt(g, base, GameState.entityData[base + 10] / 4 + 38);
                    break;
                case 5: {
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    int frameOffset = GameState.entityData[base + 10] / 3;
                    int frame;
                    // Picks one of two frame bases at random on each frame, 22 or 25 when field 4
                    // exceeds y and 28 or 31 otherwise, then adds field 10 / 3.
                    if ((GameState.entityData[base + 4]
                                    - GameState.entityData[base + 2]) > 0) {
                        if (Random.nextInt(2) == 0) {
                            frame = 22;
                        } else {
                            frame = 25;
                        }
                    } else if (Random.nextInt(2) == 0) {
                        frame = 28;
                    } else {
                        frame = 31;
                    }
                    drawSpriteAt(g, base, frame + frameOffset);
                    break;
                }
                case 6:
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    drawSpriteAt(g, base, GameState.entityData[base + 10] / 3 + 53);
                    break;
                case 7:
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    drawSpriteAt(g, base, 69);
                    break;
                case 8: {
                    clipRadar(g);
                    drawRadarEntity(g, base);
                    clipPlayfield(g);
                    int frameOffset = GameState.entityData[base + 10] / 16;
                    int dir = GameState.entityData[base + 11];
                    int frame = 20;
                    if (dir == 1) {
                        frame = 18;
                    }
                    drawSpriteAt(g, base, frame + frameOffset);
                    break;
                }
                case 9:
                    clipPlayfield(g);
                    drawSpriteAt(g, base, 111);
                    break;
                case 10: {
                    clipPlayfield(g);
                    // The beam grows from 0 to 180 world px while field 9 rises to 417 and shrinks
                    // back over the next 139: age 208 gives 208 * 180 / 417 = 89, and age 487
                    // gives 69 * 180 / 139 = 89. Three quarters of it, toward the far end, get
                    // random black pixels, one in four.
                    int viewLeft = playerX - 11;
                    int viewScroll = scrollOffset - 11;
                    int beamX = wrapX((GameState.entityData[base + 1] >> 16) + viewScroll);
                    int beamY = ((GameState.entityData[base + 2] >> 16) * 168 >> 8) + 59;
                    int color = colorPalette[(int) (GameState.frameCount % 12L)];
                    int age = GameState.entityData[base + 9];
                    int length;
                    if (age > 417) {
                        length = (139 - (age - 417)) * 180 / 139;
                    } else {
                        length = age * 180 / 417;
                    }
                    int fadeLength = (length >> 2) * 3;
                    int screenX = (beamX - viewLeft) * 192 >> 8;
                    int screenLength = length * 192 >> 8;
                    int screenFade = fadeLength * 192 >> 8;
                    g.setColor(color);
                    // Direction -1 runs right from its x under a clip ending at scrollOffset - 11;
                    // otherwise it runs left under a clip starting past the ship width, with the
                    // white 2 px tip at the near end in both cases.
                    if (GameState.entityData[base + 11] == -1) {
                        g.setClip(0, 0, viewScroll * 192 >> 8, 220);
                        int fadeStart = screenX + screenLength - screenFade;
                        g.fillRect(screenX, beamY, screenLength, 1);
                        g.setColor(-16777216);
                        for (int px = fadeStart; px < fadeStart + screenFade; px++) {
                            if ((Random.next() & 3) == 0) {
                                g.fillRect(px, beamY, 1, 1);
                            }
                        }
                        g.setColor(-1);
                        g.fillRect(screenX, beamY, 2, 1);
                    } else {
                        int beamStart = screenX - screenLength;
                        int fadeEnd = beamStart + screenFade;
                        g.setClip((viewScroll + spriteWidth) * 192 >> 8, 0,
                                        (240 - viewScroll - spriteWidth) * 192 >> 8, 220);
                        g.fillRect(beamStart, beamY, screenLength, 1);
                        g.setColor(-16777216);
                        for (int px = beamStart; px < fadeEnd; px++) {
                            if ((Random.next() & 3) == 0) {
                                g.fillRect(px, beamY, 1, 1);
                            }
                        }
                        g.setColor(-1);
                        g.fillRect(beamStart + screenLength - 2, beamY, 2, 1);
                    }
                    break;
                }
                case 11: {
                    clipPlayfield(g);
                    // step is field 10 / 2: odd steps use base 81 and even ones 85, plus step / 2,
                    // so field 10 of 6 gives step 3 and frame 82.
                    int step = GameState.entityData[base + 10] / 2;
                    int frame = 81;
                    if ((step & 1) == 0) {
                        frame = 85;
                    }
                    drawSpriteAt(g, base, frame + (step >> 1));
                    break;
                }
                case 12: {
                    clipPlayfield(g);
                    int x = (wrapX((GameState.entityData[base + 1] >> 16) + scrollOffset) - playerX) * 192 >> 8;
                    int y = ((GameState.entityData[base + 2] >> 16) * 168 >> 8) + 59;
                    int frameOffset = GameState.entityData[base + 10] / 4;
                    int frame;
                    // Field 13 equal to 250 switches to frames from 78.
                    if (GameState.entityData[base + 13] == 250) {
                        frame = 78;
                    } else {
                        frame = 75;
                    }
                    mainSprites.draw(g, x, y, frame + frameOffset, 0, 20);
                    break;
                }
                case 43: {
                    // With field 13 at 2 the entity has no radar blip and uses frame 70.
                    if (GameState.entityData[base + 13] != 2) {
                        clipRadar(g);
                        drawRadarEntity(g, base);
                    }
                    clipPlayfield(g);
                    int frame = 72;
                    if (GameState.entityData[base + 13] == 2) {
                        frame = 70;
                    }
                    drawSpriteAt(g, base, frame);
                    break;
                }
                }
            }
        } else {
            // Enhanced mode first draws radar blips for the listed types, then a playfield pass
            // for each layer 0..2 taken from field 25, so higher layers cover lower ones; records
            // with another layer value are not drawn.
            clipRadar(g);
            for (int i = 0; i < 160; i++) {
                int base = i * 26;
                int type;
                if (((type = GameState.entityData[base]) == 0)
                                || GameState.entityData[base + 16] < 0) {
                    continue;
                }
                switch (type) {
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 29:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                    drawRadarEntity(g, base);
                    break;
                default:
                    break;
                }
            }
            clipPlayfield(g);
            for (int layer = 0; layer < 3; layer++) {
                for (int i = 0; i < 160; i++) {
                    int base = i * 26;
                    int type;
                    if (((type = GameState.entityData[base]) == 0)
                                    || GameState.entityData[base + 25] != layer) {
                        continue;
                    }
                    if (GameState.entityData[base + 16] < 0) {
                        continue;
                    }
                    switch (type) {
                    case 1:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62: {
                        int spriteId = GameState.entityData[base + 18];
                        int x = (wrapX((GameState.entityData[base + 1] >> 16)
                                        + scrollOffset)
                                        - playerX) * 192 >> 8;
                        // Culled unless within one sprite width of either screen side; type 29 is
                        // drawn wherever it is.
                        if (((x > -enhancedSpriteData[spriteId << 1])
                                        && (x < 176 + enhancedSpriteData[spriteId << 1]))
                                        || (GameState.entityData[base] == 29)) {
                            int frame = GameState.entityData[base + 10];
                            // Record 0 is the player, whose x feeds playerX; facing -1 it uses the
                            // second half of its frames.
                            if ((base == 0)
                                            && (GameState.entityData[base + 11] == -1)) {
                                frame += spriteCache[spriteId].getWidth() >> 1;
                            }
                            int y = ((GameState.entityData[base + 2] >> 16) * 168 >> 8) + 59;
                            if (GameState.entityData[base] == 29) {
                                // Type 29 draws eight parts, part n as frame n at the offset pair
                                // at bytes state[6] * 16 + 2n and + 1.
                                for (int part = 0; part < 8; part++) {
                                    byte partX = multiBaseOffsets[(MenuScreen.state[6] << 3 << 1)
                                                    + (part << 1)];
                                    byte partY = multiBaseOffsets[(MenuScreen.state[6] << 3 << 1)
                                                    + (part << 1)
                                                    + 1];
                                    spriteCache[spriteId].draw(g, x + partX, y + partY,
                                                    part, 0, 20);
                                }
                            } else {
                                spriteCache[spriteId].draw(g, x, y, frame, 0, 20);
                            }
                            switch (type) {
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                            case 62: {
                                // Pickup types also get the sparkle from slot 38 at blinkFrame,
                                // culled by the pickup width in byte 76.
                                int sparkleX = (wrapX((GameState.entityData[base + 1] >> 16) + scrollOffset)
                                                - playerX) * 192 >> 8;
                                int sparkleY = ((GameState.entityData[base + 2] >> 16) * 168 >> 8) + 59;
                                if ((sparkleX > -enhancedSpriteData[76]) && (sparkleX < 176)) {
                                    spriteCache[38].draw(g, sparkleX, sparkleY, blinkFrame, 0, 20);
                                }
                                break;
                            }
                            default:
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
        // Labelled block so ship type 2 can leave before the radar ends are masked.
        overlays: {
            if (GameState.enhancedMode) {
                // When a type 29 entity exists, a mode 1 bar is drawn at the type 28 entity plus
                // this theme's energyOffsets, with field 20 of the type 29 record as maximum and
                // field 12 as value; findEntity results are used as record starts.
                if (GameState.findEntity(29) != -1) {
                    int ownerSlot = GameState.findEntity(28);
                    int x = (wrapX((GameState.entityData[ownerSlot + 1] >> 16)
                                    + scrollOffset)
                                    - playerX) * 192 >> 8;
                    int y = (GameState.entityData[ownerSlot + 2] >> 16) * 168 >> 8;
                    y += 59;
                    drawBar(
                                    g,
                                    x
                                                    + energyOffsets[MenuScreen.state[6] << 1],
                                    y
                                                    + energyOffsets[(MenuScreen.state[6] << 1) + 1],
                                    GameState.entityData[GameState
                                                    .findEntity(29) + 20],
                                    GameState.entityData[GameState
                                                    .findEntity(29) + 12], 1);
                }
                int barMode = 0;
                // Each type 44..46 entity gets a mode 1 bar and each 47..49 a mode 2 bar, placed
                // by baseOffsets at (type - 44) * 2.
                for (int i = 0; i < 160; i++) {
                    int base = i * 26;
                    int type = GameState.entityData[base];
                    int kind = 0;
                    switch (type) {
                    case 44:
                    case 45:
                    case 46:
                        kind = 1;
                        barMode = 1;
                        break;
                    case 47:
                    case 48:
                    case 49:
                        kind = 2;
                        barMode = 2;
                        break;
                    }
                    if (kind == 0) {
                        continue;
                    }
                    int x = (wrapX((GameState.entityData[base + 1] >> 16)
                                    + scrollOffset) - playerX) * 192 >> 8;
                    int y = (GameState.entityData[base + 2] >> 16) * 168 >> 8;
                    y += 59;
                    drawBar(
                                    g,
                                    x
                                                    + baseOffsets[(type - 44) << 1],
                                    y
                                                    + baseOffsets[((type - 44) << 1) + 1],
                                    GameState.entityData[base + 20],
                                    GameState.entityData[base + 12], barMode);
                }
                if (GameState.hasLandingPlatform) {
                    // One icon per boss health point in rows of five, 6 px apart, each row 6 px
                    // above the last; frame 2 is used up to bossHealthThreshold and frame 3 after
                    // it, so 7 points give five icons, then two above the first two.
                    int x = (wrapX((GameState.entityData[bossSlot + 1] >> 16)
                                    + scrollOffset)
                                    - playerX) * 192 >> 8;
                    int y = GameState.entityData[bossSlot + 2] >> 16;
                    y += 59;
                    x -= 13;
                    y -= 106;
                    int icon = 2;
                    int column = 0;
                    for (int n = 0; n < GameState.bossHealth; n++) {
                        if ((icon == 2)
                                        && (n >= GameState.bossHealthThreshold)) {
                            icon = 3;
                        }
                        hudElements.draw(g, x, y, icon, 0, 20);
                        x += 6;
                        column++;
                        if (column == 5) {
                            x -= 30;
                            y -= 6;
                            column = 0;
                        }
                    }
                }
                // Masks both ends of the radar with a solid strip and an edge sprite: 8 px for
                // ship type 0, 17 for type 1, 0 for unlisted types. Type 2 leaves overlays and skips
                // the masking.
                g.setClip(2, 14, 172, 43);
                int edge = 0;
                switch (GameState.shipType) {
                case 0:
                    edge = 8;
                    break;
                case 1:
                    edge = 17;
                    break;
                case 2:
                    break overlays;
                }
                g.setColor(0);
                g.fillRect(2, 14, edge, 43);
                g.fillRect(174 - edge, 14, edge, 43);
                transEdgeLeft.draw(g, edge + 2, 14, 0, 0, 20);
                transEdgeRight.draw(g, 174 - edge - transEdgeRightWidth, 14, 0, 0, 20);
            }
        }
        if (!GameState.enhancedMode) {
            drawEffects(g);
        } else {
            drawEffects(g);
            clipPlayfield(g);
            // Particles are already stored in screen pixels, so only the 8 fraction bits are
            // dropped.
            for (int i = 0; i < 0xB0; i++) {
                if (particleLife[i] != -1) {
                    int size = particleFlip[i] ? 2 : 1;
                    // The colour drops by 4352 for every four steps of age, so age 12 subtracts
                    // 13056 from 16777028.
                    g.setColor(16777028 - (4352 * (particleLife[i] >> 2)));
                    g.fillRect(particlePhysics[i << 2] >> 8,
                                    particlePhysics[(i << 2) + 1] >> 8, size,
                                    size);
                }
            }
        }
        if (GameState.gameMode == 2) {
            drawStatusPanel(g);
        }
        // While warningTimer runs, every other blinkTimer value fills the screen white; in
        // gameMode 2 or 3 or flow state 7 the timer is cleared instead. Full-screen fills set both
        // HUD flags, because the HUD paints only when flagged.
        if (GameState.gameMode != 3
                        && GameState.gameMode != 2
                        && GameFlow.flowState != 7) {
            if (GameState.warningTimer > 0) {
                if ((GameState.blinkTimer % 2) == 0) {
                    g.setColor(-1);
                    setClipFull(g);
                    g.fillRect(0, 0, 176, 220);
                    hudDirty = true;
                    hudFullRedraw = true;
                }
            }
        } else {
            GameState.warningTimer = 0;
        }
        if (GameState.flashTimer > 0
                        && GameState.flashColor != -16777216) {
            // The flash colour runs one step ahead of the frameCount cycle used for blips.
            g.setColor(colorPalette[(int) ((GameState.frameCount + 1L) % 12L)]);
            setClipFull(g);
            g.fillRect(0, 0, 176, 220);
            hudDirty = true;
            hudFullRedraw = true;
        }
        // With menu state[5] 3, items 2 and 3 of submenu 1 are marked with frame 110 at the
        // radar's left and right.
        if (MenuScreen.state[5] == 3) {
            if (MenuScreen.selectedItem == 2
                            && MenuScreen.subMenuId == 1) {
                mainSprites.draw(g, 21, 14, 110, 0, 20);
            }
            if (MenuScreen.selectedItem == 3
                            && MenuScreen.subMenuId == 1) {
                mainSprites.draw(g, 159, 14, 110, 0, 20);
            }
        }
    }

    /**
     * Writes centred text over the playfield. In gameMode 1: text 185 with the stage number plus
     * one, text 186 one double line below, text 187 with the bonus count three double lines
     * further, then a row of life icons from the bonus line's left edge, twice the type 8 width
     * apart. In gameMode 2: text 188 alone at y 110.
     */
    private static void drawStatusPanel(Canvas g) {
        int lineSpacing = MenuScreen.fontLineHeight() << 1;
        meter.setLength(0);
        setClipFull(g);
        if (GameState.gameMode == 1) {
            MenuScreen.loadText(MenuScreen.messageBuffer, 185, 0);
            meter.append(MenuScreen.messageBuffer);
            meter.append(GameState.stageNumber + 1);
            int meterLen = meter.length();
            MenuScreen.drawTextAt(88, 73, 1, meter, meterLen, 1, 17);
            int y = lineSpacing + 73;
            MenuScreen.messageBuffer = MenuScreen.loadText(MenuScreen.messageBuffer, 186, 0);
            meterLen = MenuScreen.messageBuffer.length();
            MenuScreen.drawTextAt(88, y, 1, MenuScreen.messageBuffer, meterLen, 1, 17);
            y += lineSpacing * 3;
            meter.setLength(0);
            MenuScreen.loadText(MenuScreen.messageBuffer, 187, 0);
            meter.append(MenuScreen.messageBuffer);
            meter.append(GameState.getBonusCount());
            meterLen = meter.length();
            MenuScreen.drawTextAt(88, y, 1, meter, meterLen, 1, 17);
            y += lineSpacing;
            int textWidth = MenuScreen.measureText(meter, meterLen);
            int lifeSpacing = widthOf(8) << 1;
            int lifeX = (176 - textWidth) >> 1;
            for (int i = 0; i < GameState.lifeCount; i++) {
                mainSprites.draw(g, lifeX, y, 18, 0, 20);
                lifeX += lifeSpacing;
            }
        } else if (GameState.gameMode == 2) {
            MenuScreen.messageBuffer = MenuScreen.loadText(MenuScreen.messageBuffer, 188, 0);
            int meterLen = MenuScreen.messageBuffer.length();
            MenuScreen.drawTextAt(88, 110, 1, MenuScreen.messageBuffer, meterLen, 1, 3);
        }
    }

    /**
     * Projects the record's 16.16 position with the shared formula and draws a classic frame
     * there; the culling test uses the entity's type width and the ship width as margins.
     */
    private static void drawSpriteAt(Canvas g, int i, int frame) {
        int x = (wrapX((GameState.entityData[i + 1] >> 16) + scrollOffset) - playerX) * 192 >> 8;
        int y = ((GameState.entityData[i + 2] >> 16) * 168 >> 8) + 59;
        if (x - widthOf(GameState.entityData[i]) < 176 && x >= -spriteWidth) {
            mainSprites.draw(g, x, y, frame, 0, 20);
        }
    }

    /**
     * Picks a classic frame from field 10 and direction field 11: with isWeapon set, base 0 or 9
     * (direction 1) and one frame per 4 counts of field 10; without it, base 34 or 35 and one
     * frame per 8.
     */
    private static void drawAnimatedEntity(Canvas g, int i, boolean isWeapon) {
        int frame = GameState.entityData[i + 10];
        int dir = GameState.entityData[i + 11];
        int baseFrame;
        int frameOffset;
        if (isWeapon) {
            baseFrame = 0;
            if (dir == 1) {
                baseFrame = 9;
            }
            frameOffset = frame / 4;
        } else {
            baseFrame = 34;
            if (dir == 1) {
                baseFrame = 35;
            }
            frameOffset = frame / 8;
        }
        drawSpriteAt(g, i, baseFrame + frameOffset);
    }

    /**
     * Width of an entity type from the current mode's size table, each type mapped to a fixed byte
     * pair with the width at the even byte. Classic type 1 reads pair 41, the ship; enhanced type
     * 1 is 75% of the ship width through shipWidth. Types 9, 10 and 63 are fixed, and types
     * without a case give 0. Bytes are signed, so stored sizes above 127 read negative.
     */
    public static int widthOf(int type) {
        if (!GameState.enhancedMode) {
            switch (type) {
            case 1:
                return classicSpriteData[82];
            case 2:
                return classicSpriteData[70];
            case 3:
                return classicSpriteData[18];
            case 4:
                return classicSpriteData[76];
            case 5:
                return classicSpriteData[44];
            case 6:
                return classicSpriteData[106];
            case 7:
                return classicSpriteData[138];
            case 8:
                return classicSpriteData[36];
            case 9:
                return 2;
            case 10:
                return 1;
            case 43:
                return classicSpriteData[144];
            }
        } else {
            switch (type) {
            case 1:
                return shipWidth();
            case 15:
                return enhancedSpriteData[26];
            case 16:
                return enhancedSpriteData[28];
            case 17:
                return enhancedSpriteData[30];
            case 18:
                return enhancedSpriteData[32];
            case 19:
                return enhancedSpriteData[34];
            case 20:
                return enhancedSpriteData[36];
            case 21:
                return enhancedSpriteData[38];
            case 22:
                return enhancedSpriteData[42];
            case 24:
                return enhancedSpriteData[44];
            case 25:
                return enhancedSpriteData[46];
            case 26:
                return enhancedSpriteData[48];
            case 27:
                return enhancedSpriteData[50];
            case 28:
                return enhancedSpriteData[52];
            case 29:
                return enhancedSpriteData[52];
            case 30:
                return enhancedSpriteData[4];
            case 31:
                return enhancedSpriteData[54];
            case 32:
                return enhancedSpriteData[6];
            case 33:
                return enhancedSpriteData[8];
            case 35:
                return enhancedSpriteData[10];
            case 37:
                return enhancedSpriteData[12];
            case 38:
                return enhancedSpriteData[14];
            case 39:
                return enhancedSpriteData[16];
            case 40:
                return enhancedSpriteData[18];
            case 41:
                return enhancedSpriteData[20];
            case 42:
                return enhancedSpriteData[22];
            case 44:
                return enhancedSpriteData[56];
            case 45:
                return enhancedSpriteData[58];
            case 46:
                return enhancedSpriteData[60];
            case 47:
                return enhancedSpriteData[62];
            case 48:
                return enhancedSpriteData[64];
            case 49:
                return enhancedSpriteData[66];
            case 50:
                return enhancedSpriteData[70];
            case 51:
                return enhancedSpriteData[72];
            case 52:
                return enhancedSpriteData[68];
            case 54:
                return enhancedSpriteData[76];
            case 55:
                return enhancedSpriteData[76];
            case 56:
                return enhancedSpriteData[76];
            case 57:
                return enhancedSpriteData[76];
            case 58:
                return enhancedSpriteData[76];
            case 59:
                return enhancedSpriteData[76];
            case 60:
                return enhancedSpriteData[76];
            case 61:
                return enhancedSpriteData[76];
            case 62:
                return enhancedSpriteData[76];
            case 63:
                return 100;
            }
        }
        return 0;
    }

    /**
     * Heights from the odd byte of the same pairs; enhanced type 1 is 30% of the ship height:
     * height 20 gives 5120 / 100 = 51, then 51 * 30 = 1530, then 1530 >> 8 = 5.
     */
    public static int heightOf(int type) {
        if (!GameState.enhancedMode) {
            switch (type) {
            case 1:
                return classicSpriteData[83];
            case 2:
                return classicSpriteData[71];
            case 3:
                return classicSpriteData[19];
            case 4:
                return classicSpriteData[77];
            case 5:
                return classicSpriteData[45];
            case 6:
                return classicSpriteData[107];
            case 7:
                return classicSpriteData[139];
            case 8:
                return classicSpriteData[37];
            case 9:
                return 2;
            case 10:
                return 1;
            case 43:
                return classicSpriteData[145];
            }
        } else {
            switch (type) {
            case 1:
                return ((enhancedSpriteData[1] << 8) / 100 * 30) >> 8;
            case 15:
                return enhancedSpriteData[27];
            case 16:
                return enhancedSpriteData[29];
            case 17:
                return enhancedSpriteData[31];
            case 18:
                return enhancedSpriteData[33];
            case 19:
                return enhancedSpriteData[35];
            case 20:
                return enhancedSpriteData[37];
            case 21:
                return enhancedSpriteData[39];
            case 22:
                return enhancedSpriteData[43];
            case 24:
                return enhancedSpriteData[45];
            case 25:
                return enhancedSpriteData[47];
            case 26:
                return enhancedSpriteData[49];
            case 27:
                return enhancedSpriteData[51];
            case 28:
                return enhancedSpriteData[53];
            case 29:
                return enhancedSpriteData[53];
            case 30:
                return enhancedSpriteData[5];
            case 31:
                return enhancedSpriteData[55];
            case 32:
                return enhancedSpriteData[7];
            case 33:
                return enhancedSpriteData[9];
            case 35:
                return enhancedSpriteData[11];
            case 37:
                return enhancedSpriteData[13];
            case 38:
                return enhancedSpriteData[15];
            case 39:
                return enhancedSpriteData[17];
            case 40:
                return enhancedSpriteData[19];
            case 41:
                return enhancedSpriteData[21];
            case 42:
                return enhancedSpriteData[23];
            case 44:
                return enhancedSpriteData[57];
            case 45:
                return enhancedSpriteData[59];
            case 46:
                return enhancedSpriteData[61];
            case 47:
                return enhancedSpriteData[63];
            case 48:
                return enhancedSpriteData[65];
            case 49:
                return enhancedSpriteData[67];
            case 50:
                return enhancedSpriteData[71];
            case 51:
                return enhancedSpriteData[73];
            case 52:
                return enhancedSpriteData[69];
            case 54:
                return enhancedSpriteData[77];
            case 55:
                return enhancedSpriteData[77];
            case 56:
                return enhancedSpriteData[77];
            case 57:
                return enhancedSpriteData[77];
            case 58:
                return enhancedSpriteData[77];
            case 59:
                return enhancedSpriteData[77];
            case 60:
                return enhancedSpriteData[77];
            case 61:
                return enhancedSpriteData[77];
            case 62:
                return enhancedSpriteData[77];
            case 63:
                return 100;
            }
        }
        return 0;
    }

    /**
     * Moves x by one world width of 2048 when it lies more than 1024 from playerX: playerX 100 and
     * x 1900 give -148. Only one correction is made, so x must be within 3072 of playerX for the
     * result to land within 1024 of it.
     */
    public static int wrapX(int x) {
        if (x - playerX > 1024) {
            x -= 2048;
        } else if (x - playerX < -1024) {
            x += 2048;
        }
        return x;
    }

    /**
     * Refreshes playerX and scrollOffset from the 16.16 player x and camera x, dropping the
     * fraction.
     */
    public static void updateViewport() {
        playerX = GameState.entityData[1] >> 16;
        scrollOffset = GameState.cameraX >> 16;
    }

    /**
     * Clip covering the whole 176x220 screen.
     */
    private static void setClipFull(Canvas g) {
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Clip for the playfield below the HUD and radar, rows 59 to 219.
     */
    private static void clipPlayfield(Canvas g) {
        g.setClip(0, 59, 176, 161);
    }

    /**
     * Clip for the inner radar area inside its 2 px frame.
     */
    private static void clipRadar(Canvas g) {
        g.setClip(2, 14, 172, 43);
    }

    /**
     * red goes into the red byte and green into green. Blue and the top byte stay 0, and values
     * above 255 carry into the next byte.
     */
    private static int packColor(int red, int green) {
        return (red << 16) | (green << 8);
    }

    /**
     * Jumps to one end of the fade, 255 for true and 0 for false, without touching fadeState; the
     * next updateFade sets the state.
     */
    public static void setFade(boolean isIn) {
        if (isIn) {
            fadeLevel = 255;
        } else {
            fadeLevel = 0;
        }
    }

    /**
     * Turns the fade toward 255 and takes the first step.
     */
    public static void resumeFade() {
        fadingOut = false;
        updateFade();
    }

    /**
     * Moves fadeLevel 16 toward its end and clamps it, so a full run from 0 or 255 takes 16 calls.
     * At 0 the state becomes 2. At 255 it becomes 1, and the call then restarts the stage (the
     * next one when pendingRestartNext) and starts the level, leaves to the menu when pendingMenu,
     * or just starts the level.
     */
    public static void updateFade() {
        if (fadingOut) {
            fadeLevel -= 16;
            fadeLevel = fadeLevel >= 0 ? fadeLevel : 0;
        } else {
            fadeLevel += 16;
            fadeLevel = fadeLevel <= 255 ? fadeLevel : 255;
        }
        if (fadeLevel == 0) {
            fadeState = 2;
        } else if (fadeLevel == 255) {
            fadeState = 1;
            if (pendingRestart) {
                if (pendingRestartNext) {
                    GameState.setStage(GameState.stageIndex + 1);
                } else {
                    GameState.setStage(GameState.stageIndex);
                }
                pendingRestart = false;
                pendingRestartNext = false;
                GameFlow.goTo(9);
                MenuScreen.pendingAction = false;
                GameState.screenState = 1;
                GameState.startLevel();
            } else if (pendingMenu) {
                pendingMenu = false;
                MenuScreen.leaveLevel();
                GameState.screenState = 0;
            } else {
                GameState.screenState = 1;
                GameState.startLevel();
            }
        } else {
            fadeState = 0;
        }
    }

    /**
     * While a fade is active (state other than 2) it flags a full HUD repaint and blits the 64x64
     * buffer, every pixel fadeLevel << 24, at 12 positions covering 176x220 (x 0, 64, 128 and y 0,
     * 64, 128, 192). fadeBuffer is created by enhanced loadStage step 0.
     */
    public static void drawFade(Canvas g) {
        if (fadeState != 2) {
            hudFullRedraw = true;
            hudDirty = true;
        }
        if (fadeState != 2) {
            for (int i = 0; i < 4096; i++) {
                fadeBuffer[i] = fadeLevel << 24;
            }
            g.setClip(0, 0, 176, 220);
            for (int tx = 0; tx < 176; tx += 64) {
                for (int ty = 0; ty < 220; ty += 64) {
                    Sprite.blit(g, fadeBuffer, tx, ty);
                }
            }
        }
    }

}
