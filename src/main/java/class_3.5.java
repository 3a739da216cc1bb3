import javax.microedition.lcdui.Canvas;

public final class class_3 extends Canvas implements Runnable {

	class_2 field_271;
	int field_276;
	boolean field_283;
	byte[] field_292;
	short[] field_293;
	int field_302;
	boolean field_303;
	boolean field_304;
	boolean field_305;
	boolean field_306;
	boolean field_307;
	boolean field_309;
	byte field_310;
	static boolean field_311;
	static boolean field_312;
	byte field_313;
	int field_314;
	boolean field_317;
	boolean field_318;
	boolean field_319;
	byte field_320;
	byte field_321;
	boolean field_322;
	int field_323;
	int field_324;
	int field_325;
	int field_326;
	int field_327;
	boolean field_328;
	int field_329 = -1;
	byte field_335;
	byte field_339;
	byte field_342 = -1;
	byte field_344 = 2;
	byte field_349;
	byte field_351;
	byte field_352;
	byte field_353;
	byte field_354;
	byte field_355;
	byte field_356;
	int field_357;
	int field_358;
	int field_359;
	int field_360;
	boolean field_361 = false;
	boolean field_362 = false;
	byte field_363;
	int field_364;
	byte field_367;
	byte[][] field_369;
	boolean field_370 = false;
	boolean field_371 = false;
	int field_372;
	byte field_378;
	byte field_379;
	byte field_380;
	byte field_381;
	short field_399 = 96;
	short field_400 = 96;
	byte field_403;
	byte field_404;
	byte[][] field_406;
	short[][] field_409;
	byte[] field_410;
	byte[] field_414;
	byte[][][] field_419;
	byte[][][] field_421;
	byte field_435;
	byte field_436;
	int field_438;
	byte field_445;
	boolean field_448;
	boolean field_449;
	boolean field_450;
	int field_451;
	int field_452;
	int field_464;
	byte field_478;
	byte field_479;
	byte field_480;
	boolean field_482;
	byte field_483;
	boolean[] field_484 = new boolean[20];
	boolean[] field_485 = new boolean[20];
	boolean field_488;
	byte[] field_489 = new byte[8];
	boolean field_514;
	byte field_519;
	boolean field_531;
	boolean field_533;
	boolean field_534;
	boolean field_535;
	boolean field_536;
	byte field_537;
	byte[] field_538;
	boolean field_539;
	boolean field_540;
	boolean field_541;
	byte field_542;
	byte field_543;
	static int field_544;
	static int field_545;
	int field_546;
	int field_547;
	int field_548;
	int field_549;
	byte field_550;
	byte field_551;
	byte field_552;
	byte[] field_554;
	byte[] field_555;
	int field_561;
	byte[][] field_565;
	byte field_567;
	boolean field_575;
	boolean field_576;

	private void keyReleasedNow(int keyCode) {
		if (!V5Fix.release(keyCode) && !V2Runtime.blocking(this.field_339, this.field_344, this.field_435)) {
			int key = v9Release_key(keyCode);
			if (!this.field_317 && method_272(key)) {
				this.field_313 = 0;
				switch (key) {
				case 51:
				case 121:
					this.field_371 = false;
					return;
				case 109:
					return;
				case 110:
					this.field_371 = false;
					return;
				case 114:
					this.field_371 = false;
					return;
				case 118:
					this.field_371 = false;
					break;
				default:
					try {
						// getGameAction throws for a key code that maps to no key; 666 then
						// matches no game action, so only the raw key code can decide below.
						this.field_302 = this.getGameAction(key);
					} catch (Exception e) {
						this.field_302 = 666;
					}
					// Releasing key 103 or FIRE (game action 8) ends field_361 and, unless
					// field_363 is already 4, queues field_370, which method_273 handles on its
					// next pass.
					if (key == 103 || this.field_302 == 8) {
						this.field_361 = false;
						if (this.field_363 < 4) {
							this.field_370 = true;
						}
					}
					// While field_318 is set, a release only raises field_319 and leaves all four
					// direction flags as they were.
					if (this.field_318) {
						this.field_319 = true;
						return;
					}
					if (key == 116) {
						this.field_303 = false;
						return;
					}
					if (key == 98) {
						this.field_304 = false;
						return;
					}
					if (key == 102) {
						this.field_305 = false;
						return;
					}
					if (key == 104) {
						this.field_306 = false;
						return;
					}
					// Game action fallback: UP (1), DOWN (6), LEFT (2) and RIGHT (5) clear the
					// same flags as the raw keys 116, 98, 102 and 104.
					if (key != 116 && this.field_302 != 1) {
						if (key != 98 && this.field_302 != 6) {
							if (key != 102 && this.field_302 != 2) {
								if (key == 104 || this.field_302 == 5) {
									this.field_306 = false;
								}
								return;
							}
							this.field_305 = false;
							return;
						}
						this.field_304 = false;
						return;
					}
					this.field_303 = false;
					return;
				}
			}
		}
	}

	// -10、100、107 键不处理释放
	private static boolean method_272(int keyCode) {
		return keyCode != -10 && keyCode != 100 && keyCode != 107;
	}

	/**
	 * One update pass. Pending requests from method_274 run before the queued FIRE action, and
	 * cursor movement runs last.
	 */
	private void method_273() {
		this.method_274();
		if (this.field_362 && this.field_307) {
			this.field_307 = false;
			this.method_318();
		} else if (this.field_361 && this.field_349 != 3) {
			this.field_307 = false;
			this.method_317();
		} else {
			this.field_364 = 0;
		}
		if (this.field_372 >= 4 && this.field_349 == 1) {
			this.method_319();
		} else if (this.field_372 > 0 && this.field_372 < 4 && !this.field_371) {
			this.method_320();
		}
		// Consumed once: the flag is cleared and field_363 set to 4, so further releases cannot
		// queue it again.
		if (this.field_370) {
			this.field_370 = false;
			this.field_363 = 4;
			this.field_307 = false;
			// Map cells are indexed by absolute row, then column: scroll offset plus cursor offset
			// within the view.
			byte cell = this.field_406[this.field_380 + this.field_353][this.field_378 + this.field_351];
			if (this.field_349 == 1 && this.field_445 >= 51
					&& this.field_445 <= 100) {
				// field_410 holds per-id tables at fixed offsets: x at 0+id, y at 101+id.
				// Subtracting the scroll offset puts the cursor on that id's square.
				this.field_351 = (byte) (this.field_410[0 + this.field_445] - this.field_378);
				this.field_353 = (byte) (this.field_410[101 + this.field_445] - this.field_380);
				this.method_277(this.field_445);
			} else if (this.field_349 == 1 && method_326(cell) != 0) {
				this.method_277(cell);
			} else if (this.field_349 == 3) {
				this.method_275();
			} else if (method_326(cell) == 0) {
				this.method_276(cell);
			} else if (this.field_349 == 0 && method_334(cell) == 0) {
				this.method_281((byte) (-cell));
			} else if (method_326(this.field_445) == 0) {
				this.method_276(this.field_445);
				this.field_351 = (byte) (this.field_410[0 + this.field_445] - this.field_378);
				this.field_353 = (byte) (this.field_410[101 + this.field_445] - this.field_380);
			}
			this.field_482 = true;
			this.field_276 = 0;
		}
		this.method_325();
		// A move is made only when no scroll step is pending in field_451 or field_452, so each
		// scroll waits until both are zero again.
		if (this.field_451 == 0 && this.field_452 == 0 && !this.field_450) {
			this.method_282();
		}
	}

	private void method_274() {
		// Both static requests are cleared before they are acted on, so each one runs only once.
		if (field_311) {
			field_311 = false;
			if (this.field_349 != 3) {
				this.method_349(true, false, false, false, true, false, false, false, false);
				this.field_349 = 2;
				this.method_283();
			}
		} else if (field_312) {
			field_312 = false;
			if (this.field_349 != 3) {
				if (this.field_349 != 1 && this.field_367 == -1) {
					this.field_344 = 0;
					this.field_435 = (byte) (this.field_339 < 7 ? (this.field_342 > -1 ? 10 : 11)
							: (this.field_575 ? 10 : 11));
					this.field_436 = 28;
					this.field_438 = 0;
					this.field_514 = true;
					this.field_576 = false;
					// Cursor and scroll offsets are saved into the 352/354/379/381 fields so that
					// they can be put back later.
					this.field_352 = this.field_351;
					this.field_354 = this.field_353;
					this.field_379 = this.field_378;
					this.field_381 = this.field_380;
					return;
				}
				this.field_309 = true;
				return;
			}
			this.field_325 = 0;
			this.method_294(-1);
		}
		if (this.field_310 == 1) {
			this.field_310 = -1;
			if (this.field_567 == 1) {
				this.field_567 = 0;
				this.field_351 = this.field_355;
				// The scroll offset is chosen so that the absolute column equals field_565[0][0]
				// while the cursor sits at field_355.
				this.field_378 = (byte) (this.field_565[0][0] - this.field_351);
				this.field_353 = this.field_356;
				this.field_380 = (byte) (this.field_565[1][0] - this.field_353);
				this.method_324();
				this.field_448 = true;
			}
		} else if (this.field_310 == 3) {
			this.field_310 = -1;
			if (this.field_339 == 3) {
				this.method_271((byte) 20, (byte) 1, (byte) 0);
			} else {
				this.field_344 = 0;
				this.field_435 = 19;
				this.field_514 = true;
				this.field_329 = -1;
				this.field_541 = true;
				this.field_540 = true;
				this.field_283 = true;
				this.field_352 = this.field_351;
				this.field_354 = this.field_353;
				this.field_379 = this.field_378;
				this.field_381 = this.field_380;
				this.method_250();
				this.method_205();
			}
		}
	}

	private void method_275() {
		if (this.field_328) {
			if (this.field_325 == 100) {
				if (this.field_536) {
					this.field_535 = this.field_536;
					this.field_534 = false;
					this.field_533 = false;
					this.field_271.method_47();
				} else if (this.field_534) {
					this.field_533 = this.field_534;
					this.field_271.method_47();
				}
				this.field_538[0] = (byte) (this.field_378 + this.field_351);
				this.field_538[1] = (byte) (this.field_380 + this.field_353);
				this.method_294(-1);
				return;
			}
			if (this.field_325 < 0) {
				this.field_410[3131 + this.field_324] = this.field_410[8383 + this.field_323];
				this.field_410[3232 + this.field_324] = this.field_410[8444 + this.field_323];
				// A negative field_325 is stored as 44 plus its magnitude minus 1; for example, -1
				// gives 44 and -3 gives 46.
				this.field_410[2828 + this.field_324] = (byte) (44 + -this.field_325 - 1);
				this.field_410[6161 + this.field_324] = 3;
				return;
			}
			if (this.field_325 <= 3) {
				this.field_335 = 0;
				// Finds the first free slot, where the id is 0. If none of the first 29 is free,
				// slot 29 is used, so each row needs at least 30 entries.
				while (this.field_335 < 29 && this.field_421[0][0][this.field_335] != 0) {
					this.field_335++;
				}
				this.field_421[0][1][this.field_335] = (byte) this.field_325;
				if (this.field_421[0][1][this.field_335] == 3) {
					this.field_421[0][0][this.field_335] = (byte) this.field_323;
					this.field_421[0][2][this.field_335] = (byte) (this.field_378 + this.field_351);
					this.field_421[0][3][this.field_335] = (byte) (this.field_380 + this.field_353);
					this.method_294(-1);
					return;
				}
				if (method_326(this.field_324) == 0) {
					this.field_421[0][0][this.field_335] = (byte) this.field_323;
					this.field_421[0][2][this.field_335] = (byte) this.field_324;
					return;
				}
			} else if (this.method_345(this.field_378 + this.field_326, this.field_380 + this.field_327)
					&& this.method_335((byte) 0, this.field_325, this.field_378 + this.field_326,
							this.field_380 + this.field_327, 1, false, -1) > 0) {
				this.method_294(-1);
				this.field_349 = 2;
			}
		}
	}

	private void method_276(byte selected) {
		if (this.field_314 > 1) {
			this.field_314 = 0;
			this.field_357 = this.field_378 - 1;
			this.field_358 = this.field_380 - 1;
			this.field_359 = this.field_403;
			this.field_360 = this.field_404;
			this.field_362 = true;
			this.field_361 = true;
			this.method_318();
			this.method_348(true, true, false, false);
			this.field_321 = 0;
			this.field_320 = 0;
		} else if (this.field_410[1919 + selected] > 0) {
			this.method_348(false, true, false, true);
			this.field_349 = 1;
			this.field_321 = selected;
			this.field_320 = selected;
			this.field_367 = -1;
		}
	}

	private void method_277(byte cell) {
		// A group is a row of 50 entries in field_369. Entries of 0 or less are skipped, not
		// treated as the end.
		if (this.field_367 != -1) {
			for (int i = 0; i < 50; ++i) {
				if (this.field_369[this.field_367][i] > 0) {
					this.method_278(this.field_369[this.field_367][i], cell);
				}
			}
		} else {
			this.method_278(this.field_320, cell);
		}
		this.field_314 = 0;
	}

	private void method_278(byte targetId, byte cell) {
		if (this.field_410[505 + targetId] < 10 && !this.field_535
				&& (!this.field_533 || (this.field_410[7979 + targetId] & 64) == 0)) {
			this.field_271.method_196((byte) 12, targetId, 0);
		} else if (method_334(cell) == 0 && this.field_410[8749 + -cell] == 6) {
			this.method_348(true, false, true, false);
			this.field_323 = -cell;
			this.field_349 = 2;
			this.method_283();
		} else {
			if (this.field_314 <= 1
					&& (this.field_410[3131 + targetId] != this.field_351 + this.field_378
							|| this.field_410[3232 + targetId] != this.field_353 + this.field_380)) {
				if (this.field_410[7777 + targetId] > 0) {
					// Keeps the high nibble of the 1111 entry and adds a table value picked by the
					// low bit of the 606 entry and by the 1010 entry minus 5.
					this.field_410[1111 + targetId] = (byte) ((this.field_410[1111 + targetId] & 240)
							+ this.field_292[this.field_293[133 + (this.field_410[606 + targetId] & 1) * 2]
									+ this.field_292[this.field_293[133 + (this.field_410[606 + targetId] & 1) * 2 + 1]
											+ this.field_410[1010 + targetId] - 5] + (this.field_410[1111 + targetId] & 15)]);
					this.field_410[7777 + targetId] = 0;
				}
			} else {
				this.field_322 = true;
				// 7777 is set to 3 before method_118, which may change it. The nibble update is
				// applied only if the value is still positive afterwards.
				if (this.field_410[7777 + targetId] == 0) {
					this.field_410[7777 + targetId] = 3;
					this.field_271.method_118(targetId);
					if (this.field_410[7777 + targetId] > 0) {
						this.field_410[1111 + targetId] = (byte) ((this.field_410[1111 + targetId] & 240)
								+ this.field_292[this.field_293[129 + (this.field_410[606 + targetId] & 1) * 2]
										+ this.field_292[this.field_293[129 + (this.field_410[606 + targetId] & 1) * 2 + 1]
												+ this.field_410[1010 + targetId] - 5]
										+ (this.field_410[1111 + targetId] & 15)]);
					}
				}
			}
			this.field_410[3131 + targetId] = (byte) (this.field_351 + this.field_378);
			this.field_410[3232 + targetId] = (byte) (this.field_353 + this.field_380);
			// Masking with 223 clears only bit 5 (value 32) and keeps the other bits.
			this.field_410[7979 + targetId] = (byte) (this.field_410[7979 + targetId] & 223);
			this.field_410[6161 + targetId] = 2;
			this.field_410[4747 + targetId] = cell;
			this.field_479 = (byte) (this.field_351 + this.field_378);
			this.field_480 = (byte) (this.field_353 + this.field_380);
			// field_478 is 1 or 2. It is 2 only when the cell passes one of the three tests and
			// method_346 returns 0 for the square.
			this.field_478 = (byte) (method_326(cell) != 1 && method_334(cell) != 1
					&& !method_341(cell)
					|| this.method_346(this.field_351 + this.field_378, this.field_353 + this.field_380) != 0 ? 1 : 2);
		}
	}

	final void method_279(int unitId) {
		// Owner slots come in blocks of 30 per 50 ids. For example, unitId 57 gives (56 / 50) * 30
		// + 1 = 31, so owners 31 to 60 are searched.
		for (int owner = (unitId - 1) / 50 * 30 + 1; owner <= (unitId - 1) / 50 * 30 + 30; ++owner) {
			// Stops at the first owner holding this id. Later owners are not checked for the 9237
			// reference.
			if (this.field_410[8810 + owner] == unitId
					&& (this.field_410[8749 + owner] != 2 || this.field_410[8627 + owner] != 0)) {
				this.method_280(owner, false);
				this.field_410[8810 + owner] = 0;
				this.field_410[9298 + owner] = 0;
				return;
			}
			if ((this.field_410[8627 + owner] == 2 || this.field_410[8627 + owner] == 1)
					&& this.field_410[9237 + owner] == unitId) {
				this.field_410[9237 + owner] = 0;
			}
		}
	}

	final void method_280(int owner, boolean all) {
		// Walks a linked list: the head is at 8993+owner, the next link at 4545+link, and the list
		// ends at 0 or a negative value.
		for (byte linked = this.field_410[8993 + owner]; linked > 0; linked = this.field_410[4545 + linked]) {
			if ((this.field_410[4646 + linked] != 0 || all) && (this.field_410[8749 + owner] != 11 || this.field_410[8627 + owner] != 0
					|| this.field_292[this.field_293[18] + this.field_410[6565 + linked]] == 0) && this.field_410[2929 + linked] != -108
					&& this.field_410[2929 + linked] != this.field_292[this.field_293[173]
							+ this.field_292[this.field_293[174] + this.field_410[8749 + owner]] + this.field_410[4646 + linked]]
					&& this.field_410[2929 + linked] != this.field_292[this.field_293[176]
							+ this.field_292[this.field_293[177] + this.field_410[8749 + owner]] + this.field_410[4646 + linked]]) {
				this.method_338(linked, owner, false, false);
			}
		}
	}

	private void method_281(byte pieceIdx) {
		if (this.field_410[8749 + pieceIdx] == 3 && this.field_410[8932 + pieceIdx] == 0) {
			this.field_543 = 0;
			this.field_554[0] = 0;
			this.method_294(4);
		} else {
			this.method_348(true, false, true, false);
			this.field_323 = pieceIdx;
			this.field_349 = 2;
			this.field_320 = 0;
			this.method_283();
		}
	}

	private void method_282() {
		if (!this.field_449) {
			if (this.field_305) {
				if (this.field_351 > this.field_355) {
					--this.field_351;
				} else if (this.field_378 > 0) {
					--this.field_378;
					this.field_451 = -1;
				} else if (this.field_351 > 0) {
					--this.field_351;
				}
			} else if (this.field_306) {
				if (this.field_351 < this.field_355) {
					++this.field_351;
				} else if (this.field_378 < this.field_399 - this.field_403) {
					++this.field_378;
					this.field_451 = 1;
				} else if (this.field_378 + this.field_351 < this.field_399 - 1 - 0) {
					++this.field_351;
				}
			} else if (this.field_303) {
				if (this.field_353 > this.field_356) {
					--this.field_353;
				} else if (this.field_380 > 0 && !this.field_484[4] || this.field_380 > 1 && this.field_484[4]) {
					--this.field_380;
					this.field_452 = -1;
				} else if (this.field_353 > 0) {
					--this.field_353;
				}
			} else if (this.field_304) {
				if (this.field_353 < this.field_356) {
					++this.field_353;
				} else if (this.field_380 < this.field_400 - this.field_404 - 1 - (this.field_561 >> 5)) {
					++this.field_380;
					this.field_452 = 1;
				} else if (this.field_380 + this.field_353 < this.field_400 - 2 - 0 - (this.field_561 >> 5)) {
					++this.field_353;
				}
			}
		}
	}

	/**
	 * Builds the menu in field_554, with field_542 as its count. Any exception ends the build
	 * quietly, leaving whatever was filled.
	 */
	private void method_283() {
		try {
			// Nothing is built unless one of the mode flags 2, 5 or 6 is set.
			if (!this.field_484[2] && !this.field_484[5] && !this.field_484[6]) {
				return;
			}
			this.field_542 = 0;
			for (byte k = 0; k < this.field_554.length; ++k) {
				this.field_554[k] = 0;
			}

			// Default cap of 99 for method_284; only the type 0 branch there lowers it to 9.
			this.field_550 = 99;
			if (this.field_484[2]) {
				this.method_284();
				this.method_285();
				this.method_286();
			} else if (!this.field_484[5]) {
				if (!this.field_484[6]) {
					this.method_291();
					return;
				}
				// Fixed menus take their entries from the table at 137: 11 entries when field_339
				// > 1, otherwise 3 or 6 depending on field_519.
				int entryCount = this.field_339 > 1 ? 11 : (this.field_519 < 18 ? 3 : 6);
				for (byte k = 0; k < entryCount; ++k) {
					this.field_554[k] = this.field_292[this.field_293[137] + k];
					++this.field_542;
				}
			} else {
				this.method_287();
			}
			if (this.field_539) {
				// When the previous position is kept, field_543 and field_547 are stepped back
				// until the visible window fits the new entry count.
				while (this.field_547 + this.field_546 > this.field_542 && this.field_543 != 0) {
					if (this.field_547 > 0) {
						--this.field_547;
					}
					--this.field_543;
				}
			} else {
				this.field_543 = 0;
				this.field_547 = 0;
				this.field_321 = 0;
			}
			this.field_485[this.field_483] = true;
			// Visible rows are min(field_544, entry count). For example, with 5 rows of height 20
			// on a 320 pixel screen, the top is (320 - 100 + 9) / 2 = 114.
			this.field_546 = field_544;
			if (this.field_542 < this.field_546) {
				this.field_546 = this.field_542;
			}
			this.field_549 = field_545 * this.field_546;
			this.field_548 = (V4Screen.pick(320, 240) - this.field_549 + 9) / 2;
			this.method_292();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void method_284() {
		if (this.field_410[8749 + this.field_323] == 0) {
			this.field_551 = 0;
			// A row whose column 11 equals field_323 must exist in field_419[0]; the search has no
			// bound.
			while (this.field_419[0][this.field_551][11] != this.field_323) {
				++this.field_551;
			}

			this.field_552 = -1;
			int i = this.field_410[9115 + this.field_323] - 1;
			// Two consecutive entries of the table at 144 give the start and end (exclusive) of
			// this id's range in the table at 143.
			for (byte val = this.field_292[this.field_293[144] + i]; val < this.field_292[this.field_293[144] + i
					+ 1]; ++val) {
				// field_552 records the position, counted from the range start, of the first entry
				// whose value is 6 or more.
				if (0 + this.field_292[this.field_293[143] + val] >= 6 && this.field_552 == -1) {
					this.field_552 = (byte) (val - this.field_292[this.field_293[144] + i]);
				}
				this.field_554[this.field_542] = this.field_292[this.field_293[143] + val];
				this.field_555[val - this.field_292[this.field_293[144] + i]] = this.field_419[0][this.field_551][this.field_292[this.field_293[143]
						+ val]];
				++this.field_542;
			}
			this.field_550 = 9;
			return;
		}
		if (this.field_410[8749 + this.field_323] == 6) {
			if (this.field_320 > 0) {
				if (this.field_410[3636 + this.field_320] > 0) {
					this.field_554[this.field_542] = 29;
					++this.field_542;
				}
			} else if (this.field_367 != -1) {
				for (byte i = 0; this.field_369[this.field_367][i] != 0; ++i) {
					if (this.field_410[3636 + this.field_369[this.field_367][i]] > 0) {
						this.field_554[this.field_542] = 29;
						++this.field_542;
						break;
					}
				}
			}
			// The value is a fifth of field_409[0][3], capped by field_550. For example, 47 gives
			// 9.
			this.field_409[0][6] = (short) (this.field_409[0][3] / 5);
			if (this.field_409[0][6] > this.field_550) {
				this.field_409[0][6] = (short) this.field_550;
			}
			for (byte k = 0; k < 6; ++k) {
				if (this.field_409[0][5 + k] > 0) {
					this.field_554[this.field_542] = k;
					this.field_555[this.field_542] = (byte) this.field_409[0][5 + k];
					++this.field_542;
				}
			}
			return;
		}
		if (this.field_410[8749 + this.field_323] == 8) {
			// Two entries are added per level, starting at code 19; level 2 gives 19, 20, 21 and
			// 22.
			for (byte k = 0; k < this.field_410[9115 + this.field_323] * 2; ++k) {
				this.field_554[this.field_542] = (byte) (19 + k);
				++this.field_542;
			}
			return;
		}
	}

	private void method_285() {
		for (byte k = 0; k < 8; ++k) {
			this.field_489[k] = 0;
		}
		int i = 0;
		int i1 = 0;
		if (this.field_410[8810 + this.field_323] > 0 && (this.field_410[8749 + this.field_323] != 2 || this.field_410[8627
				+ this.field_323] != 0)) {
			// Slot 0 is reserved for the id at 8810+owner. The other ids are placed by their 4646
			// value, shifted by one when slot 0 is taken.
			this.field_489[0] = this.field_410[8810 + this.field_323];
			i = 1;
			++i1;
		}
		for (byte b = this.field_410[8993 + this.field_323]; b > 0; b = this.field_410[4545 + b]) {
			if (this.field_410[1313 + b] <= 0
					|| this.field_410[8810 + this.field_323] == b
					&& (this.field_410[8749 + this.field_323] != 2 || this.field_410[8627 + this.field_323] != 0)) {
				continue;
			}
			this.field_489[i + this.field_410[4646 + b]] = b;
			++i1;
		}
		byte val = 0;
		// Compacts the eight slots in order, skipping empty ones. Ids are stored negated, while
		// the command codes added to field_554 are zero or positive.
		for (byte b1 = 0; b1 < i1; ++b1) {
			while (this.field_489[val] == 0) {
				++val;
			}
			this.field_554[this.field_542] = (byte) (-this.field_489[val]);
			++this.field_542;
			++val;
		}
	}

	private void method_286() {
		if (this.field_410[8627 + this.field_323] == 2) {
			this.field_554[this.field_542] = 28;
			++this.field_542;
		} else if (this.field_410[8627 + this.field_323] != 1
				&& this.field_410[8749 + this.field_323] < 12
				&& this.field_410[9115 + this.field_323] < this.field_414[this.field_410[8749 + this.field_323]]) {
			this.field_554[this.field_542] = 16;
			++this.field_542;
		}
		if (this.field_410[8627 + this.field_323] == 1) {
			this.field_554[this.field_542] = 27;
			++this.field_542;
		} else if (this.field_410[8505 + this.field_323] < this.field_410[8566 + this.field_323]
				&& this.field_410[8749 + this.field_323] < 12) {
			this.field_554[this.field_542] = 26;
			++this.field_542;
		}
		this.field_554[this.field_542] = 17;
		++this.field_542;
	}

	private void method_287() {
		if (this.field_488) {
			// Ids with a 1414 value of 12 or more are listed first; the rest follow only when
			// field_531 is false.
			for (this.field_464 = 1; this.field_464 <= 50; ++this.field_464) {
				if (this.field_410[1919 + this.field_464] > 0 && this.field_410[1414 + this.field_464] >= 12) {
					this.field_554[this.field_542] = (byte) (-this.field_464);
					++this.field_542;
				}
			}
			if (!this.field_531) {
				for (this.field_464 = 1; this.field_464 <= 50; ++this.field_464) {
					if (this.field_410[1919 + this.field_464] > 0 && this.field_410[1414 + this.field_464] < 12) {
						this.field_554[this.field_542] = (byte) (-this.field_464);
						++this.field_542;
					}
				}
			}
			this.method_349(false, false, false, true, true, false, false, false, false);
		} else {
			if (this.field_339 != 3) {
				this.field_554[this.field_542] = 10;
				++this.field_542;
			}
			this.field_554[this.field_542] = (byte) (this.field_535 ? 15 : 12);
			++this.field_542;
			if (!this.field_535) {
				this.field_554[this.field_542] = (byte) (this.field_533 ? 14 : 11);
				++this.field_542;
			}
			this.field_554[this.field_542] = 13;
			++this.field_542;
			this.field_554[this.field_542] = (byte) (this.field_537 + 23);
			++this.field_542;
		}
	}

}
