/*
 * Lists the posture files under assets/pos and returns the tapped path as the "pos" extra with
 * RESULT_OK. It keeps the solved-boards preferences in a static field that the thumbnail view
 * reads. It shows a progress dialog while the list fills, and its menu can clear every solved
 * mark.
 */
package bradeRio;

import Posture.PostureAdapter;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import vn.ixrovan.android.game.VHChineseChess.R;

public class PosSelActivity extends ListActivity {
	
	ArrayList <String> fileList;
	PostureAdapter posAdapter;
	/**
	 * Set on the first onCreate and kept afterwards. PostureChessBoardView reads it when rows
	 * draw.
	 */
	public static SharedPreferences sp=null;
	private Runnable returnRes = new Runnable() {
	    public void run() {
	    	try
	    	{
	    		// Each name gets the "/assets/pos/" prefix, the path form PostureChessBoardView
	    		// passes to getResourceAsStream.
	    		String[] list=getAssets().list("pos");
	    		for (int i=0;i<list.length;i++)
	    			fileList.add("/assets/pos/"+list[i]);
	    	}
	    	catch (Exception e)
	    	{
	    		
	    	}
	    	posAdapter.notifyDataSetChanged();
	    	// Balances the setLoading call made in onCreate.
	    	setLoadingfinished();
	    }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.possel);
	    setLoading();
	    
	    if (sp==null)
	    	sp=getSharedPreferences(
	    		"VHChineseChess solved boards",
	    		Context.MODE_PRIVATE);
	    
	    fileList=new ArrayList<String>();
	    posAdapter=new PostureAdapter(this, R.layout.posselrow, fileList);
	    setListAdapter(posAdapter);
	    
	    // Called from the UI thread, so the runnable runs at once and the list is filled before
	    // onCreate returns.
	    runOnUiThread(returnRes);
	    
	    ListView lv=getListView();
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	  public void onItemClick(AdapterView<?> parent, View view, 
  	        int position, long id) {
      		  Intent in=new Intent();
      		  in.putExtra("pos",fileList.get(position));
      		  setResult(Activity.RESULT_OK, in);
      		  finish();
      	  }
      	});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.posselmenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.btnResetall:
	    	// Clears every solved mark, and the notify makes the rows redraw with the unsolved
	    	// background.
	    	sp.edit().clear().commit();
	    	posAdapter.notifyDataSetChanged();
	    	return true;
	    default:return super.onOptionsItemSelected(item);
	    }
	}
	
	ProgressDialog pd;
	int pd_calling=0;
	synchronized void setLoading()
	{
		// The counter makes nested calls share one dialog. It is shown only when the count goes
		// from 0 to 1, and it is reused once created. Every setLoading needs a matching
		// setLoadingfinished.
		if (pd_calling++==0)
		{
			if (pd==null)
			{
				pd=ProgressDialog.show(this, "Please wait...", "Initializing...",true,false);
			}
			else pd.show();
		}
	}
	synchronized void setLoadingfinished()
	{
		// The dialog is dismissed only when the last pending call finishes.
		if (--pd_calling==0) pd.dismiss();
	}
}
