/*
 * Draws and runs a Chinese chess board as an Android View. It lays out a grid and a row of six
 * icons from the measured size, loads bitmaps and sounds on a background thread, and paints pieces
 * from the shared Position into an off-screen bitmap that onDraw copies. Touches select pieces and
 * make moves through clickSquare and addMove. A worker thread then asks a native engine for a
 * reply: it sends text commands through robotSendCmd and polls fields that onConsoleWrite sets.
 * Game state lives in pos and in the shared byte array global_2.rsData, which saveState and
 * readState copy to and from SharedPreferences, while the volatile phase field tells the touch
 * handler and the painter whether the engine is thinking.
 */
package Views;

import Dialogs.NoticeDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import global.global_2;

import bradeRio.GamePlay;

import vn.ixrovan.android.game.VHChineseChess.R;

import pririlin.Position;
import pririlin.Util;

public class ChessBoard extends View {
	/**
	 * Piece bitmap names, indexed by the piece code stored in pos.squares. The static block at the
	 * end fills codes 8 to 14 and 16 to 22; every other slot stays null, so drawSquare skips it.
	 */
	private static final String[] IMAGE_NAME = new String[24];

	static final String postion_str = "position fen ";

	/**
	 * The order sets each icon's column in the bottom row and matches the icon index constants
	 * below. loadResource builds drawable names from these as icon + name + suffix, for example
	 * iconundodisabled.
	 */
	private static final String[] ICON_NAME = new String[] { "newgame", "undo", "redo",
			"hint", "sound", "posture" };
	private final int iconNewGame = 0;
	private final int iconUndo = 1;
	private final int iconRedo = 2;
	private final int iconHint = 3;
	private final int iconSound = 4;
	private final int iconPosture = 5;
	/**
	 * A 1 marks a toggle icon. The sound icon is the only one that still reacts to touches while
	 * its state is disabled, because for it disabled just means sound off.
	 */
	private final int iconSwitch[] = new int[] { 0, 0, 0, 0, 1, 0 };
	/**
	 * The bitmap for icon i in state j sits at iconBmp[3 * i + j], so the undo icon in the
	 * disabled state is entry 5.
	 */
	private final String iconSuffix[] = new String[] { "normal", "down",
			"disabled" };
	private final int iconNormal = 0;
	private final int iconDown = 1;
	private final int iconDisabled = 2;

	/**
	 * Values of global_2.moveMode. With COMPUTER_RED every square is flipped for drawing and for
	 * touch input.
	 */
	private final static int COMPUTER_BLACK = 0; // 电脑执黑
	private final static int COMPUTER_RED = 1; // 电脑执红
	private final static int COMPUTER_NONE = 2; // 双人对战

	/**
	 * Values of the volatile phase field. PHASE_THINKING blocks board touches and icon actions and
	 * makes onDraw animate the spinner.
	 */
	private final static int PHASE_LOADING = 0;
	private final static int PHASE_WAITING = 1;
	private final static int PHASE_THINKING = 2;
	private final static int PHASE_EXITTING = 3;

	/**
	 * Response codes passed to getResult. The non-negative ones follow an engine move; the two
	 * negative ones mark a check made for the human side, which swaps the win and loss messages.
	 */
	private final static int RESP_CLICK = 0;
	private final static int RESP_ILLEGAL = 1;
	private final static int RESP_MOVE = 2;
	private final static int RESP_MOVE2 = 3;
	private final static int RESP_CAPTURE = 4;
	private final static int RESP_CAPTURE2 = 5;
	private final static int RESP_CHECK = 6;
	private final static int RESP_CHECK2 = 7;
	private final static int RESP_WIN = 8;
	private final static int RESP_DRAW = 9;
	private final static int RESP_LOSS = 10;
	private final static int RESP_HUMAN_BOTH = -1;
	private final static int RESP_HUMAN_SINGLE = -2;

	/**
	 * readState sets this to global_2.pos, so both references point at the same board.
	 */
	Position pos;

	/**
	 * Layout in pixels, recomputed in every onMeasure. Board grid point (c, r) is drawn at
	 * cellX(c), cellY(r).
	 */
	int cellSize;
	int boardLeft;
	int boardTop;
	int iconSize;
	int iconLeft;
	int iconTop;

	boolean isSoundEnabled;

	/**
	 * mvLast and mvHint are move codes, drawn as a red and a blue line when positive. sqSelected
	 * is the selected square in the engine's 256-square layout, with 0 meaning none.
	 */
	private int mvLast;
	private int sqSelected;
	private int mvHint;
	/**
	 * Current icon states, plus the states saved while a finger presses an icon so they can be
	 * restored on release.
	 */
	int iconState[];
	int iconStateSave[];

	/**
	 * The engine position command for the current game: a position line starting with the FEN of
	 * the last capture or new game, followed by the moves made since then. It is sent before each
	 * search.
	 */
	String moveLine = "";

	/**
	 * Written by both the UI thread and the search threads, hence volatile.
	 */
	volatile int phase;

	Bitmap tileBackgroundBmp;
	Bitmap tileControlBGBMP;
	Bitmap paperBMP;
	Bitmap bgquanvu;
	Bitmap bglubu;
	Bitmap bgtrongdong;

	Bitmap pieceBGBMP;
	Bitmap[] pieceBmp;
	Bitmap[] iconBmp;

	/**
	 * boardBmp holds the static board that drawBoard paints once. offscrBmp holds board, pieces
	 * and title, is rebuilt by updateGraphic and is copied to the screen in onDraw.
	 */
	Canvas boardCanvas;
	Bitmap boardBmp;

	Canvas offscrCanvas;
	Bitmap offscrBmp;

	Paint generalPainter;
	Paint cursorPainter;
	Paint selectPainter;
	Paint movePainter;
	Paint textPainter;
	Paint titleTextPainter;
	Paint loadingPainter;

	/**
	 * Sound players created once in loadResource. A move puts one of them into qPlayer, and onDraw
	 * plays it.
	 */
	MediaPlayer diPlayer;
	MediaPlayer anPlayer;
	MediaPlayer chonPlayer;
	MediaPlayer loiPlayer;

	String message;

	/**
	 * Set only after loadResource finishes. onMeasure clears it while the bitmaps are rebuilt.
	 */
	boolean resourceLoaded = false;

	final int padding = 3;

	/**
	 * Squares highlighted for the current selection, filled by resetLegalMoves. 256 entries cover
	 * the engine's whole square range.
	 */
	int[] legalMoves = new int[256];
	int legalMovesNo = 0;
	/**
	 * Opponent names from the vswho string split at |, indexed by global_2.level.
	 */
	String[] opplist = null;
	String matchName = "";

	ProgressDialog pd;
	private int cursorX = -1;
	private int cursorY = -1;

	/**
	 * Nesting count for setLoading and setLoadingfinished, so the progress dialog stays up until
	 * every caller has finished.
	 */
	int pd_calling = 0;

	public boolean isReady() {
		return resourceLoaded;
	}

	/**
	 * Shows the dialog only when pd_calling goes from 0 to 1; later calls just count. The dialog
	 * is created on first use and reused after that.
	 */
	synchronized void setLoading() {
		if (pd_calling++ == 0) {
			if (pd == null) {
				pd = ProgressDialog.show(getContext(), "Please wait...",
						"Initializing...", true, false);
			} else {
				pd.show();
			}
		}
	}

	/**
	 * Runs its body only when the count drops back to 0, and then only if resources are loaded, so
	 * readState and loadResource can finish in either order. Example: readState raises the count
	 * to 1 and loadResource to 2. The first one to finish drops it to 1 and does nothing; the last
	 * one sets the sound icon and the title and dismisses the dialog.
	 */
	synchronized void setLoadingfinished() {
		if (--pd_calling == 0) {
			if (resourceLoaded) {
				iconState[iconSound] = isSoundEnabled ? iconNormal : iconDisabled;
				youvs = getStatus(R.string.youvs);
				opplist = getStatus(R.string.vswho).split("\\|");
				// The title is built from the level only in normal play or when no position is
				// saved. In position mode readState has already taken it from the file name.
				if (global_2.posmode == 0 || global_2.rsData[0] == 0)
					matchName = String.format(youvs,
							opplist[global_2.level]);
				pd.dismiss();
				updateGraphic();
			}
		}
	}

	/**
	 * Stores each element under its own key name[i], such as pos.mvList[0] and pos.mvList[1]. The
	 * readArray overloads read them back under the same names.
	 */
	private void saveArray(SharedPreferences.Editor saver, String name,
			int[] a) {
		for (int i = 0; i < a.length; i++)
			saver.putInt(name + "[" + i + "]", a[i]);
	}

	/**
	 * Bytes are stored as ints and cast back on reading, which keeps their sign.
	 */
	private void saveArray(SharedPreferences.Editor saver, String name,
			byte[] a) {
		for (int i = 0; i < a.length; i++)
			saver.putInt(name + "[" + i + "]", a[i]);
	}

	private void saveArray(SharedPreferences.Editor saver, String name,
			boolean[] a) {
		for (int i = 0; i < a.length; i++)
			saver.putBoolean(name + "[" + i + "]", a[i]);
	}

	private void saveArray(SharedPreferences.Editor saver, String name,
			String[] a) {
		for (int i = 0; i < a.length; i++)
			saver.putString(name + "[" + i + "]", a[i]);
	}

	/**
	 * Fills a in place, so the array's current length decides how many keys are read. A missing
	 * key gives 0, false or an empty string.
	 */
	private void readArray(SharedPreferences saved, String name, int[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = saved.getInt(name + "[" + i + "]", 0);
	}

	private void readArray(SharedPreferences saved, String name, byte[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) saved.getInt(name + "[" + i + "]", 0);
	}

	private void readArray(SharedPreferences saved, String name,
			boolean[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = saved.getBoolean(name + "[" + i + "]", false);
	}

	private void readArray(SharedPreferences saved, String name,
			String[] a) {
		for (int i = 0; i < a.length; i++)
			a[i] = saved.getString(name + "[" + i + "]", "");
	}

	/**
	 * Restores a game from preferences, or uses default settings when the marker datasaved is not
	 * 9, the value saveState writes. setLoading comes first so the progress dialog covers the
	 * restore, and load() then rebuilds the board from rsData.
	 */
	public void readState(SharedPreferences saved) {
		setLoading();
		if (global_2.pos == null)
			global_2.pos = new Position();
		if (pos == null)
			pos = global_2.pos;
		// Without saved data, rsData is all zero except the level byte 6. So rsData[0] is 0, and
		// load() starts a new game from the startup FEN.
		if (saved.getInt("datasaved", 0) != 9) {
			global_2.rsData = new byte[512];
			for (int i = 0; i < 512; i++)
				global_2.rsData[i] = 0;
			global_2.rsData[18] = 6;
			global_2.level = Util.MIN_MAX(0, global_2.rsData[18], 9);
			global_2.robotMaxMoveTime = 6000;
			isSoundEnabled = false;
		} else {
			global_2.rsData = new byte[512];
			readArray(saved, "global.rsData", global_2.rsData);
			// rsData bytes 16 to 19 hold move mode, handicap, level and position mode. Each is
			// passed through Util.MIN_MAX with the bounds shown before use.
			global_2.moveMode = Util.MIN_MAX(0,
					global_2.rsData[16], 2);
			global_2.handicap = Util.MIN_MAX(0,
					global_2.rsData[17], 3);
			global_2.level = Util.MIN_MAX(0,
					global_2.rsData[18], 9);
			global_2.posFile = saved.getString("global.posFile", "");
			// Position mode is restored only if it was on, a position was saved (rsData[0] not 0)
			// and the file name is not empty.
			global_2.posmode = (global_2.rsData[19] == 1
					&& global_2.rsData[0] != 0 && !"".equals(global_2.posFile)) ? 1
					: 0;
			if (global_2.posmode == 1)
				setMatchNameFromPos();
			// Position fields are written directly. load() later clears the board and re-adds
			// pieces from rsData, keeping rmoveNum.
			pos.sdPlayer = saved.getInt("pos.sdPlayer", 0);
			pos.zobristKey = saved.getInt("pos.zobristKey", 0);
			pos.zobristLock = saved.getInt("pos.zobristLock", 0);
			pos.vlWhite = saved.getInt("pos.vlWhite", 0);
			pos.vlBlack = saved.getInt("pos.vlBlack", 0);
			pos.moveNum = saved.getInt("pos.moveNum", 0);
			pos.rmoveNum = saved.getInt("pos.rmoveNum", 0);
			pos.distance = saved.getInt("pos.distance", 0);
			mvLast = saved.getInt("ChessBoard.mvLast", 0);
			isSoundEnabled = saved
					.getBoolean("ChessBoard.isSoundEnabled", false);
			global_2.robotMaxMoveTime = saved.getInt(
					"global.robotMaxMoveTime", 6000);
			readArray(saved, "pos.keyList", pos.keyList);
			readArray(saved, "pos.rmvList", pos.rmvList);
			readArray(saved, "pos.pcList", pos.pcList);
			readArray(saved, "pos.mvList", pos.mvList);
			readArray(saved, "pos.chkList", pos.chkList);
			readArray(saved, "pos.moveLine", pos.moveLine);
			readArray(saved, "pos.rmoveLine", pos.rmoveLine);
			moveLine = saved.getString("ChessBoard.moveLine", "");
		}
		load();
		// Graphics can be refreshed only after loadResource has built the icon states and bitmaps;
		// otherwise loadResource refreshes them when it ends.
		if (resourceLoaded) {
			updateUndoRedo(false);
			updateGraphic();
		}
		setLoadingfinished();
	}

	/**
	 * When the engine does not report itself running, runs the native engine loop on a separate
	 * thread and then sends it the ucci command.
	 */
	public void onLoading() {
		if (eleeye_isRunning() == false) {
			System.out.println("eleeye is not running");
			new Thread() {
				public void run() {
					robotMain();
				}
			}.start();
			robotSendCmd("ucci");
		}
	}

	/**
	 * Interrupts every live search thread and tells the engine to quit. The thread in load's
	 * waiting loop returns on interrupt; the ones in roboGetMove and roboGetHint leave their wait
	 * through the catch.
	 */
	public void onUnloading() {
		if (this.searchThread != null && this.searchThread.isAlive()) {
			this.searchThread.interrupt();
		}
		if (this.searchThread2 != null && this.searchThread2.isAlive()) {
			this.searchThread2.interrupt();
		}
		if (this.searchThread3 != null && this.searchThread3.isAlive()) {
			this.searchThread3.interrupt();
		}
		if (eleeye_isRunning()) {
			robotSendCmd("quit");
		}
	}

	/**
	 * Writes everything readState reads, after clearing old keys, and commits synchronously. The
	 * settings are copied into rsData bytes 16 to 20 first so they are saved with the array, and
	 * datasaved = 9 is the marker readState checks.
	 */
	public void saveState(SharedPreferences saving) {
		SharedPreferences.Editor saver = saving.edit();
		saver.clear();
		saver.putInt("datasaved", 9);
		global_2.rsData[16] = (byte) global_2.moveMode;
		global_2.rsData[17] = (byte) global_2.handicap;
		global_2.rsData[18] = (byte) global_2.level;
		global_2.rsData[19] = (byte) global_2.posmode;
		global_2.rsData[20] = (byte) global_2.robotMaxMoveTime;
		saveArray(saver, "global.rsData", global_2.rsData);
		saveArray(saver, "pos.keyList", pos.keyList);
		saveArray(saver, "pos.rmvList", pos.rmvList);
		saveArray(saver, "pos.pcList", pos.pcList);
		saveArray(saver, "pos.mvList", pos.mvList);
		saveArray(saver, "pos.chkList", pos.chkList);
		saveArray(saver, "pos.moveLine", pos.moveLine);
		saveArray(saver, "pos.rmoveLine", pos.rmoveLine);
		saver.putString("ChessBoard.moveLine", moveLine);
		saver.putBoolean("ChessBoard.isSoundEnabled", isSoundEnabled);
		saver.putInt("global.robotMaxMoveTime",
				global_2.robotMaxMoveTime);
		saver.putInt("ChessBoard.mvLast", mvLast);
		saver.putInt("pos.sdPlayer", pos.sdPlayer);
		saver.putInt("pos.zobristKey", pos.zobristKey);
		saver.putInt("pos.zobristLock", pos.zobristLock);
		saver.putInt("pos.vlWhite", pos.vlWhite);
		saver.putInt("pos.vlBlack", pos.vlBlack);
		saver.putInt("pos.moveNum", pos.moveNum);
		saver.putInt("pos.rmoveNum", pos.rmoveNum);
		saver.putInt("pos.distance", pos.distance);
		saver.putString("global.posFile", global_2.posFile);
		saver.commit();
	}

	/**
	 * Each constructor keeps the screen on while the board is shown. The field initializers,
	 * including the two toasts, run right after the super call.
	 */
	public ChessBoard(Context context) {
		super(context);
		setKeepScreenOn(true);
	}

	public ChessBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKeepScreenOn(true);
	}

	public ChessBoard(Context context, AttributeSet attrs, int params) {
		super(context, attrs, params);
		setKeepScreenOn(true);
	}

	/**
	 * Builds paints, bitmaps and sounds on a background thread, sized from cellSize, so onMeasure
	 * must have set it first. The loading flag stops a second load while one is running.
	 * Decorative bitmaps are only scaled here; drawBoard recycles them after one use.
	 */
	void loadResource(int w, int h) {
		if (loading == false) {
			loading = true;
			setLoading();
			new Thread() {
				@Override
				public void run() {
					cursorPainter = new Paint();
					cursorPainter.setARGB(120, 0, 0, 0);
					cursorPainter.setStrokeWidth(cellSize / 9f);
					cursorPainter.setStyle(Style.STROKE);
					selectPainter = new Paint();
					selectPainter.setARGB(140, 81, 240, 165);
					selectPainter.setStrokeWidth(cellSize / 9f);
					selectPainter.setStyle(Style.FILL_AND_STROKE);
					textPainter = new Paint();
					textPainter.setColor(Color.WHITE);
					textPainter.setTextAlign(Align.CENTER);
					textPainter.setStrokeWidth(cellSize / 8f);
					textPainter.setTextSize(cellSize * 0.6f);
					movePainter = new Paint();
					movePainter.setColor(Color.RED);
					movePainter.setAlpha(128);
					movePainter.setStrokeWidth(cellSize / 6f);
					movePainter.setStyle(Style.STROKE);
					titleTextPainter = new Paint();
					titleTextPainter.setColor(Color.WHITE);
					titleTextPainter.setTextAlign(Align.CENTER);
					titleTextPainter.setTextSize(cellSize * 0.7f);
					titleTextPainter.setFakeBoldText(true);
					titleTextPainter.setShadowLayer(1f, 0f, 0f, Color.BLACK);
					loadingPainter = new Paint();
					loadingPainter.setColor(Color.GRAY);
					loadingPainter.setStyle(Style.FILL_AND_STROKE);
					loadingPainter.setAlpha(180);
					tileBackgroundBmp = BitmapFactory.decodeResource(
							getResources(), R.drawable.bg001);
					tileControlBGBMP = BitmapFactory.decodeResource(
							getResources(), R.drawable.controlbg001);
					// Scales the control strip so its height is half a cell. For cellSize 47 and a
					// tile 40 pixels high, the factor is 23.5 / 40 = 0.5875.
					float fScale = cellSize / 2f
							/ tileControlBGBMP.getHeight();
					tileControlBGBMP = Bitmap.createScaledBitmap(
							tileControlBGBMP,
							(int) (tileControlBGBMP.getWidth() * fScale),
							(int) (tileControlBGBMP.getHeight() * fScale),
							true);
					paperBMP = BitmapFactory.decodeResource(getResources(),
							R.drawable.paperbg);
					// The paper becomes seven cells wide. The two side pictures below are scaled
					// to 3.7 cells high and the center picture to 7 by 7 cells.
					fScale = 7f * cellSize
							/ paperBMP.getWidth();
					paperBMP = Bitmap.createScaledBitmap(paperBMP,
							(int) (paperBMP.getWidth() * fScale),
							(int) (paperBMP.getHeight() * fScale), true);
					bgquanvu = BitmapFactory.decodeResource(getResources(),
							R.drawable.bgquanvu);
					fScale = 3.7f * cellSize / bgquanvu.getHeight();
					bgquanvu = Bitmap.createScaledBitmap(bgquanvu,
							(int) (bgquanvu.getWidth() * fScale),
							(int) (bgquanvu.getHeight() * fScale), true);
					bglubu = BitmapFactory.decodeResource(getResources(),
							R.drawable.bglubu);
					fScale = 3.7f * cellSize / bglubu.getHeight();
					bglubu = Bitmap.createScaledBitmap(bglubu,
							(int) (bglubu.getWidth() * fScale),
							(int) (bglubu.getHeight() * fScale), true);
					
					bgtrongdong = BitmapFactory.decodeResource(getResources(),
							R.drawable.bgtrongdong);
					bgtrongdong = Bitmap.createScaledBitmap(bgtrongdong,
							7 * cellSize, 7 * cellSize, true);
					// Each piece is a background disc 0.9 cell wide with the piece picture, at 0.9
					// of that, painted in its center. For cellSize 47: pw is 42, the picture is 37
					// pixels, and its offset is (42 - 37) / 2 = 2.
					int pw = (int) (0.90f * cellSize);
					pieceBmp = new Bitmap[IMAGE_NAME.length];
					pieceBGBMP = Bitmap.createScaledBitmap(BitmapFactory
							.decodeResource(getResources(), R.drawable.piecebg0), pw, pw,
							true);
					Canvas can = new Canvas();
					for (int i = 0; i < IMAGE_NAME.length; i++) {
						if (IMAGE_NAME[i] != null) {
							// Drawables are looked up by name, piece plus the lowercased
							// IMAGE_NAME entry, so each non-null entry needs a matching drawable
							// in this package.
							Bitmap bmp = BitmapFactory.decodeResource(
									getResources(),
									getResources().getIdentifier(
											"piece"
													+ IMAGE_NAME[i]
															.toLowerCase(),
											"drawable",
											"vn.ixrovan.android.game.VHChineseChess"));
							pieceBmp[i] = Bitmap.createScaledBitmap(bmp,
									(int) (0.9f * pw), (int) (0.9f * pw),
									false);
							bmp.recycle();
							bmp = pieceBmp[i];
							pieceBmp[i] = Bitmap.createBitmap(pieceBGBMP);
							can.setBitmap(pieceBmp[i]);
							can.drawBitmap(
									bmp,
									(pieceBGBMP.getWidth() - bmp.getWidth()) / 2,
									(pieceBGBMP.getHeight() - bmp.getHeight()) / 2,
									null);
						} else {
							pieceBmp[i] = null;
						}
					}
					iconBmp = new Bitmap[ICON_NAME.length
							* iconSuffix.length];
					iconState = new int[ICON_NAME.length];
					iconStateSave = new int[ICON_NAME.length];
					// Every icon starts in the normal state and gets three scaled bitmaps of
					// iconSize square, one per suffix.
					for (int i = 0; i < ICON_NAME.length; i++) {
						iconState[i] = iconNormal;
						if (ICON_NAME[i] != null) {
							for (int j = 0; j < iconSuffix.length; j++) {
								Bitmap bmp = BitmapFactory.decodeResource(
										getResources(),
										getResources().getIdentifier(
												"icon" + ICON_NAME[i]
														+ iconSuffix[j],
												"drawable",
												"vn.ixrovan.android.game.VHChineseChess"));
								iconBmp[iconSuffix.length * i + j] = Bitmap
										.createScaledBitmap(bmp, iconSize,
												iconSize, true);
								bmp.recycle();
							}
						}
					}
					// sound
					if (diPlayer == null) {
						diPlayer = MediaPlayer.create(getContext(), R.raw.snd_di);
						anPlayer = MediaPlayer.create(getContext(), R.raw.snd_an);
						loiPlayer = MediaPlayer
								.create(getContext(), R.raw.snd_loi);
						chonPlayer = MediaPlayer.create(getContext(),
								R.raw.snd_chon);
					}

					// Order matters here. resourceLoaded must be true before setLoadingfinished,
					// which finishes the dialog only when it is set, and drawBoard needs the
					// bitmaps built above.
					loading = false;
					resourceLoaded = true;
					drawBoard();
					updateUndoRedo(false);
					setLoadingfinished();
					postInvalidate();
				}
			}.start();

		}
	}

	/**
	 * Fits a layout 10 cells wide and 13 high (board, title and icon rows) into the given size,
	 * then reloads all resources at the new cell size. Example with w 480 and h 800: cellSize =
	 * min(794 / 13, 474 / 10) = min(61, 47) = 47; boardLeft = (480 - 470) / 2 + 3 = 8; boardTop =
	 * min(97, 8) = 8; iconLeft = (480 - 282) / 2 + 3 = 102; iconTop = 800 - 47 - 15 = 738.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		cellSize = Math.min((h - padding * 2) / 13, (w - padding * 2) / 10);
		iconSize = cellSize;
		boardLeft = (w - cellSize * 10) / 2 + padding;
		boardTop = (h - cellSize * 13) / 2 + padding;
		boardTop = Math.min(boardTop, boardLeft);
		iconLeft = (w - ICON_NAME.length * iconSize) / 2 + padding;
		iconTop = h - cellSize - cellSize / 3;
		setMeasuredDimension(w, h);
		// Clearing resourceLoaded makes onDraw skip the overlays until loadResource sets it again
		// at the new sizes.
		resourceLoaded = false;
		generalPainter = new Paint();
		generalPainter.setStyle(Paint.Style.STROKE);
		boardBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 创建背景图
		boardCanvas = new Canvas(boardBmp);
		offscrBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 创建背景图
		offscrCanvas = new Canvas(offscrBmp);
		loadResource(w, h);
	}

	/**
	 * Column c and row r map to pixels in whole cells from the board origin. The playing grid uses
	 * columns 1 to 9 and rows 1 to 10.
	 */
	int cellX(int c) {
		return boardLeft + cellSize * c;
	}

	int cellY(int r) {
		return boardTop + cellSize * r;
	}

	/**
	 * Draws L-shaped corner marks around a point, each arm size long and set w away from the
	 * point. Points on an edge draw only their inner side.
	 */
	private void DrawBoardPlus(Canvas g, int x, int y, int size, int w,
			boolean drawLeft, boolean drawRight, Paint paint) {
		if (drawLeft) {
			g.drawLine(x - w - size, y + w, x - w, y + w, paint);
			g.drawLine(x - w - size, y - w, x - w, y - w, paint);
			g.drawLine(x - w, y - w - size, x - w, y - w, paint);
			g.drawLine(x - w, y + w + size, x - w, y + w, paint);
		}
		if (drawRight) {
			g.drawLine(x + w + size, y + w, x + w, y + w, paint);
			g.drawLine(x + w + size, y - w, x + w, y - w, paint);
			g.drawLine(x + w, y - w - size, x + w, y - w, paint);
			g.drawLine(x + w, y + w + size, x + w, y + w, paint);
		}

	}

	/**
	 * Both ends are flipped when the computer plays red, so the line follows the flipped board.
	 */
	private void drawMove(Canvas g, int sq1, int sq2, int c) {
		if (global_2.moveMode == COMPUTER_RED)
			sq1 = Position.SQUARE_FLIP(sq1);
		// File and rank of the engine square, minus 2, give the grid column and row; clickSquare
		// reverses this with +2.
		int sqX1 = cellX(Position.FILE_X(sq1) - 2);
		int sqY1 = cellY(Position.RANK_Y(sq1) - 2);
		if (global_2.moveMode == COMPUTER_RED)
			sq2 = Position.SQUARE_FLIP(sq2);
		int sqX2 = cellX(Position.FILE_X(sq2) - 2);
		int sqY2 = cellY(Position.RANK_Y(sq2) - 2);
		movePainter.setColor(c);
		movePainter.setAlpha(120);
		g.drawLine(sqX1, sqY1, sqX2, sqY2, movePainter);
	}

	/**
	 * Paints the static board into boardBmp: tiled background, decorative pictures, control strip,
	 * grid, palace diagonals and position marks. The decorative bitmaps are recycled and nulled
	 * right after use, so this can run only once per loadResource.
	 */
	private void drawBoard() {
		// 绘制棋盘
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL_AND_STROKE);
		int w = boardCanvas.getWidth();
		int h = boardCanvas.getHeight();
		// Tiles are drawn until one starts at or past the edge, so the last row and column reach
		// beyond the canvas.
		for (int i = 0;; i += tileBackgroundBmp.getWidth()) {
			for (int j = 0;; j += tileBackgroundBmp.getHeight()) {
				boardCanvas.drawBitmap(tileBackgroundBmp, i, j, null);
				if (j >= h)
					break;
			}
			if (i >= w)
				break;
		}
		boardCanvas.drawBitmap(bglubu, boardLeft + cellSize * 10 - bglubu.getWidth(),
				boardTop + cellSize * 11 - bglubu.getHeight(), null);
		bglubu.recycle();
		bglubu = null;
		boardCanvas.drawBitmap(bgquanvu, boardLeft, boardTop, null);
		bgquanvu.recycle();
		bgquanvu = null;
		boardCanvas.drawBitmap(bgtrongdong, cellX(5) - (bgtrongdong.getWidth() / 2), cellY(5) - (bgtrongdong.getHeight()/2)+cellSize/2, null);
		bgtrongdong.recycle();
		bgtrongdong = null;
		boardCanvas.drawBitmap(paperBMP, cellX(2), cellY(11) - cellSize/3, null);
		paperBMP.recycle();
		paperBMP = null;

		for (int i = 0, j = iconTop + cellSize * 3 / 4;; i += tileControlBGBMP
				.getWidth()) {
			boardCanvas.drawBitmap(tileControlBGBMP, i, j, null);
			if (i >= w)
				break;
		}
		tileControlBGBMP.recycle();
		tileControlBGBMP = null;

		paint.setStrokeWidth(cellSize / 11f);

		// 画棋盘
		boardCanvas.drawLine(cellX(1), cellY(1), cellX(1), cellY(10), paint);
		boardCanvas.drawLine(cellX(9), cellY(1), cellX(9), cellY(10), paint);
		for (int i = 2; i < 9; i++) {
			boardCanvas.drawLine(cellX(i), cellY(1), cellX(i), cellY(5),
					paint);
			boardCanvas.drawLine(cellX(i), cellY(6), cellX(i), cellY(10),
					paint);
		}
		for (int i = 1; i < 11; i++) {
			boardCanvas.drawLine(cellX(1), cellY(i), cellX(9), cellY(i),
					paint);
		}
		paint.setStrokeWidth(cellSize / 11f);
		// Palace diagonals cover columns 4 to 6 on rows 1 to 3 and on rows 8 to 10.
		boardCanvas.drawLine(cellX(4), cellY(1), cellX(6), cellY(3), paint);
		boardCanvas.drawLine(cellX(6), cellY(1), cellX(4), cellY(3), paint);
		boardCanvas.drawLine(cellX(4), cellY(8), cellX(6), cellY(10), paint);
		boardCanvas.drawLine(cellX(4), cellY(10), cellX(6), cellY(8), paint);

		// Mark positions as 0-based columns and rows, shifted by one when drawn. Column 0 gets no
		// left marks and column 8 no right marks.
		int[] pX = new int[] { 1,1,7,7,0,2,4,6,8,0,2,4,6,8 };
		int[] pY = new int[] { 2,7,2,7,3,3,3,3,3,6,6,6,6,6 };
		paint.setStrokeWidth(cellSize/20f);
		for (int i = 0; i < pX.length; i++) {
			DrawBoardPlus(boardCanvas, cellX(pX[i] + 1), cellY(pY[i] + 1),
					cellSize / 5, cellSize / 7, pX[i] > 0, pX[i] < 8, paint);
		}

		// Builds the off-screen frame with the pieces now that boardBmp is ready.
		updateGraphic();
	}

	/**
	 * Centers a bitmap on the square's grid point. A null image, for an empty square or an unnamed
	 * piece code, draws nothing.
	 */
	private void drawSquare(Bitmap image, int sq) {
		if (image == null)
			return;
		if (global_2.moveMode == COMPUTER_RED)
			sq = Position.SQUARE_FLIP(sq);
		int sqX = cellX(Position.FILE_X(sq) - 2)
				- image.getWidth() / 2;
		int sqY = cellY(Position.RANK_Y(sq) - 2)
				- image.getHeight() / 2;
		offscrCanvas.drawBitmap(image, sqX, sqY, null);
	}

	private final void drawIcon(Canvas canvas, Bitmap image, int i) {
		if (image == null)
			return;
		canvas.drawBitmap(image, iconLeft + iconSize * i, iconTop, null);
	}

	/**
	 * Rebuilds offscrBmp from the static board, every on-board piece and the title, then asks for
	 * a redraw. onDraw returns without drawing while graphicUpdating is set; both methods are
	 * synchronized on this view.
	 */
	public synchronized void updateGraphic() {
		graphicUpdating = true;
		offscrCanvas.drawBitmap(boardBmp, 0f, 0f,null);
		for (int i = 0; i < 256; i++) {
			if (Position.IN_BOARD(i)) {
				drawSquare(pieceBmp[pos.squares[i]], i);
			}
		}
		// A title wider than six cells is shrunk to fit, and the size is restored afterwards. For
		// text size 33, width 400 and cellSize 47, it is drawn at 33 * 282 / 400, about 23.3.
		float ts = titleTextPainter.getTextSize();
		float tw = titleTextPainter.measureText(matchName);
		if (tw > (cellSize * 6))
			titleTextPainter.setTextSize((cellSize * 6f) / tw * ts);
		offscrCanvas.drawText(matchName, cellX(5) + cellSize / 2, cellY(12) - cellSize / 3,
				titleTextPainter);
		titleTextPainter.setTextSize(ts);
		graphicUpdating = false;
		postInvalidate();
	}

	private int loading_timer = 0;

	/**
	 * Draws a ring of 12 dots around the board center, starting straight below it (positive y
	 * points down) and stepping 30 degrees each time. Dot radius grows with j % 12, and j starts
	 * at loading_timer, which advances by one per call and wraps at 12, so the largest dot moves
	 * along the ring from frame to frame.
	 */
	protected synchronized void drawLoading(Canvas c){
		float r = cellSize/12f;
		float dr = cellSize/110f;
		float rr = cellSize * 5 / 6;
		float ox = cellX(5);
		float oy = cellY(5)+cellSize/2;
		float o = (float) (Math.PI / 2);
		float tdo = -(float) (Math.PI / 6);
		for (int i = 0,j=loading_timer; i < 12; i++,j++) {
			float X = (float) (ox + rr * Math.cos(o));
			float Y = (float) (oy + rr * Math.sin(o));
			c.drawCircle(X, Y, (j%12) * dr + r, loadingPainter);
			o += tdo;
		}
		if (++loading_timer >= 12)
			loading_timer -= 12;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if(graphicUpdating)return;
		canvas.drawBitmap(offscrBmp, 0, 0, null);
		if (isReady()) {
			if (cursorX >= 1 && cursorY >= 1
					&& cursorX <= 9
					&& cursorY <= 10) {
				int X = cellX(cursorX);
				int Y = cellY(cursorY);
				canvas.drawCircle(X, Y, cellSize / 2, cursorPainter);
			}
			// The selected square gets a circle of half a cell and each legal destination a circle
			// of one fifth of a cell.
			for (int i = 0; i < legalMovesNo; i++) {
				int sq = legalMoves[i];
				int sqFlipped = sq;
				if (global_2.moveMode == COMPUTER_RED)
					sqFlipped = Position.SQUARE_FLIP(sq);
				int sqX = cellX(Position.FILE_X(sqFlipped) - 2);
				int sqY = cellY(Position.RANK_Y(sqFlipped) - 2);
				canvas.drawCircle(sqX, sqY, cellSize
						/ ((sq == sqSelected) ? 2 : 5), selectPainter);
			}
			if (mvLast > 0)
				drawMove(canvas, Position.SRC(mvLast), Position.DST(mvLast),
						Color.RED);
			for (int i = 0; i < ICON_NAME.length; i++) {
				drawIcon(canvas, iconBmp[iconSuffix.length * i + iconState[i]], i);
			}
			if (mvHint > 0)
				drawMove(canvas, Position.SRC(mvHint),
						Position.DST(mvHint), Color.BLUE);
			// A pending move sound is played once here and then cleared. start is repeated every
			// 10 ms, up to 100 tries, until the player reports it is playing. qPlayer is cleared
			// even with sound off, so the sound is dropped, not kept for later.
			if (qPlayer != null) {
				if (isSoundEnabled) {
					int nTry = 0;
					qPlayer.start();
					while (nTry++ < 100 && !qPlayer.isPlaying()) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						qPlayer.start();
					}
				}
				qPlayer = null;
			}
			// While the engine thinks, the spinner is redrawn every 150 ms through a delayed
			// invalidate.
			if (phase == PHASE_THINKING) {
				drawLoading(canvas);
				postInvalidateDelayed(150);
			}
		}
	}

	MediaPlayer qPlayer = null;

	boolean loading = false;

	boolean graphicUpdating = false;

	int resultBestMove;

	/**
	 * Dispatches an icon tap by column. Out-of-range columns and disabled icons are ignored,
	 * except the sound toggle, which flips between normal and disabled and sets isSoundEnabled to
	 * match.
	 */
	void onIconClick(int sel) {
		if (sel < 0 || sel >= iconState.length)
			return;
		if (iconState[sel] == iconDisabled && iconSwitch[sel] == 0)
			return;
		switch (sel) {
		case iconNewGame:
			onNewGame(true, false);
			break;
		case iconUndo:
			onUndoMove();
			break;
		case iconRedo:
			onRedoMove();
			break;
		case iconHint:
			onHint();
			break;
		case iconSound:
			iconState[iconSound] = (iconState[iconSound] == iconDisabled) ? iconNormal
					: iconDisabled;
			isSoundEnabled = iconState[iconSound] != iconDisabled;
			this.postInvalidate();
			break;
		case iconPosture:
			onPosture();
			break;
		default:
			break;
		}

	}

	/**
	 * The board does not handle key events.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * A single-pointer touch in the icon row presses the icon under the finger and runs it on
	 * release. Every touch is also mapped to the nearest grid point for the cursor and, on release
	 * inside the grid, passed to clickSquare. A multi-touch only requests a redraw.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 1) {
			if (event.getY() >= iconTop
					&& event.getY() <= iconTop + iconSize) {// 6个按钮事件
				// The column under the finger: x 200 with iconLeft 102 and iconSize 47 gives (200
				// - 102) / 47 = 2, the redo icon.
				int ocursorX = (int) ((event.getX() - iconLeft) / iconSize);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < ICON_NAME.length; i++) {

						// Each usable icon saves its unpressed state once, then shows pressed if
						// it is under the finger and its saved state otherwise. Sliding between
						// icons therefore moves the pressed look.
						if (iconSwitch[i] == 1
								|| iconState[i] != iconDisabled) {
							if (iconState[i] != iconDown)
								iconStateSave[i] = iconState[i];
							iconState[i] = (ocursorX == i) ? iconDown
									: iconStateSave[i];
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					for (int i = 0; i < ICON_NAME.length; i++) {
						if (iconSwitch[i] == 1
								|| iconState[i] != iconDisabled) {
							iconState[i] = iconStateSave[i];
						}
					}
					// While the engine is thinking, a release restores the icons but does not run
					// the action.
					if (phase == PHASE_THINKING) {
						postInvalidate();
						return true;
					}
					onIconClick(ocursorX);
					break;

				}
				postInvalidate();
			} else {
				for (int i = 0; i < ICON_NAME.length; i++) {
					if (iconState[i] != iconDisabled) {
						iconState[i] = iconNormal;
					}
				}
			}
			// 处理点击
			int ocursorX = (int) ((event.getX() - boardLeft + cellSize/2) / cellSize);
			// Adding half a cell before dividing rounds to the nearest grid point. With boardLeft
			// 8 and cellSize 47, x 60 gives (60 - 8 + 23) / 47 = 1, column 1.
			int ocursorY = (int) ((event.getY() - boardTop + cellSize/2) / cellSize);
			if (phase == PHASE_THINKING)
				return false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A move that stays on the same grid point returns early, without a redraw.
				if (ocursorX == cursorX && ocursorY == cursorY)
					return true;
				cursorX = ocursorX;
				cursorY = ocursorY;
				break;
			case MotionEvent.ACTION_UP:
				cursorX =-1;
				cursorY =-1;
				// Only grid points in columns 1 to 9 and rows 1 to 10 are clicked; the +2 shift
				// turns them into the engine's square coordinates.
				if (ocursorY > 0
						&& ocursorX > 0
						&& ocursorY < 11
						&& ocursorX < 10)
					clickSquare(Position.COORD_XY(ocursorX
							+ 2, ocursorY
							+ 2));
				break;
			default:
				cursorX = cursorY = -1;
				break;
			}
		}
		postInvalidate();
		return true;
	}

	void onHint() {
		getHint();
	}

	void onPosture() {
		((GamePlay) getContext()).handleSelPosture();
	}

	void onPostureSolved() {
		((GamePlay) getContext()).onPostureSolved();
	}

	/**
	 * Lists the selected square and every square to which a move from it would be legal. With
	 * nothing selected, the list is empty.
	 */
	private void resetLegalMoves() {
		legalMovesNo = 0;
		if (sqSelected > 0) {
			for (int i = 0; i < 256; i++) {
				if (Position.IN_BOARD(i)) {
					if (i == sqSelected || pos.legalMove(Position.MOVE(sqSelected, i))) {
						legalMoves[legalMovesNo++] = i;
					}
				}
			}
		}
	}

	/**
	 * Handles a tap on an engine square, flipped first when the computer plays red. A piece of the
	 * side to move becomes the selection. Otherwise, if something is selected, the move is tried;
	 * on success the reply is computed on searchThread2 so the UI thread is not blocked, and an
	 * illegal move plays the error sound when sound is on.
	 */
	private void clickSquare(int sq) {
		if (sq < 0 || sq >= 256)
			return;
		if (global_2.moveMode == COMPUTER_RED)
			sq = Position.SQUARE_FLIP(sq);
		int pc = pos.squares[sq];
		// A piece code that shares a bit with SIDE_TAG of the side to move is selected, not moved
		// onto.
		if ((pc & Position.SIDE_TAG(pos.sdPlayer)) != 0) {
			sqSelected = sq;
			qPlayer = chonPlayer;
		} else if (sqSelected > 0) {
			if (addMove(Position.MOVE(sqSelected, sq))) {
				mvHint = 0;
				updateUndoRedo(false);
				updateGraphic();
				if (searchThread2 == null) {
					searchThread2 = new Thread() {
						public void run() {
							// When responseMove returns false, the saved position is dropped by
							// setting rsData[0] to 0, and phase becomes PHASE_EXITTING.
							if (responseMove() == false) {
								global_2.rsData[0] = 0;
								phase = PHASE_EXITTING;
							}
							updateUndoRedo(false);
							updateGraphic();
							searchThread2 = null;
						}
					};
				}
				searchThread2.start();
			} else if (isSoundEnabled) {
				loiPlayer.start();
			}
		}
		resetLegalMoves();
	}

	String youvs;
	Thread searchThread;
	Thread searchThread2;
	Thread searchThread3;
	/**
	 * The toasts are built in field initializers, which run during construction after the View
	 * super constructor, so getContext() is already set.
	 */
	Toast checkToast = Toast.makeText(getContext(), R.string.incheck,
			Toast.LENGTH_SHORT);
	AlertDialog newgameDialog = null;
	NoticeDialog infoDialog = null;

	public String getStatus(int i) {
		return getResources().getText(i).toString();
	}

	Toast ytToast = Toast.makeText(getContext(),
			getStatus(R.string.yourturn), Toast.LENGTH_SHORT);

	public final void onCheck() {
		checkToast.show();
	}

	public void onNewGame() {
		onNewGame(false, true);
	}

	public void onNewGame(boolean showConfig) {
		onNewGame(showConfig, true);
	}

	/**
	 * In position mode, when going back is allowed, a new game means choosing a position again.
	 * Otherwise the opponent dialog is shown, built once from opplist, and picking entry n starts
	 * level n.
	 */
	public void onNewGame(boolean showConfirm, boolean backToPosMode) {
		if (global_2.posmode == 1 && backToPosMode) {
			onPosture();
		} else {
			if (newgameDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(getStatus(R.string.newgametitle));
				builder.setItems(opplist,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								onNewGame(item);
							}
						});
				newgameDialog = builder.create();
			}
			newgameDialog.show();
		}
	}

	/**
	 * Starts a normal game: leaves position mode, clears the saved position so load() uses the
	 * startup FEN for the current handicap, and sets the title again.
	 */
	public void onNewGame(int level) {
		global_2.posmode = 0;
		global_2.level = Util.MIN_MAX(0, level, 9);
		matchName = String.format(youvs,
				opplist[global_2.level]);
		global_2.rsData[0] = 0;
		load();
		updateGraphic();
		postInvalidate();
	}
	
	/**
	 * Engine outcome written by onConsoleWrite. It is -1 while a search is pending; the four
	 * constants below are its other values.
	 */
	int theRoboResult = -1;

	final int resultDrawGame = 1;
	final int resultResign = 2;
	final int resultNoBestMove = 3;
	final int resultBestMoveFound = 4;

	final void EnableUndo(boolean enable) {
		iconState[iconUndo] = enable ? iconNormal : iconDisabled;
	}

	final void EnableRedo(boolean enable) {
		iconState[iconRedo] = enable ? iconNormal : iconDisabled;
	}

	/**
	 * Undo is enabled only when moveNum is above 1 and redo only when rmoveNum is above 1, the
	 * same checks onUndoMove and onRedoMove make.
	 */
	final void updateUndoRedo(boolean updateGr) {
		EnableUndo(pos.moveNum > 1);
		EnableRedo(pos.rmoveNum > 1);
		if (updateGr)
			postInvalidate();
	}

	/**
	 * The title is the file name after the last slash with its last three characters removed.
	 */
	private void setMatchNameFromPos() {
		matchName = global_2.posFile.substring(global_2.posFile
				.lastIndexOf("/") + 1);
		matchName = matchName.substring(0, matchName.length() - 3);
	}

	public void onPosMode(String fn) {
		try {
			legalMovesNo = 0;
			mvHint = 0;
			mvLast = 0;
			global_2.posFile = fn;
			phase = PHASE_LOADING;
			global_2.rsData[0] = 0;
			sqSelected = 0;
			String r = pos.fromStream(fn);

			if (r.startsWith("@English:\n\r") || r.startsWith("@English:\r\n")) {
				r = r.substring(11);
			}
			// rsData[0] holds the side to move plus one (1 or 2), and bytes 256 to 511 mirror
			// pos.squares; load() rebuilds the board from them.
			global_2.rsData[0] = (byte) (pos.sdPlayer + 1);
			System.arraycopy(pos.squares, 0, global_2.rsData, 256, 256);
			setMatchNameFromPos();
			updateGraphic();
			robotOnNewGame();
			if (infoDialog == null) {
				infoDialog = new NoticeDialog(getContext());
			}
			infoDialog.setTitle(matchName);
			infoDialog.setText(r);
			infoDialog.show();
			resetLegalMoves();
			phase = PHASE_WAITING;
		} catch (Exception e) {
			System.out.println("got err ");
			e.printStackTrace();
			System.err.print(e.getMessage());
		}
		updateGraphic();
	}

	/**
	 * Sets up the board from rsData when a position is saved, or else from the startup FEN for the
	 * handicap, and resets the engine. It then either waits for the human or starts searchThread
	 * for the computer's move.
	 */
	void load() {
		legalMovesNo = 0;
		mvHint = 0;
		if (global_2.rsData[0] != 0) {
			int rmovenum = pos.rmoveNum;
			pos.clearBoard();
			// The redo count is kept across clearBoard. Only squares with a positive code get a
			// piece.
			pos.rmoveNum = rmovenum;
			for (int sq = 0; sq < 256; sq++) {
				int pc = global_2.rsData[sq + 256];
				if (pc > 0)
					pos.addPiece(sq, pc);
			}
			// rsData[0] is 2 when side 1 was to move, and only then is changeSide called.
			if (global_2.rsData[0] == 2)
				pos.changeSide();
		} else {
			pos.fromFen(Position.STARTUP_FEN[global_2.handicap]);
			mvLast = 0;
		}
		robotOnNewGame();
		phase = PHASE_LOADING;
		// The human is to move when side 0 moves and the computer does not play red, or when side 1
		// moves and the computer does not play black. COMPUTER_NONE is human on both sides.
		if ((pos.sdPlayer == 0 ? global_2.moveMode != COMPUTER_RED
				: global_2.moveMode != COMPUTER_BLACK)) {
			phase = PHASE_WAITING;
			getResult(pos.inCheck() ? RESP_CHECK2
					: (pos.captured() ? RESP_CAPTURE2 : RESP_MOVE2));
		} else {
			if (searchThread == null) {
				searchThread = new Thread() {
					@Override
					public void run() {
						// The thread waits while the board is still loading its resources, then
						// asks the engine for a move. An interrupt from onUnloading ends it.
						while (phase == PHASE_LOADING && !resourceLoaded) {
							try {
								sleep(100);
							} catch (InterruptedException e) {
								searchThread = null;
								return;
							}
						}
						responseMove();
						int i = pos.inCheck() ? RESP_CHECK2
								: pos.captured() ? RESP_CAPTURE2
										: RESP_MOVE2;
						getResult(i);
						searchThread = null;
					}
				};
			}
			searchThread.start();
		}
	}

	/**
	 * Makes the computer's reply. Returns false when the game is already over or the engine gave
	 * no move. Returns true in two-player mode and after an engine move that does not end the
	 * game. The engine move is played, recorded in moveLine and checked for a result, with a toast
	 * for check or for the human's turn.
	 */
	boolean responseMove() {
		boolean result = false;
		if (getResult()) {// game over
		} else if (global_2.moveMode == COMPUTER_NONE) {// HumanVHuman
			result = true;
		} else {
			phase = PHASE_THINKING;
			postInvalidate();
			mvLast = roboGetMove();
			if (mvLast > 0) {
				pos.makeMove(mvLast);
				// Each move stores the command line as it was before the move, so onUndoMove can
				// put it back.
				pos.moveLine[pos.moveNum - 1] = moveLine;
				int p; 
				// A move with a positive pcList entry plays the capture sound and restarts the
				// command from a fresh FEN, with an empty move list. Any other move is appended as
				// ICCS text, opening the moves section when it is not there yet.
				if (pos.pcList[pos.moveNum - 1] > 0) {//吃子
					qPlayer = anPlayer;
					moveLine = "position fen " + pos.toFen() + " -- 0 1 ";
				} else {// 没吃子
					qPlayer = diPlayer;
					p = moveLine.indexOf("moves");
				    if (p<0)
				    	moveLine += " -- 0 1 moves " + Position.move_to_iccs_str(mvLast);
				    else
				    	moveLine += " " + Position.move_to_iccs_str(mvLast);
				}
				int response = pos.inCheck() ? RESP_CHECK2
						: pos.captured() ? RESP_CAPTURE2 : RESP_MOVE2;
				phase = PHASE_WAITING;
				postInvalidate();
				if (pos.checked())
					onCheck();
				else {
					ytToast.show();
				}
				if (!getResult(response)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Runs a hint search on searchThread3 with PHASE_THINKING set, so touches wait. The result is
	 * drawn as a blue line.
	 */
	void getHint() {
		phase = PHASE_THINKING;
		postInvalidate();
		if (searchThread3 == null) {
			searchThread3 = new Thread() {
				@Override
				public void run() {
					mvHint = roboGetHint();
					phase = PHASE_WAITING;
					postInvalidate();
					searchThread3 = null;
				}
			};
		}
		searchThread3.start();
	}

	/**
	 * Checks for a game end after the human's own move. The negative codes are used, so a mate
	 * means the human won.
	 */
	private boolean getResult() {
		return getResult(global_2.moveMode != COMPUTER_NONE ? RESP_HUMAN_SINGLE
				: RESP_HUMAN_BOTH);
	}

	/**
	 * Posts the message to handleMatchEnd, because getResult may run on a search thread and the
	 * dialog is shown on the handler's thread.
	 */
	private void onMatchEnd(String mesg) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("msg", mesg);
		msg.setData(data);
		handleMatchEnd.sendMessage(msg);
	}

	/**
	 * Decides whether the game has ended; a non-negative response means the engine moved last, a
	 * negative one the human. A mate is a loss or a win by that sign. A repetition is scored by
	 * repValue, sign-flipped after an engine move: above 9800 is a loss, below -9800 a win,
	 * anything else a draw. 2048 moves is a draw. An ended game clears rsData[0]; otherwise,
	 * unless the code is RESP_HUMAN_SINGLE, the position is saved into rsData.
	 */
	private boolean getResult(int response) {
		boolean over = false;
		if (pos.isMate()) {
			message = response >= 0 ? getResources().getString(
					R.string.youLost) : getResources().getString(
					R.string.youWin);
			// In position mode, a mate after the human's move counts as solving the position.
			if (global_2.posmode == 1 && response < 0) {
				onPostureSolved();
			}
			onMatchEnd(message);
			global_2.rsData[0] = 0;
			over = true;
		} else {
			int vlRep = pos.repStatus(3);
			if (vlRep > 0) {
				// Example: repValue gives 9900 after an engine move. The flip makes it -9900,
				// which is below -9800, so the message is a win.
				vlRep = (response >= 0 ? -pos.repValue(vlRep) : pos
						.repValue(vlRep));
				message = vlRep <= 9800 ? (vlRep >= -9800 ? getResources()
						.getString(R.string.gameDraw) : getResources()
						.getString(R.string.youWin))
						: getResources().getString(R.string.youLost);
				if (global_2.posmode == 1 && pos.sdPlayer == 1
						&& vlRep < -9800) {
					onPostureSolved();
				}
				onMatchEnd(message);
				global_2.rsData[0] = 0;
				over = true;
			} else if (pos.moveNum >= 2048) {
				message = getResources().getString(
						R.string.gameDrawTooManyMove);
				onMatchEnd(message);
				global_2.rsData[0] = 0;
				over = true;
			} else if (response != RESP_HUMAN_SINGLE) {
				global_2.rsData[0] = (byte) (pos.sdPlayer + 1);
				System.arraycopy(pos.squares, 0, global_2.rsData, 256, 256);
			}
		}
		return over;
	}

	/**
	 * Plays a human move if it is legal and makeMove accepts it. Clears redo history and the
	 * selection, and updates moveLine the same way responseMove does. Returns false otherwise.
	 */
	private boolean addMove(int mv) {
		boolean moved = false;
		if (pos.legalMove(mv)) {
			if (pos.makeMove(mv)) {
				pos.rmoveNum = 0;
				sqSelected = 0;
				mvLast = mv;
				pos.moveLine[pos.moveNum - 1] = moveLine;
				if (pos.pcList[pos.moveNum - 1] > 0) {// an quan
					qPlayer = anPlayer;
					moveLine = "position fen " + pos.toFen() + " -- 0 1 ";
				} else {
					qPlayer = diPlayer;
					int p = moveLine.indexOf("moves");
				    if (p<0)
				    	moveLine += " -- 0 1 moves " + Position.move_to_iccs_str(mvLast);
				    else
				    	moveLine += " " + Position.move_to_iccs_str(mvLast);
				}
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * Takes back one move when side 1 is to move, otherwise two. Each undone move and its command
	 * line are pushed onto rmvList and rmoveLine for redo, then mvLast, the selection and rsData
	 * are refreshed.
	 */
	public void onUndoMove() {
		if (pos.moveNum > 1) {
			if (pos.sdPlayer == 1) {
				pos.rmvList[pos.rmoveNum] = pos.mvList[pos.moveNum - 1];
				pos.rmoveLine[pos.rmoveNum] = moveLine;
				pos.rmoveNum++;
				moveLine = pos.moveLine[pos.moveNum - 1];
				pos.undoMakeMove();
			} else {
				pos.rmvList[pos.rmoveNum] = pos.mvList[pos.moveNum - 1];
				pos.rmoveLine[pos.rmoveNum] = moveLine;
				pos.rmoveNum++;
				// The second pushed move gets the line stored before the later move, which is the
				// line that was in force after the earlier one.
				pos.rmvList[pos.rmoveNum] = pos.mvList[pos.moveNum - 2];
				pos.rmoveLine[pos.rmoveNum] = pos.moveLine[pos.moveNum - 1];
				pos.rmoveNum++;
				moveLine = pos.moveLine[pos.moveNum - 2];
				pos.undoMakeMove();
				pos.undoMakeMove();
			}
			mvLast = pos.mvList[pos.moveNum - 1];// 最新一步走法
			mvHint = 0;
			sqSelected = 0;
			resetLegalMoves();
			global_2.rsData[0] = (byte) (pos.sdPlayer + 1);
			System.arraycopy(pos.squares, 0, global_2.rsData, 256, 256);
			updateUndoRedo(false);
			updateGraphic();
		}
	}

	/**
	 * Replays the two most recent undone moves, top of the redo stack first, and restores the
	 * command line stored with the second. It needs at least two stored moves. The result check
	 * runs, so a replayed mate or repetition still ends the game.
	 */
	public void onRedoMove() {
		if (pos.rmoveNum > 1) {
			mvHint = 0;
			pos.makeMove(pos.rmvList[pos.rmoveNum - 1]);
			pos.makeMove(pos.rmvList[pos.rmoveNum - 2]);
			moveLine = pos.rmoveLine[pos.rmoveNum - 2]; 
			mvLast = pos.rmvList[pos.rmoveNum - 2]; // 走法
			sqSelected = 0;
			pos.rmoveNum -= 2;
			int i = pos.inCheck() ? RESP_CHECK2
					: pos.captured() ? RESP_CAPTURE2 : RESP_MOVE2;
			postInvalidate();
			resetLegalMoves();
			global_2.rsData[0] = (byte) (pos.sdPlayer + 1);
			System.arraycopy(pos.squares, 0, global_2.rsData, 256, 256);
			getResult(i);
			updateUndoRedo(false);
			updateGraphic();
		}
	}

	/**
	 * Native engine entry points from the library loaded in the static block.
	 */
	native boolean eleeye_isRunning();

	native void robotMain();

	native void robotSendCmd(String cmd);

	/**
	 * Sends fixed engine options on every new game. The evaluation library path is built from the
	 * app's data directory.
	 */
	void robotSetLevel() {
		robotSendCmd("setoption idle large");
		robotSendCmd("setoption knowledge none");
		robotSendCmd("setoption pruning  large");
		robotSendCmd("setoption randomness none");
		robotSendCmd("setoption usebook false");
		robotSendCmd("setoption evalapi "
				+ getContext().getApplicationInfo().dataDir
				+ "/lib/libeleeyeeval.so");
	}

	/**
	 * Starts a new engine game and resets moveLine to the current position's FEN, dropping any
	 * earlier moves.
	 */
	void robotOnNewGame() {
		robotSendCmd("setoption newgame");
		robotSetLevel();
		moveLine = "position fen " + pos.toFen() + " -- 0 1 ";
	}

	// console callback
	synchronized void onConsoleWrite(String s) {
		System.out.println(s);
		// The checks run in this order because nobestmove also contains bestmove. The first match
		// sets theRoboResult, which the wait loops in roboGetMove and roboGetHint poll.
		if (s.indexOf("draw") >= 0) {
			theRoboResult = resultDrawGame;
		} else if (s.indexOf("resign") >= 0) {
			theRoboResult = resultResign;
		} else if (s.indexOf("nobestmove") >= 0) {
			theRoboResult = resultNoBestMove;
		} else {
			int i = s.indexOf("bestmove");
			if (i >= 0) {
				// The move is the four characters after bestmove and a space, so bestmove h2e2
				// gives h2e2, which is turned into a move code.
				String move = s.substring(i + 9, i + 9 + 4);
				resultBestMove = Position.iccs_str_to_move(move);
				theRoboResult = resultBestMoveFound;
			}
		}
	}

	/**
	 * Sends the current position, clears the result fields, then starts a fixed-depth search:
	 * depth 7 in position mode, otherwise level + 1, so level 0 searches depth 1. Returns the move
	 * onConsoleWrite set, or -1 when the engine answered without one or the wait was interrupted.
	 */
	int roboGetMove() {
		robotSendCmd(moveLine);
		resultBestMove = -1;
		theRoboResult = -1;
		robotSendCmd("go depth " + (global_2.posmode == 1 ? 7 : (global_2.level + 1)));

		int time = 0;
		try {
			// time grows by 500 for each half-second sleep. With the default robotMaxMoveTime of
			// 6000, "stop" is sent after about 12 sleeps. After that the second loop waits with
			// no limit for the engine's reply.
			while (theRoboResult == -1) {
				if (time > global_2.robotMaxMoveTime) {
					robotSendCmd("stop");
					break;
				}
				Thread.sleep(500);
				time += 500;
			}
			while (theRoboResult == -1) {
				Thread.sleep(30);
			}
		} catch (Exception e) {
		}
		System.out.println("resultBestMove:" + resultBestMove);
		return resultBestMove;
	}

	/**
	 * Works like roboGetMove, but always searches to depth 6 and does not change moveLine or the
	 * board.
	 */
	int roboGetHint() {
		robotSendCmd(moveLine);
		resultBestMove = -1;
		theRoboResult = -1;
		robotSendCmd("go depth " + 6);

		int time = 0;
		try {
			while (theRoboResult == -1) {
				if (time > global_2.robotMaxMoveTime) {
					robotSendCmd("stop");
					break;
				}
				Thread.sleep(500);
				time += 500;
			}
			while (theRoboResult == -1) {
				Thread.sleep(30);
			}
		} catch (Exception e) {
		}
		return resultBestMove;
	}

	AlertDialog gameOverAlert = null;

	/**
	 * The handler is created with the view, so its messages run on the thread that built the
	 * board. The game-over dialog is built once and only its message changes; OK starts a new game
	 * through onNewGame().
	 */
	private Handler handleMatchEnd = new Handler() {
		public void handleMessage(Message msg) {
			String mesg = msg.getData().getString("msg");
			if (gameOverAlert == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setMessage("")
						.setCancelable(true)
						.setPositiveButton(getStatus(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										onNewGame();
										dialog.cancel();
									}
								})
						.setNegativeButton(getStatus(R.string.ko),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				gameOverAlert = builder.create();
			}
			gameOverAlert.setMessage(String.format(
					getStatus(R.string.gameover), mesg));
			gameOverAlert.show();
		}
	};

	static {
		// Piece codes 8 to 14 and 16 to 22 get two sets of seven names in the same piece order,
		// which loadResource turns into drawable names.
		IMAGE_NAME[8] = "TuongDo";
		IMAGE_NAME[9] = "SiDo";
		IMAGE_NAME[10] = "VoiDo";
		IMAGE_NAME[11] = "MaDo";
		IMAGE_NAME[12] = "XeDo";
		IMAGE_NAME[13] = "PhaoDo";
		IMAGE_NAME[14] = "TotDo";
		IMAGE_NAME[16] = "TuongXanh";
		IMAGE_NAME[17] = "SiXanh";
		IMAGE_NAME[18] = "VoiXanh";
		IMAGE_NAME[19] = "MaXanh";
		IMAGE_NAME[20] = "XeXanh";
		IMAGE_NAME[21] = "PhaoXanh";
		IMAGE_NAME[22] = "TotXanh";
	}

	static {
		// Loads the native library when the class initializes, before any native method can be
		// called.
		System.loadLibrary("eleeye");
	}

}
