/*
 * Runs the player character: each update reads a key into a pending direction, ticks a shared
 * timer, then dispatches on the state in dynState[5] to a handler that changes state and sets the
 * result code returned to the caller. draw chooses the sprite pose and frame from the same state,
 * and drawSprite's return is kept in dynState[7], which the attack, hit, cast and item handlers
 * poll to tell when an animation has ended. Stats hold base values plus the summed modifiers of
 * the items in slots 18 to 22, so equipping removes those modifiers, changes the slot, then
 * reapplies them and recomputes colour and power. Static fields hold the timer, a key-sequence
 * challenge and the trap flags of a block-pushing puzzle. recordProgress builds up experience,
 * money and item drops in the rewards Vector across kills.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState extends Combatant implements UiFonts
{
	
	/**
	 * Direction read from the current key: 0 to 3 for a direction, 4 when no direction key is
	 * pressed.
	 */
	private int pendingDirection;
	
	/**
	 * Treats s as base stats: the equipment modifiers are added on top, and colour and power are
	 * recomputed from the equipped items.
	 */
	public final void setStats(final int[] s)
	{
		super.setStats(s);
		applyStatDelta();		
		
		final int[] a = colourAndPower(-1);
		setColorIndex(a[0]);
		setPower(a[1]);
	}

	/**
	 * Stores s as it stands, with no equipment modifiers added and colour and power left
	 * unchanged.
	 */
	public final void loadBaseStats(final int[] s)
	{
		super.setStats(s);
	}
	
	/**
	 * Sums the stat modifiers of the items held in the equipment slots 18 to 22.
	 * @return An integer array where each index corresponds to a stat, and the value
	 *         is the total modifier from all equipped items.
	 */
	private int[] computeStatDelta()
	{
		// Stats sums
		final int[] a = new int[ stats.length ];
		for( int i = 0; i < a.length; i++ )
			a[ i ] = 0;
		// Each of the five slots passes its item id, and the five deltas are summed per stat index
		// below.
		final int[] sp = GameData.itemStatDelta( stats.length, stats[ 18 ] );
		final int[] sa = GameData.itemStatDelta( stats.length, stats[ 19 ] );
		final int[] sj = GameData.itemStatDelta( stats.length, stats[ 20 ] );
		final int[] sm = GameData.itemStatDelta( stats.length, stats[ 21 ] );
		final int[] sf = GameData.itemStatDelta( stats.length, stats[ 22 ] );
		for( int i = 0; i < a.length; i++ )
			a[ i ] += sp[ i ] + sa[ i ] + sj[ i ] + sm[ i ] + sf[ i ];
		return a;
	}
	
	/**
	 * Must be paired with removeStatDelta while the slot contents are the same; otherwise the
	 * stats drift by the difference between the two deltas.
	 */
	private void applyStatDelta()
	{
		final int[] a = computeStatDelta();
		for( int i = 0; i < stats.length; i++ )
			stats[ i ] += a[ i ];
	}
	
	/**
	 * The delta is computed from the slots as they are now, so this has to run before a slot is
	 * changed, or a different amount is subtracted than was added.
	 */
	private void removeStatDelta()
	{
		final int[] a = computeStatDelta();
		for( int i = 0; i < stats.length; i++ )
			stats[ i ] -= a[ i ];
	}
	
	/** Computes colour and power from the equipped items.
	 * @param currentItem If != -1 then currentItem replaces the equipped item of its category.
	 * @return The colour index and the power. */
	public final int[] colourAndPower( final int currentItem )
	{
		// Item ids of the equipment slots
		int pWeapon = stats[ 18 ],
			pArmour = stats[ 19 ],
			pJade = stats[ 20 ],
			pMap = stats[ 21 ],
			pMed = stats[ 22 ];
		// Lets a caller preview colour and power with a candidate item in place without equipping
		// it; an id of no category 0 to 4 changes no slot.
		if( currentItem != -1 ) {
			if( GameData.isType( (byte)0,currentItem ) ) pWeapon = currentItem;
			else if( GameData.isType( (byte)1,currentItem ) ) pArmour = currentItem;
			else if( GameData.isType( (byte)2,currentItem ) ) pJade = currentItem;
			else if( GameData.isType( (byte)3,currentItem ) ) pMap = currentItem;
			else if( GameData.isType( (byte)4,currentItem ) ) pMed = currentItem;
		}
		final int mainColour = GameData.itemColour( pWeapon ),
			mainPower = GameData.itemPower( pWeapon );
		// Weapon colour 5 gives power 0 at once, which is also the state equipItem resets to
		// before recomputing.
		if( mainColour == 5 ) return new int[]{ mainColour,0 };
		
		int[] sColour = new int[4],
			sPower = new int[4];
		sColour[0] = GameData.itemColour( pArmour ); sColour[1] = GameData.itemColour( pJade ); sColour[2] = GameData.itemColour( pMap ); sColour[3] = GameData.itemColour( pMed );
		sPower[0] = GameData.itemPower( pArmour ); sPower[1] = GameData.itemPower( pJade ); sPower[2] = GameData.itemPower( pMap ); sPower[3] = GameData.itemPower( pMed );
		int modPower = mainPower;
		// Each of the four other slots changes power by its colour relation to the weapon:
		// relation 1 subtracts its power, 3 adds it, and any other relation leaves it unchanged.
		// Example: weapon 20, armour relation 1 with power 5, jade relation 3 with power 8 gives
		// 20 - 5 + 8 = 23.
		for( int i1 = 0; i1 < sColour.length; i1++ )
			switch( GameData.colourRelation(mainColour,sColour[i1]) ) {
			case 1: modPower -= sPower[i1]; break;
			case 3: modPower += sPower[i1]; break;
			}
		// A negative sum is clamped, so weapon 4 against a subtracted 10 gives 0.
		if( modPower < 0 ) modPower = 0;
		return new int[]{ mainColour,modPower };
	}
	
	/** Equip or unequip an item. Recompute colour index and power. */
	public final void equipItem( final int itemId,final boolean isEquip,final int count )
	{
		// Stays -1 when the item is in none of categories 0 to 4; then no slot changes and
		// removing and reapplying the delta leaves the stats as they were.
		int indexItem = -1;	// Equipment slot of the item
		// Take off the stat modifiers of the current equipment
		removeStatDelta();
		setColorIndex(5);
		setPower(0);
		if( GameData.isType( (byte)0,itemId ) ) {
			indexItem = 18;
			// Weapons with an id below 5 also add count to slotTable[0][1].
			if( itemId < 5 ) GameData.slotTable[0][1] += count;
		}
		else if( GameData.isType((byte)1,itemId) ) indexItem = 19;
		else if( GameData.isType((byte)2,itemId) ) indexItem = 20;
		else if( GameData.isType((byte)3,itemId) ) indexItem = 21;
		else if( GameData.isType((byte)4,itemId) ) indexItem = 22;
		// Unequipping writes -1 into the category's slot, whatever item it held.
		if( indexItem != -1 ) stats[ indexItem ] = isEquip ? itemId : -1;
		// Put the modifiers back with the new equipment
		applyStatDelta();
		final int[] ma = colourAndPower(-1);
		setColorIndex(ma[0]);
		setPower(ma[1]);
	}

	/**
	 * Starts a 303-tick countdown with a bonus of three times stats[9]; for example, stats[9] = 13
	 * gives 39. These fields are static, so the timer is shared.
	 */
	private void startTimer()
	{
		countdown = 303;
		countdownActive = true;
		bonusValue = stats[9] * 3;
	}
	
	/**
	 * Called once per update; when the countdown reaches zero, the bonus is cleared and the timer
	 * stops.
	 */
	private static void tickTimer()
	{
		if( countdownActive )
			if( --countdown <= 0 ) {
				countdown = 0;
				countdownActive = false;
				bonusValue = 0;
			}
	}
	
	/** Use an item of category 5 from the inventory. */
	public final void useItem( final int id1 )
	{
		if( GameData.isType( (byte)5,id1 ) ) {
			// Item ids come in groups of five (addItem builds id*5 + g1). Group 49 ends the action
			// only in mode 1; in any other mode it falls through to the stat-delta branch below.
			if( id1/5 == 49 && mode == 1 )
				endAction();
			else if( id1/5 == 50 )
				startTimer();
			else {
				final int[] a1 = GameData.itemStatDelta( stats.length,id1 );
				for( int i1 = 0; i1 < stats.length; i1++ ) {
					stats[ i1 ] += a1[ i1 ];
					// Indices 5 and 6 are capped at indices 7 and 8 right after they are raised,
					// the same cap heal uses.
					if( i1 == 5 && stats[5] > stats[7] ) stats[5] = stats[7];
					if( i1 == 6 && stats[6] > stats[8] ) stats[6] = stats[8];
				}
			}
			// The count is lowered on all three branches and never goes below 0.
			GameData.itemCounts[id1]--;
			if( GameData.itemCounts[id1]<0 ) GameData.itemCounts[id1] = 0;
		}
	}

	/**
	 * The result is 0 by default, 1 when an attack, item use or cast finishes, moveToTarget's
	 * return in state 11, and 100 once dead. States with no case here (such as 5 and 7) do nothing
	 * during update.
	 */
	public final int update( final int key )
	{
		tickTimer();
		result = 0;
		readDirection( key );
		switch( dynState[ 5 ] ) {
		case 0: handleIdle(); break;
		case 1: handleWalk(); break;
		case 11: result = moveToTarget(); break;
		case 4: handleAttack(); break;
		case 6: handleHit(); break;
		case 9: handleCast(); break;
		case 8: handleDeath(); break;
		case 15: handleInteract(); break;
		case 14: handleGuardHit(); break;
		case 13: handleUseItem(); break;
		case 17: handleStepToCell(); break;
		case 16: handleSlide(); break;
		}
		if( isDead() ) result = 100;
		return result;
	}

	public final void draw( final Graphics g,final int x1,final int y1 )
	{
		int a = dynState[ 5 ], b = 0;				// Pose and frame offset
		switch( dynState[ 5 ] ) {
		case 9: b = skill; break;
		// dynState[7] is cleared before drawing and then replaced with what drawSprite returns.
		case 2: a = 0; dynState[ 7 ] = 0; break;
		case 11: a = 1; break;
		case 17: a = 1; break;
		// States above 9 without a case of their own use the last frame of the sprite; state 15
		// keeps that frame but its pose is changed to 16 below.
		default: if( dynState[5] > 9 )
					b = GameData.frameCount( dynState[ 0 ] ) - 1;
		}
		if( dynState[5] == 15 ) a = 16;
		if( dynState[ 5 ] == 8 ) {
			a = 6;
			dynState[ 7 ] = 0;
		}
		final int f1 = GameData.spriteFrame( dynState[ 0 ],a,dynState[ 6 ],b );
		// The value kept in dynState[7] is what the handlers wait to see return to 0 before
		// leaving an animation state.
		dynState[ 7 ] = GameData.drawSprite( g,dynState[ 0 ],f1,x1,y1,dynState[ 7 ] );
		if( GameScreen.mode == 2 ) {
			// The red health bar is drawn only in GameScreen mode 2 and only in states 5 to 8.
			if( dynState[5] == 5 || dynState[5] == 6 || dynState[5] == 7 || dynState[5] == 8 ) {
				drawHpBar( g,x1,y1,0x00ff0000 );
			}
		}
		drawStatus( g,x1,y1 );
		drawPopups( g,x1,y1 );
	}

	/**
	 * A direction key turns the character to face it and starts walking; with no key it stays
	 * idle.
	 */
	private void handleIdle()
	{
		switch( pendingDirection ) {
		case 0: case 1: case 2: case 3:
			if( dynState[ 6 ] != pendingDirection ) dynState[ 6 ] = pendingDirection;
			setState( 1 );
			break;
		case 4:
			break;
		}
	}
	
	private void handleWalk()
	{
		switch( pendingDirection ) {
		case 0: case 1: case 2: case 3:
			if( dynState[ 6 ] != pendingDirection ) dynState[ 6 ] = pendingDirection;
			// Fixed slide targets on map 5
			if( GameScreen.currentMap == 5 && dynState[1] >> 4 == 19 && dynState[2] >> 4 == 14 && pendingDirection == 1 ) {
				setTarget( 328,232,dynState[ 6 ] );
				setState( 17 );
			}
			else if( GameScreen.currentMap == 5 && dynState[1] >> 4 == 40 && dynState[2] >> 4 == 15 && pendingDirection == 3 ) {
				setTarget( 648,264,dynState[ 6 ] );
				setState( 17 );
			}
			else
				moveDirection( pendingDirection );
			break;
		case 4:
			setState( 0 );
			break;
		}
	}

	/**
	 * The facing tile decides the action: 1 walks to a fixed target in state 11, 2 steps into the
	 * next cell, and 0 starts a slide if hasClearPath allows it. A trap result (3 or more) only
	 * turns the character.
	 */
	private void handleInteract()
	{
		if( pendingDirection == 4 ) return;
		final int interactObject = classifyTile( pendingDirection );
		dynState[ 6 ] = pendingDirection;
		switch( interactObject ) {
		case 1:
			if( dynState[1] >> 4 == 20 )
				setTarget( 312,232,0 );
			else
				setTarget( 648,248,2 );
			GameScreen.actionCounter = 1;
			setState( 11 );
			break;
		case 2:
			int cellX = dynState[1] >> 4,
				cellY = dynState[2] >> 4;
			switch( dynState[ 6 ] ) {
			case 0: cellX--; break;
			case 1: cellX++; break;
			case 2: cellY--; break;
			case 3: cellY++; break;
			}
			// Targets the centre of the cell; for example, cell 21 gives 21*16+8 = 344.
			setTarget( (cellX<<4)+8,(cellY<<4)+8,dynState[ 6 ] );
			setState( 17 );
			break;
		case 0:
			if( !hasClearPath( pendingDirection ) ) break;
			lastDirection = pendingDirection;
			setState( 16 );
			// The cell being left is set to 43 before the slide starts; handleSlide writes 53
			// where the slide ends.
			GameMap.tileMap[ dynState[2] >> 4 ][ dynState[1] >> 4 ] = 43;
			GameScreen.mapView.markDirty();
			break;
		}
	}

	/** @return true if, looking in the given direction past tiles of type 43, a trap position or a tile of type 53 is reached. */
	private boolean hasClearPath( final int dirFacing )
	{
		// Scans outward from the next cell: a 43 tile continues the scan unless that cell is a
		// trap position, which returns true; a 53 tile returns true; any other tile returns false.
		// On the low side the scan stops before index 0, and running off the map returns false.
		int cellX = dynState[1] >> 4,
			cellY = dynState[2] >> 4;
		switch( dirFacing ) {
		case 0:
			cellX--;
			while( cellX > 0 )
				if( GameMap.tileMap[cellY][cellX] == 43 ) {
					for( int i1 = trapPositions.length-1; i1 >= 0; i1-- )
						if( trapPositions[i1][0] == cellX && trapPositions[i1][1] == cellY ) return true;
					cellX--;
				}
				else if( GameMap.tileMap[cellY][cellX] == 53 ) return true;
				else	return false;
			break;
		case 1:
			cellX++;
			while( cellX < GameMap.tileMap[0].length )
				if( GameMap.tileMap[cellY][cellX] == 43 ) {
					for( int i1 = trapPositions.length-1; i1 >= 0; i1-- )
						if( trapPositions[i1][0] == cellX && trapPositions[i1][1] == cellY ) return true;
					cellX++;
				}
				else if( GameMap.tileMap[cellY][cellX] == 53 ) return true;
				else	return false;
			break;
		case 2:
			cellY--;
			while( cellY > 0 )
				if( GameMap.tileMap[cellY][cellX] == 43 ) {
					for( int i1 = trapPositions.length-1; i1 >= 0; i1-- )
						if( trapPositions[i1][0] == cellX && trapPositions[i1][1] == cellY ) return true;
					cellY--;
				}
				else if( GameMap.tileMap[cellY][cellX] == 53 ) return true;
				else	return false;
			break;
		case 3:
			cellY++;
			while( cellY < GameMap.tileMap.length )
				if( GameMap.tileMap[cellY][cellX] == 43 ) {
					for( int i1 = trapPositions.length-1; i1 >= 0; i1-- )
						if( trapPositions[i1][0] == cellX && trapPositions[i1][1] == cellY ) return true;
					cellY++;
				}
				else if( GameMap.tileMap[cellY][cellX] == 53 ) return true;
				else	return false;
			break;
		}
		return false;
	}
	
	/** Moves one step in lastDirection; when blocked, marks the tile and records which trap positions hold tile 53. */
	private void handleSlide()
	{
		int kind;
		// Continues while the point ahead is not tile 53 and the character is not on the centre of
		// an untriggered trap (results -1, 0 and 1). Each tick moves one pixel, clearing the
		// occupancy tile at the old position and writing stats[0] at the new one.
		if( (kind = classifyTile( lastDirection )) != 2 && kind < 3 ) {
			GameMap.setTile(dynState[1],dynState[2],(byte)0);
			switch( lastDirection ) {
			case 0: dynState[1]--; break;
			case 1: dynState[1]++; break;
			case 2: dynState[2]--; break;
			case 3: dynState[2]++; break;
			}
			setPosition(dynState[1],dynState[2]);
			setDestination(dynState[1],dynState[2]);
			GameMap.setTile(dynState[1],dynState[2],(byte)stats[ 0 ]);
			return;
		}
		// When the slide stops, the current cell becomes a block (53) and the trap flags are
		// rebuilt, so a block resting on a trap position marks that trap as taken.
		setState( 15 );
		GameMap.tileMap[ dynState[2] >> 4 ][ dynState[1] >> 4 ] = 53;
		GameScreen.mapView.markDirty();
		findTraps();
	}

	/** Rebuilds stage 5's trap flags from its tiles: a trap position holding a block is taken. */
	static void findTraps()
	{
		// trapTriggered must already hold one entry for each trap position.
		for( int j1 = 0; j1 < trapPositions.length; j1++ )
			if( GameMap.tileMap[trapPositions[j1][1]][trapPositions[j1][0]] == 53 )
				trapTriggered[ j1 ] = 1;
			else
				trapTriggered[ j1 ] = 0;
	}

	private void handleStepToCell()
	{
		// State 17 lasts until moveToTarget reports arrival with Integer.MAX_VALUE, then moves to
		// state 15.
		if( moveToTarget() == Integer.MAX_VALUE ) setState( 15 );
	}
	
	// Classifies the tile 9 pixels ahead in the given direction, or the untriggered trap position the player stands on
	private int classifyTile( final int dirFacing )
	{
		// With 16-pixel cells and positions at a cell centre (offset 8), 9 pixels reaches the
		// neighbouring cell; for example, x = 344 (cell 21) facing 0 gives 335 >> 4 = 20.
		int i1 = dynState[1], j1 = dynState[2];		// Point in front
		switch( dirFacing ) {
		case 0: i1 = dynState[1] - 9; break;
		case 1: i1 = dynState[1] + 9; break;
		case 2: j1 = dynState[2] - 9; break;
		case 3: j1 = dynState[2] + 9; break;
		case 4: return -1;
		}
		final int mapCellX = i1 >> 4, mapCellY = j1 >> 4;
		
		// Standing exactly on the centre of untriggered trap k returns 3 + k before any tile is
		// looked at.
		for( int k1 = 0; k1 < trapPositions.length; k1++ )
			if( trapTriggered[k1] == 0 )
				if( dynState[1] == (trapPositions[k1][0]<<4)+8 && dynState[2] == (trapPositions[k1][1]<<4)+8 )
					return 3 + k1;
							
		if( GameMap.tileMap[mapCellY][mapCellX] == 43 ) return 0;
		else if( GameMap.tileMap[mapCellY][mapCellX] == 9 ) return 1;
		else if( GameMap.tileMap[mapCellY][mapCellX] == 53 ) return 2;
		else return -1;
	}

	private void handleAttack()
	{
		// Waits at least two ticks and until dynState[7], written by drawSprite, is back to 0.
		if( ++idleTicks > 1 )
			if( dynState[7] == 0 ) {
				setState( 5 );
				// A result of 1 tells the caller that the attack animation has finished.
				result = 1;
			}
	}
	
	private void handleHit()
	{
		if( ++idleTicks > 1 )
			if( dynState[7] == 0 ) {
				// Returns to state 5 like an attack but leaves the result at 0.
				setState( 5 );
			}
	}
	
	private void handleGuardHit()
	{
		++idleTicks;
		if( idleTicks > 1 )
			if( dynState[7] == 0 ) setState( 7 );	
	}

	/**
	 * Once idleTicks passes 10, the character is hidden and 100 is reported.
	 */
	private void handleDeath()
	{
		++idleTicks;
		if( idleTicks > 10 ) {
			visible = false;
			result = 100;
		}
	}

	private void handleUseItem()
	{
		++idleTicks;
		if( idleTicks > 1 )
			if( dynState[7] == 0 ) {
				setState( 5 );
				result = 1;
			}
	}

	private void handleCast()
	{
		++idleTicks;
		if( idleTicks > 1 )
			if( dynState[7] == 0 ) {
				setState( 5 );
				// The skill takes effect only once, when its animation has ended.
				castSkill();
				result = 1;
			}
	}
	
	public final void generateStats( final int toLevel )
	{
		// Integer arithmetic. For level 1: lv 12, base 47, atk 23, matk 14, armor 7. That
		// gives stats[5] and [7] 119, [6] and [8] 28, [9] 13, [10] 11, [4] 4, [17] 48.
		final int lv = toLevel + 11;
		final int base = (lv*lv)/5 + lv + 7;
		final int atk = 50 * base / 100;
		final int matk = 30 * base / 100;
		final int armor = 15 * base / 100;
		// Indices 2, 4 to 10 and 17 are regenerated. The rest are copied from the current stats,
		// so money, experience and equipment slots carry over. setStats then adds the equipment
		// modifiers on top.
		setStats( new int[] {
			stats[ 0 ],stats[ 1 ],toLevel,stats[ 3 ],matk/3,
			50 + 3*atk,armor*4,50 + 3*atk,armor*4,
			atk-10,atk/2,stats[ 11 ],
			stats[ 12 ],stats[ 13 ],stats[ 14 ],stats[ 15 ],stats[ 16 ],
			lv*lv*2 - 20*lv, stats[ 18 ],stats[ 19 ],stats[ 20 ],stats[ 21 ],stats[ 22 ],stats[ 23 ],
			stats[ 24 ],
			stats[ 25 ]
		} );
	}

	/** Spends stats[17] of stats[11] to raise the level.
	 * @return The new level, or -1 if stats[11] is too low. */
	public final int levelUp()
	{
		// Example: stats[11] = 60 and stats[17] = 48 leaves 12 and raises the level by one;
		// generateStats then sets a new stats[17] for that level.
		if( stats[ 11 ] >= stats[ 17 ] ) {
			stats[ 11 ] -= stats[ 17 ];
			final int newLevel = stats[ 2 ] + 1;
			generateStats( newLevel );
			return newLevel;
		}
		return -1;
	}

	/** Convert key code into a direction. */
	private void readDirection( final int key )
	{
		pendingDirection = 4;
		switch( key ) {
		// Each direction accepts both a code from 1 to 4 and one of the characters '8', '2', '4'
		// and '6' (56, 50, 52, 54).
		case 2: case 56: pendingDirection = 3; break;
		case 1: case 50: pendingDirection = 2; break;
		case 3: case 52: pendingDirection = 0; break;
		case 4: case 54: pendingDirection = 1; break;
		}
	}

	public static void addItemCount( final int id,final int amount )
	{
		int i1 = id;
		if( GameData.isType( (byte)5,id ) )
			i1 = (id/5)*5;
		GameData.itemCounts[i1] += amount;
	}
	
	public final void addItem( final int id,final int g1,final int amount )
	{
		addItemCount( id*5 + g1,amount );
	}

	public static void removeItem( final int id,final int g1,final int amount )
	{
		// Uses id*5 + g1 directly, with no category-5 grouping, and floors the count at 0.
		final int i1 = id*5 + g1;
		GameData.itemCounts[i1] -= amount;
		if( GameData.itemCounts[i1] < 0 ) GameData.itemCounts[i1] = 0;
	}

	public final void addMoney( final int amount )
	{
		// Money has no upper cap here; spendMoney floors it at 0.
		stats[ 12 ] += amount;
	}

	public final void spendMoney( final int amount )
	{
		stats[ 12 ] -= amount;
		if( stats[ 12 ] < 0 ) stats[ 12 ] = 0;
	}

	public final void heal( final int amount )
	{
		stats[5] += amount;
		if( stats[5] > stats[7] ) stats[5] = stats[7];
	}

	public final void addPrestige( final int amount )
	{
		stats[25] += amount;
		if( stats[25] < 0 ) stats[25] = 0;
	}

	public final void endTurn()
	{
		useItem( chosenItem );
		// State 13 waits for the item animation and then reports result 1 through handleUseItem.
		setState( 13 );
	}

	public static void initSequence()
	{
		active = true;
		sequence = new byte[5];
		matched = new boolean[5];
		for( int i = 0; i < 5; i++ ) {
			// Picks each of the five keys from '1' to '8' through an index in 0 to 7.
			final int random1 = Math.abs( Combatant.random.nextInt() ) % keyDigits.length;
			sequence[ i ] = (byte)keyDigits[ random1 ];
			matched[ i ] = false;
		}
	}

	/** Matches a key code against the next unmatched key of the sequence. */
	public static void matchSequence( final int keyCode )
	{
		// Only the first unmatched key is compared. A wrong key leaves it unmatched and clears
		// nothing. Matching the fifth sets complete and drops the sequence, so later keys are
		// ignored.
		if( sequence == null ) return;
		for( int i = 0; i < 5; i++ )
			if( !matched[ i ] ) {
				if( keyCode == sequence[ i ] ) {
					matched[ i ] = true;
					if( i == 4 ) {
						complete = true;
						sequence = null;
					}
				}
				break;
			}
	}

	public final void reset()
	{
		sequence = null;
		matched = null;
		complete = false;
		active = false;
		// Besides clearing the sequence challenge, this clears stats[16].
		stats[16] = 0;
	}

	public final void recordProgress( final Combatant who,final boolean byRageStrike )
	{

		int totalExp = 0;
		int totalMoney = 0;
		Hashtable dropCounts = null;
		if( rewards == null ) {
			// Index 0 totals experience and index 1 money, both as strings. Index 2 maps an
			// item id string to a count string.
			rewards = new Vector();
			dropCounts = new Hashtable();
			rewards.addElement( String.valueOf( 0 ) );
			rewards.addElement( String.valueOf( 0 ) );
			rewards.addElement( dropCounts );
		}
		else {
			totalExp = Integer.parseInt( (String)rewards.elementAt( 0 ) );
			totalMoney = Integer.parseInt( (String)rewards.elementAt( 1 ) );
			dropCounts = (Hashtable)rewards.elementAt( 2 );
		}

		// who has to be a Monster, or this cast throws.
		final Monster monster = (Monster)who;
		totalExp += monster.stats[11];
		// Money is added only when the roll succeeds. Experience is always added.
		if( GameData.chance( monster.stats[17] ) )
			totalMoney += monster.stats[12];

		for( int i2 = 0; i2 < monster.drops.length; i2 += 2 )
			if( GameData.chance( monster.drops[i2] ) ) {
				int i3 = monster.drops[i2+1];
				// A drop id ending in 4 takes the killed monster's colour as its last digit; for
				// example, 124 with colour 2 becomes 122.
				if( i3%5 == 4 ) i3 = (i3/5)*5 + who.getColorIndex();
				final String s = String.valueOf( i3 );
				if( !dropCounts.containsKey( s ) )
					dropCounts.put( s,String.valueOf( 1 ) );
				else
					dropCounts.put( s,String.valueOf( 1 + Integer.parseInt( (String)dropCounts.get(s) ) ) );
			}

		// On a rage-strike kill, a 60% roll adds the first item from itemRanges[6] onward whose
		// required level equals the monster's level.
		if( byRageStrike && GameData.chance( 60 ) ) {
			String s3 = null;
			for( int i = GameData.itemRanges[6]; i < GameData.itemTable.length; i++ )
				if( GameData.requiredLevel( i*5 ) == who.stats[2] ) {
					s3 = String.valueOf( i*5 );
					break;
				}
			if( s3 != null )
				if( !dropCounts.containsKey( s3 ) )
					dropCounts.put( s3,String.valueOf( 1 ) );
				else
					dropCounts.put( s3,String.valueOf( 1 + Integer.parseInt( (String)dropCounts.get(s3) ) ) );
		}

		// While quest 3 is accepted but not finished, kills of sprites 34 and 35 drop item 280
		// half the time, up to three in all; the third drop finishes the quest.
		if( !GameData.isQuestFinished( 3 ) && GameData.isQuestAccepted( 3 ) && !GameData.isQuestCompletable( 3 ) )
			if( monster.dynState[0] == 34 || monster.dynState[0] == 35 ) {
				if( GameData.chance( 50 ) && GameData.questKills < 3 ) {
					final String questItem = String.valueOf( 7*40 );
					if( !dropCounts.containsKey(questItem) ) {
						++GameData.questKills;
						dropCounts.put( questItem,String.valueOf( 1 ) );
					}
					else {
						++GameData.questKills;
						dropCounts.put( questItem,String.valueOf( 1 + Integer.parseInt((String)dropCounts.get(questItem)) ) );
					}
					if( GameData.questKills == 3 ) GameData.finishQuest( 3 );
				}
			}

		if( !GameData.isQuestFinished( 8 ) && GameData.isQuestAccepted( 8 ) && !GameData.isQuestCompletable( 8 ) )
			if( monster.dynState[0] == 36 || monster.dynState[0] == 37 ) {
				// Quest 8 counts kills of sprites 36 and 37 and finishes at 10.
				++GameData.bossKills;
				if( GameData.bossKills >= 10 )
					GameData.finishQuest( 8 );
			}

		if( !GameData.isQuestFinished( 9 ) && GameData.isQuestAccepted( 9 ) && !GameData.isQuestCompletable( 9 ) )
			if( monster.dynState[0] == 38 ) {
				GameData.finishQuest( 9 );
				// These two puts set the count to 1 and replace any count already recorded for
				// those ids.
				dropCounts.put( String.valueOf( 65 * 5 ),String.valueOf( 1 ) );
				dropCounts.put( String.valueOf( 66 * 5 ),String.valueOf( 1 ) );
			}

		// Each total is removed and reinserted at the same index, which keeps the order 0, 1, 2
		// that the next call reads back.
		rewards.removeElementAt( 0 );
		rewards.insertElementAt( String.valueOf( totalExp ),0 );
		rewards.removeElementAt( 1 );
		rewards.insertElementAt( String.valueOf( totalMoney ),1 );
		rewards.removeElementAt( 2 );
		rewards.insertElementAt( dropCounts,2 );
	}

	// Two running totals and a table of item id to count
	public Vector rewards;
	public static final byte[] keyDigits = { '1','2','3','4','5','6','7','8' };
	// Key sequence to enter and which of its keys are matched
	public static byte[] sequence;
	public static boolean[] matched;
	public static boolean complete = false;
	public static boolean active = false;
	public static byte mode = 0;
	public static boolean enabled;
	public static int effectBonus;
	public static int countdown;
	public static boolean countdownActive;
	public static int bonusValue;
	/**
	 * Cell (x, y) pairs of the traps, matched by index with trapTriggered.
	 */
	public static final byte[][] trapPositions = new byte[][]{
			{21,9},{24,9},{30,9},
			{27,12},
			{20,14},{24,14},{40,16},
			{27,17},{33,17},{21,19},{24,19},{31,14},
			{21,23},{27,23},{31,23},{33,23},{40,23}
	};
	public static byte[] trapTriggered;
	/**
	 * lastDirection is set when a slide starts and read by handleSlide on every tick of it;
	 * chosenItem is what endTurn uses.
	 */
	public int chosenItem = 0,lastDirection;
	public Vector pendingEvents = new Vector();
	public Vector history = new Vector();
	
}
