import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas{
	private static boolean sEmulator = false;
	private static boolean sGamePaused = false;
	private int loadedLevel;
	private int flashAlpha;
	private int animFrame;
	private int cameraY;
	private int scrollY;
	private boolean crashedFlag;
	private int layoutSeparation;
	private int cameraStartX;
	private int combo;
	private int healthLossTimer;
	private int elapsedTicks;
	private int actorFrame;
	private boolean actionDone;
	private int cameraBottom;
	private int energy;
	private int flash;
	private int friction;
	private int frameTotal;
	private int frameDelay;
	private int slideX;
	private int layoutIndex;
	private int[] entityTable;
	private int sActiveSprite;
	private int angle;
	private int surfaceIndex;
	private int sSavedX;
	private int sSavedY;
	private int lastTile;
	private byte[] imgLowerMask2;
	private byte[] backBuffer;
	private long startTime = System.currentTimeMillis();

	/**
	 * Advances the entity at sActiveSprite by one tick. It moves the entity through the tile map
	 * in sub-steps and resolves slopes, walls and triggers. It then applies force, TIME2, friction
	 * and a speed cap, and writes the results back. Positions and velocities are 8.8 fixed point.
	 */
	private final void updatePhysics() {
		stepAngle(true);
		int k = entityTable[sActiveSprite + 11];
		int polysprite0 = entityTable[sActiveSprite + 23];

		// The movement bounds come from four bytes at polysprite0. l and j are the low limits,
		// dxEnd1 and dyEnd the high ones, all shifted into 8.8.
		int l = imgLowerMask2[polysprite0] << 8;
		int j = imgLowerMask2[polysprite0 + 1] << 8;
		int dxEnd1 = (energy - imgLowerMask2[polysprite0 + 2] << 8) + l;
		int dyEnd = (actorFrame - imgLowerMask2[polysprite0 + 3] << 8) + j;
		// dx1 to dyEnd1 are the box edges relative to the position, used only for collision tests.
		int dx1 = -(imgLowerMask2[polysprite0] << 8);
		int dy1 = -(imgLowerMask2[polysprite0 + 1] << 8);
		int dxEnd = dx1 + (imgLowerMask2[polysprite0 + 2] << 8);
		int dyEnd1 = dy1 + (imgLowerMask2[polysprite0 + 3] << 8);
		int state = entityTable[sActiveSprite];
		int CX = entityTable[sActiveSprite + 3];
		int CY = entityTable[sActiveSprite + 4];
		int TIME0 = entityTable[sActiveSprite + 5];
		int vx = entityTable[sActiveSprite + 13];
		int vy = entityTable[sActiveSprite + 14];
		int mag_v = entityTable[sActiveSprite + 15];
		int TIME2 = entityTable[sActiveSprite + 17];
		int force = entityTable[sActiveSprite + 18];
		int fx = entityTable[sActiveSprite + 19];
		int fy = entityTable[sActiveSprite + 20];
		int dxFall = 0;
		int dyFall = 0;
		// Slots 6 and 7 keep the position from before this tick.
		entityTable[sActiveSprite + 6] = CX;
		entityTable[sActiveSprite + 7] = CY;
		int tileT0;
		int tileT = tileT0 = tileAtPixel(CX, CY);
		// Each pass consumes 256, so the loop runs ceil(mag_v / 256) times and at least once. For
		// example, mag_v 600 gives passes at 600, 344 and 88.
		int numxSteps = mag_v;

		do {
			int prevX = CX;
			int prevY = CY;
			int prevTile = tileT;
			int stepX = 0;
			int stepY = 0;
			// This is the unit direction in 8.8. With mag_v zero the step stays zero and no
			// division happens.
			if (mag_v != 0) {
				stepX = (vx << 8) / mag_v;
				stepY = (vy << 8) / mag_v;
			}
			// slope tiles bend the step and pull the entity downhill
			switch (tileAtPixel(CX, CY)) {
				case 5:
					if (TIME0 == 0) {
						dyFall = frameTotal;
					} else if (hasFlags(sActiveSprite, 4)) {
						// 181/256 is about 0.707 and 362/256 about 1.414, so TIME0 moves by the
						// step divided by about 1.414 while stepY is multiplied by about 1.414.
						TIME0 += stepY * 181 >> 8;
					}
					stepY = stepY * 362 >> 8;
					break;
				case 6:
					{
						int cos = cosValue(-8);
						int sin = sinValue(-8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = -(frameTotal * cosValue(32) >> 8);
							dyFall = frameTotal * sinValue(32) >> 8;
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 -= (stepX * cosValue(32) - rotatedY * sinValue(32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 7:
					{
						int skewedX = stepX + (-stepY * 181 >> 8);
						int skewedY = stepY * 181 >> 8;
						int cos = cosValue(-32);
						int sin = sinValue(-32);
						int rotatedY = (stepX = skewedX * cos - skewedY * sin >> 8) * sin + skewedY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = -frameTotal;
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 -= stepX * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 8:
					{
						int cos = cosValue(8);
						int sin = sinValue(8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = -(frameTotal * cosValue(32) >> 8);
							dyFall = -(frameTotal * sinValue(32) >> 8);
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 -= (stepX * cosValue(-32) - rotatedY * sinValue(-32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 120 >> 8;
						break;
					}
				case 9:
					if (TIME0 == 0) {
						dyFall = -frameTotal;
					} else if (hasFlags(sActiveSprite, 4)) {
						TIME0 -= stepY * 181 >> 8;
					}
					stepY = stepY * 90 >> 8;
					break;
				case 10:
					{
						int cos = cosValue(-8);
						int sin = sinValue(-8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = frameTotal * cosValue(32) >> 8;
							dyFall = -(frameTotal * sinValue(32) >> 8);
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 += (stepX * cosValue(32) - rotatedY * sinValue(32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 120 >> 8;
						break;
					}
				case 11:
					{
						int skewedX = stepX + (stepY * 181 >> 8);
						int skewedY = stepY * 181 >> 8;
						int cos = cosValue(32);
						int sin = sinValue(32);
						int rotatedY = (stepX = skewedX * cos - skewedY * sin >> 8) * sin + skewedY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = frameTotal;
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 += stepX * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				case 12:
					{
						int cos = cosValue(8);
						int sin = sinValue(8);
						int rotatedY = (stepX = stepX * cos - stepY * sin >> 8) * sin + stepY * cos >> 8;
						if (TIME0 == 0) {
							dxFall = frameTotal * cosValue(32) >> 8;
							dyFall = frameTotal * sinValue(32) >> 8;
						} else if (hasFlags(sActiveSprite, 4)) {
							TIME0 += (stepX * cosValue(-32) - rotatedY * sinValue(-32) >> 8) * 181 >> 8;
						}
						stepY = rotatedY * 362 >> 8;
						break;
					}
				default:
					break;
			}
			int nextX;
			int nextY;
			// Only a remainder below 8 is scaled; any larger remainder still takes a full step.
			if (numxSteps < 8) {
				nextX = CX + (stepX * numxSteps >> 8);
				nextY = CY + (stepY * numxSteps >> 8);
			} else {
				nextX = CX + stepX;
				nextY = CY + stepY;
			}
			int unclampedX = nextX;
			int unclampedY = nextY;
			// A move that gets clamped counts as blocked in the test below.
			CX = clampValue(l, nextX, dxEnd1);
			CY = clampValue(j, nextY, dyEnd);
			if (numxSteps - 256 < 0) {
				numxSteps = 0;
			} else {
				numxSteps -= 256;
			}
			// Only entities with flag 32 get collision response; the others pass through every
			// tile.
			if (hasFlags(sActiveSprite, 32)) {
				if (unclampedX != CX || unclampedY != CY || 14 == checkCollision(CX - prevX, CY - prevY,
						clampValue(l, CX + dx1, dxEnd1), clampValue(l, CX + dxEnd, dxEnd1),
						clampValue(j, CY + dy1, dyEnd), clampValue(j, CY + dyEnd1, dyEnd))) {
					// blocked: try sliding along a single axis from the previous position
					int dxStart = clampValue(l, prevX + dx1, dxEnd1);
					int dxEnd3 = clampValue(l, prevX + dxEnd, dxEnd1);
					int dyStart = clampValue(j, prevY + dy1, dyEnd);
					int dyEnd2 = clampValue(j, prevY + dyEnd1, dyEnd);
					int slideTop = dyStart;
					int slideRight = dxEnd3;
					int slideLeft = dxStart;
					int slideVy = vy;
					int slideVx = vx;
					GameCanvas canvas = this;
					int resultX = 0;
					int resultY = 0;
					int resultMag = 0;
					// A diagonal velocity tries its X part alone, then its Y part alone. The first
					// free part becomes the new velocity, and if neither is free the entity stops.
					if (slideVx != 0 && slideVy != 0) {
						int x73 = slideVx;
						if (14 != canvas.checkCollision(x73, 0, slideLeft + x73, slideRight + x73, slideTop, dyEnd2)) {
							canvas.slideX = x73;
							canvas.layoutIndex = 0;
						} else {
							int y72 = slideVy;
							if (14 != canvas.checkCollision(0, y72, slideLeft, slideRight, slideTop + y72, dyEnd2 + y72)) {
								canvas.slideX = 0;
								canvas.layoutIndex = y72;
							} else {
								approxMagnitude(slideVx, slideVy);
								canvas.slideX = 0;
								canvas.layoutIndex = 0;
							}
						}
					} else {
						approxMagnitude(slideVx, slideVy);
						canvas.slideX = 0;
						canvas.layoutIndex = 0;
					}
					// Restoring the previous position matters because stepX and stepY are
					// recomputed from vx and vy on the next pass, so the entity then moves along
					// the free axis.
					CX = prevX;
					CY = prevY;
					vx = slideX;
					vy = layoutIndex;
					mag_v = approxMagnitude(vx, vy);
				}
				switch (tileT = tileAtPixel(CX, CY)) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						// When coming off tile 17, the entity drops by the wall distance found
						// from the old position. A non-positive distance rebounds it.
						if (17 == prevTile) {
							int dy3;
							if ((dy3 = findWallDistance(prevX, prevY, 30720)) <= 0) {
								computeRebound(prevX, prevY, vx, vy);
								CX = prevX;
								CY = prevY;
								vx = slideX;
								vy = layoutIndex;
								mag_v = approxMagnitude(vx, vy);
								break;
							}
							CY += dy3;
							TIME0 += dy3;
							if (state == 1) {
								crashedFlag = true;
								if (tryStartMove(false, 0)) {
									TIME2 = entityTable[sActiveSprite + 17];
								}
							}
						}
						if (state == 1) {
							if (TIME0 == 0) {
								sSavedX = CX;
								sSavedY = CY;
							}
							// For tiles 0 to 4, surfaceIndex is 4 minus the tile.
							if (tileT == 4) {
								surfaceIndex = 0;
								break;
							}
							if (tileT == 3) {
								surfaceIndex = 1;
								break;
							}
							if (tileT == 2) {
								surfaceIndex = 2;
								break;
							}
							if (tileT == 1) {
								surfaceIndex = 3;
								break;
							}
							if (tileT == 0) {
								surfaceIndex = 4;
							}
						}
						break;

					case 13:
						{
							int tileY = CY;
							int tileX = CX;
							int fromY = prevY;
							int fromX = prevX;
							GameCanvas canvas = this;
							int dy5 = snapToTileTop(tileX, tileY);
							int dy6;
							int dy2 = (dy6 = canvas.snapToTileBottom(tileX, tileY)) + dy5;
							int dy10;
							int farDist;
							int dy7;
							int lift;
							// A negative lift takes the wall distance below. Otherwise lift is the
							// sum of the top and bottom snaps, and the lookup path depends on
							// whether the old position was on tile 17.
							if ((lift = canvas.tileAtPixel(fromX, fromY) == 17
									? (dy10 = canvas.findWallDistance(fromX, fromY, dy6)) > 0 ? -maxValue(dy10, dy6)
									: canvas.tileAtPixel(tileX, tileY + dy6) != 17
											&& (farDist = canvas.findWallDistance(fromX, fromY, 30720)) > 0
											? -maxValue(farDist, dy6) : dy2
									: (dy7 = canvas.findWallDistance(fromX, fromY, dy6)) > 0 ? -maxValue(dy7, dy6)
											: dy2) < 0) {
								if (isSpecialType(state)) {
									computeRebound(prevX, prevY, vx, vy);
									CX = prevX;
									CY = prevY;
									vx = slideX;
									vy = layoutIndex;
									mag_v = approxMagnitude(vx, vy);
									break;
								}
								CY -= lift;
								TIME0 -= lift;
								// push down until the entity is out of the wall tiles
								while (true) {
									int dy8 = tileAtPixel(CX, CY);
									if (13 != dy8 && 14 != dy8) {
										if (state == 1) {
											crashedFlag = true;
											if (tryStartMove(false, 0)) {
												TIME2 = entityTable[sActiveSprite + 17];
											}
										}
										break;
									}
									CY += 8;
									TIME0 += 8;
								}
								break;
							}
							// A climb at least as large as TIME0 cannot be absorbed, so the entity
							// rebounds instead.
							if (TIME0 <= lift) {
								computeRebound(prevX, prevY, vx, vy);
								CX = prevX;
								CY = prevY;
								vx = slideX;
								vy = layoutIndex;
								mag_v = approxMagnitude(vx, vy);
								if (state == 1 && tryStartMove(false, lift)) {
									TIME2 = entityTable[sActiveSprite + 17];
								}
								break;
							}
							CY -= lift;
							TIME0 -= lift;
							break;
						}

					case 14:
						do {
							// The entity sinks a full 256 at a time. A result of -1 from
							// tileAtPixel means it has left the map.
							CY += 256;
							tileT = tileAtPixel(CX, CY);
						} while (14 == tileT);
						if (-1 == tileT) {
							handleOutOfMap();
						}
						break;

					case 15:
						if (isSpecialType(state)) {
							computeRebound(prevX, prevY, vx, vy);
							CX = prevX;
							CY = prevY;
							vx = slideX;
							vy = layoutIndex;
							mag_v = approxMagnitude(vx, vy);
						}
						break;

					case 17:
						if (prevTile <= 4) {
							int dy3;
							if ((dy3 = findWallDistance(CX, CY, 30720)) <= 0 || TIME0 <= dy3) {
								computeRebound(prevX, prevY, vx, vy);
								CX = prevX;
								CY = prevY;
								vx = slideX;
								vy = layoutIndex;
								// Unlike the other rebounds, the speed here is kept at 256 or
								// more.
								mag_v = maxValue(256, approxMagnitude(vx, vy));
								break;
							}
							CY -= dy3;
							TIME0 -= dy3;
						}
						if (state == 1 && TIME0 == 0) {
							sSavedX = CX;
							sSavedY = CY;
						}
						break;

					case 18:
						if (1 == state && TIME0 == 0 && !actionDone) {
							// Triggers are looked up in cells of 3072, which is 12 times 256.
							// actionDone blocks a repeat until a state-1 entity ends a tick off
							// tile 18.
							findTriggerAt(CX / 3072, CY / 3072);
							actionDone = true;
						}
						break;
					default:
						break;
				}
			}
		} while (0 != numxSteps);
		if (1 == state && tileT != 18) {
			actionDone = false;
		}
		if (hasFlags(sActiveSprite, 32)) {
			int tileT1 = tileAtPixel(CX, CY);
			if (state == 1 && TIME0 == 0 && tileT1 != tileT0) {
				// moving onto a slope against its direction gives a small hop
				int dy11 = mag_v * 132 >> 8;
				boolean v0 = vx > 0;
				boolean v1 = vx < 0;
				boolean v2 = vy > 0;
				boolean v3 = vy < 0;
				boolean v4 = vx + vy > dy11;
				boolean v5 = -vx + vy > dy11;
				boolean v6 = -vx - vy > dy11;
				boolean v7 = vx - vy > dy11;
				boolean flag25 = tileT1 < 5 || tileT1 == 15 || tileT1 == 16 || tileT1 == 17;
				boolean flag26 = false;
				if (tileT0 < 5) {
					if (tileT1 == 5 && v2 || tileT1 == 9 && v3
							|| tileT1 == 7 && v1 || tileT1 == 11 && v0
							|| tileT1 == 6 && v5 || tileT1 == 12 && v4
							|| tileT1 == 8 && v6 || tileT1 == 10 && v7) {
						flag26 = true;
					}
				} else if (tileT0 == 5) {
					if (flag25 && v3 || tileT1 == 9 && v3 || tileT1 == 6
							&& v1 || tileT1 == 12 && v0) {
						flag26 = true;
					}
				} else if (tileT0 == 6) {
					if (flag25 && v7 || tileT1 == 5 && v4
							|| tileT1 == 10 && v7 || tileT1 == 7 && v6) {
						flag26 = true;
					}
				} else if (tileT0 == 7) {
					if (flag25 && v0 || tileT1 == 6 && v2
							|| tileT1 == 8 && v3 || tileT1 == 11 && v0) {
						flag26 = true;
					}
				} else if (tileT0 == 8) {
					if (flag25 && v4 || tileT1 == 9 && v7
							|| tileT1 == 12 && v4 || tileT1 == 7 && v5) {
						flag26 = true;
					}
				} else if (tileT0 == 9) {
					if (flag25 && v2 || tileT1 == 5 && v2
							|| tileT1 == 8 && v1 || tileT1 == 10 && v0) {
						flag26 = true;
					}
				} else if (tileT0 == 10) {
					if (flag25 && v5 || tileT1 == 9 && v6
							|| tileT1 == 6 && v5 || tileT1 == 7 && v5) {
						flag26 = true;
					}
				} else if (tileT0 == 11) {
					if (flag25 && v1 || tileT1 == 12 && v2
							|| tileT1 == 10 && v3 || tileT1 == 7 && v1) {
						flag26 = true;
					}
				} else if (tileT0 == 12 && (flag25 && v6 || tileT1 == 5 && v5
						|| tileT1 == 8 && v6 || tileT1 == 11 && v7)) {
					flag26 = true;
				}
				if (flag26) {
					// The hop grows with both speed and frameDelay.
					TIME2 += mag_v * frameDelay >> 8;
				}
			}
			if (tileT1 == 15 || tileT1 == 16) {
				switch (state) {
					case 1:
						if (TIME0 == 0 && TIME2 == 0) {
							if (tileT0 != tileT1 && tryStartMove(true, 0)) {
								TIME2 = entityTable[sActiveSprite + 17];
								break;
							}
							if (tileT1 == 15) {
								// 300288 is 1173 times 256, so decel scales the speed back to
								// about 1173 before state 11.
								if (mag_v > 1173) {
									int decel = 300288 / mag_v;
									vx = ((vx * decel) >> 8);
									vy = ((vy * decel) >> 8);
									mag_v = approxMagnitude(vx, vy);
								}
								changeState(11);
								break;
							}
							// 256 * 256 / 3 is 21845, and twice that is 43690; the same thresholds
							// appear below.
							if (angle >= 256 * 256 / 3) {
								changeState(17);
							}
						}
						break;

					case 3:
						switchGameState(14);
						break;

					case 21:
						applyStateOne(14);
						break;

					case 27:
						applyStateTwo(14);
						break;

					case 41:
						switchLevelState(14);
						break;
					default:
						break;
				}
			}

			if (state == 1) {
				lastTile = tileT1;
			}
		}
		// TIME2 is added to TIME0, and a negative result clears both. With flag 1, TIME2 then
		// drops by 578, or by only 144 for a state-1 entity whose angle is above 43690.
		if (TIME0 != 0 || TIME2 != 0) {
			if ((TIME0 += TIME2) < 0) {
				TIME2 = 0;
				TIME0 = 0;
			} else if (hasFlags(sActiveSprite, 1)) {
				TIME2 -= (state == 1) && (256 * 256 / 3 * 2 < angle) ? 144
						: 578;
			}
		}
		int dy4;
		// dy4 divides the applied force: by 4 below angle 21845, by 3 up to 43690, otherwise by 1.
		switch (state) {
			case 1:
				if (angle < 21845) {
					dy4 = 256 * 4;
				} else if (43690 >= angle) {
					dy4 = 256 * 3;
				} else {
					dy4 = 256;
				}
				break;

			case 3:
			case 21:
			case 27:
			case 30:
			case 40:
			case 41:
			case 46:
			case 47:
				dy4 = 256;
				break;
			default:
				dy4 = 256;
				break;
		}
		int dy13 = dy4;
		int dy14 = getTurnRate(state);
		int dy15 = force * cosValue(k) >> 8;
		int dy16 = -force * sinValue(k) >> 8;
		// With flag 16, a force along the motion is cut so speed does not pass dy14. For example,
		// dy14 2000, mag_v 1800, dy13 256 and force 400 give dy17 200 and dy18 128, which halves
		// the force. The scaling branch needs mag_v below dy14, which implies a positive force, so
		// the division is never by zero.
		if (hasFlags(sActiveSprite, 1 << 4)
				&& dy15 * vx + dy16 * vy > 0 && mag_v + (force << 8)
				/ dy13 > dy14) {
			if (mag_v >= dy14) {
				dy15 = dy16 = 0;
			} else {
				int dy17 = (dy14 - mag_v) * dy13 >> 8;
				int dy18 = (dy17 << 8) / force;
				dy15 = (dy15 * dy18) >> 8;
				dy16 = (dy16 * dy18) >> 8;
			}
		}
		vx += (((dy15 + fx) << 8) / dy13);
		vy += (((dy16 + fy) << 8) / dy13);
		if (hasFlags(sActiveSprite, 1 << 1)) {
			vx += dxFall;
			vy += dyFall;
		}
		mag_v = approxMagnitude(vx, vy);
		// Friction applies only with TIME0 zero and flag 8. It lowers the speed by friction over
		// dy13 and keeps the direction; a smaller speed becomes zero.
		if (TIME0 == 0 && hasFlags(sActiveSprite, 1 << 3)) {
			int dy24 = (friction << 8) / dy13;
			if (mag_v > dy24) {
				int dy25 = ((mag_v - dy24) << 8) / mag_v;
				vx = ((vx * dy25) >> 8);
				vy = ((vy * dy25) >> 8);
				mag_v = approxMagnitude(vx, vy);
			} else {
				vx = vy = 0;
				mag_v = 0;
			}
		}
		// 2446592 is 9557 times 256, so any speed above 9557 is scaled back to about 9557.
		if (mag_v > 9557) {
			int dy22 = 2446592 / mag_v;
			vx = ((vx * dy22) >> 8);
			vy = ((vy * dy22) >> 8);
			mag_v = approxMagnitude(vx, vy);
		}

		entityTable[sActiveSprite + 3] = CX;
		entityTable[sActiveSprite + 4] = CY;
		entityTable[sActiveSprite + 5] = TIME0;
		entityTable[sActiveSprite + 13] = vx;
		entityTable[sActiveSprite + 14] = vy;
		entityTable[sActiveSprite + 15] = mag_v;
		entityTable[sActiveSprite + 17] = TIME2;
		// The force slots are cleared, so each force lasts one tick and must be set again before
		// the next call.
		entityTable[sActiveSprite + 18] = 0;
		entityTable[sActiveSprite + 19] = 0;
		entityTable[sActiveSprite + 20] = 0;
	}
}
