package pririlin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * A Xiangqi position with its move history. Squares use a 16x16 layout: files 3..11 (a..i) left
 * to right, ranks 3..12 top to bottom, black at the top and red at the bottom.
 */
public class Position {
	/**
	 * History entries run 0..2047 and entry 0 holds the starting position, so at most 2047 moves
	 * are recorded.
	 */
	private static final int MAX_MOVE_NUM = 2048;

	private static final int PIECE_KING = 0;
	private static final int PIECE_ADVISOR = 1;
	private static final int PIECE_ELEPHANT = 2;
	private static final int PIECE_HORSE = 3;
	private static final int PIECE_ROOK = 4;
	private static final int PIECE_CANNON = 5;

	/** A repetition value for the side that alone checked perpetually, which loses; a draw is 0. */
	private static final int BAN_VALUE = 9900;

	/** Index = handicap: the standard opening, then black without one horse, both, both and both chariots. */
	public static final String[] STARTUP_FEN = {
			"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
			"rnbakab1r/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
			"r1bakab1r/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
			"2bakab2/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1" };

	private static final String FEN_PIECES = "KABNRCP";
	/**
	 * Indexed by piece type, king first and pawn last. The king's 0 keeps it out of the material
	 * totals.
	 */
	private static final int[] PIECE_VALUE = { 0, 20, 20, 40, 90, 45, 10 };

	/** Fixed hash tables, the same in every run because saved games store the keys. */
	private static final int[][] KEY_TABLE = new int[24][256];
	private static final int[][] LOCK_TABLE = new int[24][256];
	private static final int KEY_SIDE, LOCK_SIDE;

	static {
		Random rnd = new Random(0x5A0B1C2DL);
		// Each square draws its key and then its lock, in this order. Reordering the draws changes
		// every stored key.
		for (int pc = 0; pc < 24; pc++)
			for (int sq = 0; sq < 256; sq++) {
				KEY_TABLE[pc][sq] = rnd.nextInt();
				LOCK_TABLE[pc][sq] = rnd.nextInt();
			}
		KEY_SIDE = rnd.nextInt();
		LOCK_SIDE = rnd.nextInt();
	}

	public static boolean IN_BOARD(int sq) {
		int x = FILE_X(sq), y = RANK_Y(sq);
		// The board sits inside a border of unused squares: a0 is COORD_XY(3, 12) = 195 and i9 is
		// COORD_XY(11, 3) = 59.
		return sq >= 0 && sq < 256 && x >= 3 && x <= 11 && y >= 3 && y <= 12;
	}

	private static boolean IN_FORT(int sq) {
		int x = FILE_X(sq), y = RANK_Y(sq);
		// The palace is files 6..8: ranks 3..5 for black and 10..12 for red. The side is not
		// checked here.
		return x >= 6 && x <= 8 && ((y >= 3 && y <= 5) || (y >= 10 && y <= 12));
	}

	/** Red's half is ranks 8..12, black's ranks 3..7. */
	private static boolean HOME_HALF(int sq, int sd) {
		// Bit 0x80 is set for exactly ranks 8 and up.
		return ((sq & 0x80) != 0) == (sd == 0);
	}

	public static int COORD_XY(int x, int y) {
		return x + (y << 4);
	}

	public static int FILE_X(int sq) {
		return sq & 15;
	}

	public static int RANK_Y(int sq) {
		return sq >> 4;
	}

	public static int SQUARE_FLIP(int sq) {
		// This mirrors file and rank together, x to 14 - x and y to 15 - y: a0 (195) becomes i9
		// (59).
		return 254 - sq;
	}

	public static int SIDE_TAG(int sd) {
		// Red pieces are 8..14 and black 16..22, tag plus type 0..6. So pc & 7 is the type and pc
		// & SIDE_TAG(sd) tells the side.
		return 8 + (sd << 3);
	}

	public static int MOVE(int sqSrc, int sqDst) {
		// The low byte is the source and the high byte the destination. No board square is 0, so
		// the value 0 never stands for a real move.
		return sqSrc + (sqDst << 8);
	}

	public static int SRC(int mv) {
		return mv & 255;
	}

	public static int DST(int mv) {
		return mv >> 8;
	}

	/** ICCS text such as "h2e2": file a..i, rank 0..9 counted from red's side. */
	public static String move_to_iccs_str(int mv) {
		int src = SRC(mv), dst = DST(mv);
		// h2e2 is square (10, 10) = 170 to (7, 10) = 167. Rank 0 is y 12, red's back rank.
		return new String(new char[] { (char) ('a' + FILE_X(src) - 3), (char) ('0' + 12 - RANK_Y(src)),
				(char) ('a' + FILE_X(dst) - 3), (char) ('0' + 12 - RANK_Y(dst)) });
	}

	public static int iccs_str_to_move(String s) {
		// Expects at least four characters, or charAt throws; letters and digits are not
		// range-checked.
		int src = COORD_XY(s.charAt(0) - 'a' + 3, 12 - (s.charAt(1) - '0'));
		int dst = COORD_XY(s.charAt(2) - 'a' + 3, 12 - (s.charAt(3) - '0'));
		return MOVE(src, dst);
	}

	public byte[] squares = new byte[256];
	public int sdPlayer;
	public int zobristKey, zobristLock;
	public int vlWhite, vlBlack;
	public int moveNum = 1, distance, rmoveNum;
	public int[] mvList = new int[MAX_MOVE_NUM];
	public int[] pcList = new int[MAX_MOVE_NUM];
	public int[] keyList = new int[MAX_MOVE_NUM];
	public boolean[] chkList = new boolean[MAX_MOVE_NUM];
	public int[] rmvList = new int[MAX_MOVE_NUM];
	public String[] moveLine = new String[MAX_MOVE_NUM];
	public String[] rmoveLine = new String[MAX_MOVE_NUM];

	/** Empties the board; the move history stays as it is. */
	public void clearBoard() {
		for (int sq = 0; sq < 256; sq++)
			squares[sq] = 0;
		sdPlayer = 0;
		zobristKey = zobristLock = 0;
		vlWhite = vlBlack = 0;
		rmoveNum = 0;
	}

	/** Starts a fresh history from the position now on the board. */
	private void setIrrev() {
		moveNum = 1;
		distance = 0;
		// Move 0 in entry 0 stops repStatus's backward scan at the start of the history.
		mvList[0] = pcList[0] = 0;
		keyList[0] = zobristKey;
		chkList[0] = checked();
	}

	public void changeSide() {
		sdPlayer = 1 - sdPlayer;
		// Key and lock both flip with the side to move, so equal boards with different sides to
		// move hash apart.
		zobristKey ^= KEY_SIDE;
		zobristLock ^= LOCK_SIDE;
	}

	public void addPiece(int sq, int pc) {
		togglePiece(sq, pc, 1);
	}

	private void delPiece(int sq, int pc) {
		togglePiece(sq, pc, -1);
	}

	private void togglePiece(int sq, int pc, int sign) {
		// Adding assumes an empty square and removing assumes pc is the piece there. XOR with the
		// same entry cancels, so removing and re-adding restores both hashes.
		squares[sq] = (byte) (sign > 0 ? pc : 0);
		zobristKey ^= KEY_TABLE[pc][sq];
		zobristLock ^= LOCK_TABLE[pc][sq];
		// pc must be a real piece, 8..14 or 16..22; 0 would index PIECE_VALUE at -8.
		if (pc < 16)
			vlWhite += sign * PIECE_VALUE[pc - 8];
		else
			vlBlack += sign * PIECE_VALUE[pc - 16];
	}

	public void fromFen(String fen) {
		clearBoard();
		int x = 3, y = 3, i = 0;
		// The board part ends at the first space. A character that is not a piece letter still
		// advances one file.
		for (; i < fen.length() && fen.charAt(i) != ' '; i++) {
			char c = fen.charAt(i);
			if (c == '/') {
				x = 3;
				y++;
			} else if (c >= '1' && c <= '9') {
				x += c - '0';
			} else {
				int type = FEN_PIECES.indexOf(Character.toUpperCase(c));
				// Pieces past file 11 or rank 12 are dropped rather than written outside the
				// board.
				if (type >= 0 && x <= 11 && y <= 12)
					addPiece(COORD_XY(x, y), (Character.isUpperCase(c) ? SIDE_TAG(0) : SIDE_TAG(1)) + type);
				x++;
			}
		}
		// Only a 'b' right after the first space gives black the move; "w", anything else or
		// nothing leaves red.
		if (i + 1 < fen.length() && fen.charAt(i + 1) == 'b')
			changeSide();
		// The history restarts here, so moves made before loading cannot be undone.
		setIrrev();
	}

	public String toFen() {
		StringBuilder fen = new StringBuilder();
		for (int y = 3; y <= 12; y++) {
			int empty = 0;
			for (int x = 3; x <= 11; x++) {
				int pc = squares[COORD_XY(x, y)];
				if (pc == 0) {
					empty++;
					continue;
				}
				if (empty > 0)
					fen.append(empty);
				empty = 0;
				// pc & 7 picks the letter: red upper case, black lower case.
				char c = FEN_PIECES.charAt(pc & 7);
				fen.append(pc < 16 ? c : Character.toLowerCase(c));
			}
			if (empty > 0)
				fen.append(empty);
			if (y < 12)
				fen.append('/');
		}
		// Only board and side are written; the start FEN's "- - 0 1" fields are not.
		return fen.append(sdPlayer == 0 ? " w" : " b").toString();
	}

	/**
	 * Loads a position file: title, description, 90 board bytes (0 empty, 1..7 black, 8..14 red,
	 * king to pawn), the side to move. Returns the description.
	 */
	public String fromStream(String fn) throws IOException {
		// A missing resource gives null, and the first read then throws NullPointerException.
		InputStream in = getClass().getResourceAsStream(fn);
		try {
			in.skip(Util.readShort(in));
			int n = Util.readShort(in);
			// One byte per description character.
			char[] des = new char[n];
			for (int i = 0; i < n; i++)
				des[i] = (char) in.read();
			clearBoard();
			for (int y = 3; y <= 12; y++)
				for (int x = 3; x <= 11; x++) {
					// read() gives -1 at the end of the stream, so a short board leaves the
					// remaining squares empty.
					int code = in.read();
					if (code > 0)
						addPiece(COORD_XY(x, y), code < 8 ? SIDE_TAG(1) + code - 1 : SIDE_TAG(0) + code - 8);
				}
			// Any nonzero byte, and also -1 at the end of the stream, gives black the move.
			if (in.read() != 0)
				changeSide();
			setIrrev();
			return new String(des);
		} finally {
			in.close();
		}
	}

	/** The piece's own rule for a move from sqSrc to sqDst, whatever side is to move. */
	private boolean pieceRule(int sqSrc, int sqDst) {
		int pc = squares[sqSrc];
		int dx = FILE_X(sqDst) - FILE_X(sqSrc), dy = RANK_Y(sqDst) - RANK_Y(sqSrc);
		int adx = Math.abs(dx), ady = Math.abs(dy);
		switch (pc & 7) {
		case PIECE_KING:
			// The king's one step inside the palace; kings facing each other are handled in
			// attacked.
			return IN_FORT(sqDst) && adx + ady == 1;
		case PIECE_ADVISOR:
			return IN_FORT(sqDst) && adx == 1 && ady == 1;
		case PIECE_ELEPHANT:
			// Elephant: both squares must be in the same half (bit 0x80), and the eye at the
			// midpoint must be empty. c0 (197) to e2 (167) has its eye at 182, d1.
			return adx == 2 && ady == 2 && ((sqSrc ^ sqDst) & 0x80) == 0 && squares[(sqSrc + sqDst) >> 1] == 0;
		case PIECE_HORSE:
			if (adx + ady != 3 || adx == 0 || ady == 0)
				return false;
			// The horse's leg is the neighbour in the two-square direction: dy or dx of ±2 shifts
			// to ±1.
			return squares[ady == 2 ? sqSrc + (dy >> 1 << 4) : sqSrc + (dx >> 1)] == 0;
		case PIECE_ROOK:
		case PIECE_CANNON:
			if (dx != 0 && dy != 0)
				return false;
			int between = countBetween(sqSrc, sqDst, dx == 0 ? 16 : 1);
			// A rook, or a cannon moving to an empty square, needs a clear line; a cannon capture
			// needs exactly one screen.
			if ((pc & 7) == PIECE_ROOK || squares[sqDst] == 0)
				return between == 0;
			return between == 1;
		default: // pawn
			int sd = pc < 16 ? 0 : 1;
			// A pawn steps forward, up for red and down for black. It may step sideways only once
			// it stands outside its own half. It never steps back.
			if (sqDst == sqSrc + (sd == 0 ? -16 : 16))
				return true;
			return !HOME_HALF(sqSrc, sd) && ady == 0 && adx == 1;
		}
	}

	/** Pieces strictly between two squares on one rank (step 1) or file (step 16). */
	private int countBetween(int sqSrc, int sqDst, int step) {
		// Both squares must differ and lie on one line, or the loop walks off the board.
		if (sqDst < sqSrc)
			step = -step;
		int between = 0;
		for (int sq = sqSrc + step; sq != sqDst; sq += step)
			if (squares[sq] != 0)
				between++;
		return between;
	}

	public boolean legalMove(int mv) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		// The board range is checked before any square is read.
		if (!IN_BOARD(sqSrc) || !IN_BOARD(sqDst))
			return false;
		int self = SIDE_TAG(sdPlayer);
		// The source must hold a piece of the side to move, and the destination must not.
		// Self-check is left to makeMove.
		if ((squares[sqSrc] & self) == 0 || (squares[sqDst] & self) != 0)
			return false;
		return pieceRule(sqSrc, sqDst);
	}

	/** Whether the king of side sd is attacked, kings facing on an open file included. */
	private boolean attacked(int sd) {
		int king = SIDE_TAG(sd) + PIECE_KING, opp = SIDE_TAG(1 - sd);
		int sqKing = 0;
		// With no such king on the board, the side counts as not attacked.
		while (sqKing < 256 && squares[sqKing] != king)
			sqKing++;
		if (sqKing == 256)
			return false;
		for (int sq = 0; sq < 256; sq++) {
			int pc = squares[sq];
			if ((pc & opp) == 0)
				continue;
			// An enemy king attacks only by facing along an open file. Every other piece attacks
			// by its own move rule.
			if ((pc & 7) == PIECE_KING ? FILE_X(sq) == FILE_X(sqKing) && countBetween(sq, sqKing, 16) == 0
					: pieceRule(sq, sqKing))
				return true;
		}
		return false;
	}

	/** The side to move is in check now. */
	public boolean checked() {
		return attacked(sdPlayer);
	}

	/** The last move gave check. */
	public boolean inCheck() {
		// At the start of a history this reads entry 0: whether the side to move began in check.
		return chkList[moveNum - 1];
	}

	/** The last move captured. */
	public boolean captured() {
		return pcList[moveNum - 1] > 0;
	}

	private int movePiece(int mv) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		int pcCaptured = squares[sqDst];
		if (pcCaptured > 0)
			delPiece(sqDst, pcCaptured);
		int pc = squares[sqSrc];
		delPiece(sqSrc, pc);
		addPiece(sqDst, pc);
		return pcCaptured;
	}

	private void undoMovePiece(int mv, int pcCaptured) {
		int sqSrc = SRC(mv), sqDst = DST(mv);
		int pc = squares[sqDst];
		delPiece(sqDst, pc);
		addPiece(sqSrc, pc);
		if (pcCaptured > 0)
			addPiece(sqDst, pcCaptured);
	}

	/** Makes the move; a move that leaves the mover's own king attacked is taken back and refused. */
	public boolean makeMove(int mv) {
		// keyList keeps the key from before the move, while the mover is still to move; repStatus
		// compares against it.
		int key = zobristKey;
		int pcCaptured = movePiece(mv);
		// Piece rules are not checked here, so the move must already pass legalMove. Before
		// changeSide, checked() looks at the mover's own king.
		if (checked()) {
			undoMovePiece(mv, pcCaptured);
			return false;
		}
		changeSide();
		keyList[moveNum] = key;
		mvList[moveNum] = mv;
		pcList[moveNum] = pcCaptured;
		// After changeSide, checked() looks at the opponent, so this records whether the move gave
		// check.
		chkList[moveNum] = checked();
		moveNum++;
		distance++;
		return true;
	}

	public void undoMakeMove() {
		// Needs at least one recorded move; at moveNum 1 this would undo the empty entry 0.
		moveNum--;
		distance--;
		changeSide();
		undoMovePiece(mvList[moveNum], pcList[moveNum]);
	}

	/** The side to move has no move that keeps its king safe: in Xiangqi that loses, in check or not. */
	public boolean isMate() {
		int self = SIDE_TAG(sdPlayer);
		for (int sqSrc = 0; sqSrc < 256; sqSrc++) {
			if ((squares[sqSrc] & self) == 0)
				continue;
			for (int sqDst = 0; sqDst < 256; sqDst++) {
				int mv = MOVE(sqSrc, sqDst);
				if (legalMove(mv)) {
					int pcCaptured = movePiece(mv);
					boolean safe = !checked();
					undoMovePiece(mv, pcCaptured);
					if (safe)
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * 0 unless the position with the same side to move already stood recur times within the run
	 * of non-capturing moves leading to it; then 1, +2 when every move of the side to move in that
	 * run gave check, +4 when every move of the other side did.
	 */
	public int repStatus(int recur) {
		boolean selfSide = false, perpCheck = true, oppPerpCheck = true;
		// Walks back from the last move, which the other side made. It stops at a capture or at
		// entry 0's move 0. Example: after a0a1, i8i7, a1a0, i7i8 the start position recurs once,
		// so repStatus(1) is 1 and repStatus(2) is 0.
		for (int i = moveNum - 1; mvList[i] > 0 && pcList[i] == 0; i--) {
			if (selfSide) {
				perpCheck = perpCheck && chkList[i];
				if (keyList[i] == zobristKey && --recur == 0)
					return 1 + (perpCheck ? 2 : 0) + (oppPerpCheck ? 4 : 0);
			} else {
				oppPerpCheck = oppPerpCheck && chkList[i];
			}
			selfSide = !selfSide;
		}
		return 0;
	}

	/** From the side to move's view: the one who alone checked perpetually loses, else a draw. */
	public int repValue(int status) {
		// Bit 2 gives -9900, bit 4 gives +9900, and both together cancel to a draw of 0.
		return ((status & 2) == 0 ? 0 : -BAN_VALUE) + ((status & 4) == 0 ? 0 : BAN_VALUE);
	}
}
