import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

final byte battleFlags;
final byte OP_SHAKE;
final byte OP_WARP;
final byte OP_COUNT;

byte[] eventScript;

String[] raceNames;

byte[][] tileData;
int screenWidth2, screenHeight;
int mapWidth, mapHeight;
int playerX, playerY, facing, phase;
int counter, animFrame3;
boolean paused;
int inputDelay, pageCount;
Vector messages2;
Random random;
int gold;
int[] partySlots;
boolean fusionReady;
int[][] attackGrid;
int[] battleMembers;
int demonCount, escapeChance;
int dialogChoice;
boolean canSave, canCast2;
Cell[][] cells;
int cellX;
int animFrame;
int attackIndex, attackSource, attackTarget;
boolean inFusion, busy;
Image arrowImg;
Image cursorImg;
Image background;
Image barImg;
Image dialogImage;
Image badgeImage;
int scrollTop, listEnd, dialogX, dialogY, dialogWidth, dialogHeight;
byte[] floors;
int cost;
boolean canIncrease;
String[] actionNames;
String[] demonMenu;
String[] fusionMenu;
String[] dialogMenu;
long timestamp;

class Cell{
	int id, cellRow, row;
	int[] slots=new int[4];
}

public Image loadImage(String directory,String file){
	Image image = null;
	DataInputStream dataInputStream;
	int[] temp = null;
	try{
		// The palette comes from a .dat file holding a 4-byte count followed by that many bytes.
		// If this read fails, temp stays null and the palette loop below throws, so the method
		// returns null.
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+directory+".dat"));
		int length = 0;
		length = dataInputStream.readInt();
		temp = new int[length];
		for (int i = 0; i < length; i++){
			byte result = dataInputStream.readByte();
			temp[i] = ((result<0)?result+256:result);
		}
	}catch (Exception e){
		e.printStackTrace();
	}
	try{
		int imageLength = 0;
		// The PNG is opened twice: the first pass only counts its bytes so the buffer can be sized
		// exactly.
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+file+".png"));
		while ((dataInputStream.read()) != -1){
			imageLength++;
		}
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/image/"+file+".png"));
		byte[] buffer = new byte[imageLength];
		dataInputStream.read(buffer, 0, imageLength);
		
		
		final int plteIndex = indexOfPlteChunk(buffer, imageLength);
		// In a PNG chunk the 4-byte length comes 8 bytes before the data and the 4-byte type comes
		// 4 bytes before it, so index points at the first palette byte.
		int index = plteIndex + 4;
		
		for (int n = 0; n < temp.length; ++n) {
			buffer[index + n]=toByteValue(temp[n]);
		}
		
		int   size2 = ((((((buffer[index - 8] << 24) & 0xFF000000) | ((buffer[index - 7] << 16) & 0xFF0000)) | ((buffer[index - 6] <<  8) & 0xFF00)) | (buffer[index - 5] & 0xFF)));
		
		// A PNG chunk CRC covers the type bytes plus the data, so it has to be recomputed after
		// the palette is replaced or the decoder rejects the image.
		int crc32 = Crc32.compute(buffer,index - 4,  size2 + 4);
		
		buffer[index + size2 + 0] = (byte)((crc32 >>> 24) & 0xFF);
		buffer[index + size2 + 1] = (byte)((crc32 >>> 16) & 0xFF);
		buffer[index + size2 + 2] = (byte)((crc32 >>> 8)  & 0xFF);
		buffer[index + size2 + 3] = (byte)((crc32)        & 0xFF);
		
		image = Image.createImage(buffer, 0, imageLength);
		dataInputStream.close();
		return image;
	}catch (Exception e){
		e.printStackTrace();
	}
	return image;
}
/**
 * Values from 0 to 255 are narrowed to a signed byte. For example, 200 becomes -56, which keeps
 * the same bit pattern.
 */
public byte toByteValue(int result){
	
	return (result <= -1) ? (byte)(result + 256) : (byte)result;
}
/**
 * Draws a 4x8 or 8x4 white triangle: 0 points left, 1 right, 2 up, 3 down.
 */
void drawArrow(Graphics g,int x, int y,int direction){
	g.setColor(255,255,255);
	if (direction == 0){
		g.drawLine(x + 1, y + 3, x + 1, y + 4);
		g.drawLine(x + 2, y + 2, x + 2, y + 5);
		g.drawLine(x + 3, y + 1, x + 3, y + 6);
		g.drawLine(x + 4, y, x + 4, y + 7);
	}else if (direction == 1){
		g.drawLine(x + 1, y, x + 1, y + 7);
		g.drawLine(x + 2, y + 1, x + 2, y + 6);
		g.drawLine(x + 3, y + 2, x + 3, y + 5);
		g.drawLine(x + 4, y + 3, x + 4, y + 4);
	}else if (direction == 2){
		g.drawLine(x + 3, y, x + 4, y);
		g.drawLine(x + 2, y + 1, x + 5, y + 1);
		g.drawLine(x + 1, y + 2, x + 6, y + 2);
		g.drawLine(x, y + 3, x + 7, y + 3);
	}else if (direction == 3){
		g.drawLine(x, y, x + 7, y);
		g.drawLine(x + 1, y + 1, x + 6, y + 1);
		g.drawLine(x + 2, y + 2, x + 5, y + 2);
		g.drawLine(x + 3, y + 3, x + 4, y + 3);
	}
}
/**
 * Counts the filled entries at the front of the two party slots; -1 marks an empty slot.
 */
public int queueLength(){
	int i;
	for (i = 0; i < 2 && partySlots[i] >= 0; i++){
	}
	return i;
}
/**
 * Slot 1 moves forward only when slot 0 is empty.
 */
public void shiftQueue(){
	if (partySlots[0] >= 0)
		return;
	partySlots[0] = partySlots[1];
	partySlots[1] = -1;
}
/**
 * Returns a value from 0 to i-1. nextInt() % i is negative for about half of all draws, so those
 * are redrawn. i must be positive, or the modulo throws.
 */
public int randomInt(int i){
	while (true){
		int r = (random.nextInt() % i);
		if (r < 0)
			continue;
		return r;
	}
}
/**
 * Chance in ten is 8-2*(value-1): a value of 1 gives 80%, 3 gives 40%, and 5 or more never
 * triggers.
 */
public boolean rollEncounter(){
	int mod=attackGrid[0][0]-1;
	mod = 8-(2*mod);
	if (randomInt(10) < mod){
		return true;
	}
	return false;
}
private void drawClipped(Graphics g, Image image, int x0, int y0, int texU, int texV, int w, int h, int direction){
	int originalClipWidth, originalClipHeight;
	originalClipWidth = 176;
	originalClipHeight = 208;
	if (direction == 0){
		g.setClip(x0, y0, w, h);
		g.drawImage(image, x0 - texU, y0 - texV, 0);

	}else if (direction == 8192){
		g.setClip(x0, y0, w, h);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(image, x0 - image.getWidth() + texU + w,
				y0 - texV, 0, direction);
	}else if (direction == 16384){
		// vertical flip draws nothing
	}else if (direction == 32768){
		g.setClip(x0 - (w / 2), y0 - h, w, h);
		g.drawImage(image, x0 - texU - (w / 2), y0 - texV - h,
				0);

	}else if (direction == 90){
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(image, x0 - texV, y0 - (image.getWidth() - texU - w),
				0, direction);
	}
	// Every call resets the clip to the full 176x208 screen, whatever clip the caller had.
	g.setClip(0, 0, originalClipWidth, originalClipHeight);

}
private void drawBox(Graphics g, int x, int y, int width, int height){
	g.setColor(255, 255, 255);
	g.drawRect(x, y, width, height);
	g.setColor(0, 0, 0);
	// drawRect covers width+1 pixels, so the fill is inset by one to keep the white border.
	g.fillRect(x + 1, y + 1, width - 1, height - 1);
}
private void drawListFrame(Graphics g){
	drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
	drawArrow(g, 163, 195, 3);

}
private void drawText(Graphics g, String text, int x, int y, int anchor){
	g.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
	g.setColor(255, 255, 255);
	g.drawString(text, x, y, anchor);
}
private void drawMenu(Graphics g, String[] choices, int x, int y, int spacing, int cursor){
	for (int i = 0; i < choices.length; i++){
		drawText(g, choices[i], x, y + (spacing * i), 0);
	}
	g.setColor(255, 0, 0);
	// The selected entry is drawn again in red over its white text. A cursor out of range
	// highlights nothing.
	for (int i = 0; i < choices.length; i++){
		if (cursor == i)
			g.drawString(choices[i], x, y + (spacing * i), 0);
	}
}
private void drawYesNo(Graphics g, int dialogChoice){
	drawBox(g, 120, 120, 40, 35);
	drawText(g, "Yes", 134, 125, 0);
	drawText(g, "No", 134, 141, 0);
	g.setColor(255, 0, 0);
	if (dialogChoice == 0){
		g.drawString("Yes", 134, 125, 0);
	}else {
		g.drawString("No", 134, 141, 0);
	}
}
private void loadCellEdges(int x, int y, int col,int row){
	int[] shifts = { 0, 2, 4, 6 };
	if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight){
		if (isVisited(x, y) == 0)
			return;
		int s = 0;
		// Each map byte packs four 2-bit sides in bits 0-1, 2-3, 4-5 and 6-7. For example, 0xE4
		// gives 0,1,2,3, and 3 is stored as 2.
		int par = eventScript[(y * mapWidth) + x] & 0xff;
		for (int n = 0; n < 4; n++){
			cells[row][col].slots[n] = (par >> shifts[s]) & 3;
			cells[row][col].cellRow = (byte)x;
			cells[row][col].row = (byte)y;
			if (cells[row][col].slots[n] == 3){
				cells[row][col].slots[n] = 2;
			}
			s = ((s+1) & 0x0003);
		}
		cells[row][col].id = 1;
	}else {
		cells[row][col].id = 0;
	}
}
/**
 * Centres an 8x8 window on the player, clamped inside the map. For example, with mapWidth 20 and
 * playerX 18, px goes to 14 and is then clamped to 12. dir is fixed at 0, so only mode 0 runs.
 */
private void buildView(){
	int dir = 0;

	int mode = dir;
	int px, py;
	px = playerX;
	py = playerY;
	int temp1, temp2;
	if ((mode != 1) && (mode != 3)){
		temp1 = 8;
		temp2 = 8;
		px = px - (temp1 / 2);
		py = py - (temp2/ 2);
	}else{
		temp1 = 8;
		temp2 = 8;
		px = px - (temp1 / 2);
		py = py - (temp2 / 2);
	}
	if (mapWidth > temp1){
		if (px < 0){
			px = 0;
		}else if ((px + temp1) >= mapWidth){
			px = mapWidth - temp1;
		}
	}else{
		px = 0;
	}
	if (mapHeight > temp2){
		if (py < 0){
			py = 0;
		}else if ((py + temp2) >= mapHeight){
			py = mapHeight - temp2;
		}
	}else {
		py = 0;
	}
	//	Move the origin to the far corner of the view for rotated modes
	if (mode == 2){
		if (mapWidth > temp1){
			px += (temp1 - 1);
		}else {
			px = mapWidth - 1;
		}
		if (mapHeight > temp2){
			py += (temp2 - 1);
		}else {
			py = mapHeight - 1;
		}
	}else if (mode == 1){
		if (mapWidth > temp2){
			px += (temp2 - 1);
		}else {
			px = mapWidth - 1;
		}
	}else if (mode == 3){
		if (mapHeight > temp1){
			py += (temp1 - 1);
		}else {
			py = mapHeight - 1;
		}
	}
	int width = temp1;
	int height = temp2;

	// cells must be at least 11 rows by 22 columns; the whole grid is cleared before the window is
	// filled.
	for (int h = 0; h < 11; h++){
		for (int v = 0; v < 22; v++){
			
			cells[h][v].id = 0;
			cells[h][v].cellRow = 0;
			cells[h][v].row = 0;
			cells[h][v].slots[0] = 0;
			cells[h][v].slots[1] = 0;
			cells[h][v].slots[2] = 0;
			cells[h][v].slots[3] = 0;
		}
	}
	for (int i = 0; i < width; i++){
		for (int j = 0; j < height; j++){
			if (mode == 0){
				loadCellEdges((px + j), (py + i), j, i);
			}else if (mode == 1){
				loadCellEdges((px - i), (py + j), j, i);
			}else if (mode == 2){
				loadCellEdges((px - j), (py - i), j, i);
			}else if (mode == 3){
				loadCellEdges((px + i), (py - j), j, i);
			}
		}
	}
}
private void setCell(int x,int y,int u,int v){
	int direction = facing;
	if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight)){

		int par = eventScript[(y * mapWidth) + x] & 0xff;

		// Slot n takes the bits for side (facing+n)&3. With facing 1, the slots read bits 2-3,
		// 4-5, 6-7 and then 0-1.
		for (int n = 0; n < 4; n++){

			if (direction == 0){
				cells[v][u].slots[n] = ((par >> 0) & 3);
			}else if (direction == 1){
				cells[v][u].slots[n] = (par >> 2) & 3;
			}else if (direction == 2){
				cells[v][u].slots[n] = (par >> 4) & 3;
			}else if (direction == 3){
				cells[v][u].slots[n] = (par >> 6)& 3;
			}
			direction = ((direction + 1) & 3);
		}
	}else {
		cells[v][u].id = 0;
	}
	cells[v][u].cellRow = x;
	cells[v][u].row = y;
	cells[v][u].id = 1;
}
/**
 * Offsets are relative to row 5, column 4 of the cell grid.
 */
private int getCellSide(int slot,int offset1,int offset2){

	return cells[5 + offset2][4 + offset1].slots[slot];
}
private void drawWall(Graphics g){
	int lineHeight = 14;
	int maxLines = 5;
	g.drawImage(barImg, 88, 70, Graphics.HCENTER | Graphics.VCENTER);
	drawListFrame(g);
	if (inputDelay == 0)
		drawText(g, "Something is written on the wall!", 9, 106, 0);
	// The heading counts as one extra line. pageCount is the index of the last page: 9 messages
	// make 10 lines, giving 1.
	pageCount = ((messages2.size() + 1) / maxLines);
	if (((messages2.size() + 1) % maxLines) == 0)
		pageCount = pageCount - 1;
	//Print lines of text to draw
	if (inputDelay == 0){
		for (int i = 0; (i < maxLines - 1 && i < messages2.size()); i++){
			drawText(g, (String)messages2.elementAt(i), 9, 106 + ((i + 1) * lineHeight), 0);
		}
	}else {
		// Line i of the combined text is message i-1, because line 0 is the heading.
		for (int i = inputDelay; i < (maxLines + inputDelay) && i < (messages2.size()+1); i++){
			drawText(g, (String)messages2.elementAt(i - 1), 9,
					106 + ((i - inputDelay) * lineHeight), 0);
		}
	}
}

private void drawMessageList(Graphics g){
	int lineHeight = 14;
	int maxLines = 5;
	// Last page index: 10 messages give 1, 11 give 2, and none gives -1.
	pageCount = (messages2.size() / maxLines);
	if((messages2.size() % maxLines) == 0){
		pageCount = (pageCount - 1);
	}
	drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
	for (int i = inputDelay; i < (maxLines + inputDelay) && i < messages2.size(); i++){
		drawText(g, (String)messages2.elementAt(i), 9,
				106 + ((i - inputDelay) * lineHeight), 0);
	}
	drawArrow(g, 163,195,3);

}
private void drawFloorMenu(Graphics g){
	drawBox(g, 10,18, 40,66);
	// The visible window moves one row at a time, so the cursor must step by at most one between
	// repaints.
	if(cellX>listEnd){
		listEnd++;
		scrollTop++;
	}else if(cellX<scrollTop){
		scrollTop--;
		listEnd--;
	}
	for(int i=scrollTop;i<=listEnd;i++){
		byte selected=floors[i];
		if(selected!=0)
			drawText(g, " "+selected+"F", 17, 22+((i-scrollTop)*15), 0);
		else
			drawText(g, "Rtrn", 17, 22+((i-scrollTop)*15), 0);
		if(cellX==i){
			g.setColor(255,0,0);
			if(selected!=0)
				g.drawString(" "+selected+"F", 17, 22+((cellX-scrollTop)*15), 0);
			else
				g.drawString("Rtrn", 17, 22+((cellX-scrollTop)*15), 0);
		}
	}
	
	if(paused){
		byte selected=floors[cellX];
		drawListFrame(g);		
		drawText(g, "To "+selected+"F!", 9, 106, 0);
	}
}
private void drawScene(Graphics g){
	int dialogBoxX=2;
	int dialogBoxY=68;
	int dialogBoxWidth=170;
	int dialogBoxHeight=136;
	
	int actionMenuX2=9;
	int actionMenuY2=80;
	int textSpacingV2=16;
	
	g.setColor(0,0,0);
	g.fillRect(0,0,screenWidth2,screenHeight);
	g.drawImage(arrowImg, screenWidth2/2-1,1, Graphics.TOP|Graphics.HCENTER);
	g.drawImage(cursorImg, 74,27, 0);

	g.setColor(255,255,255);
	g.drawRect(2,0,170,66);
	drawBox(g, dialogBoxX, dialogBoxY, dialogBoxWidth, dialogBoxHeight);
	g.setColor(117,116,166);
	g.drawRect(124,2,46,13);
	
	g.setColor(0,0,0);
	g.fillRect(125,3,45,12);
	drawClipped(g, badgeImage, 124,2,0,0, 17, 14, 0);
	drawText(g, ""+gold, 166,4,Graphics.TOP|Graphics.RIGHT);

	switch(phase){
	case 0: 
		drawText(g,"This is the Shop. You can heal", actionMenuX2, actionMenuY2, 0);
		drawText(g,"your party, raise your stats,", actionMenuX2, actionMenuY2+(textSpacingV2), 0);
		drawText(g,"and fuse demons!", actionMenuX2, actionMenuY2+(textSpacingV2*2), 0);
		drawArrow(g, 162, 196,3);
		break;
	case 1: 
		drawMenu(g,actionNames, actionMenuX2, actionMenuY2, textSpacingV2, cellX); 
		break;
	case 2: drawPartyList(g); break;
	case 3: 
		drawMenu(g,demonMenu, actionMenuX2, actionMenuY2, textSpacingV2,escapeChance); 
		break;
	case 4: 
		drawDemonList(g); 
		break;
	case 8: 
	case 9: 
		drawMenu(g,fusionMenu, actionMenuX2, actionMenuY2, textSpacingV2,animFrame); 
		break;
	case 10:
	case 11:
	case 12:
		drawMenu(g,dialogMenu, actionMenuX2, actionMenuY2, textSpacingV2,animFrame); 
		break;
	case 13: 
		drawRecipeList(g);
		break;
	case 14:
		if (animFrame3 < 10)
			drawText(g, "Fusing...",actionMenuX2, actionMenuY2, 0);
		else{
			drawBattle(g);
		}
		break;
	case 15:
		drawText(g, "Created "+demonNames[attackTarget],actionMenuX2, actionMenuY2, 0); 
		drawArrow(g, 162, 196,3);
		break;
	case 16: drawCharacterSheet(g); break;
	case 17:
		drawText(g, "Loading data...", actionMenuX2, actionMenuY2+20, 0);
		drawBox(g, 15,115,140,10);
		g.setColor(255,255,255);
		// animFrame3 from 0 to 5 fills 0 to 138 pixels; for example, 3 fills 82.
		g.fillRect(16,117,((animFrame3*138)/5),7);
		break;
	case 20:
		if(cellX==0){
			if(animFrame==0)
				cost=100;
			else if(animFrame==1)
				cost=50;
			else if(animFrame==2)
				cost=200;
		}else if(cellX==1)
			cost=200;
		// Only the first two actions carry a price; anything else asks for fusion confirmation.
		if(cellX<2)
			drawText(g, "Will cost "+cost+"\u045b", actionMenuX2, actionMenuY2, 0); 
		else
			drawText(g, "Do you want to fuse it?", actionMenuX2, actionMenuY2, 0); 
		drawYesNo(g,dialogChoice);
		break;
	default: break;
	case 21:
		// A lack of gold is reported ahead of every other reason.
		if(gold<cost)
			drawText(g, "Not enough Macca!", actionMenuX2, actionMenuY2, 0); 
		else if(!canIncrease)
			drawText(g, "Can't increase further!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==0)
			drawText(g, "Can't heal!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==1)
			drawText(g, "Can't recover!", actionMenuX2, actionMenuY2, 0); 
		else if(animFrame==2)
			drawText(g, "No need to revive!", actionMenuX2, actionMenuY2, 0); 
		drawArrow(g, 162, 196,3);
		break;	
	}
}
private void drawDemonList(Graphics g){
	int firstItem = 0;
	int demonLevelX=90;
	int demonNameX=12;
	int demonRaceX=136;

	int rowHeight = 16;
	int demonListCaptionY=80;
	int demonNameY=25;
	// The last visible row never passes the last demon.
	if(demonCount-1<listEnd)
		listEnd=demonCount-1;
	
	if(escapeChance>listEnd){
		listEnd++;
		scrollTop++;
	}else if(escapeChance<scrollTop){
		scrollTop--;
		listEnd--;
	}
	drawText(g, "Name", demonNameX,demonListCaptionY, 0);
	drawText(g, "Level", demonLevelX,demonListCaptionY, 0);
	drawText(g, "Race", demonRaceX,demonListCaptionY, 0);
	if(demonCount==0)
		return;
	// An exception on one entry ends the list for this repaint instead of escaping paint.
	try{
	for(int i=scrollTop;i<=listEnd;i++){
		drawText(g,""+getUnit(battleMembers[i]).name,demonNameX,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		drawText(g,""+getUnit(battleMembers[i]).flags,demonLevelX+24,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, Graphics.RIGHT|Graphics.TOP);
		drawText(g,""+raceNames[toBand(getUnit(battleMembers[i]).nameIndex)],demonRaceX,demonNameY+demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		if(escapeChance==i){
			g.setColor(247,144,29);
			g.drawRect(demonNameX-2,demonNameY-1+demonListCaptionY+(i-scrollTop)*rowHeight, 150, 14);
		}
	}
	}catch(Exception e){e.printStackTrace();}
}
private void drawPartyList(Graphics g){
	int demonNameX=9;
	int demonListCaptionY=80;
	int rowHeight = 16;
	if(demonCount<1)
		listEnd=1;
	if(escapeChance>listEnd){
		listEnd++;
		scrollTop++;
	}else if(escapeChance<scrollTop){
		scrollTop--;
		listEnd--;
	}
	
	// Rows 0 and 1 are fixed units. Later rows index battleMembers from 0, and a negative entry
	// ends the list.
	for(int i=scrollTop;i<=listEnd;i++){
		if(i<2){
			drawText(g,""+getUnit(i).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		}else{
			if(battleMembers[i-2]<0)
				break;
			drawText(g,""+getUnit(battleMembers[i-2]).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
		}
		if(escapeChance==i){
			g.setColor(255, 0, 0);
			if(i<2){
				g.drawString(""+getUnit(i).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
			}else{
				g.drawString(""+getUnit(battleMembers[i-2]).name,demonNameX,demonListCaptionY+(i-scrollTop)*rowHeight, 0);
			}
		}
	
	}
}

}
