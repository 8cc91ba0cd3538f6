/*
 * Checks Position alone, with no Android code: piece rules, refusal of self-check, mate without
 * check, repetition, FEN and ICCS, undo and the full history. The helpers at, legal and play load
 * a FEN, test one move, or make moves that must all succeed.
 */
package pririlin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PositionTest {
	static Position at(String fen) {
		Position pos = new Position();
		pos.fromFen(fen);
		return pos;
	}

	static boolean legal(String fen, String iccs) {
		return at(fen).legalMove(Position.iccs_str_to_move(iccs));
	}

	static void play(Position pos, String... moves) {
		for (String iccs : moves)
			assertTrue(iccs, pos.makeMove(Position.iccs_str_to_move(iccs)));
	}

	@Test
	public void eachPieceMovesByItsRule() {
		String horse = "4k4/9/9/9/9/9/9/9/9/1N2K4 w", horseLeg = "4k4/9/9/9/9/9/9/9/1P7/1N2K4 w";
		// The horse on b0 first steps to its leg square: b1 for c2 and a2, c0 for d1, so the pawn
		// on b1 blocks only the first two.
		assertTrue(legal(horse, "b0c2") && legal(horse, "b0d1"));
		assertFalse(legal(horseLeg, "b0c2") || legal(horseLeg, "b0a2") || legal(horse, "b0c1"));
		assertTrue(legal(horseLeg, "b0d1"));

		String elephant = "4k4/9/9/9/9/2B6/9/9/9/2B1K4 w";
		assertTrue(legal(elephant, "c0e2") && legal(elephant, "c4a2"));
		// c4e6 would cross the river, since rank 4 is row 8 with bit 0x80 and rank 6 is row 6
		// without it; the next position blocks c0e2 at its eye d1.
		assertFalse(legal(elephant, "c4e6") || legal(elephant, "c0d1"));
		assertFalse(legal("4k4/9/9/9/9/9/9/9/3P5/2B1K4 w", "c0e2"));

		String lines = "4k4/9/1p7/9/1p7/9/9/1C7/9/R3K4 w";
		// The cannon moves freely to b4 but captures on b7 only over the screen on b5; b2b5 has no
		// screen, and b2b9 lands empty beyond two pieces.
		assertTrue(legal(lines, "b2b4") && legal(lines, "b2b7") && legal(lines, "a0a9"));
		assertFalse(legal(lines, "b2b5") || legal(lines, "b2b9") || legal(lines, "b2c3"));
		assertFalse(legal("4k4/9/9/9/1p7/9/9/1C7/9/4K4 w", "b2b5"));
		assertFalse(legal("4k4/9/9/9/9/9/9/9/P8/R3K4 w", "a0a5"));

		String pawns = "4k4/9/9/9/4P4/9/4P4/9/9/4K4 w";
		// e3 is still on red's half and may only advance; e5 has crossed and may also step
		// sideways, never back.
		assertTrue(legal(pawns, "e3e4") && legal(pawns, "e5d5") && legal(pawns, "e5e6"));
		assertFalse(legal(pawns, "e3d3") || legal(pawns, "e3e2") || legal(pawns, "e5e4"));
		assertTrue(legal("4k4/9/9/9/9/9/4p4/9/9/3K5 b", "e3d3"));

		String palace = "4k4/9/9/9/9/9/9/9/9/3AK4 w";
		assertTrue(legal(palace, "e0e1") && legal(palace, "d0e1"));
		assertFalse(legal(palace, "e0d1") || legal(palace, "d0c1") || legal(palace, "e0d0"));
		assertFalse(legal("4k4/9/9/9/9/9/9/9/9/3K5 w", "d0c0"));
		assertFalse("black's piece with red to move", legal(pawns, "e9e8"));
	}

	@Test
	public void makeMoveRefusesSelfCheckAndFacingKings() {
		// Moving the rook off the e-file exposes the red king to the black rook on e8, so makeMove
		// undoes it.
		Position pinned = at("3k5/4r4/9/9/9/9/4R4/9/9/4K4 w");
		byte[] before = pinned.squares.clone();
		assertTrue(pinned.legalMove(Position.iccs_str_to_move("e3a3")));
		assertFalse(pinned.makeMove(Position.iccs_str_to_move("e3a3")));
		assertArrayEquals(before, pinned.squares);
		assertEquals(0, pinned.sdPlayer);
		assertEquals(1, pinned.moveNum);
		assertFalse(at("3k5/9/9/9/9/9/9/9/9/4K4 w").makeMove(Position.iccs_str_to_move("e0d0")));
	}

	@Test
	public void noMoveLosesInCheckOrNot() {
		Position mate = at("3k5/9/9/9/9/9/9/9/4R4/4K4 w");
		assertFalse(mate.isMate());
		play(mate, "e1d1");
		assertTrue(mate.inCheck() && mate.checked() && mate.isMate());
		// d9 is not attacked, but e9 faces the red king and the pawn covers d8, so black has no
		// move.
		Position stalemate = at("3k5/2P6/9/9/9/9/9/9/9/4K4 b");
		assertFalse(stalemate.checked());
		assertTrue(stalemate.isMate());
	}

	@Test
	public void repetitionTellsPerpetualCheckFromADraw() {
		Position quiet = at("5k3/8r/9/9/9/9/9/9/9/R2K5 w");
		play(quiet, "a0a1", "i8i7", "a1a0", "i7i8");
		assertEquals(1, quiet.repStatus(1));
		assertEquals(0, quiet.repStatus(2));
		int draw = quiet.repValue(quiet.repStatus(1));
		assertTrue(draw > -9800 && draw < 9800);

		Position checks = at("R3k4/9/9/9/9/9/9/9/9/5K3 b");
		// Red checks on every move: with black to move the opponent alone checked, status 1+4, a
		// win; one more black move leaves red to move with 1+2, a loss.
		play(checks, "e9e8", "a9a8", "e8e9", "a8a9", "e9e8", "a9a8", "e8e9", "a8a9");
		assertEquals(1 + 4, checks.repStatus(2));
		assertTrue(checks.repValue(checks.repStatus(2)) > 9800);
		play(checks, "e9e8");
		assertEquals(1 + 2, checks.repStatus(2));
		assertTrue(checks.repValue(checks.repStatus(2)) < -9800);
		int both = checks.repValue(1 + 2 + 4);
		assertTrue(both > -9800 && both < 9800);
	}

	@Test
	public void fenAndIccsBothWays() {
		assertEquals("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w",
				at(Position.STARTUP_FEN[0]).toFen());
		Position black = at("3k5/2P6/9/9/9/9/9/9/9/4K4 b");
		assertEquals(1, black.sdPlayer);
		assertEquals("3k5/2P6/9/9/9/9/9/9/9/4K4 b", black.toFen());
		assertEquals(Position.SIDE_TAG(1), black.squares[Position.COORD_XY(6, 3)]);
		int[] blackPieces = { 16, 15, 14, 12 };
		for (int handicap = 0; handicap < 4; handicap++) {
			int n = 0;
			for (byte pc : at(Position.STARTUP_FEN[handicap]).squares)
				n += pc >= 16 ? 1 : 0;
			assertEquals(blackPieces[handicap], n);
		}
		int mv = Position.iccs_str_to_move("h2e2");
		assertEquals(Position.MOVE(Position.COORD_XY(10, 10), Position.COORD_XY(7, 10)), mv);
		assertEquals("h2e2", Position.move_to_iccs_str(mv));
		assertEquals("b9c7", Position.move_to_iccs_str(Position.iccs_str_to_move("b9c7")));
	}

	@Test
	public void undoRestoresBoardSideKeysAndMaterial() {
		Position pos = at(Position.STARTUP_FEN[0]);
		play(pos, "h2e2", "h9g7");
		Position before = at(pos.toFen());
		// The cannon takes the e6 pawn over red's own e3 pawn; undo must match a position rebuilt
		// from FEN.
		play(pos, "e2e6");
		assertTrue(pos.captured() && pos.inCheck() == pos.checked());
		assertTrue(pos.vlBlack < before.vlBlack);
		pos.undoMakeMove();
		assertArrayEquals(before.squares, pos.squares);
		assertEquals(before.sdPlayer, pos.sdPlayer);
		assertEquals(before.zobristKey, pos.zobristKey);
		assertEquals(before.zobristLock, pos.zobristLock);
		assertEquals(before.vlBlack, pos.vlBlack);
		assertEquals(3, pos.moveNum);
		assertEquals(2, pos.distance);
	}

	@Test
	public void historyHoldsTheMovesUpToTheDrawLimit() {
		Position pos = at(Position.STARTUP_FEN[0]);
		String[] cycle = { "b0c2", "b9c7", "c2b0", "c7b9" };
		// Four horse moves return to the start, repeated until moveNum reaches 2048, the history
		// length.
		for (int i = 0; pos.moveNum < 2048; i++)
			play(pos, cycle[i % 4]);
		assertFalse(pos.isMate());
		assertTrue(pos.repStatus(3) > 0);
	}
}
