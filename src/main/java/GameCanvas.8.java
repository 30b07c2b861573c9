import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: draws the game's screens (status, character sheet,
 * menus, title, loading, help, options, about).
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    final byte baseMode;
    final byte altMode;
    final byte extraMode;
    String[] spellNames;
    String[] raceNames;
    String[] alignNames;
    String[] statusNames;
    Vector[] helpPages;
    String[] helpLines;
    int[] expTable;
    byte[][][] mapLayers;
    byte[][][] frameDataB;
    byte[][][] frameDataC;
    byte[][] mapGrid;
    byte[][] eventGrid;
    int screenWidth2;
    int screenHeight;
    int screenState;
    int phase;
    int confirmMember;
    int battleFrameNo;
    boolean active;
    Header[] party;
    int[] partySlots;
    boolean ready;
    boolean loaded;
    int learnedSpell;
    int[] battleMembers;
    int demonCount;
    int[][] attackTable;
    int optionCursor;
    int currentMap;
    boolean finished;
    int cellX;
    int cellY;
    int listCursor;
    int scrollPos;
    int cursorIndex;
    int lastDir;
    int attackTarget;
    int lastFused;
    boolean waiting;
    Image itemIcons;
    Image enemyImage;
    Image demonImg;
    Image iconBgImg;
    Image dialogImage;
    Image backdropImage;
    Image maleImg;
    Image femaleImg;
    Image pic1Img;
    Image pic2Img;
    Image frame1Img;
    Image cursorImage;
    Image backgroundA;
    Image backgroundB;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    boolean hasSave;
    int level;
    int spentPoints;
    boolean flashOn;
    boolean rightReady;
    long timestamp;

    class Entry {
        int id;
        int start;
        int length;
        int[] values = new int[4];
    }

    /**
     * *
     * Status screen of a party member, with level-up point distribution.
     */
    private void drawStatusScreen(Graphics g) {
        int memberIndex = 0,
         dy = 14,
         sx = 25, sy = 170,
         sx2 = 110,
         labelX = 25,
         vitY = 116,
         barW = 88,
         barX = 46,
         rowStep = 18;

        // State 9 is view-only: phase 13 picks member 0 and every other phase picks member 1.
        if (screenState == 9) {
            if (phase == 13) {
                memberIndex = 0;
            } else {
                memberIndex = 1;
            }
        } else {

            // While the flag is set, the level-up sequence restarts at phase 0. The flag is
            // cleared so this happens on one draw only.
            if (hasSave) {
                phase = 0;
                hasSave = false;
            }

            // && binds tighter than ||, so this reads phase 0, or phase 2 with confirmMember 0.
            // Phases outside 0..2 keep the default member 0.
            if (phase == 0 || phase == 2 && confirmMember == 0) {
                memberIndex = 0;
            } else if (phase == 1 || phase == 2 && confirmMember == 1) {
                memberIndex = 1;
            }
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(2, 2, 50, 60);
        try {
            if (memberIndex == 0) {
                g.drawImage(maleImg, 26 + 1, 31 + 1, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, "Nakajima", 26, 65, Graphics.TOP | Graphics.HCENTER);
            } else {

                g.drawImage(femaleImg, 26 + 1, 31 + 1, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, "Yumiko", 26, 65, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawRect(54, 2, 120, 103);
            g.setColor(255, 144, 2);
            g.drawString("Level", 61, 5, Graphics.LEFT | Graphics.TOP);
            g.drawString("HP", 61, 5 + 14, Graphics.LEFT | Graphics.TOP);
            g.drawString("MP", 61, 5 + 28, Graphics.LEFT | Graphics.TOP);
            g.drawString("Stat", 61, 5 + 42, Graphics.LEFT | Graphics.TOP);
            g.drawString("Exp", 61, 5 + 56, Graphics.LEFT | Graphics.TOP);
            g.drawString("Next", 61, 5 + 70, Graphics.LEFT | Graphics.TOP);
            if (memberIndex == 0) {
                g.drawString("Demons", 61, 5 + 84, Graphics.LEFT | Graphics.TOP);
            }
            drawText(g, "" + party[memberIndex].flags, 96 + 67, 5, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "" + party[memberIndex].countA, 62 + 64, 5 + 14, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "/", 70 + 64, 5 + 14, 0);
            drawText(g, "" + party[memberIndex].countB, 99 + 64, 5 + 14, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "" + party[memberIndex].countC, 62 + 64, 5 + 28, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "/", 70 + 64, 5 + 28, 0);
            drawText(g, "" + party[memberIndex].countD, 99 + 64, 5 + 28, Graphics.TOP | Graphics.RIGHT);
            drawText(g, statusNames[statusIndex(getUnit(memberIndex).byteState)], 99 + 64, 5 + 42, Graphics.RIGHT | Graphics.TOP);
            drawText(g, "" + party[memberIndex].type, 99 + 64, 5 + 56, Graphics.TOP | Graphics.RIGHT);
            int t = 0;
            // Points to next level come from expTable[level - 1] minus current exp, so the level
            // must be at least 1. At level 51 or above the value stays 0. Example: level 3,
            // expTable[2] = 500, exp 420 gives 80.
            if (party[memberIndex].flags < 51) {
                t = expTable[party[memberIndex].flags - 1] - party[memberIndex].type;
            }
            drawText(g, "" + t, 99 + 64, 5 + 70, Graphics.TOP | Graphics.RIGHT);
            if (memberIndex == 0) {
                drawText(g, "/", 86 + 64, 5 + 84, 0);
                drawText(g, "" + demonCount, 85 + 64, 5 + 84, Graphics.TOP | Graphics.RIGHT);
                // The demon count is shown against a fixed cap of 5.
                drawText(g, "5", 99 + 64, 5 + 84, Graphics.TOP | Graphics.RIGHT);
            }
            g.drawRect(2, 107, 172, 98);
            drawText(g, "VIT", labelX, vitY, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, vitY, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, vitY + 2, barW, 7);
            g.setColor(0, 255, 0);
            // The bar scales the stat against 20. Multiplying before dividing keeps precision:
            // 88*7/20 = 30 px, while 7/20 first would give 0. Values above 20 run past the frame.
            g.fillRect(barX, vitY + 2, barW * (party[memberIndex].headerBytes[0]) / 20, 7);
            drawText(g, "" + (party[memberIndex].headerBytes[0]), 99 + 54, vitY, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "AGL", labelX, 134, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, 134, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, 134 + 2, barW, 7);
            g.setColor(0, 255, 0);
            g.fillRect(barX, 134 + 2, barW * party[memberIndex].headerBytes[1] / 20, 7);
            drawText(g, "" + party[memberIndex].headerBytes[1], 99 + 54, 134, Graphics.TOP | Graphics.RIGHT);
            drawText(g, "INT", labelX, 152, 0);
            g.setColor(255, 255, 255);
            g.drawRect(barX - 1, 152, barW, 10);
            g.setColor(1, 130, 1);
            g.fillRect(barX, 152 + 2, barW, 7);
            g.setColor(0, 255, 0);
            g.fillRect(barX, 152 + 2, barW * party[memberIndex].headerBytes[2] / 20, 7);
            drawText(g, "" + party[memberIndex].headerBytes[2], 99 + 54, 152, Graphics.TOP | Graphics.RIGHT);
            // State 9 shows the derived combat values. Other states show the point-allocation
            // panel instead.
            if (screenState == 9) {
                drawText(g, "ATK", sx, sy, 0);
                drawText(g, "" + party[memberIndex].shortValues[0], sx + 43, sy, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "ACC", sx2, sy, 0);
                drawText(g, "" + party[memberIndex].shortValues[1], sx2 + 43, sy, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "DEF", sx, sy + dy, 0);
                drawText(g, "" + party[memberIndex].shortValues[2], sx + 43, sy + 16, Graphics.TOP | Graphics.RIGHT);
                drawText(g, "EVA", sx2, sy + dy, 0);
                drawText(g, "" + party[memberIndex].shortValues[3], sx2 + 43, sy + 16, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawLine(2, sy, 174, sy);
                drawText(g, "Points: ", sx, sy + 8, 0);
                // Remaining points are level minus spentPoints. No lower bound is applied here.
                drawText(g, "" + (level - spentPoints), 90, sy + 9, 0);
                g.setColor(255, 170, 0);
                // cellX 0..2 outlines the VIT, AGL or INT bar. The row offsets vitY, vitY+18 and
                // vitY+36 give 116, 134 and 152, matching those rows. Other values outline
                // nothing.
                if (cellX == 0) {
                    g.drawRect(45, vitY, 88, 10);
                } else if (cellX == 1) {
                    g.drawRect(45, vitY + rowStep, 88, 10);
                } else if (cellX == 2) {
                    g.drawRect(45, vitY + rowStep * 2, 88, 10);
                }
                // Level-up messages draw only while flashOn (first member) or rightReady (second
                // member) is false.
                if (phase == 0 && !flashOn) {
                    drawListFrame(g);
                    drawText(g, "Nakajima leveled up!", 9, 106, 0);
                }
                if (phase == 1 && !rightReady) {
                    drawListFrame(g);
                    drawText(g, "Yumiko leveled up!", 9, 106, 0);
                    // -1 means no spell was learned at this level-up.
                    if (learnedSpell != -1) {
                        drawText(g, "Learned " + spellNames[learnedSpell], 9, 120, 0);
                    }
                }
                if (phase == 2) {
                    drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(g, "Are you sure?", 9, 106, 0);
                    drawYesNo(g, optionCursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *
     * Merge animation: two sprites slide together, the screen flashes,
     * then the resulting sprite is shown.
     */
    private void drawBattle(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);

        int y = 120;
        int x = 66 - 7;
        g.drawImage(dialogImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(255, 255, 255);
        g.drawLine(0, 55, 176, 55);
        g.drawLine(0, 125, 176, 125);
        int x1 = 7, x2 = 117;
        int frameCount = 46;
        // Timeline by battleFrameNo: up to 20 both sprites rest at 7 and 117; 21..46 they slide
        // together; 47..66 the screen flashes; after 66 only the result is drawn.
        if (battleFrameNo <= frameCount) {
            if (battleFrameNo <= 20) {
                x1 = 7;
                x2 = 117;
            } else {
                // Positions meet in the middle while sliding. At frame 30, x1 = 7 + 10*2 = 27 and
                // x2 = 117 - 27 = 90. At frame 46, x1 = 59 and x2 = 58.
                x1 = 7 + (battleFrameNo - 20) * 2;
                x2 = 117 - x1;
            }
            g.drawImage(backdropImage, x1, y, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backdropImage, x2, y, Graphics.LEFT | Graphics.BOTTOM);
            drawMonsterFrame(g, demonImg, frameDataB, getUnit(battleMembers[cursorIndex]).imgIndex, x1 + 26, 115, 62 - x1, -19);
            // The left sprite is battleMembers[cursorIndex]; the right one is the first entry of
            // attackTable[lastDir].
            drawMonsterFrame(g, iconBgImg, frameDataC, getUnit(attackTable[lastDir][0]).imgIndex, x2 + 26, 115, 62 - x2, -19);
        } else if (battleFrameNo <= frameCount + 10 + 10) {
            // Even frames fill the whole screen white, which hides everything drawn earlier in
            // this frame.
            if (battleFrameNo % 2 == 0) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth2, screenHeight);
            }
            // The result sprite appears from frame 57, so it shows under the last ten frames of
            // flashing.
            if (battleFrameNo > 56) {
                drawMonsterFrame(g, enemyImage, mapLayers, attackTarget, 88, 115, 0, -19);
            }
        } else {
            drawMonsterFrame(g, enemyImage, mapLayers, attackTarget, 88, 115, 0, -19);
        }
    }

    /**
     * *
     * Character sheet.
     */
    private void drawCharacterSheet(Graphics g) {
        int memberIndex, x = 2, y = 107, h = 98, w = 172;
        int headerY = 2, headerH = 103, headerW = 110, headerX = 64;//headerX + headerW = x + w;
        int textX = 71, textY = 5;
        int sx = 25, sy = 170, sx2 = 110, dy = 14, sw = 43, labelX = 25, vitY = 116, barW = 88, barH = 7, barX = 46, barOff = 2, rowStep = 18;
        int picW = 60;

        // State 3 shows the member held in lastFused rather than the list selection.
        if (screenState == 3) {
            memberIndex = lastFused;
        } else {
            // List rows start at index 2 here, so listCursor must be at least 2 and the slot comes
            // from partySlots[listCursor - 2].
            memberIndex = partySlots[listCursor - 2];
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        g.setColor(255, 255, 255);
        g.drawRect(x, headerY, picW, 73);
        drawMonsterFrame(g, enemyImage, mapLayers, getUnit(memberIndex).imgIndex, 32, 74, 56, 22);
        drawText(g, raceNames[toBand(getUnit(memberIndex).imgIndex)], x + 2, headerY + 76, 0);
        drawText(g, getUnit(memberIndex).name, x + 2, headerY + 76 + dy, 0);
        g.drawRect(headerX, headerY, headerW, headerH);

        g.drawLine(headerX, textY + dy * 5, headerX + headerW, textY + dy * 5);
        g.setColor(255, 144, 2);
        g.drawString("Level", textX, textY, Graphics.LEFT | Graphics.TOP);
        g.drawString("HP", textX, textY + dy, Graphics.LEFT | Graphics.TOP);
        g.drawString("MP", textX, textY + dy * 2, Graphics.LEFT | Graphics.TOP);
        g.drawString("Stat", textX, textY + dy * 3, Graphics.LEFT | Graphics.TOP);
        g.drawString("Align", textX, textY + dy * 4, Graphics.LEFT | Graphics.TOP);
        drawText(g, "" + party[memberIndex].flags, 163, textY, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "" + party[memberIndex].countA, 126, textY + dy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "/", 134, textY + dy, 0);
        drawText(g, "" + party[memberIndex].countB, 163, textY + dy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "" + party[memberIndex].countC, 126, textY + dy * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "/", 134, textY + dy * 2, 0);
        drawText(g, "" + party[memberIndex].countD, 163, textY + dy * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, statusNames[statusIndex(getUnit(memberIndex).byteState)], 163, textY + dy * 3, Graphics.RIGHT | Graphics.TOP);
        drawText(g, alignNames[zoneOf(getUnit(memberIndex).imgIndex)], 163, textY + dy * 4, Graphics.RIGHT | Graphics.TOP);
        int moveIndex = 0, xOffset = 0, yOffset = 0;
        // The spell list ends at the first negative entry and is capped at 15. The element is read
        // before the bound is tested, so dataBytes needs a negative entry within its first 15
        // slots or at least 16 entries.
        while (getUnit(memberIndex).dataBytes[moveIndex] >= 0 && moveIndex < 15) {
            drawText(g, spellNames[getUnit(memberIndex).dataBytes[moveIndex]], textX + xOffset * 53, 78 + yOffset * dy, 0);
            moveIndex++;
            // Spells alternate between two columns 53 px apart. The first two go on the row at y
            // 78, and every later one on the row at y 92.
            xOffset = xOffset > 0 ? 0 : 1;
            if (moveIndex < 2) {
                yOffset = 0;
            } else {
                yOffset = 1;
            }
        }

        g.drawRect(x, y, w, h);
        drawText(g, "VIT", labelX, vitY, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + barOff, barW * (party[memberIndex].headerBytes[0]) / 20, barH);
        drawText(g, "" + (party[memberIndex].headerBytes[0]), 153, vitY, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "AGL", labelX, vitY + rowStep, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY + rowStep, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + rowStep + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + rowStep + barOff, barW * party[memberIndex].headerBytes[1] / 20, barH);
        drawText(g, "" + party[memberIndex].headerBytes[1], 153, vitY + rowStep, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "DEF", labelX, vitY + rowStep * 2, 0);
        g.setColor(255, 255, 255);
        g.drawRect(barX - 1, vitY + rowStep * 2, barW, 10);
        g.setColor(1, 130, 1);
        g.fillRect(barX, vitY + rowStep * 2 + barOff, barW, barH);
        g.setColor(0, 255, 0);
        g.fillRect(barX, vitY + rowStep * 2 + barOff, barW * party[memberIndex].headerBytes[2] / 20, barH);
        drawText(g, "" + party[memberIndex].headerBytes[2], 153, vitY + rowStep * 2, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "ATK", sx, sy, 0);
        drawText(g, "" + party[memberIndex].shortValues[0], sx + sw, sy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "ACC", sx2, sy, 0);
        drawText(g, "" + party[memberIndex].shortValues[1], sx2 + sw, sy, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "DEF", sx, sy + dy, 0);
        drawText(g, "" + party[memberIndex].shortValues[2], sx + sw, sy + 16, Graphics.TOP | Graphics.RIGHT);
        drawText(g, "EVA", sx2, sy + dy, 0);
        drawText(g, "" + party[memberIndex].shortValues[3], sx2 + sw, sy + 16, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * *
     * Status icon helper.
     */
    private void drawStatusIcon(Header sp, Graphics g, int isHPMP) {
        int imgY = 130, rowStep = 17;
        int cond = sp.byteState;
        // Icon rows sit at y 130, 147, 164 and 181. A negative argument picks the first or second
        // row by version; 0 picks the third and a positive value the fourth.
        if (isHPMP < 0) {
            if (sp.version == 1) {
                imgY += rowStep;
            }
        } else if (isHPMP == 0) {
            imgY += rowStep * 2;
        } else {
            imgY += rowStep * 3;
        }
        // Conditions match by exact value only. A value that combines several of these, or any
        // unlisted value, draws no icon.
        if (cond == 0) {
            // Integer division sets the threshold. countB 95 gives 9, so the low icon shows at 9
            // or less. With countB below 10 it shows only at 0 or below.
            if (sp.countA <= sp.countB / 10) {//<= 10% HP
                drawClipped(g, itemIcons, 147, imgY, 29, 14, 11, 14, 0);
            } else { // normal
                drawClipped(g, itemIcons, 147, imgY, 0, 0, 13, 14, 0);
            }
        } else if (cond == 32768) {
            drawClipped(g, itemIcons, 147, imgY, 57, 14, 12, 14, 0);
        } else if (cond == 4096) {
            drawClipped(g, itemIcons, 147, imgY, 14, 0, 13, 14, 0);
        } else if (cond == 80) {
            drawClipped(g, itemIcons, 147, imgY, 28, 0, 13, 14, 0);
        } else if (cond == 4) {
            drawClipped(g, itemIcons, 148, imgY, 43, 0, 11, 14, 0);
        } else if (cond == 64) {
            drawClipped(g, itemIcons, 147, imgY, 56, 0, 13, 14, 0);
        } else if (cond == 1) {
            drawClipped(g, itemIcons, 148, imgY, 71, 14, 11, 14, 0);
        } else if (cond == 8192) {
            drawClipped(g, itemIcons, 147, imgY, 0, 14, 13, 14, 0);
        } else if (cond == 256) {
            drawClipped(g, itemIcons, 147, imgY, 14, 14, 13, 14, 0);
        } else if (cond == 2) {
            drawClipped(g, itemIcons, 147, imgY, 42, 14, 13, 14, 0);
        }
    }

    /**
     * *
     * Pause menu.
     */
    private void drawPauseMenu(Graphics g) {
        int sy = 66, dy = 18;
        drawMenuFrame(g);
        drawText(g, "Resume", 88, sy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Help", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Option", 88, sy + dy * 2, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Return to Main Menu", 88, sy + dy * 3, Graphics.TOP | Graphics.HCENTER);
        // The selected entry is redrawn in red over its white label. A cellY outside 0..3
        // highlights nothing.
        g.setColor(255, 0, 0);
        if (cellY == 0) {
            g.drawString("Resume", 88, sy, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 1) {
            g.drawString("Help", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 2) {
            g.drawString("Option", 88, sy + dy * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cellY == 3) {
            g.drawString("Return to Main Menu", 88, sy + dy * 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * *
     * backgrounds.
     */
    private void drawBackground(Graphics g) {
        if (phase == 0) {
            g.drawImage(backgroundA, 0, 0, 0);
        } else {
            g.drawImage(backgroundB, 0, 0, 0);
        }

    }

    /**
     * *
     * Title screen.
     */
    private void drawTitleScreen(Graphics g) {
        int y = 56;
        g.drawImage(pic2Img, screenWidth2 / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(pic1Img, screenWidth2 / 2 - 2, 22, Graphics.TOP | Graphics.HCENTER);
        drawClipped(g, frame1Img, 0, 0, 0, 0, 86, 193, 0);
        drawClipped(g, frame1Img, 86, 0, 0, 0, 86, 193, 8192);
        g.drawImage(cursorImage, screenWidth2 / 2 - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);

        // Only the label for cellX 0..5 is drawn between the arrows. Any other value leaves the
        // gap empty.
        if (cellX == 0) {
            drawText(g, "Start", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 1) {
            drawText(g, "Load", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 2) {
            drawText(g, "Help", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 3) {
            drawText(g, "Option", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 4) {
            drawText(g, "About", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        } else if (cellX == 5) {
            drawText(g, "Exit", screenWidth2 / 2, 160, Graphics.TOP | Graphics.HCENTER);
        }
        drawArrow(g, 56, 162, 0);
        drawArrow(g, 114, 162, 1);
    }

    /**
     * *
     * Loading screen.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        drawText(g, "Loading...", 14, 80, 0);
        drawBox(g, 14, 110, 150, 10);
        g.setColor(255, 255, 255);
        // The bar grows 10 px per step, so 15 steps fill the 150 px box. Step 7 gives 70 px.
        g.fillRect(14, 112, 10 * battleFrameNo, 7);
    }

    /**
     * *
     * Help screen.
     */
    private void drawHelpScroll(Graphics g) {
        int y1 = 20, x = 20, w = 125, h = 148;// text rect 
        // The text scrolls up 1 px per frame. Line i sits at 100 - battleFrameNo + 14*i.
        int baseY = 100 - battleFrameNo;
        int c1 = 255;
        drawMenuFrame(g);
        g.setClip(x, y1, w, h);
        for (int i = 0; i < helpLines.length; i++) {
            int textY = baseY + i * 14;
            // Lines in the top 30 px fade: brightness is 20 + 5*textY, so textY 10 gives 70. The
            // clip starts at 20, so the visible fade runs 120..165 over textY 20..29.
            if (textY >= 0 && textY < 30) {
                c1 = 20 + textY * 5;
                g.setColor(c1, c1, c1);
            } else {
                g.setColor(255, 255, 255);
            }
            drawText(g, helpLines[i], 25, baseY + i * 14, 0);
        }
        // The full-screen clip is restored so later drawing is not cut to the text rectangle.
        g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * *
     * Help panel.
     */
    private void drawHelpPanel(Graphics g) {
        int y1 = 120, x = 1, w = 172, h = 80;// text rect
        // This panel scrolls 2 px per frame, starting 180 px down.
        int baseY = 180 - 2 * battleFrameNo;
        g.drawImage(pic2Img, 88, 15, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.drawRect(x, y1, w, h);
        // The clip is inset 5 px at top and bottom, so text never overdraws the border lines.
        g.setClip(x + 0, y1 + 5, w, h - 10);
        for (int i = 0; i < helpLines.length; i++) {
            drawText(g, helpLines[i], 10, baseY + i * 14, 0);
        }
        g.setClip(0, 0, screenWidth2, screenHeight);
    }

    /**
     * *
     * Menu frame helper.
     */
    private void drawMenuFrame(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth2, screenHeight);
        drawClipped(g, frame1Img, 0, 0, 0, 0, 86, 193, 0);
        drawClipped(g, frame1Img, 86, 0, 0, 0, 86, 193, 8192);
    }

    /**
     * *
     * Option menu.
     */
    private void drawOptionMenu(Graphics g) {
        int sy = 68, dy = 18;
        drawMenuFrame(g);
        drawText(g, "Option", 88, 32, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Sound On", 88, sy, Graphics.TOP | Graphics.HCENTER);
        drawText(g, "Sound Off", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 0, 0);
        // Here currentMap holds the sound choice: 0 highlights On and 1 highlights Off.
        if (currentMap == 0) {
            g.drawString("Sound On", 88, sy, Graphics.TOP | Graphics.HCENTER);
        } else if (currentMap == 1) {
            g.drawString("Sound Off", 88, sy + dy, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * *
     * About screen.
     */
    private void drawAboutScreen(Graphics g) {
        drawMenuFrame(g);
        drawText(g, "About", 88, 32, Graphics.TOP | Graphics.HCENTER);
        // Up to 7 lines from scrollPos are shown, 16 px apart, stopping at the end of page 4. Its
        // elements must be Strings because of the cast.
        for (int i = scrollPos; i < scrollPos + 7 && i < helpPages[4].size(); i++) {
            drawText(g, (String) helpPages[4].elementAt(i), 25, 54 + (i - scrollPos) * 16, 0);
        }
    }
}
