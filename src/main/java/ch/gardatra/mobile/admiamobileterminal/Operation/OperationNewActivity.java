/*
 * Lets the user type an operation by hand, and either returns it to the caller in edit mode or
 * sends it to the server. Enter or the save button calls Save. In edit mode Save finishes with the
 * text as the result; otherwise it installs a listener on the connection and sends the command
 * that matches the server version. Saving and pressing back both set the shared CloseOverview
 * flag, which makes the calling OperationActivity close itself when it resumes.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsConnection;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OperationNewActivity extends AppCompatActivity implements View.OnKeyListener
{
    private clsConnection mobjConnection = null;
    private EditText mtxtOperation = null;
    /**
     * Set by the first Enter and never reset, so only one Enter press leads to a save; the button
     * still calls Save.
     */
    private Boolean mblnExecuted = false;
    /**
     * Holds the Activity extra; Edit, ignoring case, makes Save return the text instead of sending
     * it.
     */
    private String activity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operation_new);

        mobjConnection = clsConnection.CreateConnection(this);

        clsStatic.SetTitle(OperationNewActivity.this);

        final Intent intent = getIntent();
        if (intent.hasExtra("Activity")) {
            activity = intent.getStringExtra("Activity");
        }
        mtxtOperation = findViewById(R.id.txtOperation);

        // Prefilled from OperationName when given, otherwise from the stored ManualOperation
        // setting; the extra is removed after use.
        if (intent.hasExtra("OperationName")) {
            mtxtOperation.setText(intent.getStringExtra("OperationName"));
            intent.removeExtra("OperationName");
        } else {
            mtxtOperation.setText(clsStatic.Settings().ManualOperation());
        }

        mtxtOperation.setOnKeyListener(this);
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mtxtOperation, InputMethodManager.SHOW_IMPLICIT);

            if (getIntent().getExtras() != null) {
                Object extra = getIntent().getExtras().get("UITexts");
                // The extra is applied only when it is a list, so a missing or different value
                // leaves the labels as they are.
                if (extra instanceof ArrayList) {
                    clsStatic.SetTranslatedTexts(OperationNewActivity.this, (ArrayList<UIText>) extra);
                }
            }
        } catch (Exception ex) {
            clsStatic.ReportMobileException(this, ex);
        }

        // Hides the hourglass, which OperationActivity may still be showing when it opens this
        // screen.
        clsStatic.HideHourglass();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clsStatic.Settings().CloseOverview(true);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (mblnExecuted == false))
        {
            mblnExecuted = true;

            Save();
        }

        // Returning false lets the key event continue to default handling.
        return false;
    }

    public void btnMenuPicSave_Click(View view)
    {
        Save();
    }

    public void imgDelete_Click(View view)
    {
        mtxtOperation.setText("");
    }

    public void Save()
    {
        clsStatic.ShowHourglass(this);

        // The listener is installed before both branches but is only reached by the server
        // request.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, OperationNewActivity.this);
            }

            @Override
            public void OnData(JSONObject jobjData, HashMap<String, clsRequestSettings> objSettings, ArrayList<UIText> arrUITexts) {
                clsStatic.Settings().CloseOverview(true);
                clsStatic.HideHourglass();
                OperationNewActivity.this.finish();
            }
        });

        // Edit mode hands the text to the caller with RESULT_OK and sets CloseOverview, so the
        // overview forwards this result and closes too when it resumes.
        if(activity.equalsIgnoreCase("Edit")) {
            Intent intent = new Intent();
            intent.putExtra("Operation",  mtxtOperation.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            clsStatic.Settings().CloseOverview(true);
            finish();
        } else {
            HashMap<String, String> objParams = new HashMap<>();
            objParams.put("Operation", mtxtOperation.getText().toString());
            // Servers before 2.52 take ChangeManual, later ones Operation_AddNew; a false return
            // from SendData hides the hourglass immediately.
            if (clsStatic.Settings().ServerVersion() < 2.52) {
                if (!mobjConnection.SendData("ChangeManual", objParams)) {
                    clsStatic.HideHourglass();
                }
            } else {
                if (!mobjConnection.SendData("Operation_AddNew", objParams)) {
                    clsStatic.HideHourglass();
                }
            }
        }
    }
}
