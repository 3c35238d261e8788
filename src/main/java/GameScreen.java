public final class GameScreen {
    // Advances values[0] by step towards values[1]; returns true once it has reached it.
    private static boolean stepClamped(int[] values, int step) {
        // A non-positive step snaps straight to the target and counts as reached.
        if (step <= 0) {
            values[0] = values[1];
            return true;
        }
        values[0] += step;
        // Overshoot is clamped so values[0] never passes values[1].
        if (values[0] >= values[1]) {
            values[0] = values[1];
            return true;
        }
        return false;
    }

    private static void drawUpgradeMenu() {
        byte selectedSlot = GameState.currentItem[0];
        int rowY = Layout.listTop;
        byte rowCount = GameState.categoryCounts[GameState.category];
        drawStatsScreen(GameState.category);
        // The list is drawn only when flagged or forced, and the flag is cleared below, so it is
        // not redrawn every frame.
        if (GameState.redrawFlags[GameState.cursorIndex] || GameState.forceSelect) {
            if (GameState.forceSelect) {
                // Forcing moves the cursor to the equipped row before drawing, so the highlight
                // matches it.
                GameState.cursorRows[GameState.cursorIndex] = GameState.equipped[selectedSlot][GameState.category];
            }
            GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            if (GameState.category == 0) {
                int tintX = Layout.listLeft;
                for (int i = 0; i < GameState.itemColors[selectedSlot].length; i++) {
                    if (i == GameState.cursorRows[GameState.cursorIndex]) {
                        GameState.graphics.setColor(1067096);
                        // The highlight grows by selectInset on every side and is drawn before the
                        // swatch, leaving a visible border; inset 2 adds 4 to width and height.
                        GameState.graphics.fillRect(tintX - Layout.selectInset, rowY - Layout.selectInset, Layout.cellW + (Layout.selectInset << 1), Layout.cellH + (Layout.selectInset << 1));
                    }
                    GameState.graphics.setColor(GameState.itemColors[selectedSlot][i]);
                    GameState.graphics.fillRect(tintX, rowY, Layout.cellW, Layout.cellH);
                    rowY += Layout.rowH;
                }
            } else if (GameState.category == 1) {
                int tintX = Layout.listLeft;
                for (int i = 0; i < Palette.colors.length; i++) {
                    if (i == GameState.cursorRows[GameState.cursorIndex]) {
                        GameState.graphics.setColor(1067096);
                        GameState.graphics.fillRect(tintX - Layout.selectInset, rowY - Layout.selectInset, Layout.cellW + (Layout.selectInset << 1), Layout.cellH + (Layout.selectInset << 1));
                    }
                    GameState.graphics.setColor(Palette.colors[i]);
                    GameState.graphics.fillRect(tintX, rowY, Layout.cellW, Layout.cellH);
                    rowY += Layout.rowH;
                }
            } else {
                for (int i = 0; i < rowCount; i++) {
                    GameState.textPens[0].setPen(1);
                    String name;
                    // Row 0 always uses a fixed label instead of a table entry.
                    if (i == 0) {
                        name = Strings.get(298);
                    } else {
                        if (GameState.category != 1) {
                            name = Strings.get(GameState.categoryNameIds[GameState.category][i]);
                        } else {
                            name = Strings.get(GameState.categoryNameIds[GameState.category][i]) + " " + i;
                        }
                    }
                    GameState.drawText(name, 0, Layout.labelX, rowY, 20);
                    // Only rows in state 1 are priced; state 2 is set after purchase and hides the
                    // price.
                    if (GameState.itemStates[GameState.category][i][GameState.currentItem[0]] == 1) {
                        String priceText;
                        // Prices are stored in thousands, so a stored 5 displays and charges as
                        // 5000.
                        priceText = formatMoney(GameState.itemPrices[GameState.category][i][0] * 1000);
                        GameState.drawText(priceText, 0, Layout.priceX, rowY, 24);
                    }
                    rowY += Layout.rowH;
                }
            }
            Display.flush();
            GameState.redrawFlags[GameState.cursorIndex] = false;
        }
        Display.repaint();
        showMessages(GameState.confirming ? -1 : 2, GameState.itemStates[GameState.category][GameState.cursorRows[GameState.cursorIndex]][GameState.currentItem[0]] != 0 && GameState.cursorRows[GameState.cursorIndex] != GameState.equipped[selectedSlot][GameState.category] ? 1 : -1, 0);
        short[] rawStats = GameState.itemStats[GameState.currentItem[0]];
        // baseStats reflects the row under the cursor (via lastChoices) and currentStats the
        // equipped rows; the displayed figure is the cursor's, compared against what is equipped.
        Calculator.recalculate(GameState.baseStats, GameState.lastChoices);
        Calculator.recalculate(GameState.currentStats, GameState.equipped[GameState.currentItem[0]]);
        int statY = Layout.rowsStartY;
        for (int i = 0; i < 4; i++) {
            GameState.textPens[0].setPen(1);
            int currentValue = Calculator.computeStat(rawStats[i], i + 1, GameState.currentStats);
            int baseValue = Calculator.computeStat(rawStats[i], i + 1, GameState.baseStats);
            drawGraphBar(currentValue, baseValue, i, Layout.graphX, statY + Layout.graphYOffset - 1);
            int valueX = Layout.valueX;
            if (i == 0) {
                String distText;
                int label = GameState.metric ? 23 : 24;
                int displayValue;
                if (!GameState.metric) {
                    // Non-metric display scales the value by 1000/1609 with integer division, so
                    // 3218 shows as 2000 and fractions are dropped; the multiply comes first to
                    // keep precision.
                    displayValue = (baseValue * 1000) / 1609;
                } else {
                    displayValue = baseValue;
                }
                distText = new StringBuffer().append(displayValue).append(" ").append(Strings.get(label)).toString();
                GameState.drawText(distText, 0, valueX, statY, 20, false);
                if (currentValue != baseValue) {
                    // Pen 3 marks a drop and 4 a rise; the repeat draws only the number, without
                    // its unit, over the first draw in that pen.
                    GameState.textPens[0].setPen(currentValue < baseValue ? 3 : 4);
                    GameState.drawText(new StringBuffer().append(displayValue).append("").toString(), 0, valueX, statY, 20, false);
                }
            } else if (i == 2) {
                // The value is held in tenths, so 157 prints as "15.7".
                String armorText = new StringBuffer().append(baseValue / 10).append(".").append(baseValue % 10).toString();
                GameState.drawText(new StringBuffer().append(armorText).append(" ").append(Strings.get(i + 24)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != baseValue) {
                    // The pens are swapped here compared with the other stats, so a lower value in
                    // this row gets pen 4.
                    GameState.textPens[0].setPen(currentValue < baseValue ? 4 : 3);
                    GameState.drawText(armorText, 0, valueX, statY, 20, false);
                }
            } else if (i == 1) {
                String damageText = NumberFormatter.format(NumberFormatter.toWhole(baseValue)).toString();
                GameState.drawText(new StringBuffer().append(damageText).append(" ").append(Strings.get(28)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != baseValue) {
                    GameState.textPens[0].setPen(currentValue < baseValue ? 3 : 4);
                    GameState.drawText(new StringBuffer().append(damageText).append("").toString(), 0, valueX, statY, 20, false);
                }
            } else {
                GameState.drawText(new StringBuffer().append(baseValue).append(" ").append(Strings.get(i + 24)).toString(), 0, valueX, statY, 20, false);
                if (currentValue != baseValue) {
                    GameState.textPens[0].setPen(currentValue < baseValue ? 3 : 4);
                    GameState.drawText(new StringBuffer().append(baseValue).append("").toString(), 0, valueX, statY, 20, false);
                }
            }
            statY += Layout.rowStep;
        }
        if (GameState.confirming) {
            String warning = "";
            int actionMode = 1;
            int targetItem = GameState.cursorRows[GameState.cursorIndex];
            int itemPrice = GameState.itemPrices[GameState.category][targetItem][0] * 1000;
            // Only state-1 items cost anything; otherwise the warning stays empty and actionMode
            // stays 1.
            if (GameState.itemStates[GameState.category][targetItem][GameState.currentItem[0]] == 1) {
                // When coins are short, actionMode stays 1 and the price is not shown.
                if (GameState.coins < itemPrice) {
                    warning = Strings.get(14);
                } else {
                    warning = Strings.get(9);
                    actionMode = 0;
                }
            }
            int choice = Display.showDialog(warning, actionMode, Layout.buttonX, Layout.buttonY + 4, Layout.buttonWidth);
            if (actionMode == 0) {
                GameState.textPens[0].setPen(2);
                GameState.drawText(formatMoney(itemPrice), 0, Layout.moneyX, Layout.moneyY + 2, 17, false);
            }
            if (choice == 1) {
                try {
                    // State 2 takes the item out of the purchase paths below, which require state
                    // 1.
                    GameState.itemStates[GameState.category][targetItem][GameState.currentItem[0]] = 2;
                    GameState.equipped[selectedSlot][GameState.category] = (byte) GameState.cursorRows[GameState.cursorIndex];
                    GameState.coins -= itemPrice;
                    GameState.spent += itemPrice;
                    Calculator.commit();
                    // Requests a list redraw so the bought row loses its price.
                    GameState.redrawFlags[GameState.cursorIndex] = true;
                    GameState.dirty = true;
                    if (GameState.soundOn) {
                        GameState.playSound(24, 0, 1);
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                int rowPos = Layout.listTop + i * Layout.rowH + Layout.listOffsetY;
                if (GameState.cursorRows[GameState.cursorIndex] == i) {
                    // For 5 of every 10 frames the cursor shifts 2 pixels left.
                    int blink = GameState.frameCounter % 10 < 5 ? 0 : -2;
                    GameState.icons[44].draw(GameState.graphics, 7, Layout.cursorX + blink, rowPos, 0);
                }
                // Status icons appear only for categories above 1 and rows after 0: frame 18
                // steady for state 0, frame 22 blinking for state 1.
                if (i > 0 && GameState.category > 1) {
                    if (GameState.itemStates[GameState.category][i][GameState.currentItem[0]] == 0) {
                        GameState.icons[30].draw(GameState.graphics, 18, Layout.iconX, rowPos + Layout.iconOffsetY, 0);
                    } else if (GameState.itemStates[GameState.category][i][GameState.currentItem[0]] == 1 && GameState.frameCounter % 10 < 5) {
                        GameState.icons[30].draw(GameState.graphics, 22, Layout.iconX, rowPos, 0);
                    }
                }
            }
            boolean canEquipSelected = GameState.itemStates[GameState.category][GameState.cursorRows[GameState.cursorIndex]][GameState.currentItem[0]] != 0 && GameState.cursorRows[GameState.cursorIndex] != GameState.equipped[selectedSlot][GameState.category];
            boolean canBuySelected = GameState.itemStates[GameState.category][GameState.cursorRows[GameState.cursorIndex]][GameState.currentItem[0]] == 1;
            if (Display.drawPicker(GameState.cursorIndex, GameState.category == 0 ? GameState.itemColors[selectedSlot].length : (int) GameState.categoryCounts[GameState.category], 11, 12, true, canEquipSelected, canBuySelected)) {
                // Category 0 and row 0 never open the purchase confirmation; a state-1 row does,
                // on the next pass.
                if (GameState.category != 0 && GameState.cursorRows[GameState.cursorIndex] > 0 && GameState.itemStates[GameState.category][GameState.cursorRows[GameState.cursorIndex]][GameState.currentItem[0]] == 1) {
                    GameState.confirming = true;
                    GameState.nextScreen = 1;
                } else if (GameState.itemStates[GameState.category][GameState.cursorRows[GameState.cursorIndex]][GameState.currentItem[0]] != 0) {
                    GameState.equipped[selectedSlot][GameState.category] = (byte) GameState.cursorRows[GameState.cursorIndex];
                    if (GameState.soundOn) {
                        GameState.playSound(24, 0, 1);
                    }
                    Display.setMode(0);
                    Calculator.commit();
                }
            }
            // These keys copy the cursor row into lastChoices, which feeds baseStats, so the stat
            // preview follows the cursor instead of the equipped item.
            if (GameState.keys[11] == 1 || GameState.keys[3] == 1 || GameState.keys[12] == 1 || GameState.keys[9] == 1) {
                GameState.lastChoices[GameState.category] = (byte) GameState.cursorRows[GameState.cursorIndex];
            }
            // Back key: move the cursor to the currently equipped row.
            if (GameState.keys[19] == 1) {
                GameState.cursorRows[GameState.cursorIndex] = GameState.equipped[selectedSlot][GameState.category];
                if (GameState.soundOn) {
                    GameState.playSound(15, 0, 1);
                }
                Display.hideCursor();
            }
        }
    }
}
