import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    final byte OP_COUNT;

    String[] statusNames;
    byte[][] tableData;
    int phase;
    int coins;
    int talkStep;
    int selectedIndex;
    int loadProgress;
    Header[] partyUnits;
    int beadCount;
    int[] partySlots;
    boolean stateFlag;
    boolean modeFlag;
    int[][] battleSlots;
    Header[] enemies;
    int stageIndex;
    int escapeChance;
    int counterHits;
    int dialogChoice;
    boolean canCast2;
    int appearTimer;
    int actionTarget;
    int actor;
    int hoverIndex;
    int cellX;
    int animFrame;
    boolean noBeadFlag;
    boolean hasMacca;
    boolean demonAlive;
    boolean buyFlag;
    boolean hasDemons;
    boolean inFusion;
    boolean busy;
    Image mainImage;
    Image effectImage;
    Image iconImage;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    String[] mainMenuItems;
    String[] subMenuDsp;
    String[] saveMenuItems;
    String[] demonMenuItems;
    boolean buyDone;
    boolean isAlive;
    long lastTick;

    class Cell {

        int id;
        int cellRow;
        int row;
        int[] slots = new int[4];
    }

    /**
     * Draws one frame of the battle animation for the current actor on each call. appearTimer
     * counts the frames. When a sequence ends, it goes back to 0 and phase becomes 29, so the
     * caller keeps calling while phase is unchanged.
     */
    private void animateAction(Graphics graphics, int action) {
        // When the actor's rangeEnd is 3, nothing is drawn and phase moves to 29 at once, with
        // appearTimer left as it is. Only party units 0 and 1 get rangeStart cleared here, and a
        // rangeStart of 3 is kept.
        if (getUnit(actor).rangeEnd == 3) {
            if (actor == 0 && partyUnits[0].rangeStart != 3) {
                partyUnits[0].rangeStart = -1;
            } else if (actor == 1 && partyUnits[1].rangeStart != 3) {
                partyUnits[1].rangeStart = -1;
            }
            phase = 29;
            return;
        }
        // Six calls. Text and one effect frame are drawn per tick 0–4, and tick 5 draws nothing
        // and resets.
        if (action == 0) {
            if (appearTimer < 5) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " attacked.", 9, 106, 0);
            }
            if (appearTimer < 1) {
                drawClipped(graphics, effectImage, 88, 56, 0, 0, 15, 33, 0);
            } else if (appearTimer < 2) {
                drawClipped(graphics, effectImage, 72, 56, 16, 0, 32, 32, 0);
            } else if (appearTimer < 3) {
                drawClipped(graphics, effectImage, 72, 56, 50, 0, 32, 32, 0);
            } else if (appearTimer < 4) {
                drawClipped(graphics, effectImage, 72, 56, 17, 33, 31, 32, 0);
            } else if (appearTimer < 5) {
                drawClipped(graphics, effectImage, 72, 56, 50, 33, 32, 32, 0);
            }
            if (appearTimer < 5) {
                appearTimer++;
            } else {
                appearTimer = 0;
                actionTarget = -1;
                getUnit(actor).rangeStart = -1;
                phase = 29;
            }
        } else if (action == 1) {
            if (appearTimer < 5) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
            }
            // The effect starts only at tick 2, so ticks 0 and 1 show the message alone.
            if (appearTimer >= 2) {
                if (appearTimer < 3) {
                    drawClipped(graphics, effectImage, 81, 36, 0, 37, 14, 27, 0);
                } else if (appearTimer < 4) {
                    drawClipped(graphics, effectImage, 72, 68, 0, 66, 32, 44, 0);
                } else if (appearTimer < 5) {
                    drawClipped(graphics, effectImage, 72, 68, 32, 66, 48, 44, 0);
                }
            }
            if (appearTimer < 5) {
                appearTimer++;
            } else {
                appearTimer = 0;
                actionTarget = -1;
                getUnit(actor).rangeStart = -1;
                phase = 29;
            }
        } else if (action == 2) {
            // Seven calls in all. Text shows at ticks 0–3, effect frames at 1–3, target bars at 4,
            // and tick 5 is blank. Unlike actions 0 and 1, the end leaves actionTarget and
            // rangeStart untouched.
            if (appearTimer < 4) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
            }
            if (appearTimer >= 1) {
                if (appearTimer < 2) {
                    drawClipped(graphics, effectImage, 81, 56, 0, 37, 14, 27, 0);
                } else if (appearTimer < 3) {
                    drawClipped(graphics, effectImage, 72, 88, 0, 66, 32, 44, 0);
                } else if (appearTimer < 4) {
                    drawClipped(graphics, effectImage, 72, 110, 32, 66, 48, 44, 0);
                } else if (appearTimer < 5) {
                    graphics.setColor(255, 255, 255);
                    // At stageIndex 59 and above, every unit in the chain is marked, not just
                    // hoverIndex. The chain starts at battleSlots[0][1] and follows
                    // battleSlots[slot][1] until -1, so every chain must end in -1 or this loop
                    // never finishes. battleSlots[slot][0] is a unit index, and the bar row comes
                    // from that unit's version field.
                    if (stageIndex >= 59) {
                        // Bar rows: version or hoverIndex 0 at y 134, 1 at y 151 (134 + 17), the
                        // unit in partySlots[0] at y 168, and anything else at y 185.
                        int count = 0;
                        for (int slot = battleSlots[0][1]; slot != -1; slot = battleSlots[slot][1]) {
                            if (getUnit(battleSlots[slot][0]).version < 2) {
                                graphics.fillRect(10, 134 + 17 * getUnit(battleSlots[slot][0]).version, 150, 5);
                            } else if (getUnit(battleSlots[slot][0]).version == partySlots[0]) {
                                graphics.fillRect(10, 168, 150, 5);
                            } else {
                                graphics.fillRect(10, 185, 150, 5);
                            }
                        }
                    } else if (hoverIndex < 2) {
                        graphics.fillRect(10, 134 + 17 * hoverIndex, 150, 5);
                    } else if (hoverIndex == partySlots[0]) {
                        graphics.fillRect(10, 168, 150, 5);
                    } else {
                        graphics.fillRect(10, 185, 150, 5);
                    }
                }
            }
            if (appearTimer < 6) {
                appearTimer++;
            } else {
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 3) {
            // Text shows at ticks 0–3 and target bars only at tick 4, then the action ends on the
            // seventh call.
            if (appearTimer < 4) {
                drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                drawText(graphics, getUnit(actor).name + " attacked.", 9, 106, 0);
            }
            if (appearTimer >= 4 && appearTimer < 5) {
                graphics.setColor(255, 255, 255);
                if (stageIndex >= 59) {
                    int count = 0;
                    for (int slot = battleSlots[0][1]; slot != -1; slot = battleSlots[slot][1]) {
                        if (getUnit(battleSlots[slot][0]).version < 2) {
                            graphics.fillRect(10, 134 + 17 * getUnit(battleSlots[slot][0]).version, 150, 5);
                        } else if (getUnit(battleSlots[slot][0]).version == partySlots[0]) {
                            graphics.fillRect(10, 168, 150, 5);
                        } else {
                            graphics.fillRect(10, 185, 150, 5);
                        }
                    }
                } else if (hoverIndex < 2) {
                    graphics.fillRect(10, 134 + 17 * hoverIndex, 150, 5);
                } else if (hoverIndex == partySlots[0]) {
                    graphics.fillRect(10, 168, 150, 5);
                } else {
                    graphics.fillRect(10, 185, 150, 5);
                }
            }
            if (appearTimer < 6) {
                appearTimer++;
            } else {
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 4) {
            // Here appearTimer is incremented before drawing, so the text is drawn on calls with
            // timer 0 to 4 and the sixth call ends the action. If no branch matches the actor,
            // nothing is drawn but the timer still advances.
            if (appearTimer < 5) {
                appearTimer++;
                if (actor < 2 && getUnit(actor).rangeEnd == 2) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    // The Bead fails when the target's offset is 32768. It also fails when the
                    // target index is 2 or more and its hasName is not 16384. Targets 0 and 1 skip
                    // the hasName test.
                    if (getUnit(getUnit(actor).trailer).offset == 32768 || (getUnit(actor).trailer >= 2 && getUnit(getUnit(actor).trailer).hasName != 16384)) {
                        drawText(graphics, getUnit(actor).name + " failed to use Bead.", 9, 106, 0);
                    } else if (getUnit(actor).trailer != actor) {
                        drawText(graphics, getUnit(actor).name + " used Bead on " + getUnit(getUnit(actor).trailer).name, 9, 106, 0);
                        drawText(graphics, " ", 9, 122, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " used Bead.", 9, 106, 0);
                        drawText(graphics, " ", 9, 122, 0);
                    }
                } else if (actor == partySlots[0] && getUnit(actor).rangeEnd == 2) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(graphics, getUnit(actor).name + " left the party.", 9, 106, 0);
                } else if (actor > 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    // An extra of 14 turns the offset test around. For that actor the spell fails
                    // unless the target's offset is 32768.
                    if (getUnit(actor).extra != 14 && (getUnit(getUnit(actor).trailer).offset == 32768 || (getUnit(actor).trailer >= 2 && getUnit(getUnit(actor).trailer).hasName != 16384))) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else if (getUnit(actor).extra == 14 && getUnit(getUnit(actor).trailer).offset != 32768) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
                    }
                } else if (actor == 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawText(graphics, getUnit(actor).name + " summoned " + getUnit(partyUnits[0].trailer).name, 9, 106, 0);
                }
            } else {
                // A rangeStart of 3 survives the end of the action; any other value is reset to
                // -1.
                if (getUnit(actor).rangeStart != 3) {
                    getUnit(actor).rangeStart = -1;
                }
                appearTimer = 0;
                phase = 29;
            }
        } else if (action == 5) {
            if (appearTimer < 5) {
                appearTimer++;
                if (actor > 0 && getUnit(actor).rangeEnd == 1) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    if (getUnit(getUnit(actor).trailer).offset == 32768 || (getUnit(actor).trailer >= 2 && getUnit(getUnit(actor).trailer).hasName != 16384)) {
                        drawText(graphics, getUnit(actor).name + " failed to use magic!", 9, 106, 0);
                    } else {
                        drawText(graphics, getUnit(actor).name + " cast a spell!", 9, 106, 0);
                    }
                }
            } else {
                if (getUnit(actor).rangeStart != 3) {
                    getUnit(actor).rangeStart = -1;
                }
                appearTimer = 0;
                phase = 29;
            }
        }
    }

    /**
     * Step 0 uses the full dialog box with only the yes/no prompt. The other steps draw one or two
     * lines at y 106 and 122 in the list frame. Steps above 16 show an empty frame.
     */
    private void drawTalkMessage(Graphics graphics) {
        if (talkStep != 0) {
            drawListFrame(graphics);
        } else {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
        }
        if (talkStep == 0) {
            drawYesNo(graphics, dialogChoice);
        } else if (talkStep == 1) {
            drawText(graphics, "Gurrr...The demon is on alert.", 9, 106, 0);
            drawText(graphics, "Step closer?", 9, 122, 0);
        } else if (talkStep == 2) {
            drawText(graphics, enemies[0].name + " beckons to you.", 9, 106, 0);
            drawText(graphics, "Withdraw weapons?", 9, 122, 0);
        } else if (talkStep == 3) {
            drawText(graphics, "The demon is frightened...", 9, 106, 0);
            drawText(graphics, "Threaten it?", 9, 122, 0);
        } else if (talkStep == 4) {
            drawText(graphics, enemies[0].name + " fled.", 9, 106, 0);
        } else if (talkStep == 5) {
            drawText(graphics, enemies[0].name + " smirks...", 9, 106, 0);
        } else if (talkStep == 6) {
            drawText(graphics, enemies[0].name + " is enraged...", 9, 106, 0);
            drawText(graphics, "It suddenly attacked!", 9, 122, 0);
        } else if (talkStep == 7) {
            drawText(graphics, enemies[0].name + " obediently became an ally.", 9, 106, 0);
        } else if (talkStep == 8) {
            drawText(graphics, enemies[0].name + " reluctantly became an ally.", 9, 106, 0);
        } else if (talkStep == 9) {
            drawText(graphics, "It seems to want a Bead. Give one?", 9, 106, 0);
        } else if (talkStep == 10) {
            drawText(graphics, enemies[0].name + " doesn't seem satisfied.", 9, 106, 0);
        } else if (talkStep == 11) {
            drawText(graphics, "The demon happily joined the party.", 9, 106, 0);
        } else if (talkStep == 12) {
            drawText(graphics, "Give another one?", 9, 106, 0);
        } else if (talkStep == 13) {
            drawText(graphics, "Oops! the demon is pissed off!", 9, 106, 0);
        } else if (talkStep == 14) {
            drawText(graphics, enemies[0].name + " is satisfied.", 9, 106, 0);
            drawText(graphics, " joined the party.", 9, 122, 0);
        } else if (talkStep == 15) {
            drawText(graphics, "Gurrr...it still seems unsatisfied.", 9, 106, 0);
        } else if (talkStep == 16) {
            drawText(graphics, enemies[0].name + " greeted its friend", 9, 106, 0);
            drawText(graphics, "and left.", 9, 122, 0);
        }
    }

    /**
     * The progress bar measures loadProgress out of 5 across 138 px inside a 140 px box. For
     * example, 3 gives 3 * 138 / 5 = 82 px after integer division. buyDone takes precedence over
     * isAlive for the caption.
     */
    private void drawAutoSaveMsg(Graphics graphics) {
        drawBox(graphics, 10, 18, 40, 35);
        drawMenu(graphics, saveMenuItems, 19, 22, 15, escapeChance);
        if (buyDone || isAlive) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            if (buyDone) {
                drawText(graphics, "Saving...", 9, dialogY + 4, 0);
            } else {
                drawText(graphics, "Loading...", 9, dialogY + 4, 0);
            }
            drawBox(graphics, 15, dialogY + 21, 140, 10);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(16, dialogY + 23, (loadProgress * 138) / 5, 7);
        }
    }

    private void drawDemonFuse(Graphics graphics) {
        drawBox(graphics, 10, 18, 40, 51);
        drawMenu(graphics, demonMenuItems, 19, 22, 15, animFrame);
        // Both warnings share the same frame and line, so when both flags are false the second
        // message is drawn over the first.
        if (!hasDemons) {
            drawListFrame(graphics);
            drawText(graphics, "You have no demons.", 9, 106, 0);
        }
        if (!inFusion) {
            drawListFrame(graphics);
            drawText(graphics, "No demon is in your party.", 9, 106, 0);
        }
        // The phase 10 highlight starts at y 164 and moves 18 px per counterHits step.
        if (phase == 10) {
            graphics.setColor(247, 144, 29);
            graphics.drawRect(9, 164 + counterHits * 18, 153, 16);
        } else if (phase == 17) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            drawYesNo(graphics, dialogChoice);
            drawText(graphics, "Return the demon to DSP?", 9, 106, 0);
        }
    }

    /**
     * The side panel shows HP, MP and status for the row picked by animFrame. If animFrame is
     * outside 0–3, index stays 0 and unit 0's stats are shown.
     */
    private void drawCampFuse(Graphics graphics) {
        int index = 0;
        drawBox(graphics, 10, 10, 60, 72);
        drawBox(graphics, 70, 34, 59, 48);

        graphics.setColor(255, 255, 255);
        graphics.drawLine(70, 50, 128, 50);
        graphics.drawLine(70, 66, 128, 66);
        drawText(graphics, "Nakajima", 14, 12, 0);
        drawText(graphics, "Yumiko", 14, 26, 0);
        if (partySlots[0] != -1) {
            drawText(graphics, getUnit(partySlots[0]).name, 14, 40, 0);
        }
        if (partySlots[1] != -1) {
            drawText(graphics, getUnit(partySlots[1]).name, 14, 54, 0);
        }
        // The selected name is drawn again in red over the plain text to highlight it.
        graphics.setColor(255, 0, 0);
        if (animFrame == 0) {
            graphics.drawString("Nakajima", 14, 12, 0);
            index = 0;
        } else if (animFrame == 1) {
            graphics.drawString("Yumiko", 14, 26, 0);
            index = 1;
        } else if (animFrame == 2) {
            graphics.drawString(getUnit(partySlots[0]).name, 14, 40, 0);
            index = partySlots[0];
        } else if (animFrame == 3) {
            graphics.drawString(getUnit(partySlots[1]).name, 14, 54, 0);
            index = partySlots[1];
        }
        drawText(graphics, "HP", 72, 36, 0);
        // The anchor 8 | 16 is Graphics.RIGHT | Graphics.TOP, so numbers are right-aligned to x
        // 126.
        drawText(graphics, "" + getUnit(index).countA, 126, 37, 8 | 16);
        drawText(graphics, "MP", 72, 52, 0);
        drawText(graphics, "" + getUnit(index).countC, 126, 53, 8 | 16);
        drawText(graphics, "Stat", 72, 68, 0);
        // The status label comes from statusNames indexed by maskToIndex of the unit's offset.
        drawText(graphics, statusNames[maskToIndex(getUnit(index).offset)], 126, 69, 8 | 16);

        if (phase == 15) {
            drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            drawText(graphics, "Loading...", 9, 106, 0);
            drawBox(graphics, 15, dialogY + 21, 140, 10);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(16, dialogY + 23, (loadProgress * 138) / 5, 7);
        }
    }

    /**
     * Chooses the screen by phase. Phases not listed here draw nothing in this method.
     */
    private void paintScreen2(Graphics graphics) {
        switch (phase) {
            case 0:
            case 1:
            case 2:
                drawBox(graphics, 10, 18, 40, 66);
                drawMenu(graphics, mainMenuItems, 19, 22, 15, cellX);
                if (phase == 1) {
                    graphics.setColor(247, 144, 29);
                    // The phase 1 and phase 2 highlights start at y 128 and move down 18 px per
                    // row.
                    graphics.drawRect(9, 128 + animFrame * 18, 153, 16);
                    if (!canCast2) {
                        drawListFrame(graphics);
                        drawText(graphics, "Can't use magic!", 9, 106, 0);
                    }
                }
                if (phase == 2) {
                    graphics.setColor(247, 144, 29);
                    graphics.drawRect(9, 128 + escapeChance * 18, 153, 16);
                    // Small panel from x 124 to 169 showing the Bead icon and beadCount
                    // right-aligned at x 164.
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(124, 85, 169, 85);
                    graphics.drawLine(124, 85, 124, 101);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(125, 86, 44, 15);
                    drawClipped(graphics, iconImage, 126, 86, 18, 0, 13, 14, 0);
                    drawText(graphics, "" + beadCount, 164, 88, 8 | 16);
                    if (noBeadFlag) {
                        drawListFrame(graphics);
                        drawText(graphics, "You don't have any Bead.", 9, 106, 0);
                    }
                }
                break;
            case 3:
                drawBox(graphics, 10, 18, 40, 35);
                drawMenu(graphics, subMenuDsp, 19, 22, 15, escapeChance);
                break;
            case 4:
                drawAutoSaveMsg(graphics);
                break;
            case 5:
            case 6:
                drawSpellList(graphics);
                break;
            case 7:
            case 10:
            case 17:
                drawDemonFuse(graphics);
                break;
            case 8:
            case 15:
                drawCampFuse(graphics);
                break;
            case 9:
            case 11:
            case 12:
                drawSpellMenu(graphics);
                if (phase == 12) {
                    drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
                    // coins picks the prompt, 9 for summon and 11 for leave. Any other value shows
                    // only the yes/no choice.
                    if (coins == 9) {
                        drawText(graphics, "Summon the selected demon?", 9, 106, 0);
                    } else if (coins == 11) {
                        drawText(graphics, "Leave the selected demon?", 9, 106, 0);
                    }
                    drawYesNo(graphics, dialogChoice);
                    // The three warnings are drawn in turn over the same frame, so when several
                    // flags are false the last one drawn, the party-full message, stays on top.
                    if (!hasMacca) {
                        drawListFrame(graphics);
                        drawText(graphics, "Not enough Macca.", 9, 106, 0);
                    }
                    if (!demonAlive) {
                        drawListFrame(graphics);
                        drawText(graphics, "The demon is dead. You can't ", 9, 106, 0);
                        drawText(graphics, "Call", 9, 120, 0);
                    }
                    if (!buyFlag) {
                        drawListFrame(graphics);
                        drawText(graphics, "Your party is full. Return some", 9, 106, 0);
                        drawText(graphics, "demons before summoning others.", 9, 122, 0);
                    }
                }
                break;
            case 13:
            case 14:
                drawStatusScreen(graphics);
                break;
            case 16:
                drawCharacterSheet(graphics);
                break;
        }
    }

}
