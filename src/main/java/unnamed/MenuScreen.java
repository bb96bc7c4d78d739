/*
 * Runs menu screens whose pages, layouts and key bindings come from one binary resource per menu,
 * and keeps the saved record behind them. setMenu loads a menu in three phases (0, 1, 2). showPage
 * selects a page, resets the scroll and cursor state, and loads the page's counters. paint walks
 * the page's node tree through drawNode and drawItem. update runs the key table of the highlighted
 * entry to move the cursor, change counters, switch pages or trigger menu-specific actions. All
 * state lives in static fields shared by these methods, so init must run before setMenu, and
 * setMenu's phase 0 must load resourceData before showPage, paint or update. saveRecord and
 * loadRecord store the player name, two eight-row score tables, per-level star bits and the
 * 256-int state array in one fixed byte layout.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class MenuScreen {
   /**
    * Star bits for up to four worlds of five levels, one byte per slot at world * 5 + level.
    * countStars counts the bits, drawLevelCard draws them, and the record keeps them at bytes 104
    * to 123.
    */
   private static byte[] levelFlags = new byte[20];
   /**
    * Number of levels in each world, indexed by state[6]. It limits the level cursor, the card
    * drawing and isLastLevel, and times three gives a world's maximum star count.
    */
   private static final int[] levelCounts = new int[]{2, 3, 4, 5};
   /**
    * Selects both the file "/menuNN.bin" loaded by setMenu and the menu-specific branches in
    * update, showPage, loadText and drawNode. The code branches on menus 1, 2 and 3.
    */
   public static int menuId;
   /**
    * Reused by setMenu for the menu file name and for each sprite's image path and third string.
    */
   private static StringBuffer pathBuffer;
   private static StringBuffer palettePath;
   /**
    * The whole menu file. Its header holds little-endian 16-bit offsets: bytes 2-3 page table, 4-5
    * template table, 6-7 item block, 8-9 font table, 12-13 sprite list. Byte 16 holds the default
    * page.
    */
   private static byte[] resourceData;
   /**
    * Read position for readUnsignedByte, used by setMenu, paint, drawNode and readPatches while
    * they walk a draw stream.
    */
   private static int readPos;
   /**
    * Separate read position for readByte and readInt, used by showPage, update's key table and
    * syncCounters. Because it is separate, reading key tables never moves the draw stream's
    * readPos.
    */
   private static int bytePos;
   /**
    * Offset of the template table, a list of 16-bit draw-stream starts indexed by template number.
    * showPage sets it.
    */
   private static int templateTable;
   /**
    * Start of the item block inside resourceData. The block runs up to fontTable and is copied
    * into pageData.
    */
   private static int itemStart;
   /**
    * Offset of the font table. Each font takes six bytes, with byte 0 as a sprite index and bytes
    * 1 and 4 as parts of the line height.
    */
   private static int fontTable;
   /**
    * Offset of the current page's header in resourceData, or -1 when pageId is past the page
    * count. In that case paint and syncCounters do nothing.
    */
   private static int pageStart;
   /**
    * Working copy of the item block. It begins with a table of 16-bit offsets, one per item index,
    * and template instances patch it in place.
    */
   private static byte[] pageData;
   /**
    * Four substitution values that loadText fills for some text ids. TextBuilder.combine then
    * merges them into the text.
    */
   private static TextBuilder[] textBoxes;
   /**
    * Text ids of the left and right soft key labels, where 0 means no label. They are stored as
    * bytes and read back masked to 0-255.
    */
   private static byte[] softKeyActions = new byte[2];
   private static TextBuilder headerText;
   public static TextBuilder textBox;
   public static TextBuilder messageBuffer;
   /**
    * Scratch characters for the digits that drawItem builds for number items of type 12.
    */
   private static char[] charBuffer;
   private static Canvas canvas;
   private static Sprite[] sprites;
   private static Sprite arrowSprite;
   /**
    * Wrap result for type 8 text: [0] holds the line count and [1..] the start of each line, so
    * line L covers lineStarts[L] up to lineStarts[L + 1].
    */
   private static short[] lineStarts;
   /**
    * First visible wrapped line. It counts from 1 because slot 0 of lineStarts is the count.
    * showPage resets it to 1.
    */
   private static int scrollOffset;
   /**
    * One past the last line index, so the number of lines is scrollLimit - 1.
    */
   private static int scrollLimit;
   /**
    * Number of whole lines that fit the text item's height.
    */
   private static int visibleCount;
   /**
    * Key of the text last laid out. It is -1 after showPage, so the first draw always starts the
    * reveal timer.
    */
   private static int shownText;
   /**
    * Furthest scrollOffset reached by paging forward. Screens at or before it appear at once
    * instead of being revealed again.
    */
   private static int maxScroll;
   /**
    * Saved as a whole by saveRecord.
    */
   public static int[] state;
   /**
    * Per-page values, indexed 0-255. Key commands change them, patches read them to alter items,
    * and syncCounters loads them from the page or copies them to and from state. showPage zeroes
    * them on every page change.
    */
   private static int[] counters;
   /**
    * Per-counter flags from the page's counter table: the low six bits are the range, bit 128
    * makes steps wrap instead of clamp, and bit 64 links the counter to a state slot.
    */
   private static byte[] counterFlags;
   /**
    * Selectable entry under the cursor. drawNode matches it against entries numbered in draw
    * order.
    */
   private static int cursorIndex;
   /**
    * Number of selectable entries, taken from page byte 8. Zero means the page has no cursor, and
    * then every selectable entry's key table is used.
    */
   private static int cursorLimit;
   /**
    * True while drawNode draws the entry under the cursor. It switches containers to their
    * highlight item and applies the instance's second patch set.
    */
   private static boolean highlightMode;
   /**
    * Start of the key table update reads. showPage sets it to -1, and the next paint sets it
    * again, so keys do nothing until a page has been drawn.
    */
   private static int keyTableStart;
   /**
    * Page to return to for key commands of types 2 and 3. Types 0 and 1 record it before jumping.
    */
   private static int prevPageId;
   public static int pageId;
   /**
    * Page opened by activation 18 and the reason update forwards command 64 on text pages. -1
    * means none, and showPage resets it.
    */
   private static int leftAction = -1;
   /**
    * Page opened by activation 19. It is -1 when unset, and then update does not forward key 32.
    */
   private static int rightAction = -1;
   /**
    * Step in the chain driven by openSubMenu and selectItem. It picks which message each selected
    * item queues.
    */
   public static int subMenuId = 0;
   public static int selectedItem;
   /**
    * Two scroll groups of five slots each; showPage fills them.
    */
   private static int[] scrollRanges = new int[10];
   /**
    * Shared rectangle buffer for drawNode: slots 0-3 hold the current node and 4-7 the last
    * container.
    */
   private static int[] rectBuffer = new int[8];
   /**
    * Cleared when either setting read in init equals "0". While it is set, showPage turns menu 1
    * page 25 into 26 and menu 2 page 1 into 2.
    */
   private static boolean hasOptionalFeatures = true;
   /**
    * 176 by 20 image of the menu title, drawn once by renderHeader. headerHeight stays 0 until
    * then, and drawHeader skips the image while it is 0.
    */
   private static Sprite headerSprite;
   private static Canvas headerCanvas;
   private static int headerHeight;
   /**
    * Player name of up to eight characters. It is saved at record bytes 0 to 7 and inserted by
    * loadText into several texts.
    */
   private static TextBuilder nameInput;
   /**
    * Receives the three typed initials for a new high score row in activation 14.
    */
   private static TextBuilder inputBox;
   /**
    * Set by playPending when a queued message page is opened. Several game paths clear it.
    */
   public static boolean pendingAction;
   /**
    * Chooses the first page in setMenu phase 1 instead of startPage. Set by leaveLevel (1, 5 or 6)
    * and selectItem (4), and cleared after use.
    */
   public static int pendingCommand;
   private static Sprite panelSprite;
   /**
    * Three initials per row for the eight rows of the first score table. Row r uses slots 3r to 3r
    * + 2.
    */
   private static char[] nameSlots = new char[24];
   /**
    * Initials for the table used when state[5] is 1.
    */
   private static char[] altNameSlots = new char[24];
   /**
    * Scores of the first table, kept in descending order by the insert in setMenu.
    */
   private static int[] scoreSlots = new int[8];
   private static int[] altScoreSlots = new int[8];
   /**
    * Default scores that resetScoreTables copies into both tables before a record is loaded.
    */
   private static final int[] defaultScores = new int[]{21270, 18315, 15920, 14285, 12520, 11035, 8265, 6010};
   private static final char[] defaultNames = new char[]{'A', '.', 'B', 'C', '.', 'D', 'E', 'F', 'G', 'H', 'I', 'K', 'M', 'N', 'O', 'Q', 'R', 'S', 'T', '.', 'U', 'V', 'W', 'Y'};
   /**
    * Row awaiting initials after a new high score, or -1. loadText shows the input there, and
    * activation 14 writes the initials into it.
    */
   private static int selectedSlot = -1;
   /**
    * Time added to the text reveal since it started, in the units update receives as now. It is
    * capped at tickLimit.
    */
   private static long elapsedTicks;
   /**
    * Reveal duration, 50 units per character on the visible lines. Zero means no reveal is active.
    */
   private static long tickLimit;
   /**
    * Time of the previous update, or -1 right after showPage.
    */
   private static long lastTime;
   /**
    * Lets drawItem start the reveal only once after each showPage, even when the text key changes
    * again.
    */
   private static boolean pendingRefresh;
   /**
    * Key code that update replays as the whole input of the next call. A nonzero value replaces
    * what the keys report.
    */
   private static int forcedCommand;
   /**
    * Per-world value matched by isMinibossStage.
    */
   private static final int[] minibossStages = new int[]{6, 9, 12, 15};

   /**
    * Must run before setMenu. The score tables, star bits and selection are reset before
    * loadRecord, so a missing or unreadable record leaves those defaults in place.
    */
   public static void init(Host midlet) {
      String purchaseEnabled;
      // A setting is only acted on when it is present and equal to "0". Any other value, or none,
      // keeps the optional features on.
      if ((purchaseEnabled = SDKMIDlet.a("PurchaseAct_Enable")) != null && purchaseEnabled.compareTo("0") == 0) {
         hasOptionalFeatures = false;
      }

      String subscriptionEnabled;
      if ((subscriptionEnabled = SDKMIDlet.a("Subscription_Enable")) != null && subscriptionEnabled.compareTo("0") == 0) {
         hasOptionalFeatures = false;
      }

      pathBuffer = new StringBuffer(32);
      palettePath = new StringBuffer(32);
      // The header image is allocated here and only drawn later by renderHeader.
      headerCanvas = (headerSprite = Sprite.create(176, 20)).createBuffer();
      nameInput = new TextBuilder(8, 1);
      inputBox = new TextBuilder(8, 1);
      pendingCommand = 0;
      state = new int[256];

      for(int i = 0; i < 256; ++i) {
         state[i] = 0;
      }

      // These three resets must run before loadRecord, which overwrites the same fields when a
      // record exists.
      clearFlags();
      resetScoreTables();
      resetSelection();
      // loadRecord returns true on failure. Then the palette argument is -1, otherwise it comes
      // from the loaded state[0].
      int palette = loadRecord() ? -1 : state[0];
      HorizonTile.setHeader(ResourceLoader.loadBytes("/hdr"));
      HorizonTile.setPalette(HorizonTile.paletteFor(palette));
      HorizonTile.selectBank(1);
      textBox = new TextBuilder(256, 1);
      messageBuffer = new TextBuilder();
      // These run after loadRecord, so a loaded state never keeps its mode value in state[5] or a
      // queued message in state[9].
      state[5] = 0;
      state[9] = -1;
      textBoxes = new TextBuilder[4];

      for(int i = 0; i < 4; ++i) {
         textBoxes[i] = new TextBuilder(64, 1);
      }

   }

   /**
    * Drops the buffers made by init. After this, any call that touches state or the text buffers
    * needs init again.
    */
   public static void release() {
      if (textBoxes != null) {
         for(int i = 0; i < 4; ++i) {
            textBoxes[i] = null;
         }
      }

      textBoxes = null;
      messageBuffer = null;
      textBox = null;
      state = null;
      inputBox = null;
      nameInput = null;
      headerCanvas = null;
      headerSprite = null;
      palettePath = null;
      pathBuffer = null;
   }

   /**
    * Menus 1, 2 and 3 switch to banks 2, 3 and 4, and any other menu leaves the bank as it is.
    * showPage calls this again when menu 2 leaves page 0.
    */
   private static void advanceMenu() {
      if (menuId == 1) {
         HorizonTile.selectBank(2);
         return;
      }
      if (menuId == 2) {
         HorizonTile.selectBank(3);
         return;
      }
      if (menuId == 3) {
         HorizonTile.selectBank(4);
      }
   }

   /**
    * Call with phase 0, then 1, then 2. Phase 0 allocates per-menu buffers and loads the file and
    * sprites, phase 1 builds pageData and opens the first page, and phase 2 loads the level panel
    * and saves. Any exception or Error sets GameFlow.errorCode to 1 and returns quietly, so
    * callers must check that code.
    */
   public static void setMenu(int menu, int phase, int startPage) {
      try {
         switch(phase) {
         case 0: {
            menuId = menu;
            charBuffer = new char[128];
            counters = new int[256];
            counterFlags = new byte[256];
            lineStarts = new short[128];
            headerText = new TextBuilder();
            pathBuffer.setLength(0);
            // The two zeros at characters 5 and 6 are replaced by the decimal digits of menuId.
            // Example: menu 3 gives "/menu03.bin".
            pathBuffer.insert(0, "/menu00.bin");
            pathBuffer.setCharAt(5, (char)(48 + menuId / 10));
            pathBuffer.setCharAt(6, (char)(48 + menuId % 10));
            resourceData = ResourceLoader.readFile(pathBuffer.toString());
            advanceMenu();
            // The sprite list starts at the offset held in header bytes 12-13.
            readPos = resourceData[12] & 255 | (resourceData[13] & 255) << 8;
            int spriteCount;
            // A count byte comes first. Each entry is three zero-terminated strings: image path,
            // palette path and a third string that is read and ignored.
            sprites = new Sprite[spriteCount = readUnsignedByte()];

            for(int i = 0; i < spriteCount; ++i) {
               readString(pathBuffer);
               readString(palettePath);
               // An empty image path leaves the slot null, so items that name that sprite must not
               // be drawn.
               if (pathBuffer.length() > 0) {
                  if (palettePath.length() > 0) {
                     byte[] palette;
                     // Bytes 4-5 of the palette file give one palette's size in bytes, and the
                     // palettes start at byte 8. Example: size 48 and length 104 give (104 - 8) /
                     // 48 = 2 palettes of 48 / 3 = 16 colors.
                     int paletteSize = (palette = ResourceLoader.readFile(palettePath.toString()))[4] & 255 | (palette[5] & 255) << 8;
                     int paletteCount = (palette.length - 8) / paletteSize;
                     sprites[i] = Sprite.load(pathBuffer.toString(), palette, 8, paletteSize / 3, paletteCount);
                  } else {
                     sprites[i] = Sprite.load(pathBuffer.toString());
                  }
               }

               readString(pathBuffer);
            }
            break;
         }
         case 1: {
            // Sized to the item block, from itemStart to fontTable, which is exactly what
            // copyPageData copies.
            pageData = new byte[(resourceData[8] & 255 | (resourceData[9] & 255) << 8) - (resourceData[6] & 255 | (resourceData[7] & 255) << 8)];
            int page = startPage;
            // Menu 2 always starts on page 1, whatever startPage says.
            switch(menuId) {
            case 2:
               page = 1;
               break;
            default:
               break;
            }

            // Zero or a negative page falls back to the default page in header byte 16.
            if (page <= 0) {
               page = resourceData[16] & 255;
            }

            int unlockText = -1;
            int world = state[6];
            int level = state[7];
            // A command left by leaveLevel or selectItem chooses the page instead of startPage,
            // and it is cleared once used.
            if (pendingCommand == 0) {
               showPage(page);
            } else {
               switch(pendingCommand) {
               // Shows the world's unlock text with the level as its index. The left soft key
               // leads to page 12 and there is no right key.
               case 1:
                  switch(world) {
                  case 0:
                     unlockText = 138;
                     break;
                  case 1:
                     unlockText = 143;
                     break;
                  case 2:
                     unlockText = 150;
                     break;
                  case 3:
                     unlockText = 159;
                     break;
                  default:
                     break;
                  }

                  showTextPage(unlockText, level, 12, -1);
                  break;
               case 2:
                  showFirstLevels();
                  break;
               // A finished run's score is entered into the table of the current mode, the second
               // table when state[5] is 1.
               case 3: {
                  int[] scores;
                  char[] names;
                  if (state[5] == 1) {
                     scores = altScoreSlots;
                     names = altNameSlots;
                  } else {
                     scores = scoreSlots;
                     names = nameSlots;
                  }

                  selectedSlot = -1;
                  int slot = 0;

                  // Insert the new score into the sorted table, shifting lower entries down.
                  while(slot < 8) {
                     // A score must be strictly greater than a row to take its place. Example:
                     // 15000 passes rows 0 to 2 and beats 14285 at row 3, so rows 3 to 6 move to 4
                     // to 7, row 7 drops out, and row 3 gets 15000 with blank initials.
                     if (GameState.playerScore <= scores[slot]) {
                        ++slot;
                        continue;
                     }

                     for(int j = 7; j > slot; --j) {
                        scores[j] = scores[j - 1];

                        for(int k = 0; k < 3; ++k) {
                           names[j * 3 + k] = names[(j - 1) * 3 + k];
                        }
                     }

                     scores[slot] = GameState.playerScore;
                     selectedSlot = slot;

                     for(int k = 0; k < 3; ++k) {
                        names[slot * 3 + k] = ' ';
                     }
                     break;
                  }

                  // Only a score that made the table opens page 27 with a three-character input.
                  // Otherwise the menu goes to page 0.
                  if (selectedSlot != -1) {
                     showPage(27);
                     startTextInput(3);
                     setSoftKeys(5, 6);
                     break;
                  }

                  showPage(0);
                  break;
               }
               case 4:
                  showPage(2);
                  break;
               case 5:
                  showPage(12);
                  break;
               case 6:
                  // The world-finished page 13 appears once per world. markWorldPageSeen records
                  // it, and later visits go to the level list on page 11.
                  if (isWorldFinished(state[6]) && !isWorldPageSeen(state[6])) {
                     markWorldPageSeen(state[6]);
                     showPage(13);
                     break;
                  }

                  showPage(11);
                  break;
               default:
                  break;
               }
            }

            // Cleared in every branch, so the command only applies to the next menu entry.
            pendingCommand = 0;
            arrowSprite = Sprite.load("/arrows.spr");
            return;
         }
         case 2:
            if (menuId == 1) {
               // Only menu 1 uses the level panel that drawLevelCard draws.
               panelSprite = Sprite.load("/level_select_panel.spr", 15, 4);
            }

            if (menuId != 2) {
               // Menu 2 is the only menu that does not save on entry.
               saveRecord();
            }
            break;
         default:
            break;
         }
         return;
      } catch (Exception e) {
         GameFlow.errorCode = 1;
         return;
      } catch (OutOfMemoryError e) {
         GameFlow.errorCode = 1;
         return;
      } catch (Error e) {
         GameFlow.errorCode = 1;
         return;
      }
   }

   /**
    * For menus 1 to 3 the title header is drawn before the sprites and text buffers it needs are
    * released below. renderHeader does nothing once headerHeight is set.
    */
   public static void unload() {
      if (resourceData != null) {
         switch(menuId) {
         case 1:
            renderHeader();
            break;
         case 2:
            renderHeader();
            break;
         case 3:
            renderHeader();
            break;
         default:
            break;
         }
      }

      panelSprite = null;
      if (sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
               sprites[i].release();
               sprites[i] = null;
            }
         }
      }

      sprites = null;
      resourceData = null;
      headerText = null;
      pageData = null;
      charBuffer = null;
      lineStarts = null;
      counters = null;
      counterFlags = null;
   }

   /**
    * Processes one frame of input. A key table command or activation runs first. Without an
    * activation, cursor movement comes next, then text-page paging when the page has no second
    * scroll group, then group scrolling. Last, the reveal timer advances by now - lastTime.
    */
   public static void update(long now, int keys, boolean flag) {
      // showPage sets lastTime to -1, so the first update after a page change adds no time.
      if (lastTime < 0L) {
         lastTime = now;
      }

      int input = keys;
      // Only when key 16 is the only key, and only on the listed pages, does it become key 64.
      // That makes it run the entry's command bound to bit 6.
      if (keys == 16) {
         boolean selects = false;
         switch(menuId) {
         case 1:
            switch(pageId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 25:
            case 27:
            case 28:
               selects = true;
               break;
            default:
               break;
            }
            break;
         case 2:
            selects = true;
            break;
         case 3:
            switch(pageId) {
            case 0:
            case 2:
            case 3:
               selects = true;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         if (selects) {
            input = 64;
         }
      }

      // A key deferred by the text-page code below replaces this frame's input completely.
      if (forcedCommand != 0) {
         input = forcedCommand;
         forcedCommand = 0;
      }

      int pressed = input;
      // Key 512 moves menu 1 between pages 0 or 1 and page 16. On any other page it is turned into
      // key 32, keeping the other bits.
      if ((input & 512) != 0) {
         int target = -1;
         switch(menuId) {
         case 1:
            switch(pageId) {
            case 0:
            case 1:
               target = 16;
               break;
            case 16:
               target = 0;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         if (target == -1) {
            // Clears bit 512 and sets bit 32, so the rest of update sees key 32.
            pressed = pressed & ~512 | 32;
         } else {
            showPage(target);
         }
      }

      handleKeys: {
         // keyTableStart points at the key table of the highlighted entry, set by the last paint.
         // The table begins with a 4-byte packed word whose top byte names a toggle (255 for none)
         // and whose low 24 bits hold the cursor steps. A byte count of commands follows.
         if (keyTableStart > 0) {
            bytePos = keyTableStart;
            boolean activated = false;
            int activatedId = 0;
            int nextPage = -1;
            int packed;
            int toggleId = (packed = readInt()) >>> 24;

            // Each command is a type byte and an argument. The type byte holds the command type in
            // bits 0-3, the key bit in bits 4-6 and a condition flag in bit 7. remaining counts
            // bytes, so the loop subtracts 2 per pair and more for the optional bytes.
            for(int remaining = readByte(); remaining > 0; remaining -= 2) {
               int command = readByte();
               int argument = readByte();
               int extra = 0;
               // A conditional command reads a counter index and an alternate argument, and uses
               // the alternate when that counter is zero.
               if ((command & 128) != 0) {
                  int condition = readByte();
                  extra = readByte();
                  remaining -= 2;
                  if (counters[condition] == 0) {
                     argument = extra;
                  }
               }

               int type = command & 15;
               int keyBit = command >> 4 & 7;
               // Types 7 to 9 carry one more byte, the state index that the argument is written
               // to.
               if (type == 7 || type == 9 || type == 8) {
                  extra = readByte();
                  --remaining;
               }

               // A command fires only when its key bit is pressed. Example: a type byte of 0x64 is
               // type 4 on key 1 << 6 = 64, so key 64 increments counters[argument].
               if ((pressed & 1 << keyBit) != 0) {
                  switch(type) {
                  // Type 0 stores the linked counters and jumps to page argument, and type 1 jumps
                  // without storing. Both break out of the switch into the code that records
                  // prevPageId.
                  case 0:
                     syncCounters(true);
                     break;
                  case 1:
                     break;
                  // Type 2 stores the counters and then falls into type 3, which returns to
                  // prevPageId.
                  case 2:
                     syncCounters(true);
                  case 3:
                     nextPage = prevPageId;
                     continue;
                  // Counts up within the range from the flag's low six bits. With bit 128 it
                  // wraps, otherwise it stops at range - 1. Example: range 3 with wrap goes 2 to
                  // 3, then 3 - 3 = 0.
                  case 4:
                     ++counters[argument];
                     if (counters[argument] >= (counterFlags[argument] & 63)) {
                        if ((counterFlags[argument] & 128) == 0) {
                           counters[argument] = (counterFlags[argument] & 63) - 1;
                           continue;
                        }

                        counters[argument] -= counterFlags[argument] & 63;
                     }
                     continue;
                  // Counts down, wrapping to range - 1 with bit 128, otherwise stopping at 0.
                  case 5:
                     --counters[argument];
                     if (counters[argument] < 0) {
                        if ((counterFlags[argument] & 128) == 0) {
                           counters[argument] = 0;
                           continue;
                        }

                        counters[argument] = (counterFlags[argument] & 63) - 1;
                     }
                     continue;
                  // Activation stores the linked counters and records the id. The menu-specific
                  // action runs after the page change below.
                  case 6:
                     activated = true;
                     activatedId = argument;
                     syncCounters(true);
                     continue;
                  case 7:
                  case 8:
                  // Writes the argument straight into state at the index read after the argument.
                  case 9:
                     state[extra] = argument;
                     continue;
                  default:
                     continue;
                  }

                  // Only types 0 and 1 reach here, so only a forward jump updates prevPageId.
                  prevPageId = pageId;
                  nextPage = argument;
               }
            }

            // The top byte of the packed word names an on/off toggle that flips on keys 1, 2, 16
            // or 64 (mask 83). Each toggle also puts the cursor back on its own row 0, 1 or 2.
            if (toggleId != 255) {
               switch(menuId) {
               case 1:
                  switch(toggleId) {
                  case 6:
                     if ((pressed & 83) != 0) {
                        counters[0] ^= 1;
                        // Only the music toggle copies its counter into state[1], which other
                        // paths read back through setMusicOn.
                        state[1] = counters[0];
                        GameFlow.setMusicOn(counters[0] == 1);
                        GameFlow.applyMusic();
                        GameFlow.showScreen(0);
                        cursorIndex = 0;
                     }
                     break;
                  case 7:
                     if ((pressed & 83) != 0) {
                        counters[1] ^= 1;
                        GameFlow.setSoundOn(counters[1] == 1);
                        GameFlow.applySound();
                        cursorIndex = 1;
                     }
                     break;
                  case 8:
                     if ((pressed & 83) != 0) {
                        counters[2] ^= 1;
                        GameState.setLowDetail(counters[2] == 1);
                        cursorIndex = 2;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 3:
                  switch(toggleId) {
                  case 1:
                     if ((pressed & 83) != 0) {
                        counters[0] ^= 1;
                        state[1] = counters[0];
                        GameFlow.setMusicOn(counters[0] == 1);
                        GameFlow.showScreen(12);
                        cursorIndex = 0;
                     }
                     break;
                  case 2:
                     if ((pressed & 83) != 0) {
                        counters[1] ^= 1;
                        GameFlow.setSoundOn(counters[1] == 1);
                        GameFlow.applySound();
                        cursorIndex = 1;
                     }
                     break;
                  case 3:
                     if ((pressed & 83) != 0) {
                        counters[2] ^= 1;
                        GameState.setLowDetail(counters[2] == 1);
                        cursorIndex = 2;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            }

            // The page change comes before the activation, so an activation that opens a page of
            // its own wins.
            if (nextPage >= 0) {
               showPage(nextPage);
            }

            if (activated) {
               switch(menuId) {
               case 1:
                  switch(activatedId) {
                  case 0:
                     // In mode 2 with exactly one continue left, the level restarts. With any
                     // other count the menu returns to level selection instead.
                     if (state[5] == 2) {
                        if (GameState.getContinues() == 1) {
                           GameState.restartLevel = true;
                           GameFlow.goTo(5);
                           break;
                        }

                        showFirstLevels();
                        break;
                     }

                     GameState.restartLevel = true;
                     GameFlow.goTo(5);
                     break;
                  case 1:
                     // In mode 2 this clears all star bits, the completion mask in state[8] and
                     // state[16], resets the world selection and saves before showing the levels.
                     if (state[5] == 2) {
                        HorizonTile.selectSlot(4);

                        for(int i = 0; i < 20; ++i) {
                           levelFlags[i] = 0;
                        }

                        state[8] = 0;
                        state[16] = 0;
                        resetSelection();
                        saveRecord();
                        showFirstLevels();
                        break;
                     }

                     GameState.restartLevel = false;
                     GameFlow.goTo(5);
                     break;
                  case 2:
                     SDKMIDlet.c();
                     break;
                  case 4:
                     state[5] = 3;
                     subMenuId = 0;
                     GameFlow.goTo(5);
                     break;
                  case 5:
                     state[5] = 2;
                     showLevels();
                     break;
                  // Modes 0 and 1 set state[5] and then start play or show page 4 through
                  // selectNextMode, which checks the lock.
                  case 6:
                     state[5] = 0;
                     selectNextMode();
                     break;
                  case 7:
                     state[5] = 1;
                     selectNextMode();
                     break;
                  case 8:
                     switch(state[5]) {
                     case 0:
                     case 1:
                        showPage(3);
                        break;
                     case 2:
                     case 3:
                        showPage(2);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 9:
                     // An empty name is replaced by text 101 before saving, so the record always
                     // holds a name.
                     TextInput.open(nameInput, 0, false);
                     if (nameInput.length() == 0) {
                        messageBuffer = HorizonTile.text(101, null);
                        nameInput.setText(messageBuffer.toString());
                     }

                     saveRecord();
                     showFirstLevels();
                     break;
                  case 10:
                     if (isWorldOpen(state[6])) {
                        showPage(11);
                     }
                     break;
                  case 11:
                     // A locked level does nothing. Otherwise the last level of a world that
                     // already has stars shows page 18, and any other level shows the world's
                     // unlock text.
                     if (isLevelOpen(state[6], state[7])) {
                        state[4] = 44;
                        state[19] = 0;
                        state[20] = 1;
                        state[21] = 2;
                        GameState.currentWorld = 0;
                        if (isLastLevel(state[6], state[7]) && countStars(state[6], state[7]) > 0) {
                           showPage(18);
                        } else {
                           showUnlock();
                        }
                     }
                     break;
                  case 12:
                     GameState.restartLevel = false;
                     GameFlow.goTo(5);
                     break;
                  case 13:
                     if (isWorldFinished(state[6]) && !isWorldPageSeen(state[6])) {
                        markWorldPageSeen(state[6]);
                        showPage(13);
                        break;
                     }

                     showPage(11);
                     break;
                  case 14:
                     // Only acts while text input is active. The typed initials go into the
                     // selected row, and the score is cleared so it cannot be entered again.
                     if (TextInput.active) {
                        if (selectedSlot != -1) {
                           char[] names;
                           if (state[5] == 1) {
                              names = altNameSlots;
                           } else {
                              names = nameSlots;
                           }

                           TextInput.open(inputBox, 0, false);

                           for(int i = 0; i < inputBox.length(); ++i) {
                              names[selectedSlot * 3 + i] = inputBox.charAt(i);
                           }

                           selectedSlot = -1;
                           GameState.playerScore = 0;
                        }

                        saveRecord();
                        showPage(0);
                     }
                     break;
                  case 15:
                     GameFlow.setMusicOn(state[1] == 1);
                     GameFlow.setSoundOn(state[18] == 1);
                     showPage(0);
                     break;
                  case 16:
                     // state[19] steps through 0, 3 and 6 and wraps. Example: 6 + 3 = 9 > 6 gives
                     // 0. state[20] and state[21] follow at +1 and +2, and GameState.currentWorld
                     // becomes state[19] / 3.
                     state[19] += 3;
                     if (state[19] > 6) {
                        state[19] = 0;
                     }

                     state[20] = state[19] + 1;
                     state[21] = state[19] + 2;
                     GameState.currentWorld = state[19] / 3;
                     showPage(8);
                     break;
                  case 17:
                     // The same cycle backwards: 0 - 3 < 0 gives 6.
                     state[19] -= 3;
                     if (state[19] < 0) {
                        state[19] = 6;
                     }

                     state[20] = state[19] + 1;
                     state[21] = state[19] + 2;
                     GameState.currentWorld = state[19] / 3;
                     showPage(8);
                     break;
                  case 18:
                     // Opens the page that showTextPage or playPending stored as the left action.
                     showPage(leftAction);
                     break;
                  case 19:
                     if (rightAction != -1) {
                        showPage(rightAction);
                     }
                     break;
                  case 20:
                     if (state[5] == 2) {
                        showPage(5);
                        break;
                     }

                     showPage(4);
                     break;
                  case 21:
                     showUnlock();
                     break;
                  case 22:
                     GameState.introPending = true;
                     showPage(8);
                     break;
                  case 23:
                     GameFlow.goTo(8);
                     break;
                  case 24: {
                     // Moves to the next world, but never past world 3.
                     int next = state[6] + 1;
                     state[6] = next <= 3 ? next : 3;
                     showPage(10);
                     break;
                  }
                  case 25:
                     if (!TextInput.active) {
                        showPage(28);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 2:
                  switch(activatedId) {
                  case 0:
                     GameFlow.goTo(2);
                     Audio.getInstance().setEnabled(state[1] == 1);
                     break;
                  default:
                     break;
                  }
                  break;
               case 3:
                  switch(activatedId) {
                  case 0:
                     GameFlow.goTo(6);
                     break;
                  case 1:
                     // Starts a level unless state[5] is 3. In modes other than 2 it also needs
                     // lives of 0 or more. The menu goes to screen 3 either way.
                     if (state[5] != 3 && (state[5] == 2 || state[5] != 2 && GameState.lives >= 0)) {
                        GameState.startLevel();
                     }

                     GameFlow.goTo(3);
                     break;
                  case 2:
                     GameFlow.setMusicOn(state[1] == 1);
                     GameFlow.setSoundOn(state[18] == 1);
                     showPage(0);
                     break;
                  case 3:
                     state[9] = -1;
                     // On a boss stage with counter 29 above zero, outside mode 4, the game goes
                     // back to stage 0 instead of taking the normal back path.
                     if (GameState.bossStage && GameState.getCounter(29) > 0 && GameState.mode != 4) {
                        GameState.setStage(0);
                        pendingAction = false;
                        break;
                     }

                     handleBack(false);
                     break;
                  case 4:
                     // A continue in mode 4 off a boss stage retries through handleBack(true).
                     // Otherwise, in state[5] mode 3, the current sub-menu step is reopened at a
                     // fixed item.
                     if (GameState.canContinue && GameState.mode == 4 && !GameState.bossStage) {
                        handleBack(true);
                        break;
                     }

                     if (state[5] == 3) {
                        switch(subMenuId) {
                        case 1:
                        case 2:
                        case 3:
                           openSubMenu(3);
                           selectedItem = 2;
                           state[9] = -1;
                           GameFlow.goTo(6);
                           pendingAction = false;
                           break;
                        case 4:
                           openSubMenu(4);
                           selectedItem = 3;
                           state[9] = -1;
                           GameFlow.goTo(6);
                           pendingAction = false;
                           break;
                        case 5:
                           openSubMenu(5);
                           selectedItem = 4;
                           state[9] = -1;
                           GameFlow.goTo(6);
                           pendingAction = false;
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }

               // An activation ends the frame's key handling, so it skips cursor movement, text
               // paging and scrolling.
               break handleKeys;
            }

            boolean wrapAround = true;
            // The level list on menu 1 page 11 does not wrap: key 4 stops at entry 0 and key 8 at
            // the last entry.
            if (menuId == 1 && pageId == 11) {
               wrapAround = false;
            }

            if (cursorLimit != 0) {
               // The packed value holds a signed 6-bit cursor step per direction.
               if (pressed == 1) {
                  // Key 1 uses bits 12-17, key 2 bits 18-23, key 4 bits 0-5 and key 8 bits 6-11,
                  // and each step is sign-extended. Example: a field of 63 is a step of -1.
                  cursorIndex += packed << 14 >> 26;
               } else if (pressed == 2) {
                  cursorIndex += packed << 8 >> 26;
               } else if (pressed == 4) {
                  if (cursorIndex > 0 || wrapAround) {
                     cursorIndex += packed << 26 >> 26;
                  }
               } else if (pressed == 8 && (cursorIndex < cursorLimit - 1 || wrapAround)) {
                  cursorIndex += packed << 20 >> 26;
               }

               int cursor = cursorIndex;
               switch(menuId) {
               case 1:
                  switch(pageId) {
                  // On the world list, the cursor becomes the chosen world in state[6].
                  // counters[114] and the left soft key label show whether that world is open.
                  case 10:
                     counters[103] = cursor;
                     state[6] = cursor;
                     counters[114] = 0;
                     if (isWorldOpen(cursor)) {
                        counters[114] = 1;
                        setSoftKeys(51, 13);
                        break;
                     }

                     setSoftKeys(6, 13);
                     break;
                  case 11: {
                     int last;
                     // Clamps the cursor to the world's last level, then steps back to the nearest
                     // level isLevelOpen allows. Example: in world 0 (2 levels) a cursor of 4
                     // becomes 1, or 0 when level 0 is not completed.
                     for(cursor = (last = levelCounts[state[6]] - 1) <= cursor ? last : cursor; cursor > 0 && !isLevelOpen(state[6], cursor); --cursor) {
                     }

                     // Sets the star counters for the level that the cursor ends on after
                     // clamping.
                     updateStarCounters(cursor);
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }

               cursorIndex = cursor;
               if (scrollRanges[7] > 0) {
                  // The second group's table, read at slot 9, gives each entry's vertical
                  // position. The group's offset in slot 6 moves one step at a time until the
                  // target lies between the offset and the offset plus the height in slot 8.
                  // Example: rows at 0, 20, 40, 60, height 30, cursor 3: steps go to offset 20 (60
                  // > 50) and then 40 (60 <= 70).
                  int target = resourceData[scrollRanges[9] + (cursorIndex << 1)] & 255 | (resourceData[scrollRanges[9] + (cursorIndex << 1) + 1] & 255) << 8;

                  while(target < scrollRanges[6] && scrollRanges[5] > 0) {
                     --scrollRanges[5];
                     scrollRanges[6] = resourceData[scrollRanges[9] + (scrollRanges[5] << 1)] & 255 | (resourceData[scrollRanges[9] + (scrollRanges[5] << 1) + 1] & 255) << 8;
                  }

                  while(target > scrollRanges[6] + scrollRanges[8] && scrollRanges[5] < scrollRanges[7]) {
                     ++scrollRanges[5];
                     scrollRanges[6] = resourceData[scrollRanges[9] + (scrollRanges[5] << 1)] & 255 | (resourceData[scrollRanges[9] + (scrollRanges[5] << 1) + 1] & 255) << 8;
                  }
               }
            }
         }

         // A negative slot 7 means the page has no second scroll group, so the keys page through
         // wrapped text instead.
         if (scrollRanges[7] < 0) {
            // Key 64, or key 16 once the last screen of text is fully shown, is replayed as key 64
            // on the next update through forcedCommand and cleared for the rest of this one. This
            // needs a left action or menu 1 page 8.
            if ((leftAction != -1 || menuId == 1 && pageId == 8) && (pressed == 64 || pressed == 16 && scrollOffset + visibleCount >= scrollLimit && elapsedTicks >= tickLimit)) {
               forcedCommand = 64;
               pressed = 0;
               GameFlow.flushState();
            }

            // Key 32 is replayed the same way when a right action exists.
            if (pressed == 32 && rightAction != -1) {
               forcedCommand = 32;
               pressed = 0;
               GameFlow.flushState();
            }

            boolean autoAdvance = true;
            if (menuId == 1 && (pageId == 22 || pageId == 23 || pageId == 21)) {
               autoAdvance = false;
            }

            // Key 4 pages back by one screen of lines, stopping at 1, because lineStarts[0]
            // holds the line count. Key 8 pages forward, and so does key 16 once the reveal is
            // finished, except on pages 21 to 23 of menu 1.
            if (pressed == 4) {
               if (scrollOffset > 1) {
                  if ((scrollOffset -= visibleCount) < 1) {
                     scrollOffset = 1;
                  }

                  // Paging back restarts the timer but sets it as finished, so earlier lines
                  // appear at once.
                  computeScrollTicks();
                  elapsedTicks = tickLimit;
                  GameFlow.flushState();
               }
            } else if (pressed != 8 && (pressed != 16 || elapsedTicks < tickLimit || !autoAdvance)) {
               // Key 16 in the middle of a reveal finishes it at once, and the key is then
               // cleared.
               if (pressed == 16 && autoAdvance) {
                  elapsedTicks = tickLimit;
                  pressed = 0;
                  GameFlow.flushState();
               }
            } else if (scrollOffset + visibleCount < scrollLimit) {
               scrollOffset += visibleCount;
               computeScrollTicks();
               // Screens already visited appear at once. A new furthest screen is revealed over
               // time and raises maxScroll.
               if (maxScroll >= scrollOffset) {
                  elapsedTicks = tickLimit;
               } else {
                  maxScroll = scrollOffset;
               }

               GameFlow.flushState();
            }
         }

         // Group one scrolls with keys 1 and 2. Group two scrolls with keys 4 and 8 only when the
         // page has no cursor, since those keys move the cursor otherwise.
         updateScroll(pressed, 1, 0);
         if (cursorLimit == 0) {
            updateScroll(pressed, 4, 5);
         }
      }

      // Time only accumulates while a reveal is active, and it is capped at tickLimit. lastTime is
      // updated every frame either way.
      if (tickLimit > 0L && (elapsedTicks += now - lastTime) > tickLimit) {
         elapsedTicks = tickLimit;
      }

      lastTime = now;
   }

   /**
    * Page header bytes: 0 font, 1 font style, 2-5 soft key ids, 6 footer item, 8 cursor limit, 9
    * counter table length. Then comes the counter table plus two bytes, and two scroll groups each
    * led by a size byte. The node tree starts right after them.
    */
   public static void paint(Canvas g) {
      canvas = g;
      if (pageStart >= 0) {
         readPos = pageStart;
         int font = readUnsignedByte();
         int fontStyle = readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         int footerItem = readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         int skip = readUnsignedByte();
         readPos += skip + 2;
         skip = readUnsignedByte();
         readPos += skip;
         skip = readUnsignedByte();
         readPos += skip;
         // Restores the unpatched item block before walking the tree, since earlier template
         // instances changed it.
         copyPageData();
         // The root node starts entry numbering at 0 with no flags and no offset. It also sets
         // keyTableStart for the entry under the cursor.
         drawNode(0, 0, 0, 0);
         selectSprite(font, fontStyle);
         drawFooter(font, fontStyle, footerItem);
         g.setClip(0, 0, 176, 220);
         // An arrow shows while there are lines above the first visible one, and another while
         // lines remain below the screen.
         if (scrollOffset > 1) {
            arrowSprite.draw(g, 84, 221, 0, 0, 40);
         }

         if (scrollOffset + visibleCount < scrollLimit) {
            arrowSprite.draw(g, 91, 221, 1, 0, 36);
         }
      }
   }

   /**
    * An item index of 255 means the page has no footer. Otherwise the footer is drawn full width
    * against the bottom edge at 220, then the soft key labels at the bottom corners.
    */
   public static void drawFooter(int font, int fontStyle, int item) {
      if (item != 255) {
         copyPageData();
         int offset;
         int height = measureHeight(offset = pageData[item << 1] & 255 | (pageData[(item << 1) + 1] & 255) << 8);
         drawItem(offset, true, 0, 220 - height, 176, height, 0, 0);
      }

      canvas.setClip(0, 0, 176, 220);
      if (softKeyActions[0] != 0) {
         TextBuilder label;
         int length = (label = loadText(headerText, softKeyActions[0] & 255, 0)).length();
         drawTextAt(3, 218, font, label, length, fontStyle, 36);
      }

      if (softKeyActions[1] != 0) {
         TextBuilder label;
         int length = (label = loadText(headerText, softKeyActions[1] & 255, 0)).length();
         drawTextAt(173, 218, font, label, length, fontStyle, 40);
      }
   }

   /**
    * Reads bytes from readPos up to a zero byte, one character per byte, and consumes the zero. An
    * empty string leaves the buffer empty.
    */
   private static String readString(StringBuffer buffer) {
      buffer.setLength(0);
      int length = 0;

      char ch;
      while((ch = (char)readUnsignedByte()) != 0) {
         buffer.insert(length, ch);
         ++length;
      }

      return buffer.toString();
   }

   /**
    * Reads one unsigned byte at bytePos. readUnsignedByte does the same at readPos.
    */
   private static int readByte() {
      int value = resourceData[bytePos] & 255;
      ++bytePos;
      return value;
   }

   /**
    * Little-endian 32-bit read at bytePos. Example: bytes 01 02 03 04 give 0x04030201.
    */
   private static int readInt() {
      int value = resourceData[bytePos] & 255 | (resourceData[bytePos + 1] & 255) << 8 | (resourceData[bytePos + 2] & 255) << 16 | (resourceData[bytePos + 3] & 255) << 24;
      bytePos += 4;
      return value;
   }

   private static int readUnsignedByte() {
      int value = resourceData[readPos] & 255;
      ++readPos;
      return value;
   }

   /**
    * Fetches text id + index, then clears the four substitution boxes. For ids that embed values
    * it fills the boxes and merges them into the text. Ids with no case come back unchanged. The
    * result may be a different object than text, so callers use the returned value.
    */
   public static TextBuilder loadText(TextBuilder text, int id, int index) {
      boolean replaced = false;
      int world = state[6];
      int level = state[7];
      HorizonTile.text(id + index, text);

      // Boxes are cleared on every call, so values never carry over from the previous text.
      for(int i = 0; i < 4; ++i) {
         textBoxes[i].setLength(0);
      }

      if (menuId == 1) {
         switch(id) {
         case 55:
            TextInput.open(textBoxes[0], 0, true);
            replaced = true;
            break;
         case 67: {
            int completed = 0;

            // Counts completion bits for five levels in any world. Bits past the world's level
            // count are simply never set.
            for(int lv = 0; lv < 5; ++lv) {
               if (isCompleted(world, lv)) {
                  ++completed;
               }
            }

            textBoxes[0].appendInt(completed);
            textBoxes[1].appendInt(levelCounts[world]);
            replaced = true;
            break;
         }
         case 68: {
            int stars = 0;

            for(int lv = 0; lv < 5; ++lv) {
               stars += countStars(world, lv);
            }

            textBoxes[0].appendInt(stars);
            // Three stars per level give the world's maximum. Example: world 2 has 4 levels and 12
            // stars.
            textBoxes[1].appendInt(levelCounts[world] * 3);
            replaced = true;
            break;
         }
         case 75: {
            int stars = countStars(world, level);
            // Builds three characters, '0' for each earned star and 'x' for the rest. Example: 2
            // stars give "00x".
            textBoxes[0].setLength(3);

            for(int i = 0; i < 3; ++i) {
               if (i < stars) {
                  textBoxes[0].setCharAt(i, '0');
               } else {
                  textBoxes[0].setCharAt(i, 'x');
               }
            }

            replaced = true;
            break;
         }
         case 89: {
            int stars = countStars(world, level);
            textBoxes[0].appendInt(stars);
            textBoxes[1].appendInt(3);
            replaced = true;
            break;
         }
         case 95:
            messageBuffer = HorizonTile.text(168 + state[6], null);
            textBoxes[0].setText(messageBuffer.toString());
            replaced = true;
            break;
         case 96: {
            String version = SDKMIDlet.a("MIDlet-Version");
            textBoxes[0].setText(version);
            replaced = true;
            break;
         }
         case 114:
            // Row index gives the three initials for that score row, and the row awaiting input
            // shows the input instead.
            textBoxes[0].setLength(3);

            for(int i = 0; i < 3; ++i) {
               if (selectedSlot == index) {
                  TextInput.open(textBoxes[0], 0, true);
               } else if (state[5] == 1) {
                  textBoxes[0].setCharAt(i, altNameSlots[index * 3 + i]);
               } else {
                  textBoxes[0].setCharAt(i, nameSlots[index * 3 + i]);
               }
            }

            replaced = true;
            break;
         case 122:
            if (state[5] == 1) {
               textBoxes[0].appendInt(altScoreSlots[index]);
            } else {
               textBoxes[0].appendInt(scoreSlots[index]);
            }

            replaced = true;
            break;
         case 134:
            messageBuffer = HorizonTile.text(61 + (state[6] - 1), null);
            textBoxes[0].setText(messageBuffer.toString());
            replaced = true;
            break;
         case 136:
         case 138:
         case 140:
         case 143:
         case 146:
         case 150:
         case 154:
         case 159:
            // The player's name goes into box 0. Until the world is finished, text 167 goes into
            // box 2.
            textBoxes[0].append(nameInput);
            if (!isWorldFinished(state[6])) {
               messageBuffer = HorizonTile.text(167, null);
               textBoxes[2].setText(messageBuffer.toString());
            }

            replaced = true;
            break;
         default:
            break;
         }
      } else if (menuId == 3) {
         switch(id) {
         case -24:
         case -23:
         case -22:
         case -21:
         case -20:
         case -17:
         case -16:
         case 220:
         case 227:
         case 234:
         case 241:
         case 248:
         case 255:
         case 262:
         case 269:
         case 276:
         case 283:
         case 290:
         case 297:
         case 304:
         case 311:
            textBoxes[0].append(nameInput);
            replaced = true;
            break;
         case 206:
            switch(index) {
            case 1:
               textBoxes[0].appendInt(5);
               replaced = true;
               break;
            default:
               break;
            }
            break;
         case 210:
            switch(index) {
            case 2:
               textBoxes[0].appendInt(5);
               replaced = true;
               break;
            default:
               break;
            }
            break;
         case 214:
            switch(index) {
            case 1: {
               int count = GameState.getCounter(8);
               textBoxes[0].appendInt(count);
               textBoxes[1].appendInt(5);
               replaced = true;
               break;
            }
            case 2: {
               int count = GameState.getCounter(8);
               // Box 0 gets how many are still missing out of five.
               textBoxes[0].appendInt(5 - count);
               replaced = true;
               break;
            }
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

      if (replaced) {
         text = text.combine(textBoxes);
      }

      return text;
   }

   public static int measureText(TextBuilder text, int width) {
      // Measuring always uses font 1, so callers get font 1 sizes whatever font they draw with.
      selectSprite(1, 0);
      return HorizonTile.measure(text, 0, width);
   }

   public static void drawTextAt(int x, int y, int font, TextBuilder text, int length, int fontStyle, int anchor) {
      getSprite(font).drawRange(text, 0, length, canvas, x, y, fontStyle, anchor);
   }

   public static void drawTextOn(Canvas g, int x, int y, int font, TextBuilder text, int length, int fontStyle, int anchor) {
      getSprite(font).drawRange(text, 0, length, g, x, y, fontStyle, anchor);
   }

   /**
    * Sets the reveal to 50 units per character on the visible lines. Example: lineStarts {2, 0,
    * 12, 30} with offset 1 and two visible lines gives 12 + 18 = 30 characters, so the limit is
    * 1500.
    */
   private static void computeScrollTicks() {
      int total = 0;
      int count = visibleCount;
      // Near the end only the remaining lines are counted.
      if (scrollOffset + count > scrollLimit) {
         count = scrollLimit - scrollOffset;
      }

      for(int line = scrollOffset; line < scrollOffset + count; ++line) {
         total += lineStarts[line + 1] - lineStarts[line];
      }

      tickLimit = total * 50L;
      elapsedTicks = 0L;
   }

   public static int fontLineHeight() {
      // Font 1's entry: byte 1 unsigned plus byte 4 as a signed byte.
      return (resourceData[fontTable + 6 + 1] & 255) + resourceData[fontTable + 6 + 4];
   }

   /**
    * Draws a one-, three- or nine-part frame from consecutive child items. Widths come from the
    * first row and heights from the first column. The middle column and row repeat and the last
    * copy is cut to fit, so the frame fills the given rectangle exactly.
    */
   private static void drawGrid(int offset, int x, int y, int width, int height, int columns, int rows, int variant) {
      int[] widths = new int[]{0, 0, 0};
      int[] heights = new int[]{0, 0, 0};
      // The two-byte head of the grid item comes before its first child.
      offset += 2;
      int first = offset;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            if (row == 0) {
               widths[col] = measureWidth(offset);
            }

            if (col == 0) {
               heights[row] = measureHeight(offset);
            }

            offset += itemSize(offset);
         }
      }

      int item = first;
      int cellY = y;

      // The middle row and column are repeated to stretch the grid to the requested size.
      for(int row = 0; row < rows; ++row) {
         int repeatY = 1;
         if (row == 1) {
            // Example: heights 4, 8, 4 with height 30 give (30 - 8) / 8 + 1 = 3 middle rows. The
            // last of them is cut to 30 - 4 - 20 = 6.
            repeatY = (height - (heights[0] + heights[2])) / heights[1] + 1;
         }

         int rowStart = item;

         for(; repeatY > 0; --repeatY) {
            int cellX = x;
            item = rowStart;

            for(int col = 0; col < columns; ++col) {
               int repeatX = 1;
               if (col == 1) {
                  repeatX = (width - (widths[0] + widths[2])) / widths[1] + 1;
               }

               for(; repeatX > 0; --repeatX) {
                  int cellWidth = widths[col];
                  int cellHeight = heights[row];
                  if (col == 1 && repeatX == 1) {
                     // The last middle copy ends where the right column begins. Example: widths 4,
                     // 8, 4 and width 30 put copies at +4 and +12, then a 6-wide copy at +20, and
                     // the right column at +26.
                     cellWidth = x + width - widths[2] - cellX;
                  }

                  if (row == 1 && repeatY == 1) {
                     cellHeight = y + height - heights[2] - cellY;
                  }

                  drawItem(item, false, cellX, cellY, cellWidth, cellHeight, 0, variant);
                  cellX += widths[col];
               }

               if (col == 1) {
                  // Snaps back after the repeats so the right column always sits at the far edge.
                  cellX = x + width - widths[2];
               }

               item += itemSize(item);
            }

            cellY += heights[row];
         }

         if (row == 1) {
            cellY = y + height - heights[2];
         }
      }
   }

   /**
    * Natural width of an item by type. Sprite items use their frame width, boxes and text use byte
    * 2, a bar uses frame width times count, grids add their first row, a column uses its first
    * child, and type 16 uses byte 3. Unknown types give 0.
    */
   private static int measureWidth(int offset) {
      int width = 0;
      switch(pageData[offset] & 255) {
      case 1:
         width = sprites[pageData[offset + 2] & 255].frameWidth(pageData[offset + 3] & 255);
         break;
      case 3:
         width = sprites[pageData[offset + 2] & 255].frameWidth(0);
         break;
      case 4:
      case 10:
         offset += 2;

         for(int i = 0; i < 3; ++i) {
            width += measureWidth(offset);
            offset += itemSize(offset);
         }
         break;
      case 5:
         width = pageData[offset + 2] & 255;
         break;
      case 6:
         width = sprites[pageData[offset + 2] & 255].frameWidth(0) * (pageData[offset + 3] & 255);
         break;
      case 7:
      case 8:
      case 12:
         width = pageData[offset + 2] & 255;
         break;
      case 11:
         offset += 2;
         width = measureWidth(offset);
         break;
      case 16:
         width = pageData[offset + 3] & 255;
         break;
      default:
         break;
      }

      return width;
   }

   /**
    * Natural height by type. The three-by-three grid adds the first item of each row, skipping
    * three items per row. The row of three uses its first child and the column adds all three.
    */
   private static int measureHeight(int offset) {
      int height = 0;
      switch(pageData[offset] & 255) {
      case 1:
         height = sprites[pageData[offset + 2] & 255].frameHeight(pageData[offset + 3] & 255);
         break;
      case 3:
         height = sprites[pageData[offset + 2] & 255].frameHeight(0);
         break;
      case 4:
         offset += 2;

         for(int i = 0; i < 3; ++i) {
            height += measureHeight(offset);

            for(int j = 0; j < 3; ++j) {
               offset += itemSize(offset);
            }
         }
         break;
      case 5:
         height = pageData[offset + 3] & 255;
         break;
      case 6:
         height = sprites[pageData[offset + 2] & 255].frameHeight(0);
         break;
      case 7:
      case 8:
      case 12:
         height = pageData[offset + 3] & 255;
         break;
      case 10:
         offset += 2;
         height = measureHeight(offset);
         break;
      case 11:
         offset += 2;

         for(int i = 0; i < 3; ++i) {
            height += measureHeight(offset);
            offset += itemSize(offset);
         }
         break;
      case 16:
         height = pageData[offset + 5] & 255;
         break;
      default:
         break;
      }

      return height;
   }

   /**
    * Draws one item in its cell. The clip is set to the cell first, and byte 1 of every item must
    * be nonzero for it to draw. Alignment 1 anchors at the right edge, 2 at the center, and
    * anything else at the left.
    */
   private static void drawItem(int offset, boolean sized, int x, int y, int width, int height, int align, int variant) {
      canvas.setClip(x, y, width, height);
      int anchor;
      if (align == 1) {
         x += width;
         anchor = 8;
      } else if (align == 2) {
         x += width / 2;
         anchor = 1;
      } else {
         anchor = 4;
      }

      switch(pageData[offset] & 255) {
      case 1:
         if (pageData[offset + 1] != 0) {
            sprites[pageData[offset + 2] & 255].draw(canvas, x, y, pageData[offset + 3] & 255, pageData[offset + 4] & 255, anchor);
            return;
         }
         break;
      case 3:
         if (pageData[offset + 1] != 0) {
            sprites[pageData[offset + 2] & 255].draw(canvas, x, y, 0, pageData[offset + 3] & 255, anchor);
            return;
         }
         break;
      case 4:
         if (pageData[offset + 1] != 0) {
            drawGrid(offset, x, y, width, height, 3, 3, variant);
            return;
         }
         break;
      case 5:
         if (pageData[offset + 1] != 0) {
            // Unsized boxes use their own size from bytes 2 and 3 instead of the cell's.
            if (!sized) {
               width = pageData[offset + 2] & 255;
               height = pageData[offset + 3] & 255;
            }

            // The clip is reset to the whole screen so the shadow can go one pixel past the cell.
            canvas.setClip(0, 0, 176, 220);
            // A negative byte 13, top bit set, adds a shadow in the color from bytes 10-12. It is
            // drawn one pixel down and right, under the fill from bytes 4-6 and the outline from
            // bytes 7-9.
            if (pageData[offset + 13] < 0) {
               canvas.setColor(packRgb(pageData[offset + 10], pageData[offset + 11], pageData[offset + 12]));
               canvas.fillRect(x + 1, y + 1, width, height);
            }

            canvas.setColor(packRgb(pageData[offset + 4], pageData[offset + 5], pageData[offset + 6]));
            canvas.fillRect(x, y, width, height);
            canvas.setColor(packRgb(pageData[offset + 7], pageData[offset + 8], pageData[offset + 9]));
            canvas.drawRect(x, y, width - 1, height - 1);
            return;
         }
         break;
      case 6:
         if (pageData[offset + 1] != 0) {
            int value;
            // Clip the bar to the fraction value / maximum.
            if ((value = (pageData[offset + 5] & 255) << 24 | (pageData[offset + 6] & 255) << 16 | (pageData[offset + 7] & 255) << 8 | pageData[offset + 8] & 255) < pageData[offset + 4]) {
               width = value * width / pageData[offset + 4];
            }

            canvas.setClip(x, y, width, height);

            // Byte 3 sprite copies are laid side by side, and the clip hides the unfilled part.
            for(int count = pageData[offset + 3] & 255; count > 0; --count) {
               sprites[pageData[offset + 2] & 255].draw(canvas, x, y, 0, pageData[offset + 9] & 255, anchor);
               x += sprites[pageData[offset + 2] & 255].frameWidth(0);
            }
         }
         break;
      case 7:
         if (pageData[offset + 1] != 0) {
            TextBuilder text;
            // Text id is big-endian in bytes 4-5, with the index in byte 6, the font in 7 and the
            // style in 8.
            int length = (text = loadText(headerText, (pageData[offset + 4] & 255) << 8 | pageData[offset + 5] & 255, pageData[offset + 6] & 255)).length();
            drawTextAt(x, y, pageData[offset + 7] & 255, text, length, pageData[offset + 8] & 255, 16 | anchor);
            return;
         }
         break;
      case 8:
         if (pageData[offset + 1] != 0) {
            int textId = (pageData[offset + 4] & 255) << 8 | pageData[offset + 5] & 255;
            int textIndex = pageData[offset + 6] & 255;
            TextBuilder text;
            int length = (text = loadText(messageBuffer, textId, textIndex)).length();
            // A trailing '$' makes the text appear over time.
            boolean animated = length >= 1 && text.charAt(length - 1) == '$';
            if (animated) {
               --length;
            }

            int font = pageData[offset + 7] & 255;
            selectSprite(font, 0);
            // wrapText fills lineStarts with the line count at [0] and each line's start from
            // [1]. scrollLimit is one past the last line index.
            scrollLimit = (lineStarts = HorizonTile.wrapText(text, 0, length, lineStarts, width, (short)124))[0] + 1;
            visibleCount = height / HorizonTile.lineHeight();
            // shownText keys the text last shown by item offset and text id. The reveal timer
            // restarts only when that text changes, and only once after each showPage.
            if (shownText != (offset << 16 | textId + textIndex)) {
               if (pendingRefresh && animated) {
                  computeScrollTicks();
                  pendingRefresh = false;
               }

               shownText = offset << 16 | textId + textIndex;
            }

            int fontStyle = pageData[offset + 8] & 255;
            int shown = 0;
            // Characters revealed so far at 50 time units each. Static text is not limited, since
            // the code below sets the limit to the full length.
            int limit = (int)(elapsedTicks / 50L);
            int skipped = 0;
            Sprite fontSprite = getSprite(font);
            int remaining = scrollLimit - scrollOffset;
            int lines;
            // Draws the remaining lines or a full screen, whichever is fewer. When nothing remains
            // it falls back to a full screen.
            if ((lines = visibleCount <= remaining ? visibleCount : remaining) <= 0) {
               lines = visibleCount;
            }

            int lineHeight = HorizonTile.lineHeight();
            int start = 0;
            if (animated) {
               // Characters above the first visible line count as revealed, so the reveal starts
               // at the top of the current screen.
               for(int line = 1; line < scrollOffset; ++line) {
                  skipped += lineStarts[line + 1] - lineStarts[line];
               }
            } else {
               limit = length;
               skipped = 0;
            }

            int lineY = y;

            for(int line = 1; line < scrollOffset + lines; ++line) {
               int lineLength;
               int visible = lineLength = lineStarts[line + 1] - lineStarts[line];
               // Cuts the line where the revealed characters run out.
               if (shown + lineLength > skipped + limit) {
                  visible = skipped + limit - shown;
               }

               // A line that stops before the end of the text drops its last character.
               if (start + visible < length) {
                  --visible;
               }

               // Lines above the first visible one are not drawn and take no height, but they
               // still advance the text position.
               if (line >= scrollOffset) {
                  if (visible > 0) {
                     fontSprite.drawRange(text, start, visible, canvas, x, lineY, fontStyle, anchor);
                  }

                  lineY += lineHeight;
               }

               start += lineLength;
               shown += lineLength;
            }

            return;
         }
         break;
      case 10:
         if (pageData[offset + 1] != 0) {
            drawGrid(offset, x, y, width, height, 3, 1, variant);
            return;
         }
         break;
      case 11:
         if (pageData[offset + 1] != 0) {
            drawGrid(offset, x, y, width, height, 1, 3, variant);
            return;
         }
         break;
      case 12:
         if (pageData[offset + 1] != 0) {
            // Big-endian int in bytes 6-9. Byte 2 is the digit count and byte 3 is nonzero to keep
            // leading zeros.
            int value = (pageData[offset + 6] & 255) << 24 | (pageData[offset + 7] & 255) << 16 | (pageData[offset + 8] & 255) << 8 | pageData[offset + 9] & 255;
            byte digits = pageData[offset + 2];
            byte showZeros = pageData[offset + 3];
            int number = value;
            int length = 0;
            if (number < 0) {
               charBuffer[0] = '-';
               number = -number;
               length = 1;
            }

            int divisor = 1;

            for(int d = digits - 1; d > 0; --d) {
               divisor *= 10;
            }

            for(int d = digits; d > 0; --d) {
               int digit = number / divisor % 10;
               // Leading zeros are dropped until the first nonzero digit, but the last digit
               // always shows. Example: 4 digits and value 42 give "42", or "0042" with zeros
               // kept. Higher digits are lost: 12345 gives "2345".
               if (d == 1 || showZeros != 0 || digit != 0) {
                  charBuffer[length] = (char)(digit + 48);
                  showZeros = 1;
                  ++length;
               }

               divisor /= 10;
            }

            drawTextAt(x, y, pageData[offset + 4] & 255, new TextBuilder(charBuffer, 0, length), length, pageData[offset + 5] & 255, 16 | anchor);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Packs three color bytes into 0xRRGGBB, masking away the sign of each byte.
    */
   private static int packRgb(int red, int green, int blue) {
      return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
   }

   /**
    * Byte length of an item, used to step from one child to the next. Composite types add a
    * two-byte head and their children: nine for the three-by-three grid, three for a row or a
    * column.
    */
   private static int itemSize(int offset) {
      int size = 0;
      switch(pageData[offset] & 255) {
      case 1:
         size = 5;
         break;
      case 3:
         size = 4;
         break;
      case 4:
         offset += 2;
         size += 2;

         for(int i = 0; i < 9; ++i) {
            int child = itemSize(offset);
            size += child;
            offset += child;
         }
         break;
      case 5:
         size = 15;
         break;
      case 6:
         size = 10;
         break;
      case 7:
         size = 9;
         break;
      case 8:
         size = 13;
         break;
      case 10:
      case 11:
         offset += 2;
         size += 2;

         for(int i = 0; i < 3; ++i) {
            int child = itemSize(offset);
            size += child;
            offset += child;
         }
         break;
      case 16:
         size = 21;
         break;
      default:
         break;
      }

      return size;
   }

   /**
    * Restores the unpatched item block. readPatches patches pageData in place, so this must run
    * before each page draw and after each template instance.
    */
   private static void copyPageData() {
      // The item block is the span from itemStart up to fontTable.
      int length = fontTable - itemStart;
      System.arraycopy(resourceData, itemStart, pageData, 0, length);
   }

   /**
    * Each patch gives an item index and a byte offset counted from the item's second byte. Then
    * comes a flags byte: its low three bits give the byte count, bit 128 takes the bytes from a
    * counter (most significant first), and bit 32 ORs them in instead of replacing. With apply
    * false the bytes are read but not written, which keeps readPos in step.
    */
   private static void readPatches(boolean apply) {
      int count = readUnsignedByte();

      for(int n = 0; n < count; ++n) {
         int item = readUnsignedByte();
         int target = readUnsignedByte() + 1 + (pageData[item << 1] & 255 | (pageData[(item << 1) + 1] & 255) << 8);
         int flags = readUnsignedByte();
         int source = 0;
         if ((flags & 128) != 0) {
            source = readUnsignedByte();
         }

         int b = 0;

         while(b < (flags & 7)) {
            int value;
            if ((flags & 128) != 0) {
               // Example: flags 0x82 with counters[source] = 0x0123 writes 0x01 and then 0x23.
               value = counters[source] >> ((flags & 7) - 1 - b << 3) & 255;
            } else {
               value = readUnsignedByte();
            }

            if (apply) {
               if ((flags & 32) != 0) {
                  pageData[target] |= (byte)value;
               } else {
                  pageData[target] = (byte)value;
               }
            }

            ++b;
            ++target;
         }
      }
   }

   /**
    * Reads a node at readPos and draws it and its subtree. Returns the next selectable-entry
    * number, so numbering runs through the whole tree. A node starts with a type byte and x, y,
    * width and height as little-endian 16-bit values, relative to the parent's child origin.
    */
   private static int drawNode(int index, int flags, int offsetX, int offsetY) {
      int[] rect = rectBuffer;
      int type = readUnsignedByte();

      for(int k = 0; k < 4; ++k) {
         int value = resourceData[readPos] & 255 | (resourceData[readPos + 1] & 255) << 8;
         readPos += 2;
         rect[k] = value;
      }

      // Children of a scrolled container move by group one's offset horizontally and group two's
      // offset vertically. A child outside group two's window gets flag 2, so it is not drawn.
      if ((flags & 1) != 0) {
         // The flag is consumed here, so only direct children of a scrolled container are shifted
         // and grandchildren inherit the shift through their parent.
         flags = 0;
         rect[0] -= scrollRanges[1];
         rect[1] -= scrollRanges[6];
         if (scrollRanges[7] > 0 && (rect[1] < 0 || rect[1] >= scrollRanges[8])) {
            flags = 2;
         }
      }

      rect[0] += offsetX;
      rect[1] += offsetY;
      int childX = rect[0];
      int childY = rect[1];
      int item;
      int children;
      int align;
      // Type values 0 and 1 are containers: a child count, then optional bytes for a plain item
      // (bit 128) and a highlight item (bit 64). Bit 32 adds a byte and makes the children scroll,
      // and bit 16 shifts the children by group one's offset.
      if ((type & 3) < 2) {
         int highlightItem = 255;
         item = 255;
         children = readUnsignedByte();
         if ((type & 128) != 0) {
            item = readUnsignedByte();
         }

         if ((type & 64) != 0) {
            highlightItem = readUnsignedByte();
         }

         if (highlightMode && highlightItem != 255) {
            item = highlightItem;
         }

         if ((type & 32) != 0) {
            readUnsignedByte();
            flags = 1;
         }

         if ((type & 16) != 0) {
            childX -= scrollRanges[1];
         }

         // Keeps the container's own rectangle in rect[4..7]. rectBuffer has 8 slots for this.
         System.arraycopy(rect, 0, rect, 4, 4);
         align = 0;
      } else {
         if ((type & 3) == 3) {
            // A template instance first patches a fresh copy of the item block with its own
            // values. It then runs the template's draw stream, found through the template table at
            // templateTable, and resumes after its own bytes. The block is restored afterward, so
            // one instance's values never leak into the next.
            int template = readUnsignedByte();
            copyPageData();
            readPatches(true);
            // Bit 128 marks a selectable entry. Its key table (4 packed bytes, a length byte and
            // the commands) is skipped here. If this is the entry under the cursor, or the page
            // has no cursor, its start is kept in keyTableStart for update to read. Each selectable
            // entry raises index by one, so entries are numbered in draw order.
            if ((type & 128) != 0) {
               if (cursorLimit == 0 || cursorIndex == index) {
                  // With no cursor every entry counts as highlighted, so keyTableStart ends on the
                  // last selectable entry drawn.
                  highlightMode = true;
                  keyTableStart = readPos;
               }

               readPos += 4;
               int skip = readUnsignedByte();
               readPos += skip;
               ++index;
            }

            int resume = readPos;
            readPos = resourceData[templateTable + (template << 1)] & 255 | (resourceData[templateTable + (template << 1) + 1] & 255) << 8;
            readUnsignedByte();
            // The template's own patches apply only while highlighted, giving the entry under the
            // cursor its different look.
            readPatches(highlightMode);
            drawNode(index, flags, childX, childY);
            highlightMode = false;
            copyPageData();
            readPos = resume;
            return index;
         }

         // Type 2 is a leaf with an item index and an alignment byte.
         item = readUnsignedByte();
         align = readUnsignedByte();
         children = 0;
      }

      // Bits 2 and up of the alignment pick a level card. On menu 1, cards 1 to 5 draw the panel
      // for levels 0 to 4 under the item. The low two bits give the alignment passed to drawItem.
      if (item != 255 && (flags & 2) == 0) {
         int itemOffset = pageData[item << 1] & 255 | (pageData[(item << 1) + 1] & 255) << 8;
         int card = align >> 2;
         int left = rect[0];
         int top = rect[1];
         int width = rect[2];
         int height = rect[3];
         switch(menuId) {
         case 1:
            switch(card) {
            case 1:
               drawLevelCard(left, top, width, height, 0);
               break;
            case 2:
               drawLevelCard(left, top, width, height, 1);
               break;
            case 3:
               drawLevelCard(left, top, width, height, 2);
               break;
            case 4:
               drawLevelCard(left, top, width, height, 3);
               break;
            case 5:
               drawLevelCard(left, top, width, height, 4);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         drawItem(itemOffset, align != 2, rect[0], rect[1], rect[2], rect[3], align & 3, align >> 2);
      }

      // Children use this node's shifted position as their origin and continue the entry
      // numbering.
      for(int k = 0; k < children; ++k) {
         index = drawNode(index, flags, childX, childY);
      }

      return index;
   }

   /**
    * The page's counter table starts at header byte 9 with its byte length. Each entry has six
    * bytes: counter index, flags and a little-endian int. With bit 64 the int is a state index
    * that is copied one way or the other, otherwise it is the starting value used on load. bytePos
    * is restored because update calls this in the middle of reading a key table.
    */
   private static void syncCounters(boolean store) {
      if (pageStart >= 0) {
         int saved = bytePos;
         bytePos = pageStart + 9;
         int count = readByte() / 6;

         for(int n = 0; n < count; ++n) {
            int counter = readByte();
            int flags = readByte();
            counterFlags[counter] = (byte)flags;
            int value = readInt();
            if ((flags & 64) != 0) {
               if (store) {
                  state[value] = counters[counter];
               } else {
                  counters[counter] = state[value];
               }
            } else if (!store) {
               counters[counter] = value;
            }
         }

         bytePos = saved;
      }
   }

   /**
    * Ids are kept in one byte each, so only 0-255 show; 0 hides a label.
    */
   public static void setSoftKeys(int left, int right) {
      softKeyActions[0] = (byte)left;
      softKeyActions[1] = (byte)right;
   }

   public static void showPage(int page) {
      // The hook for the page being left runs before the switch. Leaving page 25 (or 26, as it
      // shows) of menu 1 or page 2 of menu 3 saves.
      int previousPage = pageId;
      switch(menuId) {
      case 1:
         TextInput.active = false;
         switch(pageId) {
         case 25:
         case 26:
            saveRecord();
            break;
         default:
            break;
         }
         break;
      case 2:
         if (previousPage == 0) {
            advanceMenu();
         }
         break;
      case 3:
         switch(pageId) {
         case 2:
            saveRecord();
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Redirections apply only while the optional features are on.
      if (hasOptionalFeatures) {
         if (menuId == 1 && page == 25) {
            page = 26;
         }

         if (menuId == 2 && page == 1) {
            page = 2;
         }
      }

      if (menuId == 1) {
         switch(page) {
         case 0:
            // Menu 1's start page becomes page 1 when a saved game exists.
            if (GameFlow.hasSavedGame()) {
               page = 1;
            }
            break;
         case 9:
            state[2] = 42;
            state[3] = 54;
            leftAction = -1;
            break;
         case 12: {
            int medal;
            // Medal in state[12] is the star count minus one for 1 to 3 stars, and -1 otherwise.
            switch(countStars(state[6], state[7])) {
            case 1:
               medal = 0;
               break;
            case 2:
               medal = 1;
               break;
            case 3:
               medal = 2;
               break;
            default:
               medal = -1;
               break;
            }

            state[12] = medal;
            break;
         }
         default:
            break;
         }
      }

      // Every page change resets the reveal, scroll, cursor and highlight state. keyTableStart
      // stays -1 until the next paint.
      elapsedTicks = 0L;
      tickLimit = 0L;
      lastTime = -1L;
      pendingRefresh = true;
      scrollLimit = 0;
      scrollOffset = 1;
      visibleCount = 0;
      maxScroll = 0;
      cursorIndex = 0;
      highlightMode = false;
      keyTableStart = -1;
      shownText = -1;
      pageId = page;
      templateTable = resourceData[4] & 255 | (resourceData[5] & 255) << 8;
      itemStart = resourceData[6] & 255 | (resourceData[7] & 255) << 8;
      fontTable = resourceData[8] & 255 | (resourceData[9] & 255) << 8;
      bytePos = resourceData[2] & 255 | (resourceData[3] & 255) << 8;
      // The page table is a count byte followed by little-endian starts. A page number at or
      // beyond the count leaves pageStart at -1, and the page shows nothing.
      if (pageId < (resourceData[bytePos] & 255)) {
         ++bytePos;
         int start = resourceData[bytePos + (pageId << 1)] & 255 | (resourceData[bytePos + (pageId << 1) + 1] & 255) << 8;
         pageStart = start;
         bytePos = start + 8;
         cursorLimit = readByte();
         int skip = readByte();
         bytePos += skip + 2;
         // Soft key ids are big-endian in page bytes 2-5, unlike the little-endian offsets
         // elsewhere.
         setSoftKeys((resourceData[pageStart + 2] & 255) << 8 | resourceData[pageStart + 3] & 255, (resourceData[pageStart + 4] & 255) << 8 | resourceData[pageStart + 5] & 255);
         int range = 0;
         int base = 0;

         // Group g uses slots 5g to 5g + 4: current step, current offset, last step (-1 when
         // absent), a 16-bit value that group two uses as its visible height, and the position of
         // its 16-bit offset table.
         while(range < 2) {
            scrollRanges[base] = 0;
            scrollRanges[base + 1] = 0;
            scrollRanges[base + 2] = -1;
            int size;
            if ((size = readByte()) > 0) {
               scrollRanges[base + 2] = readByte();
               int first = resourceData[bytePos] & 255 | (resourceData[bytePos + 1] & 255) << 8;
               bytePos += 2;
               scrollRanges[base + 3] = first;
               scrollRanges[base + 4] = bytePos;
               // The size byte counts the last-step byte, the 16-bit value and the table, so this
               // skips to the next group.
               bytePos += size - 3;
            }

            ++range;
            base += 5;
         }
      } else {
         pageStart = -1;
      }

      // Counters are cleared before the page hooks below set some of them. syncCounters runs last
      // and overrides any counter listed in the page's table.
      for(int i = 0; i < 256; ++i) {
         counters[i] = 0;
         counterFlags[i] = 0;
      }

      switch(menuId) {
      case 1:
         switch(pageId) {
         case 0:
         case 1:
            GameState.introPending = false;
            break;
         case 5:
            // Page 5 goes straight on to page 6 when mode 2 is unlocked, so showPage can recurse.
            if (!isLocked(2)) {
               showPage(6);
            }
            break;
         case 8:
            // Picks one of three values from state[19], which steps by 3. Example: state[19] = 6
            // gives 46 and state[22] = 2.
            state[4] = 44 + state[19] / 3;
            state[22] = state[19] / 3;
            counters[107] = 1;
            counters[108] = 1;
            break;
         case 9:
            startTextInput(8);
            break;
         case 10:
            // The world list opens with the cursor on the current world.
            cursorIndex = state[6];
            break;
         case 11:
            GameState.introPending = false;
            updateStarCounters(0);
            break;
         case 13:
            if (state[6] == 3) {
               counters[121] = 1;
            }
            break;
         case 27:
            if (state[5] == 1) {
               counters[122] = 1;
            }
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(pageId) {
         case 0:
            GameFlow.applyMusic();
            break;
         case 1:
            if (GameState.canContinue && GameState.mode == 4 && !GameState.bossStage) {
               // The right soft key shows text 182 while a mode 4 continue is possible off a boss
               // stage.
               setSoftKeys(5, 182);
               break;
            }

            if (state[5] == 3) {
               switch(subMenuId) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  setSoftKeys(5, 191);
                  break;
               case 6:
               case 7:
                  setSoftKeys(5, 6);
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      syncCounters(false);
      // Soft key actions are cleared after every page change, so showTextPage sets them after
      // calling showPage.
      rightAction = -1;
      leftAction = -1;
   }

   /**
    * Key mask steps the group back and mask * 2 steps it forward, clamped to 0 through the last
    * step. The offset is then read from the group's table. Example: step 2 of 3 with key 2 gives
    * step 3 and offset table[3]. A last step of 0 or -1 disables the group.
    */
   private static void updateScroll(int keys, int mask, int base) {
      if (scrollRanges[base + 2] > 0) {
         if ((keys & mask) != 0) {
            --scrollRanges[base];
            if (scrollRanges[base] < 0) {
               scrollRanges[base] = 0;
            }
         }

         if ((keys & mask + mask) != 0) {
            ++scrollRanges[base];
            if (scrollRanges[base] > scrollRanges[base + 2]) {
               scrollRanges[base] = scrollRanges[base + 2];
            }
         }

         scrollRanges[base + 1] = resourceData[scrollRanges[base + 4] + (scrollRanges[base] << 1)] & 255 | (resourceData[scrollRanges[base + 4] + (scrollRanges[base] << 1) + 1] & 255) << 8;
      }
   }

   /**
    * Leaves the menu for screen 6. In state[5] mode 3 it moves on to the next sub-menu item. In
    * game modes 5 and 4 it sets the game screen's restart or menu flags, then continues with the
    * next stage when one exists, or fades otherwise. retry keeps mode 4 on its current stage.
    */
   private static void handleBack(boolean retry) {
      GameFlow.goTo(6);
      pendingAction = false;
      if (state[5] == 3) {
         selectItem(selectedItem + 1);
         return;
      }

      if (GameState.mode == 5) {
         // With three stages, a stage below 2 restarts for the next one, and the last stage
         // returns to the menu.
         if (GameState.stage + 1 < 3) {
            GameScreen.pendingRestart = true;
            GameScreen.pendingRestartNext = true;
            pendingAction = false;
         } else {
            GameScreen.pendingMenu = true;
         }

         if (GameState.hasNextStage()) {
            GameState.continueGame();
            return;
         }

         GameScreen.setFade(false);
         GameScreen.resumeFade();
         return;
      }

      if (GameState.mode == 4) {
         if (!retry) {
            GameScreen.pendingRestartNext = true;
         } else {
            GameScreen.pendingRestartNext = false;
         }

         if (GameState.stage + 1 >= 3 && !retry) {
            GameScreen.pendingMenu = true;
         } else {
            GameScreen.pendingRestart = true;
            pendingAction = false;
         }

         if (GameState.hasNextStage() && !retry) {
            GameState.continueGame();
            return;
         }

         GameScreen.setFade(false);
         GameScreen.resumeFade();
      }
   }

   /**
    * Switches to state[5] mode 3 and runs item 0 of the new step, which may queue and show its
    * message. Game progress is reset except for step 8, and steps 1, 3, 4 and 5 each prepare the
    * game in their own way.
    */
   public static void openSubMenu(int id) {
      state[5] = 3;
      subMenuId = id;
      selectItem(0);
      if (subMenuId != 8) {
         GameState.resetProgress();
      }

      GameScreen.clearEffects();
      if (subMenuId == 1) {
         GameScreen.initStars();
         return;
      }

      if (subMenuId == 3) {
         GameState.loadProgress();
         return;
      }

      if (subMenuId == 4) {
         GameState.startGame();
         return;
      }

      if (subMenuId == 5) {
         GameState.setMode(5);
         GameState.startGame();
      }
   }

   /**
    * Steps 4 and 5 continue with steps 6 and 7, and other steps do nothing.
    */
   public static void returnFromSubMenu() {
      if (subMenuId == 4) {
         openSubMenu(6);
         return;
      }

      if (subMenuId == 5) {
         openSubMenu(7);
      }
   }

   /**
    * Queues the message for the item of the current sub-menu step and shows it through
    * playPending. Items with opensPage false leave the message page closed. Some items open the
    * next step instead, which runs its own item 0 first.
    */
   public static void selectItem(int id) {
      boolean opensPage = true;
      selectedItem = id;
      // Cleared first, so an item that queues nothing leaves playPending with nothing to show.
      state[9] = -1;
      switch(subMenuId) {
      case 1:
         switch(selectedItem) {
         case 0:
            setMessage(194, 0);
            opensPage = false;
            break;
         case 1:
            setMessage(194, 1);
            break;
         case 2:
            setMessage(194, 2);
            break;
         case 3:
            setMessage(194, 3);
            break;
         case 4:
            setMessage(194, 4);
            break;
         case 5:
            openSubMenu(2);
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(selectedItem) {
         case 0:
            setMessage(199, 0);
            break;
         case 1:
            setMessage(199, 1);
            break;
         case 2:
            setMessage(199, 2);
            break;
         case 3:
            setMessage(199, 3);
            break;
         case 4:
            setMessage(199, 4);
            break;
         case 5:
            openSubMenu(3);
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(selectedItem) {
         case 0:
            setMessage(204, 0);
            break;
         case 1:
            setMessage(204, 1);
            break;
         case 2:
            opensPage = false;
            break;
         case 3:
            openSubMenu(4);
            break;
         default:
            break;
         }
         break;
      case 4:
         switch(selectedItem) {
         case 0:
            setMessage(206, 0);
            break;
         case 1:
            setMessage(206, 1);
            break;
         case 2:
            setMessage(206, 2);
            break;
         case 3:
            opensPage = false;
            break;
         case 4:
            openSubMenu(5);
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(selectedItem) {
         case 0:
            setMessage(210, 0);
            break;
         case 1:
            setMessage(210, 1);
            break;
         case 2:
            setMessage(210, 2);
            break;
         case 3:
            setMessage(210, 3);
            break;
         case 4:
            opensPage = false;
            break;
         case 5:
            openSubMenu(8);
            break;
         default:
            break;
         }
         break;
      case 6:
         switch(selectedItem) {
         case 0:
            setMessage(209, 0);
            break;
         case 1:
            openSubMenu(4);
            selectedItem = 3;
            opensPage = false;
            state[9] = -1;
            pendingAction = false;
            break;
         default:
            break;
         }
         break;
      case 7:
         switch(selectedItem) {
         case 0:
            setMessage(219, 0);
            break;
         case 1:
            openSubMenu(5);
            selectedItem = 4;
            opensPage = false;
            state[9] = -1;
            pendingAction = false;
            break;
         default:
            break;
         }
         break;
      case 8:
         switch(selectedItem) {
         case 0:
            // The message index depends on counter 8: 5 gives 0, 1 gives 2, and anything else
            // gives 1.
            if (GameState.getCounter(8) == 5) {
               setMessage(214, 0);
               break;
            }

            if (GameState.getCounter(8) == 1) {
               setMessage(214, 2);
               break;
            }

            setMessage(214, 1);
            break;
         case 1:
            setMessage(214, 3);
            break;
         case 2:
            setMessage(214, 4);
            break;
         case 3:
            // Returns to the menu, which reads pendingCommand 4 and opens page 2.
            pendingCommand = 4;
            GameFlow.goTo(3);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      if (opensPage) {
         playPending();
      }
   }

   // Reads three 7-bit groups, most significant first.
   public static int readPacked(byte[] buf, int off, int length) {
      // Example: bytes 1, 38, 22 give 1 * 16384 + 38 * 128 + 22 = 21270.
      int value = 0;

      for(int i = 0; i < 3; ++i) {
         value |= buf[off + i] << 7 * (3 - i - 1);
      }

      return value;
   }

   /**
    * Writes value as three 7-bit groups, most significant first. Values of 0x200000 or more, or
    * negative values, leave the three bytes untouched. Example: 21270 gives 1, 38, 22.
    */
   public static void writePacked(byte[] buf, int off, int length, int value) {
      if (value < 0x200000) {
         for(int i = 0; i < 3; ++i) {
            buf[off + i] = (byte)(value >> 7 * (3 - i - 1) & 127);
         }
      }
   }

   /**
    * Reads the layout saveRecord writes and returns true on failure: no record or any exception.
    * Fields read before an exception keep their new values. On failure state[18] and state[23] are
    * set to 1. Sound is then switched from state[18] either way.
    */
   private static boolean loadRecord() {
      boolean failed = false;

      try {
         byte[] bs;
         if ((bs = HorizonTile.readRaw(1)) != null) {
            for(int i = 0; i < 8; ++i) {
               // The name ends at the first zero byte or after eight characters, and its length
               // grows with each character read.
               nameInput.setCharAt(i, (char)bs[i]);
               if (nameInput.charAt(i) == 0) {
                  break;
               }

               nameInput.setLength(i + 1);
            }

            for(int i = 0; i < 8; ++i) {
               for(int j = 0; j < 3; ++j) {
                  int pos = i * 3 + j;
                  nameSlots[pos] = (char)bs[pos + 8];
               }
            }

            for(int i = 0; i < 8; ++i) {
               scoreSlots[i] = readPacked(bs, i * 3 + 32, 3);
            }

            for(int i = 0; i < 8; ++i) {
               for(int j = 0; j < 3; ++j) {
                  int pos = i * 3 + j;
                  altNameSlots[pos] = (char)bs[pos + 56];
               }
            }

            for(int i = 0; i < 8; ++i) {
               altScoreSlots[i] = readPacked(bs, i * 3 + 80, 3);
            }

            int flag = 0;
            int flagPos = 104;

            while(flag < 20) {
               levelFlags[flag] = bs[flagPos];
               ++flag;
               ++flagPos;
            }

            int index = 0;
            int statePos = 124;

            while(index < 256) {
               // State ints are big-endian, four bytes each from byte 124, so 256 of them end at
               // byte 1148.
               state[index] = (bs[statePos] & 255) << 24 | (bs[statePos + 1] & 255) << 16 | (bs[statePos + 2] & 255) << 8 | bs[statePos + 3] & 255;
               ++index;
               statePos += 4;
            }
         } else {
            failed = true;
         }
      } catch (Exception e) {
         failed = true;
      }

      if (failed) {
         state[18] = 1;
         state[23] = 1;
      }

      GameFlow.setSoundOn(state[18] == 1);
      return failed;
   }

   /**
    * Writes the layout loadRecord reads. It always returns false.
    */
   public static boolean saveRecord() {
      // 8 name bytes, 2 × 24 initials, 2 × 24 packed scores, 20 star bytes and 1024 state bytes
      // add up to 1148.
      byte[] bs = new byte[1148];
      int nameLength = nameInput.length();

      for(int i = 0; i < 8; ++i) {
         // Unused name bytes are zero, which is where loadRecord stops reading.
         if (i < nameLength) {
            bs[i] = (byte)nameInput.charAt(i);
         } else {
            bs[i] = 0;
         }
      }

      int flag = 0;
      int flagPos = 104;

      while(flag < 20) {
         bs[flagPos] = levelFlags[flag];
         ++flag;
         ++flagPos;
      }

      for(int i = 0; i < 8; ++i) {
         for(int j = 0; j < 3; ++j) {
            int pos = i * 3 + j;
            bs[pos + 8] = (byte)nameSlots[pos];
         }
      }

      for(int i = 0; i < 8; ++i) {
         writePacked(bs, i * 3 + 32, 3, scoreSlots[i]);
      }

      for(int i = 0; i < 8; ++i) {
         for(int j = 0; j < 3; ++j) {
            int pos = i * 3 + j;
            bs[pos + 56] = (byte)altNameSlots[pos];
         }
      }

      for(int i = 0; i < 8; ++i) {
         writePacked(bs, i * 3 + 80, 3, altScoreSlots[i]);
      }

      int index = 0;
      int statePos = 124;

      while(index < 256) {
         int value = state[index];
         bs[statePos] = (byte)(value >> 24);
         bs[statePos + 1] = (byte)(value >> 16);
         bs[statePos + 2] = (byte)(value >> 8);
         bs[statePos + 3] = (byte)value;
         ++index;
         statePos += 4;
      }

      HorizonTile.writeRaw(1, bs);
      return false;
   }

   /**
    * Draws the title once with font 0 and then records font 0's line height. A nonzero height
    * makes later calls do nothing and lets drawHeader show the image.
    */
   private static void renderHeader() {
      if (headerHeight == 0) {
         (canvas = headerCanvas).setClip(0, 0, 176, 20);
         canvas.setColor(0);
         canvas.fillRect(0, 0, 176, 20);
         TextBuilder title;
         int length = (title = loadText(headerText, 4, 0)).length();
         drawTextAt(88, 0, 0, title, length, 0, 17);
         headerHeight = (resourceData[fontTable + 1] & 255) + resourceData[fontTable + 4];
      }
   }

   /**
    * Fills the screen black, centers the header with a progress bar below it, and fills the bar in
    * proportion. Example: progress 3 of total 4 fills 3 * 88 / 4 = 66 pixels. Progress above total
    * is clamped.
    */
   public static void drawHeader(Canvas g, int progress, int total) {
      int top = (220 - (headerHeight + 8)) / 2;
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      if (headerHeight > 0) {
         headerSprite.draw(g, 0, top, 0, 0, 20);
      }

      g.drawRect(42, top + 2 + headerHeight, 91, 5);
      if (progress > 0) {
         if (progress > total) {
            progress = total;
         }

         int barWidth = progress * 88 / total;
         g.fillRect(44, top + 4 + headerHeight, barWidth, 2);
      }
   }

   /**
    * Shows a field of length underscores and marks input active. showPage clears that flag on menu
    * 1.
    */
   private static void startTextInput(int length) {
      TextBuilder text;
      (text = new TextBuilder(length, 1)).setLength(length);

      for(int i = 0; i < length; ++i) {
         text.setCharAt(i, '_');
      }

      TextInput.show(text);
      TextInput.active = true;
   }

   /**
    * Level 0 is always open. Any other level needs the one before it completed.
    */
   private static boolean isLevelOpen(int world, int level) {
      if (level != 0 && !isCompleted(world, level - 1)) {
         return false;
      }
      return true;
   }

   /**
    * World 0 is always open. Any other world needs the one before it finished in state[25].
    */
   private static boolean isWorldOpen(int world) {
      if (world != 0 && !isWorldFinished(world - 1)) {
         return false;
      }
      return true;
   }

   /**
    * Draws a nine-part panel for one level with three star marks and its label. Levels past the
    * world's count draw nothing. The look is open or locked, highlighted or not, giving four
    * variants. Pieces come from fixed panelSprite frames: 6 top, 0 bottom, 4 left, 5 right, 3
    * fill, four corners and 9 or 10 for stars.
    */
   private static void drawLevelCard(int x, int y, int width, int height, int level) {
      if (level >= levelCounts[state[6]]) {
         return;
      }

      int frame;
      if (isLevelOpen(state[6], level)) {
         if (highlightMode) {
            frame = 0;
         } else {
            frame = 1;
         }
      } else if (highlightMode) {
         frame = 2;
      } else {
         frame = 3;
      }

      int topWidth = panelSprite.frameWidth(6);
      int topHeight = panelSprite.frameHeight(6);
      int leftWidth = panelSprite.frameWidth(4);
      int fillWidth = panelSprite.frameWidth(3);
      int fillHeight = panelSprite.frameHeight(3);
      int rightWidth = panelSprite.frameWidth(5);
      int bottomHeight = panelSprite.frameHeight(0);
      int innerWidth = width - leftWidth - rightWidth;
      int innerHeight = height - topHeight - bottomHeight;
      int columns = innerWidth / topWidth + 1;
      int rows = innerHeight / fillHeight + 1;
      // Clipping to each band before the repeated pieces keeps the last copy from spilling past
      // the edges. The corners are drawn unclipped afterwards.
      canvas.setClip(x, y, width - rightWidth, height);
      int px = x + leftWidth;

      for(int c = 0; c < columns; ++c) {
         panelSprite.draw(canvas, px, y, 6, frame, 20);
         panelSprite.draw(canvas, px, y + height - bottomHeight, 0, frame, 20);
         px += fillWidth;
      }

      canvas.setClip(x, y, width, height - bottomHeight);
      int py = y + topHeight;

      for(int r = 0; r < rows; ++r) {
         panelSprite.draw(canvas, x, py, 4, frame, 20);
         panelSprite.draw(canvas, x + width - rightWidth, py, 5, frame, 20);
         py += fillHeight;
      }

      canvas.setClip(x, y, width - rightWidth, height - bottomHeight);
      int fillX = x + leftWidth;

      for(int c = 0; c < columns; ++c) {
         int fillY = y + topHeight;

         for(int r = 0; r < rows; ++r) {
            panelSprite.draw(canvas, fillX, fillY, 3, frame, 20);
            fillY += fillHeight;
         }

         fillX += fillWidth;
      }

      canvas.setClip(0, 0, 176, 220);
      panelSprite.draw(canvas, x, y, 7, frame, 20);
      panelSprite.draw(canvas, x + width - rightWidth, y, 8, frame, 20);
      panelSprite.draw(canvas, x, y + height - bottomHeight, 1, frame, 20);
      panelSprite.draw(canvas, x + width - rightWidth, y + height - bottomHeight, 2, frame, 20);

      for(int star = 0; star < 3; ++star) {
         int world = state[6];
         int starFrame;
         // Earned stars use frame 10 and missing stars frame 9, nine pixels apart from x + 96.
         if (testBit(levelFlags[world * 5 + level], star)) {
            starFrame = 10;
         } else {
            starFrame = 9;
         }

         panelSprite.draw(canvas, x + 96 + star * 9, y + 5, starFrame, frame, 20);
      }

      selectSprite(1, 0);
      // The label is centered vertically with font 1's line height.
      int textY = (height - fontLineHeight()) / 2;
      TextBuilder label;
      if (isLevelOpen(state[6], level)) {
         label = loadText(headerText, 69, level);
      } else {
         label = loadText(headerText, 74, 0);
      }

      drawTextAt(x + 9, y + textY, 1, label, label.length(), 0, 20);
   }

   /**
    * counters[120] tells the page whether the level has stars. counters[105] is 3 plus the star
    * count, so 2 stars give 5, and it is left unchanged when there are none.
    */
   private static void updateStarCounters(int level) {
      if (countStars(state[6], level) == 0) {
         counters[120] = 0;
         return;
      }

      counters[120] = 1;
      counters[105] = 3 + countStars(state[6], level);
   }

   /**
    * Each font's first table byte is the sprite index. Frame 0 is set as the frame to draw with.
    */
   private static void selectSprite(int font, int frame) {
      sprites[resourceData[fontTable + font * 6] & 255].frame(frame, false);
   }

   /**
    * Reads the font table offset itself, since showPage may not have set it yet.
    */
   public static Object[] loadFrames() {
      fontTable = resourceData[8] & 255 | (resourceData[9] & 255) << 8;
      Object[] frames;
      (frames = new Object[5])[0] = sprites[resourceData[fontTable] & 255].frame(3, true);
      frames[1] = sprites[resourceData[fontTable + 6] & 255].frame(4, true);
      frames[2] = sprites[resourceData[fontTable + 6] & 255].frame(2, true);
      frames[3] = sprites[resourceData[fontTable + 6] & 255].frame(3, true);
      frames[4] = sprites[resourceData[fontTable] & 255].frame(2, true);
      return frames;
   }

   /**
    * Any exception while drawing is ignored, so a missing font or canvas only skips the label.
    */
   public static void showLabel(int id, String text) {
      textBox.setLength(0);
      textBox.setText(text);

      try {
         Sprite font;
         if ((font = getSprite(1)) != null) {
            font.drawRange(textBox, 0, textBox.length(), canvas, 0, 0, 0, 20);
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Font n's sprite is named by byte 0 of its six-byte entry in the font table.
    */
   private static Sprite getSprite(int font) {
      return sprites[resourceData[fontTable + font * 6] & 255];
   }

   /**
    * Modes 0, 1 and 2 map to slots 2, 3 and 4, and any other mode gives -1.
    */
   public static int mapDifficulty(int mode) {
      switch(mode) {
      case 0:
         return 2;
      case 1:
         return 3;
      case 2:
         return 4;
      default:
         return -1;
      }
   }

   /**
    * A mode with no slot is never locked.
    */
   private static boolean isLocked(int mode) {
      int slot = mapDifficulty(mode);
      boolean z = false;
      if (slot != -1) {
         z = !HorizonTile.isUnlocked(slot);
      }

      return z;
   }

   private static void selectNextMode() {
      if (isLocked(state[5])) {
         showPage(4);
         return;
      }

      GameState.restartLevel = false;
      GameFlow.goTo(5);
   }

   /**
    * While state[16] is 0 a text page with text 41 comes first, with page 9 on the left key and
    * page 2 on the right key. Otherwise the level page 5 opens directly.
    */
   private static void showLevels() {
      if (state[16] == 0) {
         showTextPage(41, 0, 9, 2);
         return;
      }

      showPage(5);
   }

   /**
    * With state[16] set to 1 the world list on page 10 opens. Otherwise showLevels decides.
    */
   private static void showFirstLevels() {
      if (state[16] == 1) {
         showPage(10);
         return;
      }

      showLevels();
   }

   /**
    * Shows page 7 with the given text. showPage clears the actions, so they are set after it, and
    * a soft key whose action is -1 gets no label.
    */
   private static void showTextPage(int textId, int level, int left, int right) {
      state[2] = 42;
      state[3] = textId;
      state[17] = level;
      showPage(7);
      leftAction = left;
      rightAction = right;
      // Labels are kept only for the keys that have an action, and a key with -1 loses its label.
      if (right == -1 || leftAction == -1) {
         byte leftKey = softKeyActions[0];
         byte rightKey = softKeyActions[1];
         if (leftAction == -1) {
            leftKey = 0;
         }

         if (rightAction == -1) {
            rightKey = 0;
         }

         setSoftKeys(leftKey, rightKey);
      }
   }

   /**
    * Bits 0 to 31 only, as used for star bytes and the masks in state.
    */
   private static boolean testBit(int bits, int bit) {
      if ((bits & 1 << bit) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Each world has one bit in state[26] for "finished page shown" and one in state[25] for
    * "finished".
    */
   private static void markWorldPageSeen(int bit) {
      state[26] = state[26] | 1 << bit;
   }

   private static boolean isWorldFinished(int bit) {
      return testBit(state[25], bit);
   }

   private static boolean isWorldPageSeen(int bit) {
      return testBit(state[26], bit);
   }

   /**
    * Bit world * 5 + level of state[8]. Example: world 2, level 1 is bit 11.
    */
   public static boolean isCompleted(int world, int level) {
      return testBit(state[8], world * 5 + level);
   }

   /**
    * On a world's last level, on its miniboss stage with no counter 29 found, only the world's bit
    * in state[25] is set and no star is stored. Otherwise the star bit is set in levelFlags, and the
    * level counts as completed once it has any star.
    */
   public static void markCompleted(int world, int level, int star) {
      if (isLastLevel(world, level) && GameState.bossStage && GameState.findCounter(29) == -1) {
         state[25] = state[25] | 1 << world;
         return;
      }

      int slot = world * 5 + level;
      // Example: world 1, level 2, star 1 sets bit 1 of slot 7.
      levelFlags[slot] = (byte)(levelFlags[slot] | 1 << star);
      if (countStars(world, level) > 0) {
         state[8] = state[8] | 1 << world * 5 + level;
      }
   }

   /**
    * Counts the set bits of the slot's star byte.
    */
   public static int countStars(int world, int level) {
      int count = 0;
      int slot = world * 5 + level;

      for(int bit = 0; bit < 32; ++bit) {
         if (testBit(levelFlags[slot], bit)) {
            ++count;
         }
      }

      return count;
   }

   private static void clearFlags() {
      for(int i = 0; i < 20; ++i) {
         levelFlags[i] = 0;
      }
   }

   /**
    * Clears the finished and seen world bits and puts the selection back on world 0.
    */
   private static void resetSelection() {
      state[25] = 0;
      state[26] = 0;
      state[6] = 0;
   }

   /**
    * Both tables get the same default names and scores.
    */
   private static void resetScoreTables() {
      for(int i = 0; i < 8; ++i) {
         for(int j = 0; j < 3; ++j) {
            int pos = i * 3 + j;
            nameSlots[pos] = defaultNames[pos];
            altNameSlots[pos] = defaultNames[pos];
         }

         scoreSlots[i] = defaultScores[i];
         altScoreSlots[i] = defaultScores[i];
      }
   }

   /**
    * Queues a message page: text id in state[9], index in state[10], and 9 in state[11]. It marks
    * the HUD for a full redraw. playPending shows it while state[9] is 0 or more.
    */
   private static void setMessage(int textId, int index) {
      state[9] = textId;
      state[10] = index;
      state[11] = 9;
      GameScreen.hudFullRedraw = true;
      GameScreen.hudDirty = true;
   }

   /**
    * True when the stage's 1-based position, three stages a level, equals the world's entry.
    * Example: world 1 (9) matches level 2, stage 2.
    */
   public static boolean isMinibossStage(int world, int level, int stage) {
      if (level * 3 + stage + 1 == minibossStages[world]) {
         return true;
      }
      return false;
   }

   /**
    * Example: world 2 has 4 levels, so level 3 is its last.
    */
   private static boolean isLastLevel(int world, int level) {
      if (level == levelCounts[world] - 1) {
         return true;
      }
      return false;
   }

   /**
    * Chooses the current level's text and queues it in state[9..11]. Type 0 uses index 0, type 1
    * index 2i + 1 and type 2 index 2i + 2, so index 2 gives 5 or 6. Type 2 on a miniboss stage uses
    * text 319, and any other type uses 318. For a level with no text, types 0, 1 and 2 off a
    * miniboss stage leave the queue unchanged.
    */
   public static void queueLevelText(int type, int index) {
      int world = state[6];
      int level = state[7];
      int textId = -1;
      // Each level has its own base text id, seven apart. Example: world 1, level 2, type 1 with
      // index 2 queues 248 with index 5.
      switch(world) {
      case 0:
         switch(level) {
         case 0:
            textId = 220;
            break;
         case 1:
            textId = 227;
            break;
         default:
            break;
         }
         break;
      case 1:
         switch(level) {
         case 0:
            textId = 234;
            break;
         case 1:
            textId = 241;
            break;
         case 2:
            textId = 248;
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(level) {
         case 0:
            textId = 255;
            break;
         case 1:
            textId = 262;
            break;
         case 2:
            textId = 269;
            break;
         case 3:
            textId = 276;
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(level) {
         case 0:
            textId = 283;
            break;
         case 1:
            textId = 290;
            break;
         case 2:
            textId = 297;
            break;
         case 3:
            textId = 304;
            break;
         case 4:
            textId = 311;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      int textIndex;
      if (type == 0) {
         textIndex = 0;
      } else if (type == 1) {
         textIndex = (index << 1) + 1;
      } else if (type == 2) {
         if (GameState.bossStage) {
            textId = 319;
            textIndex = 0;
         } else {
            textIndex = (index << 1) + 2;
         }
      } else {
         textId = 318;
         textIndex = 0;
      }

      if (textId != -1) {
         state[9] = textId;
         state[10] = textIndex;
         state[11] = 9;
      }
   }

   /**
    * Only a queued message (state[9] at 0 or more) opens page 1. Both soft key actions then lead
    * back to page 0.
    */
   public static void playPending() {
      if (state[9] >= 0) {
         showPage(1);
         pendingAction = true;
         rightAction = 0;
         leftAction = 0;
      }
   }

   /**
    * Chooses what the menu shows when the game returns to it. A completed level shows the unlock
    * text unless everything is unlocked. A star total below the level's stars shows the medal
    * page. Otherwise the world-finished page or the level list follows. The difficulty slot is
    * selected before going to screen 3.
    */
   public static void leaveLevel() {
      int world = state[6];
      int level = state[7];
      if (!GameState.unlockedAll && isCompleted(world, level)) {
         pendingCommand = 1;
      } else if (GameState.totalStars < countStars(world, level)) {
         pendingCommand = 5;
      } else {
         pendingCommand = 6;
      }

      int slot;
      if ((slot = mapDifficulty(state[5])) != -1) {
         HorizonTile.selectSlot(slot);
      }

      GameFlow.goTo(3);
   }

   /**
    * Each world has its own unlock text, with page 8 on the left key and the level list on page 11
    * on the right key. A world outside 0 to 3 goes straight to page 8.
    */
   private static void showUnlock() {
      int world = state[6];
      int level = state[7];
      int textId = -1;
      switch(world) {
      case 0:
         textId = 136;
         break;
      case 1:
         textId = 140;
         break;
      case 2:
         textId = 146;
         break;
      case 3:
         textId = 154;
         break;
      default:
         break;
      }

      if (textId != -1) {
         showTextPage(textId, level, 8, 11);
         return;
      }

      showPage(8);
   }
}
