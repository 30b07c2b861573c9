import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    final byte stateFlag;
    final byte OP_FADE;
    final byte OP_WARP;
    Player[] players;
    int currentTrack;
    byte[][][] mapLayers;
    byte[][] enemyStats;
    byte[][] tileData;
    int screenWidth2;
    int screenHeight;
    int worldId;
    int mapWidth;
    int playerX;
    int facing;
    int screenWidth;
    int bottomY;
    int screenState;
    int counter;
    boolean soundOn;
    int fadeStep;
    boolean escapeRequested;
    boolean paused;
    int gold;
    boolean flagD;
    boolean fusionReady;
    boolean canSave;
    boolean canCast2;
    Cell[][] cells;
    Image ceilingImg;
    Image bottomBorder;
    Image wall01Img;
    Image gapImage;
    Image leftPanel;
    Image doorImage;
    Image wall05Img;
    Image backdrop;
    Image itemIcons;
    Image arrowImage;
    Image enemyImage;
    Image backdropImage;
    Image faceImage;
    Image badgeImage;
    Image cornerImage;
    Image compassImage;
    int dialogWidth;
    int cost;
    long lastTick;
    /**
     * slots[0] is a cell's front face, slots[1] its right side and slots[3] its left side. An id
     * of 1 marks a cell that can carry stair arrows.
     */
    class Cell { int id; int cellRow; int row; int[] slots = new int[4]; }

    // ---- main 3D dungeon view ----
    private void drawMap(Graphics g) {
        drawClipped(g, ceilingImg, 6, 6, 0, 0, ceilingImg.getWidth(), 59, 0);
        drawClipped(g, ceilingImg, screenWidth2 / 2, 6, 0, 0, ceilingImg.getWidth(), ceilingImg.getHeight(), 8192);
        drawClipped(g, bottomBorder, 6, bottomY - bottomBorder.getHeight(), 0, 0, bottomBorder.getWidth(), bottomBorder.getHeight(), 0);
        drawClipped(g, bottomBorder, screenWidth2 / 2, bottomY - bottomBorder.getHeight(), 0, 0, bottomBorder.getWidth(), bottomBorder.getHeight(), 8192);

		// Row of distant wall segments, left to right
		if (cells[3][1].slots[0] != 0)
			if (cells[3][1].slots[0] == 1)
				drawClipped(g, wall05Img, 2, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 2, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][2].slots[0] != 0)
			if (cells[3][2].slots[0] == 1)
				drawClipped(g, wall05Img, 28, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 28, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][3].slots[0] != 0)
			if (cells[3][3].slots[0] == 1)
				drawClipped(g, wall05Img, 52, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 52, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][4].slots[0] != 0)
			if (cells[3][4].slots[0] == 1)
				drawClipped(g, wall05Img, 76, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 76, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][5].slots[0] != 0)
			if (cells[3][5].slots[0] == 1)
				drawClipped(g, wall05Img, 100, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 100, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][6].slots[0] != 0)
			if (cells[3][6].slots[0] == 1)
				drawClipped(g, wall05Img, 124, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 124, 58, 24 * 3, 23 * 2, 24, 18,0);

		if (cells[3][7].slots[0] != 0)
			if (cells[3][7].slots[0] == 1)
				drawClipped(g, wall05Img, 148, 58, 24 * 2, 23 * 2, 24, 18,0);
			else
				drawClipped(g, wall05Img, 148, 58, 24 * 3, 23 * 2, 24, 18,0);

		// Side doors, right-hand side
		if (cells[4][5].slots[1] != 0) {//FAR
			drawClipped(g, doorImage, 158, 43, 10 * 7, 0, 12,		40		,8192);
		}
		// Door slot value 1 picks source offset 0 and any other value picks offset 35. The nearest
		// door instead switches its source y between 0 and 19.
		if (cells[3][5].slots[1] != 0) {//NEARER
			int doorOffset;
			if (cells[3][5].slots[1] == 1)
				doorOffset = 0;
			else
				doorOffset = 35 * 1;
			drawClipped(g, doorImage, 123, 47, doorOffset, 0, 35,35-2,8192);
		}
		if (cells[2][5].slots[1] != 0) {//NEAREST
			if (cells[2][5].slots[1] == 1)
				drawClipped(g, doorImage, 106, 60, 83, 0, 17,20-2,8192);
			else
				drawClipped(g, doorImage, 106, 60, 83, 19, 17,20-2,8192);
		}

		// Side doors, left-hand side
		if (cells[4][3].slots[3] != 0){//FAR
			drawClipped(g, doorImage, 4,43, 10 * 7, 0, 12,40,0);
		}
		if (cells[3][3].slots[3] != 0) {
			int doorOffset;
			if (cells[3][3].slots[3] == 1)
				doorOffset = 0;
			else
				doorOffset = 35 * 1;
			drawClipped(g, doorImage, 16,47, doorOffset, 0, 35,35-2,0);
		}
		if (cells[2][3].slots[3] != 0) {
			if (cells[2][3].slots[3] == 1)
				drawClipped(g, doorImage, 51, 60, 83, 0, 17,20-2,0);
			else
				drawClipped(g, doorImage, 51, 60, 83, 19, 17,20-2,0);
		}
		// End Doors

		// Draw Walls Left
		if (cells[4][2].slots[0] != 0){//FAR
			if(cells[4][2].slots[0]==1)drawClipped(g, wall05Img, -8,47, 48, 0, 24,45-12,8192);
			else drawClipped(g, wall05Img,-8,47, 72, 0, 24,45-12,8192);
		}
		//NEAR
		if (cells[4][3].slots[0] != 0){
			if(cells[4][3].slots[0]==1) {
				drawClipped(g, wall05Img, 40, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 16, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 40, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 16, 47, 72, 0, 24, 45 - 12, 0);
			}

			drawClipped(g, gapImage, 64, 48, 18, 0, 4, 45 - 12,0);
		}

		// Draw Walls Right
		if (cells[4][5].slots[0] != 0){
			if(cells[4][5].slots[0]==1) {
				drawClipped(g, wall05Img, 136, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 112, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 136, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 112, 47, 72, 0, 24, 45 - 12, 0);
			}
			drawClipped(g, gapImage, 160, 47, 18, 0, 4, 45 - 12,8192);
		}
		if (cells[4][6].slots[0] != 0){
			if(cells[4][6].slots[0]==1)
				drawClipped(g, wall05Img, 160, 47, 48, 0, 24, 45 - 12, 0);
			else
				drawClipped(g, wall05Img, 160, 47, 72, 0, 24, 45 - 12, 0);
		}
		if (cells[4][4].slots[0] != 0){
			if(cells[4][4].slots[0]==1) {
				drawClipped(g, wall05Img, 88, 47, 48, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 64, 47, 48, 0, 24, 45 - 12, 0);
			}
			else {
				drawClipped(g, wall05Img, 88, 47, 72, 0, 24, 45 - 12, 8192);
				drawClipped(g, wall05Img, 64, 47, 72, 0, 24, 45 - 12, 0);
			}
		}

		// Near Left
		if (cells[5][3].slots[0] != 0) {
			if (cells[5][3].slots[0] == 1)
				drawClipped(g, wall01Img, -6, 24, 0, 0, 47, 64, 8192);
			else
				drawClipped(g, wall01Img, -6, 24, 47, 0, 47, 64, 8192);
			drawClipped(g, gapImage, 41, 24, 12, 0, 6, 64,0);
		}
		// Near Right
		if (cells[5][5].slots[0] != 0) {
			if (cells[5][5].slots[0] == 1)
				drawClipped(g, wall01Img, 135, 24, 0, 0, 47, 64, 0);
			else
				drawClipped(g, wall01Img, 135, 24, 47, 0, 47, 64, 0);

			drawClipped(g, gapImage, 168, 24, 12, 0, 6, 64,8192);
		}
		// Wall directly in front
		if (cells[5][4].slots[0] != 0) {
			if (cells[5][4].slots[0] == 1) {
				drawClipped(g, wall01Img, 88, 24, 0, 0, 47, 64, 8192);
				drawClipped(g, wall01Img, 41, 24, 0, 0, 47, 64, 0);
			} else {
				drawClipped(g, wall01Img, 88, 24, 47, 0, 47, 64, 8192);
				drawClipped(g, wall01Img, 41, 24, 47, 0, 47, 64, 0);
			}
		}

		// Side walls of the corridor, right-hand side
		if (cells[5][4].slots[1] != 0) {
			if (cells[5][4].slots[1]==1)
				drawClipped(g, leftPanel, 135, 7, 0, 0, 35, 93, 8192);
			else drawClipped(g, leftPanel, 135, 7, 35, 0, 35, 93, 8192);
		}
		if (cells[4][4].slots[1] != 0) {
			if (cells[4][4].slots[1]==1)
				drawClipped(g, wall05Img, 112, 24, 0, 0, 24, 64, 8192);
			else
				drawClipped(g, wall05Img, 112, 24, 24, 0, 24, 64, 8192);
			// The seam strip is drawn only when no nearer side panel and no neighbouring slots[2]
			// piece would cover that edge.
			if(cells[5][4].slots[1] == 0 && cells[4][5].slots[2] == 0)
				drawClipped(g, gapImage, 136, 24, 0, 0, 13, 64, 8192);
		}
		if(cells[3][4].slots[1] != 0) {
			if (cells[3][4].slots[1]==1)
				drawClipped(g, wall01Img, 100, 48, 2*47, 0, 12, 33, 8192);
			else
				drawClipped(g, wall01Img, 100, 48, 53*2, 0, 12, 33,8192);
			if(cells[4][4].slots[1] == 0 && cells[3][5].slots[2] == 0)
				drawClipped(g, gapImage, 112, 48, 22, 0, 4, 34,8192);
		}
		if(cells[2][4].slots[1] != 0) {
			if (cells[2][4].slots[1]==1)
				drawClipped(g, wall01Img, 94, 60, 2*47, 34, 6, 17, 8192);
			else
				drawClipped(g, wall01Img, 94, 60, 50*2, 34, 6, 17,8192);
			if (cells[3][4].slots[1] == 0 && cells[2][5].slots[2] == 0)
				drawClipped(g, gapImage, 100, 60, 6, 26 * 2, 2, 18,8192);
		}

		// Side walls of the corridor, left-hand side
		if (cells[5][4].slots[3] != 0) {
			if (cells[5][4].slots[3]==1)
				drawClipped(g, leftPanel, 6, 7, 0, 0, 35, 93, 0);
			else drawClipped(g, leftPanel, 6, 7, 35, 0, 35, 93, 0);
		}
		if (cells[4][4].slots[3] != 0) {
			if (cells[4][4].slots[3]==1)
				drawClipped(g, wall05Img, 41, 24, 0, 0, 24, 64, 0);
			else
				drawClipped(g, wall05Img, 41, 24, 24, 0, 24, 64, 0);
			if(cells[5][4].slots[3] == 0 && cells[4][3].slots[2] == 0)
				drawClipped(g, gapImage, 29, 24, 0, 0, 13, 64,0);
		}
		if(cells[3][4].slots[3] != 0) {
			if (cells[3][4].slots[3]==1)
				drawClipped(g, wall01Img, 65, 48, 2*47, 0, 12, 33, 0);
			else
				drawClipped(g, wall01Img, 65, 48, 53*2, 0, 12, 33, 0);
			if(cells[4][4].slots[3] == 0 && cells[3][3].slots[2] == 0)
				drawClipped(g, gapImage, 61, 48, 22, 0, 4, 34, 0);
		}
		if(cells[2][4].slots[3] != 0) {
			if (cells[2][4].slots[3]==1)
				drawClipped(g, wall01Img, 76, 60, 2*47, 34, 7, 17, 0);
			else
				drawClipped(g, wall01Img, 76, 60, 50*2, 34, 7, 17, 0);
			if(cells[3][4].slots[3] == 0 && cells[2][3].slots[2] == 0)
				drawClipped(g, gapImage, 75, 60, 6, 26 * 2, 2, 18, 0);
		}

		// SHOW VIEW OUT Door
        if (escapeRequested) {
            g.setColor(0, 0, 0);
            g.fillRect(67, 44, 42, 42);
            drawClipped(g, wall01Img, 88 + fadeStep, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 8192);
            drawClipped(g, wall01Img, 67, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 0);
        }
		// stairs arrows
		if (cells[5][4].id == 1) {
			// Linear tile index in row-major order. For example, row 2 and cellRow 3 on a map 16
			// wide give 2 * 16 + 3 = 35.
			int idx = cells[5][4].row * mapWidth + cells[5][4].cellRow;
			// A matchTile result other than -1 means a match. Kind 1 draws the arrow at the top of
			// the view and kind 2 draws it at the bottom.
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 75,8,0,0,27,44,0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 35,bottomY-18,0,51,107,18,0);
		}
		// Arrows for farther cells are drawn only when no front wall in a nearer cell stands in
		// the way.
		if (cells[5][4].slots[0] == 0 && cells[4][4].id == 1) {
			int idx = cells[4][4].row * mapWidth + cells[4][4].cellRow;
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 63,20,28,0,51,32,0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 65,bottomY-20,0,44,46,7,0);
		}
		if (cells[5][4].slots[0] == 0 && cells[4][4].slots[0] == 0 &&cells[4][4].slots[2] == 0 && cells[3][4].id == 1) {
			int idx = cells[3][4].row * mapWidth + cells[3][4].cellRow;
			if (matchTile(idx, 1) != -1) drawClipped(g, arrowImage, 75,25, 47,32,26,14, 0);
			if (matchTile(idx, 2) != -1) drawClipped(g, arrowImage, 75,bottomY-22, 47,46,27,5, 0);
		}

		drawClipped(g, cornerImage,0,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);
		drawClipped(g, cornerImage,0,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,0,bottomY,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);
		drawClipped(g, cornerImage,0,screenHeight-6,0,0,cornerImage.getWidth(),cornerImage.getWidth(),0);

		drawClipped(g, cornerImage,screenWidth2-6,0,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,0,screenHeight-176,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		drawClipped(g, cornerImage,screenWidth2-6,screenHeight-176,0,0,cornerImage.getWidth(),cornerImage.getWidth(),90);
		g.setColor(255,255,255);
		g.drawRect(6,6,163,95);
		g.drawRect(6,bottomY + 6,163,92);
		// The compass and gold panel appear only in state 1, not in the other states that share
		// this view.
		if(screenState==1) {

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			g.setColor(255, 255, 255);
			g.drawImage(compassImage,74,8,0);
			// facing runs 0 to 3 for N, E, S and W. Any other value draws no letter.
			if (facing == 0) {
				g.drawString("N", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 2) {
				g.drawString("S", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 3) {
				g.drawString("W", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			} else if (facing == 1) {
				g.drawString("E", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
			}

			//GOLD
			g.setColor(0x7574A6);
			g.drawRect(120,8,46,13);
			g.setColor(0x000000);
			g.fillRect(121,9,45,12);
			drawClipped(g,badgeImage,120,8,0,0,17,14,0);
            drawText(g, "" + gold, 162, 10, Graphics.RIGHT | Graphics.TOP);
			//END GOLD
		}
    }

    // Dialogue shown before a boss fight, chosen by the current world
    private void drawBossTaunt(Graphics g) {
        int x = 10;
        int y = 124;
        // Drawing errors are printed and ignored, so a failed image never stops the paint.
        try {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            drawPanel(g, 0, 120, dialogWidth, 80);
            // For a worldId outside 0 to 2, only the panel and face are drawn.
            if (worldId == 0) {
                drawSprite(g, enemyImage, mapLayers, 59, 88, 80, 0, 16);
                drawText(g, "I thought you had balls!", x, y, 0);
                drawText(g, "Seems all you can do is brag!", x, y + 14, 0);
            } else if (worldId == 1) {
                drawSprite(g, enemyImage, mapLayers, 60, 88, 80, 0, 16);
                drawText(g, "Heh heh heh...Your thoughts will ", x, y, 0);
                drawText(g, "bring death to you!", x, y + 14, 0);
            } else if (worldId == 2) {
                drawSprite(g, enemyImage, mapLayers, 61, 88, 80, 0, 16);
                drawText(g, "Hah hah hah...I never believed that ", x, y, 0);
                drawText(g, "you would make it this far!", x, y + 14, 0);
            }
            g.drawImage(faceImage, 88, 81, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on screenState. Most in-game states draw the dungeon view first and then overlay
     * their own panel on top.
     */
    protected void paint(Graphics g) {
        // Resets the clip so the black fill covers the full 176x208 screen, whatever clip an
        // earlier paint left behind.
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        switch (screenState) {
            case 0:
                drawTitle(g);
                break;
            // States 16, 20, 21 and 22 fall through to this shared view and then add their own
            // message.
            case 1:
            case 16:
            case 20:
            case 21:
            case 22:
                drawMap(g);
                drawStatusPanel(g);
                if (screenState == 16) {
                    drawMessageBox(g);
                    drawText(g, "Oops! It's a trap!", 9, 106, 0);
                    break;
                }
                if (screenState == 20) {
                    // door opening animation, then the destination message
                    if (fadeStep <= 19) {
                        g.setColor(0, 0, 0);
                        g.fillRect(67, 44, 42, 42);
                        drawClipped(g, wall01Img, 88 + fadeStep, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 8192);
                        drawClipped(g, wall01Img, 67, 44, 73 + fadeStep, 20, 21 - fadeStep, 42, 0);
                        fadeStep += 5;
                        // This break keeps the destination message hidden until the animation
                        // ends.
                        break;
                    }
                    drawMessageBox(g);
                    // Worlds 0 and 2 always show the Sky City message. World 1 shows a destination
                    // only when playerX is 0 or 7. Any other case leaves an empty message box.
                    if (worldId != 0 && worldId != 2) {
                        if (worldId == 1 && playerX == 0) {
                            drawText(g, "To Daedalus", 9, 106, 0);
                            break;
                        }
                        if (worldId == 1 && playerX == 7) {
                            drawText(g, "To Red Tower", 9, 106, 0);
                        }
                        break;
                    }
                    drawText(g, "To Sky City of Bien", 9, 106, 0);
                    break;
                }
                // State 1 ends here with only the map and status panel. Only 21 and 22 fall
                // through to the teleport message.
                if (screenState != 21 && screenState != 22) {
                    break;
                }
                drawMessageBox(g);
                drawText(g, "Teleporting...", 9, 106, 0);
                break;
            case 2:
                drawMenu(g);
                break;
            case 3:
                drawStory(g);
                break;
            case 4:
                drawMap(g);
                drawInventory(g);
                break;
            case 5:
                drawMap(g);
                drawEquipment(g);
                break;
            case 6:
                drawMap(g);
                drawStatus(g);
                break;
            case 7:
            case 25:
            case 26:
                drawMap(g);
                drawShop(g);
                break;
            case 8:
                drawMap(g);
                drawStatusPanel(g);
                drawBattle(g);
                break;
            case 9:
                drawMap(g);
                drawStatusPanel(g);
                drawBattleResult(g);
                break;
            case 10:
                drawBossTaunt(g);
                break;
            case 11:
            case 15:
                drawMap(g);
                drawDialog(g);
                break;
            case 12:
                drawMap(g);
                drawStatusPanel(g);
                drawChest(g);
                break;
            case 13:
                drawGameOver(g);
                break;
            case 14:
                drawEnding(g);
                break;
            case 17:
                drawMapScreen(g);
                break;
            case 18:
                drawHelp(g);
                break;
            case 19:
                drawAbout(g);
                break;
            case 23:
                drawSaveScreen(g);
                break;
            case 24:
                drawLoadScreen(g);
                break;
            case 27:
                drawOptions(g);
                break;
            case 29:
                drawConfirm(g);
                break;
            default:
                break;
        }
    }

    public void playTrack(int track) {
        if (!soundOn) {
            return;
        }
        if (track == -1) {
            return;
        }
        try {
            // Stops whatever is playing before a new Player is built, so two tracks never play at
            // once.
            if (currentTrack != -1) {
                stopTrack(currentTrack);
            }
            loadTrack(track);
            // players[track] is null here if it was never created. In that case currentTrack is
            // not updated.
            if (players[track] != null) {
                players[track].prefetch();
                players[track].start();
                currentTrack = track;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears currentTrack even when track is not the one playing, so after this call playTrack
     * will not stop anything.
     */
    public synchronized void stopTrack(int track) {
        if (!soundOn) {
            return;
        }
        if (track == -1) {
            return;
        }
        if (players[track] != null) {
            try {
                players[track].stop();
                players[track].deallocate();
                currentTrack = -1;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stopTrack does nothing while sound is off, but the deallocate below still runs for every
     * existing Player.
     */
    public void stopAllTracks() {
        for (int i = 0; i < players.length; i++) {
            stopTrack(i);
            if (players[i] != null) {
                players[i].deallocate();
            }
        }
    }

    // Tracks 0 and 3 play once, all others loop
    private void loadTrack(int track) {
        // Every call builds a new Player and replaces the one stored for this track. If creation
        // fails, the earlier entry is left in place.
        InputStream stream = getClass().getResourceAsStream("/sound/" + track + ".mid");
        try {
            players[track] = Manager.createPlayer(stream, "audio/midi");
            if (track != 3 && track != 0) {
                // The loop count is set before realize and start, because MMAPI rejects it once a
                // Player is started. A count of -1 loops without end.
                players[track].setLoopCount(-1);
            } else {
                players[track].setLoopCount(1);
            }
            players[track].realize();
            // Registers this canvas to receive events from each Player it creates.
            players[track].addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the references so the garbage collector can reclaim the images. drawMap calls getWidth
     * on ceilingImg, so it must not run until these are loaded again.
     */
    private void releaseImages() {
        ceilingImg = null;
        bottomBorder = null;
        wall01Img = null;
        gapImage = null;
        leftPanel = null;
        wall05Img = null;
        doorImage = null;
        backdrop = null;
        itemIcons = null;
        arrowImage = null;
        System.gc();
    }

    /**
     * Returns null if the resource is missing or cannot be decoded, so callers must handle null.
     */
    private Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage("/image/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Returns the offset of the PNG "PLTE" chunk tag, or -1 if absent
    public int findPaletteChunk(byte[] data, int length) {
        for (int i = 0; i < length - 3; i++) {
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                return i;
            }
        }
        return -1;
    }
} // end class GameCanvas
