/*
 * Drives one map object whose behaviour is chosen by animId. Enemies run a chase, attack and
 * vanish state machine in onStateEvent on event 100. Floating damage labels (-2 to -5) rise and
 * expire. Item (-6) and equipment (-7) drops blink and are picked up when the player comes near. A
 * chest (52) spawns its content, and strike effects (20, 21) hit the first enemy in range.
 * onCommand runs map script steps that mostly change the map once all enemies are dead. lifeTicks,
 * statusEffect, statusTimer and the spawned effect are the shared per-use state that reset clears.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {

	/**
	 * Counts update ticks for short-lived units: damage labels end past 7 or 10, drops past 100.
	 * paint and paintIfBehind use it for blinking, bobbing and rising.
	 */
	public int lifeTicks = 0;
	/**
	 * When true, a damage label also draws a banner 25 px higher and, on its first tick, a strip
	 * of 16 px images across the screen.
	 */
	public boolean critical = false;
	public short healthBarDuration = 100;
	/**
	 * -1 hides the health bar; from 0 it counts up in paintIfBehind until it passes
	 * healthBarDuration and returns to -1.
	 */
	public int healthBarTimer = -1;
	public int iconIndex = 0;
	/**
	 * -1 means no bubble; otherwise update counts it up each tick.
	 */
	public int buffTimer = -1;
	/**
	 * Tick limit compared with stateTicks in enemy states 1 and 4.
	 */
	public int duration = 0;
	/**
	 * Player position captured 10 ticks before state 4 ends; the unit reappears there.
	 */
	public int savedX = 0;
	public int savedY = 0;
	/**
	 * -1 none; 0 is handled in state 9 with a hold time; 1 drains energy on every state event.
	 */
	public int statusEffect = -1;
	public int statusTimer = 0;

	/**
	 * Requires a nonzero maxEnergy because it divides by it.
	 */
	private void drawProgressBar(Graphics graphics) {
		// The clip is widened to the whole screen so the bar is not cut by a clip left from
		// earlier drawing.
		graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
		int screenX = this.posX - MapScene.getViewX();
		int screenY = this.posY - MapScene.getViewY() - 45;
		graphics.setColor(16711680);
		graphics.fillRect(screenX - 8, screenY, 16, 2);
		// Integer division truncates; for example, energy 30 of maxEnergy 120 gives 30*16/120 = 4
		// px of fill over the 16 px base bar.
		int barWidth = this.energy * 16 / this.maxEnergy;
		graphics.setColor(16187136);
		graphics.fillRect(screenX - 8, screenY, barWidth, 2);
	}

	private void drawIcon(Graphics graphics) {
		if (this.buffTimer == -1) {
			return;
		} else {
			int screenX = this.posX - MapScene.getViewX();
			int screenY = this.posY - MapScene.getViewY() - 54;
			// blink during the first and last ticks of the bubble
			if (this.buffTimer >= 5 && this.buffTimer <= 550
					|| (this.buffTimer & 1) != 0) {
				// The icon is centred on a point 54 px above the unit.
				GameScreen.drawSkillIcon(graphics, screenX - 8,
						screenY - 8, this.iconIndex);
			}
		}
	}

	@Override
	public final void think() {
		// Units with animId 0 are put back into action 0 on every think.
		if (this.animId == 0) {
			this.setAction(0, false);
		}
	}

	@Override
	public final void onCommand(byte cmd) {
		// Each command number is one script step; the map-changing steps run only when their
		// condition holds and then reset this unit. Cases 2, 10 and 12 also advance storyStage (by
		// 4 in case 2, by 1 otherwise); unknown numbers only print a message.
		switch (cmd) {
		case 0:
			if (this.actionId == 0) {
				this.setAction(2, false);
			}
			break;
		case 1:
			// Proceeds if isPlayerHpLow returns true or all enemies are dead; only when both fail
			// does the command do nothing.
			if (!GameScreen.isPlayerHpLow() && !GameScreen.allEnemiesDead()) {
				break;
			}
			MapScene.changeMap(25, 3, 15, 13, 4,
					0, false, 0);
			this.reset();
			break;
		case 2:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(33, 2, 12,
						13, 2, 0, false, 0);
				GameCanvas.storyStage += 4;
				this.reset();
			}
			break;
		case 3:
			// Cases 3 and 4 switch to menu mode and open menu screens 15 and 8.
			GameScreen.setMenuMode((byte) 1);
			GameScreen.myMenuScn.setScreen((byte) 15);
			break;
		case 4:
			GameScreen.setMenuMode((byte) 1);
			GameScreen.myMenuScn.setScreen((byte) 8);
			break;
		case 5:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(10, 3, 14,
						19, 2, 0, false, 0);
				this.reset();
			}
			break;
		case 6:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(25, 2, 11,
						13, 4, 0, false, 0);
				this.reset();
			}
			break;
		case 7:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(2, 2, 18,
						9, 2, 0, false, 0);
				this.reset();
			}
			break;
		case 8:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(22, 3, 11,
						12, 4, 0, false, 0);
				this.reset();
			}
			break;
		case 9:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(1, 2, 10,
						9, 4, 0, false, 0);
				this.reset();
			}
			break;
		case 10:
			if (GameScreen.allEnemiesDead()) {
				GameCanvas.storyStage++;
				MapScene.changeMap(23, 3, 16,
						20, 2, 0, false, 0);
				this.reset();
			}
			break;
		case 11:
			if (GameScreen.allEnemiesDead()) {
				MapScene.changeMap(1, 4, 9,
						16, 0, 0, false, 0);
				this.reset();
			}
			break;
		case 12:
			if (GameScreen.allEnemiesDead()) {
				GameCanvas.storyStage++;
				MapScene.changeMap(41, 2, 12,
						32, 0, 0, false, 0);
				this.reset();
			}
			break;
		default:
			System.out.println("callFunction: function is not define! ");
		}
	}

	@Override
	public final void onAction(int action) {
		// Translates a logical action into an animation action: 0 to 0, 1 to 3, 3 to 6, 6 to 9, 7
		// to 12, 8 to 15. Other values are ignored, except 9.
		switch (action) {
		case 0:
			this.setAction(0, false);
			break;
		case 1:
			this.setAction(3, false);
			break;
		case 3:
			this.setAction(6, false);
			break;
		case 6:
			this.setAction(9, false);
			break;
		case 7:
			this.setAction(12, false);
			break;
		case 8:
			this.setAction(15, false);
			break;
		case 9:
			// Action 9 reports the kill instead of changing animation; state 7 of onStateEvent
			// sends it when energy is exactly 0.
			GameScreen.handleEnemyKilled(this);
		default:
			break;
		}
	}

	@Override
	public final void paint(Graphics graphics) {
		super.paint(graphics);
		if (this.animId == -6) {
			// Up to lifeTicks 80 the drop always shows; after that it shows on odd ticks only, so
			// it flickers until update removes it past 100.
			if (this.lifeTicks <= 80 || (this.lifeTicks & 1) != 0) {
				int screenX = this.posX - MapScene.getViewX();
				int screenY = this.posY - MapScene.getViewY();
				graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
				// For item drops actionId holds the item id, and -1 draws nothing.
				if (this.actionId != -1) {
					GameScreen.drawImageRegion(graphics,
							GameScreen.sprites[7],
							screenX - (GameScreen.sprites[7].getWidth() >> 1),
							screenY - (GameScreen.sprites[7].getHeight() >> 1),
							0, 0, GameScreen.sprites[7].getWidth(),
							GameScreen.sprites[7].getHeight());
					// The bob term is -1, 0, 1, 0 for lifeTicks & 3 equal to 0, 1, 2, 3, moving
					// the icon one pixel up and down.
					GameScreen
							.drawItemIcon(
									graphics,
									screenX - 8,
									screenY
											- 8
											- 12
											+ ((this.lifeTicks & 3) == 3 ? 0
													: (this.lifeTicks & 3) - 1),
									this.actionId);
				}
			}
		} else if (this.animId == -7
				&& (this.lifeTicks <= 80 || (this.lifeTicks & 1) != 0)) {
			int screenX = this.posX - MapScene.getViewX();
			int screenY = this.posY - MapScene.getViewY();
			graphics.setClip(0, 0, MapConfig.screenWidth, MapConfig.screenHeight);
			GameScreen
					.drawImageRegion(
							graphics,
							GameScreen.sprites[7],
							screenX - (GameScreen.sprites[7].getWidth() >> 1),
							screenY - (GameScreen.sprites[7].getHeight() >> 1),
							0, 0, GameScreen.sprites[7].getWidth(),
							GameScreen.sprites[7].getHeight());
			GameScreen
					.drawEquipIcon(
							graphics,
							screenX,
							screenY
									- 12
									+ ((this.lifeTicks & 3) == 3 ? 0
											: (this.lifeTicks & 3) - 1),
							this.actionId);
		}
	}

	@Override
	public final void update() {
		// While frozen, nothing advances, not even super.update.
		if (this.isFrozen()) {
			return;
		} else {
			super.update();
			if (this.buffTimer != -1) {
				this.buffTimer++;
				if (this.buffTimer > 600) {
					this.buffTimer = -1;
					// The bubble lasts 600 ticks, then turns off and the stats are recalculated.
					GameScreen.recalculateStats();
				}
			}
			// Labels -2, -3 and -5 reset when lifeTicks reaches 8, and -4 when it reaches 11.
			if (this.animId == -2 || this.animId == -3
					|| this.animId == -5) {
				this.lifeTicks++;
				if (this.lifeTicks > 7) {
					this.reset();
				}
			} else if (this.animId == -4) {
				this.lifeTicks++;
				if (this.lifeTicks > 10) {
					this.reset();
				}
			} else {
				if (this.animId != -6 && this.animId != -7) {
					Unit target;
					short equipId;
					// These animIds play their animation once and reset when it ends.
					if (this.animId != 10 && this.animId != 11
							&& this.animId != 12
							&& this.animId != 18 && this.animId != 19
							&& this.animId != 23
							&& this.animId != 24
							&& this.animId != 53) {
						if (this.animId != 20 && this.animId != 21) {
							// animId 22 lasts only while the player's actionId is 36 and until its
							// own animation ends.
							if (this.animId == 22) {
								if (MapScene.player.actionId != 36) {
									this.reset();
								}
								if (this.animEnded) {
									this.reset();
								}
							} else if (this.animId == 49
									|| this.animId == 50
									|| this.animId == 51) {
								// Units 49 to 51, which isTargetable accepts, disappear once in
								// action 1 with the animation finished.
								if (this.actionId == 1 && this.animEnded) {
									this.reset();
								}
							} else if (this.animId == 52
									&& this.actionId == 2) {
								// Action 2 is the opening animation; at its end the chest moves to
								// action 1 and looks up its content.
								if (this.animEnded) {
									this.setAction(1, false);
									equipId = -1;
									int i = 0;

									// chestContents holds pairs of (map id, spawned object id)
									while (i < GameData.chestContents.length) {
										if (GameData.chestContents[i] == MapScene.mapId) {
											equipId = GameData.chestContents[i + 1];
											// Flags are indexed per pair, so the pair at i = 4
											// sets chestOpened[2]; onSpawn reads the same index
											// to choose the starting action.
											GameData.chestOpened[i >> 1] = true;
											break;
										}

										i += 2;
									}

									// A map with no entry in chestContents spawns nothing; the action
									// still switches to 1.
									if (equipId != -1) {
										MapScene.spawnObject(-1, -1, -7,
												equipId, 0, 0, 0,
												this.posX, this.posY + 8);
									}
								}
							}
						} else {
							// Strikes 20 and 21 hit the first enemy within 16 and turn it to face
							// the other way. For example, direction 6 gives (6 + 4) & 7 = 2. Skill
							// 30 is used for 20 and 33 for 21, and the strike stops and resets
							// after one hit.
							target = this.findTarget(16);
							if (target != null) {
								target.setDirection((byte) (this.getDirection()
										+ 4 & 7));
								int skill;
								if (this.animId == 20) {
									skill = 30;
								} else {
									skill = 33;
								}

								GameScreen.hitEnemy(target, skill);
								this.moveForward(0);
								this.reset();
							}
							// Flag bit 16384 also ends the strike, with or without a hit.
							if ((this.flags & 16384) != 0) {
								this.moveForward(0);
								this.reset();
							}
						}
					} else if (this.animEnded) {
						this.reset();
					}
				} else {
					// A failed add leaves the drop in place, so the popup is requested again on
					// each later tick while the player stays near.
					this.lifeTicks++;
					if (this.lifeTicks > 100) {
						this.reset();
					}
					if (this.isNearSprite(MapScene.player, 1)) {
						boolean canAdd;
						byte resultStatus;
						if (this.animId == -6) {
							// Items go to inventory (popup 1, or 3 when full) and equipment to the
							// bag (popup 2, or 4).
							canAdd = GameScreen.inventory.addItem(this.actionId);
							resultStatus = canAdd ? (byte) 1 : 3;
						} else {
							canAdd = GameScreen.addToBag(this.actionId);
							resultStatus = canAdd ? (byte) 2 : 4;
						}

						GameScreen.showPopup(resultStatus, this.actionId);
						if (canAdd) {
							this.reset();
						}
					}
				}
			}
		}
	}

	@Override
	public final void onStateEvent(byte evt) {
		super.onStateEvent(evt);
		if (this.actionId == 6) {
			// Action 6 is the attack animation that onAction(3) starts. Damage lands once per
			// swing, at tick 0 of frame 3 for animId 6 or of frame 1 otherwise, and never while a
			// scene is active.
			byte attackFrame = this.animId == 6 ? (byte) 3 : 1;
			if (this.animFrame == attackFrame && this.animTick == 0
					&& !MapScene.isSceneActive()) {
				GameScreen.doEnemyAttack(this);
			}
		}

		if (this.statusEffect == 1) {
			++this.statusTimer;
			// The effect follows this unit's position while statusEffect is 1.
			if (this.effect != null) {
				this.effect.setPosX(this.posX);
				this.effect.setPosY(this.posY);
			}

			// With skill 14 at level L above 0 the drain is skillValues[126 + L - 1] / 10, so
			// level 2 reads index 127. At level 0 it is 10 per event.
			this.addEnergy(-(GameData.skillLevels[14] > 0 ? GameData.skillValues[126 + GameData.skillLevels[14] - 1] / 10 : 10));
			if (this.energy <= 0) {
				this.statusEffect = -1;
				if (this.effect != null) {
					this.effect.reset();
					this.effect = null;
				}

				GameScreen.handleEnemyKilled(this);
			}

			// Every 51 ticks the effect is released and the timer restarts; statusEffect stays 1.
			if (this.statusTimer > 50) {
				if (this.effect != null) {
					this.effect.reset();
					this.effect = null;
				}

				this.statusTimer = 0;
			}
		}

		// State 9 with statusEffect 0 holds the unit for 20 ticks, or for skillValues[117 + L - 1]
		// * 10 ticks at skill 13 level L; a value of 3 gives 30 ticks. It spawns effect type 16 on
		// the first tick and returns to state 1 when the hold ends.
		switch(this.stateId) {
		case 9:
			++this.statusTimer;
			if (this.statusEffect == 0) {
				int holdTicks = 20;
				if (GameData.skillLevels[13] > 0) {
					holdTicks = GameData.skillValues[117 + GameData.skillLevels[13] - 1] * 10;
				}

				if (this.statusTimer == 1) {
					if (this.effect != null) {
						this.effect.reset();
						this.effect = null;
					}

					// Any previous effect is released before the new one is spawned, so only one
					// exists at a time.
					this.effect = MapScene.spawnObject(-1, -1, 16, 0, 0, 0, 0, this.posX, this.posY + 1);
				} else if (this.statusTimer > holdTicks) {
					this.statusTimer = 0;
					this.setState((byte) 1);
					if (this.effect != null) {
						this.effect.reset();
						this.effect = null;
					}

					this.statusEffect = -1;
				}

				// A unit drained to 0 or less while held is reported killed at once.
				if (this.energy <= 0) {
					if (this.effect != null) {
						this.effect.reset();
						this.effect = null;
					}

					GameScreen.handleEnemyKilled(this);
					this.statusEffect = -1;
				}
			} else if (this.statusEffect == 1) {
				// statusEffect 1 returns straight to state 1 with effect type 17, which the drain
				// block above then keeps on the unit.
				this.setState((byte) 1);
				this.effect = MapScene.spawnObject(-1, -1, 17, 0, 0, 0, 0, this.posX, this.posY + 1);
			}
			break;
		default:
			break;
		}

		// Event 100 is the AI tick; dist is the Manhattan distance to the player.
		if (evt == 100) {
			int dist;
			int dx;
			int dy;
			dx = this.posX - MapScene.player.posX;
			if (dx < 0) {
				dx = -dx;
			}

			dy = this.posY - MapScene.player.posY;
			if (dy < 0) {
				dy = -dy;
			}

			dist = Math.abs(dx) + Math.abs(dy);
			switch(this.stateId) {
			// Initial state: the first chase phase lasts 50 ticks.
			case 0:
				this.duration = 50;
				this.stateTicks = 0;
				this.setAction(0, false);
				this.setState((byte) 1);
				break;
			case 1:
				// Within 50 px the unit stops and faces the player, and it attacks once cooldown
				// has run past 0. Farther away it walks toward the player with onAction(1).
				if (dist < 50) {
					// -129 is ~128, so this clears flag bit 128.
					this.flags &= -129;
					this.moveForward(0);
					this.onAction(0);
					this.turnTowardSprite(MapScene.player);
					// compares the value from before the decrement
					if (this.cooldown-- <= 0) {
						this.setState((byte) 2);
						this.onAction(3);
					}
				} else {
					this.setTarget(MapScene.player.posX, MapScene.player.posY);
					this.onAction(1);
				}

				// When the chase phase ends the unit plays action 21. State 4 then uses a new
				// duration drawn by randomInRange(100, 300), counted from this point.
				if (this.stateTicks >= this.duration) {
					this.flags &= -129;
					this.moveForward(0);
					this.setState((byte) 3);
					this.setAction(21, false);
					this.duration = ScreenTransition.randomInRange(100, 300);
					this.stateTicks = 0;
				}
				break;
			case 2:
				if (this.animEnded) {
					this.setState((byte) 1);
					this.onAction(0);
					// After each attack the next one waits a cooldown drawn by randomInRange(1,
					// 10).
					this.cooldown = ScreenTransition.randomInRange(1, 10);
				}
				break;
			case 3:
				if (this.animEnded) {
					// When action 21 ends, object type 6 is spawned at the old spot and the unit
					// detaches.
					MapScene.spawnObject(4, -1, 6, 0, 4, 14, 38, this.posX, this.posY);
					this.attached = false;
					// park off the map until it reappears at the player's position
					this.setPosX(61 * MapConfig.tileSize);
					this.setPosY(61 * MapConfig.tileSize);
					this.setState((byte) 4);
				}

				this.flags &= -5;
				break;
			// stateTicks is not reset on entering state 4, so with duration 200 the player
			// position is sampled at tick 190 and the unit reappears there at tick 200. It then
			// faces direction 4 and chases for 20 to 60 ticks.
			case 4:
				if (this.stateTicks == this.duration - 10) {
					this.savedX = MapScene.player.posX;
					this.savedY = MapScene.player.posY;
				} else if (this.stateTicks >= this.duration) {
					this.setPosX(this.savedX);
					this.setPosY(this.savedY);
					this.flags |= 4;
					this.attached = true;
					this.setAction(0, false);
					this.setDirection((byte) 4);
					this.setState((byte) 1);
					this.duration = ScreenTransition.randomInRange(20, 60);
					this.stateTicks = 0;
				}
				break;
			// States 5 and 6 behave alike: a push of 768 on the first tick, then standing still
			// until the animation ends.
			case 5:
				if (this.animEnded) {
					this.setState((byte) 1);
					this.onAction(0);
					this.moveForward(0);
				} else if (this.stateTicks == 0) {
					this.moveBackward(768);
				} else {
					this.moveForward(0);
				}
				break;
			case 6:
				if (this.animEnded) {
					this.setState((byte) 1);
					this.onAction(0);
					this.moveForward(0);
				} else if (this.stateTicks == 0) {
					this.moveBackward(768);
				} else {
					this.moveForward(0);
				}
				break;
			// State 7 knockback slows down: 2560 for ticks 0 to 2, 1024 for 3 and 4, 512 for 5 and
			// 6, then 0. After at least 10 ticks with the animation ended, the unit dies or goes
			// back to chasing.
			case 7:
				if (this.animEnded) {
					this.endAction();
				}
				if (this.animEnded && this.stateTicks >= 10) {
					if (this.energy == 0) {
						this.setState((byte) 8);
						this.onAction(9);
					} else {
						this.setState((byte) 1);
						this.onAction(0);
					}
				} else if ((this.stateTicks == 0 || this.stateTicks == 1 || this.stateTicks == 2)) {
					this.moveBackward(2560);
				} else if ((this.stateTicks == 3 || this.stateTicks == 4)) {
					this.moveBackward(1024);
				} else if ((this.stateTicks == 5 || this.stateTicks == 6)) {
					this.moveBackward(512);
				} else if (this.stateTicks >= 7) {
					this.moveBackward(0);
				}
				break;
			default:
				break;
			}

			// stateTicks advances only on event 100 and after the switch, so every state sees 0 on
			// its first tick.
			++this.stateTicks;
		}

	}

	@Override
	public final void paintIfBehind(Graphics graphics) {
		super.paintIfBehind(graphics);
		// The health bar shows for healthBarDuration ticks after healthBarTimer is set to 0; the
		// timer advances here during painting.
		if ((this.animId == 0 || this.isEnemy()) && this.healthBarTimer != -1) {
			++this.healthBarTimer;
			if (this.healthBarTimer > this.healthBarDuration) {
				this.healthBarTimer = -1;
			}
			this.drawProgressBar(graphics);
		}

		// Units with animId 0 also draw their bubble icon.
		if (this.animId == 0) {
			this.drawIcon(graphics);
		} else if (this.animId == -2 || this.animId == -3
				|| this.animId == -4 || this.animId == -5) {
			// The label rises fast, then slowly: offsets 32, 36, 40, 43, 46, 49, 51 and 53 for
			// lifeTicks 0 to 7, then 1 px per tick; lifeTicks 4 puts it 46 px above.
			int offset = 32;
			if (this.lifeTicks == 1) {
				offset = 32 + 4;
			} else if (this.lifeTicks == 2) {
				offset = 32 + 8;
			} else if (this.lifeTicks == 3) {
				offset = 32 + 11;
			} else if (this.lifeTicks == 4) {
				offset = 32 + 14;
			} else if (this.lifeTicks == 5) {
				offset = 32 + 17;
			} else if (this.lifeTicks == 6) {
				offset = 32 + 19;
			} else if (this.lifeTicks == 7) {
				offset = 32 + 21;
			} else if (this.lifeTicks > 7) {
				offset = 32 + (21 + 1 * (this.lifeTicks - 7));
			}

			int screenX = this.posX - MapScene.getViewX();
			int screenY = this.posY - MapScene.getViewY() - offset;
			// -4 and -5 draw fixed 63x12 labels from rows 12 and 24 of sprites[18]. -2 and -3 draw
			// actionId as a number in styles 0 and 1.
			if (this.animId == -4) {
				GameScreen.drawImageRegion(graphics, GameScreen.sprites[18],
						screenX - 31, screenY - 12, 0, 12, 63, 12);
			} else if (this.animId == -5) {
				GameScreen.drawImageRegion(graphics, GameScreen.sprites[18],
						screenX - 31, screenY - 12, 0, 24, 63, 12);
			} else {
				if (this.critical) {
					GameScreen.drawImageRegion(graphics,
							GameScreen.sprites[18], screenX - 31, screenY - 37,
							0, 0, 63, 12);
					GameScreen.drawNumber(graphics, screenX, screenY,
							this.actionId, this.animId == -2 ? 0 : 1, 1);
					if (this.lifeTicks == 1) {
						// One tile per 16 px plus one to cover a partial tile: a screenWidth of 176
						// gives 12 tiles spanning 192 px.
						int num = MapConfig.screenWidth / 16 + 1;
						graphics.setClip(0, 0, MapConfig.screenWidth,
								MapConfig.screenHeight);

						for (int i = 0; i < num; ++i) {
							graphics.drawImage(GameScreen.sprites[20], i * 16,
									screenY + 16, 20);
						}
					}
				} else {
					GameScreen.drawNumber(graphics, screenX, screenY,
							this.actionId, this.animId == -2 ? 0 : 1, 0);
				}

			}
		}
	}

	@Override
	public final boolean isFrozen() {
		// Enemies freeze while the player is in action 30 or 33 at animFrame 1, or in action 39 or
		// 42.
		return this.isEnemy()
				&& (MapScene.player.actionId == 30
						|| MapScene.player.actionId == 33 ? MapScene.player.animFrame == 1
						: (MapScene.player.actionId == 39 ? true : MapScene.player.actionId == 42));
	}

	public final boolean isEnemy() {
		// True for the animId values treated as enemies: onSpawn gives them energy and
		// findTarget picks only these.
		return this.animId == 6 || this.animId == 7
				|| this.animId == 8 || this.animId == 9
				|| this.animId == 32 || this.animId == 33
				|| this.animId == 34 || this.animId == 35
				|| this.animId == 38 || this.animId == 40
				|| this.animId == 41 || this.animId == 42
				|| this.animId == 43 || this.animId == 44
				|| this.animId == 45 || this.animId == 46
				|| this.animId == 39;
	}

	public final boolean isTargetable() {
		// An enemy is untargetable only when the player's actionId is 9, 12 or 15 and this unit's
		// actionId is 15; among other units only 49 to 51 are targetable.
		return this.isEnemy() ? (MapScene.player.actionId != 9
				&& MapScene.player.actionId != 12 && MapScene.player.actionId != 15
				|| this.actionId != 15)
				: (this.animId == 49 || this.animId == 50 || this.animId == 51);
	}

	@Override
	public final void onSpawn() {
		this.lifeTicks = 0;
		this.critical = false;
		if (this.isEnemy()) {
			// monsterRow selects the stats row read below.
			byte statRow = this.monsterRow;
			int detectRange;
			int attackRange;
			if (this.animId == 40) {
				this.setShadow(GameScreen.sprites[7], -1728053248);
				// Detect range is 7 tiles; attack range is 5 tiles for animId 40 and 30 otherwise.
				detectRange = 7 * MapConfig.tileSize;
				attackRange = 5 * MapConfig.tileSize;
			} else {
				this.setShadow(GameScreen.sprites[7], -1728053248);
				detectRange = 7 * MapConfig.tileSize;
				attackRange = 30;
			}

			this.setWander(detectRange, attackRange, 20);
			short speed;
			if (this.animId == 39) {
				this.maxEnergy = 299999;
				speed = 8;
			} else {
				// monsterStats has 9 entries per monster
				this.maxEnergy = GameData.monsterStats[statRow * 9 + 0];
				// Row 3 reads maxEnergy from index 27 and speed from index 32.
				speed = GameData.monsterStats[statRow * 9 + 5];
			}

			this.moveSpeed = speed;
			this.energy = this.maxEnergy;
		} else if (this.animId != -6 && this.animId != -7) {
			if (this.animId == 1 || this.animId == 4
					|| this.animId == 5 || this.animId == 14
					|| this.animId == 15 || this.animId == 25
					|| this.animId == 26 || this.animId == 28
					|| this.animId == 30 || this.animId == 31
					|| this.animId == 36 || this.animId == 37) {
				// These units get a shadow only when sprites[7] is loaded.
				if (GameScreen.sprites[7] == null) {
					return;
				}

				this.setShadow(GameScreen.sprites[7], -1728053248);
			} else if (this.animId == 52) {
				// The chest starts closed (action 0) or opened (action 1) from the same
				// pair-indexed flag that update sets.
				for (int i = 0; i < GameData.chestContents.length; i += 2) {
					if (GameData.chestContents[i] == MapScene.mapId) {
						if (!GameData.chestOpened[i / 2]) {
							this.setAction(0, true);
						} else {
							this.setAction(1, true);
						}
						break;
					}
				}
			}
		} else {
			this.boundsBox[0] = -8;
			this.boundsBox[1] = -20;
			this.boundsBox[2] = 8;
			this.boundsBox[3] = 4;
		}
	}

	@Override
	public final void reset() {
		// Besides the base reset, this clears per-use state and resets the attached effect before
		// dropping the reference.
		super.reset();
		this.lifeTicks = 0;
		this.critical = false;
		this.healthBarTimer = -1;
		this.statusEffect = -1;
		this.statusTimer = 0;
		if (this.effect != null) {
			this.effect.reset();
			this.effect = null;
		}
	}

	private Unit findTarget(int range) {
		// Scans slots 1 to 47 and returns the first active enemy within range, or null. Each
		// active object in those slots is cast to Unit.
		for (int i = 1; i < 48; ++i) {
			if (MapScene.objects[i].active && ((Unit) MapScene.objects[i]).isEnemy() && this.isWithinRange(MapScene.objects[i], range)) {
				return (Unit) MapScene.objects[i];
			}
		}

		return null;
	}
}
