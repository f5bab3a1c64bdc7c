/*
 * Lets the user choose a one-way or a return trip for travel expenses and passes the hour and
 * kilometre figures from its intent on to SpesenEditActivity. The figures arrive as strings, are
 * parsed to float and are doubled for a return trip, while the translations are passed on
 * unchanged.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenEditActivity;

import java.util.ArrayList;

public class VerkehrSpesenActivity extends AppCompatActivity {

    /**
     * Stays null if the intent has no UITexts list, and is then passed on as null.
     */
    private ArrayList<UIText> mUITexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verkehr_spesen);
        clsStatic.SetTitleDefault(this);

        if(getIntent().getExtras() != null) {

            Object objUITexts = getIntent().getExtras().get("UITexts");
            if (objUITexts instanceof ArrayList<?>) {
                mUITexts = (ArrayList<UIText>) objUITexts;
                clsStatic.SetTranslatedTexts(VerkehrSpesenActivity.this, mUITexts);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once VerkehrActivity's Navigate has turned CloseOverview on, coming back here closes
        // this screen as well.
        if(clsStatic.Settings().CloseOverview()){
             finish();
        }
    }

    /**
     * imgHin_Click(View objView)
     * Startet Spesenaktion Hin
     * Uebergibt mit dem Intent Daten
     *
     * @param objView  View welches User klickte
     */
    public void imgHin_Click(View objView){

        Navigate2Activity(true);
    }

    /**
     * imgRetour_Click(View objView)
     * Startet Spesenaktion Retour
     * Uebergibt mit dem Intent Daten
     *
     * @param objView  View welches User klickte
     */
    public void imgRetour_Click(View objView){
        Navigate2Activity(false);
    }

    private void Navigate2Activity(boolean bolIsHinTrip) {
        Intent objIntent = new Intent(this, SpesenEditActivity.class);
        // A one-way trip keeps the figure and a return trip doubles it, so "0.25" hours becomes
        // "0.25" for Hin and "0.5" for Retour.
        objIntent.putExtra("FahrspesenH",  String.valueOf(GetBundleEntry("FahrspesenH") * (bolIsHinTrip ? 1 : 2)));
        objIntent.putExtra("FahrspesenKm", String.valueOf(GetBundleEntry("FahrspesenKm") * (bolIsHinTrip ? 1 : 2)));
        objIntent.putExtra("UITexts", mUITexts);
        startActivity(objIntent);
    }

    /**
     * Returns 0 when there are no extras or the key is missing; otherwise it parses the value's
     * toString with Float.valueOf, which throws NumberFormatException for non-numeric text.
     */
    private float GetBundleEntry(String strName) {
        Bundle objBundle = getIntent().getExtras();

        if (objBundle != null) {
            Object objValue = objBundle.get(strName);
            if (objValue != null) {
                return Float.valueOf(objValue.toString());
            }
        }

        return 0;
    }
}
