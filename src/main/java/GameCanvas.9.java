import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
	
	final byte kind;

	Vector helpPages[];
	class Cell
	{
		int id, cellRow, row;
		int slots[] = new int[4];
	}

	byte[][] tileData;

	int phase;

	int counter;

	Header[] party;
	int[] partySlots;


	boolean fusionReady;


	byte actorSlot;

	int animFrame;

	int scrollPos;

	Image battleImage;

	/**
	 * Counter 0 draws the help index with entry animFrame highlighted; counter 1 to 4 shows page
	 * helpPages[counter-1] from scrollPos onward.
	 */
	private void drawHelpMenu(Graphics g)
	{
		int posY = 68;
		int entryWidth = 25;

		int centerX = 88;

		final int lineHeight = 18;

		drawMenuFrame(g);

		switch(counter)
		{
			default:
				break;
			case 0:
				drawText(g,"Help",centerX,32,Graphics.HCENTER | Graphics.TOP);
				
				drawText(g,"Introduction",centerX,posY,Graphics.HCENTER | Graphics.TOP);
                
				drawText(g,"Tutorial",centerX,posY + lineHeight,Graphics.HCENTER | Graphics.TOP);
                
				drawText(g,"Control",centerX,posY + lineHeight*2,Graphics.HCENTER | Graphics.TOP);
				
				drawText(g,"Customer Service",centerX,posY + lineHeight*3,Graphics.HCENTER | Graphics.TOP);
				
				g.setColor(0xff,0x00,0x00);
				// The selected entry is drawn a second time in red over its plain text; an
				// animFrame outside 0 to 3 highlights nothing.
				if(animFrame == 0)
				{
					g.drawString("Introduction",centerX,posY,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 1)
				{
					g.drawString("Tutorial",centerX,posY + lineHeight,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 2)
				{
					g.drawString("Control",centerX,posY + lineHeight*2,Graphics.HCENTER | Graphics.TOP);
				}
				else if(animFrame == 3)
				{
					g.drawString("Customer Service",centerX,posY + lineHeight*3,Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				{
				String title = "";
				// last scroll position that still shows the down arrow
				int maxScroll = 0;
				switch(counter)
				{
					default:
						break;
						
					case 1:
						title = "Introduction";
						maxScroll = 7;
						break;
					case 2:
						title = "Tutorial";
						maxScroll = 56;
						break;
					case 3:
						title = "Control";
						maxScroll = 21;
						break;
					case 4:
						title = "Customer Service";
						break;
				}
				drawText(g,title,centerX,32,Graphics.HCENTER | Graphics.TOP);
		
				// At most seven lines show, 16 pixels apart from y 54; a page with fewer lines
				// left than seven just stops early.
				for(int i = scrollPos; i < scrollPos + 7 && i < helpPages[counter-1].size(); i++)
				{
					drawText(g,(String)helpPages[counter-1].elementAt(i),entryWidth,54 + (i - scrollPos)*16,0);
				}
		
				// the customer service page has no scroll arrows
				if(counter != 4)
				{
					if(scrollPos > 0)
					drawArrow(g,145,162,2);
			
					if(scrollPos < maxScroll)
					drawArrow(g,145,170,3);
				}
		
				}
		
				break;
			
		}
	
	}


	/**
	 * Draws the party table: two fixed rows, the first without an MP column, then one row per
	 * queued unit.
	 */
	private void drawPartyStatus(Graphics g)
	{
		int nameX = 10;
		int hpX = 88;
		int mpX = 117;
		int statX = 140;
		int iconX = 147;
		int lineSpacing = 17;

		int hpRowY = 132;

		drawText(g,"Name",19,112,0);
        
		drawText(g,"HP",90,112,0);
        
		drawText(g,"MP",118,112,0);
        
		drawText(g,"Stat",143,112,0);
		
		{
		drawText(g,"1 Nakajima",nameX,hpRowY,0);
		drawText(g,"" + party[0].countA,hpX + 10,hpRowY,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(hpX,hpRowY + 11,20,2);
		// bar length scaled to 20 pixels
		int width = ((party[0].countA * 1000) / party[0].countB * 20) / 1000;
		g.setColor(0xff,0xcf,0x18);
		// drawLine with equal endpoints still draws one pixel, so a zero width skips the line to
		// keep the bar empty.
		if(width != 0)
			g.drawLine(hpX,hpRowY + 11,hpX + width,hpRowY + 11);
			
		g.setColor(0xff,0x7c,0x00);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 12,hpX + width,hpRowY + 12);
	
	
		drawStatusIcon(party[0],g,-1);
			
		if(phase == 22 || phase == 23 || phase == 24 ||
		phase == 28 || phase == 29 || phase == 31 ||
		phase == 32 || phase == 33 || phase == 40)
		{
			if(party[0].rangeStart == 0)
				drawClipped(g,battleImage,iconX,hpRowY,2,4,12,12,0);
			else if(party[0].rangeStart == 1)
				drawClipped(g,battleImage,iconX,hpRowY,18,4,12,12,0);
			else if(party[0].rangeStart == 2)
				drawClipped(g,battleImage,iconX,hpRowY,34,4,12,12,0);
			else if(party[0].rangeStart == 3)
				drawClipped(g,battleImage,iconX,hpRowY,50,4,12,12,0);
		}
	
		}
	
		drawText(g,"2 Yumiko",nameX,hpRowY + lineSpacing,0);
		drawText(g,"" + party[1].countA,hpX + 10,hpRowY + lineSpacing,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(hpX,hpRowY + 11 + lineSpacing,20,2);
		// countB must be nonzero or this division throws; with countA 37 and countB 50 it gives
		// 37000/50 = 740, times 20 is 14800, over 1000 is 14 pixels, and full HP gives all 20.
		int width = ((party[1].countA * 1000) / party[1].countB * 20) / 1000;
		g.setColor(0xff,0xcf,0x18);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 11 + lineSpacing,hpX + width,hpRowY + 11 + lineSpacing);
		g.setColor(0xff,0x7c,0x00);
		if(width != 0)
			g.drawLine(hpX,hpRowY + 12 + lineSpacing,hpX + width,hpRowY + 12 + lineSpacing);

		drawText(g,"" + party[1].countC,mpX + 10,hpRowY + lineSpacing,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0x86,0x9c,0xa9);
		g.fillRect(mpX,hpRowY + 11 + lineSpacing,20,2);
		int mpWidth = ((party[1].countC * 1000) / party[1].countD * 20) / 1000;
		g.setColor(0xba,0xff,0x01);
		if(mpWidth != 0)
			g.drawLine(mpX,hpRowY + 11 + lineSpacing,mpX + mpWidth,hpRowY + 11 + lineSpacing);
		g.setColor(0x4d,0xa5,0x02);
		if(mpWidth != 0)
			g.drawLine(mpX,hpRowY + 12 + lineSpacing,mpX + mpWidth,hpRowY + 12 + lineSpacing);
			
		drawStatusIcon(party[1],g,-1);
		// && binds tighter than ||, so the actorSlot test limits only phases 31 and 33.
		if(phase == 23 || phase == 24 || phase == 28
		|| phase == 29 || phase == 31 && actorSlot >= 2
		|| phase == 33 && actorSlot >= 2
		|| phase == 40)
		{
			if(party[1].rangeStart == 0)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,2,4,12,12,0);
			else if(party[1].rangeStart == 1)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,98,4,11,11,0);
			else if(party[1].rangeStart == 2)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,34,4,11,11,0);
			else if(party[1].rangeStart == 3)
				drawClipped(g,battleImage,iconX,hpRowY + lineSpacing,50,4,11,11,0);
		}


		int queueLen = queueLength();
		
		// The loop ends at queueLen or at the first negative slot, whichever comes first.
		if(queueLen > 0)
			for(int i = 0; i < queueLen && partySlots[i] >= 0; i++)
			{
		
		
				// Queued units take the rows after the two fixed members, so their numbers start
				// at 3.
				drawText(g,(3 + i) + " " + getUnit(partySlots[i]).name,nameX,hpRowY + lineSpacing*(2 + i),0);
		
				drawText(g,"" + party[partySlots[i]].countA,hpX + 10,hpRowY + lineSpacing*(2 + i),Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x86,0x9c,0xa9);
				// The literal 17 matches lineSpacing; change both together or the bars drift away
				// from their text rows.
				g.fillRect(hpX,hpRowY + 11 + 17*i + lineSpacing*2,20,2);
				int hpWidth = ((party[partySlots[i]].countA * 1000) / party[partySlots[i]].countB * 20) / 1000;
				g.setColor(0xff,0xcf,0x18);
				if(hpWidth != 0)
					g.drawLine(hpX,hpRowY + 11 + 17*i + lineSpacing*2,hpX + hpWidth,hpRowY + 11 + 17*i + lineSpacing*2);
				g.setColor(0xff,0x7c,0x00);
				if(hpWidth != 0)
					g.drawLine(hpX,hpRowY + 12 + 17*i + lineSpacing*2,hpX + hpWidth,hpRowY + 12 + 17*i + lineSpacing*2);
				
				// MP is drawn only when the unit's first data byte is non-negative; otherwise the
				// MP column stays blank.
				if(getUnit(partySlots[i]).dataBytes[0] >= 0)
				{
				drawText(g,"" + party[partySlots[i]].countC,mpX + 10,hpRowY + lineSpacing*(2 + i),Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x86,0x9c,0xa9);
				g.fillRect(mpX,hpRowY + 11 + 17*i + lineSpacing*2,20,2);
				int mpWidth2 = ((party[partySlots[i]].countC * 1000) / party[partySlots[i]].countD * 20) / 1000;
				g.setColor(0xba,0xff,0x01);
				if(mpWidth2 != 0)
					g.drawLine(mpX,hpRowY + 11 + 17*i + lineSpacing*2,mpX + mpWidth2,hpRowY + 11 + 17*i + lineSpacing*2);
				g.setColor(0x4d,0xa5,0x02);
				if(mpWidth2 != 0)
					g.drawLine(mpX,hpRowY + 12 + 17*i + lineSpacing*2,mpX + mpWidth2,hpRowY + 12 + 17*i + lineSpacing*2);
				
				}
			
			
				drawStatusIcon(getUnit(partySlots[i]),g,i);
		
				// Queued units need actorSlot of at least 3 in phases 31 and 33, and in phase 40
				// only the first queued row gets an icon.
				if(phase == 24 || phase == 28 || phase == 29 || phase == 31 && actorSlot >= 3 || (phase == 33 && actorSlot >= 3) || (phase == 40 && i == 0))
				{
					if(getUnit(partySlots[i]).rangeStart == 0)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),66,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 1)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),98,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 2)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),82,4,12,12,0);
					else if(getUnit(partySlots[i]).rangeStart == 3)
						drawClipped(g,battleImage,iconX,hpRowY + lineSpacing*(2 + i),50,4,12,12,0);
				}
			}
	
	}

}
