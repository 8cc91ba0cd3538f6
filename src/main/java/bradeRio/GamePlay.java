/*
 * Main activity hosting the ChessBoard. It restores saved board state on resume and saves it on a
 * background thread at pause. It also loads postures picked in PosSelActivity, records solved
 * postures and offers an about dialog showing the app version. The resumedfrompossel flag stops
 * onResume from overwriting a posture that was just loaded with the saved state.
 */
package bradeRio;

import Views.ChessBoard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import global.global_2;

import vn.ixrovan.android.game.VHChineseChess.R;

public class GamePlay extends Activity {
	ChessBoard board;
    static final int REQ_POSSEL=1;
	static String APP_VERSION="v1.01";
    AlertDialog aboutDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(board=new ChessBoard(this));
	    try {
	    	// Replaces the default with the installed versionName, or with "Unknow" if the lookup
	    	// throws.
	    	APP_VERSION=
	    		this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        	APP_VERSION="Unknow";
		}
	    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The version fills the format placeholder in the about text. The dialog cannot be
        // cancelled, so it closes only through Ok.
        builder.setMessage(String.format(getResources().getText(R.string.txtabout).toString(),
        		APP_VERSION)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
               }
        });
        aboutDialog = builder.create();
	}
	boolean resumedfrompossel=false;
	/** The background thread of the last onPause, which onResume waits for. */
	Thread unloading;
	@Override
	public void onResume() {
	    super.onResume();
	    if (unloading != null) {
	    	try {
	    		// Waits for the previous pause's unload and save to finish, so readState sees what
	    		// was saved.
	    		unloading.join();
	    	} catch (InterruptedException e) {
	    	}
	    }
	    board.onLoading();
	    
	    // onActivityResult runs before onResume when returning from the picker. So after a posture
	    // is loaded, the saved state is skipped once and the flag is cleared.
	    if (!resumedfrompossel)
	    {
	    	board.readState(getPreferences(MODE_PRIVATE));
	    }
	    else resumedfrompossel=false;
	}
	
	@Override
	public void onPause() {
		// Unloading and saving run on a background thread, so they may still be running after the
		// activity is paused; onResume waits for them.
		unloading = new Thread()
		{
			public void run()
			{
				board.onUnloading();
				board.saveState(getPreferences(MODE_PRIVATE));
			}
		};
		// super.onPause is reached while the save may still be running on the thread.
		unloading.start();
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.gamemenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.btnAbout:aboutDialog.show();return true;
	    default:return super.onOptionsItemSelected(item);
	    }
	}
	public void handleSelPosture()
	{
		Intent intent = new Intent(this, PosSelActivity.class);
	    // The chosen path comes back in onActivityResult under REQ_POSSEL.
	    startActivityForResult(intent, REQ_POSSEL);
	}
	public void onPostureSolved()
	{
		SharedPreferences sp =
			getSharedPreferences("VHChineseChess solved boards", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=sp.edit();
		// Marks global_2.posFile as solved in the same preferences file that PosSelActivity shares
		// and that its reset-all menu clears.
		ed.putBoolean("posSolved:"+global_2.posFile, true);
		ed.commit();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((requestCode==REQ_POSSEL)&&
			(resultCode==Activity.RESULT_OK))
		{
			// Switches to posture mode, then loads the file path passed back in the "pos" extra.
			global_2.posmode=1;
			System.out.println("onPos");
			board.onLoading();
			board.onPosMode(data.getExtras().getString("pos"));
			resumedfrompossel=true;
		}
	}
}
