/*
 * Lists Kostenstelle entries from the server and lets the user pick one. When the extra "Activity"
 * is "Edit", a tap only returns the chosen id and text to the caller through setResult. Otherwise
 * a tap sends a change request, and the activity finishes once the reply arrives. GetOverview sets
 * a parsing listener on the connection and sends one of three list requests, chosen by mode and
 * server version. The parsed rows go to KostenstelleArrayAdapter, and the active entry is scrolled
 * into view. The search text and the visibility of the search bar are stored in the settings.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KostenstelleActivity extends ListActivity implements View.OnKeyListener
{
    private KostenstelleArrayAdapter mobjKostenstelleAdapter = null;
    private clsConnection mobjConnection = null;
    /**
     * Index of the active entry, set while parsing an array reply and passed to setSelection; a
     * single-object reply leaves it unchanged.
     */
    private int mintScrollTo = 0;
    /**
     * Kept as a field so that Search can take its window token to hide the keyboard.
     */
    private TextView txtSearch = null;

    /**
     * Mode flag taken from the "Activity" extra. Only the value "Edit" changes behaviour; any
     * other value or a missing extra means normal mode.
     */
    private String activity = "";
    /**
     * IDAuftrag and IDKostenstelle are optional extras that stay empty when absent and are sent
     * only with the "GetOverviewEdit" request.
     */
    private String IDAuftrag = "";
    private String IDKostenstelle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_kostenstelle);

            // Obtain Intent to check parameters
			Intent activityIntent = getIntent();

            if (activityIntent.hasExtra("Activity"))
            {
                activity = activityIntent.getStringExtra("Activity");
            }

            if (activityIntent.hasExtra("IDAuftrag"))
            {
                IDAuftrag = activityIntent.getStringExtra("IDAuftrag");
            }

            if (activityIntent.hasExtra("IDKostenstelle"))
            {
                IDKostenstelle = activityIntent.getStringExtra("IDKostenstelle");
            }

            // Runs before GetOverview so that a visible search field already holds the saved
            // search string when the request reads it.
            SetVisibilityForSearch(clsStatic.Settings().KostenstelleShowSearch());

            // The hourglass shown here is hidden by the overview listener, either after data
            // arrives or on a null reply.
            clsStatic.ShowHourglass(this);
            mobjConnection = clsConnection.CreateConnection(this);
            clsStatic.SetTitle(this);

            // Search when Enter is pressed in the search field
            txtSearch = findViewById(R.id.txtSearch);
            txtSearch.setOnKeyListener(this);
            GetOverview();
        }
        catch (Exception ex)
        {
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    public void lblText_Click(View v)
    {
        clsStatic.ShowHourglass(this);

        // findViewById also matches the view itself, so this works whether v is the label or a row
        // that contains it.
        TextView txtKostenstelle = v.findViewById(R.id.lblText);

        // In edit mode no API method is called, the selected values
        // are only returned to the calling activity
        if (activity.equals("Edit"))
        {
            // The tag is the Long ID set by KostenstelleArrayAdapter; toString turns 42, for
            // example, into "42".
            String selectedIDKostenstelle = v.getTag().toString();
            CharSequence selectedKostenstelle = txtKostenstelle.getText();

            Intent intentReturnData = new Intent();
            intentReturnData.putExtra("IDKostenstelle", selectedIDKostenstelle);
            intentReturnData.putExtra("Kostenstelle", selectedKostenstelle);

            // The caller receives "IDKostenstelle" and "Kostenstelle" in its onActivityResult. The
            // hourglass is hidden here because no request follows.
            setResult(Activity.RESULT_OK, intentReturnData);
            clsStatic.HideHourglass();
            finish();
            return;
        }
        else
        {
            // Any reply closes the list regardless of its content; errors go to
            // BasicErrorHandling, and this handler does not finish the activity for them.
            mobjConnection.setListener(new IConnectionListener()
            {
                @Override
                public void OnError(List<clsRequestError> arrRequestError)
                {
                    clsStatic.BasicErrorHandling(arrRequestError, GetActivity());
                }

                @Override
                public void OnData(JSONObject response, HashMap<String, clsRequestSettings> arrRequests, ArrayList<UIText> arrClsUIText)
                {
                    // Hide hourglass
                    clsStatic.HideHourglass();

                    finish();
                }
            });

            // Request the Change of Kostenstelle
            HashMap<String, String> arrRequestParameter = new HashMap<>();
            arrRequestParameter.put("IDKostenstelle", v.getTag().toString());

            // Servers below version 2.52 receive the request as "Change" and newer ones as
            // "Kostenstelle_Change"; a server at 2.5, for example, gets "Change".
            if (clsStatic.Settings().ServerVersion() < 2.52)
            {
                mobjConnection.SendData("Change", arrRequestParameter);
            }
            else
            {
                mobjConnection.SendData("Kostenstelle_Change", arrRequestParameter);
            }
        }
    }

    private void GetOverview()
    {
        // Defines the listener
        mobjConnection.setListener(new IConnectionListener()
        {
            @Override
            public void OnError(List<clsRequestError> arrRequestError)
            {
                clsStatic.BasicErrorHandling(arrRequestError, GetActivity());
            }

            @Override
            public void OnData(JSONObject response, HashMap<String, clsRequestSettings> arrRequests, ArrayList<UIText> arrClsUIText)
            {
                JSONObject objKostenstelle = null;
                JSONArray objKostenstellen = null;

                ArrayList<KostenstelleEntity> arrEntities = new ArrayList<KostenstelleEntity>();

                // A null reply only hides the hourglass and keeps the current list.
                if (response == null)
                {
                    clsStatic.HideHourglass();
                    return;
                }

                try
                {
                    // optJSONArray yields null when "clsKostenstelle" is a single object, so both
                    // reply shapes become rows. If the key is missing, getJSONObject throws into
                    // the catch.
                    objKostenstellen = response.optJSONArray("clsKostenstelle");

                    if (objKostenstellen == null)
                    {
                        objKostenstelle = response.getJSONObject("clsKostenstelle");

                        KostenstelleEntity clsEntity = new KostenstelleEntity();
                        clsEntity.Text = JSONHelper.GetString(objKostenstelle, "Text");
                        clsEntity.ID = objKostenstelle.getLong("ID");
                        // Active entries get back_withoutaction and inactive ones back_withaction,
                        // which is how the active one is marked in the list.
                        if (objKostenstelle.getBoolean("Active"))
                        {
                            clsEntity.Background = getResources().getDrawable(R.drawable.back_withoutaction);
                        }
                        else
                        {
                            clsEntity.Background = getResources().getDrawable(R.drawable.back_withaction);
                        }

                        arrEntities.add(clsEntity);
                    }
                    else
                    {
                        for (int x = 0; x < objKostenstellen.length(); x++)
                        {
                            KostenstelleEntity clsEntity = new KostenstelleEntity();
                            clsEntity.Text = JSONHelper.GetString(objKostenstellen.getJSONObject(x), "Text");
                            clsEntity.ID = objKostenstellen.getJSONObject(x).getLong("ID");
                            if (objKostenstellen.getJSONObject(x).getBoolean("Active"))
                            {
                                clsEntity.Background = getResources().getDrawable(R.drawable.back_withoutaction);
                                // When several entries are active the last one wins, because each
                                // overwrites this index.
                                mintScrollTo = x;
                            }
                            else
                            {
                                clsEntity.Background = getResources().getDrawable(R.drawable.back_withaction);
                            }

                            arrEntities.add(clsEntity);
                        }                      	
                    }

                    mobjKostenstelleAdapter = new KostenstelleArrayAdapter(KostenstelleActivity.this, arrEntities);
                    setListAdapter(mobjKostenstelleAdapter);
                    // Positions the list at the active entry found above.
                    setSelection(mintScrollTo);
                }
                catch (Exception ex)
                {
                    clsStatic.ReportMobileException(GetActivity(), ex);
                }
                finally
                {
                	// Runs after success and after a reported exception alike.
                	clsStatic.HideHourglass();
				}
            }
        });

        // In edit mode the overview is requested with the order and the
        // current Kostenstelle through 'GetOverviewEdit'
        if (activity.equals("Edit"))
        {
            // Define request parameters for 'GetOverviewEdit'
            HashMap<String, String> arrRequestParameter = new HashMap<>();
            // Edit mode ignores the server version and sends the order, the current id and the
            // search text.
            arrRequestParameter.put("IDAuftrag", IDAuftrag);
            arrRequestParameter.put("IDKostenstelle", IDKostenstelle);

            EditText txtSearch = findViewById(R.id.txtSearch);
            arrRequestParameter.put("Search", txtSearch.getText().toString());

            mobjConnection.SendData("GetOverviewEdit", arrRequestParameter);
            return;
        }

        // Below server version 3.2 the list is requested without parameters, so the search text is
        // not applied; from 3.2 onwards the text goes with "GetOverviewSearch".
        if (clsStatic.Settings().ServerVersion() < 3.2)
        {
            mobjConnection.SendData("GetOverview", null);
        }
        else
        {
            // Get overview using search text
            HashMap<String, String> arrRequestParameter = new HashMap<>();

            EditText txtSearch = findViewById(R.id.txtSearch);
            arrRequestParameter.put("Search", txtSearch.getText().toString());

            mobjConnection.SendData("GetOverviewSearch", arrRequestParameter);
        }
    }

	public void btnMenuPicSearch_Click(View v)
	{
		// Stores the flipped visibility flag, then applies the stored value.
		clsStatic.Settings().KostenstelleShowSearch(!clsStatic.Settings().KostenstelleShowSearch());
		SetVisibilityForSearch(clsStatic.Settings().KostenstelleShowSearch());
	}	
   
    public void btnSearch_Click(View view)
    {
    	Search();
    }
  
    @Override 
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
    	// Enter comes as a key down and a key up; only the key down searches.
    	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
    	{
    		Search();
    	}
    	
    	// Returning false lets the field still handle the key in its usual way, including the
    	// Enter itself.
    	return false;
    }
    
    private void SetVisibilityForSearch(boolean ShowSearch)
    {
		TextView txtSearch = findViewById(R.id.txtSearch);
    	   	
		if (ShowSearch)
    	{
			txtSearch.setText(clsStatic.Settings().KostenstelleSearchString());
    		
    		txtSearch.setVisibility(View.VISIBLE);
    		findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);   
			((ImageButton) findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_hide));
    	}
    	else
		{		
			// Hiding a non-empty search clears the field and the saved string, then reloads so
			// that the list is no longer filtered. With empty text nothing is reloaded.
			if (!txtSearch.getText().toString().equals(""))
			{
				clsStatic.ShowHourglass(this);
				
				txtSearch.setText("");
				clsStatic.Settings().KostenstelleSearchString("");

                GetOverview();
            }

			((ImageButton) findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_show));

			txtSearch.setVisibility(View.GONE);
			findViewById(R.id.btnSearch).setVisibility(View.GONE);
		}
    }

    private void Search()
	{
		clsStatic.ShowHourglass(this);

		// The text is saved before loading so that SetVisibilityForSearch can restore it later.
		clsStatic.Settings().KostenstelleSearchString(((EditText)findViewById(R.id.txtSearch)).getText().toString());

		InputMethodManager objIMM = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the field stored in txtSearch by onCreate.
		objIMM.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		GetOverview();
	}

    /**
     * Anonymous listeners call this because 'this' inside them is the listener.
     */
    private Activity GetActivity()
    {
    	return this;
    }
}
