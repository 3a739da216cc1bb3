import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    tribes game;
    class_1 renderer;
    int arrowFrame;
    int animFrame;
    int animDivider = 1;
    byte[] data;
    short[] dataOffsets;
    short[] statOffsets;
    byte mapArrowFrame;
    byte selectedUnit;
    int currentHero;
    int infoTextId = -1;
    int prevFrameCounter;
    int frameCounter;
    byte subMode;
    byte backgroundIndex;
    byte terrainType;
    byte screenMode = 2;
    byte actionState;
    byte cursorX;
    byte cursorY;
    byte activeSlot;
    byte[][] slotContents;
    byte mapOriginX;
    byte mapOriginY;
    int currentLayoutElement;
    int[] offsets;
    byte[] imageSlots;
    /**
     * The four offscreen layers are shared statically. currentLayer selects the layer being drawn
     * to, and overlayLayer receives clips and menus.
     */
    static final Image[] layerImages = new Image[4];
    static final Graphics[] layerGraphics = new Graphics[4];
    static byte currentLayer = 0;
    byte overlayLayer = 1;
    short mapWidth = 96;
    short mapHeight = 96;
    byte markerWidth;
    byte markerHeight;
    short[][] stats;
    byte[] unitData;
    Image[][] images;
    short[][] layout;
    byte[][] elementData;
    int scrollX;
    int scrollY;
    int actionType;
    byte menuId;
    int menuSelection;
    int menuItemCount;
    boolean loadingInline;
    int scrollDeltaX;
    int scrollDeltaY;
    byte gamePhase;
    /**
     * Indexed by panelId, so panel ids must stay below 20.
     */
    boolean[] forceRefresh = new boolean[20];
    boolean targetLocked;
    byte[] dirtyFlags;
    short[] shownValues;
    int panelId;
    int elementValue;
    int lastElementX;
    int lastElementY;
    int elementType;
    int elementX;
    int elementY;
    boolean panelChanged;
    static byte loadProgress;
    int[] progressColors;
    byte[] progressX;
    byte[] progressY;
    byte[] progressWidth;
    byte[] progressHeight;
    /**
     * At 7 x 4 px per cell, the view spans 280 x 188 pixels.
     */
    static byte viewColumns = 40;
    static byte viewRows = 47;
    int rowOffset;
    byte targetType;
    byte terrainValue;
    byte targetOwner;
    byte infoUnit;
    boolean specialMode;
    boolean atTop;
    boolean atBottom;
    byte listSelection;
    static int listItemSpacing;
    int listVisibleCount;
    int listFirst;
    int listX;
    int listWidth;
    byte listUsableCount;
    boolean cursorDrawn;
    byte[] listItems;
    byte[] listAmounts;
    boolean canScrollLeft;
    boolean canScrollRight;
    boolean targetMode;
    byte[] selectedHeroInfo;
    byte[][] heroes;
    byte portraitFlag;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    // Draws one layout element; kind selects frame, sprite, animated sprite, counter/image or clip area
    private void drawElement(int kind, int id) {
        if (kind == 0) {
            drawFrame(elementType, elementX, elementY);
            lastElementX = elementX;
            lastElementY = elementY;
        } else if (kind == 1) {
            drawSpriteElement(id);
        } else if (kind == 2) {
            // scroll arrows are hidden when the view cannot scroll further in their direction
            if ((!atTop || elementType != 4 && elementType != 94)
                    && (!atBottom || elementType != 5 && elementType != 95) && (canScrollLeft || elementType != 1)
                    && (canScrollRight || elementType != 2)) {
                // Element 1209 is the map marker. Map cells are 7 px wide and 4 px tall, so with
                // mapOriginX 10 and scrollX 4 the box starts 42 px right of elementX.
                if (id - 1 == 1209) {
                    layerGraphics[currentLayer].setColor(1105252);
                    drawBox(layerGraphics[currentLayer], elementX + (mapOriginX - scrollX) * 7,
                            elementY + (mapOriginY - scrollY + rowOffset) * 4, markerWidth * 7 - 1,
                            markerHeight * 4 - 1);
                    // The cursor sprite is offset by -11 and -8 so it sits over the cell at
                    // cursorX and cursorY.
                    drawAnimatedSprite(elementType, elementX + (cursorX + mapOriginX - scrollX) * 7 - 11,
                            elementY + (cursorY + mapOriginY - scrollY + rowOffset) * 4 - 8, animFrame / animDivider);
                } else {
                    drawAnimatedSprite(elementType, elementX, elementY, animFrame / animDivider);
                }
                // cursorDrawn is set only when the arrow or animated element was actually drawn.
                cursorDrawn = true;
            }
        } else if (kind == 3 && elementType == 11) {
            drawImageRegion(layerGraphics[currentLayer], layerImages[imageSlots[1]], 0, 0,
                    elementData[23][layout[1][1188] & 0xfff] * 4, elementData[24][layout[1][1188] & 0xfff] * 4,
                    elementX, elementY, 0);
        } else if (kind == 3 && elementType == 10) {
            // If the background fails to load or draw, the element is simply not shown.
            try {
                loadBackground(backgroundIndex);
                layerGraphics[currentLayer].drawImage(images[2][0], elementX, elementY, 3);
            } catch (Exception e) {}
        } else if (kind == 3 && elementType <= 2) {
            drawCounterElement(id);
        } else if (kind == 3 && elementType <= 6) {
            if (id - 1 == 1134 && (selectedHeroInfo[0] == 3 || selectedHeroInfo[0] == 1)) {
                // The top two bits of elementData[3][id] give a value from 0 to 3.
                renderer.method_17(elementX, elementY, (elementData[3][id] & 0xff) >> 6,
                        108 + unitData[6868 + heroes[2][0]],
                        elementValue + (unitData[1515 + heroes[2][0]] == 0 ? 0 : 1), -1, elementType - 5);
            } else {
                renderer.method_16(elementX, elementY, (elementData[3][id] & 0xff) >> 6, elementValue, elementType - 5);
            }
        } else if (kind == 4) {
            // Type 1 resets the clip to the full 700 x 544 area. Other types clip to the element's
            // box, whose x offset is masked to 7 bits (0 to 127).
            if (elementType != 1) {
                int type = elementType;
                clipX = elementX + (elementData[21][type] & 0x7f);
                clipY = elementY + elementData[22][type];
                clipWidth = elementData[23][type];
                clipHeight = elementData[24][type];
                clipTo(layerGraphics[overlayLayer], clipX, clipY, clipWidth, clipHeight);
                return;
            }
            clipX = 0;
            clipY = 0;
            clipWidth = 700;
            clipHeight = 544;
            clipTo(layerGraphics[overlayLayer], clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawSpriteElement(int id) {
        if (id - 1 == 1123) {
            // vertical list of resource costs of the selected entry
            int column = listItems[listSelection];
            if (gamePhase != 6) {
                // Outside phase 6, entry 16 maps to the hero's own column and the others shift by
                // 14. For example, item 7 maps to column 21.
                column = column == 16 ? (int) unitData[8749 + currentHero] : column - 6 + 20;
            }
            // Rows in this table are 26 wide. Row 18 (468 = 18 * 26) holds the cost count, and
            // rows 10 to 12 hold the three resource amounts.
            byte costCount = data[dataOffsets[138] + 468 + column];
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (data[dataOffsets[138] + (10 + resource) * 26 + column] != 0) {
                    // This centres the stack on elementY. With a row height of 10 and three costs,
                    // the first y is elementY - 10 and each next one is 12 lower.
                    int y = elementY - data[dataOffsets[283] + 2] * (costCount - 1) / 2
                            + (data[dataOffsets[283] + 2] + 2) * shown;
                    shown++;
                    drawSprite(632 + resource, elementX - 10 + 3, y);
                    renderer.method_15(elementX + 19, y, (elementData[3][id] & 0xff) >> 6,
                            String.valueOf(data[dataOffsets[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            return;
        }
        if (id - 1 == 1112) {
            // horizontal list of resource costs of the selected entry
            int column = listItems[listSelection] + 12;
            int shown = 0;
            for (int resource = 0; resource < 3; resource++) {
                if (data[dataOffsets[138] + (10 + resource) * 26 + column] != 0) {
                    // Centring uses 34 px per entry while stepping uses 30 px. With two costs, the
                    // first x is elementX - 17 and the second is 30 px further right.
                    int x = elementX - 34 * (data[dataOffsets[138] + 468 + column] - 1) / 2 + 30 * shown;
                    shown++;
                    drawSprite(632 + resource, x - 2 - 4, elementY);
                    renderer.method_15(x + 15, elementY, (elementData[3][id] & 0xff) >> 6,
                            String.valueOf(data[dataOffsets[138] + (10 + resource) * 26 + column]), 0);
                }
            }
            // This is reset on every call and is only -20 for hero type 6 when the selected item
            // is not 1.
            offsets[8] = 0;
            if (unitData[8749 + currentHero] == 6 && listItems[listSelection] != 1) {
                offsets[8] = -20;
            }
            return;
        }
        switch (id - 1) {
            case 1077:
                // Integer division applies here, so a value of 63 draws sprite elementType + 3.
                elementValue /= 21;
                break;
            default:
                break;
        }
        drawSprite(elementType + elementValue, elementX, elementY);
    }

    private void drawCounterElement(int id) {
        switch (id - 1) {
            case 1047:
            case 1051:
            case 1055:
            case 1063:
            case 1067:
                // elementValue indexes two tables, one for a stat id and one for a bonus. A
                // negative value or a -1 stat id draws nothing, and otherwise the unit's stat plus
                // the bonus is shown.
                if (elementValue >= 0 && data[dataOffsets[126] + elementValue] != -1) {
                    elementValue = unitData[statOffsets[data[dataOffsets[126] + elementValue]] + selectedUnit]
                            + data[dataOffsets[127] + elementValue];
                    break;
                }
                return;
            case 1059:
                // This maps 0..9 to descending odd numbers: 0 gives 19 and 9 gives 1.
                elementValue = (9 - elementValue) * 2 + 1;
                break;
            case 1071:
                // Element 1071 is drawn only for a nonzero value when the unit's unitData[3535 +
                // unit] is neither 0 nor 15.
                if (elementValue != 0 && unitData[3535 + selectedUnit] != 0 && unitData[3535 + selectedUnit] != 15) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (id - 1) {
            case 1018:
                // The value is shown as "value/limit", with stats[0][16] as the limit.
                renderer.method_15(elementX, elementY, (elementData[3][id] & 0xff) >> 6,
                        new StringBuffer(String.valueOf(elementValue)).append("/").append(stats[0][16]).toString(),
                        elementType - 1);
                return;
            default:
                renderer.method_15(elementX, elementY, (elementData[3][id] & 0xff) >> 6, String.valueOf(elementValue),
                        elementType - 1);
                return;
        }
    }

    // Refreshes the values shown by the current panel; returns whether anything changed
    private boolean updatePanel() {
        panelChanged = false;
        if (panelId == 0) {
            for (int i = 0; i < 5; i++) {
                // shownValues caches what was last drawn and dirtyFlags marks the entries to
                // redraw. data[dataOffsets[195] + 60 + panelId] gives the first index of a panel's
                // entries in both arrays.
                if (stats[0][data[dataOffsets[146] + i]] != shownValues[data[dataOffsets[195] + 60 + 0] + i]) {
                    panelChanged = true;
                    shownValues[data[dataOffsets[195] + 60 + 0] + i] = stats[0][data[dataOffsets[146] + i]];
                    dirtyFlags[data[dataOffsets[195] + 60 + 0] + i] = 1;
                }
            }
        } else if (panelId != 1 && panelId != 9) {
            if (panelId != 2 && panelId != 5) {
                if (panelId == 4) {
                    updateUnitPanel();
                } else if (panelId == 6) {
                    updateListPanel();
                } else if (panelId != 7 && panelId != 8) {
                    if (panelId == 10) {
                        // A change in frameCounter marks animated entries for redraw once per
                        // tick.
                        if (menuId == 16 && frameCounter != prevFrameCounter) {
                            dirtyFlags[53] = 1;
                        }
                    } else if (panelId != 11) {
                        if (panelId == 15) {
                            shownValues[73] = (short) (98 + subMode);
                            if (frameCounter != prevFrameCounter) {
                                dirtyFlags[72] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 12) {
                            // When terrainType is 2 or less, infoUnit is capped at 51.
                            if (infoUnit >= 51 && terrainType <= 2) {
                                infoUnit = 51;
                            }
                            shownValues[57] = stats[0][17] == infoUnit ? (short) 104
                                    : (short) (108 + unitData[6868 + infoUnit]);
                            if (menuId == 17 && targetOwner == 3
                                    && (targetType == 35 || targetType == 50 || targetType == 54)) {
                                shownValues[57] = 105;
                            }
                            shownValues[58] = (short) unitData[2727 + infoUnit];
                            if (frameCounter != prevFrameCounter) {
                                dirtyFlags[56] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 13) {
                            // Terrain 7 uses a fixed 21 in place of its table entry.
                            shownValues[62] = (short) (82
                                    + (terrainType == 7 ? (byte) 21 : data[dataOffsets[248] + terrainType]));
                            shownValues[63] = (short) terrainValue;
                            if (frameCounter != prevFrameCounter) {
                                dirtyFlags[61] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 14) {
                            // These flags also decide whether drawElement hides the scroll arrows.
                            // For example, with mapWidth 96 and 40 columns, scrolling right stays
                            // possible while scrollX is below 56.
                            canScrollLeft = scrollX != 0;
                            canScrollRight = scrollX + viewColumns < mapWidth;
                            atTop = scrollY == 0;
                            atBottom = scrollY + viewRows >= mapHeight;
                            // The map is redrawn only when the scroll position has changed, but
                            // entry 66 is flagged on every call and the scroll deltas are consumed
                            // here.
                            if (shownValues[66] != scrollX || shownValues[71] != scrollY) {
                                shownValues[66] = (short) scrollX;
                                shownValues[71] = (short) scrollY;
                                redrawMap();
                            }
                            dirtyFlags[66] = 1;
                            scrollDeltaY = 0;
                            scrollDeltaX = 0;
                        } else if (panelId == 17) {
                            updateActionPanel();
                        } else if (panelId == 16) {
                            if (frameCounter != prevFrameCounter) {
                                dirtyFlags[76] = 1;
                                panelChanged = true;
                            }
                        } else if (panelId == 18 || panelId == 19) {
                            // Exactly one row is flagged, namely the one at menuSelection.
                            for (int i = 0; i < data[dataOffsets[307] + subMode]; i++) {
                                dirtyFlags[data[dataOffsets[195] + 60 + panelId] + i] = (byte) (i == menuSelection ? 1
                                        : 0);
                            }
                        }
                    }
                } else if (shownValues[46] != listItems[listSelection] || forceRefresh[panelId]) {
                    shownValues[46] = (short) listItems[listSelection];
                    panelChanged = true;
                    // Only items below 10 fill these three entries, which come from cost rows 13
                    // and 14 (338 = 13 * 26, 364 = 14 * 26) in column item + 12.
                    if (listItems[listSelection] < 10) {
                        shownValues[data[dataOffsets[195] + 60 + panelId]] = (short) listItems[listSelection];
                        shownValues[data[dataOffsets[195] + 60 + panelId] + 1] = (short) data[dataOffsets[138]
                                + 338 + listItems[listSelection] + 12];
                        shownValues[data[dataOffsets[195] + 60 + panelId] + 2] = (short) data[dataOffsets[138]
                                + 364 + listItems[listSelection] + 12];
                    }
                }
            } else {
                updateItemPanel();
            }
        } else {
            updateSlotPanel();
        }
        return panelChanged;
    }

    private void updateSlotPanel() {
        // dirtyFlags first takes the wanted values here, and the loop below turns each of the five
        // entries from panel 9's base into a flag: 1 if it differs from shownValues (which then
        // takes it), 0 if unchanged. Entries holding -1 are left as they are.
        dirtyFlags[47] = portraitFlag;
        for (int i = 0; i < 2; i++) {
            // Each slot is marked 2 when active, 1 when occupied and 0 when empty.
            dirtyFlags[48 + i] = (byte) (activeSlot == 2 + i ? 2 : slotContents[2 + i][0] > 0 ? 1 : 0);
        }
        dirtyFlags[50] = (byte) (41 + selectedHeroInfo[0]);
        dirtyFlags[51] = data[dataOffsets[304] + selectedHeroInfo[0]];
        for (int i = data[dataOffsets[195] + 60 + 9]; i < data[dataOffsets[195] + 60 + 9] + 5; i++) {
            if (dirtyFlags[i] != -1) {
                if (shownValues[i] != dirtyFlags[i]) {
                    shownValues[i] = (short) dirtyFlags[i];
                    dirtyFlags[i] = 1;
                    panelChanged = true;
                } else {
                    dirtyFlags[i] = 0;
                }
            }
        }
    }

    private void updateUnitPanel() {
        for (int i = 0; i < 23; i++) {
            if (unitData[statOffsets[data[dataOffsets[147] + i]] + selectedUnit]
                    != shownValues[data[dataOffsets[195] + 60 + 4] + i]) {
                panelChanged = true;
                shownValues[data[dataOffsets[195] + 60 + 4] + i] = (short) unitData[statOffsets[data[dataOffsets[147]
                        + i]] + selectedUnit];
                dirtyFlags[data[dataOffsets[195] + 60 + 4] + i] = 1;
            }
        }
        // these two entries are always redrawn together
        if (dirtyFlags[11] == 1 || dirtyFlags[12] == 1) {
            dirtyFlags[12] = 1;
            dirtyFlags[11] = 1;
        }
        // This is applied after the compare loop, so forcing the value to 0 sets no dirty flag by
        // itself.
        if (unitData[3636 + selectedUnit] == 0) {
            shownValues[29] = 0;
        }
        shownValues[14] = (short) (108 + unitData[6868 + selectedUnit]);
    }

    private void updateItemPanel() {
        // A positive shownValues[4] takes precedence: it becomes the info text, and entries 3 and
        // 5 are set to -1.
        if (shownValues[4] > 0) {
            infoTextId = shownValues[4];
            dirtyFlags[3] = -1;
            dirtyFlags[5] = -1;
            panelChanged = true;
        } else if (shownValues[5] != listItems[listSelection] || forceRefresh[panelId]) {
            shownValues[5] = (short) listItems[listSelection];
            dirtyFlags[3] = 1;
            dirtyFlags[5] = 1;
            // Items 10 and up map to 21 + item - 10, and items 0 to 9 map to 12 + item. Negative
            // items are units, which map to 41 in special mode, 29 while an unlocked target is
            // pending, and otherwise to a value taken from the negated index.
            shownValues[3] = listItems[listSelection] >= 10 ? (short) (21 + listItems[listSelection] - 10)
                    : listItems[listSelection] >= 0 ? (short) (12 + listItems[listSelection])
                    : specialMode ? (short) 41
                    : !targetLocked && targetMode ? (short) 29
                    : (short) (108 + unitData[6868 + -listItems[listSelection]]);
            dirtyFlags[4] = -1;
            panelChanged = true;
        }
    }

    private void updateListPanel() {
        if (shownValues[36] != listItems[listSelection] || forceRefresh[panelId]) {
            infoTextId = listItems[listSelection];
            shownValues[36] = (short) listItems[listSelection];
            dirtyFlags[34] = 1;
            dirtyFlags[38] = 1;
            dirtyFlags[36] = 1;
            dirtyFlags[37] = 1;
            dirtyFlags[35] = 1;
            panelChanged = true;
        }
        if (frameCounter != prevFrameCounter) {
            dirtyFlags[38] = 1;
            panelChanged = true;
        }
        shownValues[34] = (short) listItems[listSelection];
    }

    private void updateActionPanel() {
        if (screenMode == 1) {
            dirtyFlags[data[dataOffsets[195] + 60 + panelId]] = (byte) (actionState != 3 && actionType != 4
                    && (currentHero <= 0 || unitData[8749 + currentHero] != 0 || listItems[listSelection] < 0
                    || listItems[listSelection] > 5) ? actionState != 4 && actionState != 2 ? 1 : 0 : 2);
            dirtyFlags[data[dataOffsets[195] + 60 + panelId] + 1] = (byte) (specialMode ? 2
                    : actionState != 1 && activeSlot == -1 && (gamePhase == 1 || gamePhase == 9) ? 1 : 0);
        } else if (menuId == 32) {
            dirtyFlags[data[dataOffsets[195] + 60 + panelId]] = 2;
            dirtyFlags[data[dataOffsets[195] + 60 + panelId] + 1] = 3;
        } else {
            // The two per-menu tables sit 29 entries apart (116 and 145).
            dirtyFlags[data[dataOffsets[195] + 60 + panelId]] = data[dataOffsets[153] + 116 + menuId];
            dirtyFlags[data[dataOffsets[195] + 60 + panelId] + 1] = data[dataOffsets[153] + 145 + menuId];
        }
        // This is the same staging compare as in updateSlotPanel. The two values written above
        // become 1 or 0 flags once they have been compared against shownValues.
        for (int i = data[dataOffsets[195] + 60 + 17]; i < data[dataOffsets[195] + 60 + 17] + 2; i++) {
            if (shownValues[i] != dirtyFlags[i]) {
                shownValues[i] = (short) dirtyFlags[i];
                dirtyFlags[i] = 1;
                panelChanged = true;
            } else {
                dirtyFlags[i] = 0;
            }
        }
    }

    // Draws the horizontal item list; listMode 2 draws only the selected entry
    private void drawItemList(int layoutElement, byte listMode, int y) {
        for (int i = 0; i < listVisibleCount; i++) {
            this.currentLayoutElement = layoutElement;
            int offsetX = listItemSpacing * i;
            int state = 1;
            // The selected entry is drawn in state 0 and the others in state 1. Mode 2 skips every
            // entry that is not selected.
            if (listFirst + i == listSelection) {
                state = 0;
            } else if (listMode == 2) {
                continue;
            }
            drawFrame(layout[1][layoutElement] & 0xfff, listX + offsetX, y - 1);
            drawSprite(552 + state, listX + offsetX, y);
            byte item;
            int spriteType;
            int frame;
            if ((item = listItems[listFirst + i]) < 0) {
                // negative entries are units
                drawUnitIcon(-item, listX + offsetX + 1, y + 8 + 2 + 3, -8, (byte) 29);
                // A unit entry gets an animated marker only when it is selected and an unlocked
                // target is pending.
                if (!targetMode || targetLocked || listFirst + i != listSelection) {
                    continue;
                }
                spriteType = 18;
                frame = this.animFrame;
            } else {
                if (item <= 8) {
                    drawSprite(664 + item, listX + offsetX, y);
                    int shiftX = 0;
                    int shiftY = 0;
                    if (unitData[8749 + currentHero] == 6) {
                        shiftX = -1;
                        shiftY = 6;
                    }
                    renderer.method_15(listX + offsetX + 19 + shiftX + 6, y + 5 + shiftY + 2, 1,
                            String.valueOf(listAmounts[i + listFirst]), 0);
                    // The cursor appears only on entries below listUsableCount, and never for hero
                    // type 6.
                    if (unitData[8749 + currentHero] != 6 && listFirst + i < listUsableCount
                            && listFirst + i == listSelection) {
                        drawAnimatedSprite(3, listX + offsetX + 6, y + 2 + 2, this.animFrame);
                        cursorDrawn = true;
                    }
                    continue;
                }
                spriteType = item;
                // Items above 8 are used directly as the animated sprite type and animate only
                // while selected.
                frame = listFirst + i == listSelection ? this.animFrame : 0;
            }
            drawAnimatedSprite(spriteType, listX + offsetX, y, frame);
        }
        if (canScrollLeft) {
            drawAnimatedSprite(1, listX - 9, y + 8, arrowFrame);
        }
        if (canScrollRight) {
            drawAnimatedSprite(2, listX + listWidth - 9 + 9, y + 8, arrowFrame);
        }
    }

    private void drawMenu(int layoutElement, int x, int y) {
        // In portrait mode, menu 16 with info text 59 draws nothing and reports zero items.
        if (!V4Screen.portrait || menuId != 16 || infoTextId != 59) {
            if (menuId == 9) {
                // map choice: ten entries shown five per page
                menuItemCount = 10;
                // The page starts at 0 or 5, so a selection of 7 shows entries 5 to 9.
                int pageStart = menuSelection / 5 * 5;
                int textX = x + elementData[23][layout[1][layoutElement] & 0xfff] * 2;
                int rowY = y - 40;
                int selectedY = 0;
                for (int row = 0; row < 5; row++) {
                    if (menuSelection == pageStart + row) {
                        selectedY = rowY;
                    }
                    drawFrame(layout[1][layoutElement] & 0xfff, x, rowY);
                    renderer.method_16(textX, rowY, 1,
                            57 + data[dataOffsets[151] + data[dataOffsets[152] + 9] + pageStart + row], 0);
                    rowY += 20;
                }
                // Touch areas are keyed by screenMode * 1000 + menuId.
                TouchInput.menuLayout(screenMode * 1000 + menuId, y - 40, 20, 5, pageStart, textX);
                renderer.method_15(textX, y + 62, 1, pageStart == 0 ? "Map 1-5 / 10" : "Map 6-10 / 10", 1);
                renderer.method_18(layerGraphics[overlayLayer]);
                drawAnimatedSprite(2, textX - 70, selectedY + 4, mapArrowFrame);
                drawAnimatedSprite(1, textX + 69, selectedY + 4, mapArrowFrame);
                return;
            }
            int rowHeight = data[dataOffsets[283] + 2] + 6;
            int selectedY = 0;
            // The item count is the difference between consecutive start indices. Starts of 4 and
            // 7 give three items.
            menuItemCount = data[dataOffsets[152] + menuId + 1] - data[dataOffsets[152] + menuId];
            int textX = x + elementData[23][layout[1][layoutElement] & 0xfff] / 2 * 4;
            // This centres the rows on y. With a row height of 16 and three items, the rows sit at
            // y - 16, y and y + 16.
            int rowY = y - menuItemCount * rowHeight / 2 + rowHeight / 2;
            for (int row = 0; row < menuItemCount; row++) {
                if (row == menuSelection) {
                    selectedY = rowY;
                }
                drawFrame(layout[1][layoutElement] & 0xfff, x, rowY);
                renderer.method_16(textX, rowY, 1,
                        57 + data[dataOffsets[151] + data[dataOffsets[152] + menuId] + row], 0);
                rowY += rowHeight;
            }
            TouchInput.menuLayout(screenMode * 1000 + menuId, y - menuItemCount * rowHeight / 2 + rowHeight / 2,
                    rowHeight, menuItemCount, 0, textX);
            renderer.method_18(layerGraphics[overlayLayer]);
            drawAnimatedSprite(2, textX - 50 - 20, selectedY + 4, arrowFrame);
            drawAnimatedSprite(1, textX + 49 + 20, selectedY + 4, arrowFrame);
            return;
        }
        menuItemCount = 0;
    }

    // Advances the loading bar, capped at 98
    final void advanceLoading(int step) {
        // Progress is capped at 98, so the bar never shows as full here.
        GameCanvas.loadProgress += step;
        if (GameCanvas.loadProgress > 98) {
            GameCanvas.loadProgress = 98;
        }
        byte progress = GameCanvas.loadProgress;
        // Only bar pieces 2 to 4 follow the progress, while pieces 0 and 1 keep their own widths.
        progressWidth[4] = progress;
        progressWidth[3] = progress;
        progressWidth[2] = progress;
        for (int i = 0; i < 5; i++) {
            layerGraphics[currentLayer].setColor(progressColors[i]);
            fillBox(layerGraphics[currentLayer], V4Screen.pick(110, 70) + progressX[i],
                    V4Screen.pick(232, 312) + progressY[i], progressWidth[i], progressHeight[i]);
        }
        // When not loading inline, drawing is handed to the game object and the thread yields.
        // When loading inline, the loading screen is repainted directly.
        if (!loadingInline) {
            game.field_265.method_372();
            Thread.yield();
        } else {
            repaintLoading();
        }
    }

    // Loads the index-th image from the packed "/pi8" resource into images[2][0]
    private void loadBackground(byte index) {
        // Any read or decode failure is swallowed, so images[2][0] keeps whatever image it held
        // before.
        try {
            // Memory is collected before reading so the previous background can be freed ahead of
            // decoding.
            System.gc();
            Thread.yield();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(V4Screen.res("/pi8")));
            byte high;
            // Each entry is a two-byte big-endian length followed by that many image bytes. At
            // most 12 entries are walked, and the loop stops at the requested one.
            for (byte entry = 0; entry < 12 && (high = (byte) (stream.readByte() & 0xff)) != 255; entry++) {
                short size = (short) (high << 8 | stream.readByte() & 0xff);
                byte[] bytes = new byte[size];
                stream.read(bytes, 0, size);
                if (entry == index) {
                    images[2][0] = Image.createImage(bytes, 0, size);
                    break;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {}
    }
}
