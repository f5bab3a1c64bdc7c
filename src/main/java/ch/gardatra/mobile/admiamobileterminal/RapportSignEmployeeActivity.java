/*
 * Lets an employee sign on the screen, or reuse a signature already held in the shared settings,
 * and uploads it. onCreate decides whether the stored image or the drawing canvas is shown, and
 * the clear button switches back to the canvas. The save button copies the canvas bitmap into the
 * settings when the canvas is visible, then sends the signature held in the settings as
 * "Rapport_SaveSignEmployee" and opens RapportSignActivity when data comes back. Back asks for
 * confirmation, then sets the CloseOverview flag and finishes.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RapportSignEmployeeActivity extends AppCompatActivity
{

	//########################################## Attributes ##################################/

	//******** Objects ********
	private clsConnection mobjConnection = null;

	//******** Controls ********
	private ImageView imgSign;
	private DrawView drvSign;

	/**
	 * Page translations, replaced by the "UITexts" extra when one is given and used to look up the
	 * abort question.
	 */
	private ArrayList<UIText> mUITexts = new ArrayList<>();

	//########################################## Constants ##################################
	class Constants
	{

		//******** General ********
		static final String PAGE_NAME = "RapportSignEmployee";

	}

	//########################################## Init / Destroy ##################################

	/**
	 * Activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rapport_signemployee);

		mobjConnection = clsConnection.CreateConnection(this);

		imgSign = findViewById(R.id.imgSign);
		drvSign = findViewById(R.id.drvSign);

		if (getIntent().getExtras() != null)
		{
			//Fill up extra object
			Object tmpObject = getIntent().getExtras().get("UITexts");
			// Only the list type is checked here, not the element type, so the cast below is
			// unchecked.
			if (tmpObject instanceof ArrayList<?>)
			{
				mUITexts = (ArrayList<UIText>) tmpObject;
				clsStatic.SetTranslatedTexts(this, mUITexts);
			}
		}

		clsStatic.SetTitle(this);

		TextView lblTitle = findViewById(R.id.lblTitleText);
		lblTitle.setText(getIntent().getExtras().getString("EmployeeTitle"));

		// The stored signature is offered only when "SignEmployee" is 1; getInt gives 0 for a
		// missing key, which shows the canvas instead.
		if (getIntent().getExtras().getInt("SignEmployee") == 1)
		{
			try
			{
				// A stored signature is shown as a fixed image; without one the employee draws on
				// the canvas.
				if (clsStatic.Settings().ImageSignEmployee() == null)
				{
					this.imgSign.setVisibility(View.GONE);
					this.drvSign.setVisibility(View.VISIBLE);
				}
				else
				{
					this.imgSign.setVisibility(View.VISIBLE);
					this.drvSign.setVisibility(View.GONE);
					this.imgSign.setImageDrawable(new BitmapDrawable(getResources(), clsStatic.Settings().ImageSignEmployee()));
				}
			}
			catch (Exception ex)
			{
				// If reading the settings throws, the canvas is shown so signing is still
				// possible.
				this.imgSign.setVisibility(View.GONE);
				this.drvSign.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			this.imgSign.setVisibility(View.GONE);
			this.drvSign.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Activity is resumed
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// onResume also runs right after onCreate, so this screen closes at once whenever the flag
		// is already set.
		if (clsStatic.Settings().CloseOverview())
		{
			this.finish();
		}
	}

	//*************************************** Menu ***************************************

	/**
	 * Overrides the back button
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(getString(R.string.msgTitle));
			dlgAlert.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("AuswertungSignQuestionAbortText", "RapportSignEmployee", mUITexts, getString(R.string.AuswertungSignQuestionAbortText)));
			dlgAlert.setCancelable(true);
			// The button labels come from the translated texts under the keys "msgNo" and
			// "msgYes".
			dlgAlert.setNegativeButton(clsStatic.Settings().TranslatedTexts().get("msgNo"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			dlgAlert.setPositiveButton(clsStatic.Settings().TranslatedTexts().get("msgYes"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					// The flag is set before finishing, so a screen that checks it in onResume, as
					// this one does, closes as well.
					clsStatic.Settings().CloseOverview(true);
					finish();
				}
			});

			dlgAlert.create().show();
		}
		catch (Exception exception)
		{
			// If the dialog cannot be built, the error is reported and the back press does nothing
			// else.
			clsStatic.ReportMobileException(this, exception);
		}
	}

	/**
	 * Clear the sign
	 */
	public void btnClearSign_Click(View view)
	{
		// Showing the canvas again means the next save takes the new drawing instead of the stored
		// image.
		this.drvSign.clearBitmap();
		this.drvSign.setVisibility(View.VISIBLE);
		this.imgSign.setVisibility(View.GONE);
	}

	/**
	 * Save the pic
	 */
	public void btnMenuPicSave_Click(View view)
	{
		clsStatic.ShowHourglass(this);

		// Only a visible canvas replaces the stored signature; while the stored image is shown, it
		// is sent unchanged.
		if (this.drvSign.getVisibility() == View.VISIBLE)
		{
			clsStatic.Settings().ImageSignEmployee(this.drvSign.getBitmap());
		}

		// The listener is set again on every save, and its OnData opens the next signing screen.
		mobjConnection.setListener(new IConnectionListener()
		{
			@Override
			public void OnError(List<clsRequestError> requestErrors)
			{
				clsStatic.BasicErrorHandling(requestErrors, RapportSignEmployeeActivity.this);
			}

			@Override
			public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> translations)
			{
				startActivity(new Intent(RapportSignEmployeeActivity.this, RapportSignActivity.class));

				clsStatic.HideHourglass();
			}
		});

		HashMap<String, String> parameters = new HashMap<String, String>();
		// The payload is the PNG serialization of whatever signature the settings hold after the
		// step above.
		parameters.put("Sign", clsStatic.SerializePNG(clsStatic.Settings().ImageSignEmployee()));

		mobjConnection.SendData("Rapport_SaveSignEmployee", parameters);
	}

}
