import javax.microedition.lcdui.Image;

/**
 * Every member is static and the class declares no fields of its own, so everything it reads or
 * changes lives in GameState, Layout, ScreenMetrics, Camera and the other helper classes, and the
 * screens talk to each other only through those shared fields.
 */
public final class GameScreen {
    // Advances values[0] by step towards values[1]; returns true once it has reached it.
    private static boolean stepClamped(int[] values, int step) {
        // A step of zero or less snaps the shown value straight to its target.
        // drawAchievementScreen relies on this twice: to finish every row at once by passing 0,
        // and for any target under 20, whose target / 20 step is already 0. If values[0] starts
        // above the target, the first positive step also clamps it down to the target.
        if (step <= 0) {
            values[0] = values[1];
            return true;
        }
        // With a target of 1000 and a step of 50 (a twentieth), values[0] runs 50, 100 and so on
        // and reaches 1000 on the twentieth call, which returns true. A value that would
        // overshoot, such as 990 + 50, is cut back to exactly the target.
        values[0] += step;
        if (values[0] >= values[1]) {
            values[0] = values[1];
            return true;
        }
        return false;
    }

    /**
     * Runs one frame of the part list for category GameState.category on the car raceSetup[0]. It
     * draws the shared header and icon strip through drawStatsScreen, repaints the list only when
     * it is dirty or the game resumed, and shows each stat as the cursor's preview compared with
     * what is equipped. Then it either drives the buy dialog (while confirming) or handles list
     * input. itemStates[category][row][car] is read as 0, 1 or 2: rows in state 1 show a price and
     * can be bought, a purchase sets 2, and rows in state 0 cannot be equipped.
     */
    private static void drawUpgradeMenu() {
        // selectedCar indexes equipped and the last level of itemStates, so the list always
        // describes the parts of the car chosen in raceSetup[0].
        byte selectedCar = GameState.raceSetup[0];
        // rowY walks down the list by Layout.rowH per row, starting at listTop, and is shared by
        // all three drawing branches.
        int rowY = Layout.listTop;
        // rowCount drives the text list and the per-row icon loop; categories 0 and 1 draw colour
        // swatches whose counts come from their colour arrays instead.
        byte rowCount = GameState.categoryCounts[GameState.category];
        // drawStatsScreen gets the category as the highlighted strip item. In state 30, when the
        // list is dirty or resumed, it opens a screen with Display.beginScreen. The
        // Display.endScreen after the list closes that screen, so both places must keep the same
        // condition.
        drawStatsScreen(GameState.category);
        // The list is only repainted when its dirty flag is set or after a resume; on other frames
        // it is left as it is and only the cursor, icons, softkeys and stats are drawn.
        if (GameState.dirty[GameState.menuLevel] || GameState.resumed) {
            // After a resume the cursor goes back to the row equipped for this category, so the
            // list never opens on a stale row.
            if (GameState.resumed) {
                GameState.menuIndex[GameState.menuLevel] = GameState.equipped[selectedCar][GameState.category];
            }
            // The panel is refilled before the rows so the previous highlight and text are
            // covered.
            GameState.drawFrame(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            // Category 0 shows one swatch per colour in itemColors[selectedCar]. The cursor row
            // first gets a larger rectangle in colour 1067096 behind its swatch.
            if (GameState.category == 0) {
                int tintX = Layout.listLeft;
                for (int i = 0; i < GameState.itemColors[selectedCar].length; i++) {
                    if (i == GameState.menuIndex[GameState.menuLevel]) {
                        GameState.graphics.setColor(1067096);
                        // The highlight extends selectInset on every side of the cell: with
                        // selectInset 2 and a 10 by 8 cell it is 14 by 12 and starts 2 pixels up
                        // and left of the swatch.
                        GameState.graphics.fillRect(tintX - Layout.selectInset, rowY - Layout.selectInset, Layout.cellW + (Layout.selectInset << 1), Layout.cellH + (Layout.selectInset << 1));
                    }
                    GameState.graphics.setColor(GameState.itemColors[selectedCar][i]);
                    GameState.graphics.fillRect(tintX, rowY, Layout.cellW, Layout.cellH);
                    rowY += Layout.rowH;
                }
            } else if (GameState.category == 1) {
                // Category 1 shows the shared Palette.colors list, the same for every car, with
                // the same highlight rule as category 0.
                int tintX = Layout.listLeft;
                for (int i = 0; i < Palette.colors.length; i++) {
                    if (i == GameState.menuIndex[GameState.menuLevel]) {
                        GameState.graphics.setColor(1067096);
                        GameState.graphics.fillRect(tintX - Layout.selectInset, rowY - Layout.selectInset, Layout.cellW + (Layout.selectInset << 1), Layout.cellH + (Layout.selectInset << 1));
                    }
                    GameState.graphics.setColor(Palette.colors[i]);
                    GameState.graphics.fillRect(tintX, rowY, Layout.cellW, Layout.cellH);
                    rowY += Layout.rowH;
                }
            } else {
                // Other categories list text rows: row 0 always uses string 298 and rows from 1
                // use categoryNameIds of the category.
                for (int i = 0; i < rowCount; i++) {
                    GameState.fonts[0].setPalette(1);
                    String name;
                    if (i == 0) {
                        name = Strings.getString(298);
                    } else {
                        if (GameState.category != 1) {
                            name = Strings.getString(GameState.categoryNameIds[GameState.category][i]);
                        } else {
                            name = Strings.getString(GameState.categoryNameIds[GameState.category][i]) + " " + i;
                        }
                    }
                    // Each name is drawn at labelX on its row, so row i sits at listTop + i *
                    // rowH.
                    GameState.drawString(name, 0, Layout.labelX, rowY, 20);
                    // Only rows still in state 1 show a price. The price is
                    // itemPrices[category][row][0] times 1000, so a stored 12 becomes 12000 and
                    // formatMoney shows it as "12 000 $".
                    if (GameState.itemStates[GameState.category][i][GameState.raceSetup[0]] == 1) {
                        String priceText;
                        priceText = formatMoney(GameState.itemPrices[GameState.category][i][0] * 1000);
                        GameState.drawString(priceText, 0, Layout.priceX, rowY, 24);
                    }
                    rowY += Layout.rowH;
                }
            }
            // This closes the screen that drawStatsScreen opened for state 30. The dirty flag is
            // cleared right after, so the list is not repainted until input or a purchase sets the
            // flag again.
            Display.endScreen();
            GameState.dirty[GameState.menuLevel] = false;
        }
        // Everything from here on is drawn every frame on top of what Display.flush puts back.
        Display.flush();
        // The confirm label (string 1) only appears when the cursor row is not in state 0 and is
        // not the row already equipped. The back label (string 2) is hidden while the buy dialog
        // is open.
        showSoftkeys(GameState.confirming ? -1 : 2, GameState.itemStates[GameState.category][GameState.menuIndex[GameState.menuLevel]][GameState.raceSetup[0]] != 0 && GameState.menuIndex[GameState.menuLevel] != GameState.equipped[selectedCar][GameState.category] ? 1 : -1, 0);
        // rawStats holds the car's four base figures; statValue combines one of them with a
        // computed stat set.
        short[] rawStats = GameState.carStats[GameState.raceSetup[0]];
        // previewStats reflects the row under the cursor (via lastChoices) and currentStats the
        // equipped rows; the displayed figure is the cursor's, compared against what is equipped.
        Calculator.computeAll(GameState.previewStats, GameState.lastChoices);
        Calculator.computeAll(GameState.currentStats, GameState.equipped[GameState.raceSetup[0]]);
        int statY = Layout.rowsStartY;
        // Four stat rows: 0 is a speed, 1 a decimal value, 2 a value held in tenths and 3 a plain
        // integer, each followed by its unit text.
        for (int i = 0; i < 4; i++) {
            GameState.fonts[0].setPalette(1);
            // currentValue comes from the equipped parts and previewValue from lastChoices, and
            // drawGraphBar paints the gap between the two.
            int currentValue = Calculator.statValue(rawStats[i], i + 1, GameState.currentStats);
            int previewValue = Calculator.statValue(rawStats[i], i + 1, GameState.previewStats);
            drawGraphBar(currentValue, previewValue, i, Layout.graphX, statY + Layout.graphYOffset - 1);
            int valueX = Layout.valueX;
            if (i == 0) {
                String speedText;
                // Without metric units the speed is scaled by 1000 / 1609, so 161 becomes 100
                // (integer division drops the fraction). The label is 23 with metric units and 24
                // without.
                int label = GameState.metricUnits ? 23 : 24;
                int displayValue;
                if (!GameState.metricUnits) {
                    displayValue = (previewValue * 1000) / 1609;
                } else {
                    displayValue = previewValue;
                }
                speedText = new StringBuffer().append(displayValue).append(" ").append(Strings.getString(label)).toString();
                GameState.drawString(speedText, 0, valueX, statY, 20, false);
                // When the preview differs, only the number is drawn again on top of the full
                // string, in palette 3 when it rises and palette 4 when it falls, so only the
                // figure changes colour and the unit keeps palette 1.
                if (currentValue != previewValue) {
                    GameState.fonts[0].setPalette(currentValue < previewValue ? 3 : 4);
                    GameState.drawString(String.valueOf(displayValue), 0, valueX, statY, 20, false);
                }
            } else if (i == 2) {
                // Row 2 stores tenths, so 57 shows as "5.7"; its unit is string i + 24, that is
                // 26.
                String timeText = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
                GameState.drawString(new StringBuffer().append(timeText).append(" ").append(Strings.getString(i + 24)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != previewValue) {
                    // Row 2 swaps the palettes, so here a lower preview gets palette 3 and a
                    // higher one palette 4. drawGraphBar swaps its colours for this row in the
                    // same way.
                    GameState.fonts[0].setPalette(currentValue < previewValue ? 4 : 3);
                    GameState.drawString(timeText, 0, valueX, statY, 20, false);
                }
            } else if (i == 1) {
                // Row 1 goes through NumberFormatter.toDecimal and formatDecimal and always uses
                // unit text 28.
                String gripText = NumberFormatter.formatDecimal(NumberFormatter.toDecimal(previewValue)).toString();
                GameState.drawString(new StringBuffer().append(gripText).append(" ").append(Strings.getString(28)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != previewValue) {
                    GameState.fonts[0].setPalette(currentValue < previewValue ? 3 : 4);
                    GameState.drawString(gripText, 0, valueX, statY, 20, false);
                }
            } else {
                // Row 3 prints the plain integer with unit text i + 24, that is 27.
                GameState.drawString(new StringBuffer().append(previewValue).append(" ").append(Strings.getString(i + 24)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != previewValue) {
                    GameState.fonts[0].setPalette(currentValue < previewValue ? 3 : 4);
                    GameState.drawString(String.valueOf(previewValue), 0, valueX, statY, 20, false);
                }
            }
            statY += Layout.rowStep;
        }
        // While confirming, the list input below is not read; a dialog for the cursor row runs
        // instead.
        if (GameState.confirming) {
            String warning = "";
            int actionMode = 1;
            int targetItem = GameState.menuIndex[GameState.menuLevel];
            // The price follows the same rule as in the list: the itemPrices entry times 1000.
            int itemPrice = GameState.itemPrices[GameState.category][targetItem][0] * 1000;
            // For a row in state 1 the dialog shows text 14 in mode 1 when money is short, or text
            // 9 in mode 0 with the price drawn below it. A row in any other state keeps an empty
            // message in mode 1.
            if (GameState.itemStates[GameState.category][targetItem][GameState.raceSetup[0]] == 1) {
                if (GameState.money < itemPrice) {
                    warning = Strings.getString(14);
                } else {
                    warning = Strings.getString(9);
                    actionMode = 0;
                }
            }
            // showDialog is called on every frame while confirming, and its result is only acted
            // on when it is 1.
            int choice = Display.showDialog(warning, actionMode, Layout.buttonX, Layout.buttonY + 4, Layout.buttonWidth);
            if (actionMode == 0) {
                GameState.fonts[0].setPalette(2);
                GameState.drawString(formatMoney(itemPrice), 0, Layout.moneyX, Layout.moneyY + 2, 17, false);
            }
            // Choosing 1 buys and equips the part. The item state becomes 2, the cursor row is
            // equipped for this car, money is debited and moneySpent raised by the same amount,
            // progress is saved, and the list is marked for a full redraw with sound 24 when sound
            // is on.
            if (choice == 1) {
                // If any step throws, the method returns and the fields set before that step keep
                // their new values.
                try {
                    GameState.itemStates[GameState.category][targetItem][GameState.raceSetup[0]] = 2;
                    GameState.equipped[selectedCar][GameState.category] = (byte) GameState.menuIndex[GameState.menuLevel];
                    GameState.money -= itemPrice;
                    GameState.moneySpent += itemPrice;
                    Calculator.saveProgress();
                    GameState.dirty[GameState.menuLevel] = true;
                    GameState.needsRedraw = true;
                    if (GameState.soundOn) {
                        Strings.play(24, 0, 1);
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
        } else {
            // Outside the dialog, each row may get the blinking cursor sprite and a state icon.
            for (int i = 0; i < rowCount; i++) {
                // rowPos is the sprite y for row i: listTop + i * rowH + listOffsetY.
                int rowPos = Layout.listTop + i * Layout.rowH + Layout.listOffsetY;
                if (GameState.menuIndex[GameState.menuLevel] == i) {
                    // frameCount % 10 < 5 keeps the cursor in place for five frames and 2 pixels
                    // further left for the next five, which makes it nudge.
                    int blink = GameState.frameCount % 10 < 5 ? 0 : -2;
                    GameState.sprites[44].paintFrame(GameState.graphics, 7, Layout.cursorX + blink, rowPos, 0);
                }
                // State icons only appear from row 1 in categories above 1. Frame 18 marks state 0
                // on every frame, and frame 22 marks state 1 on alternating groups of five frames,
                // so it blinks.
                if (i > 0 && GameState.category > 1) {
                    if (GameState.itemStates[GameState.category][i][GameState.raceSetup[0]] == 0) {
                        GameState.sprites[30].paintFrame(GameState.graphics, 18, Layout.iconX, rowPos + Layout.iconOffsetY, 0);
                    } else if (GameState.itemStates[GameState.category][i][GameState.raceSetup[0]] == 1 && GameState.frameCount % 10 < 5) {
                        GameState.sprites[30].paintFrame(GameState.graphics, 22, Layout.iconX, rowPos, 0);
                    }
                }
            }
            // These flags go to handleSelection and follow the softkey rule: equipping needs a row
            // that is not in state 0 and not already equipped, and buying needs state 1.
            boolean canEquipSelected = GameState.itemStates[GameState.category][GameState.menuIndex[GameState.menuLevel]][GameState.raceSetup[0]] != 0 && GameState.menuIndex[GameState.menuLevel] != GameState.equipped[selectedCar][GameState.category];
            boolean canBuySelected = GameState.itemStates[GameState.category][GameState.menuIndex[GameState.menuLevel]][GameState.raceSetup[0]] == 1;
            // The list length is the colour count for category 0 and categoryCounts otherwise;
            // keys 11 and 12 move the cursor.
            if (Display.handleSelection(GameState.menuLevel, GameState.category == 0 ? GameState.itemColors[selectedCar].length : GameState.categoryCounts[GameState.category], 11, 12, true, canEquipSelected, canBuySelected)) {
                // Outside category 0, a row above 0 in state 1 opens the buy dialog from the next
                // frame on, with dialogStep set to 1.
                if (GameState.category != 0 && GameState.menuIndex[GameState.menuLevel] > 0 && GameState.itemStates[GameState.category][GameState.menuIndex[GameState.menuLevel]][GameState.raceSetup[0]] == 1) {
                    GameState.confirming = true;
                    GameState.dialogStep = 1;
                } else if (GameState.itemStates[GameState.category][GameState.menuIndex[GameState.menuLevel]][GameState.raceSetup[0]] != 0) {
                    // Any other row not in state 0 is equipped at once; sound 24 plays, menu 0
                    // opens and progress is saved afterwards.
                    GameState.equipped[selectedCar][GameState.category] = (byte) GameState.menuIndex[GameState.menuLevel];
                    if (GameState.soundOn) {
                        Strings.play(24, 0, 1);
                    }
                    Display.openMenu(0);
                    Calculator.saveProgress();
                }
            }
            // These keys copy the cursor row into lastChoices, which feeds previewStats, so the stat
            // preview follows the cursor instead of the equipped item.
            if (GameState.keys[11] == 1 || GameState.keys[3] == 1 || GameState.keys[12] == 1 || GameState.keys[9] == 1) {
                GameState.lastChoices[GameState.category] = (byte) GameState.menuIndex[GameState.menuLevel];
            }
            // Back key: move the cursor to the currently equipped row.
            if (GameState.keys[19] == 1) {
                GameState.menuIndex[GameState.menuLevel] = GameState.equipped[selectedCar][GameState.category];
                if (GameState.soundOn) {
                    Strings.play(15, 0, 1);
                }
                Display.goBack();
            }
        }
    }

//==================================================================
static void updateState()
//==================================================================
{
  // updateState runs once per frame. It computes frameDelta, may divert a race state to the pause
  // menu, runs the branch for GameState.state, and finally counts frames and starts any pending
  // idle music. i is a loop counter shared by several branches.
  int i;

  // Calculate world tick time
  if(GameState.firstFrame)
  {
    // frameDelta is the frame time in 1/4096 second: a frameMillis of 50 gives 50 * 4096 / 1000 =
    // 204. The first frame uses a fixed 273, about 67 ms, instead of a measured value, so timers
    // start from a plausible step.
    GameState.frameDelta = 273;
  }
  else
  {
    GameState.frameDelta = (GameState.frameMillis << 12 ) / 1000;
  }

  // Race states 49, 50, 52, 53 and 59 switch to the in-game menu, state 45, on the first frame or
  // when key 18 reads 1, unless the race is already finished.
  if((GameState.state == 49 || GameState.state == 59 || GameState.state == 50 || GameState.state == 53 || GameState.state == 52) && ! GameState.raceFinished &&
      (GameState.firstFrame || GameState.keys[18] == 1) )
  {
    // Channel 0 is stopped first so the isPlaying test below can pass and sound 16 can start.
    if(Strings.isPlaying(0))
      Strings.stop(0);
    if(GameState.backEnabled)
    {
      // A failure while starting the sound is swallowed so the pause still happens.
      try
      {
        if(! Strings.isPlaying(0) && GameState.soundOn) Strings.play(16, 0, 1);
      } catch(Exception ignored){}

    }
    // pausedState is the state that state 44 returns to when the menu is left.
    GameState.pausedState = GameState.state;

    Calculator.setState(45);
    Calculator.resetInput();
  }
  switch (GameState.state)
  {
    // State 0 runs over four frames through subStep: clear the screen and set up sound if
    // currentSound[0] is below 16, clear the keys, wait until channel 0 is idle, then switch to
    // state -1.
    case 0:
      if(GameState.subStep == 0)
      {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        if(Strings.currentSound[0] < 16)
          Strings.initSound();
        GameState.subStep++;
      }
      else if(GameState.subStep == 1)
      {
        Calculator.clearKeys();
        GameState.subStep++;
      }
      else if(GameState.subStep == 2)
      {
        if(!Strings.isPlaying(0)) GameState.subStep++;
      }
      else
      {
        Calculator.setState(-1);
      }
      break;

    // State 1 clears the screen on every frame; the loading work only happens on the frame where
    // subStep is 1, which initialises Calculator, loads the splash sprite from pack "/3" and moves
    // to state 2.
    case 1:
      GameState.graphics.setColor(0);
      GameState.graphics.fillRect(0, 0, 176, 205);
      if(GameState.subStep == 1)
      {
        Calculator.initialize();
        Strings.openPack("/3");
        GameState.splashSprite = ClipHelper.loadSprite(0, false, 0, -1);
        Strings.closePack();
        GameState.loadTimer = 0;
        // loadTimer starts at 0 here, and state 2 adds frameDelta to it on every frame.
        Calculator.setState(2);
      }
      GameState.subStep++;
      break;

    case 2: // Load resources one step per frame
      // The splash is painted on the first frame and again whenever needsRedraw is set, which is
      // then cleared.
      if(GameState.firstFrame || GameState.needsRedraw)
      {
        ClipHelper.setClip(0, 0, 176, 205);
        GameState.graphics.setColor(0);
        Calculator.fillArea(0, 0, 176, 205);
        GameState.splashSprite.paintFrame(GameState.graphics, 0, 88, 102, 0);
        GameState.needsRedraw = false;
      }
      // Each loadStep does one slice of work per frame. Steps 9, 10 and 13 do nothing, so the pack
      // "/4" opened at step 8 stays open until step 11 reads the menu from it.
      switch(GameState.loadStep)
      {
        case 1:
          MenuSystem.init(GloftASP6.instance, GloftASP6.display, 176, 205);
          Calculator.initLoading();
          GameState.tickCount = 0;
          break;
        case 2:
          // Packs are opened and closed around the loads that read them: "/0" for images (step 3)
          // and fonts (step 4), "/2" for sprites, "/4" for the menu and "/6" for sounds. A load
          // cannot be moved outside the open-close span of its pack.
          Strings.openPack("/0");
          break;
        case 3:
          Strings.loadImages(0, -1, -1);
          break;
        case 4:
          ClipHelper.loadFonts();
          Strings.closePack();
          break;
        case 5:
          Strings.openPack("/2");
          break;
        case 6:
          Strings.loadSprites(2);
          Strings.closePack();
          break;
        case 7:
          // Step 7 creates a 176 by 205 off-screen image and keeps its Graphics in bufferGraphics.
          GameState.bufferGraphics = (GameState.bufferImage = Image.createImage(176, 205)).getGraphics();
          break;
        case 8:
          Strings.openPack("/4");
          break;
        case 11:
          Display.loadMenu();
          Strings.closePack();
          break;
        case 12:
          Strings.openPack("/6");
          // Step 12 opens "/6", calls loadSounds(16), closes the pack and preloads sound 16 on
          // channel 0.
          Strings.loadSounds(16);
          Strings.closePack();
          Strings.preload(16, 0);
          break;
      }
      // loadTimer keeps growing through every step, including the waiting frames.
      GameState.loadTimer += GameState.frameDelta;
      // loadStep rises by one per frame up to 14. After that the screen waits until loadTimer
      // passes 12288, three seconds of frameDelta since state 1 reset it, so the splash shows for
      // at least that long.
      if(GameState.loadStep <= 13)
      {
        GameState.loadStep++;
      }
      else if(GameState.loadTimer > 12288)
      {
        // titleText is text 2 plus titleOffset, here 0.
        GameState.titleOffset = 0;
        GameState.titleText = Strings.getText(2 + GameState.titleOffset);
        GameState.transitionTo(12, 14);
      }
      break;

    // States 4 and 7 prepare MenuSystem: keyCodes maps each GameState.keys index to a MenuSystem
    // key code, read by states 6 and 8.
    case 4: case 7:
    {
        // Map each key index to a menu key code
        GameState.keyCodes = new byte[20];

        // Several keys share a code: indices 11 and 3 give 21, 12 and 9 give 32, 13 and 5 give 23,
        // 14 and 7 give 24, 15, 6 and 18 give 25, and 19 gives 26. Indices not listed stay 0.
        GameState.keyCodes[0] = 0;
        GameState.keyCodes[11] = 21;
        GameState.keyCodes[12] = 32;
        GameState.keyCodes[13] = 23;
        GameState.keyCodes[14] = 24;
        GameState.keyCodes[15] = 25;

        GameState.keyCodes[3] = 21;
        GameState.keyCodes[5] = 23;
        GameState.keyCodes[6] = 25;
        GameState.keyCodes[7] = 24;
        GameState.keyCodes[9] = 32;
        GameState.keyCodes[16] = 0;
        GameState.keyCodes[18] = 25;
        GameState.keyCodes[19] = 26;

        // Only state 4 frees resources before MenuSystem runs; state 7 keeps them.
        if (GameState.state != 7) ClipHelper.freeResources();
        int next;
        // State 4 shows the text "LOADING..." and continues in state 6; state 7 resets MenuSystem
        // and continues in state 8.
        if(GameState.state == 4){
          MenuSystem.setMessage("LOADING...", 0);
          next = 6;
          GameState.loadingShown = true;
          Calculator.clearKeys();
        }else{
          MenuSystem.reset();
          next = 8;
        }
        Calculator.setState(next);
        break;
    }
    case 6: case 8:
    {
        byte keyCode = 0;
        // The loop keeps the last index whose key reads 1, so with two keys down the higher index
        // wins; 0 is passed when no key is down.
        for(i = 0; i != GameState.keyCodes.length; i++) if(GameState.keys[i] == 1) keyCode = GameState.keyCodes[i];
        MenuSystem.paint(GameState.graphics);
        // When MenuSystem.update reports it is done, keyCodes is released. State 8 returns to the
        // main menu, 16, directly; state 6 goes there through loading state 12.
        if(MenuSystem.update(keyCode)){
          GameState.keyCodes = null;
          if(GameState.state == 8) Calculator.setState(16);
          else GameState.transitionTo(12, 16);
        }
        break;
    }
    /***********************************************/

    case 12: // Loading screen before the menus
      if(GameState.firstFrame)
      {
        // On the first frame the main-menu cursor is reset, and either the standard loading screen
        // or, with altLoading, the black screen with the splash sprite is drawn.
        GameState.menuIndex[0] = 0;
        if(!GameState.altLoading){
          Display.drawLoading();
        }else{
          ClipHelper.setClip(0,0,176,205);
          GameState.graphics.setColor(0);
          Calculator.fillArea(0,0,176,205);
          GameState.splashSprite.paintFrame(GameState.graphics, 0, 88, 102, 0);
        }
      }
      // subStep 0 skips the menu load when menuData already exists and jumps to subStep 2. Without
      // it, subStep 1 runs on the next frame and loads the menu from pack "/4".
      if (GameState.subStep == 0)
      {
        // The break leaves this frame before anything else is drawn.
        if(GameState.menuData == null)
        {
          GameState.subStep = 1;
          break;
        }

        if(!GameState.altLoading){
          Display.drawLoading();
        }else{
          ClipHelper.setClip(0,0,176,205);
          GameState.graphics.setColor(0);
          Calculator.fillArea(0,0,176,205);
          GameState.splashSprite.paintFrame(GameState.graphics, 0, 88, 102, 0);
        }
        GameState.subStep = 2;
      }

      else if (GameState.subStep == 1)
      {
        if(GameState.menuData == null)
        {
          Strings.openPack("/4");
          Display.loadMenu();
          Strings.closePack();
        }

        if(!GameState.altLoading){
          Display.drawLoading();
        }else{
          ClipHelper.setClip(0,0,176,205);
          GameState.graphics.setColor(0);
          Calculator.fillArea(0,0,176,205);
          GameState.splashSprite.paintFrame(GameState.graphics, 0, 88, 102, 0);
        }
        // loadCounter is reset before subStep 2 starts calling updateLoading.
        GameState.loadCounter = 0;
        GameState.subStep++;
      }

      else if (GameState.subStep == 2)
      {
          // subStep 2 advances loading once per frame; the progress bar is scaled to 39 steps.
          if(!GameState.altLoading)
            Display.drawProgress(Layout.progressX, Layout.progressY, GameState.loadStep , 39);
          // With altLoading the screen simply resumes the saved state once loading is done; the
          // sound and menu handling below only runs without it.
          if(GameState.altLoading)
          {
            if(ClipHelper.updateLoading())
            {
              Calculator.resetInput();
              Calculator.resumeState();
            }
          }
          else
          if(ClipHelper.updateLoading())
          {
            // After loading, nextState picks extra work: 37 needs none, 36 starts music 0, 25
            // calls resetLevel, 22 sets up the main menu, and every other value except 14 and 18
            // arms idle music.
            if(GameState.nextState != 37)
            {
              if(GameState.nextState == 36){
                if(GameState.soundOn)
                {
                  Strings.play(0,0,1);
                  GameState.musicStarted = true;
                }
              }else{
                if(GameState.nextState == 25) {
                  resetLevel();
                }
                else if(GameState.nextState == 22)
                {
                  // For 22, Strings.initSound runs when currentSound[0] is below 16, as in state
                  // 0, and the state becomes 16 at once. Outside career mode the menu root is
                  // chosen as 26, 0 or 25 by MenuSystem mode, the same rule drawMainMenu uses, and
                  // menu 1 is opened.
                  if(Strings.currentSound[0] <16)
                    Strings.initSound();
                  Calculator.setState(16);
                  if(!GameState.careerMode)
                  {
                    if(MenuSystem.isActive() && MenuSystem.isSimple())
                      Display.setMenuRoot(26);
                    else if(MenuSystem.isActive())
                      Display.setMenuRoot(0);
                    else Display.setMenuRoot(25);

                    Display.openMenu(1);
                  }
                }
                else if(GameState.nextState != 14 && GameState.nextState != 18)
                {
                  if(GameState.soundOn)
                  {
                    // Idle music is only armed here: idleCounter restarts from 0, and at the end
                    // of updateState music 0 plays once idleCounter passes idleLimit.
                    GameState.idleCounter = 0;
                    GameState.idleMusicPending = true;
                  }
                }
              }
            }

            // Back is enabled for every follow-up except 14. resumeState is skipped for 25 and 22
            // because those branches have already set a state.
            if(GameState.nextState != 14) GameState.backEnabled = true;
            Calculator.resetInput();
            if(GameState.nextState != 25 && GameState.nextState != 22) Calculator.resumeState();
          }
      }
      break;
    // State 13 draws the loading screen on every frame and waits for channel 0 to go idle, which
    // raises subStep to 1. It then frees resources, runs the garbage collector and resumes the
    // saved state.
    case 13: // show loading screen
      Display.drawLoading();
      if(GameState.subStep == 1)
      {
        ClipHelper.freeResources();
        System.gc();
        Calculator.resumeState();
      }
      else{
        if(!Strings.isPlaying(0)) GameState.subStep += 1;
      }
      break;

    /***********************************************/
    // Sound prompt - yes/no

    case 14:
      // State 14 asks whether sound should be on. Its fixed parts are drawn on the first frame or
      // after a resume, and dirty[0] then requests the two options.
      if(GameState.firstFrame || GameState.resumed){

        GameState.splashSprite = null;

        if(GameState.resumed || GameState.firstFrame)
          GameState.menuIndex[0] = 0;

        Display.beginScreen();
        GameState.graphics.setColor(0);
        Calculator.fillArea(0, 0, 176, 205);

        GameState.graphics.setColor(1399159);
        GameState.graphics.fillRect(Layout.promptBgX, Layout.promptBgY, Layout.promptBgW, Layout.promptBgH);
        GameState.fonts[1].style = 1;
        // Prompt text 15 is wrapped to the full width of 176 and centred at x 88.
        Calculator.drawLines(Calculator.wrap(Strings.getText(15), 1, 176), 1, 88, Layout.promptTitleY, 3);


        GameState.graphics.setColor(294843);
        GameState.graphics.fillRoundRect(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW + 1, Layout.promptBoxH+1, 6,6);
        GameState.graphics.setColor(8974079);
        GameState.graphics.drawRoundRect(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW, Layout.promptBoxH, 6,6);

        showSoftkeys(-1, 1, 0);

        Display.endScreen();
        // Setting dirty[0] here makes the option block below draw on this same frame.
        GameState.dirty[0] = true;
        Display.flush();
      }
      if(GameState.dirty[0])
      {
        // Except after a resume, the option box is restored with a clipped flush before the
        // options are redrawn over it.
        if(!GameState.resumed){
          ClipHelper.setClip(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW+1, Layout.promptBoxH);
          Display.flush();
          ClipHelper.setClip(0,0,176,205);
        }

        // Two options, texts 16 and 17: the cursor row gets a white bar and palette 0, the other
        // row palette 1.
        for(i = 0; i < 2; i++)
        {
          int optionY = Layout.promptOptionY + (i * Layout.promptOptionSpacing);
          if(i == GameState.menuIndex[0])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.promptHighlightX, optionY + Layout.promptHighlightOffsetY, Layout.promptHighlightW+1, Layout.promptHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }
          GameState.drawStringId(i+16, 1, Layout.promptOptionX, optionY, 3, false);
        }

        GameState.dirty[0] = false;
      }

      /***************************************************************/


      if(GameState.handleMenuInput(0,2,11,12,true ))
      {
        // The condition both assigns and tests soundOn. Row 0 switches sound on with soundEffects
        // on and musicOn off, and plays sound 16 if the channel is idle; row 1 switches all three
        // off.
        if(GameState.soundOn=GameState.menuIndex[0] == 0){
          GameState.soundEffects = true;
          GameState.musicOn = false;
          try{
            if(! Strings.isPlaying(0) && GameState.soundOn) Strings.play(16, 0, 1);
          }catch(Exception ignored){}
        }
        else{
          GameState.soundEffects = false;
          GameState.musicOn = false;
        }

        // Either answer enables back, calls transitionTo(12, 15) and clears altLoading for that
        // load.
        GameState.backEnabled = true;
        GameState.transitionTo(12,15);
        GameState.altLoading = false;
      }

      break;

    // State 15 waits for a key on a press-key prompt; needsRedraw is simply cleared.
    case 15:

      if(GameState.needsRedraw)
        GameState.needsRedraw = false;

      // Normal frames restore only the band around the prompt; the first frame or a resume
      // restores the whole screen.
      if(!GameState.firstFrame && !GameState.resumed){
        ClipHelper.setClip(0, Layout.pressKeyY - Layout.pressKeyOffset, 176, Layout.pressKeyHeight);
        Display.flush();
        ClipHelper.setClip(0,0, 176, 205);
      }else{
        ClipHelper.setClip(0,0,176, 205);
        Display.flush();
      }

      GameState.fonts[0].style = 4;
      GameState.drawPrompt(6, Layout.pressKeyY,4,1);

      // Key 15 or 6 leaves for the main menu, state 16, playing sound 16 if sound is on and the
      // channel is idle.
      if(GameState.keys[15] == 1 || GameState.keys[6] == 1)
      {
        if(GameState.soundOn && ! Strings.isPlaying(0))
          Strings.play(16, 0, 1);
        Calculator.setState(16);
      }
      break;


    /**************************************************************/

    case 16:
      // State 16 is the main menu. A resume that is not the first frame resets the cursor,
      // raceMode goes back to 0 and pendingText is cleared on every frame.
      if(!GameState.firstFrame && GameState.resumed)
        GameState.menuIndex[0] = 0;

      GameState.raceMode = 0;
      if(GameState.pendingText != null) GameState.pendingText = null;
      drawMainMenu();
      break;

    // State 17 runs menu 1 and opens the chosen entry when updateMenu reports a choice.
    case 17:
      if(Display.updateMenu(1))
      {
        Display.openMenu(GameState.menuIndex[1]);
      }
      break;

    // State 18 is the options list. From any state but 45 it is a full screen; from 45, the
    // in-game menu, it is drawn over the race picture further down.
    case 18:
      if(GameState.previousState != 45)
      {
        int menuX = Layout.pauseMenuX;
        int menuY = Layout.pauseMenuY;
        // menuCount starts as the number of optionItems and loses its last entry when there is no
        // saved game and no name.
        GameState.menuCount = (byte)GameState.optionItems.length;
        int offset;
        int firstRowY;
        // Without a saved game or player name the last entry is hidden
        if(GameState.getSavedCount() <= 0 && (GameState.playerName == null || GameState.playerName.trim().equals("")))
        {
          GameState.menuCount--;
          offset = Layout.pauseMenuShortOffset;
          firstRowY = menuY + Layout.pauseMenuShortOffset;
        }
        else
        {
          offset = Layout.pauseMenuLongOffset;
          firstRowY = menuY + Layout.pauseMenuLongOffset;
        }

        if(GameState.firstFrame || GameState.resumed)
        {
          // A resume puts the cursor on row 0; the first frame keeps the cursor it was given.
          if(!GameState.firstFrame)
            GameState.menuIndex[1] = 0;
          Display.beginScreen();
          GameState.graphics.setColor(0xFFFFFF);
          Calculator.fillArea(0, 0, 176, 205);
          ClipHelper.setClip(0, 0, 176, 205);
          Display.drawHeader(GameState.graphics, Strings.getString(203), 12, Strings.getString(2), Strings.getString(1), false, false);
          GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
          GameState.drawFrame(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameInnerX, Layout.frameInnerY, Layout.frameInnerW, Layout.frameInnerH, 0, 294843, 8974079);
          GameState.fonts[1].style = 1;
          Calculator.drawTextId(203, 1, Layout.pauseTitleX, Layout.pauseTitleY, 3);
          GameState.setSoftkeys(Strings.getString(2), Strings.getString(1));
          Display.endScreen();
          GameState.needsRedraw = false;
          GameState.dirty[1] = true;
          Display.flush();
        }

        // When the list is dirty, the inner frame is restored (except after a resume), the white
        // bar is drawn at menuIndex[1] * pauseMenuSpacing + pauseHighlightOffset + offset, and the
        // rows are drawn in two passes.
        if(GameState.dirty[1])
        {
          if(!GameState.resumed)
          {
            ClipHelper.setClip(Layout.frameX, Layout.frameInnerY, Layout.frameW, Layout.frameInnerH);
            Display.flush();
            ClipHelper.setClip(0, 0, 176, 205);
          }
          GameState.graphics.setColor(0xFFFFFF);
          GameState.graphics.fillRect(Layout.listHighlightX, GameState.menuIndex[1] * Layout.pauseMenuSpacing + Layout.pauseHighlightOffset + offset, Layout.listHighlightW + 1, Layout.listHighlightH);

          // First pass: rows from 1 draw their label and store in itemOffsets the label width plus
          // metrics[3] of font 1, so the value can be placed after it. Row 0 has no label and an
          // offset of 0.
          for(int row = 0; row < GameState.menuCount; row++)
          {
            if(GameState.menuIndex[1] == row)
            {
              GameState.fonts[1].setPalette(0);
            }
            else
            {
              GameState.fonts[1].setPalette(1);
            }
            if(row != 0)
            {
              Calculator.drawTextId(GameState.optionItems[row], 1, menuX + Layout.pauseMenuTextOffset, firstRowY + row * Layout.pauseMenuSpacing, 6);
              GameState.itemOffsets[row] = FontMetrics.lastWidth + GameState.fonts[1].metrics[3];
            }
            else
            {
              GameState.itemOffsets[row] = 0;
            }
          }
          // Second pass: row 0 shows the sound setting and row 1 the unit, each at menuX plus that
          // row's offset; other rows get nothing more.
          for(int row = 0; row < GameState.menuCount; row++)
          {
            if(GameState.menuIndex[1] == row)
            {
              GameState.fonts[1].setPalette(0);
            }
            else
            {
              GameState.fonts[1].setPalette(1);
            }
            int unitTextId = -1;
            String soundText = "";
            if(row == 0)
            {
              // The sound text is string 19 followed by 18 with sound effects on, by 20 with only
              // music on, and by 22 with both off. Row 1 shows unit text 23 with metric units and
              // 24 without.
              if(GameState.soundEffects)
              {
                soundText = Strings.getString(19) + " " + Strings.getString(18);
              }
              else if(GameState.musicOn)
              {
                soundText = Strings.getString(19) + " " + Strings.getString(20);
              }
              else
              {
                soundText = Strings.getString(19) + " " + Strings.getString(22);
              }
            }
            else if(row == 1)
            {
              unitTextId = GameState.metricUnits ? 23 : 24;
            }
            if(unitTextId != -1)
            {
              GameState.drawString(Strings.getText(unitTextId), 1, menuX + GameState.itemOffsets[row] + Layout.pauseMenuTextOffset, firstRowY + row * Layout.pauseMenuSpacing, 6);
            }
            else if(row == 0)
            {
              GameState.drawString(soundText, 1, menuX + GameState.itemOffsets[row] + Layout.pauseMenuTextOffset, firstRowY + row * Layout.pauseMenuSpacing, 6);
            }
          }
          GameState.dirty[1] = false;
        }

        // toggleOption gets the cursor row on every frame and its result becomes the dirty flag,
        // so the list is redrawn on the next frame whenever it returns true.
        GameState.dirty[1] = Display.toggleOption(GameState.menuIndex[1]);

        if(GameState.handleMenuInput(1, GameState.menuCount, 11, 12, true))
        {
          Calculator.clearKeys();
          // Only row 2 changes state on confirm, to 34; keys are cleared on every confirm.
          if(GameState.menuIndex[1] == 2)
            Calculator.setState(34);
        }

        if(GameState.keys[19] == 1)
        {
          // A sound already on channel 0 is stopped only when its soundPriority is at least that
          // of sound 15. If a lower-priority sound keeps playing, sound 15 is not started, since
          // it needs an idle channel.
          if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15])
            Strings.stop(0);
          if(!Strings.isPlaying(0) && GameState.soundOn)
            Strings.play(15, 0, 1);
          Display.goBack();
        }
        break;
      }

      // Menu drawn over the race
      if(GameState.needsRedraw || GameState.firstFrame)
      {
        GameState.graphics.setColor(GameState.skyColor);
        ClipHelper.setGameClip();
        GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
        GameState.renderScene();
        if(GameState.testDrive)
        {
          if(GameState.tutorialStep < 8)
            GameState.updateTutorialCar();
          else
            ClipHelper.drawHud();
        }
        else
        {
          ClipHelper.drawHud();
        }
        // Redraws after the first frame put the cursor back on row 0.
        if(!GameState.firstFrame)
          GameState.menuIndex[1] = 0;
        GameState.needsRedraw = false;
      }

      if(GameState.dirty[1]||GameState.firstFrame|| GameState.resumed)
      {
        ClipHelper.setClip(0, 0, 176, 205);

        // HEADING
        int panelY = ClipHelper.drawPanel(4,0,2,1);
        // drawPanel returns the panel top; the heading sits one line plus headerGap below it, and
        // the rows start two lines further down.
        int textY = panelY + (ScreenMetrics.lineHeight+ScreenMetrics.headerGap);

        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(GameState.pauseMenuItems[GameState.menuIndex[0]], 1, 88, textY, 3);
        // Rows are two line heights apart: with lineHeight 12, row 2 is 48 pixels below row 0.
        textY += (ScreenMetrics.lineHeight <<1);

        int panelX = (176 - ScreenMetrics.menuWidth) / 2;

        // The in-race list always shows every item in raceOptionItems, unlike the full-screen version.
        GameState.menuCount = (byte)GameState.raceOptionItems.length;

        for(int row = 0; row < GameState.menuCount; row++)
        {
          if(row == GameState.menuIndex[1])
          {
            // Highlight box
            GameState.graphics.setColor(0xFFFFFF);
            // The bar starts 11 pixels in from the panel's left edge and is menuWidth - 20 wide,
            // matching the bar of the in-game menu.
            GameState.graphics.fillRect(panelX + 10 + 1, textY + Layout.menuHighlightOffsetY + ((ScreenMetrics.lineHeight * row) << 1), ScreenMetrics.menuWidth - 20, Layout.menuHighlightH);

            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          if(row != 0)
          {
            Calculator.drawTextId(GameState.raceOptionItems[row], 1, Layout.menuTextX + ScreenMetrics.menuIndent, textY + ((ScreenMetrics.lineHeight * row) << 1), 6);
            GameState.itemOffsets[row] = FontMetrics.lastWidth + GameState.fonts[1].metrics[3];
          }
          else
          {
            GameState.itemOffsets[row] = 0;
          }
        }
        for(int row = 0; row < GameState.menuCount; row++)
        {
          if(GameState.menuIndex[1] == row)
          {
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }
          int unitTextId = -1;
          String soundText = "";

          if(row == 0)
          {
            if(GameState.soundEffects)
            {
              // The overlay uses other strings for the same settings: 13 followed by 12, 16 or 14
              // for sound, and 34 or 35 for units.
              soundText = Strings.getString(13) + " " + Strings.getString(12);
            }
            else if(GameState.musicOn)
            {
              soundText = Strings.getString(13) + " " + Strings.getString(16);
            }
            else
            {
              soundText = Strings.getString(13) + " " + Strings.getString(14);
            }
          }
          else if(row == 1)
          {
            unitTextId = GameState.metricUnits ? 34 : 35;
          }
          if(unitTextId != -1)
          {
            GameState.drawString(Strings.getText(unitTextId), 1, Layout.menuTextX + GameState.itemOffsets[row] + ScreenMetrics.menuIndent, textY + ((row * ScreenMetrics.lineHeight) << 1), 6);
          }
          else if(row == 0)
          {
            GameState.drawString(soundText, 1, Layout.menuTextX + GameState.itemOffsets[row] + ScreenMetrics.menuIndent, textY + ((row * ScreenMetrics.lineHeight) << 1), 6);
          }
        }
        GameState.dirty[1] = false;
      }

      // As in the full-screen version, toggleOption's result decides whether the list is redrawn.
      GameState.dirty[1] = Display.toggleOption(GameState.menuIndex[1]);

      // Back here returns straight to the in-game menu, state 45, and the break skips menu input
      // for this frame.
      if(GameState.keys[19] == 1)
      {
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15]){
          Strings.stop(0);
        }
        if(!Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(15, 0, 1);
        }

        Calculator.setState(45);
        break;
      }
      if(GameState.handleMenuInput(1, GameState.menuCount, 11, 12, true))
      {
        Calculator.clearKeys();
      }
      break;

    // State 19 shows help pages: menuIndex[0] is the page and helpTexts holds each page's text id.
    case 19:
    {
      if(GameState.firstFrame || GameState.needsRedraw)
      {
        GameState.needsRedraw = false;
        ClipHelper.setClip(0,0, 176, 205);
        // helpViewed is cleared when the screen is entered or redrawn, and set again only when the
        // player backs out.
        GameState.helpViewed = false;
      }

      if(GameState.resumed)
        GameState.menuIndex[0] = 0;

      if(GameState.firstFrame || GameState.resumed)
      {
        Display.beginScreen();
        ClipHelper.setClip(0,0, 176, 205);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);

        Display.drawHeader(GameState.graphics, Strings.getString(204), 26, Strings.getString(2),
        null, false, false);
        GameState.drawFrame(Layout.helpFrameX, Layout.helpFrameY, Layout.helpFrameW, Layout.helpFrameH, Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH, 0, 294843, 8974079);
        Display.endScreen();

        GameState.dirty[0] = true;
        Display.flush();
      }

      // When the page is dirty, its inner area is restored (except after a resume) and the text
      // starts at helpTextY, or at helpTextLowY when a heading goes above it.
      if(GameState.dirty[0])
      {
        int textY;
        if(!GameState.resumed){
          ClipHelper.setClip(Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH);
          Display.flush();
          ClipHelper.setClip(0, 0, 176, 205);
        }

        textY = Layout.helpTextY;
        GameState.fonts[0].style = 3;

        // Some entries have a heading above the text
        switch(GameState.helpTexts[GameState.menuIndex[0]])
        {
          // Pages 333 to 339 each get a heading from texts 272 to 278, not in order: 335 uses 276,
          // 336 uses 274 and 337 uses 275.
          case 333:
            GameState.drawString(Strings.getText(272), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 334:
            GameState.drawString(Strings.getText(273), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 335:
            GameState.drawString(Strings.getText(276), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 336:
            GameState.drawString(Strings.getText(274), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 337:
            GameState.drawString(Strings.getText(275), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 338:
            GameState.drawString(Strings.getText(277), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;

          case 339:
            GameState.drawString(Strings.getText(278), 0, Layout.helpTitleX, Layout.helpTitleY, 17);
            textY = Layout.helpTextLowY;
            break;
        }

        GameState.fonts[0].style = 1;
        // The body is wrapped to helpTextWidth in font 0 and centred at x 88.
        Calculator.drawLines(Calculator.wrap(Strings.getText(GameState.helpTexts[GameState.menuIndex[0]]), 0, Layout.helpTextWidth), 0, 88, textY, 3);

        GameState.dirty[0] = false;
      }

      // Page number box
      GameState.graphics.setColor(294843);
      Calculator.fillArea(Layout.pageBoxX, Layout.pageBoxY, Layout.pageBoxW, Layout.pageBoxH);

      GameState.fonts[0].style = 1;
      // The counter numbers pages from 1, so the third of seven pages shows "3/7".
      String s =  "" +(GameState.menuIndex[0] + 1)+"/" + GameState.helpTexts.length;
      GameState.drawString(s, 0, 88, Layout.pageNumberY, 3);

      // The left arrow is hidden on the first page and the right arrow on the last.
      if (GameState.menuIndex[0] != 0) drawArrow(false, Layout.arrowLeftX, Layout.arrowY, true);
      if (GameState.menuIndex[0] != GameState.helpTexts.length - 1) drawArrow(true, Layout.arrowRightX, Layout.arrowY, true);

      // handleMenuInput is called with keys 13 and 14 and false as its last argument; its result
      // is not used here.
      GameState.handleMenuInput(0, GameState.helpTexts.length, 13, 14, false);

      if(GameState.keys[19] == 1)
      {
        GameState.helpViewed = true;
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15]) Strings.stop(0);
        if(!Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(15, 0, 1);
        }
        Display.goBack();
      }
      break;
    }

    case 20: // Scrolling text screen
      if(GameState.firstFrame || GameState.resumed){

          Display.beginScreen();
          ClipHelper.setClip(0, 0, 176, 205);
          GameState.graphics.setColor(294843);
          Calculator.fillArea(0,0, 176, 205);

          // In touch mode string 1 is passed as the second label and the first is null; otherwise
          // string 2 is passed first and the second is null.
          if(GameState.touchMode)
          Display.drawHeader(GameState.graphics, Strings.getString(205), 13, null,
          Strings.getString(1), false, false);
          else
          Display.drawHeader(GameState.graphics, Strings.getString(205), 13, Strings.getString(2),
          null, false, false);

        GameState.drawFrame(Layout.briefFrameX, Layout.briefFrameY, Layout.briefFrameW, Layout.briefFrameH, Layout.briefInnerX, Layout.briefInnerY, Layout.briefInnerW, Layout.briefInnerH, 0, 294843, 8974079);

         ClipHelper.setClip(0, 0, 176, 205);
         Display.endScreen();
         Display.flush();
         // Scroll state is reset only on a resume, not on the first frame: scrollPos 0, speed 2,
         // and lineEnds rebuilt from the text.
         if(!GameState.firstFrame)
         {
          //init scrolling
          GameState.scrollPos = 0;
          GameState.scrollSpeed = 2;
          GameState.lineCount = 0;

          int textLength = GameState.briefingText.length();
          // lineEnds records the index of every newline plus the text length as the last entry.
          // Its 500 slots allow at most 499 line breaks.
          GameState.lineEnds = new int[500];

          for(i = 0; i < textLength; i++){
            if(GameState.briefingText.charAt(i) == '\n')  GameState.lineEnds[GameState.lineCount++] = i;
          }
          GameState.lineEnds[GameState.lineCount++] = textLength;
         }
        }
      // Each frame the scroll window is cleared and the text drawn again, offset by scrollPos.
      ClipHelper.setClip(Layout.scrollClipX, Layout.scrollClipY, Layout.scrollClipW, Layout.scrollClipH);
      GameState.graphics.setColor(294843);
      Calculator.fillArea(Layout.scrollFillX, Layout.scrollClipY, Layout.scrollFillW, Layout.scrollClipH);
      // A negative scrollPos draws from scrollBottomY with anchor 33, otherwise from scrollTopY
      // with anchor 17. In both cases a larger scrollPos moves the text up.
      if(GameState.scrollPos<0)
        GameState.fonts[0].drawScrollingText(GameState.graphics, GameState.briefingText, 88, Layout.scrollBottomY-GameState.scrollPos, 33, Layout.scrollTextWidth, Layout.scrollClipH);
      else
        GameState.fonts[0].drawScrollingText(GameState.graphics, GameState.briefingText, 88, Layout.scrollTopY-GameState.scrollPos, 17, Layout.scrollTextWidth, Layout.scrollClipH);
      // scrollPos wraps: above 4000 it restarts at 0, and below -4000 it becomes -1 so it stays in
      // the negative branch.
      GameState.scrollPos+=GameState.scrollSpeed;
      if(GameState.scrollPos >4000)
        GameState.scrollPos = 0;
      else
      if(GameState.scrollPos < -4000)
        GameState.scrollPos= -1;

      // Bobbing offset for the arrows
      int arrowBob = ((GameState.frameCount % 6) - 3);
      // arrowBob runs 3, 2, 1, 0, 1, 2 over six frames, so the two arrows move apart and back.
      if(arrowBob < 0)
        arrowBob = -arrowBob;

      ClipHelper.setClip(0,0,176,205);
      GameState.graphics.setColor(294843);
      GameState.graphics.fillRect(Layout.scrollArrowX-Layout.scrollArrowOffsetX, Layout.scrollArrowUpY-Layout.scrollArrowUpOffset, Layout.scrollArrowBgW, Layout.scrollArrowBgH);
      GameState.graphics.fillRect(Layout.scrollArrowX-Layout.scrollArrowOffsetX, Layout.scrollArrowDownY-Layout.scrollArrowDownOffset, Layout.scrollArrowBgW, Layout.scrollArrowBgH);

      GameState.sprites[44].paintFrame(GameState.graphics, 10, Layout.scrollArrowX , Layout.scrollArrowUpY-arrowBob, 2);
      GameState.sprites[44].paintFrame(GameState.graphics, 10,Layout.scrollArrowX , Layout.scrollArrowDownY+arrowBob, 0);


      // Held keys (values above 0) set the speed: 11 or 3 scroll at -10, 12 or 9 at 10, and with
      // neither the default of 2 returns.
      if( GameState.keys[11] > 0 || GameState.keys[3] > 0){
        GameState.scrollSpeed =-10;
      }
      else
        if( GameState.keys[12] > 0 || GameState.keys[9] > 0){
          GameState.scrollSpeed =10;
        }
        else{
          GameState.scrollSpeed =2;
        }
      // In touch mode, which state 55 sets, keys 15, 18 or 6 end it and go to state 56 when
      // MenuSystem is active, or the main menu otherwise; the back key is not read.
      if(GameState.touchMode)
      {

        if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
        {
          GameState.touchMode = false;
          if(MenuSystem.isActive()){
            Calculator.setState(56);
          }
          else
          {
            Calculator.setState(16);
          }

        }

      }
      else if(GameState.keys[19] == 1)
      {
        // Outside touch mode the back key releases lineEnds and returns, with the usual
        // sound-priority check before sound 15.
        GameState.lineEnds = null;
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15]){
          Strings.stop(0);
        }
        if(!Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(15, 0, 1);
        }
        Display.goBack();
      }
      break;


    // Cases 21 to 33 pass the frame to one screen method each; case 26 also restarts music.
    case 21:
      updateNameEntry();
      break;

    case 22:
      drawStatusScreen();
      break;

    case 23:
      drawStats();
      break;

    case 25:
      GameState.updateWorldChoice();
      break;

    case 26:
      // Music 0 restarts when this screen is resumed after the unlock notices, state 39.
      if (GameState.resumed && GameState.soundOn && GameState.previousState == 39) {
        Strings.play(0, 0, 1);
        GameState.musicStarted = true;
      }

      GameState.updateLevelChoice();
      break;

    case 27:
      drawCarShop();
      break;
    case 29:
      updateTuningScreen();
      break;

    case 30:
      drawUpgradeMenu();
      break;
    case 31:
      drawDriverMenu();
      break;

    case 33:
      drawItemShop();
      break;

    // State 34 asks about saving: choice 0 saves progress and settings and shows state 35, any
    // other choice returns to the options list.
    case 34:
      if (Display.updateMenu(2))
      {
        if(GameState.menuIndex[2] == 0)
        {
          Calculator.saveProgress();
          Calculator.saveSettings();
          Calculator.clearKeys();
          Calculator.setState(35);
        }
        else
        {
          Calculator.setState(18);
        }
      }
      break;

    // State 35 draws its frame once, then redraws text 286 on every frame; keys 15, 18 or 6 return
    // to the options list with sound 16.
    case 35:
      if(GameState.firstFrame || GameState.resumed){
        Display.beginScreen();
        ClipHelper.setClip(0,0, 176, 205);
        Display.drawBackground(false,false);
        Display.drawTitle();

        GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);

        showSoftkeys(-1, 1, 0);

        Display.endScreen();
        Display.flush();
      }

      GameState.graphics.setColor(1399159);
      GameState.graphics.fillRect(Layout.promptBgX, Layout.frameY, Layout.promptBgW, Layout.frameH);

      GameState.fonts[1].setPalette(1);
      GameState.drawWrapped(Strings.getString(286), 1, Layout.busyTextX, 102, 3);

      if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
      {
        Calculator.setState(18);
        if(GameState.soundOn) Strings.play(16,0,1);
      }
      break;

    case 36:
      drawAchievementScreen();
      break;


    // State 37 plays sound 22 once, then music 0 after it ends, and leaves the rest to
    // updateSuccess.
    case 37:
      if(GameState.resumed)
      {
        GameState.successMusicStarted = false;
        GameState.musicStarted = false;
      }
      if(!GameState.musicStarted && !GameState.successMusicStarted)
      {
        // Sound 22 only starts on an idle channel; a different sound of equal or higher priority
        // than 22 is stopped first.
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[22] && Strings.currentSound[0] != 22) Strings.stop(0);
        if(! Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(22, 0, 1);
          GameState.successMusicStarted = true;
        }
      }
      else
      {
        // Music 0 follows once sound 22 was started, is still the current sound, channel 0 is idle
        // and channelStates[0] is neither 2 nor 0.
        if(GameState.successMusicStarted && ! GameState.musicStarted && Strings.currentSound[0] == 22 && ! Strings.isPlaying(0) && Strings.channelStates[0] != 2 && Strings.channelStates[0] != 0 && GameState.soundOn)
        {
          Strings.play(0, 0, 1);
          GameState.musicStarted = true;
        }
      }
      GameState.updateSuccess();
      break;

    case 38:
      drawResultScreen();
      break;


    case 39:
      updateUnlockNotices();
      break;

    case 40: // Start of a career level
      GameState.careerMode = true;
      GameState.menuCount = 0;

      // raceSetup[1] and raceSetup[2] mirror the chosen world and level. raceSetup[7] takes column
      // 7 + level of careerLevels, the same column state 41 reads as the stage.
      GameState.world = GameState.getSelectedWorld();
      GameState.raceSetup[1] = (byte)GameState.world;
      GameState.level = GameState.getSelectedLevel();
      GameState.raceSetup[7] = (byte)GameState.careerLevels[GameState.world][7 + GameState.level];
      GameState.raceSetup[2] = (byte)GameState.level;
      // A level state of 1 is turned into 2 so it is only handled once.
      if(GameState.levelStates[GameState.world][GameState.level] == 1)
      {
        GameState.levelStates[GameState.world][GameState.level] = 2;
      }
      if(GameState.playerName == null || GameState.playerName.trim().equals("")) GameState.playerName = GameState.defaultName;
      // A column value of 5 opens menu 1 instead of menu 0, the same split drawChoiceScreen makes
      // on raceSetup[7].
      if(GameState.careerLevels[GameState.world][7 + GameState.level] == 5)
      {
        Display.openMenu(1);
      }
      else
      {
        Display.openMenu(0);
      }
      break;

    // State 41 sets up a race: it picks track and stage, the sounds, targets and race type, loads
    // the race and then moves on with transitionTo(13, 42).
    case 41:
      try{
        int stage, track;

        // Set up game state variables.
        if(GameState.careerMode)
        {
          // careerLevels[world] holds track ids in columns 2 to 6 and stage ids in columns 7 to
          // 11, one pair per level.
          track = GameState.careerLevels[GameState.world][2 + GameState.level];
          stage = GameState.careerLevels[GameState.world][7 + GameState.level];
        }
        else
        {
          track = GameState.raceSetup[6];
          stage = GameState.raceSetup[7];
        }
        // Test drive always uses track 4 and stage 5, whatever the career or setup values are.
        if (GameState.testDrive)
        {
          track = 4;
          stage = 5;
        }

        // In race mode 1 outside career, the track and stage come from raceSetup[1] and [2]
        // instead of [6] and [7].
        if(GameState.raceMode == 1)
        {
          // This check runs after the test-drive one, so in race mode 1 its values replace the
          // test-drive track and stage.
          track = GameState.careerMode?GameState.careerLevels[GameState.world][2 + GameState.level] :GameState.raceSetup[1];
          stage = GameState.careerMode?GameState.careerLevels[GameState.world][7 + GameState.level] : GameState.raceSetup[2];
        }

        if(Strings.currentSound[0] == 0 || (!Strings.isPlaying(0) && GameState.soundOn)) Strings.stop(0);

        // raceSetup[5] is the sound played when music is on and raceSetup[8] the one played with
        // only sound effects. Race mode 0 reads them from trackTable columns 11 and 13, race mode
        // 1 and test drives from trialData columns 14 and 16.
        if(GameState.raceMode == 0)
        {
          GameState.raceSetup[5] = (byte)GameState.trackTable[track][11];
          GameState.raceSetup[8] = (byte)GameState.trackTable[track][13];
        }
        else if(GameState.raceMode == 1 || GameState.testDrive)
        {
          GameState.raceSetup[5] = (byte)GameState.trialData[track][14];
          GameState.raceSetup[8] = (byte)GameState.trialData[track][16];
        }

        // Load in this level
        if (GameState.raceMode == 1)
        {
          // In mode 1 the raceTable row is trialData[track][13]; otherwise the track itself.
          // Columns 6 to 8 are the three targets, column 9 the limit that lap races compare with
          // the lap count, and column 0 the race type.
          GameState.targets[0] = GameState.raceTable[GameState.trialData[track][13]][stage][6];
          GameState.targets[1] = GameState.raceTable[GameState.trialData[track][13]][stage][7];
          GameState.targets[2] = GameState.raceTable[GameState.trialData[track][13]][stage][8];

          GameState.raceLimit = GameState.raceTable[GameState.trialData[track][13]][stage][9];
          GameState.raceType = GameState.raceTable[GameState.trialData[track][13]][stage][0];
        }
        else
        {
          GameState.targets[0] = GameState.raceTable[track][stage][6];
          GameState.targets[1] = GameState.raceTable[track][stage][7];
          GameState.targets[2] = GameState.raceTable[track][stage][8];
          GameState.raceLimit = GameState.raceTable[track][stage][9];

          GameState.raceType = GameState.raceTable[track][stage][0];
        }
        i = 0;

        // hintIds always holds texts 23 to 30, the eight pages that state 48 shows.
        GameState.hintIds = new byte[8];
        for(byte hintId = 23; hintId <= 30; hintId++)
        {
          GameState.hintIds[i] = hintId;
          i++;
        }

        // controlMode comes from column 5 of the same raceTable entry.
        GameState.controlMode = GameState.raceTable[GameState.raceMode == 1 ? GameState.trialData[track][13] : track][stage][5];

        // Only race mode 0 also calls initRace after loadRace.
        Display.loadRace();

        if (GameState.raceMode == 0)
          GameState.initRace();
        Display.drawLoading();
        GameState.loadCounter = 0;
      } catch (Exception ignored){}
      // An exception anywhere in the setup is swallowed, and transitionTo(13, 42) still runs.
      GameState.transitionTo(13, 42);
      break;

    // Loading screen
    case 42:
    {
      // State 42 loads the race: subStep 0 waits for loadCounter 0, then updateRaceLoading runs
      // once per frame with a progress bar of 28 steps until it reports done.
      if(GameState.firstFrame)
      {
        Display.drawLoading();
      }

      if(GameState.subStep==0)
      {
        if(GameState.loadCounter==0)
        {
          Display.drawLoading();
          GameState.subStep++;
          GameState.loadCounter=0;
        }
      }
      else
      {
        Display.drawProgress(Layout.progressX, Layout.progressY, GameState.loadStep, 28);
        if(ClipHelper.updateRaceLoading())
        {
          // A finished load goes to the tutorial, state 59, in a test drive and to the countdown,
          // state 52, otherwise.
          if (GameState.testDrive)
          {
            Calculator.setState(59);
          }
          else
          {
            Calculator.setState(52);
          }
        }
      }
    }
    break;
    case 43: // After the race
      if(GameState.firstFrame)
        Display.drawLoading();
      Display.drawLoading();
      // Outside a test drive the race is only unloaded once channel 0 has gone idle, which raises
      // subStep to 1.
      if(GameState.subStep==1 || GameState.testDrive)
      {
          ClipHelper.unloadRace();
          GameState.hintIds = null;

          // Race mode 0: an unfinished race returns to the main menu with the menu stack reset; a
          // finished test drive returns to the status screen 22 or the test drive menu 58; a
          // finished race goes to 37 if won and to 25 if lost.
          if(GameState.raceMode==0)
          {
            if(!GameState.raceFinished)
            {
              if(GameState.testDrive)
              {
                GameState.testDrive = false;
                GameState.testDriveMenu = false;
                if (GameState.testDriveFromStatus)
                {
                  GameState.testDriveFromStatus = false;
                }
              }
              GameState.transitionTo(12, 16);
              GameState.menuLevel = 0;
              GameState.menuStart = 0;
              GameState.menuHistory[0] = 0;
            }
            else
            {
              if(GameState.testDrive)
              {
                GameState.testDrive = false;

                if (GameState.testDriveFromStatus)
                {
                  GameState.testDriveFromStatus = false;
                  GameState.transitionTo(12, 22);
                }
                else
                {
                  GameState.testDriveMenu = false;
                  GameState.transitionTo(12, 58);
                  GameState.menuLevel = 1;
                  GameState.menuStart = GameState.menuHistory[GameState.menuLevel];
                }
              }
              else
              {
                if(GameState.raceWon)
                {
                  GameState.transitionTo(12, 37);
                }
                else
                {
                  GameState.transitionTo(12, 25);
                }
              }
            }
          }
          else if(GameState.raceMode==1)
          {
            // Race mode 1: a win leads to state 36 with menuLevel 1 and menuStart 27, and a loss
            // to the main menu.
            if(GameState.raceWon)
            {
              GameState.transitionTo(12, 36);
              GameState.menuLevel = 1;
              GameState.menuStart = 27;
            }
            else
            {
              GameState.transitionTo(12, 16);
              GameState.menuLevel = 0;
              GameState.menuStart = 0;
              GameState.menuHistory[0] = 0;
            }
          }
      }
      else{
        if(!Strings.isPlaying(0)) GameState.subStep++;
      }

      break;


    // State 44 leaves the pause. Its first frame only goes back to the menu, state 45; later
    // frames restart the right sound and return to pausedState.
    case 44:
    {
      if(GameState.firstFrame)
      {
        Calculator.setState(45);
        Calculator.resetInput();
      }
      else
      {
        // A finishTimer between 0 and 8192 (two seconds) means the race has ended and the car has
        // stopped; sound 28 on a win or 2 on a loss is then preloaded and played.
        if(GameState.finishTimer > 0L && GameState.finishTimer < 8192L)
        {
          Strings.preload(GameState.raceWon ? 28 : 2, 0);
        }
        // proceed takes the return value of play, so if play returns false the state stays 44 and
        // tries again on the next frame.
        boolean proceed = true;

        if(Strings.isPlaying(0))
            Strings.stop(0);

        if(!Strings.isPlaying(0) && GameState.soundOn)
        {
          if(GameState.finishTimer > 0L && GameState.finishTimer < 8192L)
          {
            proceed = Strings.play(GameState.raceWon ? 28 : 2, 0, 1);
          }
          else if(!GameState.raceFinished && (GameState.pausedState == 49 || GameState.pausedState == 50) && GameState.musicOn)
          {
            // An unfinished race paused from 49 or 50 restarts its race sound raceSetup[5] when
            // music is on.
            proceed = Strings.play(GameState.raceSetup[5], 0, 0);
            GameState.musicPlaying = true;
          }
        }

        // Return to the state that was paused
        if(proceed)
        {
          Calculator.setState(GameState.pausedState);
          Calculator.resetInput();
        }
      }
    }
      break;

    // State 45 clears musicStarted and stops any channel-0 sound other than 14, 15 and 16, the
    // sounds the menus play, before drawing the in-game menu.
    case 45:
      GameState.musicStarted = false;
      if(Strings.isPlaying(0) && Strings.currentSound[0] != 16 && Strings.currentSound[0] != 14 && Strings.currentSound[0] != 15 ) Strings.stop(0);

      drawInGameMenu();
      break;

    // State 46 asks to confirm the in-game menu entry in menuIndex[0]: the heading is that entry's
    // text, the question text 20 and the answers texts 21 and 22.
    case 46:
    {
      int title = GameState.pauseMenuItems[GameState.menuIndex[0]];

      if(GameState.needsRedraw || GameState.firstFrame)
      {
        GameState.graphics.setColor(145510);
        ClipHelper.setClip(0, 0, 176, 205);
        Calculator.fillArea(0, 0, 176, 205);

        // A fresh dialog highlights answer 1.
        GameState.menuIndex[1] = 1;
        GameState.dirty[1] = true;
        GameState.needsRedraw = false;
      }

      if(GameState.dirty[1])
      {
        // Render border
        GameState.graphics.setColor(294843);
        Calculator.fillArea(0, Layout.dialogBandY, 176, Layout.dialogBandH);

        GameState.graphics.setColor(8974079);
        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH, 6,6);

        showSoftkeys(-1, 1, 0);

        // write headers.
        GameState.fonts[0].setPalette(1);
        Calculator.drawTextId(title, 0, Layout.dialogTextX, Layout.dialogHeaderY, 3);
        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(20, 1, Layout.dialogTextX, Layout.dialogQuestionY, 3);

        // Render menu boxes
        for(int row = 0; row < 2; row++)
        {
          // If selected, highlight
          if(row == GameState.menuIndex[1])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.dialogX + 1, Layout.dialogOptionY + row * Layout.dialogOptionSpacing + Layout.dialogHighlightOffsetY, Layout.dialogW , Layout.menuHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          Calculator.drawTextId((row == 0) ? 21 : 22, 1, 88, Layout.dialogOptionY + row * Layout.dialogOptionSpacing, 3);
        }
        GameState.dirty[1] = false;
      }

      // On resume, sound 24 plays once channel 0 is idle and channelStates[0] is neither 2 nor 0;
      // soundReady keeps that result until sound is on.
      if(GameState.resumed)
      {
        GameState.resumeSound = true;
        if(! Strings.isPlaying(0) && Strings.channelStates[0] != 2 && Strings.channelStates[0] != 0)
          GameState.soundReady = true;
        if(GameState.soundOn && GameState.soundReady)
        {
          Strings.play(24, 0, 1);
          GameState.resumeSound = false;
          GameState.soundReady = false;
        }
      }

      // Back is disabled only when the menu entry is 1 and the highlight is not on answer 0.
      if(GameState.menuIndex[0] == 1 && GameState.menuIndex[1] != 0)
      {
        GameState.backEnabled = false;
      }
      else
        GameState.backEnabled = true;

      if(GameState.handleMenuInput(1, 2, 11, 12, true))
      {
        GameState.backEnabled = true;
        switch(GameState.menuIndex[1])
        {
          // Answer 0 clears the race result flags and the collision count, then acts on the menu
          // entry: 4 ends the race through state 43, 5 goes to state 0, and 1 restarts the race
          // into 59 or 52.
          case 0:
          {
            GameState.raceWon = false;
            GameState.raceFinished = false;
            GameState.playerCar.collisions = 0;

            switch(GameState.menuIndex[0])
            {
              case 4:
              {
                Calculator.setState(43);
                break;
              }
              case 5:
              {
                Calculator.setState(0);
              }
              break;
              case 1:
              {
                Display.startRace();
                if (GameState.testDrive)
                {
                  Calculator.setState(59);
                }
                else
                {
                  Calculator.setState(52);
                }
              }
            }

            break;
          }
          // Answer 1 returns to the in-game menu with sound 15.
          case 1:
          {
            Calculator.setState(45);
            if(GameState.soundOn)
              Strings.play(15, 0, 1);

            break;
          }
        }
      }
      break;
    }

    case 47: // Retry prompt after a lost race
    {
      // Sound 2 restarts on resume, stopping whatever was playing.
      if(GameState.resumed && GameState.soundOn)
      {
        if(Strings.isPlaying(0))
          Strings.stop(0);
        Strings.play(2, 0, 1);
      }

      // The race picture is repainted once and the highlight starts on answer 0.
      if(GameState.firstFrame || GameState.needsRedraw){

        GameState.graphics.setColor(GameState.skyColor);
        ClipHelper.setGameClip();
        GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
        GameState.renderScene();
        ClipHelper.drawHud();

        GameState.menuIndex[1] = 0;

        GameState.dirty[1] = true;
        GameState.needsRedraw = false;
      }

      if(GameState.dirty[1])
      {
        // Render border
        GameState.graphics.setColor(8991361);
        // The band is widened by 38 scaled pixels above the usual dialog band.
        Calculator.fillArea(0, Layout.dialogBandY - (int)(Layout.scale*38.0F), 176, Layout.dialogBandH + (int)(Layout.scale*38.0F));

        GameState.graphics.setColor(294843);
        GameState.graphics.fillRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW  + 1, Layout.dialogH + 1, 6,6);
        GameState.graphics.setColor(8974079);
        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH, 6,6);

        GameState.graphics.setColor(GameState.skyColor);
        // The area below Camera.hudTop is filled with the sky colour.
        Calculator.fillArea(0, Camera.hudTop, 176, 205 - Camera.hudTop);

        showSoftkeys(-1, 1, 0);

        // write headers.
        GameState.fonts[1].setPalette(0);
        Calculator.drawTextId(72, 1,88, ScreenMetrics.dialogMessageY, 3);
        GameState.fonts[0].setPalette(1);
        // margin is seven quarters of font 1's frame height: a height of 16 gives 28.
        int margin = (GameState.fonts[1].getFrameHeight(0) * 7) >> 2;

        // Objective of the level
        switch(GameState.raceSetup[7])
        {
          // The objective sentence is objectiveTexts[objective][6] with one value inserted:
          // objective 0 the finish place (rank + 1), 1 the pickups, 4 the crashes and 6 the first
          // target; 2, 3 and 5 get an empty value.
          case 0:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.finishRank + 1)), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 1:
            // With one pickup or fewer the next string id is used instead.
            GameState.drawWrapped(GameState.pickups > 1 ? GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.pickups)), 0, 176)
                : GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6] + 1), String.valueOf(GameState.pickups)), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 2:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), ""), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 3:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), ""), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 4:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.crashCount)), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 5:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), ""), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 6:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.targets[0])), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
        }

        // Options
        GameState.fonts[1].setPalette(1);
        // Question text 33 is wrapped to the full width.
        Calculator.drawLines(Calculator.wrap(Strings.getText(33), 1, 176), 1, Layout.dialogTextX, Layout.dialogQuestionY, 3);

        for(int row = 0; row < 2; row++)
        {
          // If selected, highlight
          if(row == GameState.menuIndex[1])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.dialogX + 1, Layout.dialogOptionY + row * Layout.dialogOptionSpacing + Layout.dialogHighlightOffsetY, Layout.dialogW - 1, Layout.menuHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          // Yes/No
          Calculator.drawTextId((row == 0) ? 21 : 22, 1, 88, Layout.dialogOptionY + row * Layout.dialogOptionSpacing, 3);
        }
        GameState.dirty[1] = false;
      }

      GameState.backEnabled = (GameState.menuIndex[1] == 0); // Disable back key when on yes option
      if(GameState.handleMenuInput(1, 2, 11, 12, true))
      {
        GameState.backEnabled = true;
        // Answer 1 stops the sound and leaves through state 43; answer 0 restarts the race at the
        // countdown.
        switch(GameState.menuIndex[1])
        {
          case 1:
          {
            if (Strings.isPlaying(0)) Strings.stop(0);
            Calculator.setState(43);
          }
          break;
          case 0: // Play again
            Display.startRace();
            Calculator.setState(52);
            break;
        }
      }
      break;
    }

    case 48: // Hint pages during the race
    {
      if(GameState.needsRedraw || GameState.firstFrame)
      {
        // A resume puts the hint back on page 0.
        if(GameState.resumed)
          GameState.menuIndex[1] = 0;
        GameState.graphics.setColor(GameState.skyColor);
        ClipHelper.setGameClip();
        GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
        GameState.renderScene();
        if(GameState.testDrive)
        {
          if(GameState.tutorialStep < 8)
            GameState.updateTutorialCar();
          else
            ClipHelper.drawHud();
        }
        else
        {
          ClipHelper.drawHud();
        }
        GameState.dirty[1] = true;
        GameState.needsRedraw = false;
      }

      if(GameState.dirty[1] || GameState.firstFrame)
      {
        // The page text is wrapped to hintTextWidth; menuIndex[1] indexes hintIds.
        byte[] lines = Calculator.wrap(Strings.getText(GameState.hintIds[GameState.menuIndex[1]]), 0, Layout.hintTextWidth);
        GameState.needsRedraw = false;
        ClipHelper.setClip(0, 0, 176, 205);
        GameState.graphics.setColor(0);
        // The area below the race view is blanked: a fixed band of hudHeight when the HUD is
        // hidden, otherwise everything from Camera.hudTop down.
        if(GameState.hudHidden)
        {
          Calculator.fillArea(0, 205 - ScreenMetrics.hudHeight, 176, ScreenMetrics.hudHeight);
        }
        else
        {
          Calculator.fillArea(0, Camera.hudTop, 176, 205 - Camera.hudTop);
        }
        // The frame is hintFrameExtra taller than its inner box, which is inset 10 on each side.
        GameState.drawFrame(Layout.hintFrameX, Layout.hintFrameY, Layout.hintFrameW, Layout.hintFrameH + Layout.hintFrameExtra, Layout.hintFrameX + 10, Layout.hintFrameY + 10, Layout.hintFrameW - 20, Layout.hintFrameH - 20, 0, 294843,
            8974079);
        GameState.graphics.setColor(GameState.hintColor);
        showSoftkeys(2, -1, 0);
        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(GameState.pauseMenuItems[GameState.menuIndex[0]], 1, 88, Layout.hintTitleY, 3);
        GameState.fonts[0].setPalette(1);
        Calculator.drawLines(lines, 0, 88, 102, 3);
        GameState.dirty[1] = false;
      }

      // offset runs 3, 2, 1, 0, 1, 2 over six frames. Each arrow's background is cleared at twice
      // the arrow size before the arrow is drawn shifted outward by offset.
      int bob = GameState.frameCount % 6 - 3;
      int arrowH = GameState.sprites[44].getFrameHeight(7);
      int arrowW = GameState.sprites[44].getFrameWidth(7);
      int offset = bob > 0 ? bob : -bob;
      GameState.graphics.setColor(294843);
      if(GameState.menuIndex[1] > 0)
      {
        GameState.graphics.fillRect(Layout.hintArrowLeftX - (arrowW << 1), Layout.hintArrowY - (arrowH >> 1), arrowW << 1, arrowH << 1);
        GameState.sprites[44].paintFrame(GameState.graphics, 7, Layout.hintArrowLeftX - offset, Layout.hintArrowY, 1);
      }
      if(GameState.menuIndex[1] < GameState.hintIds.length - 1)
      {
        GameState.graphics.fillRect(Layout.hintArrowRightX, Layout.hintArrowY - (arrowH >> 1), arrowW << 1, arrowH << 1);
        GameState.sprites[44].paintFrame(GameState.graphics, 7, Layout.hintArrowRightX + offset, Layout.hintArrowY, 0);
      }
      GameState.fonts[0].setPalette(1);
      GameState.drawString((GameState.menuIndex[1] + 1) + "/" + GameState.hintIds.length, 0, 88,
          Layout.hintPageY, 17);

      // Page changes read keys 13 or 5 and 14 or 7 at negative values, stop at the first and last
      // page, and play sound 14.
      if((GameState.keys[13] < 0 || GameState.keys[5] < 0) && GameState.menuIndex[1] > 0)
      {
        if(GameState.soundOn)
          Strings.play(14, 0, 1);
        GameState.menuIndex[1]--;
        GameState.dirty[1] = true;
      }
      if((GameState.keys[14] < 0 || GameState.keys[7] < 0) && GameState.menuIndex[1] < GameState.hintIds.length - 1)
      {
        if(GameState.soundOn)
          Strings.play(14, 0, 1);
        GameState.menuIndex[1]++;
        GameState.dirty[1] = true;
      }
      if(GameState.keys[19] == 1)
      {
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15])
          Strings.stop(0);
        if(!Strings.isPlaying(0) && GameState.soundOn)
          Strings.play(15, 0, 1);
        // Back here uses Calculator.goBack rather than Display.goBack.
        Calculator.goBack();
      }
      break;
    }

    /*********** Game ***************** */

    case 49:
    {
      // State 49 is one frame of racing: finish tests, clocks and timers, challenge checks,
      // driving, the speed display, drawing, the camera blend and the finish sequence. firstStat
      // and secondStat hold the two challenge figures.
      int firstStat, secondStat;
      // Restart the race music after the device was resumed
      if(GameState.resumed && GameState.previousState == 52)
      {
        GameState.resumeSound = true;

        // After a resume from the countdown, sound restarts. With effects on this only happens
        // when channel 0 is idle, channelStates[0] is not 2 or 0 and the current sound is not 13;
        // the race sound raceSetup[5] (music) or [8] (effects) is preloaded and then played.
        if(GameState.soundEffects){
          if(Strings.currentSound[0] != 13 && ! Strings.isPlaying(0) && Strings.channelStates[0] != 2 && Strings.channelStates[0] != 0)
          {
            GameState.engineSoundPlaying = false;
            if(GameState.musicOn)
              Strings.preload(GameState.raceSetup[5], 0);
            else if(GameState.soundEffects)
              Strings.preload(GameState.raceSetup[8], 0);
          }
        }
        else{
          GameState.engineSoundPlaying = false;
          if(GameState.musicOn)
            Strings.preload(GameState.raceSetup[5], 0);
        }

        if(!GameState.engineSoundPlaying){

          if(GameState.musicOn){
            Strings.play(GameState.raceSetup[5], 0, 0);
            GameState.musicPlaying = true;
          }
          else if(GameState.soundEffects && GameState.previousState != 53)
          {
            Strings.play(GameState.raceSetup[8], 0, 1);
            GameState.musicPlaying = false;
          }
          GameState.resumeSound = false;
        }
      }


      GameState.graphics.setColor(GameState.skyColor);
      ClipHelper.setGameClip();
      GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);


      // see if we have finished the level by any condition
      if(GameState.raceType == 2 || GameState.raceType == 6)
      {
        // Types 2 and 6 end when raceTime runs out or their counter reaches targets[2]:
        // raceStats[8] for type 2 and raceStats[2] for type 6.
        GameState.raceFinished = (GameState.raceTime <= 0)|| (GameState.raceType == 2 && GameState.raceStats[8] >= GameState.targets[2]) || (GameState.raceType == 6 && GameState.raceStats[2] >= GameState.targets[2]) ;
      }
      else if(GameState.raceType == 1)
      {
        // Type 1 ends when time runs out or pickups reach targets[0].
        GameState.raceFinished = (GameState.raceTime <= 0) ||  (GameState.pickups >= GameState.targets[0]);
      }
      else
      {
        // All other types end once the lap count passes raceLimit; type 4 also ends at three
        // crashes.
        GameState.raceFinished = (GameState.playerCar.lap > GameState.raceLimit) || (GameState.raceType == 4 && GameState.crashCount == 3);
      }

      if( !GameState.raceFinished && (GameState.playerCar.gear != -1))
      {
        if (GameState.raceType == 3 ||  GameState.raceType == 4 ||  GameState.raceType == 5)
          GameState.raceTime += GameState.frameMillis;
        else if(GameState.raceType == 2 || GameState.raceType == 6 || GameState.raceType == 1)
          GameState.raceTime -= GameState.frameMillis;
      }


      if(GameState.messageTimer >=0)
        GameState.messageTimer -=GameState.frameDelta;
      if(GameState.slowMotion>0)
      {
        GameState.slowMotion-=GameState.frameDelta;
        if(GameState.slowMotion <= 0 || GameState.raceFinished)
        {
          GameState.slowMotion = 0;
          GameState.needsRedraw = true;
          GameState.slowMotionActive = false;
        }
        else
        {
          GameState.frameDelta/=3;
          GameState.slowMotionActive = true;
        }
      }
      if(GameState.comboTimer>0)
      {
        GameState.comboTimer-= GameState.frameDelta;
        // Award the combo once its timer runs out
        if(GameState.comboTimer <= 0)
        {
          int index = 0;
          boolean doubled = GameState.doubleScore.active;
          while(GameState.comboPoints > GameState.comboThresholds[index] && index < GameState.comboThresholds.length - 1) index++;

          GameState.score += GameState.comboThresholds[index] - GameState.comboPoints;
          GameState.stats[13] += GameState.comboThresholds[index] - GameState.comboPoints;

          if(doubled)
          {
            GameState.score += GameState.comboThresholds[index];
            GameState.stats[13] += GameState.comboThresholds[index];
          }

          GameState.eventFlags |= 0x40;
          Calculator.showBonus(index, doubled);
          GameState.comboCount = 0;
          GameState.comboPoints = 0;
        }
      }

      if(!GameState.slowMotionActive)
      {
        if(GameState.boostTimer>0)
          GameState.boostTimer-=GameState.frameDelta;
      }

      if(GameState.shake > 0)
      {
        GameState.shake -= (Camera.shakeDecay * GameState.frameDelta) >> 12;
        if(GameState.shake < 0)
          GameState.shake = 0;
      }

      int level, world;
      if(GameState.careerMode)
      {
        world = GameState.world;
        level = GameState.level;
      }
      else
      {
        world = GameState.raceSetup[1];
        level = GameState.raceSetup[2];
      }

      // check challenge goals
      if(GameState.raceMode == 0)
      {

        firstStat = GameState.raceStats[GameState.challenges[world][level][0]];
        if(GameState.challenges[world][level][0] == 8)
          firstStat = firstStat/1000;

        if(GameState.challenges[world][level][0] == 5 && !GameState.metricUnits)
        {
          firstStat = (firstStat*1609)/1000;
        }

        if (GameState.challenges[world][level][0] != 6)
        {
          if (firstStat >= GameState.challenges[world][level][2] && GameState.challengeDone[0] == -1)
          {
            GameState.challengeDone[0] = 1;
            if (GameState.challengeRecords[world][level][0] == -1)
            {
              Calculator.showBonus(1111, false);
            }
          }
        }
        else
        {
          if (firstStat <= GameState.challenges[world][level][2] && GameState.raceFinished && GameState.challengeDone[0] == -1)
          {
            GameState.challengeDone[0] = 1;
            if (GameState.challengeRecords[world][level][0] == -1)
            {
              Calculator.showBonus(1111, false);
            }
          }
        }

        secondStat = GameState.raceStats[GameState.challenges[world][level][1]];
        if(GameState.challenges[world][level][1] == 8)
          secondStat = secondStat/1000;

        if(GameState.challenges[world][level][1] == 5 && !GameState.metricUnits)
        {
          secondStat = (secondStat*1609)/1000;
        }

        if(GameState.challenges[world][level][1] != 6)
        {
          if(secondStat >= GameState.challenges[world][level][3] && GameState.challengeDone[1] == -1)
          {
            GameState.challengeDone[1] = 1;

            if(GameState.challengeRecords[world][level][1] == -1)
              Calculator.showBonus(2222, false);
          }
        }
        else
        {
          if(secondStat <= GameState.challenges[world][level][3] && GameState.raceFinished && GameState.challengeDone[1] == -1)
          {
            GameState.challengeDone[1] = 1;

            if(GameState.challengeRecords[world][level][1] == -1)
              Calculator.showBonus(2222, false);
          }
        }
      }

      //update background
      ClipHelper.drivePlayer(GameState.frameDelta);

      ClipHelper.updateTraffic(GameState.frameDelta);

      initRandomOffsets();


      // update car display speed
      if(GameState.raceFinished)
      {
        GameState.displaySpeed = GameState.speed;
        GameState.boostSpeed = GameState.speed;
        GameState.trailSpeed = GameState.speed;
      }
      else if (!GameState.slowMotionActive && NumberFormatter.boostTime <= 0)
      {
        if(GameState.speed == 4096 && ! GameState.topSpeedSoundPlayed)
        {
          if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[30]) Strings.stop(0);
          if(! Strings.isPlaying(0))
          {
            if(GameState.soundOn)
              Strings.play(30, 0, 1);
            GameState.topSpeedSoundPlayed = true;
          }
        }
        else if(GameState.speed < 4096)
        {
          GameState.topSpeedSoundPlayed = false;
        }
        if(GameState.playerCar.gear == 0)
          GameState.speed = GameState.trailSpeed;
        if(GameState.displaySpeed != GameState.speed)
          GameState.displaySpeed = GameState.speed;
        else
          GameState.boostSpeed = GameState.displaySpeed;
        GameState.trailSpeed = GameState.displaySpeed;
      }
      else
      {
        GameState.displaySpeed = GameState.speed;
        if(GameState.playerCar.gear == 0) GameState.speed = GameState.trailSpeed;

        if(GameState.slowMotionActive)
        {
          int gap;
          if((gap = (GameState.displaySpeed - GameState.boostSpeed)) > 0)
          {
            GameState.boostSpeed += (GameState.frameDelta * gap) / GameState.slowMotion;
          }
          if(GameState.boostSpeed > GameState.displaySpeed) GameState.boostSpeed = GameState.displaySpeed;
        }
        else{
          GameState.boostSpeed = GameState.displaySpeed;
        }

        if(NumberFormatter.boostTime > 0)
        {
          int gap;
          if((gap = (GameState.trailSpeed - GameState.displaySpeed)) > 0)
          {
            int v = ((gap << 12) / NumberFormatter.boostTime);
            GameState.trailSpeed -= (v * GameState.frameDelta) >> 12;
          }
          if(GameState.trailSpeed < GameState.displaySpeed) GameState.trailSpeed = GameState.displaySpeed;
        }
        else if(GameState.playerCar.gear  != 0)
        {
          GameState.trailSpeed = GameState.displaySpeed;
        }
      }

      GameState.renderScene();
      ClipHelper.drawHud();

      // Blend the camera towards the gear's settings
      if(GameState.cameraBlend>0)
      {
        GameState.cameraBlend-=GameState.frameDelta;
        if(GameState.cameraBlend < 0)
          GameState.cameraBlend = 0;

        GameState.cameraBack = GameState.gearCameraBack[GameState.playerCar.gear] + ((GameState.cameraBack - GameState.gearCameraBack[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
        GameState.cameraFront = GameState.gearCameraFront[GameState.playerCar.gear] + ((GameState.cameraFront - GameState.gearCameraFront[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
        GameState.cameraHeight = GameState.gearCameraHeight[GameState.playerCar.gear]+ ((GameState.cameraHeight - GameState.gearCameraHeight[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
      }


      // Level complete condition
      if(GameState.raceFinished)
      {
        // Each race type has its own win rule. Type 5 needs first place and type 1 needs pickups
        // reaching targets[2]. Types 0, 2, 3 and 6 need a rank of 2 or better. Type 4 needs fewer
        // than 3 crashes, and that count then becomes the rank.
        GameState.raceWon = false;

        if(GameState.raceType == 5)
          GameState.raceWon = (GameState.finishRank == 0);
        else
        if(GameState.raceType == 1)
          GameState.raceWon = (GameState.pickups >= GameState.targets[2]);
        else
        if(GameState.raceType == 0)
        {
          GameState.raceWon = GameState.finishRank <= 2;
        }
        else if(GameState.raceType == 4)
        {
          GameState.raceWon = GameState.crashCount < 3;
          if(GameState.raceWon) GameState.finishRank = GameState.crashCount;
        }
        else if(GameState.raceType == 3)
        {
          GameState.lastTime = 0L;
          GameState.raceWon = (GameState.finishRank < 3);
        }
        else if(GameState.raceType == 2 || GameState.raceType == 6)
        {
          GameState.raceWon = (GameState.finishRank < 3);
        }

        ClipHelper.setGameClip();

        if(GameState.raceWon && (GameState.raceMode != 1))
        {
          if (GameState.challengeRecords[world][level][0] == -1) GameState.challengeRecords[world][level][0] = GameState.challengeDone[0];
          if (GameState.challengeRecords[world][level][1] == -1) GameState.challengeRecords[world][level][1] = GameState.challengeDone[1];
        }

        if(GameState.finishSoundPending)
        {
          if(GameState.soundEffects){
            Strings.play(28, 0, 1);
          }
          GameState.finishSoundPending = false;
        }

        if (GameState.playerCar.speed == 0)
        {
          if(GameState.finishTimer > 8192L)
          {
            if(GameState.raceWon)
            {
              GameState.resultsSaved = false;
              Calculator.setState(54);
            }
            else
            {
              Calculator.setState(47);
            }
            break;
          }
          GameState.finishTimer += GameState.frameDelta;
        }
      }


      GameState.needsRedraw =  false;
    }
    break;

    //===================================================================
    case 50: // Crash
    //===================================================================
      ClipHelper.updateCrash();
      GameState.graphics.setColor(GameState.skyColor);
      ClipHelper.setGameClip();

      GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
      GameState.renderScene();

      ClipHelper.drawHud();

      GameState.crashTimer -= GameState.frameDelta;
      if(GameState.crashTimer<= 0)
      {
        GameState.keys[15] = 0;

        if(GameState.raceType != 4)
          GameState.streak=0;
        else
          GameState.crashCount ++;

        NumberFormatter.resetCars();
        NumberFormatter.resetEffects();

        GameState.effectOverlay.active = false;

        GameState.hudHidden = false;
        GameState.fadeTimer = 819;
        int penalty = 0;
        GameState.transitionTo(53, 49);
        if(GameState.raceSetup[4] == 0)
          penalty = GameState.score / 4;
        else
          penalty = GameState.score /2;

        Calculator.showBonus(-penalty, GameState.doubleScore.active);
        GameState.score -= penalty;
        GameState.stats[14] -= penalty;
        GameState.stats[15]++;
      }

      break;
    //===================================================================
    case 52: // Race start countdown
    //===================================================================
    {
      GameState.finishSoundPending = true;

      GameState.musicStarted = false;
      if(GameState.resumed && GameState.previousState == 42 && (GameState.soundOn || GameState.soundEffects))
        Strings.preload(13, 0);

      GameState.graphics.setColor(GameState.skyColor);
      ClipHelper.setGameClip();
      GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

      if(GameState.countdownStep>=5)
        ClipHelper.drawHud();

      if(GameState.countdownStep>=3)
        GameState.countdownTimer +=GameState.frameDelta;

      NumberFormatter.updateCountdown(GameState.frameDelta);

      int countdownFrame = -1;
      GameState.messageTimer = 0;

      if(GameState.raceType == 5)
      {
        GameState.playerCar.topSpeed = 350;
      }
      else
      {
        GameState.playerCar.topSpeed = 200;
      }

      // hold back the car till the countdown is finished
      if(GameState.raceType == 2 || GameState.raceType == 3 || GameState.raceType==6 || GameState.raceType == 1)
      {
        if(GameState.countdownStep > 4 && GameState.countdownStep<=7 )
        {
          GameState.playerCar.speed=0;
        }
      }

      int fraction;
      switch(GameState.countdownStep)
      {
        case 0:
          GameState.messageTimer = 0;
          GameState.countdownStep++;
          GameState.zoom = 1024;
          break;
        case 1:
          GameState.countdownSoundPlayed = false;
          GameState.countdownStep++;
          break;
        case 2:
          GameState.countdownStep++;
          GameState.countdownTimer=0;
          break;
        case 3:
          GameState.cameraBack = Camera.baseOffset;
          // The countdown camera starts 800 behind Camera.baseOffset and pulls in over 6144 (1.5
          // s) with a squared falloff. For example, at countdownTimer 3072, fraction is 2048, which
          // inverts to 2048 and squares to 1024, giving +200.
          fraction=(GameState.countdownTimer<<12)/6144;
          if(fraction>4096) fraction=4096;
          fraction=4096-fraction;
          fraction=(fraction*fraction)>>12;
          GameState.cameraBack+=(fraction*800)>>12;
          if(GameState.cameraBack<Camera.baseOffset) GameState.cameraBack=Camera.baseOffset;
          if (GameState.playerCar.gear  != -1)
          {
            GameState.playerCar.gear  = 0;
          }
          if(GameState.countdownTimer> 6144)
          {
            if(GameState.raceSetup[4] == 1)
            {
              GameState.boostSpeed = 4096;
              GameState.speed = 4096;
            }

            GameState.countdownTimer =0;
            GameState.countdownStep++;
          }
          break;

        case 4:
          GameState.cameraBack=Camera.baseOffset;
          if ((GameState.playerCar.gear  == -1) && (GameState.playerCar.segment == GameState.startSegment - 2))
          {
            GameState.countdownTimer = 0;
            GameState.playerCar.speed=0;
            GameState.countdownStep++;
          }
          else
          if (GameState.playerCar.gear  != -1)
          {
            if(GameState.countdownTimer > 2457)
            {
              GameState.countdownTimer =0;
              GameState.countdownStep++;
            }
          }
          break;
        case 5:
          GameState.cameraBack=Camera.baseOffset;
          if(GameState.raceSetup[4] == 1  )
          {
            if(GameState.punchTimer > 4096 )
            {
              if(Strings.isPlaying(0) && Strings.currentSound[0] != 13 ) Strings.stop(0);

              if(GameState.soundOn && ! Strings.isPlaying(0) && !GameState.countdownSoundPlayed)
              {
                GameState.countdownSoundPlayed = true;
                Strings.play(13, 0, 1);
              }
            }
          }
          else
          {
            if(Strings.isPlaying(0) && Strings.currentSound[0] != 13 ) Strings.stop(0);

            if(GameState.soundOn && ! Strings.isPlaying(0) && !GameState.countdownSoundPlayed)
            {
              GameState.countdownSoundPlayed = true;
              Strings.play(13, 0, 1);
            }
          }
          countdownFrame = 12;
          if(GameState.raceSetup[4] == 1 && GameState.punchTimer<4096 )
          {
            countdownFrame = -1;
            //ACCELERATION PUNCH
            GameState.countdownTimer = 0;
            if(GameState.displaySpeed < GameState.boostSpeed)
            {
              GameState.countdownTimer = 0;
              GameState.displaySpeed += GameState.frameDelta>>1;
              if(GameState.displaySpeed > GameState.boostSpeed)
                GameState.displaySpeed = GameState.boostSpeed;

              GameState.trailSpeed = GameState.displaySpeed;
            }
            GameState.punchTimer +=GameState.frameDelta>>1;
          }

          if(GameState.countdownTimer> 6144)
          {
            GameState.countdownTimer =0;
            GameState.countdownStep++;
          }
          break;
        case 6:
          GameState.cameraBack=Camera.baseOffset;
          countdownFrame = 13;
          if(GameState.countdownTimer> 6144)
          {
            GameState.countdownTimer =0;
            GameState.countdownStep++;
            countdownFrame = 14;
          }
          break;
        case 7:
          countdownFrame = 14;
          if(GameState.countdownTimer> 6144)
          {
            GameState.countdownTimer =0;
            GameState.countdownStep++;
            countdownFrame = -1;
          }
          break;
        case 8:
        {
          countdownFrame = -1;
          GameState.playerCar.gear  = 1;
          GameState.playerCar.speed=0;
          GameState.messageTimer = 3000;
          // The launch value decides the start gear. fraction reaches 4096 once launchRev is 512 above
          // 1024, so a launchRev of 1536 or more starts the car in gear 6. Otherwise it starts in
          // gear 1.
          fraction=((GameState.launchRev-1024)<<12)/512;
          if(fraction>=4096)
          {
            GameState.playerCar.gear  = 6;
            GameState.playerCar.setGear(6);
          }
          if((Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[17] && Strings.currentSound[0] != 17 ) || Strings.currentSound[0] == 13 )
          {
            Strings.stop(0);
          }

          if(! Strings.isPlaying(0) && GameState.soundEffects)
          {
            Strings.play(17, 0, 1);
            GameState.engineSoundPlaying = true;
          }
          Calculator.setState(49);
          GameState.eventFlags |= 0x40000;
        }
        break;
      }
      if(GameState.raceType == 6 || GameState.raceType == 1 || GameState.raceType == 2 || GameState.raceType ==3)
        ClipHelper.drivePlayer(GameState.frameDelta);
      GameState.renderScene();

      ClipHelper.drawHud();
      ClipHelper.setGameClip();
      if(countdownFrame != -1)
        GameState.countdownSprite.paintFrame(GameState.graphics, countdownFrame, 88,102, 0);

      if(GameState.keys[15] > 0 || GameState.keys[11] > 0 || GameState.keys[6] > 0 || GameState.keys[3] > 0)
      {
        if(GameState.keys[15] == 1 || GameState.keys[11] == 1 || GameState.keys[6] == 1 || GameState.keys[3] == 1)
          NumberFormatter.vibrate(18, 4096, false, 10);

        GameState.playerCar.rev(GameState.frameDelta);
        GameState.zoom += (Math.min(Math.max(GameState.frameDelta * 3, 0), 4096) * (1792 - GameState.zoom)) >> 12;
      }
      else
        GameState.zoom += (Math.min(Math.max(GameState.frameDelta * 3, 0), 4096) * (1024 - GameState.zoom)) >> 12;

    }
    break;

    //===================================================================
    case 53: // Fade out, then put the car back on the track
    {
      GameState.graphics.setColor(0);
      ClipHelper.setClip(0, 0, 176, 205);
      GameState.graphics.fillRect(0, 0, 176, 205);

      GameState.fadeTimer-=GameState.frameDelta;
      if(GameState.fadeTimer < 0 )
      {
        GameState.playerCar.placeAt(GameState.playerCar.lap, GameState.playerCar.segment, GameState.playerCar.lane, 0);
        while(((GameState.trackFlags[GameState.playerCar.segment]) & 0xf000) == 32768) {GameState.playerCar.advance(1024);}

        GameState.savedTopSpeed = GameState.playerCar.topSpeed;
        GameState.playerCar.crashed= false;
        GameState.playerCar.airborne = false;
        GameState.playerCar.slide = 0;
        NumberFormatter.boostTime = 0;
        NumberFormatter.boostTarget = -1;
        NumberFormatter.resetBoost();
        if(GameState.raceType != 2 && GameState.raceType != 3 && GameState.rivalCar.active){
          GameState.rivalCar.placeAt(GameState.playerCar.lap, GameState.playerCar.segment, GameState.playerCar.lane, 9216);
          GameState.rivalCar.speed =0;
          GameState.rivalCar.topSpeed =0;
          GameState.rivalCar.offset = 0;
          GameState.rivalCar.resetState();
        }
        if(GameState.raceType == 5 )
        {
          if(GameState.playerCar.lap < 2)
          {
            GameState.bonusTime += 30;
            GameState.unlockAchievement(15);
          }
        }
        if(GameState.raceType != 2 && GameState.raceType != 3)
          GameState.ghostCar.active = false;
        GameState.cameraDistance = 16384;
        Calculator.resetInput();
        if (GameState.testDrive)
        {
          Calculator.setState(59);
        }
        else
        {
          Calculator.resumeState();
        }
      }
    }

    break;
    // ===========================
    // Race results
    case 54:
      if(GameState.resumed){
        prepareResultScreen();
        GameState.resultSoundPlayed = false;
      }

      if(!GameState.resultSoundPlayed){
        if(Strings.isPlaying(0)) Strings.stop(0);
        if(! Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(1, 0, 1);
          GameState.resultSoundPlayed = true;
        }
      }

      if(!GameState.resultsSaved)
      {
        if(GameState.raceMode==0)
        {
          int bestWorld = GameState.careerMode ? GameState.world : GameState.raceSetup[1];
          int bestLevel = GameState.careerMode ? GameState.level : GameState.raceSetup[2];

          // Keep the best result of this level
          if(GameState.raceType != 0 && GameState.raceType!=4 && GameState.raceType != 3 && GameState.raceType != 5)
          {
            if(GameState.raceType== 2)
            {
              if(GameState.bestResults[bestWorld][bestLevel] == -1|| GameState.raceStats[8] > GameState.bestResults[bestWorld][bestLevel])
              {
                GameState.bestResults[bestWorld][bestLevel] = GameState.raceStats[8];
              }
            }
            else if(GameState.raceType== 6)
            {
              if(GameState.bestResults[bestWorld][bestLevel] == -1 || GameState.raceStats[2] > GameState.bestResults[bestWorld][bestLevel])
              {
                GameState.bestResults[bestWorld][bestLevel] = GameState.raceStats[2];
              }
            }
            else
            if(GameState.raceType== 1)
            {
              if(GameState.bestResults[bestWorld][bestLevel] == -1 || GameState.pickups > GameState.bestResults[bestWorld][bestLevel])
              {
                GameState.bestResults[bestWorld][bestLevel] = GameState.pickups;
              }
            }
          }
          else
          {
            if(GameState.bestResults[bestWorld][bestLevel] == -1 || GameState.raceTime < GameState.bestResults[bestWorld][bestLevel])
            {
              GameState.bestResults[bestWorld][bestLevel] = GameState.raceTime;
            }
          }

          if(GameState.raceType == 5)
          {
            GameState.score += ItemTables.bonusPoints[GameState.raceSetup[3]] << 1;
            GameState.scoreLines[9][1] = ItemTables.bonusPoints[GameState.raceSetup[3]] << 1;
          }
          else if(GameState.raceType == 1)
          {
            if(GameState.pickups >= GameState.targets[0])
            {
              GameState.finishRank=0;
            }
            else if(GameState.pickups >= GameState.targets[1])
            {
              GameState.finishRank=1;
            }
            else if(GameState.pickups >= GameState.targets[2])
            {
              GameState.finishRank=2;
            }
          }
          else if(GameState.raceType == 4)
          {
            if(GameState.raceWon)
            {
              GameState.finishRank = GameState.crashCount;
            }
          }
          GameState.stats[16]=GameState.score;

          if(GameState.levelRanks[bestWorld][bestLevel] == -1)
          {
            GameState.stars +=2;
            GameState.levelRanks[bestWorld][bestLevel] = (byte)GameState.finishRank;
          }
          else if(GameState.levelRanks[bestWorld][bestLevel] > (byte)GameState.finishRank)
          {
            GameState.levelRanks[bestWorld][bestLevel] = (byte)GameState.finishRank;
          }
          updateScore();
        }
        else if(GameState.raceMode==1)
        {
          if(GameState.raceType == 5)
          {
            GameState.score += (ItemTables.bonusPoints[GameState.raceSetup[3]] << 1);
            GameState.scoreLines[9][1] = ItemTables.bonusPoints[GameState.raceSetup[3]] << 1;
          }
        }

        accumulateScore();

        Calculator.clearKeys();
        GameState.resultsSaved = true;
      }

      GameState.drawResults(GameState.finishRank);

      // Blinking prompt
      if(( GameState.blinkClock & 0x2ff) <= 255)
      {
        GameState.fonts[0].setPalette(1);
        GameState.drawPrompt(147, ScreenMetrics.promptY, 1, 4);
      }

      if(GameState.keys[15] == 1 || GameState.keys[6] == 1)
      {
        if(Strings.isPlaying(0)) Strings.stop(0);
        Calculator.setState(43);
      }
      break;
    // ==========================
    case 55: // Controls screen
      if(!GameState.firstFrame && !GameState.resumed)
      {
        ClipHelper.setClip(0, ScreenMetrics.promptY - Layout.pressKeyOffset, 176, Layout.pressKeyHeight);
        Display.flush();
        ClipHelper.setClip(0, 0, 176, 205);
      }
      else
      {
        GameState.touchMode = true;

        Display.beginScreen();
        ClipHelper.setClip(0, 0, 176, 205);
        GameState.graphics.setColor(296898);
        Calculator.fillArea(0, 0, 176, 205);

        GameState.fonts[1].style = 1;
        Calculator.drawTextId(409, 1, Layout.controlsTitleX, Layout.controlsTitleY, 17);
        GameState.fonts[1].style = 0;
        Calculator.drawTextId(321, 1, Layout.controlsLabelX, Layout.controlsLabelY, 17);

        GameState.sprites[46].paintFrame(GameState.graphics, 4, Layout.controlsIconX, Layout.controlsIconY, 0);

        GameState.sprites[ItemTables.entryTable[0][1]].setPalette(0);
        GameState.sprites[ItemTables.entryTable[0][1]].paintFrame(GameState.graphics, 1, Layout.controlsLeftX, Layout.controlsRowY, 0);
        GameState.sprites[ItemTables.entryTable[1][1]].setPalette(0);
        GameState.sprites[ItemTables.entryTable[1][1]].paintFrame(GameState.graphics, 0, Layout.controlsCenterX, Layout.controlsRowY, 0);
        GameState.sprites[ItemTables.entryTable[2][1]].setPalette(0);
        GameState.sprites[ItemTables.entryTable[2][1]].paintFrame(GameState.graphics, 1, Layout.controlsRightX, Layout.controlsRowY, 0);

        Display.endScreen();
        Display.flush();
      }

      if((GameState.blinkClock & 0x2ff) <= 255)
      {
        GameState.fonts[0].setPalette(1);
        GameState.drawPrompt(6, ScreenMetrics.promptY, 1, 4);
      }

      if(GameState.keys[15] == 1 || GameState.keys[6] == 1)
      {
        Calculator.setState(20);
      }
      break;

    case 56:
      if(GameState.firstFrame || GameState.resumed)
      {
        Display.beginScreen();
        ClipHelper.setClip(0,0,176,205);
        GameState.graphics.setColor(294843);
        Calculator.fillArea(0,0, 176, 205);
        GameState.drawFrame(Layout.briefFrameX, Layout.briefFrameY, Layout.briefFrameW, Layout.briefFrameH, Layout.briefInnerX, Layout.briefInnerY, Layout.briefInnerW, Layout.briefInnerH, 0, 294843, 8974079);

        GameState.fonts[0].style = 1;
        Calculator.drawLines(Calculator.wrap(Strings.getText(410), 0, Layout.helpTextWidth), 0, 88, Layout.helpTextLowY, 3);
        GameState.setSoftkeys(null, Strings.getString(1));
        Display.endScreen();
        Display.flush();
      }

      if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
      {
        GameState.pendingText = null;
        Calculator.setState(4);
      }

      break;

    case 58: // Test drive menu
    {
      int menuX = Layout.testMenuX;
      int menuY = Layout.testMenuY;

      if(GameState.firstFrame || GameState.resumed)
      {
        Display.beginScreen();
        ClipHelper.setClip(0,0, 176, 205);

        Display.drawHeader(GameState.graphics, Strings.getString(204), 26, Strings.getString(2), null, false, false);
        GameState.drawFrame(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameInnerX, Layout.frameInnerY, Layout.frameInnerW, Layout.frameInnerH, 0, 294843, 8974079);

        GameState.fonts[1].style = 1;
        Calculator.drawTextId(204, 1, Layout.helpTitleX, Layout.helpTitleY, 3);

        GameState.setSoftkeys(Strings.getString(2), Strings.getString(1));
        Display.endScreen();

        GameState.needsRedraw = false;
        GameState.dirty[1] = true;
        Display.flush();
      }
      if(GameState.dirty[1])
      {
        if(!GameState.resumed){
          ClipHelper.setClip(Layout.frameX, Layout.frameInnerY, Layout.frameW, Layout.frameInnerH);
          Display.flush();
          ClipHelper.setClip(0, 0, 176, 205);
        }

        GameState.graphics.setColor(0xFFFFFF);
        GameState.graphics.fillRect(Layout.listHighlightX, GameState.menuIndex[1] * Layout.testMenuSpacing + Layout.testHighlightY, Layout.listHighlightW+1, Layout.listHighlightH);

        for(int row = 0; row < GameState.testDriveItems.length; row++)
        {
          if(GameState.menuIndex[1] == row)
          {
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          Calculator.drawTextId(GameState.testDriveItems[row], 1, menuX, menuY + row * Layout.testMenuSpacing, 6);
        }

        GameState.dirty[1] = false;
      }

      if(GameState.handleMenuInput(1, GameState.testDriveItems.length, 11, 12, true))
      {
        Display.openMenu(GameState.menuIndex[1]);
        GameState.testDrive = true;
      }

      if(GameState.keys[19] == 1)
      {
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15]) Strings.stop(0);
        if(! Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(15, 0, 1);
        }
        Display.goBack();
      }
    }

    break;

    case 59: // Test drive tutorial
      if(GameState.resumed)
      {
        if(GameState.musicOn)
          Strings.play(GameState.raceSetup[5], 0, 0);
        else if(GameState.soundEffects && GameState.previousState != 53 && GameState.previousState != 44)
        {
          Strings.play(GameState.raceSetup[8], 0, 1);
        }
      }
      if(GameState.tutorialStep < 8 || GameState.resumed)
      {
        GameState.cameraBack = Camera.baseOffset;
        GameState.updateTutorialCar();
      }

      if(GameState.resumed || GameState.firstFrame)
      {
        GameState.tutorialRedraw = true;
      }

      if(!GameState.resumed && !GameState.tutorialRedraw && GameState.soundEffects && Strings.isPlaying(0) && Strings.currentSound[0] != 16 && Strings.currentSound[0] != GameState.raceSetup[8] && Strings.currentSound[0] != 14 && Strings.currentSound[0] != 15 ) Strings.stop(0);

      // Each step shows a text page, or lets the player drive for a while
      switch(GameState.tutorialStep)
      {
        case 0:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(119, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 1:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(120, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 2:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(121, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 3:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(122, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 4:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(123, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 5:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(124, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 6:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(125, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 7:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            GameState.drawTutorialText(126, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;

        case 8:
          GameState.updateTutorialDrive();
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 5000L)
          {
            GameState.tutorialStep ++;
          }
          break;

        case 9:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(127, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 10:
          GameState.updateTutorialDrive();
          if(GameState.playerCar.speed == 0 && (System.currentTimeMillis()-GameState.tutorialStart) < 5000L)
          {
            GameState.tutorialStep +=2;
          }
          else
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 5000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 11:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(128, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep --;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 12:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(129, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 13:
          GameState.updateTutorialDrive();
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 7000L)
          {
            GameState.tutorialStep ++;
          }
          break;

        case 14:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(130, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 15:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(131, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 16:
          GameState.updateTutorialDrive();
          if(GameState.raceStats[8] >= 5000 && (System.currentTimeMillis()-GameState.tutorialStart) < 8000L)
          {
            GameState.tutorialStep +=2;
          }
          else
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 8000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 17:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(142, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep --;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 18:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(132, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 19:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(133, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 20:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(134, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 21:
          GameState.updateTutorialDrive();
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 7000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 22:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(135, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;

        case 23:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(136, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;

        case 24:
          GameState.updateTutorialDrive();

          if((GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1) && ((System.currentTimeMillis()-GameState.tutorialStart) < 5000L))
          {
            GameState.tutorialStep +=2;
            GameState.tutorialStart = System.currentTimeMillis();
          }
          else
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 5000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 25:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(143, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep --;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 26:
          GameState.updateTutorialDrive();
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 5000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 27:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(137, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 28:
          GameState.updateTutorialDrive();
          if(GameState.speed == 4096 && (System.currentTimeMillis()-GameState.tutorialStart) < 6000L)
          {
            GameState.tutorialStep +=2;
          }
          else
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 6000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 29:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(144, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep --;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 30:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(138, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 31:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(139, true);
            GameState.tutorialRedraw = false;
          }
          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;
        case 32:
          GameState.updateTutorialDrive();
          if((GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1) && ((System.currentTimeMillis()-GameState.tutorialStart) < 6000L))
          {
            GameState.tutorialStep +=2;
          }
          else
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 6000L)
          {
            GameState.tutorialStep ++;
          }
          break;

        case 33:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(145, true);
            GameState.tutorialRedraw = false;
          }

          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep --;
            GameState.tutorialStart = System.currentTimeMillis();
            GameState.tutorialRedraw = true;
          }
          break;

        case 34:
          GameState.updateTutorialDrive();
          if( (System.currentTimeMillis()-GameState.tutorialStart) > 6000L)
          {
            GameState.tutorialStep ++;
          }
          break;
        case 35:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(140, true);
            GameState.tutorialRedraw = false;
          }

          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.tutorialStep ++;
            GameState.tutorialRedraw = true;
          }
          break;
        case 36:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(141, true);
            GameState.tutorialRedraw = false;
          }

          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.raceFinished = true;
            Calculator.setState(43);
          }
          break;

        case 37:
          if(GameState.tutorialRedraw)
          {
            GameState.graphics.setColor(GameState.skyColor);
            ClipHelper.setGameClip();
            GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);

            GameState.renderScene();
            ClipHelper.drawHud();
            GameState.drawTutorialText(146, true);
            GameState.tutorialRedraw = false;
          }

          if(GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1)
          {
            GameState.raceFinished = true;
            Calculator.setState(43);
          }
          break;
      }
      break;

    case 60:
      if(Display.updateMenu(1))
      {
        if(GameState.menuIndex[1] == 0)
        {
          GameState.testDrive = true;
          GameState.testDriveFromStatus = true;
          GameState.testDriveMenu = false;
          Calculator.clearKeys();
          Calculator.setState(41);
        }
        else
        {
          GameState.testDriveMenu = false;
          Calculator.clearKeys();
          Display.openMenu(0);
        }
      }
      break;

    case 61: // Time trial
      GameState.raceMode = 1;
      drawSelectScreen(1);
      break;

    case 62:
      drawChoiceScreen(1);
      break;

    case 63:
      drawCarShop();
      break;
  }

  GameState.updateCount ++;
  GameState.idleCounter ++;
  if(GameState.idleCounter > GameState.idleLimit && GameState.idleMusicPending)
  {
    Strings.play(0, 0, 1);
    GameState.musicStarted = true;
    GameState.idleMusicPending = false;
  }
}


// Progress bar, stats, shop and selection screens.

    static void updateRaceProgress() {
        int oldStep = GameState.xpLevel;
        GameState.stepChanged = (GameState.xpLevel = GameState.levelForXp(GameState.experience)) > oldStep;

        final int barWidth = 176 - Layout.progressBarInset;
        // Clamping to 29 keeps levelStartXp[cappedStep] in range once the final step 30 is
        // reached.
        final int cappedStep = (GameState.xpLevel < 30) ? GameState.xpLevel : 29;
        // The bar position is the share of the way between this step's start and end XP.
        // With a bar of 160, ends at 100 and 200, and an XP of 150, it is 80. This needs step
        // to be at least 1, and the two ends must differ.
        GameState.barFill = (barWidth * (GameState.experience - GameState.levelStartXp[cappedStep - 1]))
                / (GameState.levelStartXp[cappedStep] - GameState.levelStartXp[cappedStep - 1]);

        if (GameState.xpLevel != 30) {
            // rankBand becomes the first band whose limit is above the step. If no limit is above
            // it and step is not 30, rankBand keeps its old value.
            for (int i = 0; i < GameState.rankBandLevels.length; i++) {
                if (GameState.xpLevel < GameState.rankBandLevels[i]) {
                    GameState.rankBand = i;
                    break;
                }
            }
        } else {
            GameState.rankBand = GameState.rankBandLevels.length;
        }

        checkAchievements();
        GameState.putCarsOnSale();
    }

    private static void drawGraphBar(int currentValue, int previewValue, int type, int x, int y) {
        final short[] stats = GameState.carStats[GameState.raceSetup[0]];
        int maxVal = (stats[type] * (100 + GameState.upgradeStep[type + 1] * GameState.upgradeLevels[type + 1])) / 100;

        if (type == 1) {
            maxVal = stats[type] + GameState.upgradeStep[type + 1] * GameState.upgradeLevels[type + 1];
        }

        int lowWidth;
        int highWidth;
        int color;

        if (currentValue < previewValue) {
            lowWidth = (Layout.statBarWidth * currentValue) / maxVal;
            highWidth = (Layout.statBarWidth * previewValue) / maxVal;
            color = (type == 2) ? 16711680 : 51200;
        } else {
            lowWidth = (Layout.statBarWidth * previewValue) / maxVal;
            highWidth = (Layout.statBarWidth * currentValue) / maxVal;
            color = (type == 2) ? 51200 : 16711680;
        }

        final int startX = x + lowWidth;
        final int endX = x + highWidth;
        final int barEnd = x + Layout.statBarWidth;

        for (int i = 1; i < Layout.statBarHeight; i++) {
            if (endX < barEnd) {
                GameState.graphics.setColor(0);
                GameState.graphics.drawLine(endX, y + i, barEnd, y + i);
            }
            if (lowWidth < highWidth) {
                GameState.graphics.setColor(color);
                GameState.graphics.drawLine(startX, y + i, endX, y + i);
            }
        }
    }

    private static boolean stepAnimation() {
        final int barWidth = 176 - Layout.progressBarInset;
        final int currentStep = (GameState.xpLevel < 30) ? GameState.xpLevel : 29;
        final int target = (barWidth * (GameState.experience - GameState.levelStartXp[currentStep - 1]))
                / (GameState.levelStartXp[currentStep] - GameState.levelStartXp[currentStep - 1]);

        // The offset grows by 4 per call, and animSpeed is the XP that offset stands for
        // within the current step.
        GameState.animSpeed = (GameState.barFill += 4)
                * (GameState.levelStartXp[currentStep] - GameState.levelStartXp[currentStep - 1]) / barWidth;

        if (GameState.barFill - 4 >= barWidth && GameState.xpLevel < 30) {
            GameState.xpLevel++;
            GameState.advanced = true;
            if (GameState.xpLevel < 30) {
                GameState.barFill = 0;
            }
            GameState.stepChanged = true;
        }

        // Done when the offset catches up with the real XP. It is clamped so it never
        // overshoots, and animSpeed becomes the exact XP into the step.
        if (GameState.barFill >= target) {
            GameState.barFill = target;
            GameState.animSpeed = GameState.experience - GameState.levelStartXp[currentStep - 1];
            // If the XP sits exactly on a step boundary, the step is also advanced here.
            if (GameState.barFill == barWidth && GameState.xpLevel < 30) {
                GameState.xpLevel++;
                GameState.advanced = true;
                if (GameState.xpLevel < 30) {
                    GameState.barFill = 0;
                }
                GameState.stepChanged = true;
            }
            return true;
        }
        return false;
    }

    private static void drawDriverMenu() {
        String leftLabel, rightLabel;

        if (GameState.firstFrame || GameState.resumed || GameState.dirty[GameState.menuLevel]) {

            if (GameState.resumed) {
                if (GameState.raceSetup[4] < 0) {
                    GameState.menuIndex[GameState.menuLevel] = 0;
                } else {
                    GameState.menuIndex[GameState.menuLevel] = GameState.raceSetup[4];
                }
            }

            Display.beginScreen();

            leftLabel = Strings.getString(219);
            rightLabel = Strings.getString(2);
            Display.drawHeader(GameState.graphics, leftLabel, 10, rightLabel,
                    ((GameState.driverStates[GameState.menuIndex[GameState.menuLevel]] == 0) ? null : Strings.getString(1)), true, true);

            GameState.drawFrame(Layout.carPanelX, Layout.carPanelY, Layout.carPanelWidth, Layout.carPanelHeight,
                    Layout.carPanelInnerX, Layout.carPanelInnerY, Layout.carPanelInnerWidth, Layout.carPanelInnerHeight,
                    294843, 294843, 8974079);
            GameState.fonts[1].setPalette(0);
            Calculator.drawTextId(ItemTables.entryTable[GameState.menuIndex[GameState.menuLevel]][0], 1, 88, Layout.carNameY, 17);

            int spriteId = ItemTables.entryTable[GameState.menuIndex[GameState.menuLevel]][1];
            int spriteWidth = GameState.sprites[spriteId].getFrameWidth(0);
            int posX = Layout.carCenterX - (spriteWidth >> 1);

            GameState.sprites[spriteId].setPalette(0);

            // Locked items are drawn with frame 1 and a text built from string 314 and the driver
            // table's fourth column instead of the description.
            if (GameState.driverStates[GameState.menuIndex[GameState.menuLevel]] == 0) {
                GameState.sprites[spriteId].setPalette(1);
            }

            ClipHelper.setClip(0, 0, 176, Layout.carClipHeight);
            GameState.sprites[spriteId].paintFrame(GameState.graphics, 0, posX, Layout.carY, 0);
            ClipHelper.setClip(0, 0, 176, 205);

            GameState.fonts[1].setPalette(2);
            if (GameState.driverStates[GameState.menuIndex[GameState.menuLevel]] == 0) {

                GameState.fonts[0].setPalette(1);
                GameState.drawString(new StringBuffer().append(Strings.getString(314))
                        .append(" ").append(ItemTables.entryTable[GameState.menuIndex[GameState.menuLevel]][3]).toString(),
                        0, 88, Layout.carTextY, 3);
            } else {

                GameState.fonts[0].setPalette(1);
                int descriptionId = ItemTables.entryTable[GameState.menuIndex[GameState.menuLevel]][2];
                final String carDescription = Strings.getText(descriptionId);
                Calculator.drawLines(Calculator.wrap(carDescription, 0, Layout.carTextWidth), 0, 88,
                        Layout.carTextY, 3);
            }

            GameState.dirty[GameState.menuLevel] = false;
            Display.endScreen();
            Display.flush();
        }

        final int arrowDepth = (int) (Layout.scale * 8.0F);
        ClipHelper.setClip(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
        Display.flush();
        int arrowX = Layout.leftArrowX - arrowDepth;
        drawArrow(false, arrowX, Layout.carArrowY, true);

        ClipHelper.setClip(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
        Display.flush();
        arrowX = Layout.rightArrowX - arrowDepth;
        drawArrow(true, arrowX, Layout.carArrowY, true);
        ClipHelper.setClip(0, 0, 176, 205);

        if (Display.handleSelection(GameState.menuLevel, ItemTables.entryTable.length, 13, 14, true,
                (GameState.driverStates[GameState.menuIndex[GameState.menuLevel]] != 0), false)) {

            final int driver = GameState.menuIndex[GameState.menuLevel];
            if (GameState.driverStates[driver] != 0) {
                GameState.raceSetup[4] = (byte) driver;
                GameState.driverStates[driver] = 2;
                Calculator.saveProgress();
                Display.goBack();
            }
        }

        if (GameState.keys[19] == 1) {
            if (GameState.soundOn) {
                Strings.play(15, 0, 1);
            }
            Display.goBack();
        }
    }

    private static void accumulateScore() {
        if (GameState.raceType == 5) {
            if (GameState.finishRank == 0) {
                GameState.scoreLines[0][1] = GameState.stageBonus[GameState.raceType][GameState.finishRank];
            }
        } else if (GameState.finishRank < 3) {
            GameState.scoreLines[0][1] = GameState.stageBonus[GameState.raceType][GameState.finishRank];
        }

        GameState.score += GameState.scoreLines[0][1];

        if ((GameState.money += GameState.score) > 999999) {
            GameState.money = 999999;
        }
    }

    private static void drawArrow(boolean pointsRight, int x, int y, boolean animated) {
        // Without the animated flag, the right arrow uses frame 0 and the left uses frame 2.
        int frame = pointsRight ? 0 : 2;

        // Animated arrows alternate between two frames every four ticks
        if (animated) {
            frame = ((GameState.frameCount % 8) < 4) ? 2 : 3;

            if (pointsRight) {
                frame = ((GameState.frameCount % 8) < 4) ? 0 : 1;
            }
        }

        GameState.sprites[44].paintFrame(GameState.graphics, frame, x, y, 0);
    }

    // Reads the image into the buffer and spreads its rows out from a stride of width to a stride of right,
    // working from the bottom row up and clearing the old positions.
    static void shiftPixelRows(Image image, int[] buffer, int left, int right, int y1, int y2, int width,
            int height) {
        image.getRGB(buffer, 0, width, 0, 0, width, height);

        final int shiftX = right - width;
        int rowShift;

        // rowShift starts at the shift of one row past the last and drops by shiftX before each row.
        // It returns early when right equals width or height is 0, leaving the buffer as read.
        if ((rowShift = shiftX * height) == 0) {
            return;
        }

        for (int i = height - 1; i >= 0; i--) {
            rowShift -= shiftX;
            final int rowStart = i * width;
            for (int k = 0; k < width; k++) {
                buffer[rowStart + rowShift + k] = buffer[rowStart + k];
                buffer[rowStart + k] = 0x0;
            }
        }
    }

    private static void unlockItems() {
        for (int j = 2; j < GameState.itemStates.length; j++) {
            for (int i = 1; i < GameState.itemStates[j].length; i++) {
                for (int k = 0; k < GameState.itemStates[j][i].length; k++) {
                    if (GameState.xpLevel > GameState.unlockThresholds[j][i] && GameState.itemStates[j][i][k] == 0) {
                        GameState.itemStates[j][i][k] = 1;
                        if (k == 0) {
                            storeValue(3, (j << 16) + i);
                            GameState.unlockCount++;
                        }
                    }
                }
            }
        }
    }

    // Draws the stats of the selected car and the scrolling menu below them
    private static void drawStatsScreen(int selectedItem) {
        int currentValue, previewValue, y;
        String value;
        byte carId = GameState.raceSetup[0];

        if (GameState.resumed || GameState.needsRedraw) {
            Display.beginScreen();
            GameState.scrollOffset = 0;
            Display.drawHeader(GameState.graphics, Strings.getString(220), 12, null, null,
                    false, true);
            GameState.drawFrame(Layout.statsHeaderX, Layout.statsHeaderY, Layout.statsHeaderWidth, Layout.statsHeaderHeight,
                    0, 0, 0, 0, 8974079, 294843, 0);
            GameState.drawFrame(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight,
                    0, 0, 0, 0, 8974079, 294843, 0);
            GameState.drawFrame(Layout.statsGraphBoxX, Layout.statsGraphBoxY, Layout.statsGraphBoxWidth,
                    Layout.statsGraphBoxHeight, 0, 0, 0, 0, 8974079, 16777215, 0);
            final short[] stats = GameState.carStats[GameState.raceSetup[0]];
            Calculator.computeAll(GameState.previewStats, GameState.lastChoices);
            Calculator.computeAll(GameState.currentStats, GameState.equipped[GameState.raceSetup[0]]);
            y = Layout.rowsStartY;

            GameState.fonts[1].setPalette(1);
            GameState.drawString(formatMoney(GameState.money), 1, Layout.moneyX, Layout.moneyY, 17);

            for (int k = 0; k < 4; k++, y += Layout.rowStep) {
                GameState.fonts[0].setPalette(1);

                if (GameState.metricUnits && k == 2) {
                    GameState.drawStringId(267, 0, Layout.statsLabelX, y, 24, false);
                } else {
                    GameState.drawStringId(ItemTables.itemLabelIds[k], 0, Layout.statsLabelX + 1, y, 24, false);
                }

                // Clear graph workspace
                GameState.graphics.setColor(0xFFFFFF);
                GameState.graphics.fillRect(Layout.graphX, y + Layout.graphYOffset, Layout.statBarWidth + 1,
                        Layout.statBarHeight - 1);
                GameState.drawString(":", 0, Layout.statsLabelX + 2, y, 20);

                if (GameState.state == 29) {
                    currentValue = Calculator.statValue(stats[k], k + 1, GameState.currentStats);
                    previewValue = Calculator.statValue(stats[k], k + 1, GameState.previewStats);

                    drawGraphBar(currentValue, previewValue, k, Layout.graphX, y + Layout.graphYOffset - 1);
                    int x = Layout.valueX;
                    if (k == 0) {
                        int unitId = GameState.metricUnits ? 23 : 24;
                        int speed = GameState.metricUnits ? previewValue : ((previewValue * 1000) / 1609);
                        value = new StringBuffer().append(speed).append(" ").append(
                                Strings.getString(unitId)).toString();
                        GameState.drawString(value, 0, x, y, 20, false);
                        if (currentValue != previewValue) {
                            GameState.fonts[0].setPalette((currentValue < previewValue) ? 3 : 4);
                            GameState.drawString(String.valueOf(speed), 0, x, y,
                                    20, false);
                        }
                    } else if (k == 2) {
                        value = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
                        GameState.drawString(new StringBuffer().append(value).append(" ").append(Strings.getString(k + 24))
                                .toString(), 0, x, y, 20, false);
                        if (currentValue != previewValue) {
                            GameState.fonts[0].setPalette((currentValue < previewValue) ? 4 : 3);
                            GameState.drawString(value, 0, x, y, 20, false);
                        }
                    } else if (k == 1) {
                        value = NumberFormatter.formatDecimal(NumberFormatter.toDecimal(previewValue)).toString();
                        GameState.drawString(new StringBuffer().append(value).append(" ").append(Strings.getString(28))
                                .toString(), 0, x, y, 20, false);
                        if (currentValue != previewValue) {
                            GameState.fonts[0].setPalette((currentValue < previewValue) ? 3 : 4);
                            GameState.drawString(value + "", 0, x, y, 20, false);
                        }
                    } else {
                        GameState.drawString(new StringBuffer().append(previewValue).append(" ").append(Strings.getString(k + 24))
                                .toString(), 0, x, y, 20, false);
                        if (currentValue != previewValue) {
                            GameState.fonts[0].setPalette((currentValue < previewValue) ? 3 : 4);
                            GameState.drawString(previewValue + "", 0, x, y, 20, false);
                        }
                    }
                }
            }
            Display.endScreen();
        }

        if ((GameState.dirty[GameState.menuLevel] && GameState.state == 30) || GameState.resumed) {
            Display.beginScreen();
            GameState.drawTitleBar(88, Layout.statsLabelY);
            Display.endScreen();
        }

        if (GameState.state == 30 && (GameState.dirty[GameState.menuLevel] || GameState.resumed)) {
            Display.beginScreen();
        } else {
            Display.flush();
        }

        if ((GameState.state != 30) || GameState.resumed || GameState.needsRedraw) {

            final int menuSize = (GameState.menuIcons.length + 1);
            int x = Layout.menuFirstX + GameState.scrollOffset;
            int end = selectedItem;
            for (int i = selectedItem; i < end + 5; ++i) {
                final int j = (i + menuSize) % menuSize;  // Back arrow is the last item

                if ((GameState.carTable[carId][5] < 0) && (j == 1)) {
                    ++end;
                    continue;
                }

                // Reached the back arrow item?
                if (j == (menuSize - 1)) {

                    if ((selectedItem == j) && (GameState.scrollOffset == 0)) {
                        GameState.sprites[31].setPalette(0);
                    } else {
                        GameState.sprites[31].setPalette(1);
                    }

                    GameState.sprites[31].paintFrame(GameState.graphics, 23, x, Layout.menuY, 0);

                } else {
                    int iconFrame = GameState.menuIcons[j];
                    if ((selectedItem == j) && (GameState.scrollOffset == 0)) {
                        GameState.sprites[31].setPalette(0);
                    } else {
                        GameState.sprites[31].setPalette(1);
                    }

                    GameState.sprites[31].paintFrame(GameState.graphics, iconFrame, x, Layout.menuY, 0);

                    if (j > 1) {
                        for (int k = 1; k < GameState.itemStates[j].length; k++) {
                            if (GameState.itemStates[j][k][GameState.raceSetup[0]] == 1 && (GameState.frameCount % 10) < 5
                                    && GameState.state == 29) {
                                GameState.sprites[30].paintFrame(GameState.graphics, 22, x + Layout.menuBadgeOffsetX,
                                        Layout.menuBadgeY, 0);
                                break;
                            }
                        }
                    }

                }
                x += Layout.menuItemSpacing;
            }

            GameState.fonts[1].setPalette(0);
            if (selectedItem != menuSize - 1) {
                GameState.drawString(Strings.getString(GameState.menuLabels[selectedItem]), 1, 88, Layout.menuLabelY, 17);
            } else {
                Calculator.drawTextId(226, 1, 88, Layout.menuLabelY, 17);
            }
        }

        GameState.needsRedraw = false;

        if (GameState.state == 29) {
            GameState.dirty[GameState.menuLevel] = false;
        }
    }

    static void drawChoiceScreen(int mode) {
        GameState.choiceMade = false;

        if (GameState.resumed) {
            if (GameState.previousState == 33) {
                GameState.menuIndex[GameState.menuLevel] = 4;
            } else if (mode == 1) {
                GameState.menuIndex[GameState.menuLevel] = 0;
            } else {
                GameState.menuIndex[GameState.menuLevel] = GameState.pickRandom();
            }
        }

        GameState.drawLevelPanel(GameState.menuIndex[GameState.menuLevel], mode);

        GameState.sprites[44].paintFrame(GameState.graphics, 8, Layout.choiceArrowMarginX, Layout.choiceArrowY, 0);
        GameState.sprites[44].paintFrame(GameState.graphics, 7, 176 - Layout.choiceArrowMarginX
                - GameState.sprites[44].getFrameWidth(7), Layout.choiceArrowY, 0);

        if (mode == 0) {
            // Confirm only takes effect for an owned choice (levelStates not 0). That entry is then
            // marked 2.
            if (Display.handleSelection(GameState.menuLevel, 5, 13, 14, true,
                    (GameState.levelStates[GameState.raceSetup[1]][GameState.menuIndex[GameState.menuLevel]] != 0), false)
                    && GameState.levelStates[GameState.raceSetup[1]][GameState.menuIndex[GameState.menuLevel]] != 0) {
                GameState.raceSetup[2] = (byte) GameState.menuIndex[GameState.menuLevel];
                if (GameState.raceSetup[7] == 5) {
                    Display.openMenu(1);
                } else {
                    Display.openMenu(0);
                }

                GameState.levelStates[GameState.raceSetup[1]][GameState.raceSetup[2]] = 2;
            }
        } else if (mode == 1 && GameState.handleMenuInput(GameState.menuLevel, 7, 13, 14, true)) {
            GameState.raceSetup[2] = (byte) GameState.menuIndex[GameState.menuLevel];
            if (GameState.raceSetup[2] == 5) {
                Display.openMenu(1);
            } else {
                Display.openMenu(0);
            }
        }

        if (GameState.keys[19] == 1) {
            if (GameState.soundOn) {
                Strings.play(15, 0, 1);
            }
            Display.goBack();
        }
    }

    private static void drawItemShop() {
        byte world = GameState.raceSetup[1];
        final byte level = GameState.raceSetup[2];

        if (GameState.resumed) {

            if (GameState.resumed) {
                GameState.menuIndex[GameState.menuLevel] = 0;
            }

            GameState.notEnoughMoney = false;

            if (GameState.resumed && (GameState.previousState == 63)) {
                GameState.money += GameState.lastCost;
                Display.goBack();
                return;
            }

            if (GameState.previousState == 40) {
                Display.beginScreen();
            } else if (GameState.raceMode == 0) {
                GameState.needsPurchase = true;
                GameState.drawLevelPanel(level, 0);
            } else if (GameState.raceMode == 1) {
                GameState.needsPurchase = true;
                GameState.drawLevelPanel(level, 1);
            }

            // Background box
            GameState.sprites[30].paintFrame(GameState.graphics, 2, 88, Layout.shopBackgroundY, 2);
            // Box border
            GameState.drawFrame(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH,
                    Layout.dialogX + 4, Layout.dialogY + 4, Layout.dialogW - 8, Layout.dialogH - 8,
                    0x000000, 294843, 8974079);
            GameState.sprites[30].paintFrame(GameState.graphics, 20, Layout.shopIconX, Layout.shopIconY, 0);

            GameState.fonts[1].setPalette(1);
            GameState.drawString(Strings.getString(221), 1, 88, Layout.dialogY + Layout.shopTitleOffsetY, 17);

            Display.endScreen();
            GameState.dirty[GameState.menuLevel] = false;
        }

        Display.flush();

        // Draws the items available in the shop
        int xpos = Layout.shopFirstX;
        for (int i = 0; i < ItemTables.prices.length; i++) {
            if (i != GameState.menuIndex[GameState.menuLevel]) {
                GameState.sprites[43].setPalette(1);
            } else {
                GameState.sprites[43].setPalette(0);
            }

            GameState.sprites[43].paintFrame(GameState.graphics, i, xpos, Layout.shopItemY, 0);
            xpos += Layout.shopItemSpacing;
        }

        // Draws the price of the selected item
        GameState.fonts[1].setPalette(1);
        GameState.drawString(formatMoney(ItemTables.prices[GameState.menuIndex[GameState.menuLevel]]), 1, 88, Layout.shopPriceY, 17);

        GameState.sprites[30].paintFrame(GameState.graphics, 21,
                Layout.shopItemSpacing * GameState.menuIndex[GameState.menuLevel] + Layout.shopFirstX, Layout.shopIconY, 0);

        if (!GameState.notEnoughMoney) {
            drawArrow(false, Layout.shopLeftArrowX, Layout.shopArrowY + Layout.arrowOffsetY, true);
            drawArrow(true, Layout.shopRightArrowX, Layout.shopArrowY + Layout.arrowOffsetY, true);
        }

        GameState.setSoftkeys(GameState.notEnoughMoney ? null : Strings.getString(2), Strings.getString(1));

        // Message shown when the money does not cover the price
        if (GameState.notEnoughMoney) {
            GameState.drawFrame(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH,
                    Layout.dialogX + 4, Layout.dialogY + 4, Layout.dialogW - 8, Layout.dialogH - 8,
                    0x000000, 294843, 8974079);

            GameState.fonts[1].setPalette(1);

            final String value = Strings.getString(14);
            GameState.drawWrapped(GameState.wrapText(value, 1, Layout.dialogW - 10),
                    1, 88, Layout.dialogY + (Layout.dialogH >> 1), 3);
        }

        if (GameState.handleMenuInput(0, ItemTables.prices.length, 13, 14, true)) {

            if (GameState.notEnoughMoney) {
                GameState.notEnoughMoney = false;
                GameState.menuIndex[GameState.menuLevel] = 0;
            } else if (GameState.money < ItemTables.prices[GameState.menuIndex[GameState.menuLevel]]) {
                GameState.notEnoughMoney = true;
            } else {
                GameState.raceSetup[3] = (byte) GameState.menuIndex[GameState.menuLevel];
                GameState.lastCost = ItemTables.prices[GameState.menuIndex[GameState.menuLevel]];
                GameState.money -= GameState.lastCost;
                GameState.needsPurchase = false;
                if (GameState.raceMode == 0 && (GameState.levelStates[world][level] == 1)) {
                    GameState.levelStates[world][level] = 2;
                }

                if (GameState.previousState != 40) {
                    Display.openMenu(0);
                } else {
                    Display.openMenu(1);
                }
            }
        }

        // Cycle left
        if (GameState.keys[13] == 1 || GameState.keys[5] == 1) {
            int i = (GameState.menuIndex[GameState.menuLevel] + ItemTables.prices.length - 1) % ItemTables.prices.length;
            if (i != GameState.menuIndex[GameState.menuLevel]) {
                GameState.menuIndex[GameState.menuLevel] = i;
                GameState.dirty[GameState.menuLevel] = true;
            }
        // Cycle right
        } else if ((GameState.keys[14] == 1) || (GameState.keys[7] == 1)) {
            int i = (GameState.menuIndex[GameState.menuLevel] + 1) % ItemTables.prices.length;
            if (i != GameState.menuIndex[GameState.menuLevel]) {
                GameState.menuIndex[GameState.menuLevel] = i;
                GameState.dirty[GameState.menuLevel] = true;
            }
        }

        if (GameState.keys[19] == 1) {
            if (!GameState.notEnoughMoney) {
                GameState.needsPurchase = false;
                if (GameState.previousState == 40) {
                    GameState.menuLevel--;
                }
                Display.goBack();
            }
        }
    }

private static void drawStats() {
		if (GameState.firstFrame || GameState.resumed) {
			for (int i = 0; i < GameState.statCounts.length; i++) {
				GameState.statCounts[i] = 0;
			}
			for (int i = 0; i < GameState.levelRanks.length; i++) {
				for (int j = 0; j < GameState.levelRanks[i].length; j++) {
					if (GameState.levelRanks[i][j] == 0) {
						GameState.statCounts[0]++;
					} else if (GameState.levelRanks[i][j] == 1) {
						GameState.statCounts[1]++;
					} else if (GameState.levelRanks[i][j] == 2) {
						GameState.statCounts[2]++;
					}
				}
			}
			for (int i = 0; i < GameState.carStatus.length; i++) {
				if (GameState.carStatus[i] == 2) {
					GameState.statCounts[3]++;
				}
			}
			for (int i = 0; i < GameState.driverStates.length; i++) {
				if (GameState.driverStates[i] != 0) {
					GameState.statCounts[4]++;
				}
			}

			Display.beginScreen();

			Display.drawHeader(GameState.graphics, Strings.getString(225) , 13, Strings.getString(2), null, false, true);

			GameState.drawFrame(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelW, Layout.statsPanelH, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerW, Layout.statsInnerH, 0, 294843, 8974079);

			if (GameState.playerName != null) {
				GameState.fonts[1].setPalette(1);
				GameState.drawString(GameState.playerName, 1, Layout.statsNameX, Layout.statsNameY, 17);
			}

			GameState.graphics.setColor(0xffffff);
			GameState.graphics.fillRect(Layout.statsFieldX, Layout.statsFieldY, Layout.statsFieldW, Layout.statsFieldH);

			GameState.fonts[1].setPalette(0);
			Calculator.drawTextId(349 + GameState.rankBand, 1, Layout.rankX, Layout.rankY, 17);

			GameState.fonts[0].setPalette(1);
			GameState.drawString(GameState.pointsTotal() / 2 + "%", 0, Layout.percentX, Layout.percentY, 20);
			GameState.drawString(Strings.getString(228), 0, Layout.profileLabelX, Layout.profileLabelY, 20);

			GameState.fonts[0].setPalette(1);

			// Counts 0 to 2 go on the top row. columnOffset resets after the third, so counts 3 and 4 start
			// again at the first column of the middle row. That leaves columnOffset at two column steps for
			// the trophy count drawn after the loop.
			int columnOffset = 0;
			for (int i = 0; i < 5; i++) {
				String str = String.valueOf(GameState.statCounts[i]);
				if (i == 3) {
					str = str + "/11";
				} else if (i == 4) {
					str = str + "/3";
				}
				if (i < 3) {
					GameState.drawString(str, 0, Layout.statsColumnX + columnOffset, Layout.statsTopRowY, 17);
					columnOffset += Layout.statsColumnStep;
					if (i == 2) {
						columnOffset = 0;
					}
				} else {
					GameState.drawString(str, 0, Layout.statsColumnX + columnOffset, Layout.statsMiddleRowY, 17);
					columnOffset += Layout.statsColumnStep;
				}
			}

			GameState.drawString(GameState.trophyCount() + "/21", 0, Layout.statsColumnX + columnOffset, Layout.statsMiddleRowY, 17);
			GameState.sprites[46].paintFrame(GameState.graphics, 3, Layout.statsColumnX - 3, Layout.statsStackY, 0);
			GameState.sprites[46].paintFrame(GameState.graphics, 3, Layout.statsColumnX - (int) (4 * Layout.scaleX), Layout.statsStackY + (int) (2 * Layout.scaleY), 0);
			GameState.sprites[46].paintFrame(GameState.graphics, 3, Layout.statsColumnX - (int) (8 * Layout.scaleX), Layout.statsStackY + (int) (4 * Layout.scaleY), 0);

			GameState.fonts[0].setPalette(2);
			GameState.drawString(formatMoney(GameState.money), 0, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsScoreRowY, 17);

			GameState.fonts[0].setPalette(1);
			GameState.drawString(GameState.pointsTotal() + "/200", 0, Layout.statsColumnX, Layout.statsScoreRowY, 17);
			GameState.drawString(GameState.medalCount() + "/40", 0, 88 - (Layout.statsBarWidth >> 1), Layout.statsScoreRowY, 17);

			GameState.fonts[1].setPalette(0);
			GameState.drawString("$$$", 1, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsMoneyRowY, 17);

			GameState.sprites[46].paintFrame(GameState.graphics, 4, Layout.statsColumnX, Layout.statsIconY, 0);
			GameState.sprites[46].paintFrame(GameState.graphics, 5, 88, Layout.statsIconY, 0);
			GameState.sprites[46].paintFrame(GameState.graphics, 6, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsIconY, 0);
			GameState.sprites[30].paintFrame(GameState.graphics, 5, Layout.statsColumnX + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
			GameState.sprites[30].paintFrame(GameState.graphics, 10, 88 + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
			GameState.sprites[30].paintFrame(GameState.graphics, 12, Layout.statsColumnX + Layout.statsColumnStep * 2 + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);

			GameState.drawBar(88 - Layout.statsBarWidth, Layout.statsBarY, 15, 0, 3);

			Display.endScreen();
			Display.flush();
		}
		if (GameState.keys[19] == 1) {
			if (GameState.soundOn) {
				Strings.play(15, 0, 1);
			}
			Display.goBack();
		}
	}

private static void updateNameEntry() {
		if (GameState.resumed) {
			GameState.tapKey = -1;
			GameState.tapIndex = -1;
			GameState.tapTimer = 0;

			if (!GameState.nameConfirmed && GameState.previousState == 16) {
				GameState.playerName = null;
			} 

			if (GameState.playerName != null && GameState.playerName.length() > 0) {
				if (GameState.previousState == 16) {
					if (GameState.testDriveMenu) {
						Calculator.setState(60);
					} else {
						Display.openMenu(0);
					}
				} else {
					Display.goBack();
				}
				return;
			} else {
				GameState.playerName = new String();
				Display.beginScreen();

				GameState.nameSprite.paintFrame(GameState.graphics, 2, Layout.nameArtX, Layout.nameArtY, 0);
				GameState.nameSprite.paintFrame(GameState.graphics, 1, Layout.nameLogoX, Layout.nameLogoY, 0);
				Display.drawTitle();

				GameState.drawFrame(Layout.namePanelX, Layout.namePanelY, Layout.namePanelW, Layout.namePanelH, Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerW, Layout.nameInnerH, 0, 294843, 8974079);

				GameState.fonts[1].setPalette(1);
				byte[] lines = Calculator.wrap(Strings.getString(222), 1, 176 - (int) (10 * Layout.scaleX));
				Calculator.drawLines(lines, 1, Layout.namePromptX, Layout.namePromptY, 3);

				GameState.graphics.setColor(0xffffff);
				GameState.graphics.fillRect(Layout.nameFieldX, Layout.nameFieldY, Layout.nameFieldW, Layout.nameFieldH);

				GameState.fonts[1].setPalette(1);
				lines = Calculator.wrap(Strings.getString(357), 1, Layout.namePanelW - (int) (5 * Layout.scaleX));
				Calculator.drawLines(lines, 1, Layout.nameHintX, Layout.nameHintY, 3);

				Display.endScreen();
			}
		}

		Display.flush();

		int x;
		if (GameState.playerName.length() > 0) {
			GameState.fonts[1].measure(GameState.playerName, 0, GameState.playerName.length());
			GameState.fonts[1].setPalette(0);
			x = (176 - FontMetrics.lastWidth >> 1) + Layout.nameTextOffset;
			String namePrefix = GameState.playerName.substring(0, GameState.playerName.length() - 1);
			if (GameState.tapTimer > 0 && GameState.frameCount % 10 < 5) {
				if (namePrefix.length() > 0) {
					GameState.drawString(namePrefix, 1, x, Layout.nameTextY, 20);
				}
			} else {
				GameState.drawString(GameState.playerName, 1, x, Layout.nameTextY, 20);
			}
		}

		// blinking cursor after the entered text
		if ((GameState.playerName.length() < 5 || GameState.tapTimer > 0) && GameState.frameCount % 10 < 5) {
			GameState.fonts[1].measure(GameState.playerName, 0, GameState.playerName.length());
			int width = FontMetrics.lastWidth;
			x = (176 - width >> 1) + width;
			if (GameState.tapTimer > 0) {
				x -= width / GameState.playerName.length();
			}
			int anchor = 20;
			if (width <= 0) {
				x = 88;
				anchor = 17;
			}
			GameState.fonts[1].setPalette(0);
			GameState.drawString("_", 1, x, Layout.nameTextY + 3, anchor);
		}

		String okLabel = GameState.playerName.length() > 0 ? Strings.getString(1) : null;
		GameState.setSoftkeys(Strings.getString(2), okLabel);

		if (GameState.tapTimer > 0) {
			GameState.tapTimer--;
		}

		if (GameState.keys[18] == 1 && GameState.playerName.length() > 0) {
			try {
				if (!Strings.isPlaying(0) && GameState.soundOn) {
					Strings.play(16, 0, 1);
				}
			} catch (Exception e) {}

			try {
				GameState.nameConfirmed = true;
				Calculator.saveProgress();
			} catch (Exception e) {}

			if (GameState.testDriveMenu) {
				Calculator.setState(60);
			} else {
				Display.openMenu(0);
			}
		}

		// multi-tap input: pressing the same key again within the timeout cycles its letters
		for (int i = 0; i < 9; i++) {
			if (GameState.keys[i + 2] == 1) {
				try {
					if (!Strings.isPlaying(0) && GameState.soundOn && GameState.playerName.length() < 5) {
						Strings.play(14, 0, 1);
					}
				} catch (Exception e) {}
				if (i == GameState.tapKey && GameState.tapTimer > 0) { 
					GameState.tapIndex = (GameState.tapIndex + 1) % GameState.keyLetters[GameState.tapKey].length;
					GameState.playerName = GameState.playerName.substring(0, GameState.playerName.length() - 1);
				} else if (GameState.playerName.length() < 5) {
					GameState.tapKey = i;
					GameState.tapIndex = 0;
				}

				if (GameState.playerName.length() < 5) {
					GameState.playerName = GameState.playerName + GameState.keyLetters[GameState.tapKey][GameState.tapIndex];
					GameState.tapTimer = 27;
				}

				break;
			}
		}

		if (GameState.keys[13] < 0 && GameState.keys[5] >= 0 && GameState.playerName.length() > 0) {
			GameState.playerName = GameState.playerName.substring(0, GameState.playerName.length() - 1);
			GameState.tapTimer = 0;
		}

		if (GameState.keys[19] == 1) {
			if (Strings.isPlaying(0)
                && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15]) {
				Strings.stop(0);
			}
			if (!Strings.isPlaying(0) && GameState.soundOn) {
				Strings.play(15, 0, 1);
			}
			Display.goBack();
			GameState.playerName = null;
		}
	}

public static String formatTime(long ms, int t) {
		int minutes = (int) (ms / 60000);
		int seconds = (int) (ms % 60000 / 1000);
		int totalSeconds = (int) (ms / 1000);
		int totalHundredths = (int) ms / 10;
		int totalTenths = (int) ms / 100;
		int milliSeconds = (int) (ms % 1000);
		int centiSeconds = milliSeconds / 10;
		int tenths = milliSeconds / 100;
		String s = "";

		if (t == 0) {
			s += ms;
		} else {
			if ((t & 1) != 0) {
				s += minutes < 10 ? "0" : "";
				s += minutes;
			}
			if ((t & 2) != 0) {
				if ((t & 1) != 0) {
					s += ":";
					s += seconds < 10 ? "0" : "";
					s += seconds;
				} else {
					s += totalSeconds;
				}
			}
			if ((t & 4) != 0) {
				if ((t & 2) != 0) {
					s += ".";
					s += milliSeconds < 10 ? "00" : (milliSeconds < 100 ? "0" : "");
    				s += milliSeconds;
				} else {
					s = "" + ms;
				}
			} else if ((t & 8) != 0) {
				if ((t & 2) != 0) {
					s += ".";
					s += centiSeconds < 10 ? "0" : "";
    					s += centiSeconds;
				} else {
					s = "" + totalHundredths;
				}
			} else if ((t & 16) != 0) {
				if ((t & 2) != 0) {
					s += ".";
					s += tenths;
				} else {
					s = "" + totalTenths;
				}
			}
		}
		return s;
	}

static void showSoftkeys(int backId, int okId, int justification) {
		try {
			String back = backId < 0 ? null : Strings.getString(backId);
			String ok = okId < 0 ? null : Strings.getString(okId);
			GameState.setSoftkeys(back, ok);
		} catch (Exception e) {}
	}

private static void updateScore() {
		int score = GameState.experience;

		GameState.expGain = 0;
		GameState.expBonus = 0;

		if (score < GameState.levelStartXp[29]) {
			if (GameState.raceType == 5) {
				if (GameState.finishRank == 0) {
					GameState.expGain = GameState.expRewards[GameState.raceType][GameState.finishRank];
				}
			} else if (GameState.finishRank < 3) {
				GameState.expGain = GameState.expRewards[GameState.raceType][GameState.finishRank];
			}
			if (GameState.raceSetup[4] == 2) {
				GameState.expBonus = GameState.expGain / 5;
			}
			int bonus = 0;
			if (GameState.challengeDone[0] == 1) {
				bonus += 10;
			}
			if (GameState.challengeDone[1] == 1) {
				bonus += 10;
			}
			GameState.expGain += bonus;
			score += GameState.expGain;
			score += GameState.expBonus;
			if ((GameState.experience = score) >= GameState.levelStartXp[29]) {
				GameState.unlockCount++;
				GameState.experience = GameState.levelStartXp[29];
			}
			for (int i = 0; i < GameState.levelStates.length; i++) {
				for (int j = 0; j < GameState.levelStates[i].length; j++) {
					if (GameState.experience >= GameState.levelOpenXp[i][j] && GameState.levelStates[i][j] == 0) {
						GameState.levelStates[i][j] = 1;
						storeValue(1, (i << 16) + j);
						if (j == 0) {
							storeValue(0, i);
						}
					}
				}
			}
		}
	}

private static void checkAchievements() {
		for (int i = 0; i < GameState.driverStates.length; i++) {
			// Each driver unlocks once, when the XP level reaches column 3 of its entryTable row.
			if (GameState.driverStates[i] == 0 && GameState.xpLevel >= ItemTables.entryTable[i][3]) {
				GameState.driverStates[i] = 1;
				storeValue(4, i);
				GameState.unlockCount++;
			}
		}
	}

private static void resetLevel() {
		Display.setMenuRoot(3);
		// menuLevel is set here before menuIndex[menuLevel] is written below.
		GameState.menuLevel = 3;
		GameState.menuHistory[0] = 0;
		GameState.menuHistory[1] = 14;
		GameState.menuHistory[2] = 15;
		GameState.currentTrack = GameState.selectedTrack;
		Calculator.setState(25);
		GameState.menuIndex[GameState.menuLevel] = GameState.raceSetup[1];
		Display.openMenu(0);
	}
	// Draws the selection screen for the given mode (0 = the career worlds with their levels,
	// 1 = the time-trial entries of trialData) and handles its keys.
	static void drawSelectScreen(int viewMode) {
		// Rebuilds trialLocked on entry: lock every entry first, then unlock each one that an open
		// career level's track points to through trackTable[...][14].
		if (GameState.resumed && viewMode == 1) {
			for (int trial = 0; trial < GameState.trialData.length; ++trial) {
				GameState.trialLocked[trial] = true;
			}
			// The scan stops at the first world whose level 0 is locked. Worlds after it never unlock
			// anything, even with open levels.
			for (int world = 0; world < GameState.levelStates.length && GameState.levelStates[world][0] != 0; ++world) {
				for (int level = 0; level < GameState.levelStates[world].length; ++level) {
					if (GameState.levelStates[world][level] != 0) {
						GameState.trialLocked[GameState.trackTable[GameState.careerLevels[world][level + 2]][14]] = false;
					}
				}
			}
		}
		// dirty[menuLevel + 1] requests the full static panel and is cleared after drawing.
		// dirty[menuLevel] only resets the animation frame. Edit mode forces both.
		if (GameState.resumed || GameState.dirty[GameState.menuLevel + 1]) {
			if (viewMode == 0) {
				if (GameState.resumed) {
					GameState.dirty[GameState.menuLevel] = true;
					// Screen 26 restores the saved choice from raceSetup[1]; any other screen
					// picks a world and writes it back there.
					if (GameState.previousState == 26) {
						GameState.menuIndex[GameState.menuLevel] = GameState.raceSetup[1];
					} else {
						GameState.menuIndex[GameState.menuLevel] = GameState.getSelectedWorld();
						GameState.raceSetup[1] = (byte) GameState.menuIndex[GameState.menuLevel];
					}
				}
				Display.beginScreen();
				// With level 0 locked the confirm label is null, matching the rule that such a world
				// cannot be chosen.
				Display.drawHeader(GameState.graphics, Strings.getString(373), 13, Strings.getString(2),
						GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][0] == 0
								? null
								: Strings.getString(1),
						true, true);
				GameState.drawFrame(Layout.selPanelX, Layout.selPanelY, Layout.selPanelWidth, Layout.selPanelHeight,
						Layout.panelInnerX, Layout.panelInnerY, Layout.panelInnerW, Layout.panelInnerH,
						8974079, 294843, 8974079);
				GameState.graphics.setColor(16777215);
				GameState.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
				GameState.graphics.setColor(8982912);
				GameState.graphics.fillRect(Layout.barX, Layout.barY, Layout.barW, Layout.barH);
				GameState.graphics.setColor(8134024);
				GameState.graphics.fillRect(Layout.barX - 10, Layout.barY, 10, Layout.barH);
				GameState.graphics.setColor(6239893);
				GameState.graphics.fillRect(Layout.barX - 15, Layout.barY, 5, Layout.barH);
				GameState.graphics.setColor(5194909);
				GameState.graphics.fillRect(Layout.barX - 20, Layout.barY, 5, Layout.barH);
				GameState.graphics.setColor(2713264);
				GameState.graphics.fillRect(Layout.barX - 25, Layout.barY, 5, Layout.barH);
				GameState.graphics.setColor(427457);
				GameState.graphics.fillRect(Layout.barX - 30, Layout.barY, 5, Layout.barH);
				for (int world = 0; world < GameState.worldCount; ++world) {
					// Frame 3 marks the selected world, frame 7 the others.
					int frame = world == GameState.menuIndex[GameState.menuLevel] ? 3 : 7;
					GameState.selectSprite.paintFrame(GameState.graphics, frame, Layout.iconStartX + Layout.iconSpacing * world,
							Layout.iconY, 0);
				}
				// Top row: levelStates 0..2, with track ids at careerLevels[world][2..4] and objective ids at
				// [7..9]. The bottom row below uses levelStates 3..4, careerLevels [5..6] and [10..11],
				// shifted half a spacing right.
				for (int level = 0; level < 3; ++level) {
					if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][level] != 0) {
						GameState.drawFrame(Layout.slotX + Layout.slotSpacing * level - 2, Layout.slotY - 2, Layout.slotBoxW,
								Layout.slotBoxH, 0, 0, 0, 0, GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 7]][4],
								GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 7]][3], 0);
					} else {
						GameState.drawFrame(Layout.slotX + Layout.slotSpacing * level - 2, Layout.slotY - 2, Layout.slotBoxW,
								Layout.slotBoxH, 0, 0, 0, 0, 0, 8982912, 0);
					}
					GameState.levelIcons.paintFrame(GameState.graphics, GameState.trackTable[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 2]][2],
							Layout.slotX + Layout.slotSpacing * level, Layout.slotY, 0);
					GameState.sprites[31].setPalette(1);
					GameState.sprites[31].paintFrame(GameState.graphics,
							GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 7]][1],
							Layout.slotX + Layout.slotSpacing * level + Layout.labelOffsetX,
							Layout.slotY - (Layout.slotRowHeight >> 2) + Layout.labelOffsetY, 0);
					if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][level] == 0) {
						GameState.sprites[31].setPalette(1);
						GameState.sprites[31].paintFrame(GameState.graphics, 27,
								Layout.slotX + Layout.slotSpacing * level + Layout.labelOffsetX, Layout.slotY, 0);
					}
				}
				for (int level = 0; level < 2; ++level) {
					if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][level + 3] != 0) {
						GameState.drawFrame(Layout.slotX + Layout.slotSpacing * level + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2,
								Layout.slotBoxW, Layout.slotBoxH, 0, 0, 0, 0, GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 10]][4],
								GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 10]][3], 0);
					} else {
						GameState.drawFrame(Layout.slotX + Layout.slotSpacing * level + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2,
								Layout.slotBoxW, Layout.slotBoxH, 0, 0, 0, 0, 0, 8982912, 0);
					}
					GameState.levelIcons.paintFrame(GameState.graphics, GameState.trackTable[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 5]][2],
							Layout.slotX + Layout.slotSpacing * level + (Layout.slotSpacing >> 1), Layout.slotY + Layout.slotRowHeight, 0);
					GameState.sprites[31].setPalette(1);
					GameState.sprites[31].paintFrame(GameState.graphics,
							GameState.objectiveTexts[GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][level + 10]][1],
							Layout.slotX + Layout.slotSpacing * level + (Layout.slotSpacing * 7 / 8),
							Layout.slotY + Layout.slotRowHeight + (int) Layout.scaleY, 0);
					if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][level + 3] == 0) {
						GameState.sprites[31].setPalette(1);
						GameState.sprites[31].paintFrame(GameState.graphics, 27,
								Layout.slotX + Layout.slotSpacing * level + Layout.slotSpacing, Layout.slotY + Layout.slotRowHeight, 0);
					}
				}
				GameState.fonts[1].setPalette(0);
				Calculator.drawTextId(GameState.careerLevels[GameState.menuIndex[GameState.menuLevel]][1], 1, 88,
						Layout.carNameY, 17);
			} else if (viewMode == 1) {
				if (GameState.resumed) {
					GameState.dirty[GameState.menuLevel] = true;
					GameState.menuIndex[GameState.menuLevel] = GameState.lastSelection;
				}
				Display.beginScreen();
				Display.drawHeader(GameState.graphics, Strings.getString(214), 4, Strings.getString(2),
						GameState.trialLocked[GameState.menuIndex[GameState.menuLevel]]
								? null
								: Strings.getString(1),
						true,
						true);
				int offsetX = (int) (Layout.scaleX * 10.0F);
				int offsetY = (int) (Layout.scaleY * 14.0F);
				GameState.drawFrame(Layout.selPanelX - offsetX, Layout.selPanelY + offsetY,
						Layout.selPanelWidth + (int) (Layout.scaleX * 18.0F), Layout.selPanelHeight, 0, 0, 0, 0, 8974079,
						294843, 8974079);
				GameState.selectSprite.paintFrame(GameState.graphics, 6, Layout.selPanelX, Layout.selPanelY, 0);
			}
			boolean locked = false;
			if (viewMode == 0) {
				// In view 0 a world counts as locked while its level 0 is; the XP level that opens
				// it is shown instead of progress.
				if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][0] == 0) {
					locked = true;
				} else {
					locked = false;
				}
			} else if (viewMode == 1) {
				locked = GameState.trialLocked[GameState.menuIndex[GameState.menuLevel]];
			}
			if (locked) {
				if (viewMode == 0) {
					GameState.fonts[1].setPalette(0);
					GameState.drawString(Strings.getString(283), 1, Layout.lockX, Layout.lockY, 17);
					GameState.carSprites.paintFrame(GameState.graphics, GameState.menuIndex[GameState.menuLevel], Layout.carIconX, Layout.carIconY, 0);
					GameState.fonts[0].setPalette(1);
					String priceText = new StringBuffer().append(Strings.getString(314))
							.append(GameState.formatAmount(
									GameState.levelOpenXp[GameState.menuIndex[GameState.menuLevel]][0]))
							.toString();
					GameState.drawString(priceText, 0, Layout.textX, Layout.textY, 17);
				} else if (viewMode == 1) {
					int lineGap = (int) (Layout.scaleY * 13.0F);
					GameState.fonts[1].setPalette(0);
					GameState.drawString(Strings.getString(283), 1, Layout.textX, Layout.textY + lineGap + Layout.lineOffset,
							17);
					GameState.levelIcons.paintFrame(GameState.graphics, GameState.trialData[GameState.menuIndex[GameState.menuLevel]][4],
							Layout.trackIconX, Layout.trackIconY + Layout.textOffsetY, 0);
				}
			} else if (viewMode == 0) {
				GameState.carSprites.paintFrame(GameState.graphics, GameState.menuIndex[GameState.menuLevel], Layout.smallIconX, Layout.smallIconY, 0);
				int percent = GameState.getProgress(GameState.menuIndex[GameState.menuLevel]) * 100 / 25;
				GameState.fonts[0].setPalette(1);
				GameState.drawString(new StringBuffer().append(percent).append("%").toString(), 0,
						88, Layout.barY, 17);
			} else if (viewMode == 1) {
				int lineGap = (int) (Layout.scaleY * 13.0F);
				GameState.fonts[1].setPalette(0);
				Calculator.drawTextId(GameState.trialData[GameState.menuIndex[GameState.menuLevel]][1], 1, Layout.textX,
						Layout.textY + lineGap + Layout.lineOffset, 17);
				GameState.levelIcons.paintFrame(GameState.graphics, GameState.trialData[GameState.menuIndex[GameState.menuLevel]][4],
						Layout.trackIconX, Layout.trackIconY + Layout.textOffsetY, 0);
			}
			if (viewMode == 0) {
				Display.endScreen();
			} else {
				if (viewMode == 1) {
					Display.endScreen();
				}
			}
			GameState.dirty[1 + GameState.menuLevel] = false;
		}
		if (GameState.dirty[GameState.menuLevel]) {
			GameState.frameIndex = GameState.menuIndex[GameState.menuLevel] << 2;
		}
		GameState.dirty[GameState.menuLevel] = false;
		Display.flush();
		// This reads the field GameState.raceMode, not the parameter, so the arrows follow the
		// global mode.
		if (GameState.raceMode == 0) {
			drawArrow(false, Layout.arrowLeftX, Layout.arrowBaseY + Layout.arrowOffsetY, true);
			drawArrow(true, Layout.arrowRightX, Layout.arrowBaseY + Layout.arrowOffsetY, true);
		} else if (GameState.raceMode == 1) {
			int spriteX = (int) (Layout.scaleX * 23.0F);
			int spriteY = (int) (Layout.scaleY * 29.0F);
			int frameBase = 0;
			for (int trial = 0; trial < GameState.trialData.length; ++trial) {
				if (GameState.trialLocked[trial]) {
					GameState.selectSprite.paintFrame(GameState.graphics, frameBase + 3, 0, spriteX, spriteY, 0);
				} else {
					GameState.selectSprite.paintFrame(GameState.graphics, frameBase + 2, 0, spriteX, spriteY, 0);
				}
				frameBase += 4;
			}
			if (GameState.trialLocked[GameState.menuIndex[GameState.menuLevel]]) {
				GameState.selectSprite.paintFrame(GameState.graphics, GameState.frameIndex + 1, GameState.frameCount % 2, spriteX, spriteY, 0);
			} else {
				GameState.selectSprite.paintFrame(GameState.graphics, GameState.frameIndex, GameState.frameCount % 2, spriteX, spriteY, 0);
			}
			drawArrow(false, Layout.arrowLeftX + Layout.rowOffsetX, Layout.arrowBaseY + Layout.arrowOffsetY + Layout.rowOffsetY, true);
			drawArrow(true, Layout.arrowRightX - Layout.rowOffsetX, Layout.arrowBaseY + Layout.arrowOffsetY + Layout.rowOffsetY, true);
		}
		boolean selectable = false;
		if (viewMode == 0) {
			if (GameState.levelStates[GameState.menuIndex[GameState.menuLevel]][0] == 0) {
				selectable = false;
			} else {
				selectable = true;
			}
		} else if (viewMode == 1) {
			if (!(selectable = GameState.trialLocked[GameState.menuIndex[GameState.menuLevel]])) {
				GameState.lastSelection = (byte) GameState.menuIndex[GameState.menuLevel];
			} else {
				GameState.lastSelection = 0;
			}
		}
		if (viewMode == 0) {
			// Confirm only takes effect on a world whose level 0 is open. It stores the choice in
			// raceSetup[1] before leaving to state 0.
			if (Display.handleSelection(GameState.menuLevel, GameState.careerLevels.length, 13, 14, true, selectable, false) && selectable) {
				GameState.raceSetup[1] = (byte) GameState.menuIndex[GameState.menuLevel];
				Display.openMenu(0);
			}
		} else if (viewMode == 1) {
			if (Display.handleSelection(GameState.menuLevel, GameState.trialData.length, 13, 14, true, !selectable, false) && !selectable) {
				GameState.raceSetup[1] = (byte) GameState.menuIndex[GameState.menuLevel];
				Display.openMenu(0);
			}
		}
		if (GameState.keys[13] == 1 || GameState.keys[5] == 1 || GameState.keys[14] == 1
				|| GameState.keys[7] == 1) {
			GameState.dirty[GameState.menuLevel + 1] = true;
			System.gc();
		}
		if (GameState.keys[19] == 1) {
			if (GameState.soundOn) {
				Strings.play(15, 0, 1);
			}
			Display.goBack();
		}
	}

	// Shows the collected page lists one page and one item at a time.
	private static void updateUnlockNotices() {
		if (GameState.pageItems != null && (GameState.resumed || GameState.firstFrame)) {
			Display.beginScreen();
			Display.drawHeader(GameState.graphics, Strings.getString(302), 13, null,
					Strings.getString(235), false, true);
			GameState.drawFrame(Layout.messageBoxX, Layout.messageBoxY, Layout.messageBoxW,
					Layout.messageBoxH, 0, 0, 0, 0, 8974079, 294843, 0);
			Display.endScreen();
			GameState.redrawMessage = true;
			if (GameState.firstFrame) {
				GameState.redrawMessage = false;
			}
		}
		if (GameState.pageItems == null) {
			if (GameState.pointsTotal() == 200) {
				Calculator.setState(55);
				return;
			}
			resetLevel();
			return;
		}
		if (GameState.pageItems[GameState.pageIndex] == null) {
			if (GameState.pageIndex == 4) {
				if (GameState.pointsTotal() == 200) {
					Calculator.setState(55);
					return;
				}
				resetLevel();
				return;
			}
			GameState.pageIndex++;
			GameState.scrollIndex = 0;
			return;
		}
		Display.flush();
		String title = null;
		String detail = null;
		int textX = 0;
		int textY = 0;
		int anchor = 0;
		int spriteSet = 0;
		int frame = 0;
		int spriteX = 0;
		int spriteY = 0;
		int shown = 0;
		int count = 0;
		GameState.fonts[1].setPalette(1);
		GameState.drawString(Strings.getString(315), 1, 88, Layout.titleY, 17);
		GameState.drawWrapped(GameState.wrapText(
				Strings.getString(316 + GameState.pageIndex), 1, 176), 1,
				88, Layout.subtitleY, 17);
		if (GameState.pageIndex != 2 && GameState.pageIndex != 4) {
			GameState.drawNoticeBackdrop(Layout.listX, Layout.listY);
		}
		for (int item = 0; item < GameState.pageItems[GameState.pageIndex].length
				&& GameState.pageItems[GameState.pageIndex][item] != -1; ++item) {
			if (item >= GameState.scrollIndex && item < GameState.scrollIndex + 1) {
				// each entry packs two indices: high 16 bits and low 16 bits
				int high = GameState.pageItems[GameState.pageIndex][item] >> 16;
				int low = GameState.pageItems[GameState.pageIndex][item] & 0xffff;
				if (GameState.pageIndex == 0) {
					title = Strings.getString(GameState.careerLevels[low][1]);
					detail = "";
					spriteSet = 19;
					frame = low;
					textX = 88;
					textY = Layout.noticeCarTextY;
					anchor = 17;
					spriteX = 88;
					spriteY = Layout.carSpriteY;
				} else if (GameState.pageIndex == 1) {
					title = Strings.getString(GameState.trackTable[GameState.careerLevels[high][low + 2]][1]);
					detail = Strings.getString(GameState.objectiveTexts[GameState.careerLevels[high][low + 7]][0]);
					textX = Layout.itemTextX;
					textY = Layout.partTextY + shown * Layout.itemRowHeight;
					anchor = 20;
					spriteSet = 25;
					frame = GameState.trackTable[GameState.careerLevels[high][low + 2]][3];
					spriteX = Layout.partIconX;
					spriteY = textY + Layout.partIconOffsetY;
				} else if (GameState.pageIndex == 2) {
					String wrapped;
					if ((wrapped = GameState.wrapText(Strings.getString(GameState.carTable[low][3]), 0,
							Layout.wrapWidth)).indexOf('\n') > -1) {
						detail = wrapped.substring(wrapped.indexOf('\n') + 1, wrapped.length());
						title = wrapped.substring(0, wrapped.indexOf('\n'));
					} else {
						detail = "";
						title = wrapped;
					}
					textX = Layout.descTextX;
					textY = Layout.nameY + Layout.lineHeight;
					anchor = 17;
					spriteSet = GameState.carTable[low][2];
					frame = 0;
					spriteX = 88;
					spriteY = Layout.listY;
				} else if (GameState.pageIndex == 3) {
					title = Strings.getString(GameState.menuLabels[high]);
					detail = Strings.getString(GameState.categoryNameIds[high][low]);
					textX = Layout.itemTextX;
					textY = Layout.upgradeTextY + shown * Layout.itemRowHeight;
					anchor = 20;
					spriteSet = 31;
					frame = GameState.menuIcons[high];
					spriteX = Layout.upgradeIconX;
					spriteY = textY + Layout.upgradeIconOffsetY;
				} else if (GameState.pageIndex == 4) {
					title = Strings.getString(ItemTables.entryTable[low][0]);
					detail = "";
					textX = 88;
					textY = Layout.rewardTextY;
					anchor = 17;
					spriteSet = ItemTables.entryTable[low][1];
					frame = 0;
					spriteX = 176 - GameState.sprites[spriteSet].getFrameWidth(0) >> 1;
					spriteY = Layout.rewardIconY;
				}
				GameState.fonts[0].setPalette(0);
				ClipHelper.setClip(0, 0, 176, Layout.clipHeight);
				if (GameState.pageIndex == 0) {
					GameState.carSprites.paintFrame(GameState.graphics, frame, spriteX, spriteY, 0);
				} else if (GameState.pageIndex == 1) {
					ClipHelper.setClip(0, 0, 176, Layout.contentClipHeight);
					GameState.levelIcons.paintFrame(GameState.graphics, frame, spriteX, spriteY, 0);
				} else if (GameState.pageIndex == 3) {
					ClipHelper.setClip(0, 0, 176, Layout.contentClipHeight);
					GameState.sprites[spriteSet].setPalette(1);
					GameState.sprites[spriteSet].paintFrame(GameState.graphics, frame, spriteX, spriteY, 0);
				} else {
					ClipHelper.setClip(0, 0, 176, Layout.contentClipHeight);
					GameState.sprites[spriteSet].paintFrame(GameState.graphics, frame, spriteX, spriteY, 0);
					if (GameState.pageIndex == 2) {
						int anchorX = GameState.sprites[spriteSet].pointX(0, 0);
						int anchorY = GameState.sprites[spriteSet].pointY(0, 0);
						GameState.sprites[8].setPalette(0);
						GameState.sprites[8].paintFrame(GameState.graphics,
								GameState.carTable[low][5], spriteX + anchorY, spriteY + anchorX, 0);
					}
				}
				GameState.graphics.setColor(16777215);
				GameState.graphics.fillRect(Layout.nameBgX, Layout.nameBgY, Layout.nameBgW, Layout.nameBgH);
				GameState.fonts[1].setPalette(0);
				GameState.drawString(title, 1, 88, Layout.nameY, 17);
				if (GameState.pageIndex == 2 && detail.length() > 0) {
					GameState.graphics.setColor(16777215);
					GameState.graphics.fillRect(Layout.nameBgX, Layout.nameBgY + Layout.lineHeight, Layout.nameBgW, Layout.nameBgH);
					GameState.drawString(detail, 1, textX, textY, anchor);
				} else {
					GameState.drawString(detail, 0, textX, textY, anchor);
				}
				ClipHelper.setClip(0, 0, 176, 205);
				++shown;
			}
			++count;
		}
		if (GameState.redrawMessage && GameState.soundOn) {
			Strings.play(23, 0, 1);
			GameState.redrawMessage = false;
		}
		if (GameState.scrollIndex > 0) {
			GameState.sprites[44].paintFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollUpY, 2);
		}
		if (GameState.scrollIndex + 1 < count) {
			GameState.sprites[44].paintFrame(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollDownY, 0);
		}
		if (GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1) {
			if (GameState.soundOn) {
				Strings.play(16, 0, 1);
			}
			// Advancing past page 4 leaves the screen. View 1 goes to screen 61 and sets
			// menuLevel and menuStart only after the switch.
			if (GameState.pageIndex == 4) {
				if (GameState.raceMode == 1) {
					Calculator.setState(61);
					GameState.menuLevel = 1;
					GameState.menuStart = 27;
				} else if (GameState.pointsTotal() == 200) {
					Calculator.setState(55);
				} else {
					resetLevel();
				}
			} else {
				GameState.pageIndex++;
				GameState.scrollIndex = 0;
			}
		}
		if (GameState.keys[11] == 1 || GameState.keys[3] == 1) {
			if (GameState.scrollIndex > 0) {
				--GameState.scrollIndex;
			}
		} else if (GameState.keys[12] == 1
				|| GameState.keys[9] == 1) {
			if (GameState.scrollIndex + 1 < count) {
				++GameState.scrollIndex;
			}
		}
	}

	static final void initRandomOffsets() {
		for (int i = 0; i < 5; ++i) {
			GameState.randomOffsets[i][0] = Strings.randomInt(0, 2048);
			GameState.randomOffsets[i][1] = Strings.randomInt(0, 50);
		}
	}

	// Appends a value to the first free (-1) slot of the given page list.
	static void storeValue(int index, int value) {
		if (GameState.pageItems == null) {
			GameState.pageItems = new int[5][];
		}
		if (GameState.pageItems[index] == null) {
			GameState.pageItems[index] = new int[10];
			for (int i = 0; i < GameState.pageItems[index].length; ++i) {
				GameState.pageItems[index][i] = -1;
			}
		}
		for (int i = 0; i < GameState.pageItems[index].length; ++i) {
			if (GameState.pageItems[index][i] == -1) {
				GameState.pageItems[index][i] = value;
				return;
			}
		}
	}

/**
 * Game screens: the car shop, the main menu and the tuning screen, plus money formatting.
 */

    private static void drawCarShop() {
        int car = GameState.menuIndex[GameState.menuLevel];
        if (GameState.resumed) {
            GameState.confirming = false;
            Calculator.loadCar(GameState.raceSetup[0]);
            GameState.shownPaint = 0;
            GameState.paintChanged = false;
        }
        if (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw) {
            if (GameState.needsRedraw) {
                GameState.needsRedraw = false;
            }
            if (GameState.resumed) {
                GameState.menuIndex[GameState.menuLevel] = GameState.raceSetup[0];
                // menuIndex[menuLevel] is the car index and menuIndex[menuLevel + 1] is its paint. The
                // paint is reloaded from the car's saved config.
                GameState.menuIndex[GameState.menuLevel + 1] = GameState.equipped[GameState.menuIndex[GameState.menuLevel]][0];
                GameState.slideOffset = 0;
                car = GameState.menuIndex[GameState.menuLevel];
            }
            Display.beginScreen();
            if (!GameState.resumed && !GameState.firstFrame) {
                ClipHelper.setClip(0, Layout.shopDescY, 176, 205 - Layout.shopDescY);
            } else {
                ClipHelper.setClip(0, 0, 176, 205);
            }
            Display.drawHeader(GameState.graphics, GameState.previousState == 62 ? Strings.getString(216) : Strings.getString(213), 5, null, null, true,
                    true);
            ClipHelper.setClip(0, 0, 176, 205);
            GameState.drawFrame(Layout.shopPanelX, Layout.shopPanelY, Layout.shopPanelW, Layout.shopPanelH,
                    Layout.shopInnerX, Layout.shopInnerY, Layout.shopInnerW, Layout.shopInnerH, 294843, 294843,
                    8974079);
            short[] stats = GameState.carStats[GameState.menuIndex[GameState.menuLevel]];
            // statValue below reads currentStats, so the selected car's config must be applied first.
            Calculator.computeAll(GameState.currentStats, GameState.equipped[car]);
            GameState.fonts[0].setPalette(1);
            if (GameState.carStatus[car] == 0) {
                // Locked car: show what is needed to unlock it instead of its stats
                GameState.fonts[1].setPalette(0);
                GameState.drawWrapped(GameState.wrapText(Strings.getString(314) + " " + GameState.carTable[car][1], 1,
                        Layout.lockedTextWidth), 1, Layout.lockedTextX, Layout.lockedTextY, 3);
            } else {
                int y = Layout.statTop;
                for (int stat = 0; stat < 4; stat++) {
                    if (GameState.metricUnits && stat == 2) {
                        GameState.drawString(Strings.getString(267) + ":", 0, Layout.statLabelX, y, 24, false);
                    } else {
                        GameState.drawString(Strings.getString(ItemTables.itemLabelIds[stat]) + ":", 0, Layout.statLabelX, y, 24, false);
                    }
                    int value = Calculator.statValue(stats[stat], stat + 1, GameState.currentStats);
                    if (stat == 0) {
                        int unit = GameState.metricUnits ? 23 : 24;
                        int shown;
                        if (!GameState.metricUnits) {
                            // Convert kilometres to miles
                            shown = value * 1000 / 1609;
                        } else {
                            shown = value;
                        }
                        GameState.drawString(shown + " " + Strings.getString(unit), 0, Layout.statValueX, y, 20, false);
                    } else if (stat == 2) {
                        String s = value / 10 + "." + value % 10;
                        GameState.drawString(s + " " + Strings.getString(stat + 24), 0, Layout.statValueX, y, 20, false);
                    } else if (stat == 1) {
                        String s = NumberFormatter.formatDecimal(NumberFormatter.toDecimal(value)).toString();
                        GameState.drawString(s + " " + Strings.getString(28), 0, Layout.statValueX, y, 20, false);
                    } else {
                        GameState.drawString(value + " " + Strings.getString(stat + 24), 0, Layout.statValueX, y, 20, false);
                    }
                    y += Layout.statLineHeight;
                }
            }
            GameState.graphics.setColor(16777215);
            GameState.drawFrame(Layout.shopDescX, Layout.shopDescY, Layout.shopDescW, Layout.shopDescH, 0, 0, 0, 0,
                    8974079, 16777215, 0);
            GameState.sprites[45].paintFrame(GameState.graphics, GameState.carTable[GameState.menuIndex[GameState.menuLevel]][4], Layout.badgeX,
                    Layout.badgeY, 0);
            GameState.fonts[1].setPalette(1);
            if (GameState.carStatus[car] == 0) {
                Calculator.drawTextId(283, 1, 88, Layout.descTextY, 17);
            } else {
                Calculator.drawLines(Calculator.wrap(Strings.getText(GameState.carTable[GameState.menuIndex[GameState.menuLevel]][3]), 1,
                        176), 1, 88, Layout.descTextY, 17);
            }
            Display.endScreen();
        }
        GameState.dirty[GameState.menuLevel + 1] = false;
        if (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame || GameState.confirming) {
            Display.flush();
        }
        showSoftkeys(GameState.confirming ? -1 : 2,
                GameState.carStatus[car] != 0
                && (GameState.raceSetup[0] != (byte) GameState.menuIndex[GameState.menuLevel]
                || GameState.equipped[GameState.raceSetup[0]][0] != (byte) GameState.menuIndex[GameState.menuLevel + 1]
                || GameState.previousState != 22)
                ? 1 : -1, 0);
        if (!GameState.confirming && (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame)) {
            drawArrow(false, Layout.shopArrowLeftX, Layout.carShopArrowY + Layout.shopArrowOffset, false);
            drawArrow(true, Layout.shopArrowRightX, Layout.carShopArrowY + Layout.shopArrowOffset, false);
        }
        int carX = Layout.carX;
        int shownCar = GameState.menuIndex[GameState.menuLevel];
        int sprite = GameState.carTable[shownCar][2];
        int paint;
        if (GameState.carStatus[shownCar] != 0) {
            paint = GameState.menuIndex[GameState.menuLevel + 1];
            if (GameState.shownPaint != paint) {
                GameState.paintChanged = true;
            }
            GameState.shownPaint = paint;
        } else {
            paint = 0;
            GameState.shownPaint = 0;
        }
        GameState.sprites[sprite].setPalette(paint);
        if (carX + Layout.carOffsetX >= 0 && carX + Layout.carOffsetX <= 176
                && (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame
                || GameState.paintChanged)) {
            GameState.sprites[sprite].paintFrame(GameState.graphics, 0, carX + Layout.carOffsetX, Layout.shopCarY, 0);
        }
        if (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame || GameState.paintChanged) {
            if (GameState.carTable[shownCar][5] > 0) {
                int partY = GameState.sprites[sprite].pointY(0, 0);
                int partX = GameState.sprites[sprite].pointX(0, 0);
                int x = carX + Layout.carOffsetX + partX;
                GameState.sprites[8].setPalette(GameState.equipped[shownCar][1]);
                GameState.sprites[8].paintFrame(GameState.graphics, GameState.carTable[shownCar][5], x, Layout.shopCarY + partY, 0);
            }
            GameState.paintChanged = false;
        }
        GameState.slideOffset = 0;
        if (GameState.carStatus[GameState.menuIndex[GameState.menuLevel]] == 1) {
            // Car for sale: price with a drop shadow
            if (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame) {
                GameState.fonts[0].setPalette(4);
                GameState.drawString("$ " + GameState.carTable[GameState.menuIndex[GameState.menuLevel]][7], 0, Layout.shopPriceX + 1,
                        Layout.priceY + 1, 17);
                GameState.fonts[0].setPalette(1);
                GameState.drawString("$ " + GameState.carTable[GameState.menuIndex[GameState.menuLevel]][7], 0, Layout.shopPriceX,
                        Layout.priceY, 17);
                GameState.fonts[0].setPalette(4);
                Calculator.drawTextId(355, 0, Layout.buyLabelX + 1, Layout.buyLabelY + 1, 17);
                GameState.fonts[0].setPalette(1);
                Calculator.drawTextId(355, 0, Layout.buyLabelX, Layout.buyLabelY, 17);
            }
        } else if (GameState.carStatus[car] != 0) {
            // Paint swatches, the selected one framed
            int swatchY = Layout.swatchTop;
            for (int color = 0; color < GameState.itemColors[GameState.menuIndex[GameState.menuLevel]].length; color++) {
                if (color == GameState.menuIndex[GameState.menuLevel + 1]) {
                    GameState.graphics.setColor(1067096);
                    GameState.graphics.fillRect(Layout.swatchX - 1, swatchY - 1, Layout.swatchSize + 2,
                            Layout.swatchSize + 2);
                }
                GameState.graphics.setColor(16777215);
                if (color != GameState.menuIndex[GameState.menuLevel + 1]) {
                    GameState.graphics.fillRect(Layout.swatchX - 1, swatchY - 1, Layout.swatchSize + 2,
                            Layout.swatchSize + 2);
                }
                GameState.graphics.setColor(GameState.itemColors[GameState.menuIndex[GameState.menuLevel]][color]);
                GameState.graphics.fillRect(Layout.swatchX, swatchY, Layout.swatchSize, Layout.swatchSize);
                swatchY += Layout.swatchGap + 1;
            }
        }
        if (GameState.resumed || GameState.dirty[GameState.menuLevel] || GameState.needsRedraw || GameState.firstFrame) {
            GameState.dirty[GameState.menuLevel] = false;
        }
        if (GameState.confirming) {
            int chosen = GameState.menuIndex[GameState.menuLevel];
            int price = GameState.carTable[chosen][7];
            String message = Strings.getString(9);
            int dialogType = 0;
            if (GameState.money < price) {
                message = GameState.wrapText(Strings.getString(14), 0, Layout.dialogW);
                dialogType = 1;
            }
            int answer;
            if ((answer = Display.showDialog(message, dialogType, Layout.dialogX, Layout.dialogY,
                    Layout.dialogW + 1)) == 1) {
                try {
                    // All purchase state, the money change included, is set before saveProgress() so the
                    // saved data contains the purchase.
                    GameState.carStatus[chosen] = 2;
                    GameState.raceSetup[0] = (byte) GameState.menuIndex[GameState.menuLevel];
                    GameState.equipped[GameState.menuIndex[GameState.menuLevel]][0] = (byte) GameState.menuIndex[GameState.menuLevel + 1];
                    GameState.money -= price;
                    GameState.moneySpent += price;
                    Calculator.saveProgress();
                    GameState.needsRedraw = true;
                    GameState.dirty[GameState.menuLevel] = true;
                    if (GameState.soundOn) {
                        Strings.play(16, 0, 1);
                    }
                } catch (Exception e) {}
            }
            if (answer == 2) {
                GameState.dirty[GameState.menuLevel] = true;
            }
            if (GameState.money >= price) {
                GameState.fonts[0].setPalette(2);
                GameState.drawString(formatMoney(price), 0, Layout.costX, Layout.costY, 17);
                return;
            }
        } else {
            if (Display.handleSelection(GameState.menuLevel, GameState.carTable.length, 13, 14, true,
                    GameState.carStatus[car] != 0 && (GameState.raceSetup[0] != (byte) GameState.menuIndex[GameState.menuLevel]
                    || GameState.equipped[GameState.raceSetup[0]][0] != (byte) GameState.menuIndex[GameState.menuLevel + 1]
                    || GameState.previousState != 22), GameState.carStatus[car] == 1)) {
                if (GameState.carStatus[GameState.menuIndex[GameState.menuLevel]] == 1) {
                    GameState.confirming = true;
                    GameState.dialogStep = 1;
                } else {
                    try {
                        GameState.raceSetup[0] = (byte) GameState.menuIndex[GameState.menuLevel];
                        GameState.equipped[GameState.menuIndex[GameState.menuLevel]][0] = (byte) GameState.menuIndex[GameState.menuLevel + 1];
                        Calculator.saveProgress();
                        Display.openMenu(0);
                    } catch (Exception e) {}
                }
            } else if (GameState.carStatus[GameState.menuIndex[GameState.menuLevel]] == 2 && Display.handleSelection(GameState.menuLevel + 1,
                    GameState.itemColors[GameState.menuIndex[GameState.menuLevel]].length, 11, 12, true,
                    (GameState.raceSetup[0] != (byte) GameState.menuIndex[GameState.menuLevel]
                    || GameState.equipped[GameState.raceSetup[0]][0] != (byte) GameState.menuIndex[GameState.menuLevel + 1])
                    && GameState.previousState == 22, false)) {
                GameState.equipped[GameState.menuIndex[GameState.menuLevel]][0] = (byte) GameState.menuIndex[GameState.menuLevel + 1];
                Calculator.saveProgress();
            }
            if (GameState.dirty[GameState.menuLevel]) {
                if (GameState.keys[13] != 1 && GameState.keys[5] != 1) {
                    if (GameState.keys[14] == 1 || GameState.keys[7] == 1) {
                        GameState.slideOffset = 0;
                    }
                } else {
                    GameState.slideOffset = 0;
                }
                GameState.menuIndex[GameState.menuLevel + 1] = GameState.equipped[GameState.menuIndex[GameState.menuLevel]][0];
            }
            if (GameState.keys[19] == 1) {
                if (GameState.soundOn) {
                    Strings.play(15, 0, 1);
                }
                Display.goBack();
            }
        }
    }

 // Groups the digits by thousands with spaces and appends a dollar sign
 public static String formatMoney(int amount) {
    String minus = "";
    if (amount < 0)
      minus = "-";
    amount = Math.abs(amount);
    int rest = amount;
    String money = "";
    int digitCount = 0;
    int digit;
    while (rest > 9) {
      digit = rest % 10;
      if (money.length() >= 3)
        money = digit + (digitCount % 3 == 0 && rest != amount ? " " : "") + money;
      else
        money = digit + money;
      rest = rest / 10;
      digitCount++;
    }
    money = minus + rest + money + " $";
    return money;
  }

 private static void drawMainMenu() {
    int textX = Layout.menuTextX;
    int topY = Layout.menuTop;
    if (GameState.notice != null && GameState.notice.equals(GameState.seenNotice) && !GameState.keepNotice)
      GameState.notice = null;
    int[] entries;
    if(MenuSystem.isSimple() && MenuSystem.isActive())
      entries = GameState.fullMenu;
    else if (MenuSystem.isActive())
      entries = GameState.extendedMenu;
    else
      entries = GameState.basicMenu;

    // Entry 199 becomes 200 while there is progress to show, and back again otherwise
    if(GameState.pointsTotal()>0)
        for(int i=0;i<entries.length;i++){
            if(entries[i]==199){entries[i]=200;break;}
        }
    else
        for(int i=0;i<entries.length;i++){
            if(entries[i]==200){entries[i]=199;break;}
        }

    if (GameState.firstFrame || GameState.resumed) {
      GameState.listScrolling = false;
      GameState.listDragging = false;
      if (!GameState.firstFrame) {
        GameState.listTop = 0;
      }
      // At most six rows are visible. This also keeps listTop + visibleRows within entries.length in
      // the drawing loops.
      if (entries.length > 6) GameState.visibleRows = 6;
      else
        GameState.visibleRows = entries.length;

      if(MenuSystem.isSimple()&&MenuSystem.isActive()) Display.setMenuRoot(26);
      else if(MenuSystem.isActive()) Display.setMenuRoot(0);
      else Display.setMenuRoot(25);

      GameState.cursorY = topY + (GameState.menuIndex[0] - GameState.listTop) * Layout.menuLineHeight;
      GameState.cursorFrame = 0;
      Display.beginScreen();

      ClipHelper.setClip(0, 0, 176, 205);
      Display.drawBackground(true, true);
      Display.drawTitle();
      GameState.drawFrame(Layout.menuFrameX, Layout.menuFrameY + Layout.menuFrameShift, Layout.menuFrameW,
                 Layout.menuFrameH, Layout.menuInnerX, Layout.menuInnerY + Layout.menuFrameShift,
                 Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
      GameState.drawTitleBar(Layout.logoX,Layout.logoY);
      GameState.setSoftkeys(null, Strings.getString(1));
      Display.endScreen();

      GameState.fonts[1].setPalette(1);

      for (int k = GameState.listTop; k < GameState.listTop + GameState.visibleRows; k++) {
        int rowY = topY + (k - GameState.listTop) * Layout.menuLineHeight;

               if (entries[k] != 207
                && entries[k] != 210) GameState.fonts[1].style = 1;
        else GameState.fonts[1].style = 0;

        GameState.drawStringId(entries[k], 1, textX, rowY, 6, false);

               if (entries[k] == 207) {
          GameState.iconX = Layout.menuIconX;
          GameState.iconY = rowY + Layout.menuIconOffsetY;
        }
      }
      GameState.dirty[GameState.menuLevel] = true;
      ClipHelper.setClip(0, 0, 176, 205);
      Display.flush();
    }

    if (GameState.dirty[GameState.menuLevel]) {
      GameState.cursorY = topY + (GameState.menuIndex[0] - GameState.listTop) * Layout.menuLineHeight;
      if (!GameState.resumed) {
        ClipHelper.setClip(Layout.menuFrameX, Layout.menuFrameY,
                  Layout.menuFrameW, Layout.menuFrameH);
        Display.flush();
        ClipHelper.setClip(0, 0, 176, 205);
      }

      GameState.graphics.setColor(0xffffff);
      GameState.graphics.fillRect(Layout.menuCursorX, GameState.cursorY + Layout.cursorOffsetY, Layout.cursorWidth + 1,
              Layout.cursorHeight);
      if (GameState.menuIndex[GameState.menuLevel] >= GameState.visibleRows - 1) {
        ClipHelper.setClip(Layout.logoClipX, Layout.logoClipY,
                  Layout.logoClipW + 1, Layout.logoClipH);
        GameState.drawTitleBar(Layout.logoX,Layout.logoY);
        ClipHelper.setClip(0, 0, 176, 205);
      }

      for (int k = GameState.listTop; k < GameState.listTop + GameState.visibleRows; k++) {
        int rowY = topY + (k - GameState.listTop) * Layout.menuLineHeight;

        GameState.fonts[1].setPalette(1);
               if (entries[k] == 207
                || entries[k] == 210) GameState.fonts[1].style = 0;
        if (k == GameState.menuIndex[0]) GameState.fonts[1].style = 0;
        GameState.drawStringId(entries[k], 1, textX, rowY, 6, false);
               if (entries[k] == 201)
          GameState.drawString(GameState.pointsTotal() / 2 + "%", 1,
                    textX + Layout.percentOffsetX, rowY, 10, false);
               if (entries[k] == 207) {
          GameState.iconX = Layout.menuIconX;
          GameState.iconY = rowY + Layout.menuIconOffsetY;
        }
      }
      GameState.dirty[GameState.menuLevel] = false;
    }
    if(MenuSystem.isActive()){
        boolean showIcon=true;
        ClipHelper.setClip(GameState.iconX, GameState.iconY,
            GameState.iconImage.getWidth(), GameState.iconImage.getHeight());
        Display.flush();
        if (entries[GameState.menuIndex[GameState.menuLevel]] == 207
           || entries[GameState.menuIndex[GameState.menuLevel]] == 210) {
            GameState.graphics.setColor(0xffffff);
            GameState.graphics.fillRect(Layout.menuCursorX, GameState.cursorY + Layout.cursorOffsetY, Layout.cursorWidth,
                    Layout.cursorHeight);
        }
        ClipHelper.setClip(0, 0, 176, 205);
        if(MenuSystem.isSimple() && GameState.listTop == 4) showIcon = false;
        if(showIcon)
        MenuSystem.drawImage(GameState.graphics, GameState.iconImage,
                             GameState.iconX, GameState.iconY, 0);
        if(GameState.keys[11] == 1 || GameState.keys[3] == 1
        || GameState.keys[12] == 1 || GameState.keys[9] == 1 ){
            ClipHelper.setClip(GameState.iconX, GameState.iconY,
            GameState.iconImage.getWidth(), GameState.iconImage.getHeight());
            Display.flush();
            ClipHelper.setClip(0, 0, 176, 205);
        }
    }

    // Bouncing offset for the scroll arrows
    int bounce = Math.abs(GameState.frameCount % 6 - 3);

    ClipHelper.setClip(Layout.upArrowClipX, Layout.upArrowClipY,
        Layout.upArrowClipW, Layout.upArrowClipH);
    Display.flush();
    GameState.sprites[44].paintFrame(GameState.graphics, 10,
                                    Layout.scrollArrowX, Layout.upArrowY - bounce, 2);

    ClipHelper.setClip(Layout.downArrowClipX, Layout.downArrowClipY,
        Layout.downArrowClipW, Layout.downArrowClipH);
    Display.flush();

    GameState.sprites[44].paintFrame(GameState.graphics, 10,
                                    Layout.scrollArrowX, Layout.downArrowY + bounce, 0);

    ClipHelper.setClip(0, 0, 176, 205);

    if (GameState.handleMenuInput(0, entries.length, 11, 12, true)) Display.openMenu(GameState.menuIndex[0]);

    if (GameState.keys[11] == 1 || GameState.keys[3] == 1) {
      if (GameState.menuIndex[0] < GameState.listTop && GameState.listTop > 0) GameState.listTop--;
      if (GameState.menuIndex[0] == entries.length -1) {
        GameState.listTop = entries.length - GameState.visibleRows;
        return;
      }
    }
    else if(GameState.keys[12] == 1 || GameState.keys[9] == 1){
      if (GameState.menuIndex[0] >= GameState.listTop + GameState.visibleRows
      && GameState.listTop + GameState.visibleRows < entries.length) GameState.listTop++;
      if (GameState.menuIndex[0] == 0) GameState.listTop = 0;
    }
  }

 private static void updateTuningScreen() {

        if (GameState.resumed) {
          if (GameState.previousState == 22) {
            GameState.menuIndex[GameState.menuLevel] = 0;
          } else {
		  GameState.menuIndex[GameState.menuLevel] = GameState.category;
          }
          Calculator.loadCar(GameState.raceSetup[0]);
        }

        byte car = GameState.raceSetup[0];

        drawStatsScreen(GameState.menuIndex[GameState.menuLevel]);
        
        showSoftkeys(GameState.confirming ? -1 : 2, 1, 0);
        drawArrow(false, Layout.tuneArrowLeftX, Layout.tuneArrowY, true);
        drawArrow(true, Layout.tuneArrowRightX, Layout.tuneArrowY, true);
        // The list has one entry past the parts. Choosing it resets category and leaves to
        // menu 1 instead of menu 0.
        if(GameState.handleMenuInput(GameState.menuLevel, GameState.menuIcons.length + 1, 13, 14, true)){

        if (GameState.menuIndex[GameState.menuLevel] != GameState.menuIcons.length){
          GameState.category = GameState.menuIndex[GameState.menuLevel];
          Display.openMenu(0);
        } else {
          GameState.category = 0;
          Display.openMenu(1);
        }
      }

      // This runs after handleMenuInput, so the selection has already moved. The previewed pair is
      // the new slot and the slot after it, modulo 9.
      if (GameState.keys[13] == 1 || GameState.keys[5] == 1) {
        GameState.scrollOffset = -Layout.tuneSlideDistance;
        if (GameState.menuIndex[GameState.menuLevel] != GameState.menuIcons.length){
          int slot = GameState.menuIndex[GameState.menuLevel];
          int neighbour = (slot+1)%9;
          // Cars with a negative part frame skip slot 1
          if(GameState.carTable[car][5]<0&&slot==1){
            GameState.menuIndex[GameState.menuLevel] = (GameState.menuIndex[GameState.menuLevel]+9-1)%9;
            slot = GameState.menuIndex[GameState.menuLevel];
          }
          GameState.lastChoices[slot]= GameState.equipped[car][slot];
          GameState.lastChoices[neighbour]= GameState.equipped[car][neighbour];
        }
      }
      else if (GameState.keys[14] == 1 || GameState.keys[7] == 1) {
        GameState.scrollOffset = Layout.tuneSlideDistance;
        if (GameState.menuIndex[GameState.menuLevel] != GameState.menuIcons.length)
        {
          int slot = GameState.menuIndex[GameState.menuLevel];
          int neighbour = (slot+9-1)%9;
          if(GameState.carTable[car][5]<0&&slot==1){
            GameState.menuIndex[GameState.menuLevel] = (GameState.menuIndex[GameState.menuLevel]+1)%9;
            slot = GameState.menuIndex[GameState.menuLevel];
          }
          GameState.lastChoices[slot]= GameState.equipped[car][slot];
          GameState.lastChoices[neighbour]= GameState.equipped[car][neighbour];
        }
      }

      if(GameState.scrollOffset>0) {
        GameState.scrollOffset-=10;
        if(GameState.scrollOffset<0)GameState.scrollOffset=0;
      }else if(GameState.scrollOffset<0) {
        GameState.scrollOffset+=10;
        if(GameState.scrollOffset>0)GameState.scrollOffset=0;
      }

      if (GameState.keys[19] == 1) {
        if (GameState.soundOn) Strings.play(15, 0, 1);
        Display.goBack();
      }
    }

/**
 * Draws and updates the main menu, the selection screen, the earnings tally and the
 * level-progress screen.
 */

    private static void drawInGameMenu() {
        if (GameState.menuActive && (GameState.resumed || GameState.resetMenu)) {
            GameState.menuIndex[0] = 0;
            GameState.menuIndex[1] = 0;
        }
        if (GameState.menuActive) {
            if (GameState.firstFrame || GameState.resumed) {
                GameState.graphics.setColor(GameState.skyColor);
                ClipHelper.setGameClip();
                GameState.graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
                GameState.renderScene();
                if (GameState.testDrive) {
                    if (GameState.tutorialStep < 8) {
                        GameState.updateTutorialCar();
                    } else {
                        ClipHelper.drawHud();
                    }
                } else {
                    ClipHelper.drawHud();
                }
            }
            if (GameState.dirty[0] || GameState.firstFrame || GameState.resumed) {
                ClipHelper.setClip(0, 0, 176, 205);

                int panelTop = ClipHelper.drawPanel(6, 0, 2, 1);
                int titleY = panelTop + (ScreenMetrics.rowSpacing + ScreenMetrics.rowOffset);
                GameState.fonts[1].setPalette(1);
                Calculator.drawTextId(3, 1, 88, titleY, 3);
                int itemY = titleY + (ScreenMetrics.rowSpacing + ScreenMetrics.rowGap);
                int row = 0;
                // Six rows are drawn, so pauseMenuItems needs at least six entries, while navigation
                // uses its full length.
                while (row < 6) {
                    boolean isSelected = GameState.menuIndex[0] == row;
                    if (isSelected) {
                        int x = (176 - ScreenMetrics.menuWidth) / 2;
                        GameState.graphics.setColor(16777215);
                        // The highlight is inset 11 pixels on the left and is menuWidth - 20 wide.
                        GameState.graphics.fillRect(x + 10 + 1, itemY + Layout.menuHighlightOffsetY, ScreenMetrics.menuWidth - 20, Layout.menuHighlightH);
                        GameState.fonts[1].setPalette(0);
                    } else {
                        GameState.fonts[1].setPalette(1);
                    }
                    Calculator.drawTextId(GameState.pauseMenuItems[row], 1, 88, itemY, 3);
                    itemY += ScreenMetrics.rowSpacing;
                    row++;
                }
                GameState.dirty[0] = false;
            }
        }
        GameState.backEnabled = GameState.menuIndex[0] != 0;
        GameState.pendingSelect = false;
        if (GameState.handleMenuInput(0, GameState.pauseMenuItems.length, 11, 12, true)) {
            switch (GameState.menuIndex[0]) {
                case 0:
                    GameState.backEnabled = true;
                    Calculator.setState(44);
                    break;
                case 1:
                    Calculator.setState(46);
                    break;
                case 2:
                    Calculator.setState(18);
                    break;
                case 3:
                    Calculator.setState(48);
                    break;
                case 4:
                    Calculator.setState(46);
                    break;
                case 5:
                    Calculator.setState(46);
                    break;
                default:
                    break;
            }
        }
        if (GameState.keys[19] == 1) {
            GameState.backEnabled = true;
            Calculator.setState(44);
        }
    }


    /**
     * Converts an internal speed value to a display number
     * (fixed-point, converted to the chosen speed unit and shown as an
     * absolute value).
     */
    static final int toFixedDisplayValue(int value) {
        if (value == 0) {
            return 0;
        }
        int result;
        if (GameState.metricUnits) {
            result = ((value * 36) / 10) >> 12;
        } else {
            result = ((value * 2237) / 1000) >> 12;
        }
        return Math.abs(result);
    }


    private static void drawStatusScreen() {
        if (GameState.resumed) {
            GameState.menuIndex[GameState.menuLevel] = 0;
        }
        if (GameState.firstFrame || GameState.resumed) {
            Display.beginScreen();
            if (GameState.resumed) {
                for (int i = 0; i < GameState.rowStates.length; i++) {
                    GameState.rowStates[i] = -1;
                }
                for (int i = 0; i < GameState.levelStates.length; i++) {
                    for (int col = 0; col < GameState.levelStates[i].length; col++) {
                        if (GameState.levelStates[i][col] == 1) {
                            GameState.rowStates[0] = 0;
                            break;
                        }
                    }
                }
                // Index 0 of carStatus is not counted.
                for (int i = 1; i < GameState.carStatus.length; i++) {
                    if (GameState.carStatus[i] == 1) {
                        GameState.rowStates[1] = 0;
                        break;
                    }
                }
                // Only the slot chosen by raceSetup[0] is checked, starting from column 1.
                for (int i = 0; i < GameState.itemStates.length; i++) {
                    for (int col = 1; col < GameState.itemStates[i].length; col++) {
                        if (GameState.itemStates[i][col][GameState.raceSetup[0]] == 1) {
                            GameState.rowStates[2] = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < GameState.driverStates.length; i++) {
                    if (GameState.driverStates[i] == 1) {
                        GameState.rowStates[3] = 0;
                        break;
                    }
                }
                String name = "";
                if (GameState.playerName != null && GameState.playerName.length() > 0) {
                    name = GameState.playerName;
                }
                Display.drawHeader(GameState.graphics,
                        new StringBuffer().append(Strings.getString(211)).append(" ").append(name).
                        toString(),
                        11, Strings.getString(2), Strings.getString(1), false, true);

                GameState.drawFrame(Layout.frameX, Layout.frameY - (int) (Layout.scale * 10.0f), Layout.frameW + (int) (Layout.scaleX * 2.0f), Layout.frameH, Layout.frameInnerX - (int) (Layout.scaleX * 5.0f), Layout.frameInnerY - (int) (Layout.scale * 10.0f), Layout.frameInnerW + (int) (Layout.scaleX * 10.0f), Layout.frameInnerH, 0, 294843, 8974079);
                byte selected = GameState.raceSetup[4];
                // A negative raceSetup[4] means no car icon is drawn, and slot 1 is drawn shifted
                // by iconOffset.
                if (selected >= 0) {
                    int spriteIndex = ItemTables.entryTable[selected][1];
                    GameState.sprites[spriteIndex].setPalette(0);
                    if (selected == 1) {
                        GameState.sprites[spriteIndex].paintFrame(GameState.graphics, 1, Layout.statusIconX + Layout.iconOffset, Layout.statusIconY, 0);
                    } else {
                        GameState.sprites[spriteIndex].paintFrame(GameState.graphics, 1, Layout.statusIconX, Layout.statusIconY, 0);
                    }
                }
                int barWidth = 176 - Layout.progressBarInset;
                GameState.graphics.setColor(8425345);
                // The bar is drawn as a border-coloured frame, then a black inner bar, then the
                // white fill of barFill - 2 starting one pixel inside. The 7 ticks split it into
                // 8 equal segments.
                GameState.graphics.fillRect((Layout.progressBarInset >> 1) - Layout.barShift, Layout.xpBarY, barWidth, Layout.barHeight);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect((Layout.progressBarInset >> 1) + 1 - Layout.barShift, Layout.barInnerY, barWidth - 2, Layout.barInnerHeight);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect((Layout.progressBarInset >> 1) + 1 - Layout.barShift, Layout.barInnerY, GameState.barFill - 2, Layout.barInnerHeight);
                for (int tick = 1; tick < 8; tick++) {
                    GameState.graphics.setColor(8425345);
                    GameState.graphics.fillRect((Layout.progressBarInset >> 1) + (tick * Layout.tickSpacing) - Layout.barShift, Layout.barInnerY, 1, Layout.barInnerHeight);
                }
                GameState.setSoftkeys(Strings.getString(2), Strings.getString(1));
                GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);
            }
            Display.endScreen();
            GameState.dirty[GameState.menuLevel] = true;
            Display.flush();
        }
        if (GameState.dirty[GameState.menuLevel]) {
            if (!GameState.resumed) {
                ClipHelper.setClip(Layout.frameX, Layout.frameY - (int) (Layout.scale * 10.0f), Layout.frameW + (int) (Layout.scaleX * 2.0f), Layout.frameH);
                Display.flush();
                ClipHelper.setClip(0, 0, 176, 205);
            }
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(Layout.selectX, Layout.selectTop + (GameState.menuIndex[GameState.menuLevel] * Layout.rowHeight) - Layout.selectOffset, Layout.selectW + ((int) (Layout.scaleX * 10.0f)) + 1, Layout.selectH);
            int rowTop = Layout.selectTop;
            for (int i = 0; i < ItemTables.itemIds.length; i++) {
                int palette = 1;
                if (GameState.menuIndex[GameState.menuLevel] == i) {
                    palette = 0;
                }
                GameState.fonts[1].setPalette(palette);
                Calculator.drawTextId(ItemTables.itemIds[i], 1, Layout.statusTextX, rowTop, 6);
                GameState.sprites[30].paintFrame(GameState.graphics, ItemTables.itemAmounts[i], Layout.iconColX, rowTop - Layout.iconShift, 0);
                rowTop += Layout.rowHeight;
            }
            GameState.dirty[GameState.menuLevel] = false;
        }
        // Rows with a pending mark blink: drawn on half of the ticks, cleared and redrawn on the rest
        int rowTop = Layout.selectTop;
        int row = 0;
        // rowStates must have at least itemIds.length entries, since each listed row reads its mark
        // state.
        while (row < ItemTables.itemIds.length) {
            if (GameState.rowStates[row] > -1) {
                if (GameState.frameCount % 10 < 5) {
                    GameState.sprites[30].paintFrame(GameState.graphics, 22, Layout.markX, Layout.selectTop + (row * Layout.rowHeight) + Layout.markY, 0);
                } else {
                    ClipHelper.setClip(Layout.markX, Layout.selectTop + (row * Layout.rowHeight) + Layout.markY, GameState.sprites[30].getFrameWidth(22), GameState.sprites[30].getFrameHeight(22));
                    Display.flush();
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.selectX, Layout.selectTop + (GameState.menuIndex[GameState.menuLevel] * Layout.rowHeight) - Layout.selectOffset, Layout.selectW + ((int) (Layout.scaleX * 10.0f)), Layout.selectH);
                    GameState.sprites[30].paintFrame(GameState.graphics, ItemTables.itemAmounts[row], Layout.iconColX, rowTop - Layout.iconShift, 0);
                    ClipHelper.setClip(0, 0, 176, 205);
                }
            }
            rowTop += Layout.rowHeight;
            row++;
        }
        if (GameState.handleMenuInput(GameState.menuLevel, ItemTables.itemIds.length, 11, 12, true)) {
            Display.openMenu(GameState.menuIndex[GameState.menuLevel]);
        }
        if (GameState.keys[19] == 1) {
            if (GameState.soundOn) {
                Strings.play(15, 0, 1);
            }
            Display.goBack();
        }
    }


    private static void drawAchievementScreen() {
        if (GameState.resumed) {
            GameState.pendingMask = -1;
            GameState.finished = false;
            GameState.timer = 0L;
            // Row 0 is zeroed but keeps its target, rows 1 to 8 count from 0 to their tallyRows
            // value, and row 9 is left as it is.
            GameState.scoreLines[0][0] = 0;
            for (int i = 1; i <= 8; i++) {
                GameState.scoreLines[i][0] = 0;
                GameState.scoreLines[i][1] = GameState.stats[GameState.tallyRows[i][2]];
            }
            Display.beginScreen();
            Display.drawHeader(GameState.graphics, Strings.getString(224), 13, null, Strings.getString(0), false, true);

            GameState.drawFrame(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelW, Layout.resultPanelH, 0, 0, 0, 0, 8974079, 294843, 0);

            int titleId = 322;
            int titleY = ScreenMetrics.titleY;
            // With a bonus, the title switches to text 321 and moves lower to clear the banner. In
            // mode 5 the banner shows fixed text 277 instead of one indexed by the finish rank.
            if (GameState.raceWon) {
                titleId = 321;
                if (GameState.raceType != 5) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.bannerX, ScreenMetrics.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                    GameState.fonts[1].setPalette(0);
                    Calculator.drawTextId(GameState.finishRank + 358, 1, 88, ScreenMetrics.bannerY, 17);
                    titleY = ScreenMetrics.titleYLow;
                } else {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(Layout.bannerX, ScreenMetrics.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                    GameState.fonts[1].setPalette(0);
                    Calculator.drawTextId(277, 1, 88, ScreenMetrics.bannerY, 17);
                    titleY = ScreenMetrics.titleYLow;
                }
            }
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Strings.getString(titleId), 1, 88, titleY, 17);
            Display.endScreen();
        }
        Display.flush();
        GameState.fonts[0].setPalette(1);
        // Low bits of pendingMask mark rows whose label is still to be drawn,
        // bits from 16 up rows whose value is still counting
        for (int i = 0; i < 10; i++) {
            if (i != 9 || ((GameState.raceType == 5) && GameState.raceWon)) {
                if ((GameState.pendingMask & (1 << i)) != 0) {
                    Display.beginScreen();
                    GameState.drawStringId(i + 362, 0, ScreenMetrics.labelColX, ScreenMetrics.listTop + (i * ScreenMetrics.listRowHeight), 20, false);
                    Display.endScreen();
                    GameState.pendingMask &= ~(1 << i);
                }
                if ((GameState.pendingMask & (1 << (i + 16))) != 0 && !GameState.finished) {
                    GameState.drawString(formatMoney(GameState.scoreLines[i][0]), 0, ScreenMetrics.valueColX, ScreenMetrics.listTop + (i * ScreenMetrics.listRowHeight), 24, false);
                }
                if (stepClamped(GameState.scoreLines[i], GameState.scoreLines[i][1] / 20)) {
                    Display.beginScreen();
                    GameState.drawString(formatMoney(GameState.scoreLines[i][0]), 0, ScreenMetrics.valueColX, ScreenMetrics.listTop + (i * ScreenMetrics.listRowHeight), 24, false);
                    Display.endScreen();
                    GameState.pendingMask &= ~(1 << (i + 16));
                } else {
                    break;
                }
            }
            if (i == 9) {
                GameState.finished = true;
            }
        }
        if (GameState.finished) {
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Strings.getString(288), 1, ScreenMetrics.totalLabelX, ScreenMetrics.totalY, 20);
            GameState.drawString(formatMoney(GameState.score), 1, ScreenMetrics.totalValueX, ScreenMetrics.totalY, 24);
        }
        if (GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1) {
            if (GameState.finished) {
                Calculator.clearKeys();
                // For any other raceMode value, only Calculator.clearKeys is called.
                if (GameState.raceMode == 0) {
                    if (GameState.expGain > 0) {
                        Calculator.setState(38);
                    } else {
                        Calculator.setState(39);
                        GameState.pageIndex = 0;
                        GameState.scrollIndex = 0;
                    }
                } else if (GameState.raceMode == 1) {
                    Calculator.setState(61);
                    GameState.menuLevel = 1;
                    GameState.menuStart = 27;
                }
            } else {
                // Skip the count-up and show every row at its final value
                if (GameState.soundOn) {
                    Strings.play(16, 0, 1);
                }
                for (int i = 0; i < 10; i++) {
                    stepClamped(GameState.scoreLines[i], 0);
                }
                GameState.finished = true;
            }
        }
    }


    private static void drawResultScreen() {
        int shiftX;
        if (GameState.raceSetup[4] == 2) {
            shiftX = Layout.bonusShift;
        } else {
            shiftX = 0;
        }
        if (GameState.resumed || GameState.resultPending) {
            if (GameState.soundEffects && GameState.resumed) {
                Strings.play(32, 0, 1);
            }
            GameState.resultPending = false;
            Display.beginScreen();
            GameState.timer = 0L;
            GameState.bonusX = 0;
            GameState.showResult = true;
            int y = 0;
            Display.drawHeader(GameState.graphics, Strings.getString(224), 13, null, Strings.getString(0), false, true);

            GameState.drawFrame(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelW, Layout.resultPanelH, 0, 0, 0, 0, 8974079, 294843, 0);

            if (GameState.raceType != 5) {
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.bannerX, ScreenMetrics.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                GameState.fonts[1].setPalette(0);
                Calculator.drawTextId(GameState.finishRank + 358, 1, 88, ScreenMetrics.bannerY, 17);
                y = ScreenMetrics.titleYLow;
            } else {
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.bannerX, ScreenMetrics.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                GameState.fonts[1].setPalette(0);
                Calculator.drawTextId(277, 1, 88, ScreenMetrics.bannerY, 17);
                y = ScreenMetrics.titleYLow;
            }
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Strings.getString(321), 1, 88, y, 17);
            if (GameState.raceSetup[4] == 2) {
                ClipHelper.setClip(0, 0, 176, Layout.bonusClipHeight);
                GameState.sprites[29].setPalette(0);
                GameState.sprites[29].paintFrame(GameState.graphics, 0, GameState.bonusX, Layout.bonusY, 0);
                ClipHelper.setClip(0, 0, 176, 205);
            }
            GameState.fonts[0].setPalette(1);
            Calculator.drawTextId(345, 0, Layout.earnedLabelX + shiftX, Layout.earnedLabelY, 17);
            // The earned amount is centred as digit sprites; the hundreds digit is left out when zero
            int hundreds = GameState.expGain / 100;
            int tens = (GameState.expGain % 100) / 10;
            int ones = GameState.expGain % 10;
            int hundredsW = GameState.fonts[2].getFrameWidth(hundreds + 1);
            int tensW = GameState.fonts[2].getFrameWidth(tens + 1);
            int onesW = GameState.fonts[2].getFrameWidth(ones + 1);
            GameState.fonts[2].setPalette(0);
            int numX;
            if (hundreds > 0) {
                numX = ((176 - (hundredsW + tensW + onesW + (Layout.digitGap << 1))) >> 1) + shiftX;
                GameState.fonts[2].paintFrame(GameState.graphics, hundreds + 1, numX, Layout.digitY, 0);
            } else {
                numX = ((176 - (tensW + onesW + Layout.digitGap)) >> 1) + shiftX;
                hundredsW = -Layout.digitGap;
            }
            int tensX = numX + hundredsW + Layout.digitGap;
            int onesX = tensX + tensW + Layout.digitGap;
            GameState.fonts[2].paintFrame(GameState.graphics, tens + 1, tensX, Layout.digitY, 0);
            GameState.fonts[2].paintFrame(GameState.graphics, ones + 1, onesX, Layout.digitY, 0);
            GameState.fonts[0].setPalette(1);
            if (GameState.raceSetup[4] == 2) {
                GameState.drawString(new StringBuffer().append("+(").append(GameState.expBonus).append(")").toString(), 0, onesX + GameState.fonts[2].getFrameWidth(ones + 1), Layout.digitY + GameState.fonts[2].getFrameHeight(ones + 1), 32);
            }
            int plusX = numX - Layout.digitGap;
            GameState.fonts[0].setPalette(1);
            GameState.drawString("+", 0, plusX, Layout.plusY, 24);
            Display.endScreen();
        }
        Display.flush();
        // Levels past 29 reuse the last span, so levelStartXp needs at least 30 entries.
        int levelIdx = GameState.xpLevel < 30 ? GameState.xpLevel : 29;
        int barW = 176 - Layout.progressBarInset;
        // The target fill width is the share of the current level span already reached. For
        // example, barW 120, thresholds 100 and 200 and current 150 give 60. This needs xpLevel of
        // at least 1 and distinct neighbouring thresholds; otherwise the index goes negative or
        // the division is by zero.
        int targetFill = barW * (GameState.experience - GameState.levelStartXp[levelIdx - 1]) / (GameState.levelStartXp[levelIdx] - GameState.levelStartXp[levelIdx - 1]);
        GameState.graphics.setColor(8425345);
        GameState.graphics.fillRect((Layout.progressBarInset >> 1) - Layout.barShift, Layout.xpBarY, barW, Layout.barHeight);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect((Layout.progressBarInset >> 1) + 1 - Layout.barShift, Layout.barInnerY, barW - 2, Layout.barInnerHeight);
        GameState.graphics.setColor(16777215);
        if (GameState.barFill > barW) {
            GameState.barFill = barW;
        }
        GameState.graphics.fillRect((Layout.progressBarInset >> 1) + 1 - Layout.barShift, Layout.barInnerY, GameState.barFill - 2, Layout.barInnerHeight);
        // While the animated fill still trails its target, a scrolling sprite marks its leading
        // edge. Taking barFill modulo the frame width keeps the shift inside one frame.
        if (GameState.barFill < targetFill && GameState.showResult) {
            int frameW = GameState.sprites[30].getSpan(0);
            GameState.sprites[30].drawShifted(GameState.graphics, 0, GameState.barFill % frameW, GameState.barFill, Layout.barInnerY, 0);
        }
        for (int tick = 1; tick < 8; tick++) {
            GameState.graphics.setColor(8425345);
            GameState.graphics.fillRect((Layout.progressBarInset >> 1) + (tick * Layout.tickSpacing) - Layout.barShift, Layout.barInnerY, 1, Layout.barInnerHeight);
        }
        GameState.drawString(String.valueOf(GameState.xpLevel), 1, Layout.levelX, Layout.levelY, 17);
        GameState.fonts[0].setPalette(0);
        int shown = GameState.levelStartXp[levelIdx - 1] + GameState.animSpeed;
        int needed = GameState.levelStartXp[levelIdx];
        String progress = GameState.raceSetup[4] != 2 ? new StringBuffer().append(Strings.getString(345)).append(": ").append(shown).append("/").append(needed).toString() : new StringBuffer().append(Strings.getString(345)).append(":\n").append(shown).append("/").append(needed).toString();
        GameState.drawWrapped(progress, 0, Layout.xpTextX + shiftX, Layout.xpTextY, 17);
        if (GameState.showResult) {
            if (stepAnimation() && GameState.advanced) {
                if (GameState.soundEffects) {
                    Strings.play(32, 0, 1);
                }
                GameState.showResult = false;
                // This starts the level-panel countdown, which drops by frameDelta each frame and
                // stops at 0.
                GameState.timer = 0x1000L;
            }
        } else if (GameState.timer >= 0) {
            GameState.graphics.setColor(0);
            GameState.drawFrame(Layout.levelPanelX + shiftX, Layout.levelPanelY, Layout.levelPanelW, Layout.levelPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
            GameState.fonts[0].setPalette(1);
            Calculator.drawTextId(346, 0, 88 + shiftX, Layout.levelCaptionY, 17);
            if (GameState.xpLevel >= 10) {
                int tensDigit = 1 + (GameState.xpLevel / 10);
                int tensPos = ((88 - GameState.fonts[2].getFrameWidth(tensDigit)) - 2) + shiftX;
                GameState.fonts[2].paintFrame(GameState.graphics, tensDigit, tensPos, Layout.levelDigitY, 0);
                int onesDigit = 1 + (GameState.xpLevel % 10);
                GameState.fonts[2].paintFrame(GameState.graphics, onesDigit, 90 + shiftX, Layout.levelDigitY, 0);
            } else {
                int digit = 1 + GameState.xpLevel;
                int digitX = (176 - GameState.fonts[2].getFrameWidth(digit)) >> 1;
                GameState.fonts[2].paintFrame(GameState.graphics, digit, digitX + shiftX, Layout.levelDigitY, 0);
            }
            if (GameState.timer - GameState.frameDelta > 0L) {
                GameState.timer -= GameState.frameDelta;
            } else {
                GameState.timer = 0L;
            }
        }
        // Each press advances one stage. The first ends the count-up and the bonus, the next cuts
        // a running level-panel timer to zero, and only then does a press leave to phase 39.
        // Without advanced a press leaves at once.
        if (GameState.keys[15] == 1 || GameState.keys[18] == 1 || GameState.keys[6] == 1) {
            updateRaceProgress();
            stepAnimation();
            if (GameState.advanced) {
                if (GameState.showResult || (GameState.raceSetup[4] == 2 && GameState.bonusX < Layout.bonusTarget)) {
                    GameState.bonusX = Layout.bonusTarget;
                    GameState.showResult = false;
                    if (GameState.advanced) {
                        GameState.timer = 0x1000L;
                        return;
                    } else {
                        GameState.timer = -1L;
                        return;
                    }
                }
                if (GameState.timer > 0L) {
                    GameState.timer = 0L;
                    return;
                }
                if (GameState.timer <= 0L && !GameState.showResult) {
                    GameState.clearLevelUp();
                    unlockItems();
                    checkAchievements();
                    Calculator.clearKeys();
                    Calculator.setState(39);
                    GameState.pageIndex = 0;
                    GameState.scrollIndex = 0;
                    if (GameState.soundOn && GameState.pageItems == null) {
                        Strings.play(16, 0, 1);
                        return;
                    }
                    return;
                }
                return;
            }
            GameState.clearLevelUp();
            unlockItems();
            checkAchievements();
            Calculator.clearKeys();
            Calculator.setState(39);
            GameState.pageIndex = 0;
            GameState.scrollIndex = 0;
            if (GameState.soundOn && GameState.pageItems == null) {
                Strings.play(16, 0, 1);
            }
        }
    }


    // Prepares the results screen of state 54 on entry.
    private static void prepareResultScreen() {
        // The tally rows start empty for this result: row 0 (the place bonus) and row 9 (the
        // type-5 bonus) are written below only when this race earns them, so an amount of an
        // earlier race is not paid again.
        for (int i = 0; i < GameState.scoreLines.length; i++) {
            GameState.scoreLines[i][0] = 0;
            GameState.scoreLines[i][1] = 0;
        }
    }
}
