public final class GameScreen {
	// Draws the selection screen for the given mode (0 = cars with their fitted parts,
	// 1 = the entries of carStats) and handles its keys.
	static void drawSelectScreen(int viewMode) {
		// Rebuilds carLocked on entry: lock every entry first, then unlock each one that a fitted
		// slot points to through partData[...][14].
		if (GameState.editMode && viewMode == 1) {
			for (int car = 0; car < GameState.carStats.length; ++car) {
				GameState.carLocked[car] = true;
			}
			// The scan stops at the first car whose slot 0 is empty. Cars after it never unlock
			// anything, even with fitted slots.
			for (int car = 0; car < GameState.carSlots.length && GameState.carSlots[car][0] != 0; ++car) {
				for (int slot = 0; slot < GameState.carSlots[car].length; ++slot) {
					if (GameState.carSlots[car][slot] != 0) {
						GameState.carLocked[GameState.partData[GameState.carParts[car][slot + 2]][14]] = false;
					}
				}
			}
		}
		// needsRedraw[panelIndex + 1] requests the full static panel and is cleared after drawing.
		// needsRedraw[panelIndex] only resets the animation frame. Edit mode forces both.
		if (GameState.editMode || GameState.needsRedraw[GameState.panelIndex + 1]) {
			if (viewMode == 0) {
				if (GameState.editMode) {
					GameState.needsRedraw[GameState.panelIndex] = true;
					// Screen 26 restores the saved choice from saveBytes[1]; any other screen
					// picks a car and writes it back there.
					if (GameState.screenId == 26) {
						GameState.selection[GameState.panelIndex] = GameState.saveBytes[1];
					} else {
						GameState.selection[GameState.panelIndex] = GameState.pickCarIndex();
						GameState.saveBytes[1] = (byte) GameState.selection[GameState.panelIndex];
					}
				}
				Display.beginFrame();
				// With slot 0 empty the confirm label is null, matching the rule that such a car
				// cannot be chosen.
				Display.drawHeader(GameState.graphics, Strings.getString(373), 13, Strings.getString(2),
						GameState.carSlots[GameState.selection[GameState.panelIndex]][0] == 0
								? null
								: Strings.getString(1),
						true, true);
				GameState.drawBox(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight,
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
				for (int car = 0; car < GameState.carCount; ++car) {
					// Frame 3 marks the selected car, frame 7 the others.
					int frame = car == GameState.selection[GameState.panelIndex] ? 3 : 7;
					GameState.sprites.drawSprite(GameState.graphics, frame, Layout.iconStartX + Layout.iconSpacing * car,
							Layout.iconY, 0);
				}
				// Top row: carSlots 0..2, with part ids at carParts[car][2..4] and item ids at
				// [7..9]. The bottom row below uses carSlots 3..4, carParts [5..6] and [10..11],
				// shifted half a spacing right.
				for (int slot = 0; slot < 3; ++slot) {
					if (GameState.carSlots[GameState.selection[GameState.panelIndex]][slot] != 0) {
						GameState.drawBox(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotBoxW,
								Layout.slotBoxH, 0, 0, 0, 0, GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 7]][4],
								GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 7]][3], 0);
					} else {
						GameState.drawBox(Layout.slotX + Layout.slotSpacing * slot - 2, Layout.slotY - 2, Layout.slotBoxW,
								Layout.slotBoxH, 0, 0, 0, 0, 0, 8982912, 0);
					}
					GameState.icons.drawSprite(GameState.graphics, GameState.partData[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 2]][2],
							Layout.slotX + Layout.slotSpacing * slot, Layout.slotY, 0);
					GameState.spriteSets[31].setActive(1);
					GameState.spriteSets[31].drawSprite(GameState.graphics,
							GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 7]][1],
							Layout.slotX + Layout.slotSpacing * slot + Layout.labelOffsetX,
							Layout.slotY - (Layout.slotRowHeight >> 2) + Layout.labelOffsetY, 0);
					if (GameState.carSlots[GameState.selection[GameState.panelIndex]][slot] == 0) {
						GameState.spriteSets[31].setActive(1);
						GameState.spriteSets[31].drawSprite(GameState.graphics, 27,
								Layout.slotX + Layout.slotSpacing * slot + Layout.labelOffsetX, Layout.slotY, 0);
					}
				}
				for (int slot = 0; slot < 2; ++slot) {
					if (GameState.carSlots[GameState.selection[GameState.panelIndex]][slot + 3] != 0) {
						GameState.drawBox(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2,
								Layout.slotBoxW, Layout.slotBoxH, 0, 0, 0, 0, GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 10]][4],
								GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 10]][3], 0);
					} else {
						GameState.drawBox(Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1) - 2, Layout.slotY + Layout.slotRowHeight - 2,
								Layout.slotBoxW, Layout.slotBoxH, 0, 0, 0, 0, 0, 8982912, 0);
					}
					GameState.icons.drawSprite(GameState.graphics, GameState.partData[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 5]][2],
							Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing >> 1), Layout.slotY + Layout.slotRowHeight, 0);
					GameState.spriteSets[31].setActive(1);
					GameState.spriteSets[31].drawSprite(GameState.graphics,
							GameState.itemStats[GameState.carParts[GameState.selection[GameState.panelIndex]][slot + 10]][1],
							Layout.slotX + Layout.slotSpacing * slot + (Layout.slotSpacing * 7 / 8),
							Layout.slotY + Layout.slotRowHeight + (int) Layout.scaleY, 0);
					if (GameState.carSlots[GameState.selection[GameState.panelIndex]][slot + 3] == 0) {
						GameState.spriteSets[31].setActive(1);
						GameState.spriteSets[31].drawSprite(GameState.graphics, 27,
								Layout.slotX + Layout.slotSpacing * slot + Layout.slotSpacing, Layout.slotY + Layout.slotRowHeight, 0);
					}
				}
				GameState.labels[1].setActive(0);
				Calculator.drawNumber(GameState.carParts[GameState.selection[GameState.panelIndex]][1], 1, 88,
						Layout.carNameY, 17);
			} else if (viewMode == 1) {
				if (GameState.editMode) {
					GameState.needsRedraw[GameState.panelIndex] = true;
					// Edit mode in view 1 reopens on the last unlocked entry, or 0.
					GameState.selection[GameState.panelIndex] = GameState.lastSelection;
				}
				Display.beginFrame();
				Display.drawHeader(GameState.graphics, Strings.getString(214), 4, Strings.getString(2),
						GameState.carLocked[GameState.selection[GameState.panelIndex]]
								? null
								: Strings.getString(1),
						true,
						true);
				int offsetX = (int) (Layout.scaleX * 10.0F);
				int offsetY = (int) (Layout.scaleY * 14.0F);
				GameState.drawBox(Layout.panelX - offsetX, Layout.panelY + offsetY,
						Layout.panelWidth + (int) (Layout.scaleX * 18.0F), Layout.panelHeight, 0, 0, 0, 0, 8974079,
						294843, 8974079);
				GameState.sprites.drawSprite(GameState.graphics, 6, Layout.panelX, Layout.panelY, 0);
			}
			// locked drives which half of the panel below is drawn: price or lock text versus
			// progress or value.
			boolean locked = false;
			if (viewMode == 0) {
				// In view 0 a car counts as locked when its slot 0 is empty; its price is shown
				// instead of progress.
				if (GameState.carSlots[GameState.selection[GameState.panelIndex]][0] == 0) {
					locked = true;
				} else {
					locked = false;
				}
			} else if (viewMode == 1) {
				locked = GameState.carLocked[GameState.selection[GameState.panelIndex]];
			}
			if (locked) {
				if (viewMode == 0) {
					GameState.labels[1].setActive(0);
					GameState.drawText(Strings.getString(283), 1, Layout.lockX, Layout.lockY, 17);
					GameState.carSprites.drawSprite(GameState.graphics, GameState.selection[GameState.panelIndex], Layout.carIconX, Layout.carIconY, 0);
					GameState.labels[0].setActive(1);
					String priceText = new StringBuffer().append(Strings.getString(314))
							.append(GameState.formatAmount(
									GameState.carPrices[GameState.selection[GameState.panelIndex]][0]))
							.toString();
					GameState.drawText(priceText, 0, Layout.textX, Layout.textY, 17);
				} else if (viewMode == 1) {
					int lineGap = (int) (Layout.scaleY * 13.0F);
					GameState.labels[1].setActive(0);
					GameState.drawText(Strings.getString(283), 1, Layout.textX, Layout.textY + lineGap + Layout.lineOffset,
							17);
					GameState.icons.drawSprite(GameState.graphics, GameState.carStats[GameState.selection[GameState.panelIndex]][4],
							Layout.arrowX, Layout.arrowY + Layout.textOffsetY, 0);
				}
			} else if (viewMode == 0) {
				GameState.carSprites.drawSprite(GameState.graphics, GameState.selection[GameState.panelIndex], Layout.smallIconX, Layout.smallIconY, 0);
				// Progress is out of 25 and the integer division truncates: 10 gives 40%, 7 gives
				// 28%.
				int percent = GameState.getProgress(GameState.selection[GameState.panelIndex]) * 100 / 25;
				GameState.labels[0].setActive(1);
				GameState.drawText(new StringBuffer().append(percent).append("%").toString(), 0,
						88, Layout.barY, 17);
			} else if (viewMode == 1) {
				int lineGap = (int) (Layout.scaleY * 13.0F);
				GameState.labels[1].setActive(0);
				Calculator.drawNumber(GameState.carStats[GameState.selection[GameState.panelIndex]][1], 1, Layout.textX,
						Layout.textY + lineGap + Layout.lineOffset, 17);
				GameState.icons.drawSprite(GameState.graphics, GameState.carStats[GameState.selection[GameState.panelIndex]][4],
						Layout.arrowX, Layout.arrowY + Layout.textOffsetY, 0);
			}
			if (viewMode == 0) {
				Display.endFrame();
			} else {
				if (viewMode == 1) {
					Display.endFrame();
				}
			}
			// Clearing this flag keeps the static panel from being redrawn until a key sets it
			// again.
			GameState.needsRedraw[1 + GameState.panelIndex] = false;
		}
		if (GameState.needsRedraw[GameState.panelIndex]) {
			// Each entry owns four consecutive sprite frames, so selection 2 starts at frame 8.
			// Below, base+2 is the unlocked idle frame and base+3 the locked one. The selected
			// entry animates base+0 or base+1 with tick % 2.
			GameState.frameIndex = GameState.selection[GameState.panelIndex] << 2;
		}
		GameState.needsRedraw[GameState.panelIndex] = false;
		Display.clearFrame();
		// This reads the field GameState.viewMode, not the parameter, so the arrows follow the
		// global mode.
		if (GameState.viewMode == 0) {
			drawArrow(false, Layout.arrowLeftX, Layout.arrowBaseY + Layout.arrowOffsetY, true);
			drawArrow(true, Layout.arrowRightX, Layout.arrowBaseY + Layout.arrowOffsetY, true);
		} else if (GameState.viewMode == 1) {
			int spriteX = (int) (Layout.scaleX * 23.0F);
			int spriteY = (int) (Layout.scaleY * 29.0F);
			int frameBase = 0;
			for (int car = 0; car < GameState.carStats.length; ++car) {
				boolean carLocked;
				if (carLocked = GameState.carLocked[car]) {
					GameState.sprites.drawSprite(GameState.graphics, frameBase + 3, 0, spriteX, spriteY, 0);
				} else {
					GameState.sprites.drawSprite(GameState.graphics, frameBase + 2, 0, spriteX, spriteY, 0);
				}
				frameBase += 4;
			}
			if (GameState.carLocked[GameState.selection[GameState.panelIndex]]) {
				GameState.sprites.drawSprite(GameState.graphics, GameState.frameIndex + 1, GameState.tick % 2, spriteX, spriteY, 0);
			} else {
				GameState.sprites.drawSprite(GameState.graphics, GameState.frameIndex, GameState.tick % 2, spriteX, spriteY, 0);
			}
			int rowOffsetY = Layout.rowOffsetY;
			int rowOffsetX = Layout.rowOffsetX;
			drawArrow(false, Layout.arrowLeftX + rowOffsetX, Layout.arrowBaseY + Layout.arrowOffsetY + rowOffsetY, true);
			drawArrow(true, Layout.arrowRightX - rowOffsetX, Layout.arrowBaseY + Layout.arrowOffsetY + rowOffsetY, true);
		}
		boolean selectable = false;
		if (viewMode == 0) {
			if (GameState.carSlots[GameState.selection[GameState.panelIndex]][0] == 0) {
				selectable = false;
			} else {
				selectable = true;
			}
		} else if (viewMode == 1) {
			// In view 1 this flag holds the locked state, so the handler below gets !selectable.
			// Only unlocked entries are remembered in lastSelection; a locked one resets it to 0.
			// Edit mode restores the selection from it.
			if (!(selectable = GameState.carLocked[GameState.selection[GameState.panelIndex]])) {
				GameState.lastSelection = (byte) GameState.selection[GameState.panelIndex];
			} else {
				GameState.lastSelection = 0;
			}
		}
		if (viewMode == 0) {
			// Confirm only takes effect on a car with slot 0 filled. It stores the choice in
			// saveBytes[1] before leaving to state 0.
			if (Display.handleSelection(GameState.panelIndex, GameState.carParts.length, 13, 14, true, selectable, false) && selectable) {
				GameState.saveBytes[1] = (byte) GameState.selection[GameState.panelIndex];
				Display.setState(0);
			}
		} else if (viewMode == 1) {
			if (Display.handleSelection(GameState.panelIndex, GameState.carStats.length, 13, 14, true, !selectable, false) && !selectable) {
				GameState.saveBytes[1] = (byte) GameState.selection[GameState.panelIndex];
				Display.setState(0);
			}
		}
		// Any of these navigation keys schedules a full panel redraw on the next call.
		if (GameState.keyStates[13] == 1 || GameState.keyStates[5] == 1 || GameState.keyStates[14] == 1
				|| GameState.keyStates[7] == 1) {
			GameState.needsRedraw[GameState.panelIndex + 1] = true;
			System.gc();
		}
		if (GameState.keyStates[19] == 1) {
			if (GameState.soundOn) {
				GameState.playEffect(15, 0, 1);
			}
			Display.refresh();
		}
	}

	// Shows the collected page lists one page and one item at a time.
	private static void updateLevelSelect() {
		// In edit or demo mode the boxed header is drawn once, and the sound is armed. Demo mode
		// disarms it again, so it stays silent.
		if (GameState.pageItems != null && (GameState.editMode || GameState.demoMode)) {
			Display.beginFrame();
			Display.drawHeader(GameState.graphics, Strings.getString(302), 13, null,
					Strings.getString(235), false, true);
			GameState.drawBox(Layout.messageBoxX, Layout.messageBoxY, Layout.messageBoxW,
					Layout.messageBoxH, 0, 0, 0, 0, 8974079, 294843, 0);
			Display.endFrame();
			GameState.redrawMessage = true;
			if (GameState.demoMode) {
				GameState.redrawMessage = false;
			}
		}
		// No lists at all: status 200 goes to screen 55, anything else resets the level.
		if (GameState.pageItems == null) {
			if (GameState.getStatusCode() == 200) {
				Calculator.gotoScreen(55);
				return;
			}
			resetLevel();
			return;
		}
		// An empty page is skipped one page per call: advance, reset the scroll, return. Page 4 is
		// the last page, so an empty page 4 leaves the screen.
		if (GameState.pageItems[GameState.pageIndex] == null) {
			if (GameState.pageIndex == 4) {
				if (GameState.getStatusCode() == 200) {
					Calculator.gotoScreen(55);
					return;
				}
				resetLevel();
				return;
			}
			GameState.pageIndex++;
			GameState.scrollIndex = 0;
			return;
		}
		Display.clearFrame();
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
		GameState.labels[1].setActive(1);
		GameState.drawText(Strings.getString(315), 1, 88, Layout.titleY, 17);
		// The subtitle string is 316 + pageIndex, so pages 0..4 use strings 316..320.
		GameState.drawWrappedText(GameState.wrapText(
				Strings.getString(316 + GameState.pageIndex), 1, 176), 1,
				88, Layout.subtitleY, 17);
		// Pages 2 and 4 keep the current scroll origin.
		if (GameState.pageIndex != 2 && GameState.pageIndex != 4) {
			GameState.setScroll(Layout.listX, Layout.listY);
		}
		// A list ends at its length or at the first -1 marker.
		for (int item = 0; item < GameState.pageItems[GameState.pageIndex].length
				&& GameState.pageItems[GameState.pageIndex][item] != -1; ++item) {
			// Only the single item at scrollIndex is drawn, but the loop still counts every entry
			// so scrolling can be bounded.
			if (item >= GameState.scrollIndex && item < GameState.scrollIndex + 1) {
				// each entry packs two indices: high 16 bits and low 16 bits
				int high = GameState.pageItems[GameState.pageIndex][item] >> 16;
				int low = GameState.pageItems[GameState.pageIndex][item] & 0xffff;
				if (GameState.pageIndex == 0) {
					title = Strings.getString(GameState.carParts[low][1]);
					detail = "";
					spriteSet = 19;
					frame = low;
					textX = 88;
					textY = Layout.carTextY;
					anchor = 17;
					spriteX = 88;
					spriteY = Layout.carSpriteY;
				} else if (GameState.pageIndex == 1) {
					title = Strings.getString(GameState.partData[GameState.carParts[high][low + 2]][1]);
					detail = Strings.getString(GameState.itemStats[GameState.carParts[high][low + 7]][0]);
					textX = Layout.itemTextX;
					textY = Layout.partTextY + shown * Layout.itemRowHeight;
					anchor = 20;
					spriteSet = 25;
					frame = GameState.partData[GameState.carParts[high][low + 2]][3];
					spriteX = Layout.partIconX;
					spriteY = textY + Layout.partIconOffsetY;
				} else if (GameState.pageIndex == 2) {
					// The first wrapped line becomes the title and the remainder the detail.
					// Without a break the detail is empty.
					String wrapped;
					if ((wrapped = GameState.wrapText(Strings.getString(GameState.accessoryData[low][3]), 0,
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
					spriteSet = GameState.accessoryData[low][2];
					frame = 0;
					spriteX = 88;
					spriteY = Layout.listY;
				} else if (GameState.pageIndex == 3) {
					title = Strings.getString(GameState.upgradeNames[high]);
					detail = Strings.getString(GameState.upgradeDescriptions[high][low]);
					textX = Layout.itemTextX;
					textY = Layout.upgradeTextY + shown * Layout.itemRowHeight;
					anchor = 20;
					spriteSet = 31;
					frame = GameState.upgradeFrames[high];
					spriteX = Layout.upgradeIconX;
					spriteY = textY + Layout.upgradeIconOffsetY;
				} else if (GameState.pageIndex == 4) {
					title = Strings.getString(MenuData.menuItems[low][0]);
					detail = "";
					textX = 88;
					textY = Layout.rewardTextY;
					anchor = 17;
					spriteSet = MenuData.menuItems[low][1];
					frame = 0;
					// Centers the sprite on the 176-pixel width; the subtraction binds before the
					// shift, so width 40 gives x = 68.
					spriteX = 176 - GameState.spriteSets[spriteSet].getWidth(0) >> 1;
					spriteY = Layout.rewardIconY;
				}
				GameState.labels[0].setActive(1);
				GameState.labels[0].setActive(0);
				// The clip is narrowed per page while drawing and restored to the full 176x205
				// area afterwards.
				ClipHelper.clipRect(0, 0, 176, Layout.clipHeight);
				if (GameState.pageIndex == 0) {
					GameState.carSprites.drawSprite(GameState.graphics, frame, spriteX, spriteY, 0);
				} else if (GameState.pageIndex == 1) {
					ClipHelper.clipRect(0, 0, 176, Layout.contentClipHeight);
					GameState.icons.drawSprite(GameState.graphics, frame, spriteX, spriteY, 0);
				} else if (GameState.pageIndex == 3) {
					ClipHelper.clipRect(0, 0, 176, Layout.contentClipHeight);
					GameState.spriteSets[spriteSet].setActive(1);
					GameState.spriteSets[spriteSet].drawSprite(GameState.graphics, frame, spriteX, spriteY, 0);
				} else {
					ClipHelper.clipRect(0, 0, 176, Layout.contentClipHeight);
					GameState.spriteSets[spriteSet].drawSprite(GameState.graphics, frame, spriteX, spriteY, 0);
					if (GameState.pageIndex == 2) {
						int anchorX = GameState.spriteSets[spriteSet].getAnchorX(0, 0);
						int anchorY = GameState.spriteSets[spriteSet].getAnchorY(0, 0);
						GameState.spriteSets[8].setActive(0);
						GameState.spriteSets[8].drawSprite(GameState.graphics,
								GameState.accessoryData[low][5], spriteX + anchorY, spriteY + anchorX, 0);
					}
				}
				GameState.graphics.setColor(16777215);
				GameState.graphics.fillRect(Layout.nameBgX, Layout.nameBgY, Layout.nameBgW, Layout.nameBgH);
				GameState.labels[1].setActive(0);
				GameState.drawText(title, 1, 88, Layout.nameY, 17);
				// On page 2 a second line of name is drawn in font 1 over its own white
				// background.
				if (GameState.pageIndex == 2 && detail.length() > 0) {
					GameState.graphics.setColor(16777215);
					GameState.graphics.fillRect(Layout.nameBgX, Layout.nameBgY + Layout.lineHeight, Layout.nameBgW, Layout.nameBgH);
					GameState.drawText(detail, 1, textX, textY, anchor);
				} else {
					GameState.drawText(detail, 0, textX, textY, anchor);
				}
				ClipHelper.clipRect(0, 0, 176, 205);
				++shown;
			}
			++count;
		}
		// The message sound plays once, after the first drawn frame.
		if (GameState.redrawMessage && GameState.soundOn) {
			GameState.playEffect(23, 0, 1);
			GameState.redrawMessage = false;
		}
		if (GameState.scrollIndex > 0) {
			GameState.spriteSets[44].drawSprite(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollUpY, 2);
		}
		if (GameState.scrollIndex + 1 < count) {
			GameState.spriteSets[44].drawSprite(GameState.graphics, 6, Layout.scrollArrowX, Layout.scrollDownY, 0);
		}
		if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
			if (GameState.soundOn) {
				GameState.playEffect(16, 0, 1);
			}
			// Advancing past page 4 leaves the screen. View 1 goes to screen 61 and sets
			// panelIndex and nextScreen only after the switch.
			if (GameState.pageIndex == 4) {
				if (GameState.viewMode == 1) {
					Calculator.gotoScreen(61);
					GameState.panelIndex = 1;
					GameState.nextScreen = 27;
				} else if (GameState.getStatusCode() == 200) {
					Calculator.gotoScreen(55);
				} else {
					resetLevel();
				}
			} else {
				GameState.pageIndex++;
				GameState.scrollIndex = 0;
			}
		}
		// Scrolling is clamped to 0..count-1.
		if (GameState.keyStates[11] == 1 || GameState.keyStates[3] == 1) {
			if (GameState.scrollIndex > 0) {
				--GameState.scrollIndex;
			}
		} else if (GameState.keyStates[12] == 1
				|| GameState.keyStates[9] == 1) {
			if (GameState.scrollIndex + 1 < count) {
				++GameState.scrollIndex;
			}
		}
	}

	static final void initRandomOffsets() {
		// Five rows, each with one draw bounded by 0 and 2048 and one bounded by 0 and 50.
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
		// Values go to the first free slot, and duplicates are kept. On a full list the value is
		// dropped without notice. A value of -1 would read as free space.
		for (int i = 0; i < GameState.pageItems[index].length; ++i) {
			if (GameState.pageItems[index][i] == -1) {
				GameState.pageItems[index][i] = value;
				return;
			}
		}
	}
}
