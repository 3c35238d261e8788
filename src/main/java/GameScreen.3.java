import javax.microedition.lcdui.Image;

// Progress bar, stats, shop and selection screens.
public final class GameScreen {

    static void updateRaceProgress() {
        int oldStep = Game.step;
        // stepChanged is set only when the step went up, never when it stayed or dropped.
        Game.stepChanged = (Game.step = Game.stepFor(Game.distance)) > oldStep;

        final int barWidth = 176 - Layout.progressBarInset;
        // Clamping to 29 keeps stepDistances[cappedStep] in range once the final step 30 is
        // reached.
        final int cappedStep = (Game.step < 30) ? Game.step : 29;
        // The bar position is the share of the way between this step's start and end distance.
        // With a bar of 160, ends at 100 and 200, and a distance of 150, it is 80. This needs step
        // to be at least 1, and the two ends must differ.
        Game.animOffset = (barWidth * (Game.distance - Game.stepDistances[cappedStep - 1]))
                / (Game.stepDistances[cappedStep] - Game.stepDistances[cappedStep - 1]);

        if (Game.step != 30) {
            // stepIndex becomes the first band whose limit is above the step. If no limit is above
            // it and step is not 30, stepIndex keeps its old value.
            for (int i = 0; i < Game.stepLimits.length; i++) {
                if (Game.step < Game.stepLimits[i]) {
                    Game.stepIndex = i;
                    break;
                }
            }
        } else {
            Game.stepIndex = Game.stepLimits.length;
        }

        checkAchievements();
        Game.refresh();
    }

    private static void drawGraphBar(int num, int den, int type, int x, int y) {
        final short[] stats = Game.carStats[Game.selection[0]];
        // The upgrade raises the maximum by a percentage per level. For stats 10 with step 5 and
        // level 2, the maximum is 10*110/100 = 11. Type 1 adds the upgrade directly instead. A
        // maximum of 0 would divide by zero below.
        int maxVal = (stats[type] * (100 + Game.upgradeStep[type + 1] * Game.upgradeLevels[type + 1])) / 100;

        if (type == 1) {
            maxVal = stats[type] + Game.upgradeStep[type + 1] * Game.upgradeLevels[type + 1];
        }

        int val;
        int len;
        int color;

        // The part between the smaller and the larger value is drawn green for a gain and red for
        // a loss. For type 2 the colours are swapped, so a lower value counts as better.
        if (num < den) {
            val = (Layout.statBarWidth * num) / maxVal;
            len = (Layout.statBarWidth * den) / maxVal;
            color = (type == 2) ? 16711680 : 51200;
        } else {
            val = (Layout.statBarWidth * den) / maxVal;
            len = (Layout.statBarWidth * num) / maxVal;
            color = (type == 2) ? 51200 : 16711680;
        }

        final int startX = x + val;
        final int endX = x + len;
        final int barEnd = x + Layout.statBarWidth;

        // Row 0 is left untouched. Past the larger value the bar is cleared to black.
        for (int i = 1; i < Layout.statBarHeight; i++) {
            if (endX < barEnd) {
                Game.graphics.setColor(0);
                Game.graphics.drawLine(endX, y + i, barEnd, y + i);
            }
            if (val < len) {
                Game.graphics.setColor(color);
                Game.graphics.drawLine(startX, y + i, endX, y + i);
            }
        }
    }

    private static boolean stepAnimation() {
        final int barWidth = 176 - Layout.progressBarInset;
        final int currentStep = (Game.step < 30) ? Game.step : 29;
        final int target = (barWidth * (Game.distance - Game.stepDistances[currentStep - 1]))
                / (Game.stepDistances[currentStep] - Game.stepDistances[currentStep - 1]);

        // The offset grows by 4 per call, and animSpeed is the distance that offset stands for
        // within the current step.
        Game.animSpeed = (Game.animOffset += 4)
                * (Game.stepDistances[currentStep] - Game.stepDistances[currentStep - 1]) / barWidth;

        // The full bar was already reached on the previous call, so move to the next step. At step
        // 30 the offset is kept, so the final bar stays full.
        if (Game.animOffset - 4 >= barWidth && Game.step < 30) {
            Game.step++;
            Game.advanced = true;
            if (Game.step < 30) {
                Game.animOffset = 0;
            }
            Game.stepChanged = true;
        }

        // Done when the offset catches up with the real distance. It is clamped so it never
        // overshoots, and animSpeed becomes the exact distance into the step.
        if (Game.animOffset >= target) {
            Game.animOffset = target;
            Game.animSpeed = Game.distance - Game.stepDistances[currentStep - 1];
            // If the distance sits exactly on a step boundary, the step is also advanced here.
            if (Game.animOffset == barWidth && Game.step < 30) {
                Game.step++;
                Game.advanced = true;
                if (Game.step < 30) {
                    Game.animOffset = 0;
                }
                Game.stepChanged = true;
            }
            return true;
        }
        return false;
    }

    private static void drawTrackMenu() {
        String leftLabel, rightLabel;

        if (Game.dirty || Game.screenEntered || Game.needsRedraw[Game.slot]) {

            if (Game.screenEntered) {
                // On entry the saved choice is used, or 0 when none is saved yet.
                if (Game.selection[4] < 0) {
                    Game.slotChoice[Game.slot] = 0;
                } else {
                    Game.slotChoice[Game.slot] = Game.selection[4];
                }
            }

            Display.beginFrame();

            leftLabel = Strings.getString(219);
            rightLabel = Strings.getString(2);
            // Locked items (state 0) get no confirm label.
            Display.drawPanel(Game.graphics, leftLabel, 10, rightLabel,
                    ((Game.itemState[Game.slotChoice[Game.slot]] == 0) ? null : Strings.getString(1)), true, true);

            Game.fillRegion(Layout.carPanelX, Layout.carPanelY, Layout.carPanelWidth, Layout.carPanelHeight,
                    Layout.carPanelInnerX, Layout.carPanelInnerY, Layout.carPanelInnerWidth, Layout.carPanelInnerHeight,
                    294843, 294843, 8974079);
            Game.palettes[1].setIndex(0);
            Calculator.drawNumber(CarData.carTable[Game.slotChoice[Game.slot]][0], 1, 88, Layout.carNameY, 17);

            int carId = CarData.carTable[Game.slotChoice[Game.slot]][1];
            int spriteWidth = Game.sprites[carId].getWidth(0);
            int posX = Layout.carCenterX - (spriteWidth >> 1);

            Game.sprites[carId].setFrame(0);

            // Locked items are drawn with frame 1 and a text built from string 314 and the car
            // table's fourth column instead of the description.
            if (Game.itemState[Game.slotChoice[Game.slot]] == 0) {
                Game.sprites[carId].setFrame(1);
            }

            // The car sprite is clipped to its area so it cannot overlap the text below. The full
            // 176 by 205 clip is restored after.
            ClipHelper.clipRect(0, 0, 176, Layout.carClipHeight);
            Game.sprites[carId].draw(Game.graphics, 0, posX, Layout.carY, 0);
            ClipHelper.clipRect(0, 0, 176, 205);

            Game.palettes[1].setIndex(2);
            if (Game.itemState[Game.slotChoice[Game.slot]] == 0) {

                Game.palettes[0].setIndex(1);
                Game.drawText(new StringBuffer().append(Strings.getString(314))
                        .append(" ").append(CarData.carTable[Game.slotChoice[Game.slot]][3]).toString(),
                        0, 88, Layout.carTextY, 3);
            } else {

                Game.palettes[0].setIndex(1);
                int choice = CarData.carTable[Game.slotChoice[Game.slot]][2];
                final String carDescription = Strings.getName(choice);
                Calculator.drawString(Calculator.wrapText(carDescription, 0, Layout.carTextWidth), 0, 88,
                        Layout.carTextY, 3);
            }

            Game.needsRedraw[Game.slot] = false;
            Display.endFrame();
            Display.flushFrame();
        }

        final int arrowDepth = (int) (Layout.scale * 8.0F);
        // Each arrow area is clipped and flushed separately every call, so the animated arrows
        // update without a full redraw.
        ClipHelper.clipRect(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
        Display.flushFrame();
        int arrowX = Layout.leftArrowX - arrowDepth;
        drawArrow(false, arrowX, Layout.carArrowY, true);

        ClipHelper.clipRect(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
        Display.flushFrame();
        arrowX = Layout.rightArrowX - arrowDepth;
        drawArrow(true, arrowX, Layout.carArrowY, true);
        ClipHelper.clipRect(0, 0, 176, 205);

        // Confirming has effect only on unlocked items. These are marked state 2 and the game is
        // saved.
        if (Display.select(Game.slot, CarData.carTable.length, 13, 14, true,
                (Game.itemState[Game.slotChoice[Game.slot]] != 0), false)) {

            final int number = Game.slotChoice[Game.slot];
            if (Game.itemState[number] != 0) {
                Game.selection[4] = (byte) number;
                Game.itemState[number] = 2;
                Calculator.saveGame();
                Display.update();
            }
        }

        if (Game.keys[19] == 1) {
            if (Game.soundOn) {
                Game.playSound(15, 0, 1);
            }
            Display.update();
        }
    }

    private static void accumulateScore() {
        if (Game.mode == 5) {
            if (Game.stage == 0) {
                // Mode 5 only gets a bonus on stage 0, other modes on stages 0 to 2. In other
                // stages the previous delta is added again.
                Game.scoreDelta[0][1] = Game.stageBonus[Game.mode][Game.stage];
            }
        } else if (Game.stage < 3) {
            Game.scoreDelta[0][1] = Game.stageBonus[Game.mode][Game.stage];
        }

        Game.points += Game.scoreDelta[0][1];

        // Money is capped at 999999 after adding.
        if ((Game.money += Game.points) > 999999) {
            Game.money = 999999;
        }
    }

    private static void drawArrow(boolean direction, int offsetX, int offsetY, boolean menu) {
        // Without the menu flag, the right arrow uses frame 0 and the left uses frame 2.
        int arrow = direction ? 0 : 2;

        // Animated arrows alternate between two frames every four ticks
        if (menu) {
            arrow = ((Game.frame % 8) < 4) ? 2 : 3;

            if (direction) {
                arrow = ((Game.frame % 8) < 4) ? 0 : 1;
            }
        }

        Game.sprites[44].draw(Game.graphics, arrow, offsetX, offsetY, 0);
    }

    // Reads the image into the buffer and spreads its rows out from a stride of width to a stride of right,
    // working from the bottom row up and clearing the old positions.
    static void shiftPixelRows(Image image, int[] buffer, int left, int right, int y1, int y2, int width,
            int height) {
        image.getRGB(buffer, 0, width, 0, 0, width, height);

        final int shiftX = right - width;
        int widthA;

        // widthA starts at the shift of one row past the last and drops by shiftX before each row.
        // It returns early when right equals width or height is 0, leaving the buffer as read.
        if ((widthA = shiftX * height) == 0) {
            return;
        }

        for (int i = height - 1; i >= 0; i--) {
            widthA -= shiftX;
            final int z = i * width;
            for (int k = 0; k < width; k++) {
                // Row i moves from offset i*width to i*right. With width 10 and right 16, row 2
                // moves from 20 to 32. Going from the last row up means each copy lands only where
                // rows have already been moved.
                buffer[z + widthA + k] = buffer[z + k];
                buffer[z + k] = 0x0;
            }
        }
    }

    private static void unlockItems() {
        for (int j = 2; j < Game.unlockFlags.length; j++) {
            for (int i = 1; i < Game.unlockFlags[j].length; i++) {
                for (int k = 0; k < Game.unlockFlags[j][i].length; k++) {
                    // The step must be strictly above the threshold. Only k 0 stores and counts,
                    // so each (j, i) pair is counted once even though every k is flagged.
                    if (Game.step > Game.unlockThresholds[j][i] && Game.unlockFlags[j][i][k] == 0) {
                        Game.unlockFlags[j][i][k] = 1;
                        if (k == 0) {
                            // The key packs j into the high 16 bits and i into the low bits: j 3,
                            // i 2 gives 196610.
                            storeValue(3, (j << 16) + i);
                            Game.unlockCount++;
                        }
                    }
                }
            }
        }
    }

    // Draws the stats of the selected car and the scrolling menu below them
    private static void drawStatsScreen(int slotChoice2) {
        int val, s, y;
        String value;
        byte carId = Game.selection[0];

        if (Game.screenEntered || Game.listDirty) {
            Display.beginFrame();
            Game.scrollOffset = 0;
            Display.drawPanel(Game.graphics, Strings.getString(220), 12, null, null,
                    false, true);
            Game.fillRegion(Layout.statsHeaderX, Layout.statsHeaderY, Layout.statsHeaderWidth, Layout.statsHeaderHeight,
                    0, 0, 0, 0, 8974079, 294843, 0);
            Game.fillRegion(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight,
                    0, 0, 0, 0, 8974079, 294843, 0);
            Game.fillRegion(Layout.statsGraphBoxX, Layout.statsGraphBoxY, Layout.statsGraphBoxWidth,
                    Layout.statsGraphBoxHeight, 0, 0, 0, 0, 8974079, 16777215, 0);
            final short[] stats = Game.carStats[Game.selection[0]];
            Calculator.computeAll(Game.upgradedStats, Game.bonusStats);
            Calculator.computeAll(Game.baseStats, Game.levelData[Game.selection[0]]);
            y = Layout.statsFirstRowY;

            Game.palettes[1].setIndex(1);
            Game.drawText(formatMoney(Game.money), 1, Layout.moneyX, Layout.moneyY, 17);

            for (int k = 0; k < 4; k++, y += Layout.statsRowSpacing) {
                Game.palettes[0].setIndex(1);

                if (Game.metric && k == 2) {
                    Game.drawTextEx(267, 0, Layout.statsLabelX, y, 24, false);
                } else {
                    Game.drawTextEx(CarData.statNames[k], 0, Layout.statsLabelX + 1, y, 24, false);
                }

                // Clear graph workspace
                Game.graphics.setColor(0xFFFFFF);
                Game.graphics.fillRect(Layout.statsBarX, y + Layout.statsBarOffsetY, Layout.statBarWidth + 1,
                        Layout.statBarHeight - 1);
                Game.drawText(":", 0, Layout.statsLabelX + 2, y, 20);

                // Values and graph bars are drawn only on screen 29. Screen 30 shows just labels
                // and the menu.
                if (Game.screen == 29) {
                    val = Calculator.statValue(stats[k], k + 1, Game.baseStats);
                    s = Calculator.statValue(stats[k], k + 1, Game.upgradedStats);

                    drawGraphBar(val, s, k, Layout.statsBarX, y + Layout.statsBarOffsetY - 1);
                    int x = Layout.statsValueX;
                    if (k == 0) {
                        int num = Game.metric ? 23 : 24;
                        // Miles are shown by scaling by 1000/1609. 161 becomes 100.
                        int speed = Game.metric ? s : ((s * 1000) / 1609);
                        value = new StringBuffer().append(speed).append(" ").append(
                                Strings.getString(num)).toString();
                        Game.drawTextEx(value, 0, x, y, 20, false);
                        if (val != s) {
                            // The number is redrawn in another palette on top of the plain text to
                            // mark a gain or a loss.
                            Game.palettes[0].setIndex((val < s) ? 3 : 4);
                            Game.drawTextEx(new StringBuffer().append(speed).append("").toString(), 0, x, y,
                                    20, false);
                        }
                    } else if (k == 2) {
                        // This stat is held in tenths: 57 is shown as 5.7.
                        value = new StringBuffer().append(s / 10).append(".").append(s % 10).toString();
                        Game.drawTextEx(new StringBuffer().append(value).append(" ").append(Strings.getString(k + 24))
                                .toString(), 0, x, y, 20, false);
                        if (val != s) {
                            // The colours are reversed from the other stats, so a lower value here
                            // counts as better.
                            Game.palettes[0].setIndex((val < s) ? 4 : 3);
                            Game.drawTextEx(value, 0, x, y, 20, false);
                        }
                    } else if (k == 1) {
                        value = NumberFormatter.formatDecimal(NumberFormatter.toDecimal(s)).toString();
                        Game.drawTextEx(new StringBuffer().append(value).append(" ").append(Strings.getString(28))
                                .toString(), 0, x, y, 20, false);
                        if (val != s) {
                            Game.palettes[0].setIndex((val < s) ? 3 : 4);
                            Game.drawTextEx(value + "", 0, x, y, 20, false);
                        }
                    } else {
                        Game.drawTextEx(new StringBuffer().append(s).append(" ").append(Strings.getString(k + 24))
                                .toString(), 0, x, y, 20, false);
                        if (val != s) {
                            Game.palettes[0].setIndex((val < s) ? 3 : 4);
                            Game.drawTextEx(s + "", 0, x, y, 20, false);
                        }
                    }
                }
            }
            Display.endFrame();
        }

        if ((Game.needsRedraw[Game.slot] && Game.screen == 30) || Game.screenEntered) {
            Display.beginFrame();
            Game.drawLabel(88, Layout.statsLabelY);
            Display.endFrame();
        }

        if (Game.screen == 30 && (Game.needsRedraw[Game.slot] || Game.screenEntered)) {
            Display.beginFrame();
        } else {
            Display.flushFrame();
        }

        if ((Game.screen != 30) || Game.screenEntered || Game.listDirty) {

            final int menuSize = (Game.menuIcons.length + 1);
            int x = Layout.menuFirstX + Game.scrollOffset;
            int end = slotChoice2;
            for (int i = slotChoice2; i < end + 5; ++i) {
                // Five items are shown starting at the current one, wrapping around. The extra
                // index past menuIcons is the back arrow.
                final int j = (i + menuSize) % menuSize;  // Back arrow is the last item

                // When the car's flag is negative, item 1 is skipped and the window is extended,
                // so five items are still drawn. x is not advanced for the skipped item.
                if ((Game.rowFlags[carId][5] < 0) && (j == 1)) {
                    ++end;
                    continue;
                }

                // Reached the back arrow item?
                if (j == (menuSize - 1)) {

                    if ((slotChoice2 == j) && (Game.scrollOffset == 0)) {
                        Game.sprites[31].setFrame(0);
                    } else {
                        Game.sprites[31].setFrame(1);
                    }

                    Game.sprites[31].draw(Game.graphics, 23, x, Layout.menuY, 0);

                } else {
                    int menu = Game.menuIcons[j];
                    if ((slotChoice2 == j) && (Game.scrollOffset == 0)) {
                        Game.sprites[31].setFrame(0);
                    } else {
                        Game.sprites[31].setFrame(1);
                    }

                    Game.sprites[31].draw(Game.graphics, menu, x, Layout.menuY, 0);

                    if (j > 1) {
                        for (int k = 1; k < Game.unlockFlags[j].length; k++) {
                            // The badge blinks, on for 5 frames of every 10, when any unlock flag
                            // for this car is set in that category.
                            if (Game.unlockFlags[j][k][Game.selection[0]] == 1 && (Game.frame % 10) < 5
                                    && Game.screen == 29) {
                                Game.sprites[30].draw(Game.graphics, 22, x + Layout.menuBadgeOffsetX,
                                        Layout.menuBadgeY, 0);
                                break;
                            }
                        }
                    }

                }
                x += Layout.menuItemSpacing;
            }

            Game.palettes[1].setIndex(0);
            if (slotChoice2 != menuSize - 1) {
                Game.drawText(Strings.getString(Game.menuLabels[slotChoice2]), 1, 88, Layout.menuLabelY, 17);
                if (slotChoice2 != 0 && Game.levelData[carId][slotChoice2] > 0) {
                }
            } else {
                Calculator.drawNumber(226, 1, 88, Layout.menuLabelY, 17);
            }
        }

        Game.listDirty = false;

        if (Game.screen == 29) {
            Game.needsRedraw[Game.slot] = false;
        }
    }

    static void drawChoiceScreen(int slotChoice2) {
        Game.choiceMade = false;

        if (Game.screenEntered) {
            // The starting choice is 4 when coming from screen 33, 0 in mode 1, and random
            // otherwise.
            if (Game.lastScreen == 33) {
                Game.slotChoice[Game.slot] = 4;
            } else if (slotChoice2 == 1) {
                Game.slotChoice[Game.slot] = 0;
            } else {
                Game.slotChoice[Game.slot] = Game.pickRandom();
            }
        }

        Game.selectItem(Game.slotChoice[Game.slot], slotChoice2);

        Game.sprites[44].draw(Game.graphics, 8, Layout.choiceArrowMarginX, Layout.choiceArrowY, 0);
        Game.sprites[44].draw(Game.graphics, 7, 176 - Layout.choiceArrowMarginX
                - Game.sprites[44].getWidth(7), Layout.choiceArrowY, 0);

        if (slotChoice2 == 0) {
            // Confirm only takes effect for an owned choice (ownership not 0). That entry is then
            // marked 2.
            if (Display.select(Game.slot, 5, 13, 14, true,
                    (Game.ownership[Game.selection[1]][Game.slotChoice[Game.slot]] != 0), false)
                    && Game.ownership[Game.selection[1]][Game.slotChoice[Game.slot]] != 0) {
                Game.selection[2] = (byte) Game.slotChoice[Game.slot];
                if (Game.selection[7] == 5) {
                    Display.setMode(1);
                } else {
                    Display.setMode(0);
                }

                Game.ownership[Game.selection[1]][Game.selection[2]] = 2;
            }
        } else if (slotChoice2 == 1 && Game.select(Game.slot, 7, 13, 14, true)) {
            Game.selection[2] = (byte) Game.slotChoice[Game.slot];
            if (Game.selection[2] == 5) {
                Display.setMode(1);
            } else {
                Display.setMode(0);
            }
        }

        if (Game.keys[19] == 1) {
            if (Game.soundOn) {
                Game.playSound(15, 0, 1);
            }
            Display.update();
        }
    }

    private static void drawCarMenu() {
        byte val = Game.selection[1];
        final byte scoreScreen = Game.selection[2];

        if (Game.screenEntered) {

            if (Game.screenEntered) {
                Game.slotChoice[Game.slot] = 0;
            }

            Game.notEnoughMoney = false;

            // Returning from screen 63 refunds the last purchase, then leaves this screen.
            if (Game.screenEntered && (Game.lastScreen == 63)) {
                Game.money += Game.lastCost;
                Display.update();
                return;
            }

            if (Game.lastScreen == 40) {
                Display.beginFrame();
            } else if (Game.buyMode == 0) {
                Game.needsPurchase = true;
                Game.selectItem(scoreScreen, 0);
            } else if (Game.buyMode == 1) {
                Game.needsPurchase = true;
                Game.selectItem(scoreScreen, 1);
            }

            // Background box
            Game.sprites[30].draw(Game.graphics, 2, 88, Layout.shopBackgroundY, 2);
            // Box border
            Game.fillRegion(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight,
                    Layout.dialogX + 4, Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8,
                    0x000000, 294843, 8974079);
            Game.sprites[30].draw(Game.graphics, 20, Layout.shopIconX, Layout.shopIconY, 0);

            Game.palettes[1].setIndex(1);
            Game.drawText(Strings.getString(221), 1, 88, Layout.dialogY + Layout.shopTitleOffsetY, 17);

            Display.endFrame();
            Game.needsRedraw[Game.slot] = false;
        }

        Display.flushFrame();

        // Draws the items available in the shop
        int xpos = Layout.shopFirstX;
        for (int i = 0; i < CarData.prices.length; i++) {
            if (i != Game.slotChoice[Game.slot]) {
                Game.sprites[43].setFrame(1);
            } else {
                Game.sprites[43].setFrame(0);
            }

            Game.sprites[43].draw(Game.graphics, i, xpos, Layout.shopItemY, 0);
            xpos += Layout.shopItemSpacing;
        }

        // Draws the price of the selected item
        Game.palettes[1].setIndex(1);
        Game.drawText(formatMoney(CarData.prices[Game.slotChoice[Game.slot]]), 1, 88, Layout.shopPriceY, 17);

        Game.sprites[30].draw(Game.graphics, 21,
                Layout.shopItemSpacing * Game.slotChoice[Game.slot] + Layout.shopFirstX, Layout.shopIconY, 0);

        if (!Game.notEnoughMoney) {
            drawArrow(false, Layout.shopLeftArrowX, Layout.shopArrowY + Layout.arrowOffsetY, true);
            drawArrow(true, Layout.shopRightArrowX, Layout.shopArrowY + Layout.arrowOffsetY, true);
        }

        Game.drawPrompt(Game.notEnoughMoney ? null : Strings.getString(2), Strings.getString(1));

        // Message shown when the money does not cover the price
        if (Game.notEnoughMoney) {
            Game.fillRegion(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight,
                    Layout.dialogX + 4, Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8,
                    0x000000, 294843, 8974079);

            Game.palettes[1].setIndex(1);

            final String value = Strings.getString(14);
            Game.drawImage(Game.makeImage(value, 1, Layout.dialogWidth - 10),
                    1, 88, Layout.dialogY + (Layout.dialogHeight >> 1), 3);
        }

        if (Game.select(0, CarData.prices.length, 13, 14, true)) {

            // A confirm while the message is shown only dismisses it and goes back to the first
            // item.
            if (Game.notEnoughMoney) {
                Game.notEnoughMoney = false;
                Game.slotChoice[Game.slot] = 0;
            } else if (Game.money < CarData.prices[Game.slotChoice[Game.slot]]) {
                Game.notEnoughMoney = true;
            } else {
                Game.selection[3] = (byte) Game.slotChoice[Game.slot];
                // The cost is kept so that a return from screen 63 can refund it.
                Game.lastCost = CarData.prices[Game.slotChoice[Game.slot]];
                Game.money -= Game.lastCost;
                Game.needsPurchase = false;
                // In buy mode 0 an item in state 1 becomes state 2 once paid for.
                if (Game.buyMode == 0 && (Game.ownership[val][scoreScreen] == 1)) {
                    Game.ownership[val][scoreScreen] = 2;
                }

                if (Game.lastScreen != 40) {
                    Display.setMode(0);
                } else {
                    Display.setMode(1);
                }
            }
        }

        // Cycle left
        if (Game.keys[13] == 1 || Game.keys[5] == 1) {
            // Adding the length before subtracting keeps the modulo from going negative. With 4
            // items, 0 moves to 3.
            int i = (Game.slotChoice[Game.slot] + CarData.prices.length - 1) % CarData.prices.length;
            // The choice is unchanged only when there is a single item, and then no redraw is
            // requested.
            if (i != Game.slotChoice[Game.slot]) {
                Game.slotChoice[Game.slot] = i;
                Game.needsRedraw[Game.slot] = true;
            }
        // Cycle right
        } else if ((Game.keys[14] == 1) || (Game.keys[7] == 1)) {
            int i = (Game.slotChoice[Game.slot] + 1) % CarData.prices.length;
            if (i != Game.slotChoice[Game.slot]) {
                Game.slotChoice[Game.slot] = i;
                Game.needsRedraw[Game.slot] = true;
            }
        }

        if (Game.keys[19] == 1) {
            // Going back is blocked while the money message is shown.
            if (!Game.notEnoughMoney) {
                Game.needsPurchase = false;
                if (Game.lastScreen == 40) {
                    // Coming from screen 40, the slot is stepped back one as well.
                    Game.slot--;
                }
                Display.update();
            }
        }
    }
}
