/*
 * A map character whose update() dispatches on dynState[5]: state 0 idles, state 1 wanders and
 * state 11 returns moveToTarget()'s result. Every other state returns 0. draw() picks a sprite
 * frame from the state and dynState[6], then over questIds draws a bobbing mark for the first
 * open, unfinished quest. idle() and wander() share idleTicks and switch between states 0 and 1
 * through setState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CursorPanel
  extends Combatant
{
  public Vector questIds;
  private int highlightOffset;
  private static final String[] MARKS = { "！", "？" };
  
  public CursorPanel()
  {
    idleTicks = 0;
  }
  
  public final int update(int tick)
  {
    // result is a field, so it is cleared each tick so that states other than 11 report 0.
    result = 0;
    switch (dynState[5])
    {
    case 0: 
      idle();
      break;
    case 1: 
      wander();
      break;
    case 11: 
      result = moveToTarget();
    }
    return result;
  }
  
  public final void draw(Graphics graphics, int x, int y)
  {
    int i = dynState[5];
    // State 2 draws frame index 0 and restarts the animation counter dynState[7]. State 11 uses
    // index 1, and other states pass their own number.
    switch (dynState[5])
    {
    case 2: 
      i = 0;
      dynState[7] = 0;
      break;
    case 11: 
      i = 1;
    }
    i = GameData.spriteFrame(dynState[0], i, dynState[6], 0);
    
    // drawSprite's return value is stored and passed back on the next frame.
    dynState[7] = GameData.drawSprite(graphics, dynState[0], i, x, y, dynState[7]);
    if (questIds == null) {
      return;
    }
    if (dynState[0] == 8) {
      return;
    }
    // Each branch below returns, so only the first qualifying quest gets a mark.
    for (int j = 0; j < questIds.size(); j++)
    {
      // Entries in questIds must be decimal strings, or parseInt throws.
      int id = Integer.parseInt((String)questIds.elementAt(j));
      
      int markX = x;
      int markY = y - 28;
      if (dynState[0] == 14)
      {
        markX += 3;
        markY += 6;
      }
      if ((GameData.isQuestOpen(id, GameScreen.world.stats[2])) && (!GameData.isQuestFinished(id)))
      {
        // bob the mark upward, wrapping back after 3 pixels
        highlightOffset -= 1;highlightOffset = (highlightOffset < -3 ? 0 : highlightOffset);
        if (GameData.isQuestCompletable(id))
        {
          graphics.setColor(16776960);
          graphics.drawString(MARKS[1], markX, markY + highlightOffset, 33);
          return;
        }
        if (GameData.isQuestAccepted(id))
        {
          graphics.setColor(8947848);
          graphics.drawString(MARKS[0], markX, markY + highlightOffset, 33);
          return;
        }
        graphics.setColor(16776960);
        graphics.drawString(MARKS[0], markX, markY + highlightOffset, 33);
        return;
      }
    }
  }
  
  private void idle()
  {
    // A stats[1] of zero or less keeps it standing.
    if (stats[1] <= 0) {
      return;
    }
    idleTicks += 1;
    if (dynState[0] == 5)
    {
      // Type 5 waits more than 10 ticks before turning randomly to direction 0 or 1. Other types
      // have a 30% chance each tick.
      if (idleTicks > 10)
      {
        setDirection(Math.abs(random.nextInt()) % 2);
        setState(1);
      }
    }
    else if (Math.abs(random.nextInt()) % 100 < 30) {
      setState(1);
    }
  }
  
  private void wander()
  {
    idleTicks += 1;
    if (dynState[0] == 5)
    {
      if (idleTicks > 10)
      {
        setState(0);
        
        return;
      }
      moveDirection(dynState[6]);
    }
    else
    {
      if (Math.abs(random.nextInt()) % 100 < 30)
      {
        setState(0);
        
        return;
      }
      if (idleTicks > 20)
      {
        // A stats[1] of 1 picks among 2 directions and 10 among 4. Any other value keeps the
        // current direction.
        switch (stats[1])
        {
        case 1: 
          setDirection(Math.abs(random.nextInt()) % 2);
          break;
        case 10: 
          setDirection(Math.abs(random.nextInt()) % 4);
        }
        setState(0);
        
        return;
      }
      moveDirection(dynState[6]);
    }
  }
}
