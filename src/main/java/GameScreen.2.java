import javax.microedition.lcdui.Image;

public final class GameScreen {

//==================================================================
static void updateState()
//==================================================================
{
  int aa;

  // Calculate world tick time
  if(GameState.firstFrame)
  {
    // A state's first frame has no measured interval, so a fixed 273 is used. On the
    // 4096-per-second scale that is about 67 ms.
    GameState.frameDelta = 273;
  }
  else
  {
    // frameDelta is the elapsed time in 4096ths of a second. For example, 50 ms gives (50 << 12) /
    // 1000 = 204. Timer limits below such as 4096, 6144, 8192 and 12288 are therefore 1, 1.5, 2
    // and 3 seconds.
    GameState.frameDelta = (GameState.frameMillis << 12 ) / 1000;
  }

  // While the race has not finished, race states 49, 50, 52, 53 and 59 go to pause state 45 when
  // key 18 reads 1. They also go there on the first frame spent in one of those states. This check
  // runs before the switch below.
  if((GameState.state == 49 || GameState.state == 59 || GameState.state == 50 || GameState.state == 53 || GameState.state == 52) && ! GameState.raceFinished &&
      (GameState.firstFrame || GameState.keys[18] == 1) )
  {
    if(Strings.isPlaying(0))
      Strings.stop(0);
    if(GameState.backEnabled)
    {
      try
      {
        if(! Strings.isPlaying(0) && GameState.soundOn) Strings.play(16, 0, 1);
      } catch(Exception e0){}

    }
    // State 44 returns to pausedState when the pause ends, so this must be the state that was
    // interrupted.
    GameState.pausedState = GameState.state;

    Calculator.setState(45);
    Calculator.resetInput();
  }
  switch (GameState.state)
  {
    case 0:
      if(GameState.subStep == 0)
      {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        // Sound is initialised only while channel 0's current id is below 16.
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
        // The boot continues only once channel 0 is silent.
        if(!Strings.isPlaying(0)) GameState.subStep++;
      }
      else
      {
        Calculator.setState(-1);
      }
      break;

    case 1:
      GameState.graphics.setColor(0);
      GameState.graphics.fillRect(0, 0, 176, 205);
      if(GameState.subStep == 1)
      {
        Calculator.initialize();
        Strings.openPack("/3");
        GameState.splashSprite = new FontMetrics();
        GameState.splashSprite = ClipHelper.loadSprite(0, false, 0, -1);
        Strings.closePack();
        GameState.loadTimer = 0;
        Calculator.setState(2);
      }
      // subStep counts every frame here, so loading runs on the second frame, after one frame of
      // black screen.
      GameState.subStep++;
      break;

    case 2: // Load resources one step per frame
      if(GameState.firstFrame || GameState.needsRedraw)
      {
        ClipHelper.setClip(0, 0, 176, 205);
        GameState.graphics.setColor(0);
        Calculator.fillArea(0, 0, 176, 205);
        GameState.splashSprite.paintFrame(GameState.graphics, 0, 88, 102, 0);
        GameState.needsRedraw = false;
      }
      switch(GameState.loadStep)
      {
        case 1:
          MenuSystem.init(GloftASP6.instance, GloftASP6.display, 176, 205);
          Calculator.initLoading();
          GameState.tickCount = 0;
          break;
        case 2:
          // Each pack opened here is closed in a later step. Its load call runs in between, on the
          // next frame.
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
          GameState.bufferGraphics = (GameState.bufferImage = Image.createImage(176, 205)).getGraphics();
          break;
        case 8:
          Strings.openPack("/4");
          break;
        case 11:
          Display.loadMenu();
          break;
        case 12:
          Strings.openPack("/6");
          Strings.loadSounds(16);
          Strings.closePack();
          Strings.preload(16, 0);
          break;
      }
      GameState.loadTimer += GameState.frameDelta;
      // loadStep runs from 1 to 14 with one step per frame. Steps 9, 10, 13 and 14 do nothing.
      // After that the title waits until loadTimer passes 12288, which is 3 seconds.
      if(GameState.loadStep <= 13)
      {
        GameState.loadStep++;
      }
      else if(GameState.loadTimer > 12288)
      {
        GameState.titleOffset = 0;
        GameState.titleText = Strings.getText(2 + GameState.titleOffset);
        GameState.transitionTo(12, 14);
      }
      break;

    case 4: case 7:
    {
        // Map each key index to a menu key code
        GameState.keyCodes = new byte[20];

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

        // State 7 keeps the current resources, while state 4 frees them before showing the loading
        // message.
        if (GameState.state != 7) ClipHelper.freeResources();
        int next;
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
        byte screen = 0;
        // Only keys that read 1 are mapped. When several keys read 1, the highest index wins. keys
        // must have at least as many entries as keyCodes, which is 20.
        for(aa = 0; aa != GameState.keyCodes.length; aa++) if(GameState.keys[aa] == 1) screen = GameState.keyCodes[aa];
        MenuSystem.paint(GameState.graphics);
        boolean done;

        if(done = MenuSystem.update(screen)){
          // keyCodes is released here and rebuilt only by states 4 and 7. States 6 and 8 must
          // therefore always be entered through those states.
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
      if (GameState.subStep == 0)
      {
        // Without menu data, the loader first takes a frame at subStep 1 to load it. With menu
        // data, it goes straight to subStep 2 without resetting loadCounter.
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
        GameState.loadCounter = 0;
        GameState.subStep++;
      }

      else if (GameState.subStep == 2)
      {
          if(!GameState.altLoading)
            Display.drawProgress(Layout.progressX, Layout.progressY, GameState.loadStep , 39);
          if(GameState.altLoading)
          {
            if(ClipHelper.updateAltLoading())
            {
              Calculator.resetInput();
              Calculator.resumeState();
            }
          }
          else
          if(ClipHelper.updateLoading())
          {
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
                  if(Strings.currentSound[0] <16)
                    Strings.initSound();
                  Calculator.setState(16);
                  if(!GameState.careerMode)
                  {
                    if(MenuSystem.isActive() && MenuSystem.isSimple())
                      Display.setBackground(26);
                    else if(MenuSystem.isActive())
                      Display.setBackground(0);
                    else Display.setBackground(25);

                    Display.openMenu(1);
                  }
                }
                else if(GameState.nextState != 14 && GameState.nextState != 18)
                {
                  // For destinations other than 14 and 18 with sound on, music start is left to
                  // the idle counter at the end of this method.
                  if(GameState.soundOn)
                  {
                    GameState.idleCounter = 0;
                    GameState.idleMusicPending = true;
                  }
                }
              }
            }

            // The back key stays disabled only when the destination is the sound prompt, state 14.
            if(GameState.nextState != 14) GameState.backEnabled = true;
            Calculator.resetInput();
            // Destinations 25 and 22 are handled above, and 22 sets state 16 itself, so the stored
            // state is not resumed for them.
            if(GameState.nextState != 25 && GameState.nextState != 22) Calculator.resumeState();
          }
      }
      break;
    case 13: // show loading screen
      Display.drawLoading();
      if(GameState.subStep == 1)
      {
        ClipHelper.freeResources();
        System.gc();
        Calculator.resumeState();
      }
      else{
        // Resources are freed only after the sound channel has gone quiet. Until then subStep
        // advances once per silent frame.
        if(!Strings.isPlaying(0)) GameState.subStep += 1;
      }
      break;

    /***********************************************/
    // Sound prompt - yes/no

    case 14:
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
        Calculator.drawLines(Calculator.wrap(Strings.getText(15), 1, 176), 1, 88, Layout.promptTitleY, 3);


        GameState.graphics.setColor(294843);
        GameState.graphics.fillRoundRect(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW + 1, Layout.promptBoxH+1, 6,6);
        GameState.graphics.setColor(8974079);
        GameState.graphics.drawRoundRect(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW, Layout.promptBoxH, 6,6);

        showMessage(-1, 1, 0);

        Display.endScreen();
        GameState.dirty[0] = true;
        Display.flush();
      }
      if(GameState.dirty[0])
      {
        if(!GameState.resumed){
          // Unless resuming, only the option box is restored from the flushed screen before the
          // options are drawn again.
          ClipHelper.setClip(Layout.promptBoxX, Layout.promptBoxY, Layout.promptBoxW+1, Layout.promptBoxH);
          Display.flush();
          ClipHelper.setClip(0,0,176,205);
        }

        for(aa = 0; aa < 2; aa++)
        {
          int yy = Layout.promptOptionY + (aa * Layout.promptOptionSpacing);
          if(aa == GameState.menuIndex[0])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.promptHighlightX, yy + Layout.promptHighlightOffsetY, Layout.promptHighlightW+1, Layout.promptHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }
          GameState.drawStringId(aa+16, 1, Layout.promptOptionX, yy, 3, false);
        }

        GameState.dirty[0] = false;
      }

      /***************************************************************/


      if(GameState.handleMenuInput(0,2,11,12,true ))
      {
        // Option 0 turns sound on and sound effects on. Both options leave music off.
        if(GameState.soundOn=GameState.menuIndex[0] == 0){
          GameState.soundEffects = true;
          GameState.musicOn = false;
          try{
            if(! Strings.isPlaying(0) && GameState.soundOn) Strings.play(16, 0, 1);
          }catch(Exception _e){}
        }
        else{
          GameState.soundEffects = false;
          GameState.musicOn = false;
        }

        GameState.backEnabled = true;
        GameState.transitionTo(12,15);
        GameState.altLoading = false;
      }

      break;

    case 15:

      if(GameState.needsRedraw)
        GameState.needsRedraw = false;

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

      if(GameState.keys[15] == 1 || GameState.keys[6] == 1)
      {
        if(GameState.soundOn && ! Strings.isPlaying(0))
          Strings.play(16, 0, 1);
        Calculator.setState(16);
      }
      break;


    /**************************************************************/

    case 16:
      if(GameState.firstFrame && GameState.resumed)
        GameState.menuIndex[0] = 0;

      GameState.raceMode = 0;
      if(GameState.pendingText != null) GameState.pendingText = null;
      drawScrollingList();
      break;

    case 17:
      if(Display.updateMenu(1))
      {
        Display.openMenu(GameState.menuIndex[1]);
      }
      break;

    case 18:
      // Coming from pause state 45 shows the options over the race below. Any other origin draws
      // the full-screen version.
      if(GameState.previousState != 45)
      {
        int menuX = Layout.pauseMenuX;
        int menuY = Layout.pauseMenuY;
        GameState.menuCount = (byte)GameState.pauseItems.length;
        int offset;
        int yy;
        // Without a saved game or player name the last entry is hidden
        if(GameState.getSavedCount() <= 0 && (GameState.playerName == null || GameState.playerName.trim().equals("")))
        {
          GameState.menuCount--;
          offset = Layout.pauseMenuShortOffset;
          yy = menuY + Layout.pauseMenuShortOffset;
        }
        else
        {
          offset = Layout.pauseMenuLongOffset;
          yy = menuY + Layout.pauseMenuLongOffset;
        }

        if(GameState.firstFrame || GameState.resumed)
        {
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

          // The first pass draws each label and stores its width plus a font spacing in
          // itemOffsets. The second pass draws the value after that offset, so the two loops must
          // stay in this order.
          for(int ll = 0; ll < GameState.menuCount; ll++)
          {
            if(GameState.menuIndex[1] == ll)
            {
              GameState.fonts[1].setPalette(0);
            }
            else
            {
              GameState.fonts[1].setPalette(1);
            }
            if(ll != 0)
            {
              Calculator.drawTextId(GameState.pauseItems[ll], 1, menuX + Layout.pauseMenuTextOffset, yy + ll * Layout.pauseMenuSpacing, 6);
              GameState.itemOffsets[ll] = FontMetrics.lastWidth + GameState.fonts[1].metrics[3];
            }
            else
            {
              GameState.itemOffsets[ll] = 0;
            }
          }
          for(int ll = 0; ll < GameState.menuCount; ll++)
          {
            if(GameState.menuIndex[1] == ll)
            {
              GameState.fonts[1].setPalette(0);
            }
            else
            {
              GameState.fonts[1].setPalette(1);
            }
            int tt = -1;
            String s = "";
            // Item 0 shows the sound setting and item 1 shows the unit setting. The other items
            // have no value text.
            if(ll == 0)
            {
              if(GameState.soundEffects)
              {
                s = Strings.getString(19) + " " + Strings.getString(18);
              }
              else if(GameState.musicOn)
              {
                s = Strings.getString(19) + " " + Strings.getString(20);
              }
              else
              {
                s = Strings.getString(19) + " " + Strings.getString(22);
              }
            }
            else if(ll == 1)
            {
              tt = GameState.metricUnits ? 23 : 24;
            }
            if(tt != -1)
            {
              GameState.drawText(Strings.getText(tt), 1, menuX + GameState.itemOffsets[ll] + Layout.pauseMenuTextOffset, yy + ll * Layout.pauseMenuSpacing, 6);
            }
            else if(ll == 0)
            {
              GameState.drawString(s, 1, menuX + GameState.itemOffsets[ll] + Layout.pauseMenuTextOffset, yy + ll * Layout.pauseMenuSpacing, 6);
            }
          }
          GameState.dirty[1] = false;
        }

        GameState.dirty[1] = Display.animateSelection(GameState.menuIndex[1]);

        if(GameState.handleMenuInput(1, GameState.menuCount, 11, 12, true))
        {
          Calculator.clearKeys();
          // Item 2 opens the confirmation state 34.
          if(GameState.menuIndex[1] == 2)
            Calculator.setState(34);
        }

        if(GameState.keys[19] == 1)
        {
          // The channel is stopped only if the current sound's priority is at least that of sound
          // 15. Sound 15 then plays only if the channel is free, so a sound of lower priority
          // keeps playing and no sound 15 is heard.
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
        if(!GameState.firstFrame)
          GameState.menuIndex[1] = 0;
        GameState.needsRedraw = false;
      }

      if(GameState.dirty[1]||GameState.firstFrame|| GameState.resumed)
      {
        ClipHelper.setClip(0, 0, 176, 205);

        // HEADING
        int panelY = ClipHelper.drawPanel(4,0,2,1);
        int yy = panelY + (ScreenMetrics.lineHeight+ScreenMetrics.headerGap);

        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(GameState.modeTitles[GameState.menuIndex[0]], 1, 88, yy, 3);
        yy += (ScreenMetrics.lineHeight <<1);

        int width = ScreenMetrics.menuWidth;
        int xx = (176 - ScreenMetrics.menuWidth) / 2;

        // The in-race list always shows every item in menuItems, unlike the full-screen version.
        GameState.menuCount = (byte)GameState.menuItems.length;

        for(int ll = 0; ll < GameState.menuCount; ll++)
        {
          if(ll == GameState.menuIndex[1])
          {
            // Highlight box
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(xx + 10 + 1, yy + Layout.menuHighlightOffsetY + ((ScreenMetrics.lineHeight * ll) << 1), width - 20, Layout.menuHighlightH);

            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          if(ll != 0)
          {
            Calculator.drawTextId(GameState.menuItems[ll], 1, Layout.menuTextX + ScreenMetrics.menuIndent, yy + ((ScreenMetrics.lineHeight * ll) << 1), 6);
            GameState.itemOffsets[ll] = FontMetrics.lastWidth + GameState.fonts[1].metrics[3];
          }
          else
          {
            GameState.itemOffsets[ll] = 0;
          }
        }
        for(int ll = 0; ll < GameState.menuCount; ll++)
        {
          if(GameState.menuIndex[1] == ll)
          {
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }
          int tt = -1;
          String s = "";

          if(ll == 0)
          {
            if(GameState.soundEffects)
            {
              s = Strings.getString(13) + " " + Strings.getString(12);
            }
            else if(GameState.musicOn)
            {
              s = Strings.getString(13) + " " + Strings.getString(16);
            }
            else
            {
              s = Strings.getString(13) + " " + Strings.getString(14);
            }
          }
          else if(ll == 1)
          {
            tt = GameState.metricUnits ? 34 : 35;
          }
          if(tt != -1)
          {
            GameState.drawText(Strings.getText(tt), 1, Layout.menuTextX + GameState.itemOffsets[ll] + ScreenMetrics.menuIndent, yy + ((ll * ScreenMetrics.lineHeight) << 1), 6);
          }
          else if(ll == 0)
          {
            GameState.drawString(s, 1, Layout.menuTextX + GameState.itemOffsets[ll] + ScreenMetrics.menuIndent, yy + ((ll * ScreenMetrics.lineHeight) << 1), 6);
          }
        }
        GameState.dirty[1] = false;
      }

      GameState.dirty[1] = Display.animateSelection(GameState.menuIndex[1]);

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

    case 19:
    {
      if(GameState.firstFrame || GameState.needsRedraw)
      {
        GameState.needsRedraw = false;
        ClipHelper.setClip(0,0, 176, 205);
        GameState.perkViewed = false;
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
        GameState.drawFrame(Layout.perkFrameX, Layout.perkFrameY, Layout.perkFrameW, Layout.perkFrameH, Layout.perkInnerX, Layout.perkInnerY, Layout.perkInnerW, Layout.perkInnerH, 0, 294843, 8974079);
        Display.endScreen();

        GameState.dirty[0] = true;
        Display.flush();
      }

      if(GameState.dirty[0])
      {
        int yy;
        if(!GameState.resumed){
          ClipHelper.setClip(Layout.perkInnerX, Layout.perkInnerY, Layout.perkInnerW, Layout.perkInnerH);
          Display.flush();
          ClipHelper.setClip(0, 0, 176, 205);
        }

        yy = Layout.perkTextY;
        GameState.fonts[0].style = 3;

        // Some entries have a heading above the text
        switch(GameState.perkTexts[GameState.menuIndex[0]])
        {
          case 333:
            GameState.drawText(Strings.getText(272), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 334:
            GameState.drawText(Strings.getText(273), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 335:
            GameState.drawText(Strings.getText(276), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 336:
            GameState.drawText(Strings.getText(274), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 337:
            GameState.drawText(Strings.getText(275), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 338:
            GameState.drawText(Strings.getText(277), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;

          case 339:
            GameState.drawText(Strings.getText(278), 0, 88, Layout.perkTitleY, 17);
            yy = Layout.perkTextLowY;
            break;
        }

        GameState.fonts[0].style = 1;
        Calculator.drawLines(Calculator.wrap(Strings.getText(GameState.perkTexts[GameState.menuIndex[0]]), 0, Layout.perkTextWidth), 0, 88, yy, 3);

        GameState.dirty[0] = false;
      }

      // Page number box
      GameState.graphics.setColor(294843);
      Calculator.fillArea(Layout.pageBoxX, Layout.pageBoxY, Layout.pageBoxW, Layout.pageBoxH);

      GameState.fonts[0].style = 1;
      String s =  "" +(GameState.menuIndex[0] + 1)+"/" + GameState.perkTexts.length;
      GameState.drawString(s, 0, 88, Layout.pageNumberY, 3);

      // The arrows are hidden at the first and last page.
      if (GameState.menuIndex[0] != 0) drawArrow(false, Layout.arrowLeftX, Layout.arrowY, true);
      if (GameState.menuIndex[0] != GameState.perkTexts.length - 1) drawArrow(true, Layout.arrowRightX, Layout.arrowY, true);

      GameState.handleMenuInput(0, GameState.perkTexts.length, 13, 14, false);

      if(GameState.keys[19] == 1)
      {
        GameState.perkViewed = true;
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
         if(!GameState.firstFrame)
         {
          //init scrolling
          GameState.scrollPos = 0;
          GameState.scrollSpeed = 2;
          GameState.lineCount = 0;

          int mm = GameState.briefingText.length();
          // briefingText must have fewer than 500 line breaks, because one more slot holds the end
          // position.
          GameState.lineEnds = new int[500];

          for(aa = 0; aa < mm; aa++){
            if(GameState.briefingText.charAt(aa) == '\n')  GameState.lineEnds[GameState.lineCount++] = aa;
          }
          GameState.lineEnds[GameState.lineCount++] = mm;
         }
        }
      ClipHelper.setClip(Layout.scrollClipX, Layout.scrollClipY, Layout.scrollClipW, Layout.scrollClipH);
      GameState.graphics.setColor(294843);
      Calculator.fillArea(Layout.scrollFillX, Layout.scrollClipY, Layout.scrollFillW, Layout.scrollClipH);
      // A negative scrollPos anchors the text by its bottom edge (BOTTOM | HCENTER = 33).
      // Otherwise it is anchored by its top (TOP | HCENTER = 17).
      if(GameState.scrollPos<0)
        GameState.fonts[0].drawScrollingText(GameState.graphics, GameState.briefingText, 88, Layout.scrollBottomY-GameState.scrollPos, 33, Layout.scrollTextWidth, Layout.scrollClipH);
      else
        GameState.fonts[0].drawScrollingText(GameState.graphics, GameState.briefingText, 88, Layout.scrollTopY-GameState.scrollPos, 17, Layout.scrollTextWidth, Layout.scrollClipH);
      GameState.scrollPos+=GameState.scrollSpeed;
      // Past 4000 the scroll restarts at 0. Past -4000 it resets to -1, so it stays in the
      // bottom-anchored mode.
      if(GameState.scrollPos >4000)
        GameState.scrollPos = 0;
      else
      if(GameState.scrollPos < -4000)
        GameState.scrollPos= -1;

      // Bobbing offset for the arrows
      int an = ((GameState.frameCount % 6) - 3);
      // For non-negative frameCount this gives the repeating offsets 3, 2, 1, 0, 1, 2.
      if(an < 0)
        an = -an;

      ClipHelper.setClip(0,0,176,205);
      GameState.graphics.setColor(294843);
      GameState.graphics.fillRect(Layout.scrollArrowX-Layout.scrollArrowOffsetX, Layout.scrollArrowUpY-Layout.scrollArrowUpOffset, Layout.scrollArrowBgW, Layout.scrollArrowBgH);
      GameState.graphics.fillRect(Layout.scrollArrowX-Layout.scrollArrowOffsetX, Layout.scrollArrowDownY-Layout.scrollArrowDownOffset, Layout.scrollArrowBgW, Layout.scrollArrowBgH);

      GameState.sprites[44].paintFrame(GameState.graphics, 10, Layout.scrollArrowX , Layout.scrollArrowUpY-an, 2);
      GameState.sprites[44].paintFrame(GameState.graphics, 10,Layout.scrollArrowX , Layout.scrollArrowDownY+an, 0);


      // Keys 11 and 3 scroll back at 10 per frame and keys 12 and 9 scroll forward at 10. With
      // neither held, the text drifts forward at 2.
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
      // In touch mode the screen leaves on key 15, 18 or 6 and clears touch mode. It goes to 56 if
      // the menu system is active, otherwise to 16.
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


    case 21:
      drawMainMenu();
      break;

    case 22:
      drawStatusScreen();
      break;

    case 23:
      drawStats();
      break;

    case 25:
      GameState.updateRetry();
      break;

    case 26:
      // Music 0 starts when arriving from state 39 with sound on.
      if (GameState.soundOn && GameState.previousState == 39) {
        Strings.play(0, 0, 1);
        GameState.musicStarted = true;
      }

      GameState.updateContinue();
      break;

    case 27:
      drawItemDetails();
      break;
    case 29:
      updateSelection();
      break;

    case 30:
      drawUpgradeMenu();
      break;
    case 31:
      drawTrackMenu();
      break;

    case 33:
      drawCarMenu();
      break;

    case 34:
      if (Display.updateMenu(2))
      {
        // Choice 0 saves progress and settings and shows the message state 35. Any other choice
        // returns to the options, state 18.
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

    case 35:
      if(GameState.firstFrame || GameState.resumed){
        Display.beginScreen();
        ClipHelper.setClip(0,0, 176, 205);
        Display.drawBackground(false,false);
        Display.drawTitle();

        GameState.drawTitleBar(Layout.titleBarX, Layout.titleBarY);

        showMessage(-1, 1, 0);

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
        if(GameState.soundOn) GameState.playSound(16,0,1);
      }
      break;

    case 36:
      drawAchievementScreen();
      break;


    case 37:
      if(GameState.resumed)
      {
        GameState.successMusicStarted = false;
        GameState.musicStarted = false;
      }
      if(!GameState.musicStarted && !GameState.successMusicStarted)
      {
        // Sound 22 plays once. A sound of lower priority than 22 that is still playing blocks it
        // until it ends.
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[22] && Strings.currentSound[0] != 22) Strings.stop(0);
        if(! Strings.isPlaying(0) && GameState.soundOn)
        {
          Strings.play(22, 0, 1);
          GameState.successMusicStarted = true;
        }
      }
      else
      {
        // Music 0 follows only after sound 22 has ended and the channel state is neither 0 nor 2.
        if(GameState.successMusicStarted && ! GameState.musicStarted && Strings.currentSound[0] == 22 && ! Strings.isPlaying(0) && Strings.soundState[0] != 2 && Strings.soundState[0] != 0 && GameState.soundOn)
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
      updateLevelSelect();
      break;

    case 40: // Start of a career level
      GameState.careerMode = true;
      GameState.menuCount = 0;

      GameState.world = GameState.getSelectedWorld();
      GameState.raceSetup[1] = (byte)GameState.world;
      GameState.level = GameState.getSelectedLevel();
      // careerLevels rows hold level parameters in columns 2 to 6 and objectives in columns 7 to
      // 11. level must therefore stay below 5, or column 2 + level would read an objective.
      GameState.raceSetup[7] = (byte)GameState.careerLevels[GameState.world][7 + GameState.level];
      GameState.raceSetup[2] = (byte)GameState.level;
      // A splash value of 1 is turned into 2 so it is only handled once.
      if(GameState.levelSplash[GameState.world][GameState.level] == 1)
      {
        GameState.levelSplash[GameState.world][GameState.level] = 2;
      }
      if(GameState.playerName == null || GameState.playerName.trim().equals("")) GameState.playerName = GameState.defaultName;
      // Objective 5 opens menu 1, and every other objective opens menu 0.
      if(GameState.careerLevels[GameState.world][7 + GameState.level] == 5)
      {
        Display.openMenu(1);
      }
      else
      {
        Display.openMenu(0);
      }
      break;

    case 41:
      try{
        int loadS, loadL;

        // Set up game state variables.
        if(GameState.careerMode)
        {
          loadL = GameState.careerLevels[GameState.world][2 + GameState.level];
          loadS = GameState.careerLevels[GameState.world][7 + GameState.level];
        }
        else
        {
          loadL = (int)GameState.raceSetup[6];
          loadS = (int)GameState.raceSetup[7];
        }
        // Test drive always uses level 4 and stage 5, whatever the career or setup values are.
        if (GameState.testDrive)
        {
          loadL = 4;
          loadS = 5;
        }

        // In race mode 1 outside career, the level and stage come from raceSetup[1] and [2]
        // instead of [6] and [7].
        if(GameState.raceMode == 1)
        {
          loadL = GameState.careerMode?GameState.careerLevels[GameState.world][2 + GameState.level] :(int)GameState.raceSetup[1];
          loadS = GameState.careerMode?GameState.careerLevels[GameState.world][7 + GameState.level] : (int)GameState.raceSetup[2];
        }

        // The sound channel is stopped before race setup when sound 0 is current. It is also
        // stopped when the channel is idle and sound is on.
        if(Strings.currentSound[0] == 0 || (!Strings.isPlaying(0) && GameState.soundOn)) Strings.stop(0);

        if(GameState.raceMode == 0)
        {
          GameState.raceSetup[5] = (byte)GameState.teamData[loadL][11];
          GameState.raceSetup[8] = (byte)GameState.teamData[loadL][13];
        }
        else if(GameState.raceMode == 1 || GameState.testDrive)
        {
          GameState.raceSetup[5] = (byte)GameState.trialData[loadL][14];
          GameState.raceSetup[8] = (byte)GameState.trialData[loadL][16];
        }

        // Load in this level
        if (GameState.raceMode == 1)
        {
          GameState.targets[0] = GameState.raceTable[GameState.trialData[loadL][13]][loadS][6];
          GameState.targets[1] = GameState.raceTable[GameState.trialData[loadL][13]][loadS][7];
          GameState.targets[2] = GameState.raceTable[GameState.trialData[loadL][13]][loadS][8];

          GameState.goodTime = GameState.raceTable[GameState.trialData[loadL][13]][loadS][9];
          GameState.raceType = GameState.raceTable[GameState.trialData[loadL][13]][loadS][0];
        }
        else
        {
          GameState.targets[0] = GameState.raceTable[loadL][loadS][6];
          GameState.targets[1] = GameState.raceTable[loadL][loadS][7];
          GameState.targets[2] = GameState.raceTable[loadL][loadS][8];
          GameState.goodTime = GameState.raceTable[loadL][loadS][9];

          GameState.raceType = GameState.raceTable[loadL][loadS][0];
        }
        aa = 0;

        // The hint pages are text ids 23 to 30, which is 8 entries. State 48 pages through exactly
        // these.
        GameState.hintIds = new byte[8];
        for(byte kk = 23; kk <= 30; kk++)
        {
          GameState.hintIds[aa] = kk;
          aa++;
        }

        GameState.controlMode = GameState.raceTable[loadL][loadS][5];

        Display.loadRace();

        if (GameState.raceMode == 0)
          GameState.initRace();
        Display.drawLoading();
        GameState.loadCounter = 0;
      } catch (Exception e0){}
      // State 13 shows the loading screen and frees resources, then resumes into 42.
      GameState.transitionTo(13, 42);
      break;

    // Loading screen
    case 42:
    {
      if(GameState.firstFrame)
      {
        Display.drawLoading();
      }

      if(GameState.subStep==0)
      {
        // loadCounter was set to 0 in state 41, so this step normally passes on its first frame.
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
      // This waits for the sound channel to fall silent before unloading, except in test drive,
      // which unloads immediately.
      if(GameState.subStep==1 || GameState.testDrive)
      {
          ClipHelper.unloadRace();
          GameState.hintIds = null;

          if(GameState.raceMode==0)
          {
            // An unfinished race, reached for example by quitting, always returns to the menus. A
            // finished test drive returns to the status screen or the test drive menu, depending
            // on where it was started.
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


    case 44:
    {
      if(GameState.firstFrame)
      {
        Calculator.setState(45);
        Calculator.resetInput();
      }
      else
      {
        // A finishTimer between 0 and 8192 means the pause came within 2 seconds of the finish. In
        // that case the finish sound is preloaded and replayed instead of the race music.
        if(GameState.finishTimer > 0L && GameState.finishTimer < 8192L)
        {
          Strings.preload(GameState.raceWon ? 28 : 2, 0);
        }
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
            proceed = Strings.play(GameState.raceSetup[5], 0, 0);
            GameState.musicPlaying = true;
          }
        }

        // Return to the state that was paused
        if(proceed)
        {
          // The paused state is resumed only once play reports success. If it fails, this state
          // runs again next frame and retries. With sound off, proceed stays true and the resume
          // happens at once.
          Calculator.setState(GameState.pausedState);
          Calculator.resetInput();
        }
      }
    }
      break;

    case 45:
      GameState.musicStarted = false;
      // Entering the pause stops any sound except 14, 15 and 16.
      if(Strings.isPlaying(0) && Strings.currentSound[0] != 16 && Strings.currentSound[0] != 14 && Strings.currentSound[0] != 15 ) Strings.stop(0);

      drawInGameMenu();
      break;

    case 46:
    {
      int title = GameState.modeTitles[GameState.menuIndex[0]];

      if(GameState.needsRedraw || GameState.firstFrame)
      {
        GameState.graphics.setColor(145510);
        ClipHelper.setClip(0, 0, 176, 205);
        Calculator.fillArea(0, 0, 176, 205);

        // The dialog opens with option 1 selected.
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

        showMessage(-1, 1, 0);

        // write headers.
        GameState.fonts[0].setPalette(1);
        Calculator.drawTextId(title, 0, Layout.dialogTextX, Layout.dialogHeaderY, 3);
        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(20, 1, Layout.dialogTextX, Layout.dialogQuestionY, 3);

        // Render menu boxes
        for(int ll = 0; ll < 2; ll++)
        {
          // If selected, highlight
          if(ll == GameState.menuIndex[1])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.dialogX + 1, Layout.dialogOptionY + ll * Layout.dialogOptionSpacing + Layout.dialogHighlightOffsetY, Layout.dialogW , Layout.menuHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          Calculator.drawTextId((ll == 0) ? 21 : 22, 1, 88, Layout.dialogOptionY + ll * Layout.dialogOptionSpacing, 3);
        }
        GameState.dirty[1] = false;
      }

      if(GameState.resumed)
      {
        GameState.resumeSound = true;
        // Once soundReady is set it stays set until sound 24 actually plays, so a later frame with
        // sound on can still play it.
        if(! Strings.isPlaying(0) && Strings.soundState[0] != 2 && Strings.soundState[0] != 0)
          GameState.soundReady = true;
        if(GameState.soundOn && GameState.soundReady)
        {
          GameState.playSound(24, 0, 1);
          GameState.resumeSound = false;
          GameState.soundReady = false;
        }
      }

      // For menuIndex[0] == 1 the back key works only while option 0 is selected.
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
          case 0:
          {
            GameState.raceWon = false;
            GameState.raceFinished = false;
            GameState.playerCar.collisions = 0;

            // Confirming option 0 ends the race for entry 4, goes to state 0 for entry 5, and
            // restarts the race for entry 1.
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
          case 1:
          {
            Calculator.setState(45);
            if(GameState.soundOn)
              GameState.playSound(15, 0, 1);

            break;
          }
        }
      }
      break;
    }

    case 47: // Retry prompt after a lost race
    {
      // On resume, sound 2 is restarted if sound is on.
      if(GameState.resumed && GameState.soundOn)
      {
        if(Strings.isPlaying(0))
          Strings.stop(0);
        GameState.playSound(2, 0, 1);
      }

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
        Calculator.fillArea(0, Layout.dialogBandY - (int)(Layout.scale*38.0F), 176, Layout.dialogBandH + (int)(Layout.scale*38.0F));

        GameState.graphics.setColor(294843);
        GameState.graphics.fillRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW  + 1, Layout.dialogH + 1, 6,6);
        GameState.graphics.setColor(8974079);
        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW, Layout.dialogH, 6,6);

        GameState.graphics.setColor(GameState.skyColor);
        Calculator.fillArea(0, Camera.horizonY, 176, 205 - Camera.horizonY);

        showMessage(-1, 1, 0);

        // write headers.
        GameState.fonts[1].setPalette(0);
        Calculator.drawTextId(72, 1,88, ScreenMetrics.dialogMessageY, 3);
        GameState.fonts[0].setPalette(1);
        // The objective text sits 7/4 of a line below the message. A 12-pixel font gives (12 * 7)
        // >> 2 = 21.
        int margin = (GameState.fonts[1].getFrameHeight(0) * 7) >> 2;

        // Objective of the level
        switch(GameState.raceSetup[7])
        {
          case 0:
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.finishRank + 1)), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
            break;
          case 1:
            // The text after the plain objective id is used when pickups is 1 or less.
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
            GameState.drawWrapped(GameState.wrapText(Strings.format(Strings.getString(GameState.objectiveTexts[GameState.raceSetup[7]][6]), String.valueOf(GameState.rivalsBeaten)), 0, 176), 0, 88, ScreenMetrics.dialogMessageY + margin, 3);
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
        Calculator.drawLines(Calculator.wrap(Strings.getText(33), 1, 176), 1, Layout.dialogTextX, Layout.dialogQuestionY, 3);

        for(int ll = 0; ll < 2; ll++)
        {
          // If selected, highlight
          if(ll == GameState.menuIndex[1])
          {
            GameState.graphics.setColor(0xFFFFFF);
            GameState.graphics.fillRect(Layout.dialogX + 1, Layout.dialogOptionY + ll * Layout.dialogOptionSpacing + Layout.dialogHighlightOffsetY, Layout.dialogW - 1, Layout.menuHighlightH);
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          // Yes/No
          Calculator.drawTextId((ll == 0) ? 21 : 22, 1, 88, Layout.dialogOptionY + ll * Layout.dialogOptionSpacing, 3);
        }
        GameState.dirty[1] = false;
      }

      // The back key is disabled while option 1 is selected.
      GameState.backEnabled = (GameState.menuIndex[1] == 0); // Disable back key when on yes option
      if(GameState.handleMenuInput(1, 2, 11, 12, true))
      {
        GameState.backEnabled = true;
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
        byte[] lines = Calculator.wrap(Strings.getText(GameState.hintIds[GameState.menuIndex[1]]), 0, Layout.hintTextWidth);
        GameState.needsRedraw = false;
        ClipHelper.setClip(0, 0, 176, 205);
        GameState.graphics.setColor(0);
        if(GameState.hudHidden)
        {
          Calculator.fillArea(0, 205 - ScreenMetrics.hudHeight, 176, ScreenMetrics.hudHeight);
        }
        else
        {
          Calculator.fillArea(0, Camera.horizonY, 176, 205 - Camera.horizonY);
        }
        GameState.drawFrame(Layout.hintFrameX, Layout.hintFrameY, Layout.hintFrameW, Layout.hintFrameH + Layout.hintFrameExtra, Layout.hintFrameX + 10, Layout.hintFrameY + 10, Layout.hintFrameW - 20, Layout.hintFrameH - 20, 0, 294843,
            8974079);
        GameState.graphics.setColor(GameState.hintColor);
        showMessage(2, -1, 0);
        GameState.fonts[1].setPalette(1);
        Calculator.drawTextId(GameState.modeTitles[GameState.menuIndex[0]], 1, 88, Layout.hintTitleY, 3);
        GameState.fonts[0].setPalette(1);
        Calculator.drawLines(lines, 0, 88, 102, 3);
        GameState.dirty[1] = false;
      }

      int bob = GameState.frameCount % 6 - 3;
      int arrowH = GameState.sprites[44].getFrameHeight(7);
      int arrowW = GameState.sprites[44].getFrameWidth(7);
      int offset = bob > 0 ? bob : -bob;
      GameState.graphics.setColor(294843);
      if(GameState.menuIndex[1] > 0)
      {
        // A background box twice the arrow size is cleared behind each arrow, so the bobbing
        // offset leaves no trail.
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

      // Paging reacts to negative key values, and each direction stops at the first or last hint.
      if((GameState.keys[13] < 0 || GameState.keys[5] < 0) && GameState.menuIndex[1] > 0)
      {
        if(GameState.soundOn)
          GameState.playSound(14, 0, 1);
        GameState.menuIndex[1]--;
        GameState.dirty[1] = true;
      }
      if((GameState.keys[14] < 0 || GameState.keys[7] < 0) && GameState.menuIndex[1] < GameState.hintIds.length - 1)
      {
        if(GameState.soundOn)
          GameState.playSound(14, 0, 1);
        GameState.menuIndex[1]++;
        GameState.dirty[1] = true;
      }
      if(GameState.keys[19] == 1)
      {
        if(Strings.isPlaying(0) && GameState.soundPriority[Strings.currentSound[0]] >= GameState.soundPriority[15])
          Strings.stop(0);
        if(!Strings.isPlaying(0) && GameState.soundOn)
          Strings.play(15, 0, 1);
        Calculator.goBack();
      }
      break;
    }

    /*********** Game ***************** */

    case 49:
    {
      int xx, yy;
      // Restart the race music after the device was resumed
      if(GameState.resumed && GameState.previousState == 52)
      {
        GameState.resumeSound = true;

        // After a resume from state 52, the race music or engine sound is preloaded and restarted.
        // The engine sound is restarted only when the previous state was not 53.
        if(GameState.soundEffects){
          if(Strings.currentSound[0] != 13 && ! Strings.isPlaying(0) && Strings.soundState[0] != 2 && Strings.soundState[0] != 0)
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
        GameState.raceFinished = (GameState.raceTime <= 0)|| (GameState.raceType == 2 && GameState.raceStats[8] >= GameState.targets[2]) || (GameState.raceType == 6 && GameState.raceStats[2] >= GameState.targets[2]) ;
      }
      else if(GameState.raceType == 1)
      {
        GameState.raceFinished = (GameState.raceTime <= 0) ||  (GameState.pickups >= GameState.targets[0]);
      }
      else
      {
        GameState.raceFinished = (GameState.playerCar.lap > GameState.goodTime) || (GameState.raceType == 4 && GameState.rivalsBeaten == 3);
      }

      // The race clock counts up for types 3, 4 and 5 and down for types 1, 2 and 6. It is frozen
      // while the gear is -1 and after the finish.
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
          // This divides the shared frame delta for the rest of this frame, so moving this block
          // below the timers would leave them running at full speed during slow motion.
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

          // With double score active, the whole threshold value is added again on top. In the
          // example above that is another 250.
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
        // The boost timer is frozen while slow motion is active.
        if(GameState.boostTimer>0)
          GameState.boostTimer-=GameState.frameDelta;
      }

      if(GameState.shake > 0)
      {
        // The shake shrinks by shakeDecay per second. For example, shakeDecay 4096 at a 204 delta
        // removes 204. It is clamped at 0.
        GameState.shake -= (Camera.shakeDecay * GameState.frameDelta) >> 12;
        if(GameState.shake < 0)
          GameState.shake = 0;
      }

      int loadS, loadL;
      if(GameState.careerMode)
      {
        loadL = GameState.world;
        loadS = GameState.level;
      }
      else
      {
        loadL = (int)GameState.raceSetup[1];
        loadS = (int)GameState.raceSetup[2];
      }

      // check challenge goals
      if(GameState.raceMode == 0)
      {

        // Challenge stats are read from raceStats by the index in challenges[...][0]. Stat 8 is
        // compared in thousandths. Stat 5 is scaled by 1609/1000 when metricUnits is off, so 100
        // becomes 160.
        xx = GameState.raceStats[GameState.challenges[loadL][loadS][0]];
        if(GameState.challenges[loadL][loadS][0] == 8)
          xx = xx/1000;

        if(GameState.challenges[loadL][loadS][0] == 5 && !GameState.metricUnits)
        {
          xx = (xx*1609)/1000;
        }

        // For stat 6 a lower value wins, and it is judged only once the race has finished. For the
        // other stats, reaching the target at any moment completes the challenge.
        if (GameState.challenges[loadL][loadS][0] != 6)
        {
          // challengeDone starts as -1 and is set to 1 once. The bonus popup is shown only when
          // challengeRecords for this level is still -1, so a challenge already recorded does not
          // announce itself again.
          if (xx >= GameState.challenges[loadL][loadS][2] && GameState.challengeDone[0] == -1)
          {
            GameState.challengeDone[0] = 1;
            if (GameState.challengeRecords[loadL][loadS][0] == -1)
            {
              Calculator.showBonus(1111, false);
            }
          }
        }
        else
        {
          if (xx <= GameState.challenges[loadL][loadS][2] && GameState.raceFinished && GameState.challengeDone[0] == -1)
          {
            GameState.challengeDone[0] = 1;
            if (GameState.challengeRecords[loadL][loadS][0] == -1)
            {
              Calculator.showBonus(1111, false);
            }
          }
        }

        yy = GameState.raceStats[GameState.challenges[loadL][loadS][1]];
        if(GameState.challenges[loadL][loadS][1] == 8)
          yy = yy/1000;

        if(GameState.challenges[loadL][loadS][1] == 5 && !GameState.metricUnits)
        {
          yy = (yy*1609)/1000;
        }

        if(GameState.challenges[loadL][loadS][1] != 6)
        {
          if(yy >= GameState.challenges[loadL][loadS][3] && GameState.challengeDone[1] == -1)
          {
            GameState.challengeDone[1] = 1;

            if(GameState.challengeRecords[loadL][loadS][1] == -1)
              Calculator.showBonus(2222, false);
          }
        }
        else
        {
          if(yy <= GameState.challenges[loadL][loadS][3] && GameState.raceFinished && GameState.challengeDone[1] == -1)
          {
            GameState.challengeDone[1] = 1;

            if(GameState.challengeRecords[loadL][loadS][1] == -1)
              Calculator.showBonus(2222, false);
          }
        }
      }

      //update background
      ClipHelper.updateBackground(GameState.frameDelta);

      ClipHelper.updateTraffic(GameState.frameDelta);

      initRandomOffsets();


      // update car display speed
      if(GameState.raceFinished)
      {
        // After the finish all three speeds are pinned to the current speed.
        GameState.displaySpeed = GameState.speed;
        GameState.boostSpeed = GameState.speed;
        GameState.trailSpeed = GameState.speed;
      }
      else if (!GameState.slowMotionActive && NumberFormatter.boostTime <= 0)
      {
        // Sound 30 plays once each time speed reaches 4096. The flag is re-armed only after speed
        // drops below 4096.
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
        // In gear 0 the speed is taken from trailSpeed.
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
          int t;
          if((t = (GameState.displaySpeed - GameState.boostSpeed)) > 0)
          {
            // During slow motion, boostSpeed closes its gap to displaySpeed in proportion to the
            // slow motion left. For example, a gap of 1000, a delta of 204 and slowMotion of 1000
            // give +204. It is clamped just below so it never overshoots.
            GameState.boostSpeed += (GameState.frameDelta * t) / GameState.slowMotion;
          }
          if(GameState.boostSpeed > GameState.displaySpeed) GameState.boostSpeed = GameState.displaySpeed;
        }
        else{
          GameState.boostSpeed = GameState.displaySpeed;
        }

        if(NumberFormatter.boostTime > 0)
        {
          int t;
          if((t = (GameState.trailSpeed - GameState.displaySpeed)) > 0)
          {
            // The trail speed falls toward the display speed at a rate that empties the gap over
            // the remaining boost time. For example, a gap of 800 and boostTime 2048 give v =
            // 1600, which removes (1600 * 204) >> 12 = 79 at a 204 delta.
            int v = ((t << 12) / NumberFormatter.boostTime);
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

        // Each frame moves the camera part of the way from its current value to the gear's target,
        // weighted by cameraBlend / 6144. Because the already-moved value feeds the next frame,
        // the result is an ease-in, and it lands exactly on the target when cameraBlend reaches 0.
        // The gear must be a valid index into the gearCamera arrays.
        GameState.cameraBack = GameState.gearCameraBack[GameState.playerCar.gear] + ((GameState.cameraBack - GameState.gearCameraBack[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
        GameState.cameraFront = GameState.gearCameraFront[GameState.playerCar.gear] + ((GameState.cameraFront - GameState.gearCameraFront[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
        GameState.cameraHeight = GameState.gearCameraHeight[GameState.playerCar.gear]+ ((GameState.cameraHeight - GameState.gearCameraHeight[GameState.playerCar.gear]) * GameState.cameraBlend)/6144;
      }


      // Level complete condition
      if(GameState.raceFinished)
      {
        // Each race type has its own win rule. Type 5 needs first place and type 1 needs pickups
        // reaching targets[2]. Types 0, 2, 3 and 6 need a rank of 2 or better. Type 4 needs fewer
        // than 3 rivals beaten, and that count then becomes the rank.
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
          GameState.raceWon = GameState.rivalsBeaten < 3;
          if(GameState.raceWon) GameState.finishRank = GameState.rivalsBeaten;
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
          // Challenge results are stored only on a win outside race mode 1, and only into slots
          // that are still -1.
          if (GameState.challengeRecords[loadL][loadS][0] == -1) GameState.challengeRecords[loadL][loadS][0] = GameState.challengeDone[0];
          if (GameState.challengeRecords[loadL][loadS][1] == -1) GameState.challengeRecords[loadL][loadS][1] = GameState.challengeDone[1];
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
          // The finish screen waits until finishTimer passes 8192, which is 2 seconds. The timer
          // only advances below while the player's car is stopped.
          if((!Strings.isPlaying(0) && GameState.finishTimer > 8192L) || GameState.finishTimer > 8192L)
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
          GameState.finishTimer += (long)GameState.frameDelta;
        }
      }


      GameState.needsRedraw =  false;

      if((GameState.frameCount&7) == 0 )
      {
      }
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
        // Key 15 is cleared so a key still held from the crash does not act on the restarted race.
        GameState.keys[15] = 0;

        if(GameState.raceType != 4)
          GameState.streak=0;
        else
          GameState.rivalsBeaten ++;

        NumberFormatter.resetCars();
        NumberFormatter.resetEffects();

        GameState.effectOverlay.active = false;

        GameState.hudHidden = false;
        // 819 is about 0.2 s of black fade in state 53 before the car is put back on the track.
        GameState.fadeTimer = 819;
        int _score = 0;
        GameState.transitionTo(53, 49);
        // The crash penalty is a quarter of the score, or half when raceSetup[4] is not 0. For
        // example, 1000 points lose 250 or 500. The same amount is taken from stats[14].
        if(GameState.raceSetup[4] == 0)
          _score = GameState.score / 4;
        else
          _score = GameState.score /2;

        Calculator.showBonus(-_score, GameState.doubleScore.active);
        GameState.score -= _score;
        GameState.stats[14] -= _score;
        GameState.stats[15]++;
      }

      break;
    //===================================================================
    case 52: // Race start countdown
    //===================================================================
    {
      GameState.finishSoundPending = true;

      GameState.musicStarted = false;
      // The countdown sound is preloaded only when resuming from loading state 42.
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

      int sp = -1;
      // messageTimer is held at 0 throughout the countdown, and step 8 sets it to 3000.
      GameState.messageTimer = 0;

      // Race type 5 allows a top speed of 350, and other types 200.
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
        // In race types 1, 2, 3 and 6, the car's speed is forced to 0 from countdown step 5 to
        // step 7, so revving during the countdown cannot move it.
        if(GameState.countdownStep > 4 && GameState.countdownStep<=7 )
        {
          GameState.playerCar.speed=0;
        }
      }

      int rr;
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
          // s) with a squared falloff. For example, at countdownTimer 3072, rr is 2048, which
          // inverts to 2048 and squares to 1024, giving +200.
          rr=(GameState.countdownTimer<<12)/6144;
          if(rr>4096) rr=4096;
          rr=4096-rr;
          rr=(rr*rr)>>12;
          GameState.cameraBack+=(rr*800)>>12;
          if(GameState.cameraBack<Camera.baseOffset) GameState.cameraBack=Camera.baseOffset;
          if (GameState.playerCar.gear  != -1)
          {
            GameState.playerCar.gear  = 0;
          }
          if(GameState.countdownTimer> 6144)
          {
            // With raceSetup[4] == 1, speed and boostSpeed start at 4096 for the punch start in
            // step 5.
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
          // A car in gear -1 waits until it reaches two segments before startSegment and is then
          // stopped. A car in any other gear waits 2457, about 0.6 s.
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
          sp = 12;
          // With raceSetup[4] == 1, the countdown waits here while punchTimer is below 4096.
          // Holding countdownTimer at 0 stops step 5 from advancing. punchTimer grows by half the
          // delta, so the wait takes about 8192 of delta, or 2 seconds.
          if(GameState.raceSetup[4] == 1 && GameState.punchTimer<4096 )
          {
            sp = -1;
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
          sp = 13;
          if(GameState.countdownTimer> 6144)
          {
            GameState.countdownTimer =0;
            GameState.countdownStep++;
            sp = 14;
          }
          break;
        case 7:
          sp = 14;
          if(GameState.countdownTimer> 6144)
          {
            GameState.countdownTimer =0;
            GameState.countdownStep++;
            sp = -1;
          }
          break;
        case 8:
        {
          sp = -1;
          GameState.playerCar.gear  = 1;
          GameState.playerCar.speed=0;
          GameState.messageTimer = 3000;
          // The launch value decides the start gear. rr reaches 4096 once launchRev is 512 above
          // 1024, so a launchRev of 1536 or more starts the car in gear 6. Otherwise it starts in
          // gear 1.
          rr=((GameState.launchRev-1024)<<12)/512;
          if(rr>=4096)
          {
            GameState.playerCar.gear  = 6;
            GameState.playerCar.setGear(6);
          }
          // The engine sound 17 replaces sound 13, or any current sound whose priority is at least
          // that of 17.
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
        ClipHelper.updateBackground(GameState.frameDelta);
      GameState.renderScene();

      ClipHelper.drawHud();
      ClipHelper.setGameClip();
      // Countdown frames 12, 13 and 14 are drawn centred, and -1 draws nothing.
      if(sp != -1)
        GameState.countdownSprite.paintFrame(GameState.graphics, sp, 88,102, 0);

      if(GameState.keys[15] > 0 || GameState.keys[11] > 0 || GameState.keys[6] > 0 || GameState.keys[3] > 0)
      {
        if(GameState.keys[15] == 1 || GameState.keys[11] == 1 || GameState.keys[6] == 1 || GameState.keys[3] == 1)
          NumberFormatter.vibrate(18, 4096, false, 10);

        GameState.playerCar.rev(GameState.frameDelta);
        // While any of keys 15, 11, 6 or 3 is held, the zoom eases toward 1792, and otherwise back
        // toward 1024. The step is frameDelta * 3 clamped to 0..4096 over 4096. At a 204 delta
        // that is 612/4096, about 15% of the gap per frame.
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
        // After a crash the car is pushed forward in steps of 1024 while the top nibble of its
        // segment's flags equals 8. A segment without that value must exist ahead, or this loop
        // never ends.
        while(((GameState.trackFlags[GameState.playerCar.segment]) & 0xf000) == 32768) {GameState.playerCar.advance(1024);}

        GameState.savedTopSpeed = GameState.playerCar.topSpeed;
        GameState.playerCar.crashed= false;
        GameState.playerCar.airborne = false;
        GameState.playerCar.slide = 0;
        NumberFormatter.boostTime = 0;
        NumberFormatter.boostTarget = -1;
        NumberFormatter.resetBoost();
        // For race types other than 2 and 3, an active rival is placed 9216 ahead of the player
        // with zero speed.
        if(GameState.raceType != 2 && GameState.raceType != 3 && GameState.rivalCar.active){
          GameState.rivalCar.placeAt(GameState.playerCar.lap, GameState.playerCar.segment, GameState.playerCar.lane, 9216);
          GameState.rivalCar.speed =0;
          GameState.rivalCar.topSpeed =0;
          GameState.rivalCar.offset = 0;
          GameState.rivalCar.resetState();
        }
        if(GameState.raceType == 5 )
        {
          // In race type 5, a crash before lap 2 adds 30 bonus time and unlocks achievement 15.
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

      // resultsSaved keeps the best-result, rank, star and score updates from running more than
      // once for the same result. State 49 clears it before entering this state.
      if(!GameState.resultsSaved)
      {
        if(GameState.raceMode==0)
        {
          int kk = GameState.careerMode ? GameState.world : (int)GameState.raceSetup[1];
          int jj = GameState.careerMode ? GameState.level : (int)GameState.raceSetup[2];

          // Keep the best result of this level
          if(GameState.raceType != 0 && GameState.raceType!=4 && GameState.raceType != 3 && GameState.raceType != 5)
          {
            if(GameState.raceType== 2)
            {
              if(GameState.bestResults[kk][jj] == -1|| GameState.raceStats[8] > GameState.bestResults[kk][jj])
              {
                GameState.bestResults[kk][jj] = GameState.raceStats[8];
              }
            }
            else if(GameState.raceType== 6)
            {
              if(GameState.bestResults[kk][jj] == -1 || GameState.raceStats[2] > GameState.bestResults[kk][jj])
              {
                GameState.bestResults[kk][jj] = GameState.raceStats[2];
              }
            }
            else
            if(GameState.raceType== 1)
            {
              if(GameState.bestResults[kk][jj] == -1 || GameState.pickups > GameState.bestResults[kk][jj])
              {
                GameState.bestResults[kk][jj] = GameState.pickups;
              }
            }
          }
          else
          {
            if(GameState.bestResults[kk][jj] == -1 || GameState.raceTime < GameState.bestResults[kk][jj])
            {
              GameState.bestResults[kk][jj] = GameState.raceTime;
            }
          }

          if(GameState.raceType == 5)
          {
            // Race type 5 adds twice the bonus points of raceSetup[3], and the same value goes on
            // score line 9.
            GameState.score += CarData.bonusPoints[GameState.raceSetup[3]] << 1;
            GameState.scoreLines[9][1] = CarData.bonusPoints[GameState.raceSetup[3]] << 1;
          }
          else if(GameState.raceType == 1)
          {
            // In race type 1 the rank is set by the highest target reached, checked from
            // targets[0] down. It stays unchanged if no target is reached.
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
          else if(GameState.raceType == 0)
          {
            if(GameState.finishRank < 3)
            {
            }
          }
          else if(GameState.raceType == 4)
          {
            if(GameState.raceWon)
            {
              GameState.finishRank = GameState.rivalsBeaten;
            }
          }
          GameState.stats[16]=GameState.score;

          // The first finish of a level awards 2 stars and records its rank. Later finishes only
          // replace the rank when it is lower, because a lower rank is better.
          if(GameState.levelRanks[kk][jj] == -1)
          {
            GameState.stars +=2;
            GameState.levelRanks[kk][jj] = (byte)GameState.finishRank;
          }
          else if(GameState.levelRanks[kk][jj] > (byte)GameState.finishRank)
          {
            GameState.levelRanks[kk][jj] = (byte)GameState.finishRank;
          }
          updateScore();
        }
        else if(GameState.raceMode==1)
        {
          if(GameState.raceType == 5)
          {
            GameState.score += (CarData.bonusPoints[GameState.raceSetup[3]] << 1);
            GameState.scoreLines[9][1] = CarData.bonusPoints[GameState.raceSetup[3]] << 1;
          }
        }

        accumulateScore();

        Calculator.clearKeys();
        GameState.resultsSaved = true;
      }

      GameState.drawResults(GameState.finishRank);

      // Blinking prompt
      if(( GameState.blinkClock & 0x2ffL) <= 255L)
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
        // Touch mode makes state 20 leave through 56 or 16 instead of going back.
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

        GameState.sprites[CarData.carIcons[0][1]].setPalette(0);
        GameState.sprites[CarData.carIcons[0][1]].paintFrame(GameState.graphics, 1, Layout.controlsLeftX, Layout.controlsRowY, 0);
        GameState.sprites[CarData.carIcons[1][1]].setPalette(0);
        GameState.sprites[CarData.carIcons[1][1]].paintFrame(GameState.graphics, 0, Layout.controlsCenterX, Layout.controlsRowY, 0);
        GameState.sprites[CarData.carIcons[2][1]].setPalette(0);
        GameState.sprites[CarData.carIcons[2][1]].paintFrame(GameState.graphics, 1, Layout.controlsRightX, Layout.controlsRowY, 0);

        Display.endScreen();
        Display.flush();
      }

      if((GameState.blinkClock & 0x2ffL) <= 255L)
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
        Calculator.drawLines(Calculator.wrap(Strings.getText(410), 0, Layout.perkTextWidth), 0, 88, Layout.perkTextLowY, 3);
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
      int qx = Layout.testMenuX;
      int qy = Layout.testMenuY;

      if(GameState.firstFrame || GameState.resumed)
      {
        Display.beginScreen();
        ClipHelper.setClip(0,0, 176, 205);

        Display.drawHeader(GameState.graphics, Strings.getString(204), 26, Strings.getString(2), null, false, false);
        GameState.drawFrame(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameInnerX, Layout.frameInnerY, Layout.frameInnerW, Layout.frameInnerH, 0, 294843, 8974079);

        GameState.fonts[1].style = 1;
        Calculator.drawTextId(204, 1, Layout.perkTitleX, Layout.perkTitleY, 3);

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

        for(int ll = 0; ll < GameState.testDriveItems.length; ll++)
        {
          if(GameState.menuIndex[1] == ll)
          {
            GameState.fonts[1].setPalette(0);
          }
          else
          {
            GameState.fonts[1].setPalette(1);
          }

          Calculator.drawTextId(GameState.testDriveItems[ll], 1, qx, qy + ll * Layout.testMenuSpacing, 6);
        }

        GameState.dirty[1] = false;
      }

      if(GameState.handleMenuInput(1, GameState.testDriveItems.length, 11, 12, true))
      {
        // Choosing an entry opens its menu and marks the run as a test drive, which changes the
        // loading and finish paths.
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
      // updateTutorialCar runs during the text pages before step 8, and whenever resumed.
      if(GameState.tutorialStep < 8 || GameState.resumed)
      {
        GameState.cameraBack = Camera.baseOffset;
        GameState.updateTutorialCar();
      }

      if(GameState.resumed || GameState.firstFrame)
      {
        GameState.tutorialRedraw = true;
      }

      // Sounds other than 14, 15, 16 and the engine sound are stopped during the tutorial, except
      // on a redraw or resume frame.
      if(!GameState.resumed && !GameState.tutorialRedraw && GameState.soundEffects && Strings.isPlaying(0) && Strings.currentSound[0] != 16 && Strings.currentSound[0] != GameState.raceSetup[8] && Strings.currentSound[0] != 14 && Strings.currentSound[0] != 15 ) Strings.stop(0);

      // Each step shows a text page, or lets the player drive for a while
      switch(GameState.tutorialStep)
      {
        // Even steps before 8 and every page step wait for key 15, 18 or 6. Drive steps end on a
        // wall-clock limit measured from tutorialStart.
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
            // tutorialStart is set whenever a page leads into a drive step. Drive steps compare it
            // against System.currentTimeMillis, so time spent paused still counts.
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
          // Stopping within 5 s skips the retry page at step 11. Otherwise, after 5 s, step 11
          // sends the player back to step 10.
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
          // Reaching 5000 on stat 8 within 8 s skips the retry page at step 17.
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

          // Pressing a key within 5 s jumps to drive step 26. Otherwise step 25 shows a retry page
          // and returns to step 24.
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
          // Reaching speed 4096 within 6 s skips retry page 29.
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
          // Pressing a key within 6 s skips retry page 33.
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
            // The tutorial ends through state 43 with raceFinished set, so the test drive takes
            // the finished path there.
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
          // Choice 0 starts a test drive from the status screen. State 43 uses this flag to return
          // to state 22.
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
      setupTimeTrial(1);
      break;

    case 62:
      drawChoiceScreen(1);
      break;

    case 63:
      drawItemDetails();
      break;
  }

  GameState.updateCount ++;
  GameState.idleCounter ++;
  // Music 0 starts once idleCounter passes idleLimit while a start is pending. The counter is
  // reset to 0 when the pending flag is set.
  if(GameState.idleCounter > GameState.idleLimit && GameState.idleMusicPending)
  {
    Strings.play(0, 0, 1);
    GameState.musicStarted = true;
    GameState.idleMusicPending = false;
  }
}

}
