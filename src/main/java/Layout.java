/**
 * Screen positions of the menus and result screens, in pixels of the 176 x 205 screen. The header
 * (title) strip is the top 20 pixels and the softkey labels use the bottom 14; text lines are
 * lineHeight (13) high and most arrows are about 8 pixels. Small offsets keep the form
 * (int)(n * scaleX) and (int)(n * scaleY).
 */
final class Layout {
	// Scale factors and line height, shared with DisplayScale and HudLayout
	static final float scale = DisplayScale.scale;
	static final float scaleX = HudLayout.scaleX;
	static final float scaleY = HudLayout.scaleY;
	static final int lineHeight = HudLayout.lineHeight;

	// Loading screens: the progress bar
	static final int progressX = 28;
	static final int progressY = 176;

	// Blinking "press a key" line of the title screen (15); also cleared round ScreenMetrics.promptY
	static final int pressKeyY = 170;
	static final int pressKeyOffset = lineHeight;
	static final int pressKeyHeight = lineHeight << 1;

	// Sound prompt (14): a band with the question and a box with two options; 35 reuses the band's x
	static final int promptBgX = 0;
	static final int promptBgY = 40;
	static final int promptBgW = 176;
	static final int promptBgH = 124;
	static final int promptTitleY = 70;
	static final int promptBoxX = 38;
	static final int promptBoxY = 98;
	static final int promptBoxW = 100;
	static final int promptBoxH = 48;
	static final int promptOptionX = 88;
	static final int promptOptionY = promptBoxY + 14;
	static final int promptOptionSpacing = 20;
	static final int promptHighlightX = promptBoxX + 4;
	static final int promptHighlightW = promptBoxW - 8;
	static final int promptHighlightOffsetY = -8;
	static final int promptHighlightH = 16;
	static final int busyTextX = 88;

	// Main menu (16): framed list of up to six rows, logo above it, scroll arrows right of it
	static final int logoX = 88;
	static final int logoY = 24;
	static final int logoClipX = 8;
	static final int logoClipY = 22;
	static final int logoClipW = 160;
	static final int logoClipH = 20;
	static final int menuFrameX = 8;
	static final int menuFrameY = 46;
	static final int menuFrameW = 144;
	static final int menuFrameH = 124;
	static final int menuFrameShift = -(int) (4 * scaleY);
	static final int menuInnerX = menuFrameX + 4;
	static final int menuInnerY = menuFrameY + 4;
	static final int menuInnerW = menuFrameW - 8;
	static final int menuInnerH = menuFrameH - 8;
	static final int menuTop = 58;
	static final int menuLineHeight = 19;
	static final int menuTextX = 20;
	static final int menuCursorX = menuInnerX + 2;
	static final int cursorWidth = menuInnerW - 4;
	static final int cursorOffsetY = -8;
	static final int cursorHeight = 17;
	static final int percentOffsetX = 122;
	static final int menuIconX = 124;
	static final int menuIconOffsetY = -8;
	static final int scrollArrowX = 156;
	static final int upArrowY = menuTop;
	static final int downArrowY = menuTop + 5 * menuLineHeight - 7;
	static final int upArrowClipX = scrollArrowX - 2;
	static final int upArrowClipY = upArrowY - 14;
	static final int upArrowClipW = 16;
	static final int upArrowClipH = 18;
	static final int downArrowClipX = scrollArrowX - 2;
	static final int downArrowClipY = downArrowY - 2;
	static final int downArrowClipW = 16;
	static final int downArrowClipH = 18;

	// Framed menus (18 full screen, 35, 58, and 22 with its own shifts): logo, title band, list box
	static final int titleBarX = 88;
	static final int titleBarY = 22;
	static final int frameX = 8;
	static final int frameY = 44;
	static final int frameW = 160;
	static final int frameH = 128;
	static final int frameInnerX = frameX + 5;
	static final int frameInnerY = frameY + 28;
	static final int frameInnerW = frameW - 10;
	static final int frameInnerH = frameH - 33;
	static final int pauseTitleX = 88;
	static final int pauseTitleY = frameY + 14;
	static final int pauseMenuX = frameInnerX;
	static final int pauseMenuY = frameInnerY + 22;
	static final int pauseMenuSpacing = 22;
	static final int pauseMenuLongOffset = 0;
	static final int pauseMenuShortOffset = pauseMenuSpacing >> 1;
	static final int pauseMenuTextOffset = (int) (10 * scaleX);
	static final int listHighlightX = frameInnerX + 2;
	static final int listHighlightW = frameInnerW - 4;
	static final int listHighlightH = 17;
	static final int pauseHighlightOffset = pauseMenuY - (listHighlightH >> 1);
	static final int testMenuX = pauseMenuX + pauseMenuTextOffset;
	static final int testMenuY = pauseMenuY;
	static final int testMenuSpacing = pauseMenuSpacing;
	static final int testHighlightY = pauseHighlightOffset;

	// Highlight bar of the option rows over the race (18, 45) and of the yes/no dialogs (46, 47)
	static final int menuHighlightOffsetY = -8;
	static final int menuHighlightH = 16;

	// Info pages (19) and the notice (56): text frame, optional heading, page strip with arrows
	static final int helpFrameX = frameX;
	static final int helpFrameY = frameY;
	static final int helpFrameW = frameW;
	static final int helpFrameH = 118;
	static final int helpInnerX = helpFrameX + 4;
	static final int helpInnerY = helpFrameY + 4;
	static final int helpInnerW = helpFrameW - 8;
	static final int helpInnerH = helpFrameH - 8;
	static final int helpTitleX = 88;
	static final int helpTitleY = pauseTitleY;
	static final int helpTextY = helpFrameY + (helpFrameH >> 1);
	static final int helpTextLowY = 114;
	static final int helpTextWidth = helpInnerW - 10;
	static final int pageBoxX = 4;
	static final int pageBoxY = 166;
	static final int pageBoxW = 168;
	static final int pageBoxH = 18;
	static final int pageNumberY = pageBoxY + (pageBoxH >> 1);
	static final int arrowLeftX = 8;
	static final int arrowRightX = 160;
	static final int arrowY = pageNumberY - 4;

	// Briefing text (20): frame, scrolling window and the bobbing arrows right of it
	static final int briefFrameX = 4;
	static final int briefFrameY = 24;
	static final int briefFrameW = 168;
	static final int briefFrameH = 160;
	static final int briefInnerX = briefFrameX + 4;
	static final int briefInnerY = briefFrameY + 4;
	static final int briefInnerW = briefFrameW - 8;
	static final int briefInnerH = briefFrameH - 8;
	static final int scrollClipX = 20;
	static final int scrollClipY = 30;
	static final int scrollClipW = 134;
	static final int scrollClipH = 148;
	static final int scrollFillX = scrollClipX;
	static final int scrollFillW = scrollClipW;
	static final int scrollTextWidth = 128;
	static final int scrollTopY = scrollClipY + (scrollClipH >> 1);
	static final int scrollBottomY = scrollClipY + scrollClipH - 2;
	static final int scrollArrowUpY = 44;
	static final int scrollArrowDownY = 160;
	static final int scrollArrowOffsetX = 2;
	static final int scrollArrowUpOffset = 12;
	static final int scrollArrowDownOffset = 1;
	static final int scrollArrowBgW = 12;
	static final int scrollArrowBgH = 15;

	// Yes/no dialogs (46, 47): band, box with the question and two options; 47 raises the band
	static final int dialogBandY = 50;
	static final int dialogBandH = 120;
	static final int dialogX = 8;
	static final int dialogY = 92;
	static final int dialogW = 160;
	static final int dialogH = 72;
	static final int dialogTextX = 88;
	static final int dialogHeaderY = 71;
	static final int dialogQuestionY = dialogY + 16;
	static final int dialogOptionY = dialogY + 38;
	static final int dialogOptionSpacing = 18;
	static final int dialogHighlightOffsetY = menuHighlightOffsetY;

	// Race hints (48): frame over the race view, title, page number between two arrows
	static final int hintFrameX = 4;
	static final int hintFrameY = 14;
	static final int hintFrameW = 168;
	static final int hintFrameH = 136;
	static final int hintFrameExtra = 16;
	static final int hintTitleY = hintFrameY + 22;
	static final int hintTextWidth = hintFrameW - 28;
	static final int hintPageY = hintFrameY + hintFrameH - 4;
	static final int hintArrowY = hintPageY + 2;
	static final int hintArrowLeftX = 66;
	static final int hintArrowRightX = 110;

	// Controls screen (55): title, caption, keypad picture, row of three cars
	static final int controlsTitleX = 88;
	static final int controlsTitleY = 8;
	static final int controlsLabelX = 88;
	static final int controlsLabelY = 28;
	static final int controlsIconX = 72;
	static final int controlsIconY = 48;
	static final int controlsLeftX = 12;
	static final int controlsCenterX = 68;
	static final int controlsRightX = 124;
	static final int controlsRowY = 116;

	// Car stats (29, 30): money box, four stat rows with bars, carousel of parts below them
	static final int statsHeaderX = 44;
	static final int statsHeaderY = 22;
	static final int statsHeaderWidth = 88;
	static final int statsHeaderHeight = 18;
	static final int moneyX = 88;
	static final int moneyY = statsHeaderY + 2;
	static final int statsBoxX = 4;
	static final int statsBoxY = 42;
	static final int statsBoxWidth = 168;
	static final int statsBoxHeight = 56;
	static final int rowsStartY = statsBoxY + 2;
	static final int rowStep = lineHeight;
	static final int statsLabelX = 56;
	static final int graphX = 64;
	static final int graphYOffset = 2;
	static final int statBarWidth = 40;
	static final int statBarHeight = 9;
	static final int valueX = graphX + statBarWidth + 6;
	static final int statsGraphBoxX = graphX - 2;
	static final int statsGraphBoxY = rowsStartY - 1;
	static final int statsGraphBoxWidth = statBarWidth + 5;
	static final int statsGraphBoxHeight = (rowStep << 2) + 2;
	static final int statsLabelY = 100;
	static final int tuneSlideDistance = 25;
	static final int menuItemSpacing = tuneSlideDistance;
	static final int menuFirstX = 26;
	static final int menuY = 112;
	static final int menuBadgeOffsetX = 16;
	static final int menuBadgeY = menuY - 3;
	static final int menuLabelY = 146;
	static final int tuneArrowLeftX = 14;
	static final int tuneArrowRightX = 154;
	static final int tuneArrowY = menuY + 8;

	// Upgrade list (30): panel over the carousel, rows of swatches or names with prices, buy dialog
	static final int panelX = 4;
	static final int panelY = 102;
	static final int panelWidth = 168;
	static final int panelHeight = 86;
	static final int listTop = panelY + 4;
	static final int rowH = lineHeight;
	static final int listLeft = 24;
	static final int cellW = 60;
	static final int cellH = rowH - 4;
	static final int selectInset = 2;
	static final int labelX = 24;
	static final int priceX = 164;
	static final int cursorX = 12;
	static final int listOffsetY = 2;
	static final int iconX = 100;
	static final int iconOffsetY = -(int) (2 * scaleY);
	static final int buttonX = 8;
	static final int buttonY = panelY + 2;
	static final int buttonWidth = 160;

	// Experience bar of the status (22) and result (38) screens, right of it the level or icon
	static final int progressBarInset = 48;
	static final int barShift = 14;
	static final int xpBarY = 168;
	static final int barHeight = 9;
	static final int barInnerY = xpBarY + 1;
	static final int barInnerHeight = barHeight - 2;
	static final int tickSpacing = (176 - progressBarInset) >> 3;

	// Driver choice (31): framed picture with arrows at its sides, name above, text box below
	static final int carPanelX = 4;
	static final int carPanelY = 22;
	static final int carPanelWidth = 168;
	static final int carPanelHeight = 166;
	static final int carPanelInnerX = 8;
	static final int carPanelInnerY = 118;
	static final int carPanelInnerWidth = 160;
	static final int carPanelInnerHeight = 66;
	static final int carNameY = 26;
	static final int carCenterX = 88;
	static final int carY = 44;
	static final int carClipHeight = carPanelInnerY - 2;
	static final int carTextY = carPanelInnerY + (carPanelInnerHeight >> 1);
	static final int carTextWidth = carPanelInnerWidth - 12;
	static final int carArrowY = 70;
	static final int leftArrowX = 18;
	static final int rightArrowX = 162;
	static final int leftArrowClipX = 9;
	static final int rightArrowClipX = 153;
	static final int arrowClipY = carArrowY - 4;
	static final int arrowClipWidth = 14;
	static final int arrowClipHeight = 16;

	// Choice screen (62): arrows at both screen edges
	static final int choiceArrowMarginX = 6;
	static final int choiceArrowY = 96;

	// Item shop (33): picture above the dialog box, title, row of items, price, arrows at its ends
	static final int arrowOffsetY = -4;
	static final int shopBackgroundY = 56;
	static final int shopTitleOffsetY = 5;
	static final int shopItemY = dialogY + 24;
	static final int shopItemSpacing = 32;
	static final int shopFirstX = 32;
	static final int shopIconX = shopFirstX - 4;
	static final int shopIconY = shopItemY - 4;
	static final int shopPriceY = dialogY + 48;
	static final int shopArrowY = shopItemY + 8;
	static final int shopLeftArrowX = 16;
	static final int shopRightArrowX = 152;

	// Profile (23): name, rank field, percentage, three columns of counts, icons and badges
	static final int statsPanelX = 4;
	static final int statsPanelY = 22;
	static final int statsPanelW = 168;
	static final int statsPanelH = 166;
	static final int statsInnerX = 8;
	static final int statsInnerY = 40;
	static final int statsInnerW = 160;
	static final int statsInnerH = 144;
	static final int statsNameX = 88;
	static final int statsNameY = 25;
	static final int statsFieldX = 12;
	static final int statsFieldY = 43;
	static final int statsFieldW = 152;
	static final int statsFieldH = 16;
	static final int rankX = 88;
	static final int rankY = statsFieldY + 1;
	static final int profileLabelX = 12;
	static final int profileLabelY = 62;
	static final int percentX = 140;
	static final int percentY = profileLabelY;
	static final int statsColumnX = 40;
	static final int statsColumnStep = 48;
	static final int statsBadgeOffset = 10;
	static final int statsBadgeY = 74;
	static final int statsIconY = 78;
	static final int statsTopRowY = 96;
	static final int statsStackY = 112;
	static final int statsMiddleRowY = 128;
	static final int statsMoneyRowY = 144;
	static final int statsBarWidth = 15;
	static final int statsBarY = 144;
	static final int statsScoreRowY = 162;

	// Name entry (21): background art and logo, panel with prompt, white name field and hint
	static final int nameArtX = 0;
	static final int nameArtY = 0;
	static final int nameLogoX = 56;
	static final int nameLogoY = 12;
	static final int namePanelX = 8;
	static final int namePanelY = 50;
	static final int namePanelW = 160;
	static final int namePanelH = 124;
	static final int nameInnerX = namePanelX + 4;
	static final int nameInnerY = namePanelY + 4;
	static final int nameInnerW = namePanelW - 8;
	static final int nameInnerH = namePanelH - 8;
	static final int namePromptX = 88;
	static final int namePromptY = 74;
	static final int nameFieldX = 24;
	static final int nameFieldY = 94;
	static final int nameFieldW = 128;
	static final int nameFieldH = 20;
	// The cursor after the name is placed without this offset, so it stays 0.
	static final int nameTextOffset = 0;
	static final int nameTextY = nameFieldY + 3;
	static final int nameHintX = 88;
	static final int nameHintY = 142;

	// World and track select (61): icon row with arrows, five level slots, lock or progress box
	static final int selPanelX = 16;
	static final int selPanelY = 22;
	static final int selPanelWidth = 145;
	static final int selPanelHeight = 150;
	static final int iconStartX = 22;
	static final int iconSpacing = 22;
	static final int iconY = 42;
	static final int arrowBaseY = iconY + 8;
	static final int panelInnerX = 20;
	static final int panelInnerY = 62;
	static final int panelInnerW = 137;
	static final int panelInnerH = 68;
	static final int slotX = 28;
	static final int slotY = 68;
	static final int slotSpacing = 44;
	static final int slotRowHeight = 32;
	static final int slotBoxW = 36;
	static final int slotBoxH = 28;
	static final int labelOffsetX = 24;
	static final int labelOffsetY = 0;
	static final int boxX = 20;
	static final int boxY = 134;
	static final int boxW = 137;
	static final int boxH = 34;
	static final int lockX = 88;
	static final int lockY = boxY + 2;
	static final int carIconX = 24;
	static final int carIconY = boxY + 4;
	static final int smallIconX = 24;
	static final int smallIconY = boxY + 4;
	static final int barX = 58;
	static final int barY = boxY + 10;
	static final int barW = 90;
	static final int barH = lineHeight;
	static final int textX = 88;
	static final int textY = 152;
	static final int lineOffset = -2;
	static final int trackIconX = 24;
	static final int trackIconY = 156;
	static final int textOffsetY = 2;
	static final int rowOffsetX = 4;
	static final int rowOffsetY = 116;

	// Unlock notices (39): title, subtitle, picture, name on a white bar, details, scroll arrows
	static final int messageBoxX = 4;
	static final int messageBoxY = 22;
	static final int messageBoxW = 168;
	static final int messageBoxH = 166;
	static final int titleY = 26;
	static final int subtitleY = 42;
	static final int listX = 88;
	static final int listY = 70;
	static final int carSpriteY = 72;
	static final int rewardIconY = 72;
	static final int nameBgX = 12;
	static final int nameBgY = 124;
	static final int nameBgW = 152;
	static final int nameBgH = 15;
	static final int nameY = nameBgY + 1;
	static final int wrapWidth = 150;
	static final int descTextX = 88;
	static final int noticeCarTextY = 142;
	static final int rewardTextY = 142;
	static final int itemTextX = 40;
	static final int itemRowHeight = 14;
	static final int partTextY = 142;
	static final int partIconX = 16;
	static final int partIconOffsetY = -2;
	static final int upgradeTextY = 142;
	static final int upgradeIconX = 16;
	static final int upgradeIconOffsetY = -4;
	static final int clipHeight = messageBoxY + messageBoxH - 2;
	static final int contentClipHeight = 172;
	static final int scrollUpY = 86;
	static final int scrollDownY = 104;

	// Car shop (27, 63): car between arrows with price or paint swatches, stats box, description box
	static final int shopPanelX = 4;
	static final int shopPanelY = 22;
	static final int shopPanelW = 168;
	static final int shopPanelH = 98;
	static final int shopInnerX = 8;
	static final int shopInnerY = 70;
	static final int shopInnerW = 160;
	static final int shopInnerH = 46;
	static final int carX = 24;
	static final int carOffsetX = 24;
	static final int shopCarY = 30;
	static final int shopArrowLeftX = 30;
	static final int shopArrowRightX = 118;
	static final int carShopArrowY = 46;
	static final int shopArrowOffset = -4;
	static final int buyLabelX = 148;
	static final int buyLabelY = 28;
	static final int shopPriceX = 148;
	static final int priceY = 44;
	static final int swatchX = 156;
	static final int swatchTop = 26;
	static final int swatchSize = 7;
	static final int swatchGap = 2;
	static final int statTop = shopInnerY + 3;
	static final int statLineHeight = 11;
	static final int statLabelX = 86;
	static final int statValueX = 90;
	static final int lockedTextX = 88;
	static final int lockedTextY = shopInnerY + (shopInnerH >> 1);
	static final int lockedTextWidth = 150;
	static final int shopDescX = 4;
	static final int shopDescY = 122;
	static final int shopDescW = 168;
	static final int shopDescH = 66;
	static final int badgeX = 8;
	static final int badgeY = shopDescY + 4;
	static final int descTextY = shopDescY + 20;
	static final int costX = 88;
	// The price asked in the buy dialog goes under the header, above the car
	static final int costY = shopPanelY + 2;

	// Status screen (22): rows with icons and blinking marks; car icon right of the bar
	static final int selectX = 14;
	static final int selectW = 140;
	static final int selectH = 17;
	static final int selectOffset = 8;
	static final int selectTop = 84;
	static final int rowHeight = 19;
	static final int statusTextX = 40;
	static final int iconColX = 16;
	static final int iconShift = 8;
	static final int markX = 148;
	static final int markY = -6;
	static final int statusIconX = 146;
	static final int statusIconY = xpBarY - 4;
	static final int iconOffset = -4;

	// Results (36, 38): panel, bonus banner, earned amount, sliding bonus picture, level panel
	static final int resultPanelX = 4;
	static final int resultPanelY = 22;
	static final int resultPanelW = 168;
	static final int resultPanelH = 166;
	static final int bannerX = 8;
	static final int bannerWidth = 160;
	static final int bannerHeight = 15;
	static final int bonusShift = 24;
	static final int bonusTarget = (int) (20 * scaleX);
	static final int bonusY = 60;
	static final int bonusClipHeight = 98;
	static final int earnedLabelX = 88;
	static final int earnedLabelY = 60;
	static final int digitY = 74;
	static final int digitGap = 2;
	static final int plusY = digitY + 4;
	static final int levelPanelX = 44;
	static final int levelPanelY = 100;
	static final int levelPanelW = 88;
	static final int levelPanelH = 36;
	static final int levelCaptionY = levelPanelY + 3;
	static final int levelDigitY = levelPanelY + 17;
	static final int xpTextX = 88;
	static final int xpTextY = 140;
	static final int levelX = 156;
	static final int levelY = xpBarY - 2;
}
