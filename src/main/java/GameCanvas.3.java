import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The four shared images and graphics are drawing buffers, selected by backBuffer, currentBuffer
 * and the screenBuffers entries.
 */
public final class GameCanvas extends Canvas implements Runnable {
    class_1 map;
    int nextState;
    int barLevel;
    boolean sliding;
    byte[] data;
    short[] offsets;
    boolean actionEnded;
    int frameTimer;
    int messageId = -1;
    int prevMessageId;
    byte creditsPanel;
    byte sceneIndex;
    boolean needRedraw;
    byte chapterIndex;
    byte windowPageStart = 2;
    int overlayHeight;
    /**
     * Rows hold x, y and speed for four drifting sprites.
     */
    int[][] starPos;
    byte playerX;
    byte playerY;
    int layerX;
    int layerY;
    int[] imgWidth;
    int[] imgHeight;
    int[] panelY;
    byte[] screenBuffers;
    static final Image[] images = new Image[4];
    static final Graphics[] graphics = new Graphics[4];
    static byte backBuffer = 0;
    byte currentBuffer = 1;
    short mapWidth = 96;
    short mapHeight = 96;
    byte focusWidth;
    byte focusHeight;
    byte[][] tiles;
    byte[][] objects;
    byte[] entityData;
    short[][] frames;
    byte[][] frameOffsets;
    int viewX;
    int viewY;
    int[][] palettes;
    byte loadingState;
    byte prevState;
    int turnCount;
    byte introOffsetA;
    byte introOffsetB = 4;
    boolean fullRedraw;
    int scrollDirX;
    int scrollDirY;
    boolean[] panelOpen = new boolean[20];
    boolean[] panelRedraw = new boolean[20];
    boolean[] savedPanels = new boolean[9];
    byte[] keyOverrides;
    static byte miniMapCols = 40;
    static byte miniMapRows = 47;
    int miniMapTop;
    int miniMapWidth;
    int miniMapHeight;
    int tileColor;
    boolean sceneInit;
    boolean creditsShown;
    /**
     * Positive while curtains close, negative while they open, 0 when fully open.
     */
    int slideOffset;
    int wobble;
    int scrollOffset;
    byte currentAction;
    /**
     * -1 means the step is stalled or disabled; -2 exists only briefly inside updateBattleStep.
     */
    int stepProgress;
    byte stepCount;
    byte currentStep;
    byte stepActor;
    byte stepActorId;
    byte stepTarget;
    int stepType;
    byte[] actors;
    int stepBase;
    byte firstStepType;
    boolean currentStepTransparent;
    int bottomBarHeight;
    int headerY;
    byte headerShift;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    boolean flashInit;

    private void drawRoomMap() {
        miniMapWidth = mapWidth > miniMapCols ? (int) miniMapCols : (int) mapWidth;
        miniMapHeight = mapHeight > miniMapRows ? (int) miniMapRows : (int) mapHeight;

        currentBuffer = 1;
        setBackgroundSprite(frames[1][1188] & 0xfff, 0, 0);

        // each row is drawn as runs of equally coloured tiles
        int runRow = 0;
        int runLength = 0;
        int flush = 0;
        for(int y = 0; y < miniMapHeight; y++) {
            int runStart = 0;
            int c = -1;
            // x runs one past the last column. That extra pass sets flush so the final run of the
            // row is drawn before the next row starts.
            for(int x = 0; x <= miniMapWidth; x++) {
                if(x == miniMapWidth) {
                    flush = 1;
                } else {
                    drawTile(viewX + x, viewY + y);
                }

                if(flush == 0 && tileColor == c) {
                    runLength++;
                } else {
                    if(runLength > 0) {
                        graphics[currentBuffer].setColor(c);
                        // Runs are 7 pixels per tile across and 4 down. A run of 3 tiles starting
                        // at column 2 on row 5 with miniMapTop 0 fills (14, 20, 21, 4).
                        fillRect(graphics[currentBuffer], (runStart * 7) - 0, ((miniMapTop + runRow) * 4) - 0, (runLength * 7), 4);
                        runLength = 0;
                    }

                    if(flush != 0) {
                        flush = 0;
                    } else {
                        c = tileColor;
                        runStart = x;
                        runRow = y;
                        runLength = 1;
                    }
                }
            }
        }
    }

    private void drawMiniMap() {
        currentBuffer = backBuffer;

        // Bits 12-13 of the frame word give a vertical offset in steps of 128 pixels; the low 12
        // bits are the sprite.
        int px = (frames[1][1188] >> 12 & 3) << 7;

        setBackgroundSprite(frames[1][1188] & 0xfff, (V4Screen.width() / 2) + frameOffsets[1][1188] + 0, V4Screen.pick(120, 160) + frameOffsets[2][1188] + 0 + px);

        // Scrolls the whole minimap by one tile (7x4 pixels). (dir + 1) / 2 is 1 only for dir = 1,
        // and (-dir + 1) / 2 is 1 only for dir = -1. For a +1 scroll the source starts one tile
        // in; for a -1 scroll the destination does.
        drawImageRegion(graphics[backBuffer], images[screenBuffers[1]], (((scrollDirX + 1) / 2) * 7), (((scrollDirY + 1) / 2) * 4), (7 * miniMapCols), (4 * miniMapRows), ((V4Screen.width() / 2) + frameOffsets[1][1188] + (-scrollDirX + 1) / 2 * 7), (V4Screen.pick(120, 160) + frameOffsets[2][1188] + (-scrollDirY + 1) / 2 * 4 + px), 0);
        graphics[screenBuffers[1]].drawImage(images[screenBuffers[0]], -((V4Screen.width() / 2) + frameOffsets[1][1188] + 0) * 1, -(V4Screen.pick(120, 160) + frameOffsets[2][1188] + 0 + px) * 1, 0);

        // Picks the edge that was uncovered: the last column or row for +1, index 0 for -1 or 0.
        int i0 = (scrollDirX + 1 >> 1) * (miniMapWidth - 1);
        int i1 = (scrollDirY + 1 >> 1) * (miniMapHeight - 1);
        currentBuffer = 1;

        // redraw the newly uncovered column
        if(scrollDirY == 0) {
            graphics[currentBuffer].setColor(0xAA9944);
            fillRect(graphics[currentBuffer], (i0 * 7) - 0, i1 - 0, 7, (miniMapRows * 4));
            for(int j = 0; j < miniMapHeight; j++) {
                drawTile(viewX + i0, viewY + j);
                graphics[currentBuffer].setColor(tileColor);
                fillRect(graphics[currentBuffer], (i0 * 7) - 0, ((miniMapTop + j) * 4) - 0, 7, 4);
            }
            return;
        }

        // redraw the newly uncovered row
        if(scrollDirX == 0) {
            for(int j = 0; j < miniMapWidth; j++) {
                drawTile(viewX + j, viewY + i1);
                graphics[currentBuffer].setColor(tileColor);
                fillRect(graphics[currentBuffer], (j * 7) - 0, ((miniMapTop + i1) * 4) - 0, 7, 4);
            }
            return;
        }
    }

    private void drawTile(int tx, int ty) {
        tileColor = -1;
        byte ext = getCell(tx, ty);
        if(ext != 2) {
            if(objects[ty][tx] > 0) {
                // Type-1 objects with bit 2 set in their entity byte yield -1. They then fall
                // through to the terrain colour below, as empty cells do.
                tileColor = (getType(objects[ty][tx]) == 1) && ((entityData[7979 + objects[ty][tx]] & 2) != 0) ? -1 : palettes[ext][getType(objects[ty][tx]) + 6];
            } else if(objects[ty][tx] < 0) {
                tileColor = palettes[ext][getDirection(objects[ty][tx]) + 9];
            }

            if(tileColor == -1) {
                // Tile bytes are masked to 0..255 before indexing the colour table.
                tileColor = palettes[ext][data[offsets[194] + (tiles[ty][tx] & 255)]];
                return;
            }
        } else {
            tileColor = 6049325;
        }
    }

    private void updateView() {
        viewX = playerX - miniMapCols / 2 + (focusWidth >> 1);
        // Centres on the player plus half the focus size, then clamps into the map. With playerX
        // 80, focusWidth 2 and mapWidth 96: 80 - 20 + 1 = 61, and 61 + 40 >= 96 gives 56.
        viewX = (viewX < 0 ? 0 : (viewX + miniMapCols) >= mapWidth ? (mapWidth - miniMapCols) : viewX);

        // A map shorter than the minimap is centred vertically instead of scrolled. mapHeight 31
        // gives (47 - 31) >> 1 = 8 blank rows on top. viewY is left unchanged.
        if(miniMapRows > mapHeight) {
            miniMapTop = (miniMapRows - mapHeight) >> 1;
        } else {
            viewY = playerY - miniMapRows / 2 + (focusHeight >> 1);
            viewY = (viewY < 0 ? 0 : (viewY + miniMapRows) >= mapHeight ? (mapHeight - miniMapRows) : viewY);
        }
    }

    private void handleScene() {
        if(nextState == -1 && data[offsets[153] + 0 + loadingState] == 1) {
            drawIntro();
        } else if(data[offsets[153] + 0 + loadingState] == 1) {
            drawPause();
        } else {
            if(loadingState == 23) {
                drawNote();
            } else if(loadingState == 15) {
                drawDialog();
            } else if(loadingState == 17) {
                drawBattle();
            } else if(loadingState == 20) {
                drawSave();
            } else if(loadingState == 18) {
                // sceneInit makes this setup run once, on the first frame of the state.
                if(sceneInit) {
                    sceneInit = false;
                    panelRedraw[0xd] = true;
                    panelRedraw[0xb] = true;
                    showAction((byte) 0xb, 0, 0);
                    showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
                }

                showAction((byte) 0xd, 0, 0);
            } else if(loadingState == 19) {
                drawMap();
            } else if(loadingState == 24) {
                if(sceneInit) {
                    sceneInit = false;
                    panelRedraw[0xb] = panelRedraw[0x10] = true;
                    showAction((byte) 0xb, 0, 0);
                    showAction((byte) 0x10, 0, 0);
                    showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            } else if(loadingState == 25) {
                drawCredits();
            } else if(loadingState == 27) {
                drawFlash();
            } else if(loadingState == 32) {
                if(sceneInit) {
                    sceneInit = false;
                    try {
                        // Anchor 20 is TOP|LEFT. If the image fails to load, it is skipped and the
                        // panel is still shown.
                        graphics[backBuffer].drawImage(Image.createImage("/l3"), 0, 0, 20);
                    } catch(Exception e) {
                    }

                    panelRedraw[0x11] = true;
                    showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
                }
            }
        }

        // Every scene leaves drawing aimed at screenBuffers[1].
        currentBuffer = screenBuffers[1];
    }

    private void drawIntro() {
        if(sceneInit) {
            sceneInit = false;
            currentBuffer = screenBuffers[1];
            graphics[currentBuffer].setColor(0x8FC7FF);
            fillRect(graphics[currentBuffer], 0, 0, imgWidth[currentBuffer], imgHeight[currentBuffer]);
            graphics[currentBuffer].setColor(0x0E5B27);
            fillRect(graphics[currentBuffer], 0, (0 + imgHeight[currentBuffer]) - 64, imgWidth[currentBuffer], 64);
            layerX = 0;
            layerY = V4Screen.pick(160, 248);
            setLayer(0x45E, (byte) 2);

            if(loadingState == introOffsetA || loadingState == 3 || loadingState == 12 || loadingState == 13 || loadingState == 2 || loadingState == introOffsetB || loadingState == 9 || loadingState == 14) {
                keyOverrides[53] = -1;
                keyOverrides[V4Screen.pick(54, 64)] = 1;
            } else if(loadingState == 16 || loadingState == 21 || loadingState == 22) {
                keyOverrides[53] = 1;
                keyOverrides[V4Screen.pick(54, 64)] = -1;
            }

            keyOverrides[52] = -1;
        }

        currentBuffer = backBuffer;
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at the given y.
        graphics[currentBuffer].drawImage(images[screenBuffers[1]], 0, V4Screen.pick(240, 320), 36);
        graphics[currentBuffer].setColor(0x8FC7FF);
        fillRect(graphics[currentBuffer], 0, 0, imgWidth[currentBuffer], 80);

        // drifting sprites, respawned once they leave the screen
        for(int i = 0; i < 4; i++) {
            // The -1000 check reads slot 3, which this loop respawns last. So one sentinel makes
            // all four sprites respawn on the same frame, and the sentinel is gone after it.
            if(starPos[0][i] > V4Screen.pick(320, 240) || starPos[0][3] == -1000) {
                starPos[0][i] = -88 - uiRand(0xffff, 80);
                starPos[1][i] = uiRand(0xffff, 48);
                starPos[2][i] = uiRand(0xff, 4);
            }

            drawSpriteAt(1674 + starPos[2][i], starPos[0][i] += starPos[2][i] + 2 >> 1, starPos[1][i] += (uiRand(0xff, 5) == 0 ? uiRand(0xff, 3) - 1 : 0));
        }

        if(loadingState == introOffsetA || loadingState == 12 || loadingState == 13 || loadingState == 2 || loadingState == introOffsetB || loadingState == 9 || loadingState == 14) {
            keyOverrides[53] = -1;
            keyOverrides[V4Screen.pick(54, 64)] = 1;
        } else if(loadingState == 16 || loadingState == 21 || loadingState == 22) {
            keyOverrides[53] = 1;
            keyOverrides[V4Screen.pick(54, 64)] = -1;
        }

        keyOverrides[52] = -1;
        panelRedraw[10] = true;

        drawSpriteAt(1672, V4Screen.pick(160, 120), 0);

        layerX = 0;
        layerY = V4Screen.pick(192, 272);
        setLayer(0x45E, (byte) 1);

        showAction((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(54, 64));

        panelRedraw[0x11] = true;
        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawPause() {
        if(sceneInit) {
            sceneInit = false;

            drawItems();

            if(loadingState == 10 || loadingState == 11 || loadingState == 12 || loadingState == 13) {
                keyOverrides[53] = -1;
                keyOverrides[V4Screen.pick(54, 64)] = 1;
            } else if(loadingState == 16 || loadingState == 21 || loadingState == 22) {
                keyOverrides[53] = 1;
                keyOverrides[V4Screen.pick(54, 64)] = -1;
            }

            keyOverrides[52] = -1;
            panelRedraw[10] = true;
        }

        showAction((byte) 10, V4Screen.pick(65, 25), V4Screen.pick(32, 64));

        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawNote() {
        if(sceneInit) {
            sceneInit = false;

            panelRedraw[0xb] = true;

            messageId = 69;

            // Key 55 is forced to 1 only while panel 0xb is shown, then set back to -1.
            keyOverrides[55] = 1;
            showAction((byte) 0xb, 0, 0);
            keyOverrides[55] = -1;
        }
    }

    private void drawDialog() {
        if(sceneInit) {
            sceneInit = false;

            panelRedraw[0xf] = panelRedraw[0xb] = true;
            showAction((byte) 0xb, 0, 0);
            showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
        }

        showAction((byte) 0xf, 0, 0);

        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawSave() {
        if(sceneInit) {
            sceneInit = false;

            fullRedraw = true;

            prepareRoom();
            drawRoom();
            drawItems();
            panelRedraw[0xc] = true;
        }
        showAction((byte) 0xc, 0, 0);

        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawMap() {
        if(sceneInit) {
            sceneInit = false;

            panelRedraw[0xb] = true;
            showAction((byte) 0xb, 0, 0);

            panelRedraw[0xe] = true;
            drawRoomMap();
        }

        showAction((byte) 0xe, V4Screen.pick(160, 120), V4Screen.pick(120, 160));

        panelRedraw[0x11] = true;
        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
    }

    private void drawCredits() {
        if(sceneInit) {
            sceneInit = false;

            // The buffer copy and item redraw happen only on the first credits entry.
            if(!creditsShown) {
                drawItems();

                graphics[1].drawImage(images[0], 0, 0, 0);
            }

            panelRedraw[2] = true;
        }

        drawImageRegion(graphics[0], images[1], 0, 0, V4Screen.bufW(), (V4Screen.pick(240, 320) - bottomBarHeight), 0, 0, 0);

        showAction((byte) (0x12 + creditsPanel), 0, 0);

        showAction((byte) 2, 0, panelY[data[offsets[195] + 0 + 2]]);

        showAction((byte) 0x11, 0, V4Screen.pick(240, 320));

        creditsShown = true;
    }

    private void drawFlash() {
        if(flashInit) {
            flashInit = false;

            // Keeps the current message so it can be restored after message 61 replaces it.
            prevMessageId = messageId;
            messageId = 61;
            panelRedraw[0xb] = true;
            keyOverrides[55] = 1;
            showAction((byte) 0xb, 0, 0);
            keyOverrides[55] = -1;
            showAction((byte) 0x11, 0, V4Screen.pick(240, 320));
        }
    }

    private void drawItems() {
        // Entries 8 and 9 hold 0 while the panels are redrawn and 2 afterwards.
        screenBuffers[8] = screenBuffers[9] = 0;
        drawImageRegion(graphics[screenBuffers[0]], images[screenBuffers[1]], 0, 0, V4Screen.bufW(), overlayHeight, 0, headerY - headerShift + scrollOffset, 0);

        for(byte i = 0; i < 20; i++) {
            if(!panelOpen[i]) {
                continue;
            }

            panelRedraw[i] = true;

            showAction(i, 0, panelY[data[offsets[195] + 0 + i]]);

            currentBuffer = screenBuffers[0];

            if(data[offsets[195] + 20 + i] == 1 && loadingState != 20) {
                drawSpriteAt(526, 0, (0 + headerY));
            } else if(data[offsets[195] + 20 + i] == 2) {
                drawSpriteAt(532, 0, (V4Screen.pick(240, 320) - bottomBarHeight));
            }
        }

        screenBuffers[8] = screenBuffers[9] = 2;
    }

    private void drawBattle() {
        // closing curtains before the battle view is shown
        if(slideOffset > 0 && !currentStepTransparent) {
            slideOffset += 4;
            graphics[backBuffer].setColor(0);
            fillRect(graphics[backBuffer], 0, 0, V4Screen.width(), 16 + slideOffset);
            fillRect(graphics[backBuffer], 0, V4Screen.pick(256, 336) - slideOffset, V4Screen.width(), slideOffset);
            sliding = true;

            // The curtain closes 4 pixels per frame and flips negative once it passes 124.
            // Starting from 1 it takes 31 frames to reach 125, which becomes -125. The opening
            // branch below then runs in the same frame.
            if(slideOffset - 4 > 120) {
                slideOffset = -slideOffset;
                sliding = false;
                resetView();
            } else {
                return;
            }
        }

        if(sceneInit && !currentStepTransparent) {
            panelRedraw[0xc] = true;
            graphics[backBuffer].setColor(0);
            fillRect(graphics[backBuffer], 0, 0, V4Screen.width(), 96);
            fillRect(graphics[backBuffer], 0, V4Screen.pick(192, 272), V4Screen.width(), 64);
        }

        if(data[offsets[155] + 0 + stepType] == 1) {
            if(stepProgress >= 0) {
                // Bar step: progress only advances while stepActorId is 0. Otherwise the bar shows
                // barLevel.
                if(stepProgress < data[offsets[155] + 84 + stepType] || stepActorId != 0) {
                    currentBuffer = 0;
                    graphics[backBuffer].setColor(0);
                    fillRect(graphics[backBuffer], 0, 96, V4Screen.width(), 96);
                    drawBar(100 + data[offsets[155] + 28 + stepType], V4Screen.pick(160, 120), 136, stepActorId == 0 ? stepProgress : barLevel);
                    drawBar(106, V4Screen.pick(160, 120), 136, barLevel);
                    stepProgress = stepActorId == 0 ? stepProgress + 1 : stepProgress;
                } else if(stepActorId == 0 && stepType != 0) {
                    stepProgress = -1;
                    actionEnded = true;
                    return;
                }
            }
        } else if(data[offsets[155] + 0 + stepType] >= 2 || data[offsets[155] + 0 + firstStepType] >= 2) {
            updateBattleStep();

            drawBattleLayers();
        }

        sceneInit = false;

        // opening curtains
        if(slideOffset < 0) {
            slideOffset += 4;

            sliding = true;

            if(slideOffset >= -48) {
                slideOffset = 0;
                sliding = false;

                resetView();
            }
        }

        // The closing panels appear only once the curtains are fully open.
        if(slideOffset == 0 && stepActor != 0) {
            showAction((byte) 0xc, 0, 0);

            showAction((byte) 0x11, 0, (V4Screen.pick(240, 320)));
        }
    }

    private void updateBattleStep() {
        if(stepType > 0 && stepProgress >= 0 && (slideOffset == 0 || sceneInit)) {
            if(stepProgress == 0 && data[offsets[155] + 28 + stepType] > 0) {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != 0) {
                        int slot = i > 6 ? 6 : i;
                        // Each slot holds 33 bytes as 11 entries of 3 bytes, and the step
                        // parameter picks the entry. For example, slot 2 with parameter 4 reads
                        // bytes 78..80. Actor indices above 6 share slot 6.
                        if (data[offsets[196] + (33 * slot) + 0 + (data[offsets[155] + 28 + stepType] * 3)] != 0) {
                            entityData[2929 + actors[i]] = data[offsets[196] + (33 * slot) + 0 + (data[offsets[155] + 28 + stepType] * 3)];
                            entityData[1313 + actors[i]] = data[offsets[196] + (33 * slot) + 2 + (data[offsets[155] + 28 + stepType] * 3)];
                            entityData[2828 + actors[i]] = 105;
                        }

                        if (data[offsets[196] + (33 * slot) + 1 + (data[offsets[155] + 28 + stepType] * 3)] != 0) {
                            // The stored byte is biased by 10, so a table value of 12 gives 2.
                            entityData[606 + actors[i]] = (byte) (-10 + data[offsets[196] + (33 * slot) + 1 + (data[offsets[155] + 28 + stepType] * 3)]);
                            entityData[808 + actors[i]] = 0;
                        }
                        entityData[3030 + actors[i]] = 0;
                    }
                }
            }

            // Setting -2 here is followed by the increment below, which leaves -1. That fails the
            // stepProgress >= 0 guard, so the step stops advancing. When stepActor is 0, the whole
            // action ends instead.
            if(stepProgress >= data[offsets[155] + 84 + stepType]) {
                stepProgress = -2;

                if(stepActor == 0) {
                    actionEnded = true;
                    return;
                }
            }

            stepProgress++;

            if(stepProgress > 0) {
                stepAnim();
            }
        }
    }

    private void drawBattleLayers() {
        if(stepTarget != 0 || data[offsets[155] + 84 + firstStepType] >= -1 || stepProgress > 0) {
            if(sceneInit) {
                fullRedraw = true;
                currentBuffer = 1;
                prepareRoom();
                scrollOffset = 0;
            }

            if(currentStepTransparent) {
                if(sceneInit) {
                    sceneInit = false;

                    fullRedraw = true;
                    prepareRoom();
                    drawRoom();
                    drawItems();
                    panelRedraw[0xc] = true;
                    return;
                }
            } else if(slideOffset == 0 || sceneInit) {
                wobble = 0;

                if(stepType == 24) {
                    wobble = uiRand(0xff, 8);
                }

                // Copies the middle band (y 96..192) shifted down by wobble. Step type 24 gives a
                // random shake each frame.
                drawImageRegion(graphics[screenBuffers[0]], images[screenBuffers[1]], 0, 96, V4Screen.bufW(), 96 - wobble, 0, 96 + wobble, 0);

                if(stepType == 24) {
                    graphics[backBuffer].setColor(0);
                    fillRect(graphics[backBuffer], 88, 0, V4Screen.width(), 8);
                    fillRect(graphics[backBuffer], (0), V4Screen.pick(192, 272), V4Screen.width(), 16);
                }

                currentBuffer = 0;

                clipX = 0;
                clipY = 96;
                clipW = V4Screen.bufW();
                clipH = 96;
                // Clipping to the band keeps drawRoom from touching the header and bottom areas.
                setClip(graphics[currentBuffer], clipX, clipY, clipW, clipH);
                drawRoom();

                clipX = 0;
                clipY = 0;
                // Widens the clip back to 700x544 so later drawing is not limited to the middle
                // band.
                clipW = 700;
                clipH = 544;
                setClip(graphics[currentBuffer], clipX, clipY, clipW, clipH);
            }
        }
    }

    final void nextAction(int id) {
        resetView();

        if(id >= 0) {
            currentAction = (byte) id;

            loadAction();

            beginSequence();
        } else {
            // On the last step the sequence ends, and none of the step fields below are set.
            if(currentStep == stepCount - 1) {
                endSequence();
                return;
            }

            currentStep++;
        }

        frameTimer = 0;
        messageId = 71 + currentStep;
        sceneIndex = (byte) (data[offsets[154] + chapterIndex] + currentStep);
        stepType = data[offsets[311] + 229 + stepBase + currentStep];
        // A negative limit starts the step at -1, so updateBattleStep never runs it.
        stepProgress = data[offsets[155] + 84 + stepType] < 0 ? -1 : 0;
        stepActor = data[offsets[311] + 0 + stepBase + currentStep];
        stepActorId = actors[stepActor];
        stepTarget = data[offsets[311] + 458 + stepBase + currentStep];

        // Target encoding: 101..127 are used directly, 99 means actors[0], other positive values
        // index actors, -100 is a special case, and other negatives are passed with mode -3.
        if(stepTarget > 100) {
            setAction(stepTarget, -2);
        } else if(stepTarget == 99) {
            stepActorId = actors[0];

            setAction(stepActorId, -2);
        } else if(stepTarget > 0) {
            setAction(actors[stepTarget], -2);
        } else if(stepTarget == -100) {
            if(currentAction == 51) {
                playerX = 8;
                playerY = 67;
            }

            setAction(-100, -2);
        } else if(stepTarget < 0) {
            setAction(stepTarget, -3);

            if(currentAction == 36 || currentAction == 38) {
                playerX += 4;
                playerY--;
            }
        }

        sceneInit = true;
    }

    private void loadAction() {
        clearPalette();
        clearFlags();
        currentStep = 0;
        turnCount = 0;
        map.method_13(currentAction);

        stepBase = data[offsets[310] + 0 + currentAction] & 0xFF;
        firstStepType = data[offsets[311] + 229 + stepBase];

        if(currentAction == 4 || firstStepType == 0) {
            // The forced 27 is written back into the table, so later reads of this step see it.
            // Any type of 27 or more marks the sequence as transparent.
            firstStepType = data[offsets[311] + 229 + stepBase] = 27;
        }

        // The step count is the next action's start minus this one's. So the table must hold an
        // entry at currentAction + 1.
        stepCount = (byte) ((data[offsets[310] + 0 + currentAction + 1] & 0xFF) - stepBase);
        currentStepTransparent = firstStepType >= 27;
        windowPageStart = 0;
        prevState = loadingState;
        loadingState = 17;

        slideOffset = data[offsets[155] + 56 + firstStepType];

        if(slideOffset == 1) {
            drawItems();
        }

        if(firstStepType != 9 && !currentStepTransparent && slideOffset != 1) {
            playerY--;
        }

        // Records panels 0-2 and 4-9, nine in all; panel 3 is not saved.
        savedPanels = new boolean[]{panelOpen[0], panelOpen[1], panelOpen[2], panelOpen[4], panelOpen[5], panelOpen[6],
                panelOpen[7], panelOpen[8], panelOpen[9]};

        setControls(true, true, false, false);

        needRedraw = true;

        // copy the actors taking part in this sequence
        byte group = data[offsets[310] + 71 + currentAction];
        int startOffset = data[offsets[157] + group];
        int range = data[offsets[157] + group + 1] - data[offsets[157] + group];
        // The group's actors span from its start entry to the next group's start. actors must be
        // at least that long.
        System.arraycopy(data, offsets[156] + startOffset, actors, 0, range);
    }
}
