/*
 * Command-line tool that prints the move list stored in one posture file. It skips the title and
 * description strings and the next 91 bytes, then reads a move count followed by four-byte moves.
 */
package sol;

import java.io.File;
import java.io.FileInputStream;

import pririlin.Util;

public final class ViewSolution {
	public static void main(String[] args) throws Exception
	{
		FileInputStream in=new FileInputStream(new File("assets/pos/Cannon-Pawn 5.vh"));
		in.skip(Util.readShort(in));
		in.skip(Util.readShort(in));
		in.skip(91);
		int n=in.read();
		byte move[]=new byte[4];
		for (int ni=0;ni<n;ni++)
		{
			in.read(move, 0, 4);
			if (ni%2==1) System.out.print("  ");
			// Each move is a row-and-column pair for the source square and then for the target
			// square. Column 0 prints as 'a' and row r prints as 10-r, so the bytes 9,4,7,4 print
			// "e1 - e3". Every second move is indented.
			System.out.print(String.format("%d. %c%d - %c%d\r\n",
					ni+1,move[1]+'a',10-move[0],move[3]+'a',10-move[2]));
		}
		in.close();
	}
}
