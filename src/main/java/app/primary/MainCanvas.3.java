package app.primary;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// This file is one section of the MainCanvas class. It covers key input handling,
// turn and menu logic, and the helpers that read key state. Members declared in
// other sections that this section calls:
// private static void resetKeys()
// private static void resetToTitle()
// private static void handleKeyInput(int id)
// private static boolean navigatePage(int amount)
// private static void resetResult()
// private static void advanceMenu()
// private static void applyMove(boolean flag)
// private static int findCurrentSlot()
// private static boolean pairsEqual(int a, int b)
// private static int countPairCards(int slot)
// private static void beginSlotMove(int cell)
// private static void queueEvent(int slot, int code)
// private static int findLastBlocker()
// private static int findLastResponder()
// private static boolean computeBlockedState()
// private static int countRemainingMoves()
// private static boolean computeTimerState()
// private static void enterPhase(int phase, int slot)
// private static void advanceTurn()
// private static boolean hasPendingAction()
// private static int currentPlayerSlot()
// private static boolean isSlotOwnedBy(int slot)
// private static boolean isFinished()
// private static boolean canLink(int a, int b)
// private static void advanceCursor(int dx, int dy)
// private static boolean hasSecondLink(int cell)
// private static boolean hasThirdLink(int cell)
// private static void selectNextMove(int dir)
public final class MainCanvas extends GameCanvas implements Runnable {

	private static int clockBase;
	private static byte[] dataBufferA = new byte[35020];
	private static boolean paused;
	private static byte[] dataBufferB = new byte[35020];
	private static Image[] frames = new Image[427];
	private static boolean[] frameFlags;
	private static int animFrame;
	private static int screenWidth;
	private static int screenHeight;
	private static int layoutValue;
	private static int lastKey = -1;
	private static int lastSelected = -1;
	/**
	 * Static initialisation copies screenHeight while it is still 0, so bottomY starts at 0.
	 */
	private static int bottomY = MainCanvas.screenHeight;
	private static int startTime;
	private static int tickCount;
	private static boolean dirty;
	private static int blinkTime;
	private static int currentTime;
	private static int waitTime;
	private static byte[] dataB;
	private static short[] indexTable;
	private static int[] activeIds = new int[20];
	/**
	 * One held flag per key id below 110; the key helpers bound-check against this size.
	 */
	private static boolean[] carrying = new boolean[110];
	private static boolean[] activeFlags = new boolean[20];
	private static int activeCount = 0;
	private static Graphics graphics;
	private static boolean paused3 = false;
	private static boolean busy;
	private static boolean gameRunning;
	private static int[] menuItemIds = new int[5];
	private static int[] menuItemFlags = new int[5];
	private static int[] menuItemData = new int[9];
	private static int menuSelection;
	private static int coinCount;
	private static int hitCount;
	private static int[] handCards = new int[150];
	private static String[] handTexts = new String[150];
	private static int cursorPos;
	private static String inputText;
	private static boolean textMode;
	private static int aiRange;
	private static int aiDelay;
	private static int aiMode;
	private static int aiCount;
	private static boolean dialogOpen;
	private static byte[] keyRangeStart;
	private static byte[] auxBuffer;
	private static boolean finished;
	private static int comboTimer;
	private static byte[] flags;
	private static int lastEventTime;
	private static boolean animating;
	private static int noneValue;
	private static int[] slotTypes;
	private static int[] cellIndices;
	private static int cursorTime;
	private static int emptyMarker;
	private static int[] keyCodesB;
	private static int[] accelX;
	private static int[] dropItem;
	private static int[] bounceTable;
	private static int[] floorTable;
	private static int[] bonusStarts;
	private static boolean bonusVisible;
	private static int bestLevel;
	private static int[] bossPathY;
	private static int[] bossAnimD;
	private static int bulletCount;
	private static int bulletTimer;
	private static int[] bulletX;
	private static int bulletSpeed;
	private static int menuMode;
	private static int menuCursorIndex;
	private static int burnTimer;
	private static int freezeTimer;
	private static int itemCount;
	private static int hasteTimer;
	private static boolean turnActive;
	private static int oxygen;
	private static boolean bonusDone;
	private static int availableMoves;
	private static boolean gameOver;
	private static short[] bonusTable;
	private static int clipLeft;
	private static int clock;

	private static void processInput() {
		for (int i = 0; i < activeCount; i++) {
			int id = activeIds[i];
			boolean pressed = activeFlags[i];
			if (pressed) {
				carrying[id] = true;
				if (textMode) {
					int key = id;
					// Clearing aiDelay makes the next digit start a new character instead of
					// cycling the last one.
					if (matchesKey(key, 46)) {
						aiDelay = -1;
					} else {
						int digit2;
						// Key ids 98 to 107 stand for digits 0 to 9; any other id gives -1.
						if ((digit2 = id - 98) < 0 || digit2 > 9) {
							digit2 = -1;
						}
						int digit = digit2;
						if (digit != -1) {
							resetResult();
							// Multi-tap entry: the same digit again within 1000 ticks replaces the
							// last character with the next one in that digit's range, wrapping to
							// the first. Example: with 3 characters, aiCount goes 0, 1, 2, 0.
							if (aiDelay == digit && tickCount - aiMode < 1000) {
								aiCount++;
								// keyRangeStart[digit + 1] is read for digit 9, so it needs at
								// least 11 entries.
								int charCount = keyRangeStart[digit + 1] - keyRangeStart[digit];
								if (aiCount == charCount) {
									aiCount = 0;
								}
								if (inputText.length() > 0) {
									inputText = inputText.substring(0, inputText.length() - 1);
								}
								inputText = new StringBuffer().append(inputText)
										.append((char) auxBuffer[keyRangeStart[digit] + aiCount]).toString();
							} else {
								// A different digit or a late press starts a new character. At
								// aiRange characters the last one is dropped first, so the text
								// never grows past aiRange.
								if (aiDelay != digit || tickCount - aiMode >= 1000) {
									aiCount = 0;
									if (inputText.length() == aiRange) {
										inputText = inputText.substring(0, inputText.length() - 1);
									}
								}
								inputText = new StringBuffer().append(inputText)
										.append((char) auxBuffer[keyRangeStart[digit] + aiCount]).toString();
							}
							dialogOpen = false;
							aiMode = tickCount;
							aiDelay = digit;
						} else if (matchesKey(key, 262162)) {
							finished = true;
						} else if (matchesKey(key, 196641)) {
							resetResult();
							if (inputText.length() > 0) {
								inputText = inputText.substring(0, inputText.length() - 1);
								aiCount = 0;
								dirty = true;
							}
							dialogOpen = true;
							aiMode = tickCount;
							// Resetting aiDelay after a delete stops the next tap from cycling a
							// character that is gone.
							aiDelay = -1;
						}
					}
				} else if (!gameRunning) {
					handleKeyInput(id);
				} else {
					int key = id;
					boolean topRow = false;
					if (clipLeft == 10) {
						int key2 = key;
						if (matchesKey(key2, 44)) {
							gameOver = true;
						}

						if (matchesKey(key2, 43)) {
							applyMove(false);
						}

						// Stepping is skipped when only one move is available.
						if (isKeyGroupHeld(131076) && availableMoves > 1) {
							selectNextMove(-1);
						}

						if (isKeyGroupHeld(131078) && availableMoves > 1) {
							selectNextMove(1);
						}

						// Paging stays within 0 to hitCount.
						if (isKeyGroupHeld(131072) && cursorPos > 0) {
							navigatePage(4);
						}

						if (isKeyGroupHeld(131074) && cursorPos < hitCount) {
							navigatePage(2);
						}
					} else if (matchesKey(key, 43)) {
						resetToTitle();
					} else if (clipLeft == 1) {
						if (turnActive && bonusDone && !isFinished()) {
							if (matchesKey(key, 262152)) {
								if (cursorPos < hitCount) {
									int listRows = 1;
									cursorPos += coinCount;
									if (cursorPos > hitCount + coinCount - listRows) {
										cursorPos -= coinCount;
									}
								} else if (oxygen != -1) {
									advanceTurn();
								} else {
									bonusDone = false;
								}
								resetKeys();
							}

							if (matchesKey(key, 131072) && cursorPos > 0) {
								navigatePage(4);
							}

							if (matchesKey(key, 131074) && cursorPos < hitCount) {
								navigatePage(2);
							}
						} else if (isFinished() && matchesKey(key, 327704)) {
							advanceTurn();
						} else if (menuMode >= 0) {
							int key3 = key;
							if (menuMode > 0 && menuMode < 4) {
								// The cursor wraps at both ends of the itemCount entries.
								if (matchesKey(key3, 131076) && --menuCursorIndex < 0) {
									menuCursorIndex = itemCount - 1;
								}

								if (matchesKey(key3, 131078) && ++menuCursorIndex >= itemCount) {
									menuCursorIndex = 0;
								}

								// Confirm is accepted at most once per 200 clock units, measured
								// from the last accepted confirm.
								if (matchesKey(key3, 131084) && clock >= freezeTimer + 200) {
									freezeTimer = clock;
									boolean success = true;
									if (turnActive) {
										// while a turn is active, only the entry expected for the current step is accepted
										boolean allowed;
										if (hasteTimer == 2) {
											allowed = menuCursorIndex == 0;
										} else if (hasteTimer == 10) {
											allowed = menuCursorIndex == 3;
										} else if (hasteTimer == 16) {
											allowed = menuCursorIndex == 2;
										} else {
											allowed = false;
										}

										if (!allowed) {
											success = false;
										}
									}

									if (success) {
										int previousBulletSpeed = bulletSpeed;
										if (menuMode == 1) {
											// The last entry queues no event. Choosing it only
											// closes the menu.
											if (menuCursorIndex != itemCount - 1) {
												queueEvent(burnTimer, menuCursorIndex);
											}
										} else if (menuMode == 2) {
											if (menuCursorIndex != itemCount - 1) {
												queueEvent(burnTimer, menuCursorIndex);
											}
										} else if (menuMode == 3 && menuCursorIndex != itemCount - 1) {
											queueEvent(burnTimer, menuCursorIndex);
										}

										// Movement starts only if the queued event took
										// bulletSpeed from 0 to positive.
										if (previousBulletSpeed == 0 && bulletSpeed > 0) {
											beginSlotMove(bulletX[0]);
										}

										if (turnActive) {
											advanceTurn();
										}

										// Any accepted confirm closes the menu; a rejected one
										// leaves it open.
										menuMode = -1;
									}
								}
							}
						} else {
							topRow = false;
							// In step 13 only key 131072 is accepted. It advances the turn and
							// then still moves the cursor up through the checks below.
							if (hasteTimer == 13) {
								topRow = true;
							}

							if (topRow) {
								if (!matchesKey(key, 131072)) {
									continue;
								}

								advanceTurn();
							}

							if (matchesKey(key, 131076)) {
								advanceCursor(-1, 0);
							} else if (matchesKey(key, 131078)) {
								advanceCursor(1, 0);
							} else if (matchesKey(key, 131072)) {
								advanceCursor(0, -1);
							} else if (matchesKey(key, 131074)) {
								advanceCursor(0, 1);
							} else if (matchesKey(key, 99)) {
								advanceCursor(-1, -1);
							} else if (matchesKey(key, 101)) {
								advanceCursor(1, -1);
							} else if (matchesKey(key, 105)) {
								advanceCursor(-1, 1);
							} else if (matchesKey(key, 107)) {
								advanceCursor(1, 1);
							} else if (matchesKey(key, 131084)) {
								int focusSlot = findCurrentSlot();
								cursorTime = clock;
								// With no current player slot and nothing pending, confirm only
								// advances the turn.
								if (turnActive && currentPlayerSlot() == -1 && !hasPendingAction()) {
									advanceTurn();
									continue;
								}

								if (turnActive) {
									if (hasPendingAction() || !isSlotOwnedBy(focusSlot)) {
										continue;
									}

									// Selections are ignored while animating or while a move is in
									// progress.
									if (animating || bulletSpeed > 0) {
										continue;
									}

									topRow = false;
									// In steps 1 and 15 the turn advances and the selection still
									// goes ahead.
									if (hasteTimer == 1 || hasteTimer == 15) {
										topRow = true;
									}

									if (topRow) {
										advanceTurn();
									}
								}

								if (focusSlot == noneValue) {
									continue;
								}

								// The card to match comes from the last blocker's cell, but only
								// when no responder came after it. With no blocker, lastEventTime
								// is used only if there is no responder either.
								int recentMatchSlot = findLastBlocker();
								int matchSourceSlot = findLastResponder();
								int matchTarget;
								if (recentMatchSlot != -1) {
									if (matchSourceSlot <= recentMatchSlot) {
										int slotCell = bulletX[recentMatchSlot];
										switch (slotTypes[slotCell]) {
										case 1:
											matchTarget = dropItem[cellIndices[slotCell]];
											break;
										case 2:
											matchTarget = floorTable[cellIndices[slotCell]];
											break;
										case 3:
											matchTarget = bonusStarts[cellIndices[slotCell]];
											break;
										case 7:
											matchTarget = bestLevel;
											break;
										default:
											matchTarget = emptyMarker;
											break;
										}
									} else {
										matchTarget = emptyMarker;
									}
								} else {
									matchTarget = matchSourceSlot == -1 && lastEventTime != emptyMarker ? lastEventTime
											: emptyMarker;
								}

								int matchCard = matchTarget;
								int previousSpeedBeforeSelect = bulletSpeed;
								boolean isFirstSelection = false;
								// A first selection means there is no card to match and the board
								// is not blocked; the slot cases use it to queue -3.
								if (matchCard == emptyMarker && !computeBlockedState()) {
									isFirstSelection = true;
								}

								int slotFinality = focusSlot;
								// set for the slot types that fall through to the general card check below
								boolean checkCard = false;
								switch (slotTypes[focusSlot]) {
								case 0:
									int currentSlotIndex = cellIndices[focusSlot];
									int wordBehavior = bossPathY[currentSlotIndex];
									if (wordBehavior == 3) {
										if (matchCard != emptyMarker) {
											if (pairsEqual(matchCard, bossAnimD[currentSlotIndex])) {
												queueEvent(focusSlot, -4);
											}
										} else if (computeBlockedState()) {
											queueEvent(focusSlot, -6);
										}
									} else if (wordBehavior == 1) {
										if (computeBlockedState()) {
											queueEvent(focusSlot, -6);
										} else {
											queueEvent(focusSlot, -9);
										}
									} else if (wordBehavior == 5) {
										queueEvent(focusSlot, -8);
									} else if (wordBehavior == 2) {
										if (computeBlockedState()) {
											queueEvent(focusSlot, -6);
										}
									}

									// Behaviours 4 and 6 skip the general card check below; every
									// other behaviour falls into it.
									if (wordBehavior != 4 && wordBehavior != 6) {
										checkCard = true;
									}
									break;
								case 1:
									int mathCell = cellIndices[focusSlot];
									if (isFirstSelection && dropItem[mathCell] != emptyMarker) {
										queueEvent(focusSlot, -3);
									} else if (bounceTable[mathCell] != emptyMarker
											|| dropItem[mathCell] != emptyMarker) {
									} else {
										enterPhase(1, focusSlot);
										continue;
									}
									break;
								case 2:
									int memoryCell = cellIndices[focusSlot];
									if (isFirstSelection && floorTable[memoryCell] != emptyMarker
											&& !hasSecondLink(memoryCell)) {
										queueEvent(focusSlot, -3);
									} else if (matchCard != emptyMarker) {
										if (floorTable[memoryCell] != emptyMarker) {
											if (canLink(floorTable[memoryCell], matchCard)) {
												// Each card has two entries in keyCodesB. Example:
												// card 5 with countPairCards 1 reads index 10, and
												// with 2 reads index 11. A -1 entry enters the phase
												// and skips the -2 fallback.
												int phaseArgs1 = keyCodesB[(matchCard << 1) + countPairCards(matchCard)
														- 1];
												if (phaseArgs1 == -1) {
													enterPhase(2, focusSlot);
													continue;
												}

												queueEvent(focusSlot, -5);
											}
										} else {
											int phaseArgs2 = keyCodesB[(matchCard << 1) + countPairCards(matchCard)
													- 1];
											if (phaseArgs2 == -1) {
												enterPhase(2, focusSlot);
												continue;
											}

											queueEvent(focusSlot, -4);
										}
									}
									break;
								case 3:
									int quizCell = cellIndices[focusSlot];
									if (isFirstSelection && bonusStarts[quizCell] != emptyMarker && !hasThirdLink(quizCell)) {
										queueEvent(focusSlot, -3);
									} else if (matchCard != emptyMarker) {
										if (bonusStarts[quizCell] != emptyMarker) {
											if (canLink(bonusStarts[quizCell], matchCard)) {
												// Same two-entries-per-card lookup as for slot type
												// 2, but against accelX.
												int phaseArgs3 = accelX[(matchCard << 1) + countPairCards(matchCard)
														- 1];
												if (phaseArgs3 == -1) {
													enterPhase(3, focusSlot);
													continue;
												}

												queueEvent(focusSlot, -5);
											}
										} else {
											int phaseArgs4 = accelX[(matchCard << 1) + countPairCards(matchCard) - 1];
											if (phaseArgs4 == -1) {
												enterPhase(3, focusSlot);
												continue;
											}

											queueEvent(focusSlot, -4);
										}
									}
									break;
								case 4:
									if (isFirstSelection && countRemainingMoves() > 0) {
										queueEvent(focusSlot, -7);
									}
									break;
								case 5:
									checkCard = true;
									break;
								case 6:
									if (!bonusVisible) {
										queueEvent(focusSlot, -10);
									}
									break;
								case 7:
									if (matchCard == emptyMarker && computeTimerState()) {
										queueEvent(focusSlot, -3);
									} else if (matchCard != emptyMarker) {
										if (computeTimerState()) {
											if (canLink(bestLevel, matchCard)) {
												queueEvent(focusSlot, -5);
											}
										} else {
											queueEvent(focusSlot, -4);
										}
									}
									break;
								default:
									break;
								}

								if (checkCard) {
									if (matchCard != emptyMarker) {
										queueEvent(focusSlot, -4);
									} else if (computeBlockedState()) {
										queueEvent(focusSlot, -6);
									}
								}

								// If no queued event changed bulletSpeed, -2 is queued for the
								// focused slot.
								if (previousSpeedBeforeSelect == bulletSpeed) {
									queueEvent(slotFinality, -2);
								}

								// Movement starts only when this selection took bulletSpeed from 0
								// to positive, and never when the first slot is of type 6.
								if (previousSpeedBeforeSelect == 0 && bulletSpeed > 0
										&& slotTypes[bulletX[0]] != 6) {
									beginSlotMove(bulletX[0]);
								}
							}
						}
					} else if (clipLeft == 7) {
						int key4 = key;
						if (matchesKey(key4, 262152)) {
							advanceMenu();
						}

						if (isKeyGroupHeld(131072) && cursorPos > 0) {
							navigatePage(4);
						}

						if (isKeyGroupHeld(131074) && cursorPos < hitCount) {
							navigatePage(2);
						}
					} else if (clipLeft == 6) {
						int key5 = key;
						if (matchesKey(key5, 262152)) {
							comboTimer = clock;
						}

						if (isKeyGroupHeld(131072) && cursorPos > 0) {
							navigatePage(4);
						}

						if (isKeyGroupHeld(131074) && cursorPos < hitCount) {
							navigatePage(2);
						}
					} else if (clipLeft == 5 || clipLeft == 3 || clipLeft == 9) {
						int key6 = key;
						// Input is taken only until the clock reaches bulletCount, or with no
						// limit while it is -1. Confirm sets bulletCount to the current clock, so
						// it ends input.
						if (bulletCount == -1 || clock < bulletCount) {
							if (bulletTimer != -1) {
								if (matchesKey(key6, 131072)) {
									navigatePage(4);
								} else if (matchesKey(key6, 131074)) {
									navigatePage(2);
								} else if (matchesKey(key6, 262152)) {
									bulletCount = clock;
								}
							}
						}
					}
				}
			} else if (carrying[id]) {
				carrying[id] = false;
			}
		}
		// Every queued event is handled in this pass, so the queue is emptied for the next one.
		activeCount = 0;
	}

	// A key value of 65536 or more is a group: the high half holds the count and the
	// low half the offset of its members in indexTable.
	private static boolean isKeyGroupHeld(int key) {
		if (key >= 65536) {
			for (int i = 0; i < key >> 16; i++) {
				int base = (key & 65535) + i;
				short basic = indexTable[base];
				if (basic < 110 && carrying[basic]) {
					return true;
				}
			}

			return false;
		} else {
			if (key < 110) {
				return carrying[key];
			}

			return false;
		}
	}

	/**
	 * Uses the same group encoding as isKeyGroupHeld but tests one key id against the members, so
	 * it reacts to a single press and not to held state.
	 */
	private static boolean matchesKey(int id, int key) {
		if (key < 65536) {
			return id == key;
		} else {
			for (int i = 0; i < key >> 16; i++) {
				int basic = indexTable[(key & 65535) + i];
				if (basic == id) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * The flags are set before repainting, so the paint sees them. serviceRepaints waits until
	 * that paint has run.
	 */
	private void resetRender() {
		busy = false;
		paused3 = true;
		repaint();
		serviceRepaints();
	}
}
