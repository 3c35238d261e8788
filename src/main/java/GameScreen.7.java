/**
 * Draws and updates the main menu, the selection screen, the earnings tally and the
 * level-progress screen.
 */
public final class GameScreen {

    private static void drawMainMenu() {
        // The selection returns to the first row whenever the menu is fully redrawn or a reset is
        // requested.
        if (Game.menuActive && (Game.forceRedraw || Game.resetMenu)) {
            Game.menuSelection[0] = 0;
            Game.menuSelection[1] = 0;
        }
        if (Game.menuActive) {
            if (Game.dirty || Game.forceRedraw) {
                Game.graphics.setColor(Game.fillColor);
                Scene.prepare();
                Game.graphics.fillRect(0, Header.headerY, 176, Header.headerHeight);
                Game.clearFrame();
                if (Game.showOverlay) {
                    // For the first 8 frames of the overlay, the animation frame is drawn in place
                    // of the foreground.
                    if (Game.frameCounter < 8) {
                        Game.drawAnimFrame();
                    } else {
                        Scene.drawForeground();
                    }
                } else {
                    Scene.drawForeground();
                }
            }
            if (Game.changed[0] || Game.dirty || Game.forceRedraw) {
                Scene.setClip(0, 0, 176, 205);

                int rowY = Scene.layoutTop(6, 0, 2, 1);
                int rowY2 = rowY + (Sizes.rowSpacing + Sizes.rowOffset);
                Game.fonts[1].setStyle(1);
                Flow.drawValue(3, 1, 88, rowY2, 3);
                int rowY3 = rowY2 + (Sizes.rowSpacing + Sizes.rowGap);
                int i2 = 0;
                // Six rows are drawn, so menuItems needs at least six entries, while navigation
                // uses its full length.
                while (i2 < 6) {
                    int idx2 = i2;
                    int y3 = rowY3;
                    boolean isSelected = Game.menuSelection[0] == idx2;
                    if (isSelected) {
                        int width = Sizes.itemWidth;
                        int x = (176 - Sizes.itemWidth) / 2;
                        Game.graphics.setColor(16777215);
                        // The highlight is inset 11 pixels on the left and is itemWidth - 20 wide.
                        Game.graphics.fillRect(x + 10 + 1, y3 + Layout.highlightY, width - 20 - 1 + 1, Layout.highlightHeight);
                        Game.fonts[1].setStyle(0);
                    } else {
                        Game.fonts[1].setStyle(1);
                    }
                    Flow.drawValue(Game.menuItems[idx2], 1, 88, y3, 3);
                    rowY3 = y3 + Sizes.rowSpacing;
                    i2++;
                }
                // Clearing the flag stops the rows from being redrawn until something marks them
                // changed again.
                Game.changed[0] = false;
            }
        }
        // This reflects the selection from before this frame's input, and row 0 or key 19 then set
        // it to true.
        Game.hasSelection = Game.menuSelection[0] != 0;
        Game.pendingSelect = false;
        if (Game.isNavPressed(0, Game.menuItems.length, 11, 12, true)) {
            // Rows 1, 4 and 5 all lead to phase 46.
            switch (Game.menuSelection[0]) {
                case 0:
                    Game.hasSelection = true;
                    Flow.setPhase(44);
                    break;
                case 1:
                    Flow.setPhase(46);
                    break;
                case 2:
                    Flow.setPhase(18);
                    break;
                case 3:
                    Flow.setPhase(48);
                    break;
                case 4:
                    Flow.setPhase(46);
                    break;
                case 5:
                    Flow.setPhase(46);
                    break;
                default:
                    break;
            }
        }
        // Key 19 acts like choosing row 0, whichever row is selected.
        if (Game.buttonStates[19] == 1) {
            Game.hasSelection = true;
            Flow.setPhase(44);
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
        if (Game.useLargeScale) {
            // The input carries 12 fractional bits, and this branch scales by 3.6 before dropping
            // them. For example, 40960 (10.0) gives 147456 >> 12 = 36. The product overflows int
            // once |value| passes about 59 million.
            result = ((value * 36) / 10) >> 12;
        } else {
            // This branch scales by 2.237 instead, so 40960 gives 91627 >> 12 = 22. The product
            // overflows int once |value| passes about 960,000.
            result = ((value * 2237) / 1000) >> 12;
        }
        // The shift rounds negatives down before abs, so -40961 shows 37 while 40961 shows 36.
        return Math.abs(result);
    }


    private static void drawStatusScreen() {
        if (Game.forceRedraw) {
            Game.menuSelection[Game.activeIndex] = 0;
        }
        if (Game.dirty || Game.forceRedraw) {
            Painter.beginFrame();
            if (Game.forceRedraw) {
                // Every row mark starts off at -1. A row is switched to 0 when any entry of its
                // table is 1, which makes its mark blink below.
                for (int i = 0; i < Game.rowStates.length; i++) {
                    Game.rowStates[i] = -1;
                }
                for (int i = 0; i < Game.grid.length; i++) {
                    for (int col = 0; col < Game.grid[i].length; col++) {
                        if (Game.grid[i][col] == 1) {
                            Game.rowStates[0] = 0;
                            break;
                        }
                    }
                }
                // Index 0 of flagsA is not counted.
                for (int i = 1; i < Game.flagsA.length; i++) {
                    if (Game.flagsA[i] == 1) {
                        Game.rowStates[1] = 0;
                        break;
                    }
                }
                // Only the slot chosen by slotIndex[0] is checked, starting from column 1.
                for (int i = 0; i < Game.cells.length; i++) {
                    for (int col = 1; col < Game.cells[i].length; col++) {
                        if (Game.cells[i][col][Game.slotIndex[0]] == 1) {
                            Game.rowStates[2] = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < Game.flagsB.length; i++) {
                    if (Game.flagsB[i] == 1) {
                        Game.rowStates[3] = 0;
                        break;
                    }
                }
                String name2 = "";
                // A null or empty name leaves only the label and a space.
                if (Game.playerName != null && Game.playerName.length() > 0) {
                    name2 = Game.playerName;
                }
                Painter.drawDialog(Game.graphics,
                        new StringBuffer().append(Texts.lookup(211)).append(" ").append(name2).
                        toString(),
                        11, Texts.lookup(2), Texts.lookup(1), false, true);

                Game.drawPanel(Layout.panelX, Layout.panelY - (int) (Layout.scaleB * 10.0f), Layout.panelTop + (int) (Layout.scaleA * 2.0f), Layout.panelW, Layout.panelBottom - (int) (Layout.scaleA * 5.0f), Layout.panelC - (int) (Layout.scaleB * 10.0f), Layout.panelD + (int) (Layout.scaleA * 10.0f), Layout.panelE, 0, 294843, 8974079);
                byte selected = Game.slotIndex[4];
                // A negative slotIndex[4] means no car icon is drawn, and slot 1 is drawn shifted
                // by iconOffset.
                if (selected >= 0) {
                    int spriteIndex = CarData.carTable[selected][1];
                    Game.sprites[spriteIndex].setStyle(0);
                    if (selected == 1) {
                        Game.sprites[spriteIndex].draw(Game.graphics, 1, Layout.iconX + Layout.iconOffset, Layout.iconY, 0);
                    } else {
                        Game.sprites[spriteIndex].draw(Game.graphics, 1, Layout.iconX, Layout.iconY, 0);
                    }
                }
                int barWidth = 176 - Layout.barLeft;
                Game.graphics.setColor(8425345);
                // The bar is drawn as a border-coloured frame, then a black inner bar, then the
                // white fill of barWidth - 2 starting one pixel inside. The 7 ticks split it into
                // 8 equal segments.
                Game.graphics.fillRect((Layout.barLeft >> 1) - Layout.barShift, Layout.barY, barWidth, Layout.barHeight);
                Game.graphics.setColor(0);
                Game.graphics.fillRect((Layout.barLeft >> 1) + 1 - Layout.barShift, Layout.barInnerY, barWidth - 2, Layout.barInnerHeight);
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect((Layout.barLeft >> 1) + 1 - Layout.barShift, Layout.barInnerY, Game.barWidth - 2, Layout.barInnerHeight);
                for (int tick = 1; tick < 8; tick++) {
                    Game.graphics.setColor(8425345);
                    Game.graphics.fillRect((Layout.barLeft >> 1) + (tick * Layout.tickSpacing) - Layout.barShift, Layout.barInnerY, 1, Layout.barInnerHeight);
                }
                Game.drawSoftKeys(Texts.lookup(2), Texts.lookup(1));
                Game.drawTextAt(Layout.labelX, Layout.labelY);
            }
            Painter.endFrame();
            // This forces the list below to repaint in the same frame as the full redraw.
            Game.changed[Game.activeIndex] = true;
            Painter.flush();
        }
        if (Game.changed[Game.activeIndex]) {
            // On a partial redraw, only the panel area is restored from the background before the
            // list is repainted.
            if (!Game.forceRedraw) {
                Scene.setClip(Layout.panelX, Layout.panelY - (int) (Layout.scaleB * 10.0f), Layout.panelTop + (int) (Layout.scaleA * 2.0f), Layout.panelW);
                Painter.flush();
                Scene.setClip(0, 0, 176, 205);
            }
            Game.graphics.setColor(16777215);
            Game.graphics.fillRect(Layout.selectX, Layout.selectTop + (Game.menuSelection[Game.activeIndex] * Layout.rowHeight) - Layout.selectOffset, Layout.selectW + ((int) (Layout.scaleA * 10.0f)) + 1, Layout.selectH);
            int rowTop = Layout.selectTop;
            for (int i = 0; i < CarData.carIds.length; i++) {
                int style = 1;
                if (Game.menuSelection[Game.activeIndex] == i) {
                    style = 0;
                }
                Game.fonts[1].setStyle(style);
                Flow.drawValue(CarData.carIds[i], 1, Layout.textX, rowTop, 6);
                Game.sprites[30].draw(Game.graphics, CarData.carWidths[i], Layout.iconColX, rowTop - Layout.iconShift, 0);
                rowTop += Layout.rowHeight;
            }
            Game.changed[Game.activeIndex] = false;
        }
        // Rows with a pending mark blink: drawn on half of the ticks, cleared and redrawn on the rest
        int rowTop = Layout.selectTop;
        int y2 = 0;
        // rowStates must have at least carIds.length entries, since each listed row reads its mark
        // state.
        while (y2 < CarData.carIds.length) {
            if (Game.rowStates[y2] > -1) {
                if (Game.ticks % 10 < 5) {
                    Game.sprites[30].draw(Game.graphics, 22, Layout.markX, Layout.selectTop + (y2 * Layout.rowHeight) + Layout.markY, 0);
                } else {
                    Scene.setClip(Layout.markX, Layout.selectTop + (y2 * Layout.rowHeight) + Layout.markY, Game.sprites[30].measureWidth(22), Game.sprites[30].measureHeight(22));
                    Painter.flush();
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(Layout.selectX, Layout.selectTop + (Game.menuSelection[Game.activeIndex] * Layout.rowHeight) - Layout.selectOffset, Layout.selectW + ((int) (Layout.scaleA * 10.0f)), Layout.selectH);
                    Game.sprites[30].draw(Game.graphics, CarData.carWidths[y2], Layout.iconColX, rowTop - Layout.iconShift, 0);
                    Scene.setClip(0, 0, 176, 205);
                }
            }
            rowTop += Layout.rowHeight;
            y2++;
        }
        if (Game.isNavPressed(Game.activeIndex, CarData.carIds.length, 11, 12, true)) {
            Painter.showSelection(Game.menuSelection[Game.activeIndex]);
        }
        if (Game.buttonStates[19] == 1) {
            if (Game.soundOn) {
                Game.playSound(15, 0, 1);
            }
            Painter.finishRound();
        }
    }


    private static void drawAchievementScreen() {
        if (Game.forceRedraw) {
            // With all bits set, every label (bits 0 to 9) and every counting value (bits 16 to
            // 25) starts pending.
            Game.pendingMask = -1;
            Game.finished = false;
            Game.timer = 0L;
            // Row 0 is zeroed but keeps its target, rows 1 to 8 count from 0 to their slotTable
            // value, and row 9 is left as it is.
            Game.scores[0][0] = 0;
            for (int i = 1; i <= 8; i++) {
                Game.scores[i][0] = 0;
                Game.scores[i][1] = Game.values[Game.slotTable[i][2]];
            }
            Painter.beginFrame();
            Painter.drawDialog(Game.graphics, Texts.lookup(224), 13, null, Texts.lookup(0), false, true);

            Game.drawPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelW, Layout.resultPanelH, 0, 0, 0, 0, 8974079, 294843, 0);

            int idx = 322;
            int y1 = Sizes.titleY;
            // With a bonus, the title switches to text 321 and moves lower to clear the banner. In
            // mode 5 the banner shows fixed text 277 instead of one indexed by bonusBase.
            if (Game.hasBonus) {
                idx = 321;
                if (Game.mode != 5) {
                    int cash = Game.bonusBase;
                    Game.fonts[2].measureWidth(cash + 2);
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(Layout.bannerX, Sizes.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                    Game.fonts[1].setStyle(0);
                    Flow.drawValue(cash + 358, 1, 88, Sizes.bannerY, 17);
                    y1 = Sizes.titleYLow;
                } else {
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(Layout.bannerX, Sizes.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                    Game.fonts[1].setStyle(0);
                    Flow.drawValue(277, 1, 88, Sizes.bannerY, 17);
                    y1 = Sizes.titleYLow;
                }
            }
            Game.fonts[1].setStyle(1);
            Game.drawText(Texts.lookup(idx), 1, 88, y1, 17);
            Painter.endFrame();
        }
        Painter.flush();
        Game.fonts[0].setStyle(1);
        // Low bits of pendingMask mark rows whose label is still to be drawn,
        // bits from 16 up rows whose value is still counting
        for (int i = 0; i < 10; i++) {
            Game.loopIndex = i;
            if (Game.dirty && i > 0 && i < 10) {
                i = Game.loopIndex;
            }
            // Row 9 only appears in mode 5 with a bonus.
            if (i != 9 || ((Game.mode == 5) && Game.hasBonus)) {
                if ((Game.pendingMask & (1 << i)) != 0) {
                    Painter.beginFrame();
                    Game.drawTextById(i + 362, 0, Sizes.labelColX, Sizes.listTop + (i * Sizes.listRowHeight), 20, false);
                    Painter.endFrame();
                    Game.pendingMask &= ~(1 << i);
                }
                if ((Game.pendingMask & (1 << (i + 16))) != 0 && !Game.finished) {
                    Game.drawLabel(formatMoney(Game.scores[i + 0][0]), 0, Sizes.valueColX, Sizes.listTop + (i * Sizes.listRowHeight), 24, false);
                }
                // Rows are worked in order, and the first row for which stepClamped returns false
                // stops the loop, so later rows wait their turn. The step is a twentieth of the
                // row's target.
                if (stepClamped(Game.scores[i + 0], Game.scores[i + 0][1] / 20)) {
                    Painter.beginFrame();
                    Game.drawLabel(formatMoney(Game.scores[i + 0][0]), 0, Sizes.valueColX, Sizes.listTop + (i * Sizes.listRowHeight), 24, false);
                    Painter.endFrame();
                    Game.pendingMask &= ~(1 << (i + 16));
                } else {
                    break;
                }
            }
            // This is reached only when no earlier row broke the loop, including when row 9 itself
            // is skipped.
            if (i == 9) {
                Game.finished = true;
            }
        }
        if (Game.finished) {
            Game.fonts[1].setStyle(1);
            Game.drawText(Texts.lookup(288), 1, Sizes.totalLabelX, Sizes.totalY, 20);
            Game.drawText(formatMoney(Game.totalScore), 1, Sizes.totalValueX, Sizes.totalY, 24);
        }
        if (Game.buttonStates[15] == 1 || Game.buttonStates[18] == 1 || Game.buttonStates[6] == 1) {
            if (Game.finished) {
                Flow.reset();
                // For any other choiceResult value, only Flow.reset is called.
                if (Game.choiceResult == 0) {
                    if (Game.cashEarned > 0) {
                        Flow.setPhase(38);
                    } else {
                        Flow.setPhase(39);
                        Game.resetA = 0;
                        Game.resetB = 0;
                    }
                } else if (Game.choiceResult == 1) {
                    Flow.setPhase(61);
                    Game.activeIndex = 1;
                    Game.nextState = 27;
                }
            } else {
                // Skip the count-up and show every row at its final value
                if (Game.soundOn) {
                    Game.playSound(16, 0, 1);
                }
                for (int i = 0; i < 10; i++) {
                    stepClamped(Game.scores[i + 0], 0);
                }
                Game.finished = true;
            }
        }
    }


    private static void drawResultScreen() {
        int bonusMarketStart;
        if (Game.slotIndex[4] == 2) {
            // On slot 2, the earned-cash block, its label and the progress text shift right by
            // bonusShift.
            bonusMarketStart = Layout.bonusShift;
        } else {
            bonusMarketStart = 0;
        }
        // resultPending rebuilds the static part like a full redraw, but without replaying sound
        // 32.
        if (Game.forceRedraw || Game.resultPending) {
            if (Game.soundEnabled && Game.forceRedraw) {
                Game.playSound(32, 0, 1);
            }
            Game.resultPending = false;
            Painter.beginFrame();
            Game.timer = 0L;
            Game.bonusCount = 0;
            Game.showResult = true;
            int idx = 224;
            int y = 0;
            Painter.drawDialog(Game.graphics, Texts.lookup(idx), 13, null, Texts.lookup(y), false, true);

            Game.drawPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelW, Layout.resultPanelH, 0, 0, 0, 0, 8974079, 294843, 0);

            if (Game.mode != 5) {
                int cash = Game.bonusBase;
                Game.fonts[2].measureWidth(cash + 2);
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(Layout.bannerX, Sizes.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                Game.fonts[1].setStyle(0);
                Flow.drawValue(cash + 358, 1, 88, Sizes.bannerY, 17);
                y = Sizes.titleYLow;
            } else {
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(Layout.bannerX, Sizes.bannerY, Layout.bannerWidth, Layout.bannerHeight);
                Game.fonts[1].setStyle(0);
                Flow.drawValue(277, 1, 88, Sizes.bannerY, 17);
                y = Sizes.titleYLow;
            }
            Game.fonts[1].setStyle(1);
            Game.drawText(Texts.lookup(321), 1, 88, y, 17);
            if (Game.slotIndex[4] == 2) {
                Scene.setClip(0, 0, 176, Layout.bonusClipHeight);
                Game.sprites[29].setStyle(0);
                Game.sprites[29].draw(Game.graphics, 0, Game.bonusCount, Layout.bonusY, 0);
                Scene.setClip(0, 0, 176, 205);
            }
            Game.fonts[0].setStyle(1);
            Flow.drawValue(345, 0, Layout.earnedLabelX + bonusMarketStart, Layout.earnedLabelY, 17);
            // The earned amount is centred as digit sprites; the hundreds digit is left out when zero
            int hundreds = Game.cashEarned / 100;
            int tens = (Game.cashEarned % 100) / 10;
            int ones = Game.cashEarned % 10;
            int hundredsW = Game.fonts[2].measureWidth(hundreds + 1);
            int tensW = Game.fonts[2].measureWidth(tens + 1);
            int onesW = Game.fonts[2].measureWidth(ones + 1);
            Game.fonts[2].setStyle(0);
            int numX;
            if (hundreds > 0) {
                numX = ((176 - (hundredsW + tensW + onesW + (Layout.digitGap << 1))) >> 1) + bonusMarketStart;
                Game.fonts[2].draw(Game.graphics, hundreds + 1, numX, Layout.digitY, 0);
            } else {
                numX = ((176 - (tensW + onesW + Layout.digitGap)) >> 1) + bonusMarketStart;
                // The negative width cancels the gap added below, so the tens digit starts at
                // numX.
                hundredsW = -Layout.digitGap;
            }
            int tensX = numX + hundredsW + Layout.digitGap;
            int onesX = tensX + tensW + Layout.digitGap;
            Game.fonts[2].draw(Game.graphics, tens + 1, tensX, Layout.digitY, 0);
            Game.fonts[2].draw(Game.graphics, ones + 1, onesX, Layout.digitY, 0);
            Game.fonts[0].setStyle(1);
            if (Game.slotIndex[4] == 2) {
                Game.drawText(new StringBuffer().append("+(").append(Game.bonusText).append(")").toString(), 0, onesX + Game.fonts[2].measureWidth(ones + 1), Layout.digitY + Game.fonts[2].measureHeight(ones + 1), 32);
            }
            // The plus sign sits one gap left of the first drawn digit.
            int plusX = numX - Layout.digitGap;
            Game.fonts[0].setStyle(1);
            Game.drawText("+", 0, plusX, Layout.plusY, 24);
            Painter.endFrame();
        }
        Painter.flush();
        // Levels past 29 reuse the last span, so levelThresholds needs at least 30 entries.
        int levelIdx = Game.level < 30 ? Game.level : 29;
        int barW = 176 - Layout.barLeft;
        // The target fill width is the share of the current level span already reached. For
        // example, barW 120, thresholds 100 and 200 and current 150 give 60. This needs level of
        // at least 1 and distinct neighbouring thresholds; otherwise the index goes negative or
        // the division is by zero.
        int barLeft = barW * (Game.currentValue - Game.levelThresholds[levelIdx - 1]) / (Game.levelThresholds[levelIdx] - Game.levelThresholds[levelIdx - 1]);
        Game.graphics.setColor(8425345);
        Game.graphics.fillRect((Layout.barLeft >> 1) - Layout.barShift, Layout.barY, barW, Layout.barHeight);
        Game.graphics.setColor(0);
        Game.graphics.fillRect((Layout.barLeft >> 1) + 1 - Layout.barShift, Layout.barInnerY, barW - 2, Layout.barInnerHeight);
        Game.graphics.setColor(16777215);
        // This keeps the fill from running past the bar.
        if (Game.barWidth > barW) {
            Game.barWidth = barW;
        }
        Game.graphics.fillRect((Layout.barLeft >> 1) + 1 - Layout.barShift, Layout.barInnerY, Game.barWidth - 2, Layout.barInnerHeight);
        // While the animated fill still trails its target, a scrolling sprite marks its leading
        // edge. Taking animOffset modulo the frame width keeps the shift inside one frame.
        if (Game.barWidth < barLeft && Game.showResult) {
            int frameW = Game.sprites[30].getSpan(0);
            int midX = Game.animOffset;
            Game.sprites[30].drawShifted(Game.graphics, 0, midX % frameW, Game.barWidth, Layout.barInnerY, 0);
        }
        for (int tick = 1; tick < 8; tick++) {
            Game.graphics.setColor(8425345);
            Game.graphics.fillRect((Layout.barLeft >> 1) + (tick * Layout.tickSpacing) - Layout.barShift, Layout.barInnerY, 1, Layout.barInnerHeight);
        }
        Game.drawText(String.valueOf(Game.level), 1, Layout.levelX, Layout.levelY, 17);
        Game.fonts[0].setStyle(0);
        int levelIdx2 = Game.level < 30 ? Game.level : 29;
        int shown = Game.levelThresholds[levelIdx2 - 1] + Game.extraScore;
        int needed = Game.levelThresholds[levelIdx2];
        // On slot 2, the progress numbers go on a second line.
        String progress = Game.slotIndex[4] != 2 ? new StringBuffer().append(Texts.lookup(345)).append(": ").append(shown).append("/").append(needed).toString() : new StringBuffer().append(Texts.lookup(345)).append(":\n").append(shown).append("/").append(needed).toString();
        Game.drawTextWrapped(progress, 0, Layout.progressX + bonusMarketStart, Layout.progressY, 17);
        if (Game.showResult) {
            if (stepAnimation() && Game.canContinue) {
                if (Game.soundEnabled) {
                    Game.playSound(32, 0, 1);
                }
                Game.showResult = false;
                // This starts the level-panel countdown, which drops by timeStep each frame and
                // stops at 0.
                Game.timer = 0x1000L;
            }
        } else if (Game.timer >= 0) {
            Game.graphics.setColor(0);
            Game.drawPanel(Layout.levelPanelX + bonusMarketStart, Layout.levelPanelY, Layout.levelPanelW, Layout.levelPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
            Game.fonts[0].setStyle(1);
            Flow.drawValue(346, 0, 88 + bonusMarketStart, Layout.levelCaptionY, 17);
            // Two-digit levels are split around the centre x=88, and the glyph index is digit + 1
            // as for the earned amount.
            if (Game.level >= 10) {
                int tensDigit = 1 + (Game.level / 10);
                int tensPos = ((88 - Game.fonts[2].measureWidth(tensDigit)) - 2) + bonusMarketStart;
                Game.fonts[2].draw(Game.graphics, tensDigit, tensPos, Layout.levelDigitY, 0);
                int onesDigit = 1 + (Game.level % 10);
                Game.fonts[2].draw(Game.graphics, onesDigit, 90 + bonusMarketStart, Layout.levelDigitY, 0);
            } else {
                int digit = 1 + Game.level;
                int digitX = (176 - Game.fonts[2].measureWidth(digit)) >> 1;
                Game.fonts[2].draw(Game.graphics, digit, digitX + bonusMarketStart, Layout.levelDigitY, 0);
            }
            if (Game.timer - Game.timeStep > 0L) {
                Game.timer -= Game.timeStep;
            } else {
                Game.timer = 0L;
            }
        }
        // Each press advances one stage. The first ends the count-up and the bonus, the next cuts
        // a running level-panel timer to zero, and only then does a press leave to phase 39.
        // Without canContinue a press leaves at once.
        if (Game.buttonStates[15] == 1 || Game.buttonStates[18] == 1 || Game.buttonStates[6] == 1) {
            updateRaceProgress();
            stepAnimation();
            if (Game.canContinue) {
                if (Game.showResult || (Game.slotIndex[4] == 2 && Game.bonusCount < Layout.bonusTarget)) {
                    Game.bonusCount = Layout.bonusTarget;
                    Game.showResult = false;
                    if (Game.canContinue) {
                        Game.timer = 0x1000L;
                        return;
                    } else {
                        Game.timer = -1L;
                        return;
                    }
                }
                if (Game.timer > 0L) {
                    Game.timer = 0L;
                    return;
                }
                if (Game.timer <= 0L && !Game.showResult) {
                    Game.resetState();
                    unlockItems();
                    checkAchievements();
                    Flow.reset();
                    Flow.setPhase(39);
                    Game.resetA = 0;
                    Game.resetB = 0;
                    // Sound 16 plays only when no sprite is pending.
                    if (Game.soundOn && Game.pendingSprite == null) {
                        Game.playSound(16, 0, 1);
                        return;
                    }
                    return;
                }
                return;
            }
            Game.resetState();
            unlockItems();
            checkAchievements();
            Flow.reset();
            Flow.setPhase(39);
            Game.resetA = 0;
            Game.resetB = 0;
            if (Game.soundOn && Game.pendingSprite == null) {
                Game.playSound(16, 0, 1);
            }
        }
    }

}
