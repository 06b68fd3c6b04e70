import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private static boolean soundEnabled = false;
	private static boolean musicEnabled = false;
	private static int[] bonusSizes = {5953, 6881, 6832, 6857, 6529, 6288};
	private String msgText;

	// Tile coordinates of the area already drawn
	private int viewOfsX;
	private int viewOfsY;

	// Smoothed look-ahead offset of the view
	private int testX;
	private int testY;

	// View position in pixels
	private int rdx;
	private int rdy;

	// Pan of the view when it does not follow the player
	private int panX;
	private int panStepX;
	private int panTargetX;
	private int panY;
	private int panStepY;
	private int panTargetY;

	private boolean followPlayer;
	private boolean liftView;
	private int gameSpeed;
	private int renderTimer;
	private int frame;

	// Bounds
	private int boundsMinX;
	private int boundsMaxX;
	private int boundsMinY;
	private int boundsMaxY;

	private int mapHeightPx;
	private int mapH;
	private int pathGroup;
	private int mapDataOfs;
	private int spawnMapOfs;
	private int pathDataOfs;
	private int pathNodeOfs;
	private int mapWidthPx;
	private int mapW;
	private int pathGroupCount;
	private byte[] mapData;
	private int curLevel;
	private int defeatedCount;
	private int bonusCount;
	private boolean isMessageShown;
	private boolean hazardTouched;
	private int score;
	private int pushForce;
	private int[] vpos;

	// Entity records, 33 ints each
	private int[] entities;

	// Current entity
	private int entity;
	private int attachedEntity;
	private int releasedEntity;
	private int attachTimer;
	private int playerEntity;
	private int playerPower;
	private boolean leftPressed;
	private boolean rightPressed;
	private final int[] prj = new int[3];
	private int maxHearts;
	private int pushCooldown;
	private int invulnerabilityTimer;
	private boolean attached;

	// First entity
	private int firstEntity;
	private int[] entLinks;
	private int[] ray3D;
	private Graphics bufferGraphics;
	private int actionTimer;
	private byte[] heartSlots;
	private long startTime = System.currentTimeMillis();
	private boolean teleported;
	private int nextAction;
	private int messageLine;
	private int messageTimer;
	private int drawPhase;
	private int messageVariant;
	private final byte[] levelFlags = new byte[40];

	// Moves the view, draws the tiles that scroll in and handles contacts between entities
	private final void updateViewAndCollisions() {
		if (followPlayer) {
			int leadX = 32 * cosValue(entities[playerEntity + 11]) >> 8;
			int leadY = -37 * sinValue(entities[playerEntity + 11]) >> 8;
			// The look-ahead offset moves at most 3 px per call toward the facing-based lead, so
			// turning does not jerk the view.
			if (leadX < this.testX) {
				this.testX -= minValue(this.testX - leadX, 3);
			} else {
				this.testX += minValue(leadX - this.testX, 3);
			}
			if (leadY < testY) {
				testY -= minValue(testY - leadY, 3);
			} else {
				testY += minValue(leadY - testY, 3);
			}
			this.rdx = clampValue(0, (entities[playerEntity + 3] >> 8) - 88 + this.testX, mapWidthPx - 176);
			int viewY = clampValue(0, (entities[playerEntity + 4] >> 8) - 104 + testY, mapHeightPx - 208);
			if (liftView) {
				int height = entities[playerEntity + 5] >> 8;
				if (0 == height) {
					liftView = false;
				} else if ((viewY -= height) < rdy) {
					viewY = rdy;
				}
			}
			rdy = viewY;
		} else {
			// Completion is judged by Y alone, and both axes then snap to the target together.
			if (panY + panStepY >= panTargetY) {
				this.panX = this.panTargetX;
				panY = panTargetY;
			} else {
				this.panX += panStepX;
				panY += panStepY;
			}
			this.rdx = clampValue(0, (this.panX >> 8) - 88, mapWidthPx - 176);
			rdy = clampValue(0, (panY >> 8) - 104 + testY, mapHeightPx - 208);
		}
		// The tile origin is capped so the 16 x 19 tile area (192 x 228 px) drawn around the 176 x
		// 208 view stays inside the map.
		int tileX = minValue(this.rdx, mapWidthPx - 192) / 12;
		int tileY = minValue(rdy, mapHeightPx - 228) / 12;
		if (tileX != this.viewOfsX) {
			int fromCol;
			int toCol;
			if (tileX < this.viewOfsX) {
				fromCol = tileX;
				toCol = this.viewOfsX;
			} else {
				// Only the newly exposed columns are drawn. For example, viewOfsX 3 and tileX 5
				// draw columns 19 and 20, and moving left draws tileX up to viewOfsX - 1.
				fromCol = this.viewOfsX + 16;
				toCol = tileX + 16;
			}
			for (; toCol != fromCol; fromCol++) {
				int rowEnd = tileY + 19;
				for (int row = tileY; rowEnd != row; row++) {
					drawTile(fromCol, row);
				}
			}
			this.viewOfsX = tileX;
		}
		if (tileY != this.viewOfsY) {
			int fromRow;
			int toRow;
			if (tileY < this.viewOfsY) {
				fromRow = tileY;
				toRow = this.viewOfsY;
			} else {
				// Rows use the already updated tileX, so the strip matches the new column range.
				fromRow = this.viewOfsY + 19;
				toRow = tileY + 19;
			}
			for (; toRow != fromRow; fromRow++) {
				int colEnd = tileX + 16;
				for (int col = tileX; colEnd != col; col++) {
					drawTile(col, fromRow);
				}
			}
			this.viewOfsY = tileY;
		}
		GameCanvas canvas = this;
		if (this.rdx < 12) {
			canvas.boundsMinX = 0;
		} else {
			// The contact bounds extend 24 px (6144) left and 12 px up past the view, both in
			// 8-bit fixed point. They clamp to 0 near the map edge.
			canvas.boundsMinX = (canvas.rdx << 8) - 6144;
		}
		if (canvas.rdy < 12) {
			canvas.boundsMinY = 0;
		} else {
			canvas.boundsMinY = canvas.rdy - 12 << 8;
		}
		canvas.boundsMaxX = canvas.boundsMinX + 102400;
		canvas.boundsMaxY = canvas.boundsMinY + 71680;
		// Cleared every call, so any trigger contact must recur each frame to keep an action
		// pending.
		nextAction = 0;
		// entLinks holds two ints per entity, and the second one is the next index, with -1 ending
		// the list. Each pair is visited once, later entity against earlier.
		for (int first = this.firstEntity; -1 != first; first = entLinks[(first << 1) + 1]) {
			int firstOfs = first * 33;
			int firstType = entities[firstOfs];
			for (int second = entLinks[(first << 1) + 1]; -1 != second; second = entLinks[(second << 1) + 1]) {
				int secondOfs = second * 33;
				int secondType = entities[secondOfs];
				// Put the player, else a movable entity, first
				int order;
				if (firstType == 1) {
					order = 0;
				} else if (secondType == 1) {
					order = 1;
				} else if (isMovableType(firstType)) {
					order = 0;
				} else {
					if (!isMovableType(secondType)) {
						continue;
					}
					order = 1;
				}
				int typeA;
				int typeB;
				int ofsA;
				int ofsB;
				if (order == 0) {
					typeA = firstType;
					typeB = secondType;
					ofsA = firstOfs;
					ofsB = secondOfs;
				} else {
					typeA = secondType;
					typeB = firstType;
					ofsA = secondOfs;
					ofsB = firstOfs;
				}
				boolean movableA = isMovableType(typeA);
				boolean movableB = isMovableType(typeB);
				// Side A needs flag 64 to touch a movable B and flag 128 to touch a non-movable B,
				// and B needs the same flags toward A. The pair is skipped unless both sides
				// accept.
				if ((hasFlags(ofsA, 64) || !movableB) && (hasFlags(ofsA, 128) || movableB) && (hasFlags(ofsB, 64) || !movableA)
						&& (hasFlags(ofsB, 128) || movableA)) {
					if (typeA == 1) {
						if (collides(ofsA, ofsB)) {
							int type = typeB;
							int other = ofsB;
							GameCanvas game = this;
							game.entity = game.playerEntity;
							switch (type) {
								case 4:
								case 11:
								case 31:
								case 32:
								case 33:
								case 37:
								case 38:
								case 39:
									// 43690 is two thirds of 65535. Above it these tiles do not
									// push the player.
									if (game.playerPower <= 43690) {
										int pushX;
										int pushY;
										if (type == 31) {
											pushX = 0;
											pushY = -game.pushForce;
										} else if (type == 32) {
											pushX = game.pushForce * game.cosValue(19) >> 8;
											pushY = -game.pushForce * game.sinValue(19) >> 8;
										} else if (type == 11) {
											pushX = game.pushForce;
											pushY = 0;
										} else if (type == 38) {
											pushX = game.pushForce * game.cosValue(19) >> 8;
											pushY = game.pushForce * game.sinValue(19) >> 8;
										} else if (type == 33) {
											pushX = 0;
											pushY = game.pushForce;
										} else if (type == 37) {
											pushX = -game.pushForce * game.cosValue(19) >> 8;
											pushY = game.pushForce * game.sinValue(19) >> 8;
										} else if (type == 4) {
											pushX = -game.pushForce;
											pushY = 0;
										} else {
											pushX = -game.pushForce * game.cosValue(19) >> 8;
											pushY = -game.pushForce * game.sinValue(19) >> 8;
										}
										int velX = game.entities[game.entity + 13];
										int velY = game.entities[game.entity + 14];
										int speed = game.entities[game.entity + 15];
										// The push is skipped while the cooldown is non-negative
										// and the player is already moving with a non-negative
										// component along the push.
										if (game.pushCooldown >= 0 && speed != 0 && velX * pushX + velY * pushY >= 0) {
											continue;
										}
										game.pushEntity(pushX, pushY);
										game.pushCooldown = 5;
										game.playSound(0);
									}
									continue;
								case 5:
								case 6:
								case 7:
								case 8:
								case 15:
								case 16:
								case 34:
								case 44:
									game.setEntityTarget(game.playerEntity, game.entities[other + 6], game.entities[other + 7], true);
									game.setSpeed(-maxValue(586, game.entities[game.playerEntity + 15]));
									break;
								case 9:
									{
										// Bounce the player off a round obstacle
										int otherX = game.entities[other + 3];
										int otherY = game.entities[other + 4];
										int playerX = game.entities[game.playerEntity + 3];
										int playerY = game.entities[game.playerEntity + 4];
										int velX = game.entities[game.playerEntity + 13];
										int velY = game.entities[game.playerEntity + 14];
										int zero = 0;
										int dx = playerX - otherX;
										int dy = playerY - otherY;
										int dist;
										// Bounces only while the player moves toward the obstacle
										// centre, so a player already leaving is not bounced back
										// in.
										if ((dist = vectorLength(dx, dy)) != 0 && velX * dx + velY * dy <= 0) {
											int dxSq = dx * dx >> 8;
											int dySq = dy * dy >> 8;
											int cos2 = dxSq - dySq;
											int sin2a;
											int sin2b = sin2a = dx * dy >> 7;
											int negCos2 = dySq - dxSq;
											// Reflects the velocity off the normal (dx, dy): v -
											// 2(v·n)n/|n|². The >>8 and >>7 keep the squares and
											// the doubled cross term on the same scale, so the sum
											// of squares cancels that scale.
											int reflX = -(velX * cos2 + velY * sin2a) / (dxSq + dySq);
											int reflY = -(velX * sin2b + velY * negCos2) / (dxSq + dySq);
											int newVelX = reflX;
											int newVelY = reflY;
											int newSpeed = vectorLength(newVelX, newVelY);
											// dx * scale >> 8 gives a push of length 606720 >> 8 =
											// 2370 fixed-point units (about 9.3 px) along the
											// normal, whatever the distance. dist is known to be
											// non-zero here.
											int scale = 606720 / dist;
											game.pushEntity(dx * scale >> 8, dy * scale >> 8);
											game.entities[game.playerEntity + 13] = newVelX;
											game.entities[game.playerEntity + 14] = newVelY;
											game.entities[game.playerEntity + 15] = newSpeed;
											game.playSound(17);
											game.entity = other;
											game.setEntityMode(1);
										}
										continue;
									}
								case 10:
								case 35:
									game.hazardTouched = true;
									game.entity = game.playerEntity;
									game.setAnimation(11);
									break;
								case 12:
									if (0 == game.drawPhase) {
										game.nextAction = 87 + computeSpeedTier(game.entities[other + 3], game.entities[other + 4]);
									}
									break;
								case 13:
									if (0 == game.drawPhase) {
										game.nextAction = 14;
									}
									break;
								case 14:
								case 48:
									if (1 == game.curLevel && 0 == game.drawPhase) {
										game.nextAction = 46;
										break;
									}
									game.nextAction = Integer.MAX_VALUE;
									break;
								case 17:
									game.finishLevel();
									game.nextAction = Integer.MAX_VALUE;
									break;
								case 18:
									if (0 == game.drawPhase) {
										game.nextAction = 125;
										game.messageLine = 0;
									}
									break;
								case 19:
									game.resetLevel();
									game.nextAction = Integer.MAX_VALUE;
									break;
								case 20:
									if (0 == game.drawPhase) {
										game.nextAction = 6 + game.messageVariant;
									}
									break;
								case 22:
									game.defeatedCount++;
									game.entity = other;
									game.damageEntity(1, 1);
									game.clearFlags(1248);
									game.addFlags(2048);
									continue;
								case 23:
									game.playSound(16);
									game.bonusCount++;
									game.entities[other + 27] = 0;
									game.entities[other + 22] = 10;
									game.entities[other + 21] = 16384;
									continue;
								case 24:
									{
										game.playSound(15);
										int heartCap = game.maxHearts << 1;
										int hearts = game.entities[game.playerEntity + 2];
										if (heartCap != hearts) {
											int added = 0;
											// Hearts count in halves, so maxHearts << 1 is the
											// cap. Each added half bumps its heart's slot. For
											// example, 5 halves with cap 8 bump slots 2 and 3 and
											// end at 7.
											for (; added < 2 && hearts < heartCap; hearts++, added++) {
												game.heartSlots[hearts >> 1]++;
											}
											game.entities[game.playerEntity + 2] = hearts;
										}
										game.entities[other + 27] = 0;
										game.entities[other + 22] = 10;
										game.entities[other + 21] = 16384;
										continue;
									}
								case 25:
									if (game.releasedEntity != other) {
										game.playerPower = 32767;
										game.setPlayerMode(1);
										game.clearFlags(34815);
										game.attached = true;
										game.leftPressed = false;
										game.rightPressed = false;
										game.entity = other;
										game.attachedEntity = other;
										game.releasedEntity = -1;
										game.attachTimer = 0;
										// 3072 is one 12 px tile in 8-bit fixed point.
										int tileCol = game.entities[game.playerEntity + 3] / 3072;
										int tileRow = game.entities[game.playerEntity + 4] / 3072;
										int searchCol = tileCol;
										GameCanvas search = game;
										// Find the nearest node of the current path group
										int best = Integer.MAX_VALUE;
										int pos = search.pathDataOfs;
										for (int group = 0; group != search.pathGroupCount; group++) {
											// Path data per group: a node count byte, then for
											// each node x, y and a link count byte followed by
											// that many byte pairs. Every group is walked because
											// groups have no fixed size.
											for (int nodes = search.mapData[pos++]; 0 != nodes; nodes--) {
												int nodeX = search.mapData[pos++] & 0xff;
												int nodeY = search.mapData[pos++] & 0xff;
												int dist;
												if (search.pathGroup == group && (dist = vectorLength(nodeX - searchCol, nodeY - tileRow)) < best) {
													// pathNodeOfs is left pointing at the node's link
													// count byte, just past x and y.
													search.pathNodeOfs = pos;
													best = dist;
												}
												// The left operand reads the link count and advances
												// pos first, so this skips the count byte plus two
												// bytes per link.
												pos = (search.mapData[pos++] << 1) + pos;
											}
										}
										game.alignToPath();
										game.updatePathAngle();
										int angleDiff;
										// Angles wrap at 256. A difference below 128 selects
										// direction 0 and above 128 direction 1. Exactly 128 keeps
										// the old value.
										if ((angleDiff = game.entities[game.entity + 10] - game.entities[game.entity + 11] & 0xff) < 128) {
											game.entities[game.entity + 12] = 0;
											continue;
										}
										if (128 < angleDiff) {
											game.entities[game.entity + 12] = 1;
										}
									}
									continue;
								case 26:
									game.invulnerabilityTimer = 160;
									game.addFlags(8192);
									game.entities[other + 27] = 0;
									game.entities[other + 22] = 10;
									game.entities[other + 21] = 16384;
									break;
								case 28:
									game.playSound(15);
									// maxHearts never goes past 7. Filling hearts uses
									// game.entity, which is still the player here.
									if (game.maxHearts + 1 <= 7) {
										game.maxHearts++;
										game.entities[game.entity + 2] = game.maxHearts << 1;
									}
									game.levelFlags[levelSlot(game.curLevel)] |= 1;
									game.saveProgress();
									game.entities[other + 27] = 0;
									game.entities[other + 22] = 10;
									game.entities[other + 21] = 16384;
									break;
								case 29:
								case 42:
								case 43:
									if (game.playerPower > 43690) {
										if (type == 42) {
											continue;
										}
										if (type == 29) {
											game.entity = other;
											game.damageEntity(1, 1);
										}
									}
									if (game.playerPower < 21845 && type == 43 && game.entities[game.playerEntity + 1] == 4) {
										game.entity = other;
										game.damageEntity(1, 1);
									}
									if (type == 42) {
										// Copies fields 6 and 7 back into the position, stops X
										// motion, then steps one pixel vertically away from the
										// other entity until the boxes no longer overlap.
										game.entities[game.playerEntity + 3] = game.entities[game.playerEntity + 6];
										game.entities[game.playerEntity + 4] = game.entities[game.playerEntity + 7];
										int otherY = game.entities[other + 4];
										int playerY = game.entities[game.playerEntity + 4];
										game.entities[game.playerEntity + 13] = 0;
										int stepY;
										if (playerY < otherY) {
											stepY = -256;
										} else {
											stepY = 256;
										}
										while (game.collides(game.playerEntity, other)) {
											game.entities[game.playerEntity + 4] += stepY;
										}
									} else {
										game.resolveCollision(game.playerEntity, other);
									}
									game.entity = game.playerEntity;
									if (game.entities[game.entity + 1] == 15) {
										game.stopRiding();
										game.setAnimation(0);
										int posX = game.entities[game.entity + 3];
										int posY = game.entities[game.entity + 4];
										int tile;
										if ((tile = game.tileAtPoint(posX, posY)) == 13) {
											int offset = game.slopeOffset(posX, posY);
											game.entities[game.entity + 4] += offset;
											game.entities[game.entity + 5] += offset;
											game.liftView = true;
										}
									}
									continue;
								case 36:
									game.playerPower = 65535;
									break;
								case 45:
									game.playerPower = 0;
									break;
								default:
									break;
							}
							if (isMovableType(type)) {
								if (!game.hasFlags(game.playerEntity, 8192) && (game.entities[game.playerEntity + 1] != 4 || !game.hasFlags(other, 32768))) {
									if (game.entities[other + 1] != 9) {
										if (game.entities[game.playerEntity + 1] != 9 && game.invulnerabilityTimer == 0) {
											game.setEntityTarget(game.playerEntity, game.entities[other + 6], game.entities[other + 7], true);
											game.setAnimation(9);
										}
										if (game.entities[other + 1] == 4) {
											game.entity = other;
											switch (type) {
												case 21:
													game.hurtEnemy(5);
													break;
												case 27:
													game.turnEnemy(0);
													break;
												case 40:
													game.crushEnemy(0);
													break;
												default:
													break;
											}
										}
									}
								} else {
									if (game.entities[game.playerEntity + 31] == 1 && game.entities[game.playerEntity + 1] == 4) {
										game.setSpeed(0);
										game.setAnimation(2);
									}
									game.setEntityTarget(other, game.entities[game.playerEntity + 6], game.entities[game.playerEntity + 7], true);
									game.setEntityAnimation(other, 9);
									if (game.entities[other + 2] > 0) {
										game.playSound(3);
									}
								}
							}
						}
					} else if (!movableB && collides(ofsA, ofsB)) {
						int type = typeB;
						int other = ofsB;
						int movable = ofsA;
						GameCanvas game = this;
						switch (type) {
							case 29:
							case 42:
							case 43:
								game.resolveCollision(movable, other);
								break;
							default:
								break;
						}
					}
				}
			}
			// teleported makes a pending action fire once. It is released only after a frame with
			// no trigger contact. Integer.MAX_VALUE fires with no message.
			if (0 == drawPhase) {
				if (0 == nextAction) {
					teleported = false;
				} else if (!teleported && messageTimer < actionTimer) {
					setSpeed(-maxValue(586, entities[playerEntity + 15]));
					if (Integer.MAX_VALUE != nextAction) {
						showMessage(nextAction);
					}
					teleported = true;
				}
			}
		}
	}

	// Tile type at a fixed-point map position, -1 outside the map
	private final int tileAtPoint(int x, int y) {
		// Negative coordinates are rejected before dividing, since % and / would round toward zero
		// into column or row 0.
		if (x >= 0 && y >= 0) {
			int px = x >> 8;
			int py = y >> 8;
			int subX = px % 12;
			int subY = py % 12;
			int col = px / 12;
			int row = py / 12;
			if (col < mapW && row < mapH) {
				int ofs = mapDataOfs + (col + row * mapW << 1);
				int cell = (mapData[ofs] & 0xff) << 8 | mapData[ofs + 1] & 0xff;
				// The low bit selects the diagonal that splits the cell into two tiles
				if (0 == (cell & 1)) {
					// With bit 0 clear, the half below the anti-diagonal (12 - subY < subX) takes
					// b. With the bit set, the half above the main diagonal takes a.
					if (12 - subY < subX * 12 / 12) {
						return (cell >> 1) % 19;
					}
					return cell / 38;
				}
				if (subY < subX * 12 / 12) {
					return cell / 38;
				}
				return (cell >> 1) % 19;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Same split rule as tileAtPoint, with the cell and in-cell offsets given directly. Negative
	 * indices return -1.
	 */
	private final int tileAt(int col, int row, int subX, int subY) {
		if (col >= 0 && col < mapW && row >= 0 && row < mapH) {
			int ofs = mapDataOfs + (col + row * mapW << 1);
			int cell = (mapData[ofs] & 0xff) << 8 | mapData[ofs + 1] & 0xff;
			if (0 == (cell & 1)) {
				if (12 - subY < subX * 12 / 12) {
					return (cell >> 1) % 19;
				}
				return cell / 38;
			}
			if (subY < subX * 12 / 12) {
				return cell / 38;
			}
			return (cell >> 1) % 19;
		}
		return -1;
	}

	// Returns 14 if the edge of the box facing the movement touches a tile of type 14
	private final int checkEdgeTiles(int moveX, int moveY, int left, int right, int top, int bottom) {
		// The column edge is tested before the row edge. A zero movement on an axis skips that
		// edge.
		int columnHit = -1;
		int rowHit = -1;
		if (moveX > 0) {
			columnHit = scanColumn(right, top, bottom);
		} else if (moveX < 0) {
			columnHit = scanColumn(left, top, bottom);
		}
		if (columnHit == 14) {
			return 14;
		}
		if (moveY > 0) {
			rowHit = scanRow(bottom, left, right);
		} else if (moveY < 0) {
			rowHit = scanRow(top, left, right);
		}
		if (rowHit == 14) {
			return 14;
		}
		return -1;
	}

	private final int scanColumn(int x, int top, int bottom) {
		int px = x >> 8;
		int py = top >> 8;
		int endY = bottom >> 8;
		int col = px / 12;
		int subX = px % 12;
		int y = py;
		int row = py / 12;
		int subY = py % 12;
		// Walks one pixel at a time from top to bottom inclusive, crossing into the next row every
		// 12 px. Only tile 14 stops the scan.
		while (y <= endY) {
			if (14 == tileAt(col, row, subX, subY)) {
				return 14;
			}
			y++;
			if (++subY >= 12) {
				subY = 0;
				row++;
			}
		}
		return -1;
	}
}
