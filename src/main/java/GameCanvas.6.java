import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    byte[] fusionRecipes;
    String[] spellNames;
    byte[] spellElementIds;
    String[] elementNames;
    short[] unitStats;
    String[] raceNames;
    String[] statusNames;
    byte[][][] mapLayers;

    int screenState;
    int phase;
    int coins;

    boolean stateFlag;

    int animFrame2;
    int gold;
    int[] partySlots;

    Header[] enemies;

    int actionTarget;
    boolean beadObtained;
    boolean attackHit;
    boolean shaking;
    boolean autoBattle;
    int hoverIndex;
    int casterIndex;
    boolean optionFlag;

    Image enemyImage;

    int scrollTop;
    int listEnd;
    int eventStep;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    String message;
    long lastTick;

    /**
     * Each Cell holds four slots, allocated in the constructor.
     */
    class Cell
    {
        int id;
        int cellRow;
        int row;
        int[] slots;

        Cell()
        {
            slots = new int[4];
        }
    }

    private void drawSpellMenu(Graphics graphics)
    {
        int top;
        int rowH;

        top = 9 + 2;
        rowH = 7 * 2;
        drawBox(graphics, 10, 9, 58, 72);
        drawBox(graphics, 68, 9, 59, 19);
        drawBox(graphics, 68, 33, 59, 48);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(68, 33 + 16, 68 + 60, 33 + 16);
        graphics.drawLine(68, 33 + 16 * 2, 68 + 60, 33 + 16 * 2);

        // battleMembers ends at its first negative entry, and list rows follow array order.
        for (int idx = 0; idx < battleMembers.length; idx++)
        {
            if (battleMembers[idx] < 0)
                break;

            drawText(graphics, "" + getUnit(battleMembers[idx]).name, 10 + 4, top + rowH * idx, 0);
            if (counterHits == idx)
            {
                graphics.setColor(255, 0, 0);
                graphics.drawString("" + getUnit(battleMembers[idx]).name, 10 + 4, top + rowH * idx, 0);

                drawText(graphics, "\u045b", 68 + 4, 12, 0);
                drawText(graphics, "" + gold, 68 + 60 - 8, 9 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                drawText(graphics, "HP", 68 + 4, 36, 0);
                drawText(graphics, "" + getUnit(battleMembers[idx]).countA, 68 + 60 - 8, 33 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                drawText(graphics, "MP", 68 + 4, 52, 0);
                drawText(graphics, "" + getUnit(battleMembers[idx]).countC, 68 + 60 - 8, 33 + 16 + 2 + 2, Graphics.RIGHT | Graphics.TOP);

                if (phase == 11 || (phase == 12 && coins == 11))
                {
                    drawText(graphics, "Stat", 68 + 4, 68, 0);
                    // statusNames is indexed by maskToIndex of offset. "Stat" is shown in phase
                    // 11, or in phase 12 when coins is 11; otherwise "Cost" is shown.
                    drawText(graphics, "" + statusNames[maskToIndex(getUnit(battleMembers[idx]).offset)], 68 + 60 - 8, 33 + 16 * 2 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                }
                else
                {
                    drawText(graphics, "Cost", 68 + 4, 68, 0);
                    // unitStats uses 14 shorts per entry. Field 8 is shown as the cost.
                    drawText(graphics, "" + unitStats[getUnit(battleMembers[idx]).nameIndex * 14 + 8], 68 + 60 - 8, 33 + 16 * 2 + 2 + 2, Graphics.RIGHT | Graphics.TOP);
                }

                drawBox(graphics, 10, 84, 58 + 96, 16 * 3 + 14);

                int count = 0;
                // dataBytes ends at its first negative value. An empty list shows the MP message.
                while (getUnit(battleMembers[idx]).dataBytes[count] >= 0)
                {
                    drawText(graphics, spellNames[getUnit(battleMembers[idx]).dataBytes[count]], 10 + 6, 88 + count * 16, 0);
                    count++;
                }

                if (count == 0)
                    drawText(graphics, "Not enough MP", 10 + 6, 88, 0);
            }
        }
    }

    private void drawSpellList(Graphics graphics)
    {
        int top;
        int lineH;
        top = 9 + 4;
        lineH = 16;

        drawBox(graphics, 10 - 2, 9, 160, 16 * 3 + 2);
        drawBox(graphics, 10 - 2, 61, 160, 16 * 2 + 5);

        // The list box holds three 16-pixel rows. Shorter lists end the window at their last
        // entry.
        if (menuCount < 3)
            listEnd = menuCount - 1;

        // The window moves by only one row per frame, so the cursor (escapeChance) must change by
        // at most one between repaints. For example, with 5 entries and rows 0..2 shown, moving to
        // 3 gives rows 1..3, drawn at top + (k - 1) * 16.
        if (escapeChance > listEnd)
        {
            listEnd++;
            scrollTop++;
        }
        else if (escapeChance < scrollTop)
        {
            scrollTop--;
            listEnd--;
        }

        if (scrollTop > 0)
            drawArrow(graphics, 95, top + 2, 2); //draw up arrow
        if (listEnd < menuCount - 1)
            drawArrow(graphics, 95, 51, 3); //draw down arrow

        if (screenState == 8)
        {
            int unit;
            // coins selects whose spells are listed: 22 uses unit 1, 23 uses partySlots[0], and
            // anything else uses partySlots[1].
            if (coins == 22)
                unit = 1;
            else if (coins == 23)
                unit = partySlots[0];
            else
                unit = partySlots[1];
            for (int k = scrollTop; k <= listEnd; k++)
            {
                // An exception is caught per row, so a bad entry only drops that row and the rest
                // of the list still draws.
                try
                {
                    drawText(graphics, spellNames[getUnit(unit).dataBytes[k]], 11, top + (k - scrollTop) * lineH, 0);
                    if (escapeChance == k)
                    {
                        graphics.setColor(255, 0, 0);
                        graphics.drawString(spellNames[getUnit(unit).dataBytes[k]], 11, top + (k - scrollTop) * lineH, 0);

                        // spellElementIds holds two entries per spell. A second entry of -1 means
                        // the spell has a single element.
                        drawText(graphics, elementNames[spellElementIds[getUnit(unit).dataBytes[k] * 2]], 11, 65, 0);

                        if (spellElementIds[getUnit(unit).dataBytes[k] * 2 + 1] != -1)
                        {
                            drawText(graphics, elementNames[spellElementIds[getUnit(unit).dataBytes[k] * 2 + 1]], 11, 65 + lineH, 0);
                        }
                    }
                    drawText(graphics, "MP", 120 - 10, top + (k - scrollTop) * lineH, 0);
                    // fusionRecipes uses seven bytes per spell, and byte 2 is shown as the MP
                    // figure.
                    drawText(graphics, "" + fusionRecipes[getUnit(unit).dataBytes[k] * 7 + 2], 170 - 10, top + 1 + (k - scrollTop) * lineH, Graphics.RIGHT | Graphics.TOP);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (screenState == 9)
        {
            for (int k = scrollTop; k <= listEnd; k++)
            {
                drawText(graphics, spellNames[itemIndices[k]], 11, top + (k - scrollTop) * lineH, 0);
                if (escapeChance == k)
                {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(spellNames[itemIndices[k]], 11, top + (k - scrollTop) * lineH, 0);
                    drawText(graphics, elementNames[spellElementIds[itemIndices[k] * 2]], 11, 65, 0);
                    if (spellElementIds[itemIndices[k] * 2 + 1] != -1)
                    {
                        drawText(graphics, elementNames[spellElementIds[itemIndices[k] * 2 + 1]], 11, 65 + lineH, 0);
                    }
                }
                drawText(graphics, "MP", 120 - 10, top + (k - scrollTop) * lineH, 0);
                drawText(graphics, "" + fusionRecipes[itemIndices[k] * 7 + 2], 170 - 10, top + 1 + (k - scrollTop) * lineH, Graphics.RIGHT | Graphics.TOP);
            }
        }

        if (!canCast)
        {
            drawListFrame(graphics);
            drawText(graphics, "Not enough MP!", 9, 106, 0);
        }

        if (phase == 33 || phase == 6)
        {
            if (canRun)
            {
                drawBox(graphics, 7, 8, 98, 118);
                if (availableCount == 0)
                {
                    drawText(graphics, "No one needs", 10 + 1, top, 0);
                    drawText(graphics, "revival!", 10 + 1, top + lineH, 0);
                }
                else
                {
                    for (int idx = 0; idx < availableUnits.length; idx++)
                    {
                        if (availableUnits[idx] < 0)
                            break;
                        drawText(graphics, getUnit(availableUnits[idx]).name, 8 + 3, top + idx * lineH, 0);
                        if (counterHits == idx)
                        {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(getUnit(availableUnits[idx]).name, 8 + 3, top + idx * lineH, 0);
                        }
                    }
                }
            }
            else
            {
                graphics.setColor(247, 144, 29);
                graphics.drawRect(7 + 2, 32 + 96 + 18 * counterHits, 153, 15 + 1);
            }
        }

        if (screenState == 9)
        {
            if (!itemUsed)
            {
                drawListFrame(graphics);
                drawText(graphics, getUnit(casterIndex).name + " cast a spell!", 9, 106, 0);
            }
        }
    }

    private void drawAttackResult(Graphics graphics)
    {
        // Only drawn once the shake has finished. When actionTarget is 4, the text is skipped and
        // encounterSteps moves straight to 2.
        if (!shaking && encounterSteps == 1)
        {
            if (actionTarget == 4)
            {
                encounterSteps = 2;
                return;
            }
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            if (attackHit)
            {
                // These are exact comparisons, so an offset holding more than one status bit falls
                // through to the damage line.
                if (autoBattle && getUnit(hoverIndex).offset == 1)
                    drawText(graphics, getUnit(hoverIndex).name + " is cursed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).offset == 2)
                    drawText(graphics, getUnit(hoverIndex).name + " is closed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).offset == 4)
                    drawText(graphics, getUnit(hoverIndex).name + " is poisoned.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).offset == 64)
                    drawText(graphics, getUnit(hoverIndex).name + " is put to sleep.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).offset == 4096)
                    drawText(graphics, getUnit(hoverIndex).name + " is paralyzed.", 9, 106, 0);
                else if (autoBattle && getUnit(hoverIndex).offset == 8192)
                    drawText(graphics, getUnit(hoverIndex).name + " is petrified.", 9, 106, 0);
                else
                    drawText(graphics, getUnit(hoverIndex).name + " took " + damageDealt + " HP damage.", 9, 106, 0);

                // An offset of exactly 32768 adds a second line. Indexes 7 and above get the demon
                // wording, split by whether attackGrid[0][0] is positive.
                if (getUnit(hoverIndex).offset == 32768)
                {

                    if (hoverIndex >= 7 && attackGrid[0][0] > 0)
                        drawText(graphics, "1 demon(s) slain.", 9, 122, 0);
                    else if (hoverIndex >= 7)
                        drawText(graphics, "Demons defeated.", 9, 122, 0);
                    else
                        drawText(graphics, getUnit(hoverIndex).name + " Dead", 9, 122, 0);
                }
            }
            else
            {
                drawText(graphics, getUnit(hoverIndex).name + " evaded attack!", 9, 106, 0);
            }
        }
    }

    private void drawVictoryMessage(Graphics graphics)
    {
        drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);

        // eventStep picks the message stage. Stages with nothing to say for this stageIndex jump
        // eventStep ahead to the next stage's range.
        if (eventStep >= 0 && eventStep < 10)
        {
            drawText(graphics, "The battle ended.", 9, 106, 0);
        }
        else if (eventStep >= 10 && eventStep < 30)
        {
            // Only stages 59 and above keep the sprite visible behind their lines.
            if (stageIndex >= 59)
                drawMonsterFrame(graphics, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
            if (stageIndex == 59)
            {
                drawText(graphics, "Minotaur: I thought you were", 9, 106, 0);
                drawText(graphics, "just kids...I misjudged you...", 9, 120, 0);
            }
            else if (stageIndex == 60)
            {
                drawText(graphics, "Medusa: Ah..Why weren't you", 9, 106, 0);
                drawText(graphics, "...turned into stone...", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Lucifer: How could I lose to", 9, 106, 0);
                drawText(graphics, "humans...But this is not the end", 9, 120, 0);
                drawText(graphics, "of demons. I will rest...till then...", 9, 134, 0);
            }
            else
                eventStep = 50;
        }
        else if (eventStep >= 30 && eventStep < 50)
        {
            if (stageIndex == 59)
                drawText(graphics, "Minotaur is defeated.", 9, 106, 0);
            else if (stageIndex == 60)
                drawText(graphics, "Medusa is defeated.", 9, 106, 0);
            else if (stageIndex == 61)
                drawText(graphics, "Lucifer is defeated.", 9, 106, 0);
            else
                eventStep = 50;
        }
        else if (eventStep >= 50 && eventStep < 60)
        {
            if (stageIndex < 61)
            {
                // Rewards are a per-enemy amount times the enemies counted by attackThreshold -
                // attackGrid[0][0]. For example, 12 per enemy with 3 enemies and attackGrid[0][0]
                // = 1 gives 24. Stage 61 shows no reward line.
                drawText(graphics, "Obtained " + unitStats[stageIndex * 14 + 7] * (attackThreshold - attackGrid[0][0]) + "\u045b", 9, 106, 0);
                drawText(graphics, "Obtained " + unitStats[stageIndex * 14 + 6] * (attackThreshold - attackGrid[0][0]) + "Exp", 9, 121, 0);
            }
        }
        else if (eventStep >= 60 && eventStep < 70)
        {
            // Without a bead, this stage is skipped by jumping to 70.
            if (beadObtained)
                drawText(graphics, "Obtained 1 Bead.", 9, 106, 0);
            else
                eventStep = 70;
        }
        else if (eventStep >= 70 & eventStep < 80)
        {
            // Only stages 59 and 60 show an item line; others jump to 80.
            if (stageIndex == 59)
                drawText(graphics, "Obtained [Orb of Silence]!", 9, 106, 0);
            else if (stageIndex == 60)
                drawText(graphics, "Obtained [Taurus Key]!", 9, 106, 0);
            else
                eventStep = 80;
        }
    }

    private void drawMonsterFrame(Graphics graphics, Image sprite, byte[][][] animData, int index, int baseX, int baseY, int originX, int originY)
    {
        int x = 0;
        int y = 0;
        int frameX = 1;
        int frameY = 0;
        if (screenState != 10 && screenState != 9 && screenState != 3)
        {
            // Icons are centred around x = 88. For example, 3 enemies start at 88 - 39/2 = 69,
            // giving icons at 69, 80 and 91.
            for (int i = 0; i < attackThreshold; i++)
            {
                switch (enemies[i].offset)
                {
                    case 0:
                        // With offset 0, a second icon is used when countA is at or below a tenth
                        // of countB (integer division). Offsets with no case here draw no icon.
                        if (enemies[i].countA <= enemies[i].countB / 10)
                            drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 28, 14, 13, 14, 0);
                        else
                            drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 0, 0, 13, 14, 0);
                        break;
                    case 80:
                        drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 28, 0, 13, 14, 0);
                        break;
                    case 64:
                        drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 56, 0, 13, 14, 0);
                        break;
                    case 256:
                        drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 14, 14, 13, 14, 0);
                        break;
                    case 2:
                        drawClipped(graphics, itemIcons, 88 - 13 * attackThreshold / 2 + 11 * i, 8, 42, 14, 13, 14, 0);
                        break;
                }
            }
        }


        // The counter wraps on the longest layer, so every layer's frames are reached before it
        // returns to 0.
        int highest = animData[0].length;

        // shake the sprite sideways for a few frames after a hit
        if (shaking)
        {
            if (flashTimer < 7)
                flashTimer++;
            else
            {
                flashTimer = 0;
                shaking = false;
            }

            // Sideways offset alternates +3 and -3 each frame. flashTimer counts 1 to 7 and then
            // resets to 0, so a shake lasts eight frames and ends with shaking cleared.
            x = flashTimer % 2 == 0 ? 3 : -3;
        }


        for (int i = 0; i < animData.length; i++)
        {
            if (highest < animData[i].length)
                highest = animData[i].length;
        }
        if (animFrame2 >= highest)
            animFrame2 = 0;
        for (int i = 0; i < animData.length; i++)
        {
            int frameIndex = animFrame2;
            // Assumes no layer is more than one frame shorter than the longest. A layer that is
            // one short repeats its previous frame instead of wrapping.
            if (animFrame2 >= animData[i].length)
                frameIndex = animFrame2 - 1;

            if (animData[i][frameIndex] != null)
            {
                if (i == 0)
                {
                    // Layer 0 always draws its first entry at the base position, with four fields
                    // and flag 32768. Later layers use six-field entries placed relative to the
                    // origin.
                    drawClipped(graphics, sprite, baseX + x, baseY, animData[0][0][0], animData[0][0][1], animData[0][0][2], animData[0][0][3], 32768);
                }
                else
                {
                    drawClipped(graphics, sprite, animData[i][frameIndex][0] - originX + 24 + x, animData[i][frameIndex][1] - originY + 18, animData[i][frameIndex][2], animData[i][frameIndex][3], animData[i][frameIndex][4], animData[i][frameIndex][5], 0);
                }
            }
        }

        // The frame counter is held at 0 while shaking, so a hit restarts the animation.
        if (shaking)
            animFrame2 = 0;
        else
            animFrame2++;
    }


    Image itemIcons;
    Image background2;
    final byte battleFlags;

    byte[] itemIndices;
    boolean itemUsed;
    boolean busy;

    int[] battleMembers;
    int[] availableUnits;
    int availableCount;

    int escapeChance;
    boolean canRun;

    int[][] attackGrid;
    int attackThreshold;

    int stageIndex;
    int damageDealt;
    int counterHits;

    boolean canCast;
    int phase2;

    int menuCount;

    int encounterSteps;
    int flashTimer;
    int appearTimer;
    byte[][] tileData;
    boolean chestAOpened;
    boolean chestBOpened;
    boolean flagD;

    private void drawEncounterIntro(Graphics graphics)
    {
        int limit;
        limit = 10;
        // From 2 to 10, the sprite grows through four clipped frames before the full monster takes
        // over after 10.
        if (appearTimer >= 2)
        {
            if (appearTimer < 4)
                drawClipped(graphics, background2, 83, 66, 0, 0, 11, 12, 0);
            else if (appearTimer < 6)
                drawClipped(graphics, background2, 82, 65, 12, 0, 13, 14, 0);
            else if (appearTimer < 8)
                drawClipped(graphics, background2, 76, 60, 26, 0, 23, 23, 0);
            else if (appearTimer <= 10)
                drawClipped(graphics, background2, 77, 60, 26, 0, 22, 24, 0);
        }
        // limit sets how long the intro runs: 10 ticks normally, 40 for stages 59 and above to fit
        // the taunt, and 60 for stages 60 and 61 once the matching chest flag is set, to fit the
        // item lines.
        if (stageIndex >= 59)
            limit = 40;
        if (stageIndex == 60 && chestAOpened)
            limit = 60;
        else if (stageIndex == 61 && chestBOpened)
            limit = 60;
        if (appearTimer > 10)
            drawMonsterFrame(graphics, enemyImage, mapLayers, stageIndex, 88, 96, 0, 0);
        // At the limit, the timer resets and phase becomes 20, which ends the intro. On that frame
        // the timer is 0, so no text is drawn.
        if (appearTimer < limit)
            appearTimer++;
        else
        {
            appearTimer = 0;
            phase = 20;
        }
        drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        // Text bands: ticks 1 to 20 show the appearance line, 21 to 40 the boss taunt, and 41 to
        // 60 the sealing item.
        if (appearTimer > 0 && appearTimer <= 20)
            drawText(graphics, raceNames[toBand(enemies[0].nameIndex)] + enemies[0].name + " appeared!", 12 - 3, 106, 0);
        else if (appearTimer > 20 && appearTimer <= 40)
        {
            if (stageIndex == 59)
            {
                drawText(graphics, "Minotaur: I've been waiting", 9, 106, 0);
                drawText(graphics, "for you! Brats!", 9, 120, 0);
            }
            else if (stageIndex == 60)
            {
                drawText(graphics, "Medusa: I turned those rebels", 9, 106, 0);
                drawText(graphics, "into stone. Now's your turn!", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Lucifer: Haha...Never believed", 9, 106, 0);
                drawText(graphics, "you would make it this far!", 9, 120, 0);
                drawText(graphics, "But, your luck has run out!", 9, 134, 0);
            }
        }
        else if (appearTimer > 40 && appearTimer <= 60)
        {
            if (stageIndex == 60)
            {
                drawText(graphics, "Held up [Tabasa's Statue]!", 9, 106, 0);
                drawText(graphics, "Medusa's petrification sealed!", 9, 120, 0);
            }
            else if (stageIndex == 61)
            {
                drawText(graphics, "Held up [White Dragon Orb]!", 9, 106, 0);
                drawText(graphics, "Lucifer's paralysis power sealed!", 9, 120, 0);
            }
        }
    }
}
