package Posture;

import Views.PostureChessBoardView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import vn.ixrovan.android.game.VHChineseChess.R;

/**
 * Rows of the position picker: the position's name, its preview and its description.
 */
public class PostureAdapter extends ArrayAdapter<String> {
	int rowLayout;

	public PostureAdapter(Context context, int rowLayout, List<String> paths) {
		super(context, rowLayout, paths);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given; otherwise inflates one unattached, since the list
		// itself adds it to parent.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		// "/assets/pos/Cannon-Pawn 5.vh" is shown as "Cannon-Pawn 5".
		String path = getItem(position);
		// The name runs from after the last '/' and drops the 3-character extension.
		String name = path.substring(path.lastIndexOf("/") + 1);
		((TextView) row.findViewById(R.id.rowName)).setText(name.substring(0, name.length() - 3));
		PostureChessBoardView preview = (PostureChessBoardView) row.findViewById(R.id.posOverview);
		// The preview gets this row's own description view, so each row shows the description of
		// its own file.
		preview.setFileDir(path, (TextView) row.findViewById(R.id.rowDes));
		// A recycled row may still show another file's board, so the preview is asked to redraw.
		preview.invalidate();
		return row;
	}
}
