import java.util.Vector;

public final class GameScreen {

private static void drawStats() {
		// Redraws only on entry or when a redraw is requested; the back key below is still checked
		// every frame.
		if (GameState.redrawPending || GameState.screenEntered) {
			// The counts are rebuilt on each redraw, so they are cleared first.
			for (int i = 0; i < GameState.statCounts.length; i++) {
				GameState.statCounts[i] = 0;
			}
			// Result values 0, 1 and 2 are tallied into slots 0 to 2; any other value is not
			// counted.
			for (int i = 0; i < GameState.raceResults.length; i++) {
				for (int j = 0; j < GameState.raceResults[i].length; j++) {
					if (GameState.raceResults[i][j] == 0) {
						GameState.statCounts[0]++;
					} else if (GameState.raceResults[i][j] == 1) {
						GameState.statCounts[1]++;
					} else if (GameState.raceResults[i][j] == 2) {
						GameState.statCounts[2]++;
					}
				}
			}
			for (int i = 0; i < GameState.cupStates.length; i++) {
				if (GameState.cupStates[i] == 2) {
					GameState.statCounts[3]++;
				}
			}
			for (int i = 0; i < GameState.carUnlocks.length; i++) {
				if (GameState.carUnlocks[i] != 0) {
					GameState.statCounts[4]++;
				}
			}

			Display.beginFrame();

			Display.drawTitle(GameState.graphics, Strings.get(225) , 13, Strings.get(2), null, false, true);

			GameState.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelW, Layout.statsPanelH, Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerW, Layout.statsInnerH, 0, 294843, 8974079);

			if (GameState.playerName != null) {
				GameState.fonts[1].setStyle(1);
				GameState.drawText(GameState.playerName, 1, Layout.statsNameX, Layout.statsNameY, 17);
			}

			GameState.graphics.setColor(0xffffff);
			GameState.graphics.fillRect(Layout.statsFieldX, Layout.statsFieldY, Layout.statsFieldW, Layout.statsFieldH);

			GameState.fonts[1].setStyle(0);
			Calculator.drawString(349 + GameState.rankOffset, 1, Layout.rankX, Layout.rankY, 17);

			GameState.fonts[0].setStyle(1);
			// Halving gives a percentage of the 200-point maximum shown below, e.g. 150 points
			// shows 75%.
			GameState.drawText(GameState.pointsTotal() / 2 + "%", 0, Layout.percentX, Layout.percentY, 20);
			GameState.drawText(Strings.get(228), 0, Layout.statsLabelX, Layout.statsLabelY, 20);

			GameState.fonts[0].setStyle(1);

			// Counts 0 to 2 go on the top row. k resets after the third, so counts 3 and 4 start
			// again at the first column of the middle row. That leaves k at two column steps for
			// the trophy count drawn after the loop.
			int k = 0;
			for (int i = 0; i < 5; i++) {
				String str = String.valueOf(GameState.statCounts[i]);
				if (i == 3) {
					str = str + "/11";
				} else if (i == 4) {
					str = str + "/3";
				}
				if (i < 3) {
					GameState.drawText(str, 0, Layout.statsColumnX + k, Layout.statsTopRowY, 17);
					k += Layout.statsColumnStep;
					if (i == 2) {
						k = 0;
					}
				} else {
					GameState.drawText(str, 0, Layout.statsColumnX + k, Layout.statsMiddleRowY, 17);
					k += Layout.statsColumnStep;
				}
			}

			GameState.drawText(GameState.trophyCount() + "/21", 0, Layout.statsColumnX + k, Layout.statsMiddleRowY, 17);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - 3, Layout.statsStackY, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int) (4 * Layout.scaleX), Layout.statsStackY + (int) (2 * Layout.scaleY), 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsColumnX - (int) (8 * Layout.scaleX), Layout.statsStackY + (int) (4 * Layout.scaleY), 0);

			GameState.fonts[0].setStyle(2);
			GameState.drawText(formatMoney(GameState.money), 0, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsScoreRowY, 17);

			GameState.fonts[0].setStyle(1);
			GameState.drawText(GameState.pointsTotal() + "/200", 0, Layout.statsColumnX, Layout.statsScoreRowY, 17);
			GameState.drawText(GameState.medalCount() + "/40", 0, 88 - (Layout.statsBarWidth >> 1), Layout.statsScoreRowY, 17);

			GameState.fonts[1].setStyle(0);
			GameState.drawText("$$$", 1, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsMoneyRowY, 17);

			GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.statsColumnX, Layout.statsIconY, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 5, 88, Layout.statsIconY, 0);
			GameState.sprites[46].drawFrame(GameState.graphics, 6, Layout.statsColumnX + Layout.statsColumnStep * 2, Layout.statsIconY, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 5, Layout.statsColumnX + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 10, 88 + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);
			GameState.sprites[30].drawFrame(GameState.graphics, 12, Layout.statsColumnX + Layout.statsColumnStep * 2 + Layout.statsBadgeOffset, Layout.statsBadgeY, 0);

			GameState.drawBar(88 - Layout.statsBarWidth, Layout.statsBarY, 15, 0, 3);

			Display.finishFrame();
			Display.present();
		}
		if (GameState.keys[19] == 1) {
			if (GameState.soundOn) {
				GameState.playSound(15, 0, 1);
			}
			Display.goBack();
		}
	}

private static void updateNameEntry() {
		// Multi-tap state is cleared on entry so a letter pending from an earlier visit is not
		// cycled.
		if (GameState.screenEntered) {
			GameState.tapKey = -1;
			GameState.tapIndex = -1;
			GameState.tapTimer = 0;

			// Coming from screen 16 without a confirmed name discards the name, so the entry
			// screen is always shown there.
			if (!GameState.nameConfirmed && GameState.previousScreen == 16) {
				GameState.playerName = null;
			} 

			if (GameState.playerName != null && GameState.playerName.length() > 0) {
				if (GameState.previousScreen == 16) {
					if (GameState.onlineMode) {
						Calculator.schedule(60);
					} else {
						Display.enterMenu(0);
					}
				} else {
					Display.goBack();
				}
				return;
			} else {
				// The name must be empty rather than null, because the code below reads its length
				// every frame.
				GameState.playerName = new String();
				Display.beginFrame();

				GameState.nameSprite.drawFrame(GameState.graphics, 2, Layout.nameArtX, Layout.nameArtY, 0);
				GameState.nameSprite.drawFrame(GameState.graphics, 1, Layout.nameLogoX, Layout.nameLogoY, 0);
				Display.drawBorder();

				GameState.drawPanel(Layout.namePanelX, Layout.namePanelY, Layout.namePanelW, Layout.namePanelH, Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerW, Layout.nameInnerH, 0, 294843, 8974079);

				GameState.fonts[1].setStyle(1);
				Vector vector = GameState.wrapText(Strings.get(222), 1, 176 - (int) (10 * Layout.scaleX));
				GameState.drawLines(vector, 1, Layout.namePromptX, Layout.namePromptY, 3);

				GameState.graphics.setColor(0xffffff);
				GameState.graphics.fillRect(Layout.nameFieldX, Layout.nameFieldY, Layout.nameFieldW, Layout.nameFieldH);

				GameState.fonts[1].setStyle(1);
				vector = GameState.wrapText(Strings.get(357), 1, Layout.namePanelW - (int) (5 * Layout.scaleX));
				GameState.drawLines(vector, 1, Layout.nameHintX, Layout.nameHintY, 3);

				Display.finishFrame();
			}
		}

		Display.present();

		int x;
		// While a letter is still being cycled, the last character is hidden on alternate 5-frame
		// phases so it blinks.
		if (GameState.playerName.length() > 0) {
			GameState.fonts[1].measure(GameState.playerName, 0, GameState.playerName.length());
			GameState.fonts[1].setStyle(0);
			x = (176 - FontMetrics.width >> 1) + Layout.nameTextOffset;
			String str = GameState.playerName.substring(0, GameState.playerName.length() - 1);
			if (GameState.tapTimer > 0 && GameState.frameCounter % 10 < 5) {
				if (str.length() > 0) {
					GameState.drawText(str, 1, x, Layout.nameTextY, 20);
				}
			} else {
				GameState.drawText(GameState.playerName, 1, x, Layout.nameTextY, 20);
			}
		}

		// blinking cursor after the entered text
		if ((GameState.playerName.length() < 5 || GameState.tapTimer > 0) && GameState.frameCounter % 10 < 5) {
			GameState.fonts[1].measure(GameState.playerName, 0, GameState.playerName.length());
			int width = FontMetrics.width;
			// The cursor goes at the end of the centred text. While cycling, it moves back by the
			// average character width to sit under the pending letter. tapTimer is only positive
			// after a letter is appended, so the length is at least 1 here.
			x = (176 - width >> 1) + width;
			if (GameState.tapTimer > 0) {
				x -= width / GameState.playerName.length();
			}
			int i = 20;
			// With no text, the cursor is centred at 88, half the 176-pixel width, using anchor 17
			// instead of 20.
			if (width <= 0) {
				x = 88;
				i = 17;
			}
			GameState.fonts[1].setStyle(0);
			GameState.drawText("_", 1, x, Layout.nameTextY + 3, i);
		}

		// The confirm softkey appears only for a non-empty name, which matches the key 18 check
		// below.
		String o = GameState.playerName.length() > 0 ? Strings.get(1) : null;
		GameState.setSoftkeys(Strings.get(2), o);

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
				// The flag is set before saving so the save includes it. Errors from the sound or
				// the save are ignored, and the screen still moves on.
				GameState.nameConfirmed = true;
				Calculator.save();
			} catch (Exception e) {}

			if (GameState.onlineMode) {
				Calculator.schedule(60);
			} else {
				Display.enterMenu(0);
			}
		}

		// multi-tap input: pressing the same key again within the timeout cycles its letters
		for (int i = 0; i < 9; i++) {
			// Keys 2 to 10 map to letter groups 0 to 8. The break handles only one key per frame.
			if (GameState.keys[i + 2] == 1) {
				try {
					if (!Strings.isPlaying(0) && GameState.soundOn && GameState.playerName.length() < 5) {
						Strings.play(14, 0, 1);
					}
				} catch (Exception e) {}
				// Pressing the same key before the timer runs out replaces the last letter with
				// the next one in its group, wrapping around. At the 5-letter limit a new key is
				// ignored. Cycling still works there because a letter is removed first.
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
			// Clearing the timer ends cycling, so the next press adds a new letter.
			GameState.tapTimer = 0;
		}

		if (GameState.keys[19] == 1) {
			// A sound with priority at or above sound 15 is stopped so the back sound can play.
			if (Strings.isPlaying(0)
                && GameState.soundPriority[Strings.playing[0]] >= GameState.soundPriority[15]) {
				Strings.stop(0);
			}
			if (!Strings.isPlaying(0) && GameState.soundOn) {
				Strings.play(15, 0, 1);
			}
			Display.goBack();
			GameState.playerName = null;
		}
	}

/**
 * Bits of t select fields: 1 minutes, 2 seconds, then one of 4, 8 or 16, checked in that order. t
 * == 0 gives the raw ms. For 83456 ms, t = 7 gives "01:23.456" and t = 10 gives "83.45".
 */
public static String formatTime(long ms, int t) {
		int minutes = (int) (ms / 60000);
		int seconds = (int) (ms % 60000 / 1000);
		int totalSeconds = (int) (ms / 1000);
		int deciSeconds = (int) ms / 10;
		int hundredthSeconds = (int) ms / 100;
		int milliSeconds = (int) (ms % 1000);
		int centiSeconds = milliSeconds / 10;
		int hundredths = milliSeconds / 100;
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
					// Without bit 2, a fraction bit replaces the whole string with ms, ms / 10 or
					// ms / 100.
					s = "" + ms;
				}
			} else if ((t & 8) != 0) {
				if ((t & 2) != 0) {
					s += ".";
					s += centiSeconds < 10 ? "0" : "";
    					s += centiSeconds;
				} else {
					s = "" + deciSeconds;
				}
			} else if ((t & 16) != 0) {
				if ((t & 2) != 0) {
					s += ".";
					s += hundredths;
				} else {
					s = "" + hundredthSeconds;
				}
			}
		}
		return s;
	}

/**
 * A negative id leaves that part of the popup empty. Exceptions are swallowed.
 */
static void showMessage(int msgTitle, int msg, int justification) {
		try {
			String s1 = msgTitle < 0 ? null : Strings.get(msgTitle);
			String s2 = msg < 0 ? null : Strings.get(msg);
			GameState.showPopup(s1, s2);
		} catch (Exception e) {}
	}

private static void updateScore() {
		int score = GameState.experience;

		GameState.expGain = 0;
		GameState.expBonus = 0;

		// No experience is gained once it has reached the cap.
		if (score < GameState.limits[29]) {
			// Mode 5 rewards only first place; other modes reward the top three.
			if (GameState.gameMode == 5) {
				if (GameState.finishPlace == 0) {
					GameState.expGain = GameState.expRewards[GameState.gameMode][GameState.finishPlace];
				}
			} else if (GameState.finishPlace < 3) {
				GameState.expGain = GameState.expRewards[GameState.gameMode][GameState.finishPlace];
			}
			if (GameState.upgrades[4] == 2) {
				// The 20% bonus is taken before the flat +10 bonuses, e.g. a gain of 50 gives 10.
				GameState.expBonus = GameState.expGain / 5;
			}
			int bonus = 0;
			if (GameState.bonusFlags[0] == 1) {
				bonus += 10;
			}
			if (GameState.bonusFlags[1] == 1) {
				bonus += 10;
			}
			GameState.expGain += bonus;
			score += GameState.expGain;
			score += GameState.expBonus;
			// unlockCount rises only on the call that reaches the cap, since later calls skip this
			// block.
			if ((GameState.experience = score) >= GameState.limits[29]) {
				GameState.unlockCount++;
				GameState.experience = GameState.limits[29];
			}
			for (int i = 0; i < GameState.rewardsGiven.length; i++) {
				for (int j = 0; j < GameState.rewardsGiven[i].length; j++) {
					if (GameState.experience >= GameState.rewardThresholds[i][j] && GameState.rewardsGiven[i][j] == 0) {
						GameState.rewardsGiven[i][j] = 1;
						// i goes in the upper 16 bits, so j must stay below 65536.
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
		for (int i = 0; i < GameState.carUnlocks.length; i++) {
			// Each car unlocks once, when career points reach column 3 of its spec row.
			if (GameState.carUnlocks[i] == 0 && GameState.careerPoints >= CarData.specs[i][3]) {
				GameState.carUnlocks[i] = 1;
				storeValue(4, i);
				GameState.unlockCount++;
			}
		}
	}

private static void resetLevel() {
		Display.selectMode(3);
		// slot is set here before slotValues[slot] is written below.
		GameState.slot = 3;
		GameState.menuEntries[0] = 0;
		GameState.menuEntries[1] = 14;
		GameState.menuEntries[2] = 15;
		GameState.currentTrack = GameState.selectedTrack;
		Calculator.schedule(25);
		GameState.slotValues[GameState.slot] = GameState.upgrades[1];
		Display.enterMenu(0);
	}
}
