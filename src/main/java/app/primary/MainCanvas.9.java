package app.primary;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static boolean paused3 = false;
	private static int markerIcon;
	private static int neckOffset;
	private static int handOffset;
	private static int cursorY;
	private static int[] slotTypes;
	private static int ammoMax;
	private static int armOffset;
	private static int[] cellIndices;
	private static boolean alphaMode;
	private static int blinkState;
	private static int tickCount;
	private static int shieldPower;
	private static int armorValue;
	private static int bodyOffset;
	private static int lastTickTime;
	private static boolean busy;
	private static int ammo;

	// Switches to the given stage: frees the previous stage's resource groups and
	// selects the resource ids used by the new stage.
	private static void setStage(int stage) {
		boolean changed = false;
		if (ammo != stage) {
			changed = true;
			lastTickTime = tickCount;
			// A negative stage means none is loaded yet, so there are no groups to free.
			if (ammo >= 0) {
				unloadGroup(3);
				unloadGroup(6);
				unloadGroup(4);
				unloadGroup(5);
				// Runs after all four unloads and before the new group loads, so the freed memory
				// is available to it.
				System.gc();
			}
		}

		// Stored even for unknown stages, which keep the old ids and load nothing.
		ammo = stage;
		switch (stage) {
			case 0:
				ammoMax = 330;
				bodyOffset = 331;
				blinkState = 332;
				armOffset = 333;
				handOffset = 334;
				shieldPower = 336;
				neckOffset = 335;
				armorValue = 339;
				markerIcon = 337;
				// Re-entering the current stage only resets the ids, and its group stays loaded.
				if (changed) {
					loadGroup(3);
				}

				return;
			case 1:
				ammoMax = 386;
				bodyOffset = 387;
				blinkState = 388;
				armOffset = 389;
				handOffset = 390;
				shieldPower = 392;
				neckOffset = 391;
				armorValue = 398;
				markerIcon = 402;
				if (changed) {
					loadGroup(6);
				}

				return;
			case 2:
				ammoMax = 368;
				bodyOffset = 369;
				blinkState = 370;
				armOffset = 371;
				handOffset = 372;
				shieldPower = 374;
				neckOffset = 373;
				armorValue = 380;
				markerIcon = 384;
				if (changed) {
					loadGroup(5);
				}

				return;
			case 3:
				ammoMax = 351;
				bodyOffset = 352;
				blinkState = 353;
				armOffset = 354;
				handOffset = 355;
				shieldPower = 357;
				neckOffset = 356;
				armorValue = 362;
				markerIcon = 366;
				if (changed) {
					loadGroup(4);
				}
				break;
			default:
				return;
		}

	}

	private static int getSlotWidth(int slot) {
		// Returns -1 for empty, type 8, type 9 and unknown types. Types 1 and 2 map cell 0 to 2,
		// cell 1 to 1, and any other cell to 3.
		switch (slotTypes[slot]) {
			case -1:
			case 8:
			case 9:
				return -1;
			case 0:
				return 0;
			case 1:
				if (cellIndices[slot] == 0) {
					return 2;
				} else if (cellIndices[slot] == 1) {
					return 1;
				}

				return 3;
			case 2:
				if (cellIndices[slot] == 0) {
					return 2;
				} else if (cellIndices[slot] == 1) {
					return 1;
				}

				return 3;
			case 3:
			case 4:
			case 5:
				return 4;
			case 6:
				return 0;
			case 7:
				return 2;
			default:
				return -1;
		}
	}

	private static int getSlotColumn(int slot) {
		switch (slotTypes[slot]) {
			case -1:
			case 8:
			case 9:
				return -1;
			case 0:
				// Counts columns from the right: cell 0 gives column 4, cell 3 gives column 1.
				return 5 - cellIndices[slot] - 1;
			case 1:
				return 0;
			case 2:
				return 4;
			case 3:
				return 2 + cellIndices[slot];
			case 4:
				return 0;
			case 5:
				return 1;
			case 6:
				return 0;
			case 7:
				return 2;
			default:
				return -1;
		}
	}
}
