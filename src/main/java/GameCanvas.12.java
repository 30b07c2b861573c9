import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable,PlayerListener {
	final byte configByte;
	short[] unitStats;
	byte[][][] mapLayers;
	byte[][] dataRows;
	byte[][] extraData;
	int worldId;
	int floorNum;
	int mapWidth;
	int mapHeight;
	int playerX;
	int playerY;
	int prevX;
	int prevY;
	int flag6;
	int screenWidth;
	int counter3;
	int screenState;
	int legendMode;
	int auxIndex;
	//one bit per visited cell, per world and floor
	byte[][][] visitedMap;
	int stairsChoice;
	int chestChoice;
	boolean flag1;
	byte item;
	boolean goingDown;
	int cachf;
	int info3;
	boolean flag2;
	int inputDelay;
	int pageCount;
	Vector messages2;
	int gold;
	int[] partySlots;
	boolean toggled;
	int demonCount;
	int[][] attackTable;
	int stage;
	int listIndex;
	boolean stateFlag;
	boolean updateFlag;
	int actor;
	int status2;
	MapCell[][] mapCells;
	boolean canFuse;
	boolean busy;
	boolean hasDemon;
	Image backdrop;
	Image background;
	Image buttonImg;
	Image cacha;
	Image extraImage;
	Image overlayImage;
	Image cachb;
	int info5;
	int info6;
	int dialogX;
	int dialogY;
	int dialogWidth;
	int dialogHeight;
	int auxCount;
	long auxLong;

	/**
	 * walls index 0 top, 1 right, 2 bottom, 3 left. Only cells with state 1 are drawn.
	 */
	class MapCell {
		int state;
		int x;
		int y;
		int[] walls = new int[4];
	}

	private void drawRecipeList(Graphics g){
			int x=12;
			int x2=120;
			int y=80;
			int s=16;
			// Keeps the visible window info5..info6 around listIndex, moving it by at most one row
			// per call. info6 is capped at demonCount-2.
			int ex=demonCount-2;
			if(ex<info6)
				info6=ex;
			if(listIndex>info6){
				info6++;
				info5++;
			} else if(listIndex<info5){
				info5--;
				info6--;
			}
			drawText(g,"Name",x,y,0);
			drawText(g,"Create",x2,y,0);
			try{
				for(int i=info5;i<=info6;i++){				
					drawText(g,demonNames[getUnit(attackTable[i][0]).nameIndex]+"",x,y+25+s*(i-info5),0);
					// A second column of -1 is shown as three dashes instead of a name.
					if(
						attackTable[i][1]==-1){
						for(int k=0;k<3;k++){
							g.setColor(255,255,255);
							g.drawLine(x2+(k*13),y+25+s*(i-info5)+5,x2+(k*13)+7,y+25+s*(i-info5)+5);
						}
					} else {
						drawText(g,demonNames[attackTable[i][1]]+"",x2,y+25+s*(i-info5),0);
					}
					if(listIndex==i){
						g.setColor(247,144,29);
						g.drawRect(x-2,y-1+25+(i-info5)*s,157,14);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			// Each message reuses the same box, so when several flags are false the last one drawn
			// covers the others.
			if(!canFuse){
					drawBox(g,2,134,170,70);
					drawText(g,"They can't fuse together!",10,142,0);
					drawArrow(g,162,196,3);
			}
			if(!busy){
				drawBox(g,2,134,170,70);
				drawText(g,"Sorry...Your level is not enough.",10,140,0);
			}
			if(!hasDemon){
				drawBox(g,2,134,170,70);
				drawText(g,"You already have the demon!",10,140,0);
			}
	}
	//===========
	private void drawGuardList(Graphics g){
		g.drawImage(background,20,61,0);
		drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
		int j=5;
		if(inputDelay==0){
			drawText(g,"Guard: ",9,106,0);
		}
		// A page holds 5 lines, counting the "Guard: " header as one. For example, 9 messages give
		// (9+1)/5=2, and since 10%5==0 that drops to 1.
		pageCount=(messages2.size()+1)/5;
		if((messages2.size()+1)%5==0)
			pageCount--;
		if(inputDelay==0){
			for(int i=0; i<j-1; i++){
				if(i<messages2.size())
				drawText(g,(String)(messages2.elementAt(i)),9,106+(i+1)*14,0);
				
			}
		} else {
			// After the first page, index i-1 skips the header's slot. The loop bound allows i up
			// to messages2.size().
			for(int i=inputDelay; i<j+inputDelay; i++){
				if(i<messages2.size()+1)
				drawText(g,(String)(messages2.elementAt(i-1)),9,106+(i-inputDelay)*16,0);
			}
		}
		drawArrow(g,163,195,3);
	}
	private void drawStairsPrompt(Graphics g){
			drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
			if(goingDown){
					drawText(g,"Proceed downstairs?",9,106,0);
					drawYesNo(g,stairsChoice);
			} else {
					drawText(g,"Proceed upstairs?",9,106,0);
					drawYesNo(g,stairsChoice);
			}
	}
	private void drawChest(Graphics g){
		// item 0 means the chest is still closed and asks to open it. Items 1 to 4 show what was
		// found. An already opened chest is shown only in screen state 7.
		if(!flag1){
					if(item == 0){
						drawClipped(g,buttonImg,69,78,0,27,39,22,0);
						drawBox(g,dialogX,dialogY,dialogWidth,dialogHeight);
						drawText(g,"Open the chest?",9,106,0);
						drawYesNo(g,chestChoice);
					} else {
						drawClipped(g,buttonImg,69,73,0,0,39,27,0);
						if(item == 1){
							drawListFrame(g);
							drawText(g,"Got 500 Macca!",9,106,0);
						} else if(item == 2){
							drawListFrame(g);
							drawText(g,"Got 1 Bead!",9,106,0);
						} else if(item == 3){
							drawListFrame(g);
							drawText(g,"Obtained [Tabasa's Statue]!",9,106,0);
						} else if(item == 4){
							drawListFrame(g);
							drawText(g,"Obtained [White Dragon Orb]!",9,106,0);
						}
					}
		} else {
			if(screenState == 7){
				drawClipped(g,buttonImg,69,73,0,0,39,27,0);
				drawListFrame(g);
				drawText(g,"The chest had been opened.",9,106,0);
			}
		}
	}
	private void drawMap(Graphics g){
		g.setColor(0,0,0);
		g.fillRect(0,0,128,128);
		buildView();
		int w=mapWidth;
    	int h=mapHeight;
    	if(w>8)
			w=8;
    	if(h>8)
			h=8;
    	int mscale=12;
		// Centres at most 8x8 cells of 12 pixels. For example, screenWidth 176 with w 8 gives
		// 88-48=40.
		int mx=screenWidth/2-(w/2)*mscale;
		int my=screenWidth/2-(h/2)*mscale-12;
    	for(int y=0;y<8;y++){
			for(int x=0;x<8;x++){	
			   	if(mapCells[y][x].state==1){ 
				//===如果存在===
					g.setColor(0,128,0);
					g.fillRect(mx+x*mscale,my+y*mscale,mscale,mscale);
					drawHorizontalWall(g,mapCells[y][x].walls[0],mx+x*mscale,my+y*mscale);
					drawHorizontalWall(g,mapCells[y][x].walls[2],mx+x*mscale,my+y*mscale+mscale-1);		
					drawVerticalWall(g,mapCells[y][x].walls[3],mx+x*mscale,my+y*mscale);
					drawVerticalWall(g,mapCells[y][x].walls[1],mx+x*mscale+mscale-1,my+y*mscale);
					// Row-major map index of the cell passed to matchTile.
					int type=mapCells[y][x].y*mapWidth+mapCells[y][x].x;
					// Only the first matching tile kind gets an icon, so this order sets priority.
					if(matchTile(type,6)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,57,0,10,10,0);
					} else if(matchTile(type,11)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,77,0,10,10,0);
					} else if(matchTile(type,4)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+1,my+y*mscale+1,67,0,10,10,0);
					} else if(matchTile(type,1)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,32,1,8,9,0);
					} else if(matchTile(type,2)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,40,1,8,9,0);
					} else if(matchTile(type,3)!=-1){
						drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,48,2,8,8,0);
					}
					//player marker, drawn by facing direction
					if(mapCells[y][x].x==playerX&&mapCells[y][x].y==playerY){
							// flag6 values 2, 3 and 1 take the sprites at 8, 16 and 24, not in
							// numeric order.
							if(flag6==0){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,0,2,8,8,0);//上
							} else if(flag6==2){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,8,2,8,8,0);
							} else if(flag6==3){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,16,2,8,8,0);
							} else if(flag6==1){
								drawClipped(g,backdrop,mx+x*mscale+2,my+y*mscale+2,24,2,8,8,0);
							}
					}		
				}
			}  	
		}
		g.setColor(255,255,255);
		g.drawRect(mx,my,8*mscale,8*mscale);
		g.drawLine(0,140,176,140);
		if(worldId==0)
			drawText(g,"Daedalus "+floorNum+"F",10,140+10,0);	
		else if(worldId==1)
			drawText(g,"Sky City of Bien "+floorNum+"F",10,140+10,0);
		else if(worldId==2)
			drawText(g,"Red Tower "+floorNum+"F",10,140+10,0);
		//===========
		if(legendMode==1){
			int cx=mx+6;
			int tx=90;
			int ty=my+15;
			int step=14;
			drawBox(g,mx-7,my,110,110);
			drawClipped(g,backdrop,cx,ty,0,0,24,10,0);
			drawClipped(g,backdrop,cx+25,ty,24,0,8,10,0);
			drawText(g,"Location",tx,ty,0);
			drawClipped(g,backdrop,cx,ty+step,32,0,16,10,0);
			drawText(g,"Stairs",tx,ty+step,0);
			drawClipped(g,backdrop,cx,ty+step*2,48,0,8,10,0);
			drawText(g,"Elevator",tx,ty+step*2,0);
			drawClipped(g,backdrop,cx,ty+step*3,57,0,10,10,0);
			drawText(g,"Dark Area",tx,ty+step*3,0);
			drawClipped(g,backdrop,cx,ty+step*4,67,0,10,10,0);
			drawText(g,"Exit",tx,ty+step*4,0);
			drawClipped(g,backdrop,cx,ty+step*5,77,0,10,10,0);
			drawText(g,"Shop",tx,ty+step*5,0);
		}
	}
	/**
	 * Type 0 draws nothing. Type 2 leaves a 4-pixel gap in the middle of the 12-pixel edge. Any
	 * other value draws the edge solid.
	 */
	private void drawHorizontalWall(Graphics g,int t,int x,int y){
		if(t==0) return;
		if(t==2){
			g.setColor(0,255,0);
			g.drawLine(x,y,x+3,y);
			g.drawLine(x+8,y,x+11,y);
		} else {
			g.setColor(0,255,0);
			g.drawLine(x,y,x+11,y);
		}
	}
	private void drawVerticalWall(Graphics g,int t,int x,int y){
		if(t==0)
			return;
		if(t==2){
			g.setColor(0,255,0);
			g.drawLine(x,y,x,y+3);
			g.drawLine(x,y+8,x,y+11);
		} else {
			g.setColor(0,255,0);
			g.drawLine(x,y,x,y+11);
		}
	}
	/**
	 * Sets the cell's bit in the visited bitmap. Rows take mapWidth/8 bytes, so the width is
	 * expected to be a multiple of 8. For example, on a 16-wide map cell (10,3) is byte 2*3+1=7,
	 * bit 2. Floors count from 1.
	 */
	private void markVisited(int x,int y){
		int bit=1;
		int col=x/8;
		int shift=x%8;
		int rowBytes=mapWidth/8;
		byte v=visitedMap[worldId][floorNum-1][rowBytes*y+col];
		byte mask=(byte)(bit<<shift);
		// Writes only when the bit is still clear.
		if((v&mask)==0){
			visitedMap[worldId][floorNum-1][rowBytes*y+col]=(byte)(v|mask);
		}
	}
	/**
	 * Returns 1 if the cell's bit is set, else 0, using the same byte and bit layout as
	 * markVisited.
	 */
	private int isVisited(int x,int y){
		int bit=1;
		int col=x/8;
		int shift=x%8;
		int rowBytes=mapWidth/8;
		if((visitedMap[worldId][floorNum-1][rowBytes*y+col]&(byte)(bit<<shift))==0){
			return 0;
		}
		return 1;
	}
	/**
	 * Runs its body only on every fourth call.
	 */
	private void updateBattle(){
	        counter3++;
			if(counter3>=4){
			counter3=0;
			int i=0;
			// Visits units 0 and 1, then jumps to partySlots[0] if one is set, then stops.
			while(i<7){
				if(i>=2&&i!=partySlots[0]){
					if(getUnit(i).hasName==32768){
						if(getUnit(i).offset==0){
								getUnit(i).countB+=2;
								if(getUnit(i).countB>getUnit(i).countC){
										getUnit(i).countB=getUnit(i).countC;
								}
								if(getUnit(i).countD>0){
										getUnit(i).countE++;
										if(getUnit(i).countE>getUnit(i).countD){
												getUnit(i).countE=getUnit(i).countD;
										}
								}
						}
					}
				} else {
					if(getUnit(i).offset==4096||getUnit(i).offset==4){
						getUnit(i).countB-=2;
					} else if(getUnit(i).offset==1){
						getUnit(i).countB-=1;
					}
					// A countB of zero or less marks the unit with offset 32768.
					if(getUnit(i).countB<=0){
						getUnit(i).offset=32768;
					}
				}
				if(i==1&&partySlots[0]==-1){
					break;
				}
				//after the two leaders, visit only the summoned demon
				if(i==1&&partySlots[0]!=-1){
					i=partySlots[0];
					continue;
				}
				if(i==partySlots[0]){
					break;
				}
				i++;
			}
			// Each tick costs gold equal to field 9 of the demon's 14-short stats entry. Once gold
			// is exhausted it is held at 0 and the demon loses 2 countB per tick instead.
			if(partySlots[0]!=-1){
				gold-=unitStats[14*getUnit(partySlots[0]).nameIndex+9];
				if(gold<=0){
				gold=0;
				getUnit(partySlots[0]).countB-=2;
				if(getUnit(partySlots[0]).countB<=0)
					getUnit(partySlots[0]).offset=32768;
				}
			}
		
			// Only when both units 0 and 1 are down does the game-over stage load. Otherwise at
			// most one party slot is cleared per tick, slot 0 first.
			if(getUnit(0).offset==32768&&getUnit(1).offset==32768){
				releaseImages();
				System.gc();
				loadStage();
				screenState=10;
			} else {
				if(partySlots[0]!=-1&&getUnit(partySlots[0]).offset==32768){
					getUnit(partySlots[0]).hasName=32768;
					partySlots[0]=-1;
					shiftQueue();		
				} else {
					if(partySlots[1]!=-1&&getUnit(partySlots[1]).offset==32768){
						getUnit(partySlots[1]).hasName=32768;
						partySlots[1]=-1;
						shiftQueue();
					}
				}
			}
			}
	}
	/**
	 * Stage row is worldId+59. Its image name is field 13 of that 14-short entry; for worldId 2
	 * that is unitStats[14*61+13]=unitStats[867].
	 */
	private void loadStage(){
			stage=worldId+59;
			cacha=loadImage(unitStats[14*stage+13]+"");
			cachb=loadImage("gameover");
			playSound(3);
			cachf=0;
			mapLayers=loadDrawPositions(stage);
			actor=-1;
			status2=-1;
	}
	private void handleInput(int ki){
		int id=0;

		if(ki==1){//直进
			movePlayer(flag6);
			updateView(flag6,0);
			updateBattle();
		} else if(ki==4){//switch
			flag6=oppositeDirection(flag6);
			updateView(flag6,0);
		} else if (ki==5){
			// The &3 wraps the turn, so 0 becomes 3 and 3 becomes 0.
			flag6=(-1+flag6)&3;
			updateView(flag6,0);
		} else if (ki==6){
			flag6=(1+flag6)&3;
			updateView(flag6,0);
		} else if(ki==7){
			// The move happens on the fourth call, when info3 goes 5, 10, 15, 20. Then it resets
			// and returns to screen state 1.
			info3+=5;
			if(info3>19){
				movePlayer(flag6);
				updateBattle();
				updateView(flag6,0);
				screenState=1;
				info3=0;
				flag2=false;
			}
		}
	}
	private void movePlayer(int dir){
		prevX=playerX;
		prevY=playerY;
		// Directions run clockwise: 0 is -y, 1 is +x, 2 is +y, 3 is -x. A move off the map edge is
		// ignored, but prevX/prevY are still overwritten.
		if(dir == 0) {
			if(playerY!=0) {
				playerY--;
			}
		} else if(dir == 1) {
			if(playerX!=mapWidth-1){
				playerX++;
			}
		} else if(dir == 2) {
			if(playerY!=mapHeight-1){
				playerY++;
			}
		} else if(dir == 3) {
			if(playerX!=0) {
				playerX--;
			}
		}
	}
	/**
	 * Maps 0 to 2 and 1 to 3 and back. A dir outside 0..3 throws.
	 */
	private int oppositeDirection(int dir) {
        return new int[]{2,3,0,1}[dir];
    }
	/**
	 * Rebuilds the 8x8 minimap cells from a 6x6 window, rotated so the facing direction points to
	 * row 0. For every direction the player's own cell lands at column 4, row 5. Rows 6 and 7 stay
	 * cleared.
	 */
	private void updateView(int dir,int type){
		int px=playerX;
		int py=playerY;
		int rangs=4;
		int rangs2=5;
		int sw=6;
		int sh=6;
		// Every cell is reset first, so cells outside the map or not set by setCell keep state 0
		// and are skipped when drawn.
		for(int y=0;y<8;y++){
			for(int x=0;x<8;x++){
				mapCells[y][x].state=0;
				mapCells[y][x].x=0;
				mapCells[y][x].y=0;
				mapCells[y][x].walls[0]=0;
				mapCells[y][x].walls[1]=0;
				mapCells[y][x].walls[2]=0;
				mapCells[y][x].walls[3]=0;				
			}
		}
		//front=0,right=1,back=2,left=3			
		if(dir==0){
			px=px-rangs;
			py=py-rangs2;
		} else if(dir==1){
			px=px+rangs2;
			py=py-rangs;
		} else if(dir==2){
			px=px+rangs;
			py=py+rangs2;
		} else if(dir==3){
			px=px-rangs2;
			py=py+rangs;
		}
		for (int y=0;y<sh;y++) { 
			for (int x=0;x<sw;x++) {
				int x2=0;
				int y2=0;
	            if(dir==0){//前
	            	x2=px+x;
	            	y2=py+y;
	            } else if(dir==1){//右
	            	x2=px-y;
	            	y2=py+x;
	            } else if(dir==2){//背
	            	x2=px-x;
	            	y2=py-y;
	            } else if(dir==3){//左
	            	x2=px+y;
	            	y2=py-x;
	            }
					setCell(x2,y2,x,y);
        	}
      	}
		// Only type 0 gets the wall clearing below.
		if(type!=0)
			 return;
		
		//clear the walls between cells that open sides join
		if(getCellSide(0,0,0)!=0){
			mapCells[4][4].walls[3]=0;
			mapCells[4][4].walls[1]=0;
			mapCells[3][4].walls[3]=0;
			mapCells[3][4].walls[1]=0;
			mapCells[2][4].walls[3]=0;
			mapCells[2][4].walls[1]=0;
		}
		if(getCellSide(0,0,-1)!=0){
			mapCells[3][4].walls[3]=0;
			mapCells[3][4].walls[1]=0;
			mapCells[2][4].walls[3]=0;
			mapCells[2][4].walls[1]=0;
		}
		if(getCellSide(0,0,-2)!=0){
			mapCells[2][4].walls[3]=0;
			mapCells[2][4].walls[1]=0;
		}
		if(
		(
		getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(
		getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0
		)||
		(getCellSide(0,0,0)!=0&&getCellSide(3,0,0)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)
		){
			mapCells[4][3].walls[0]=0;
			mapCells[3][3].walls[2]=0;
		}
		if(
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(1,0,0)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)
		){
			mapCells[4][5].walls[0]=0;
			mapCells[3][5].walls[2]=0;
		}
		if(
		(getCellSide(3,0,-1)!=0&&getCellSide(3,0,-2)!=0)||
		(getCellSide(3,0,-1)!=0&&getCellSide(0,0,-1)!=0)||
		(getCellSide(0,0,-1)!=0&&getCellSide(0,-1,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-2)!=0)
		){
			mapCells[3][3].walls[0]=0;
			mapCells[2][3].walls[2]=0;
		}
		if(
		(getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)
		){
			mapCells[3][2].walls[0]=0;
			mapCells[2][2].walls[2]=0;
		}
		if(
		(getCellSide(1,0,-1)!=0&&getCellSide(1,0,-2)!=0)||
		(getCellSide(1,0,-1)!=0&&getCellSide(0,0,-1)!=0)||
		(getCellSide(0,0,-1)!=0&&getCellSide(0,1,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-2)!=0)
		){
			mapCells[3][5].walls[0]=0;
			mapCells[2][5].walls[2]=0;
		}
		if(
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		(getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)
		){
			mapCells[3][6].walls[0]=0;
			mapCells[2][6].walls[2]=0;
		}
		if((getCellSide(0,0,0)!=0&&getCellSide(0,-1,0)!=0)||
		(getCellSide(0,-1,0)!=0&&getCellSide(3,0,-1)!=0)||
		getCellSide(3,0,0)!=0&&getCellSide(3,0,-1)!=0){
			mapCells[3][3].walls[3]=0;
			mapCells[3][2].walls[1]=0;
		}
		if((getCellSide(0,0,0)!=0&&getCellSide(0,1,0)!=0)||
		(getCellSide(0,1,0)!=0&&getCellSide(1,0,-1)!=0)||
		getCellSide(1,0,0)!=0&&getCellSide(1,0,-1)!=0){
			mapCells[3][5].walls[1]=0;
			mapCells[3][6].walls[3]=0;
		}
		if((getCellSide(0,0,-1)!=0&&getCellSide(0,-1,-1)!=0)||
		(getCellSide(0,-1,-1)!=0&&getCellSide(3,0,-2)!=0)||
		getCellSide(3,0,-1)!=0&&getCellSide(3,0,-2)!=0||getCellSide(0,-1,-2)!=0){
			mapCells[2][3].walls[3]=0;
			mapCells[2][2].walls[1]=0;
		}
		if((getCellSide(0,0,-1)!=0&&getCellSide(0,1,-1)!=0)||
		(getCellSide(0,1,-1)!=0&&getCellSide(1,0,-2)!=0)||
		getCellSide(1,0,-1)!=0&&getCellSide(1,0,-2)!=0||getCellSide(0,1,-2)!=0){
			mapCells[2][5].walls[1]=0;
			mapCells[2][6].walls[3]=0;
		}
		if((getCellSide(0,0,0)!=0)&&getCellSide(3,0,0)!=0){
				mapCells[3][3].walls[3]=0;
				mapCells[3][2].walls[1]=0;
				mapCells[3][2].walls[0]=0;
				mapCells[2][2].walls[2]=0;
		}
		if((getCellSide(0,0,0)!=0)&&getCellSide(1,0,0)!=0){
			mapCells[3][5].walls[1]=0;
			mapCells[3][6].walls[3]=0;
			mapCells[3][6].walls[0]=0;
			mapCells[2][6].walls[2]=0;
		}
		if(getCellSide(3,0,0)!=0){
			mapCells[5][3].walls[3]=0;
			mapCells[5][2].walls[0]=0;
		}
		if(getCellSide(1,0,0)!=0){
			mapCells[5][5].walls[1]=0;
			mapCells[5][6].walls[0]=0;
		}
		if((getCellSide(0,0,-1)!=0)&&(getCellSide(3,0,-1)!=0)){
			mapCells[2][3].walls[3]=0;
		}
		if((getCellSide(0,0,-1)!=0)&&(getCellSide(1,0,-1)!=0)){
			mapCells[2][5].walls[1]=0;
		}
	}
}
