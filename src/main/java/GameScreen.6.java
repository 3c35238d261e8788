/**
 * Game screens: the car shop, the main menu and the tuning screen, plus money formatting.
 */
public final class GameScreen {

    private static void drawShopScreen() {
        // This is read before the entry block changes the selection, so it is refreshed there.
        int car = Game.selection[Game.level];
        if (Game.entering) {
            Game.confirming = false;
            Garage.loadCar(Game.activeCar[0]);
            Game.shownPaint = 0;
            Game.paintChanged = false;
        }
        if (Game.entering || Game.dirty[Game.level] || Game.forceRedraw) {
            if (Game.forceRedraw) {
                Game.forceRedraw = false;
            }
            if (Game.entering) {
                Game.selection[Game.level] = Game.activeCar[0];
                // selection[level] is the car index and selection[level + 1] is its paint. The
                // paint is reloaded from the car's saved config.
                Game.selection[Game.level + 1] = Game.carConfig[Game.selection[Game.level]][0];
                Game.slideOffset = 0;
                car = Game.selection[Game.level];
            }
            Menu.beginPaint();
            // On a partial redraw the header is clipped to the description area and below, leaving
            // the upper part of the screen as drawn.
            if (!Game.entering && !Game.redrawAll) {
                Screen.setClip(0, Layout.shopDescY, 176, 205 - Layout.shopDescY);
            } else {
                Screen.setClip(0, 0, 176, 205);
            }
            Menu.drawHeader(Game.graphics, Game.returnState == 62 ? Text.get(216) : Text.get(213), 5, null, null, true,
                    true);
            Screen.setClip(0, 0, 176, 205);
            Game.drawFrame(Layout.shopPanelX, Layout.shopPanelY, Layout.shopPanelW, Layout.shopPanelH,
                    Layout.shopInnerX, Layout.shopInnerY, Layout.shopInnerW, Layout.shopInnerH, 294843, 294843,
                    8974079);
            short[] stats = Game.carStats[Game.selection[Game.level]];
            // statValue below reads carSetup, so the selected car's config must be applied first.
            Garage.applyConfig(Game.carSetup, Game.carConfig[car]);
            Game.fonts[0].setPalette(1);
            if (Game.carStatus[car] == 0) {
                // Locked car: show what is needed to unlock it instead of its stats
                Game.fonts[1].setPalette(0);
                Game.drawTextBlock(Game.wrapText(Text.get(314) + " " + Game.carInfo[car][1], 1,
                        Layout.lockedTextWidth), 1, Layout.lockedTextX, Layout.lockedTextY, 3);
            } else {
                int y = Layout.statTop;
                for (int stat = 0; stat < 4; stat++) {
                    if (Game.metric && stat == 2) {
                        Game.drawText(Text.get(267) + ":", 0, Layout.statLabelX, y, 24, false);
                    } else {
                        Game.drawText(Text.get(Labels.statIds[stat]) + ":", 0, Layout.statLabelX, y, 24, false);
                    }
                    int value = Garage.statValue(stats[stat], stat + 1, Game.carSetup);
                    if (stat == 0) {
                        int unit = Game.metric ? 23 : 24;
                        int shown;
                        if (!Game.metric) {
                            // Convert kilometres to miles
                            shown = value * 1000 / 1609;
                        } else {
                            shown = value;
                        }
                        Game.drawText(shown + " " + Text.get(unit), 0, Layout.statValueX, y, 20, false);
                    } else if (stat == 2) {
                        // The value is in tenths, e.g. 57 is shown as "5.7".
                        String s = value / 10 + "." + value % 10;
                        Game.drawText(s + " " + Text.get(stat + 24), 0, Layout.statValueX, y, 20, false);
                    } else if (stat == 1) {
                        String s = Numbers.format(Numbers.toFixed(value)).toString();
                        Game.drawText(s + " " + Text.get(28), 0, Layout.statValueX, y, 20, false);
                    } else {
                        Game.drawText(value + " " + Text.get(stat + 24), 0, Layout.statValueX, y, 20, false);
                    }
                    y += Layout.statLineHeight;
                }
            }
            Game.graphics.setColor(16777215);
            Game.drawFrame(Layout.shopDescX, Layout.shopDescY, Layout.shopDescW, Layout.shopDescH, 0, 0, 0, 0,
                    8974079, 16777215, 0);
            Game.sprites[45].paint(Game.graphics, Game.carInfo[Game.selection[Game.level]][4], Layout.badgeX,
                    Layout.badgeY, 0);
            Game.fonts[1].setPalette(1);
            if (Game.carStatus[car] == 0) {
                Garage.drawTextId(283, 1, 88, Layout.descTextY, 17);
            } else {
                Garage.drawWrapped(Garage.wrap(Text.getDescription(Game.carInfo[Game.selection[Game.level]][3]), 1,
                        176), 1, 88, Layout.descTextY, 17);
            }
            Menu.endPaint();
        }
        // The paint row's dirty flag is cleared every frame, whether or not anything was drawn.
        Game.dirty[Game.level + 1] = false;
        if (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll || Game.confirming) {
            Menu.flush();
        }
        // The second prompt shows only for an unlocked car whose car or paint differs from the
        // active one, or when the shop was not entered from state 22. The same rule is used for
        // the key handling below.
        showMessage(Game.confirming ? -1 : 2,
                Game.carStatus[car] != 0
                && (Game.activeCar[0] != (byte) Game.selection[Game.level]
                || Game.carConfig[Game.activeCar[0]][0] != (byte) Game.selection[Game.level + 1]
                || Game.returnState != 22)
                ? 1 : -1, 0);
        if (!Game.confirming && (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll)) {
            drawArrow(false, Layout.shopArrowLeftX, Layout.shopArrowY + Layout.shopArrowOffset, false);
            drawArrow(true, Layout.shopArrowRightX, Layout.shopArrowY + Layout.shopArrowOffset, false);
        }
        int carX = Layout.carX;
        int shownCar = Game.selection[Game.level];
        int sprite = Game.carInfo[shownCar][2];
        int paint;
        if (Game.carStatus[shownCar] != 0) {
            paint = Game.selection[Game.level + 1];
            if (Game.shownPaint != paint) {
                Game.paintChanged = true;
            }
            Game.shownPaint = paint;
        } else {
            paint = 0;
            Game.shownPaint = 0;
        }
        // A locked car is always shown in palette 0, and its paint index is not tracked.
        Game.sprites[sprite].setPalette(paint);
        if (carX + Layout.carOffsetX >= 0 && carX + Layout.carOffsetX <= 176
                && (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll
                || Game.paintChanged)) {
            Game.sprites[sprite].paint(Game.graphics, 0, carX + Layout.carOffsetX, Layout.carY, 0);
        }
        if (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll || Game.paintChanged) {
            if (Game.carInfo[shownCar][5] > 0) {
                int partY = Game.sprites[sprite].pointY(0, 0);
                int partX = Game.sprites[sprite].pointX(0, 0);
                int x = carX + Layout.carOffsetX + partX;
                Game.sprites[8].setPalette(Game.carConfig[shownCar][1]);
                Game.sprites[8].paint(Game.graphics, Game.carInfo[shownCar][5], x, Layout.carY + partY, 0);
            }
            Game.paintChanged = false;
        }
        Game.slideOffset = 0;
        if (Game.carStatus[Game.selection[Game.level]] == 1) {
            // Car for sale: price with a drop shadow
            if (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll) {
                Game.fonts[0].setPalette(4);
                // The shadow is drawn first, one pixel down and right, so the main text lands on
                // top of it.
                Game.drawString("$ " + Game.carInfo[Game.selection[Game.level]][7], 0, Layout.priceX + 1,
                        Layout.priceY + 1, 17);
                Game.fonts[0].setPalette(1);
                Game.drawString("$ " + Game.carInfo[Game.selection[Game.level]][7], 0, Layout.priceX,
                        Layout.priceY, 17);
                Game.fonts[0].setPalette(4);
                Garage.drawTextId(355, 0, Layout.buyLabelX + 1, Layout.buyLabelY + 1, 17);
                Game.fonts[0].setPalette(1);
                Garage.drawTextId(355, 0, Layout.buyLabelX, Layout.buyLabelY, 17);
            }
        } else if (Game.carStatus[car] != 0) {
            // Paint swatches, the selected one framed
            int swatchY = Layout.swatchTop;
            for (int color = 0; color < Game.paintColors[Game.selection[Game.level]].length; color++) {
                // The selected swatch gets a coloured border and the others a white one. Each
                // swatch is drawn swatchGap + 1 below the previous one.
                if (color == Game.selection[Game.level + 1]) {
                    Game.graphics.setColor(1067096);
                    Game.graphics.fillRect(Layout.swatchX - 1, swatchY - 1, Layout.swatchSize + 2,
                            Layout.swatchSize + 2);
                }
                Game.graphics.setColor(16777215);
                if (color != Game.selection[Game.level + 1]) {
                    Game.graphics.fillRect(Layout.swatchX - 1, swatchY - 1, Layout.swatchSize + 2,
                            Layout.swatchSize + 2);
                }
                Game.graphics.setColor(Game.paintColors[Game.selection[Game.level]][color]);
                Game.graphics.fillRect(Layout.swatchX, swatchY, Layout.swatchSize, Layout.swatchSize);
                swatchY += Layout.swatchGap + 1;
            }
        }
        if (Game.entering || Game.dirty[Game.level] || Game.forceRedraw || Game.redrawAll) {
            Game.dirty[Game.level] = false;
        }
        if (Game.confirming) {
            int chosen = Game.selection[Game.level];
            int price = Game.carInfo[chosen][7];
            String message = Text.get(9);
            int dialogType = 0;
            // The dialog switches to message 14 and type 1 when the player cannot pay. The
            // purchase branch itself does not compare money to price.
            if (Game.money < price) {
                message = Game.wrapText(Text.get(14), 0, Layout.dialogWidth);
                dialogType = 1;
            }
            int answer;
            if ((answer = Menu.runDialog(message, dialogType, Layout.dialogX, Layout.dialogWidth + 1,
                    Layout.dialogY)) == 1) {
                try {
                    // All purchase state, the money change included, is set before save() so the
                    // saved data contains the purchase.
                    Game.carStatus[chosen] = 2;
                    Game.activeCar[0] = (byte) Game.selection[Game.level];
                    Game.carConfig[Game.selection[Game.level]][0] = (byte) Game.selection[Game.level + 1];
                    Game.money -= price;
                    Game.moneySpent += price;
                    Garage.save();
                    Game.forceRedraw = true;
                    Game.dirty[Game.level] = true;
                    if (Game.soundEnabled) {
                        Game.playSound(16, 0, 1);
                    }
                } catch (Exception e) {}
            }
            if (answer == 2) {
                Game.dirty[Game.level] = true;
            }
            // The price is drawn, and the method returns, only while the player can afford it.
            if (Game.money >= price) {
                Game.fonts[0].setPalette(2);
                Game.drawString(formatMoney(price), 0, Layout.costX, Layout.costY, 17);
                return;
            }
        } else {
            if (Menu.handleKeys(Game.level, Game.carInfo.length, 13, 14, true,
                    Game.carStatus[car] != 0 && (Game.activeCar[0] != (byte) Game.selection[Game.level]
                    || Game.carConfig[Game.activeCar[0]][0] != (byte) Game.selection[Game.level + 1]
                    || Game.returnState != 22), Game.carStatus[car] == 1)) {
                // A car for sale opens the buy dialog. An owned car becomes the active car with
                // its shown paint, and the game leaves to menu 0.
                if (Game.carStatus[Game.selection[Game.level]] == 1) {
                    Game.confirming = true;
                    Game.dialogStep = 1;
                } else {
                    try {
                        Game.activeCar[0] = (byte) Game.selection[Game.level];
                        Game.carConfig[Game.selection[Game.level]][0] = (byte) Game.selection[Game.level + 1];
                        Garage.save();
                        Menu.select(0);
                    } catch (Exception e) {}
                }
            } else if (Game.carStatus[Game.selection[Game.level]] == 2 && Menu.handleKeys(Game.level + 1,
                    Game.paintColors[Game.selection[Game.level]].length, 11, 12, true,
                    (Game.activeCar[0] != (byte) Game.selection[Game.level]
                    || Game.carConfig[Game.activeCar[0]][0] != (byte) Game.selection[Game.level + 1])
                    && Game.returnState == 22, false)) {
                Game.carConfig[Game.selection[Game.level]][0] = (byte) Game.selection[Game.level + 1];
                Garage.save();
            }
            if (Game.dirty[Game.level]) {
                if (Game.keys[13] != 1 && Game.keys[5] != 1) {
                    if (Game.keys[14] == 1 || Game.keys[7] == 1) {
                        Game.slideOffset = 0;
                    }
                } else {
                    Game.slideOffset = 0;
                }
                // After the car changes, the paint selection follows the saved paint of the newly
                // shown car.
                Game.selection[Game.level + 1] = Game.carConfig[Game.selection[Game.level]][0];
            }
            if (Game.keys[19] == 1) {
                if (Game.soundEnabled) {
                    Game.playSound(15, 0, 1);
                }
                Menu.back();
            }
        }
    }

 // Groups the digits by thousands with spaces and appends a dollar sign
 public static String formatMoney(int currentItemPrice) {
    String minus = "";
    if (currentItemPrice < 0)
      minus = "-";
    // The sign is kept apart in minus so the digit loop only sees a non-negative value.
    currentItemPrice = Math.abs(currentItemPrice);
    int isDollar = currentItemPrice;
    String money = "";
    String space = " ";
    int xor = 0;
    int p;
    // The leading digit is never handled in this loop; it is prepended after it. A space goes in
    // front of every third digit counted from the units, so 12345 becomes "12 345 $" and 1234567
    // becomes "1234 567 $".
    while (isDollar > 9) {
      p = isDollar % 10;
      if (money.length() >= 3)
        money = p + (xor % 3 == 0 && isDollar != currentItemPrice ? space : "") + money;
      else
        money = p + money;
      isDollar = isDollar / 10;
      xor++;
    }
    // The most significant digit, or the only digit for 0 to 9. Zero formats as "0 $".
    p = isDollar;
    money = minus + p + money + " $";
    return money;
  }

 private static void drawScrollingList() {
    int paintScroller_x = Layout.menuTextX;
    int paintScroller_y = Layout.menuTop;
    if (Game.notice != null && Game.notice.equals(Game.seenNotice) && !Game.keepNotice)
      Game.notice = null;
    int[] views;
    if(Extras.isUnlocked() && Extras.isAvailable())
      views = Game.fullMenu;
    else if (Extras.isAvailable())
      views = Game.extendedMenu;
    else
      views = Game.basicMenu;

    // Entry 199 becomes 200 while there is progress to show, and back again otherwise
    if(Game.completion()>0)
        for(int i=0;i<views.length;i++){
            if(views[i]==199){views[i]=200;break;}
        }
    else
        for(int i=0;i<views.length;i++){
            if(views[i]==200){views[i]=199;break;}
        }

    if (Game.redrawAll || Game.entering) {
      Game.listScrolling = false;
      Game.listDragging = false;
      if (!Game.redrawAll) {
        // A full redraw keeps the scroll position. Only a fresh entry scrolls back to the first
        // row.
        Game.listTop = 0;
      }
      // At most six rows are visible. This also keeps listTop + visibleRows within views.length in
      // the drawing loops.
      if (views.length > 6) Game.visibleRows = 6;
      else
        Game.visibleRows = views.length;

      if(Extras.isUnlocked()&&Extras.isAvailable()) Menu.setBackground(26);
      else if(Extras.isAvailable()) Menu.setBackground(0);
      else Menu.setBackground(25);

      Game.cursorY = paintScroller_y + (Game.selection[0] - Game.listTop) * Layout.menuLineHeight;
      Game.cursorFrame = 0;
      Menu.beginPaint();

      Screen.setClip(0, 0, 176, 205);
      Menu.drawBackground(true, true);
      Menu.drawDecor();
      Game.drawFrame(Layout.menuFrameX, Layout.menuFrameY + Layout.menuFrameShift, Layout.menuFrameW,
                 Layout.menuFrameH, Layout.menuInnerX, Layout.menuInnerY + Layout.menuFrameShift,
                 Layout.menuInnerW, Layout.menuInnerH, 0, 294843, 8974079);
      Game.drawLogo(Layout.logoX,Layout.logoY);
      Game.drawTitle(null, Text.get(1));
      Menu.endPaint();

      Game.fonts[1].setPalette(1);

      for (int k = Game.listTop; k < Game.listTop + Game.visibleRows; k++) {
        int pos_y = paintScroller_y + (k - Game.listTop) * Layout.menuLineHeight;

               if (views[k] != 207
                && views[k] != 210) Game.fonts[1].shade = 1;
        else Game.fonts[1].shade = 0;

        Game.drawTextId(views[k], 1, paintScroller_x, pos_y, 6, false);

               if (views[k] == 207) {
          Game.iconX = Layout.menuIconX;
          Game.iconY = pos_y + Layout.menuIconOffsetY;
        }
      }
      // Forces the block below to draw the cursor and the row highlights in the same frame as the
      // full redraw.
      Game.dirty[Game.level] = true;
      Screen.setClip(0, 0, 176, 205);
      Menu.flush();
    }

    // A partial redraw flushes the list frame first to erase the old cursor bar, then draws the
    // bar at the current selection.
    if (Game.dirty[Game.level]) {
      Game.cursorY = paintScroller_y + (Game.selection[0] - Game.listTop) * Layout.menuLineHeight;
      if (!Game.entering) {
        Screen.setClip(Layout.menuFrameX, Layout.menuFrameY,
                  Layout.menuFrameW, Layout.menuFrameH);
        Menu.flush();
        Screen.setClip(0, 0, 176, 205);
      }

      Game.graphics.setColor(0xffffff);
      Game.graphics.fillRect(Layout.cursorX, Game.cursorY + Layout.cursorOffsetY, Layout.cursorWidth + 1,
              Layout.cursorHeight);
      if (Game.selection[Game.level] >= Game.visibleRows - 1) {
        Screen.setClip(Layout.logoClipX, Layout.logoClipY,
                  Layout.logoClipW + 1, Layout.logoClipH);
        Game.drawLogo(Layout.logoX,Layout.logoY);
        Screen.setClip(0, 0, 176, 205);
      }

      for (int k = Game.listTop; k < Game.listTop + Game.visibleRows; k++) {
        int pos_y = paintScroller_y + (k - Game.listTop) * Layout.menuLineHeight;

        Game.fonts[1].setPalette(1);
               if (views[k] == 207
                || views[k] == 210) Game.fonts[1].shade = 0;
        // The selected row is always drawn unshaded, whatever its entry.
        if (k == Game.selection[0]) Game.fonts[1].shade = 0;
        Game.drawTextId(views[k], 1, paintScroller_x, pos_y, 6, false);
               if (views[k] == 201)
          Game.drawText(Game.completion() / 2 + "%", 1,
                    paintScroller_x + Layout.percentOffsetX, pos_y, 10, false);
               if (views[k] == 207) {
          Game.iconX = Layout.menuIconX;
          Game.iconY = pos_y + Layout.menuIconOffsetY;
        }
      }
      Game.dirty[Game.level] = false;
    }
    if(Extras.isAvailable()){
        boolean draw_hero_img=true;
        Screen.setClip(Game.iconX, Game.iconY,
            Game.iconImage.getWidth(), Game.iconImage.getHeight());
        Menu.flush();
        // The flush above erased part of the cursor bar when the selected row is 207 or 210, so
        // the bar is filled again.
        if (views[Game.selection[Game.level]] == 207
           || views[Game.selection[Game.level]] == 210) {
            Game.graphics.setColor(0xffffff);
            Game.graphics.fillRect(Layout.cursorX, Game.cursorY + Layout.cursorOffsetY, Layout.cursorWidth,
                    Layout.cursorHeight);
        }
        Screen.setClip(0, 0, 176, 205);
        if(Extras.isUnlocked() && Game.listTop == 4) draw_hero_img = false;
        if(draw_hero_img)
        Extras.drawImage(Game.graphics, Game.iconImage,
                             Game.iconX, Game.iconY, 0);
        if(Game.keys[11] == 1 || Game.keys[3] == 1
        || Game.keys[12] == 1 || Game.keys[9] == 1 ){
            Screen.setClip(Game.iconX, Game.iconY,
            Game.iconImage.getWidth(), Game.iconImage.getHeight());
            Menu.flush();
            Screen.setClip(0, 0, 176, 205);
        }
    }

    // Bouncing offset for the scroll arrows
    int k = Game.frameCount % 6 - 3;
    if (k > 0) k = k;
    else
      k = -k;

    // Each arrow's area is flushed before painting, so the arrow drawn at last frame's offset does
    // not stay on screen.
    Screen.setClip(Layout.upArrowClipX, Layout.upArrowClipY,
        Layout.upArrowClipW, Layout.upArrowClipH);
    Menu.flush();
    Game.sprites[44].paint(Game.graphics, 10,
                                    Layout.scrollArrowX, Layout.upArrowY - k, 2);

    Screen.setClip(Layout.downArrowClipX, Layout.downArrowClipY,
        Layout.downArrowClipW, Layout.downArrowClipH);
    Menu.flush();

    Game.sprites[44].paint(Game.graphics, 10,
                                    Layout.scrollArrowX, Layout.downArrowY + k, 0);

    Screen.setClip(0, 0, 176, 205);

    if (Game.handleListKeys(0, views.length, 11, 12, true)) Menu.select(Game.selection[0]);

    if (Game.keys[11] == 1 || Game.keys[3] == 1) {
      if (Game.selection[0] < Game.listTop && Game.listTop > 0) Game.listTop--;
      // Moving up from the first entry wraps the selection to the last one, so the list jumps to
      // show its end.
      if (Game.selection[0] == views.length -1) {
        Game.listTop = views.length - Game.visibleRows;
        return;
      }
    }
    else if(Game.keys[12] == 1 || Game.keys[9] == 1){
      if (Game.selection[0] >= Game.listTop + Game.visibleRows
      && Game.listTop + Game.visibleRows < views.length) Game.listTop++;
      // Moving down from the last entry wraps the selection to 0, so the list jumps back to the
      // top.
      if (Game.selection[0] == 0) Game.listTop = 0;
    }
  }

 private static void updateSelection() {

        if (Game.entering) {
          if (Game.returnState == 22) {
            // Entering from state 22 starts on the first part. Otherwise the last part chosen is
            // restored.
            Game.selection[Game.level] = 0;
          } else {
		  Game.selection[Game.level] = Game.tuneSelection;
          }
          Garage.loadCar(Game.activeCar[0]);
        }

        byte wep = Game.activeCar[0];

        drawStatsScreen(Game.selection[Game.level]);
        
        showMessage(Game.confirming ? -1 : 2, 1, 0);
        drawArrow(false, Layout.tuneArrowLeftX, Layout.tuneArrowY, true);
        drawArrow(true, Layout.tuneArrowRightX, Layout.tuneArrowY, true);
        // The list has one entry past the parts. Choosing it resets tuneSelection and leaves to
        // menu 1 instead of menu 0.
        if(Game.handleListKeys(Game.level, Game.tuneParts.length + 1, 13, 14, true)){

        if (Game.selection[Game.level] != Game.tuneParts.length){
          Game.tuneSelection = Game.selection[Game.level];
          Menu.select(0);
        } else {
          Game.tuneSelection = 0;
          Menu.select(1);
        }
      }

      // This runs after handleListKeys, so the selection has already moved. The previewed pair is
      // the new slot and the slot after it, modulo 9.
      if (Game.keys[13] == 1 || Game.keys[5] == 1) {
        Game.tuneSlide = -Layout.tuneSlideDistance;
        if (Game.selection[Game.level] != Game.tuneParts.length){
          int n = Game.selection[Game.level];
          int p = (n+1)%9;
          // Cars with a negative part frame skip slot 1
          if(Game.carInfo[wep][5]<0&&n==1){
            Game.selection[Game.level] = (Game.selection[Game.level]+9-1)%9;
            n = Game.selection[Game.level];
          }
          Game.tunePreview[n]= Game.carConfig[wep][n];
          Game.tunePreview[p]= Game.carConfig[wep][p];
        }
      }
      else if (Game.keys[14] == 1 || Game.keys[7] == 1) {
        Game.tuneSlide = Layout.tuneSlideDistance;
        if (Game.selection[Game.level] != Game.tuneParts.length)
        {
          int n = Game.selection[Game.level];
          // The neighbour here is the slot before, wrapping 0 to 8.
          int p = (n+9-1)%9;
          if(Game.carInfo[wep][5]<0&&n==1){
            Game.selection[Game.level] = (Game.selection[Game.level]+1)%9;
            n = Game.selection[Game.level];
          }
          Game.tunePreview[n]= Game.carConfig[wep][n];
          Game.tunePreview[p]= Game.carConfig[wep][p];
        }
      }

      // The slide eases 10 per frame toward zero and is clamped there. A distance of 25 goes 15,
      // 5, 0.
      if(Game.tuneSlide>0) {
        Game.tuneSlide-=10;
        if(Game.tuneSlide<0)Game.tuneSlide=0;
      }else if(Game.tuneSlide<0) {
        Game.tuneSlide+=10;
        if(Game.tuneSlide>0)Game.tuneSlide=0;
      }

      if (Game.keys[19] == 1) {
        if (Game.soundEnabled) Game.playSound(15, 0, 1);
        Menu.back();
      }
    }
}
