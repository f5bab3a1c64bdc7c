/*
 * Collects a quantity and sends it to the server with the Menge_Save request, closing the screen
 * once the server answers. Pressing Enter on the quantity field and tapping the save button both
 * go through Save, which replaces the connection listener before sending. The mblnExecuted flag
 * guards only the Enter path.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MengeActivity extends AppCompatActivity implements View.OnKeyListener {

    private clsConnection mobjConnection = null;
    private EditText txtQuantity = null;
    /**
     * Lets Enter trigger only one save, even for key repeats or both down and up events. A failed
     * save resets it, so Enter can try again; the save button neither checks nor sets it.
     */
    private Boolean mblnExecuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup, including inflating the layout, is reported instead of
        // crashing the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_menge);
            mobjConnection = clsConnection.CreateConnection(this);
            clsStatic.SetTitleDefault(this);

            txtQuantity = findViewById(R.id.txtQuantity);

            //region Set translated text

            if (getIntent().getExtras() != null) {
                Object texts = getIntent().getExtras().get("UITexts");
                if (texts instanceof ArrayList<?>) {
                    clsStatic.SetTranslatedTexts(this, (ArrayList<UIText>) texts);
                }
            }

            //endregion

            //Set listener for hardware OK key
            txtQuantity.setOnKeyListener(this);

            //Show keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it. The system may still keep it
            // hidden, for example when a hardware keyboard is present.
            imm.showSoftInput(txtQuantity, InputMethodManager.SHOW_IMPLICIT);

        } catch (Exception ex) {
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    //When press hardware Ok button
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Enter usually arrives twice, as key down and key up. The flag lets only the first event
        // save, and every later Enter is ignored until an error resets it.
        if (keyCode == KeyEvent.KEYCODE_ENTER && !mblnExecuted) {
            mblnExecuted = true;
            Save();
        }

        // False lets the EditText still process the key itself.
        return false;
    }

    //Save quantity
    public void btnMenuPicSave_Click(View v) {
        Save();
    }

    /**
     * The quantity is sent as typed, with no numeric check, and an empty field sends an empty
     * string.
     */
    private void Save() {
        clsStatic.ShowHourglass(MengeActivity.this);
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> colErrors) {
                // Clearing the flag before the error is handled lets the user retry with Enter.
                mblnExecuted = false;
                clsStatic.BasicErrorHandling(colErrors, GetActivity());
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> Features, ArrayList<UIText> UITexts) {
                finish();
            }
        });
        HashMap<String, String> Parameters = new HashMap<>();
        Parameters.put("Quantity", ((EditText)findViewById(R.id.txtQuantity)).getText().toString());
        mobjConnection.SendData("Menge_Save", Parameters);
    }

    /**
     * Returns the activity for use inside the anonymous listeners, where this would mean the
     * listener itself.
     */
    private Activity GetActivity() {
        return this;
    }

}
