/*
 * Drives GamePlay under Robolectric by tapping its ChessBoard view, then checks the board's
 * Position, dialogs, toasts and saved preferences. setUp clears static state and builds a fresh
 * activity, and tearDown pauses it and waits for the save. Engine replies arrive later, so each
 * step that needs one goes through waitFor, which turns the main looper until a condition holds.
 */
package Views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Dialogs.GameOverDialog;
import Dialogs.NoticeDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bradeRio.GamePlay;
import bradeRio.PosSelActivity;

import global.global_2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import pririlin.Position;

import vn.ixrovan.android.game.VHChineseChess.R;

/** The game driven through GamePlay, with the engine of stubs/eleeye. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	/**
	 * Its picker row name is this path after the last '/' less three characters: Cannon-Pawn 5.
	 */
	static final String PUZZLE = "/assets/pos/Cannon-Pawn 5.vh";
	ActivityController<GamePlay> controller;
	GamePlay activity;
	ChessBoard board;

	@Before
	public void setUp() {
		// Statics can outlive a test in the same JVM, so earlier games, puzzles and levels are
		// cleared first.
		global_2.pos = null;
		global_2.rsData = null;
		global_2.posFile = null;
		global_2.posmode = global_2.level = global_2.handicap = global_2.moveMode = 0;
		PosSelActivity.sp = null;
		// Robolectric's MediaPlayer shadow needs media info for each source; every sound gets a
		// 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		start();
	}

	@After
	public void tearDown() {
		stop();
	}

	void start() {
		controller = Robolectric.buildActivity(GamePlay.class).setup();
		activity = controller.get();
		// The board view is the first child of the content view.
		board = (ChessBoard) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> board.isReady() && board.pd_calling == 0);
	}

	/** Pauses GamePlay: the engine quits and the game is saved. */
	void stop() {
		controller.pause();
		// The pause counts as finished only when the engine has stopped and the datasaved
		// preference reads 9.
		waitFor(() -> !board.eleeye_isRunning() && activity.getPreferences(0).getInt("datasaved", 0) == 9);
	}

	static void waitFor(BooleanSupplier condition) {
		// At most 600 rounds of idling and 25 ms sleeps, about 15 seconds; the last idle runs
		// tasks posted during the final sleep.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at one point make a tap, sent straight to onTouchEvent.
		board.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		board.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	void tapSquare(int sq) {
		// Files 3..11 and ranks 3..12 map to cells 1..9 and 1..10; for example h2 is square 170
		// (file 10, rank 10), tapped at cellX(8), cellY(8).
		tap(board.cellX(Position.FILE_X(sq) - 2), board.cellY(Position.RANK_Y(sq) - 2));
	}

	void tapIcon(int icon) {
		// Centre of square number icon in the icon row; the tests use 0 new game, 1 undo, 2 redo,
		// 3 hint, 4 sound and 5 puzzle picker.
		tap(board.iconLeft + board.iconSize * icon + board.iconSize / 2, board.iconTop + board.iconSize / 2);
	}

	void tapMove(String iccs) {
		int mv = Position.iccs_str_to_move(iccs);
		tapSquare(Position.SRC(mv));
		tapSquare(Position.DST(mv));
	}

	/** The human's move by taps, then the engine's reply. */
	void play(String iccs) {
		int moveNum = board.pos.moveNum;
		tapMove(iccs);
		// makeMove stores at mvList[moveNum] and then increments, so from the start the human move
		// is mvList[1], the reply is mvList[2] and moveNum ends at 3.
		assertEquals(Position.iccs_str_to_move(iccs), board.pos.mvList[moveNum]);
		waitFor(() -> board.searchThread2 == null && board.pos.moveNum == moveNum + 2);
	}

	int pieces() {
		int n = 0;
		for (byte pc : board.pos.squares)
			n += pc != 0 ? 1 : 0;
		return n;
	}

	byte[] startSquares() {
		Position start = new Position();
		start.fromFen(Position.STARTUP_FEN[0]);
		return start.squares;
	}

	AlertDialog shownAlert() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsTheOpeningAgainstTheDefaultLevel() {
		assertEquals("You vs Master", board.matchName);
		assertEquals(32, pieces());
		assertArrayEquals(startSquares(), board.pos.squares);
		assertEquals(0, board.pos.sdPlayer);
	}

	@Test
	public void humanMoveGetsALegalEngineReply() {
		play("h2e2");
		assertEquals(0, board.pos.sdPlayer);
		int reply = board.pos.mvList[2];
		// Taking back only the reply lets it be replayed through legalMove and makeMove, which
		// refuses a move into self-check.
		board.pos.undoMakeMove();
		assertTrue(board.pos.legalMove(reply));
		assertTrue(board.pos.makeMove(reply));
		// The expected toast depends on whether red is in check after the reply.
		String expected = activity.getString(board.pos.checked() ? R.string.incheck : R.string.yourturn);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void illegalMoveLeavesTheBoardAndPlaysTheErrorSound() {
		// Sound starts off, so icon 4 turns it on for the error sound to play.
		tapIcon(4);
		// The a0 rook is blocked by red's own pawn on a3, one piece between, so the move is
		// refused.
		tapMove("a0a5");
		assertArrayEquals(startSquares(), board.pos.squares);
		assertEquals(1, board.pos.moveNum);
		assertTrue(board.loiPlayer.isPlaying());
	}

	@Test
	public void undoTakesBackBothMovesAndRedoMakesThemAgain() {
		play("h2e2");
		byte[] after = board.pos.squares.clone();
		// Undo takes back the reply and the human move together.
		tapIcon(1);
		assertEquals(1, board.pos.moveNum);
		assertArrayEquals(startSquares(), board.pos.squares);
		tapIcon(2);
		assertEquals(3, board.pos.moveNum);
		assertArrayEquals(after, board.pos.squares);
		assertEquals(0, board.pos.sdPlayer);
	}

	@Test
	public void hintGivesALegalRedMove() throws Exception {
		tapIcon(3);
		waitFor(() -> board.searchThread3 == null && board.phase == 1);
		// mvHint is private, so it is read by reflection.
		Field hint = ChessBoard.class.getDeclaredField("mvHint");
		hint.setAccessible(true);
		assertTrue(board.pos.legalMove(hint.getInt(board)));
	}

	@Test
	public void newGameListsTheOpponentsAndStartsAtTheChosenLevel() {
		play("h2e2");
		tapIcon(0);
		AlertDialog dialog = shownAlert();
		// Ten opponents are listed; item 2 sets level 2, shown as Apprentice, and restarts from
		// the opening.
		assertEquals(10, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, global_2.level);
		assertEquals("You vs Apprentice", board.matchName);
		assertEquals(1, board.pos.moveNum);
		assertArrayEquals(startSquares(), board.pos.squares);

		// With moveMode 1 the engine opens as red, leaving black, the human, to move at moveNum 2.
		global_2.moveMode = 1;
		tapIcon(0);
		shadowOf(shownAlert()).clickOnItem(2);
		waitFor(() -> board.searchThread == null && board.pos.moveNum == 2);
		assertEquals(1, board.pos.sdPlayer);
	}

	@Test
	public void soundIconTogglesTheSound() {
		assertFalse(board.isSoundEnabled);
		tapIcon(4);
		assertTrue(board.isSoundEnabled);
		// iconState[4] is 0 with sound on and 2 with it off.
		assertEquals(0, board.iconState[4]);
		tapIcon(4);
		assertFalse(board.isSoundEnabled);
		assertEquals(2, board.iconState[4]);
	}

	@Test
	public void matingTheEngineShowsTheWinAndOkOffersANewGame() {
		// Black king d9, red rook e1, red king e0: e1d1 checks, d8 is covered and e9 would face
		// the red king, so it is mate.
		board.pos.fromFen("3k5/9/9/9/9/9/9/9/4R4/4K4 w");
		board.robotOnNewGame();
		tapMove("e1d1");
		AlertDialog alert = shownAlert();
		assertEquals(String.format(activity.getString(R.string.gameover), activity.getString(R.string.youWin)),
				shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> board.newgameDialog != null && board.newgameDialog.isShowing());
	}

	@Test
	public void puzzleIsPickedSolvedMarkedAndReset() {
		tapIcon(5);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		PosSelActivity picker = Robolectric.buildActivity(PosSelActivity.class, pick).setup().get();
		ListView list = picker.getListView();
		waitFor(() -> list.getCount() == 3);
		// Only the count of 3 is fixed, so the puzzle's index is searched for.
		int index = 0;
		while (!PUZZLE.equals(list.getItemAtPosition(index)))
			index++;
		// PostureAdapter builds the row: the name comes from the path, and the preview and
		// description are loaded from the file.
		View row = list.getAdapter().getView(index, null, list);
		assertEquals("Cannon-Pawn 5", ((TextView) row.findViewById(R.id.rowName)).getText().toString());
		assertEquals("@English:..Red to mo...", ((TextView) row.findViewById(R.id.rowDes)).getText().toString());
		PostureChessBoardView preview = row.findViewById(R.id.posOverview);
		assertEquals(Color.WHITE, preview.offBmp.getPixel(5 * 20 + 10, 9 * 20 + 10));
		assertEquals(Color.BLACK, preview.offBmp.getPixel(4 * 20 + 10, 10));
		// Taken before solving, to compare after solving and after reset.
		int unsolved = previewBackground(picker, index);

		// The click returns RESULT_OK with the path in the pos extra, which is then handed to
		// GamePlay as the picker's result.
		shadowOf(list).performItemClick(index);
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(PUZZLE, chosen.getStringExtra("pos"));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, chosen);
		waitFor(() -> board.infoDialog != null && board.infoDialog.isShowing());
		assertEquals("Cannon-Pawn 5", ((TextView) board.infoDialog.findViewById(R.id.noticeDialog_title)).getText());
		assertTrue(((TextView) board.infoDialog.findViewById(R.id.noticeDialog_text)).getText().toString()
				.startsWith("Red to move"));

		// Two moves answered by the engine, then d8e8, which ends the game, so no reply is
		// awaited.
		play("a5a9");
		play("f0e0");
		tapMove("d8e8");
		AlertDialog alert = shownAlert();
		assertTrue(activity.getSharedPreferences("VHChineseChess solved boards", 0)
				.getBoolean("posSolved:" + PUZZLE, false));

		// OK reopens the picker, whose preview now shows the solved mark.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PosSelActivity.class.getName(), again.getComponent().getClassName());
		PosSelActivity picker2 = Robolectric.buildActivity(PosSelActivity.class, again).setup().get();
		assertTrue(unsolved != previewBackground(picker2, index));
		// Reset all clears the flag and the preview returns to the unsolved background.
		shadowOf(picker2).clickMenuItem(R.id.btnResetall);
		assertFalse(PosSelActivity.sp.getBoolean("posSolved:" + PUZZLE, false));
		assertEquals(unsolved, previewBackground(picker2, index));
	}

	/** A pixel of an empty square in the row's preview, drawn from the current solved marks. */
	static int previewBackground(PosSelActivity picker, int index) {
		ListView list = picker.getListView();
		View row = list.getAdapter().getView(index, null, list);
		return ((PostureChessBoardView) row.findViewById(R.id.posOverview)).offBmp.getPixel(1, 30);
	}

	@Test
	public void aboutShowsTheVersion() {
		shadowOf(activity).clickMenuItem(R.id.btnAbout);
		assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("1.01"));
	}

	@Test
	public void pausedGameResumesWithItsMovesAndUndo() {
		play("h2e2");
		byte[] after = board.pos.squares.clone();
		// The statics are cleared again, so the position and undo history checked below cannot
		// come from them.
		stop();
		global_2.pos = null;
		global_2.rsData = null;
		start();
		assertArrayEquals(after, board.pos.squares);
		assertEquals(0, board.pos.sdPlayer);
		tapIcon(1);
		assertEquals(1, board.pos.moveNum);
		assertArrayEquals(startSquares(), board.pos.squares);
	}

	@Test
	public void quickPauseAndResumeKeepsTheGameAndTheEngine() {
		play("h2e2");
		byte[] after = board.pos.squares.clone();
		// An immediate resume keeps the board, and the next move still gets an engine reply.
		controller.pause().resume();
		waitFor(() -> board.isReady() && board.pd_calling == 0);
		assertArrayEquals(after, board.pos.squares);
		play("h0g2");
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void noticeTitleIsScaledFromItsOwnSize() {
		NoticeDialog notice = new NoticeDialog(activity);
		TextView text = notice.findViewById(R.id.noticeDialog_text);
		TextView title = notice.findViewById(R.id.noticeDialog_title);
		// Under hdpi the title's size must be 1.4 times the body's, within 0.01 px.
		assertEquals(text.getTextSize() * 1.4f, title.getTextSize(), 0.01f);
	}

	@Test
	public void gameOverDialogFitsItsMessageAndTakesTaps() {
		boolean[] ran = { false };
		GameOverDialog dialog = new GameOverDialog(activity).setMsg("You win!")
				.setPositiveButton((d, which) -> ran[0] = true);
		dialog.show();
		// 100 ms of looper time lets the dialog lay out so the message size is fitted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AutoResizeTextView msg = dialog.findViewById(R.id.gameOverDialog_msg);
		ImageView bg = dialog.findViewById(R.id.gameOverDialog_bg);
		assertEquals("You win!", msg.getText().toString());
		assertTrue(msg.getTextSize() > 30);
		assertTrue(msg.getLayout().getHeight() <= bg.getHeight() - msg.getPaddingTop() - msg.getPaddingBottom());

		// ACTION_UP taps at 80% of the background's height: the middle does nothing, while a
		// quarter of the width runs the positive listener and closes.
		float y = bg.getBottom() * 0.8f;
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bg.getWidth() * 0.5f, y, 0));
		assertTrue(dialog.isShowing());
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bg.getWidth() * 0.25f, y, 0));
		assertTrue(ran[0]);
		assertFalse(dialog.isShowing());

		// Shown again, a tap at 70% of the width closes it without the listener.
		ran[0] = false;
		dialog.show();
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bg.getWidth() * 0.7f, y, 0));
		assertFalse(ran[0]);
		assertFalse(dialog.isShowing());
	}
}
