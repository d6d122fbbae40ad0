/*
 * Drives the game logic on a timer: each run waits until the MIDlet's render flags are free,
 * claims renderLocked, then runs as many fixed 83 ms steps of updateState as the elapsed time
 * calls for before releasing it. updateState dispatches on midlet.screenState, mostly to menu
 * handlers that call pollInput and react to the item it returns. Menu actions usually write a
 * target screen into menuLayout and set closeFade to 3, and pollInput performs the switch once
 * that fade completes. pollInput also counts down openFade and eases the scroll position toward
 * its target.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask {

	public HoverTestMIDlet midlet;
	/**
	 * Captured once in the constructor, so a later replacement of midlet.gameCanvas is not seen
	 * here.
	 */
	public HoverGameCanvas state;

	/**
	 * ticks counts steps taken while not paused; lastTickTime is the scheduled time in
	 * milliseconds of the most recent step, 0 before the first run.
	 */
	public int ticks, lastTickTime;

	public GameTickTask( HoverTestMIDlet m ) {
		midlet = m;
		state = midlet.gameCanvas;
	}

	/**
	 * Busy-waits until neither another tick nor paint holds the render flags, then takes the lock
	 * itself, checking and setting under the MIDlet's monitor as paint does.
	 */
	public final synchronized void run() {
		// Sampled before waiting for the lock, so the catch-up below measures time up to the start
		// of this run, not up to when the lock was won.
		int tStart = (int)System.currentTimeMillis();

		while( true ) {
			synchronized( midlet ) {
				if( ( midlet.renderLocked == false ) && ( midlet.painting == false ) ) {
					midlet.renderLocked = true;
					break;
				}
			}
		}

		// run as many fixed 83 ms steps as have elapsed
		while( ( lastTickTime == 0 ) || ( tStart - lastTickTime >= 83 ) ) {
			// On the first run lastTickTime is 0, so exactly one step runs and the clock starts at
			// the current time. Later, with lastTickTime 1000 and tStart 1200, steps run for 1000
			// and 1083 and stop at 1166, leaving 34 ms for next time; adding 83 instead of
			// resetting to now keeps the step rate fixed.
			updateState();
			if( lastTickTime == 0 ) {
				lastTickTime = (int)System.currentTimeMillis();
			} else {
				lastTickTime += 83;
			}
		}

		// The flag is cleared before flushKeys and the sleep, so paint can take its turn during
		// the 5 ms pause; flushKeys runs once per run, after all the catch-up steps rather than
		// after each.
		midlet.renderLocked = false;
		state.flushKeys();

		try {
			Thread.sleep( 5 );
		} catch( Exception e ) {
		}
	}

	/**
	 * Does nothing while paused, so ticks also stays put; otherwise counts the step and runs the
	 * handler for the current screen state, and unlisted states do nothing. Handlers get
	 * pollInput's item as midlet.selectedIndex minus one, so menuLayout[selectedIndex*3+4] is
	 * menuLayout[midlet.selectedIndex*3+1], the target screen pollInput switches to when closeFade
	 * reaches 16.
	 */
	public final void updateState() {
		if( midlet.paused ) {
			return;
		}

		ticks++;

		switch( midlet.screenState ) {
			// These states use pollInput alone, for fades, scrolling and the targets already
			// stored in menuLayout.
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23:
			case 26:
			{
				pollInput();
			}
			break;

			case 6:
			{
				int selectedIndex = pollInput();

				// Item 4 ends the app; item 0 resets the stage and redirects its target to 7 when
				// tileTypes is set, else 8, then starts the closing fade.
				if( selectedIndex == 4 ) {
					midlet.destroyApp( true );
				} else if( selectedIndex == 0 ) {
					state.stage = 0;
					midlet.menuLayout[selectedIndex* 3 + 4] = state.tileTypes != null ? (short)7 : (short)8;
					midlet.closeFade = 3;
				}
			}
			break;

			case 7:
			{
				int selectedIndex = pollInput();

				// Item 4 starts the level and redirects to screen 9 with frameClosing set.
				if( selectedIndex == 4 ) {
					state.startLevel();
					midlet.menuLayout[selectedIndex* 3 + 4] = 9;
					midlet.closeFade = 3;
					midlet.frameClosing = true;
				}
			}
			break;

			case 8:
			{
				int c = -1, d = -1;

				// Items 2 to 4 pick stage 0 at difficulty 0 to 2; any other item sets both to -1.
				if( ( midlet.selectedIndex > 1 ) && ( midlet.selectedIndex < 5 ) ) {
					c = 0;
					d = midlet.selectedIndex - 2;
				}

				// The tip and animation counter reset only when the highlighted choice changes,
				// not on every step.
				if( ( state.difficulty != d ) || ( state.stage != c ) ) {
					midlet.tipLabel = null;
					midlet.animCounter = 0;
					state.difficulty = (byte)d;
					state.stage = c;
				}

				int selectedIndex = pollInput();

				if( selectedIndex != -1 ) {
					midlet.menuLayout[selectedIndex* 3 + 4] = 20;
					midlet.closeFade = 3;
				}
			}

			break;

			case 9:
				// Moves on to screen 10 once ticks reaches 36, that is 36 * 83 = 2988 ms of steps.
				if( ticks >= 36 ) {
					midlet.setScreen( 10 );
				}

				break;

			case 10:
			{
				// updateGame runs while idleTicks is below 24; from then on only idleTicks is
				// advanced here.
				if( state.idleTicks < 24 ) {
					state.updateGame();
				} else {
					state.idleTicks++;
				}

				// The key bound to action 8 leaves the game: stage 0 saves and returns to 6, other
				// stages drop the tiles and reload progress before 13. The break skips the
				// end-of-level checks for this step.
				if( midlet.keyPressed[state.keyCodes[8]] ) {
					if( state.stage == 0 ) {
						midlet.saveProgress();
						midlet.setScreen( 6 );
					} else {
						state.tileTypes = null;
						midlet.loadProgress();
						midlet.setScreen( 13 );
					}

					midlet.frameOpening = true;
					break;
				}

				int result = -1;

				// Multiplication binds tighter than the shift, so the threshold is 12*9>>1 = 54
				// for stage 0 and 12*4>>1 = 24 otherwise. Past it each stage tests its end
				// condition: result 1 keeps the score, 0 records -1, and -1 means keep playing.
				if( state.idleTicks >= 12 * ( ( state.stage == 0 ) ? 9 : 4 ) >> 1 ) {
					if( state.stage == 0 ) {
						result = ( ( state.objState[0] == -1 ) || ( state.timeRemaining < 0 ) ) ? ( ( state.cheatUsed == 0 ) ? 1 : 0 ) : -1;
					} else if( state.stage == 1 ) {
						result = ( state.objState[0] == -1 ) ? 0 : -1;
					} else if( state.stage == 2 ) {
						result = ( ( state.timeRemaining >= 0 ) && ( state.objState[0] != -1 ) ) ? -1 : 0;
					} else if( state.stage == 3 ) {
						result = ( ( state.objState[0] == -1 ) || ( state.timeRemaining < 0 ) ) ? 1 : -1;
					}
				} else if( state.stage == 1 ) {
					result = ( state.checkpointCount >= 6 ) ? 1 : -1;
				} else if( state.stage == 2 ) {
					result = ( state.powerupTimer == 0 ) ? 1 : -1;
				}

				if( result != -1 ) {
					midlet.pendingValues[0] = ( result == 0 ) ? -1 : state.score;
					midlet.pendingValues[1] = 0;
					state.tileTypes = null;

					if( state.stage != 0 ) {
						midlet.loadProgress();
					}

					// Applies only to stage 0 while the unlock bit 8<<difficulty (8, 16 or 32 for
					// difficulty 0 to 2) is clear. A levelScores value under 100 counts down once
					// per finished level; at 0 it becomes a goal of 115% of that difficulty's best
					// score.
					if( ( state.stage == 0 ) && ( ( midlet.unlockFlags & ( 8 << state.difficulty ) ) == 0 ) ) {
						if( midlet.levelScores[state.difficulty] < 100 ) {
							if( --midlet.levelScores[state.difficulty] == 0 ) {
								midlet.pendingValues[1] = 2;
								// Example: a best score of 1234 gives 1419; the loop yields 141
								// with m 10, then 14 with m 100, so the goal is 1400. Exactly 100
								// is left as is because the test is c > 100.
								int c = midlet.bestScores[state.difficulty * 5] * 115 / 100;
								int m = 1;

								// keep two significant digits
								for( ; c > 100; c /= 10, m *= 10 ) {
									;
								}

								midlet.levelScores[state.difficulty] = c * m;
							}
						} else if( ( ( midlet.unlockFlags & ( 8 << state.difficulty ) ) == 0 ) && ( midlet.pendingValues[0] >= midlet.levelScores[state.difficulty] ) ) {
							midlet.unlockFlags |= 8 << state.difficulty;
							midlet.pendingValues[1] = 1;
						}
					}

					midlet.saveProgress();

					if( state.stage == 0 ) {
						midlet.setScreen( 25 );
					} else {
						// Row 2+stage of bestScores holds five scores for that stage, with slot 4
						// the lowest; beating it goes to 22, else 13.
						midlet.setScreen( midlet.pendingValues[0] > midlet.bestScores[( 2 + state.stage ) * 5 + 5 - 1] ? 22 : 13 );
					}
					midlet.frameOpening = true;
				}
			}

			break;

			case 11:
			{
				int selectedIndex = pollInput();

				if( selectedIndex != -1 ) {
					if( selectedIndex == 1 ) {
						// Items 1 and 2 toggle bits 2 and 4 of unlockFlags, save, and redirect to
						// 11, which is this state, so the fade re-enters it; item 4 redirects to 0
						// with frameClosing.
						if( ( midlet.unlockFlags & 2 ) != 0 ) {
							midlet.unlockFlags &= ~2;
						} else {
							midlet.unlockFlags |= 2;
						}

						midlet.menuLayout[selectedIndex* 3 + 4] = 11;
						midlet.closeFade = 3;
						midlet.saveProgress();
					}

					if( selectedIndex == 2 ) {
						if( ( midlet.unlockFlags & 4 ) != 0 ) {
							midlet.unlockFlags &= ~4;
						} else {
							midlet.unlockFlags |= 4;
						}

						midlet.menuLayout[selectedIndex* 3 + 4] = 11;
						midlet.closeFade = 3;
						midlet.saveProgress();
					}

					if( selectedIndex == 4 ) {
						midlet.menuLayout[selectedIndex* 3 + 4] = 0;
						midlet.closeFade = 3;
						midlet.frameClosing = true;
					}
				}
			}

			break;

			case 12:
			{
				// While a binding is awaited, the highest key index from 0 to 16 pressed this step
				// is taken.
				if( midlet.editing == 1 ) {
					int key = -1;
					for( int i = 0; i < 17; i++ ) {
						if( midlet.keyPressed[i] ) {
							key = i;
						}
					}

					if( key != -1 ) {
						// Items 14 and up give (sel+2)>>1, so 14 gives 8 and 16 gives 9; lower
						// items give ((sel-1)<<1)/3, so 2, 3, 5 and 6 give 0, 1, 2 and 3. The
						// widget slots below, 4+i+(i>>1) for actions under 8 and i<<1 for 8 and 9,
						// equal each item's selectedIndex+2.
						int index = ( midlet.selectedIndex >= 14 ) ? ( midlet.selectedIndex + 2 >> 1 ) : ( ( midlet.selectedIndex - 1 << 1 ) / 3 );

						// swap with any other action already bound to this key
						for( int i = 0; i < 10; i++ ) {
							if( ( i != index ) && ( state.keyCodes[i] == key ) ) {
								// The other action takes this action's old key, so the rebinding
								// leaves no two actions on one key.
								state.keyCodes[i] = state.keyCodes[index];

								if( i < 8 ) {
									midlet.widgets[4 + i + ( i >> 1 )].copyFrom( midlet.makeNumberText( state.keyCodes[index], 16 ) );
								} else {
									midlet.widgets[i << 1].copyFrom( midlet.makeNumberText( state.keyCodes[index], 0 ) );
								}
							}
						}

						state.keyCodes[index] = (byte)key;
						midlet.widgets[midlet.selectedIndex + 2].copyFrom( midlet.makeNumberText( key, ( index >= 8 ) ? 0 : 16 ) );

						midlet.editing = 0;
						midlet.takeKeyPress();
						midlet.savePending = true;
					}
				} else {
					int selectedIndex = pollInput();

					if( selectedIndex != -1 ) {
						// Item 16 reloads all ten codes with readBytes, rebuilds this screen
						// through setScreen and restores the scroll position saved before it.
						if( selectedIndex == 16 ) {
							int tscr = midlet.scrollY, tst = midlet.scrollTarget;
							state.keyCodes = midlet.readBytes( 18418, 10 );
							midlet.savePending = true;
							midlet.setScreen( midlet.screenState );
							midlet.scrollY = tscr;
							midlet.scrollTarget = tst;
						} else {
							int index = ( midlet.selectedIndex >= 14 ) ? ( midlet.selectedIndex + 2 >> 1 ) : ( ( midlet.selectedIndex - 1 << 1 ) / 3 );

							// widgets[selectedIndex+3] is the chosen item's own widget; it shows
							// text 19 while the next steps wait for a key.
							midlet.widgets[selectedIndex + 3].copyFrom( midlet.makeNumberText( 19, ( index >= 8 ) ? 0 : 16 ) );

							midlet.editing = 1;
							midlet.takeKeyPress();
						}
					}
				}
			}

			break;

			case 13:
			{
				int c = -1;
				int d = -1;

				// Items 1 to 3 pick stages 1 to 3 at difficulty 0; any other item sets both to -1.
				if( ( midlet.selectedIndex > 0 ) && ( midlet.selectedIndex < 4 ) ) {
					c = midlet.selectedIndex;
					d = 0;
				}

				if( ( state.difficulty != d ) || ( state.stage != c ) ) {
					midlet.tipLabel = null;
					midlet.animCounter = 0;
					state.difficulty = (byte)d;
					state.stage = c;
				}

				int selectedIndex = pollInput();

				if( selectedIndex != -1 ) {
					// menuLayout[selectedIndex*3+5] is the chosen item's flags word; exactly 1
					// sends it to 20, anything else to 19.
					if( midlet.menuLayout[selectedIndex* 3 + 5] != 1 ) {
						midlet.menuLayout[selectedIndex* 3 + 4] = 19;
					} else {
						midlet.menuLayout[selectedIndex* 3 + 4] = 20;
					}

					midlet.closeFade = 3;
				}
			}

			break;

			case 20:
			{
				int selectedIndex = pollInput();

				if( selectedIndex == 2 ) {
					// Item 2 goes to 24 for stage 0 and to 9 otherwise.
					midlet.menuLayout[selectedIndex* 3 + 4] = ( state.stage == 0 ) ? (short)24 : (short)9;
					midlet.closeFade = 3;
					midlet.frameClosing = true;
				}
			}

			break;

			case 22:
			{
				int selectedIndex = pollInput();

				if( selectedIndex == 3 ) {
					// s is the first of five score slots: the difficulty's row for stage 0, row
					// 2+stage otherwise.
					int i = 99, s = 5 * ( state.stage == 0 ? state.difficulty : ( 2 + state.stage ) );

					// Scanning from slot 4 down, i ends at the smallest slot whose score is at
					// most the new one; scores 900, 700, 500, 300, 100 with 600 give i = 2.
					for( int j = 4; j >= 0; i = midlet.bestScores[s + j] <= midlet.pendingValues[0] ? j : i, j-- ) {
						;
					}

					// Slots from i on shift down one together with their 8-byte names, dropping
					// slot 4; with i = 2, slot 3 moves to 4 and slot 2 to 3.
					for( int j = 4; j > i; j-- ) {
						midlet.bestScores[s + j] = midlet.bestScores[s + ( j - 1 )];
						for( int c = 0; c < 8; c++ ) {
							midlet.playerNames[( s + j ) * 8 + c] = midlet.playerNames[( s + ( j - 1 ) ) * 8 + c];
						}
					}

					midlet.bestScores[s + i] = midlet.pendingValues[0];

					if( midlet.widgets[5].loaded == 0 ) // name not written
					{
						for( int c = 0; c < 8; c++ ) {
							// Without typed initials the entry is three '?' then five spaces.
							midlet.playerNames[( s + i ) * 8 + c] = (byte)( ( c < 3 ) ? '?' : ' ' );
						}
					} else {
						for( int c = 0; c < 8; c++ ) {
							// Typed initials also become the new default in playerInitials.
							midlet.playerInitials[c] = (byte)midlet.widgets[5].text[c];
							midlet.playerNames[( s + i ) * 8 + c] = midlet.playerInitials[c];
						}
					}

					midlet.saveProgress();
					midlet.menuLayout[selectedIndex* 3 + 4] = state.stage == 0 ? (short)6 : (short)13;
					midlet.closeFade = 3;
				}
			}

			break;

			case 24:
				// Effects spawn at ticks 60, 64, 66 and 72 and updateGame runs from 61 on; each
				// test is an exact match, so their order does not matter.
				if( ticks == 60 ) {
					state.spawnEffect( 2368, 3328, 64 );
				} else if( ticks == 66 ) {
					state.spawnEffect( 1792, 3072, 64 );
				} else if( ticks == 64 ) {
					state.spawnEffect( 3648, 2304, 64 );
				} else if( ticks == 72 ) {
					state.spawnEffect( 4032, 3776, 64 );
				}

				if( ticks > 60 ) {
					state.updateGame();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Returns midlet.selectedIndex minus one when a selection key hits an item with no target,
	 * else -1. While openFade is non-zero it only counts down by 2; while closeFade is non-zero it
	 * rises by 3 and at 16 or more switches to the selected item's target, so from 3 the switch
	 * comes on the fifth call (6, 9, 12, 15, 18).
	 */
	public final int pollInput() {
		int selectedIndex = -1;

		if( midlet.openFade != 0 ) {
			midlet.openFade -= 2;
		} else if( midlet.closeFade != 0 ) {
			if( ( midlet.closeFade += 3 ) >= 16 ) {
				midlet.setScreen( midlet.menuLayout[midlet.selectedIndex * 3 + 1] );
			}
		} else {
			// Keys 5, 16 and 18 select; an item with a target starts the fade, and returning here
			// skips scrolling for this step.
			if( ( midlet.keyPressed[5] || midlet.keyPressed[16] || midlet.keyPressed[18] ) && ( midlet.selectedIndex != -1 ) ) {
				if( midlet.menuLayout[midlet.selectedIndex * 3 + 1] != -1 ) {
					midlet.closeFade = 3;
				} else {
					selectedIndex = midlet.selectedIndex - 1;
				}

				return selectedIndex;
			}

			// Up keys 2 and 12 give -1, down keys 8 and 13 give +1, both together give 0, and the
			// factor 1 - editing stops movement while editing is 1.
			int ydir = ( ( ( midlet.keyPressed[2] || midlet.keyPressed[12] ) ? -1 : 0 ) + ( ( midlet.keyPressed[8] || midlet.keyPressed[13] ) ? 1 : 0 ) ) * ( 1 - midlet.editing );

			if( ydir != 0 ) {
				// Jumps between items only while the selected item is in view, with scrollY within
				// 16 pixels of its top and bottom; otherwise it scrolls by 8.
				if( ( midlet.selectedIndex != -1 ) && ( midlet.scrollY >= midlet.selectedY - 16 ) && ( midlet.scrollY <= midlet.selectedY + midlet.widgets[midlet.selectedIndex + 2].getItemHeight() + 4 + 16 ) ) {
					int i = midlet.selectedY, j = midlet.selectedIndex;
					boolean found = false;

					// walk to the next selectable item within half a screen
					while( ( j >= 0 ) && ( j < midlet.menuLayout.length / 3 ) && !found && ( i > midlet.selectedY - ( 183 >> 1 ) ) && ( i < midlet.selectedY + ( 183 >> 1 ) ) ) {
						if( ydir == -1 ) {
							// Items whose flags high nibble is 32 going up, or 16 going down, add
							// no height to the walk.
							if( ( midlet.menuLayout[j * 3 + 2] & 0xf0 ) != 32 ) {
								i -= midlet.widgets[j + 2].getItemHeight() + 4;
							}
						} else {
							if( ( midlet.menuLayout[j * 3 + 2] & 0xf0 ) != 16 ) {
								i += midlet.widgets[j + 2].getItemHeight() + 4;
							}
						}

						j += ydir;

						if( ( j >= 0 ) && ( j < midlet.menuLayout.length / 3 ) && !found && ( i > midlet.selectedY - ( 183 >> 1 ) ) && ( i < midlet.selectedY + ( 183 >> 1 ) ) ) {
							int d = midlet.menuLayout[j * 3 + 2] & 0xf;
							// An item qualifies if its type nibble is 1, 2, 5 or 6 and it lies at
							// a different y.
							found = ( ( d == 1 ) || ( d == 2 ) || ( d == 6 ) || ( d == 5 ) ) && ( i != midlet.selectedY );
						}
					}

					if( found ) {
						midlet.scrollTarget = i;
					} else {
						midlet.scrollTarget = midlet.scrollY + ( ydir << 3 );
					}
				} else {
					midlet.scrollTarget = midlet.scrollY + ( ydir << 3 );
				}
			}

			// scrollY moves at most 8 pixels per step toward scrollTarget; from 10 to a target of
			// 30 it goes 18, 26, 30.
			if( midlet.scrollTarget > midlet.scrollY ) {
				if( midlet.scrollTarget > midlet.scrollY + 8 ) {
					midlet.scrollY += 8;
				} else {
					midlet.scrollY = midlet.scrollTarget;
				}
			} else if( midlet.scrollTarget < midlet.scrollY ) {
				if( midlet.scrollTarget < midlet.scrollY - 8 ) {
					midlet.scrollY -= 8;
				} else {
					midlet.scrollY = midlet.scrollTarget;
				}
			}

			// Right keys are checked last, so pressing left and right together leaves leftColumn
			// false.
			if( midlet.keyPressed[4] || midlet.keyPressed[14] ) {
				midlet.leftColumn = true;
			}

			if( midlet.keyPressed[6] || midlet.keyPressed[15] ) {
				midlet.leftColumn = false;
			}
		}

		return selectedIndex;
	}
}
