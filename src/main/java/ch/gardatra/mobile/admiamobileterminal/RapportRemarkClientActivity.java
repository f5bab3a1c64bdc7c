/*
 * Lets the user edit the customer remark kept in the shared settings, where the signature and send
 * screens read it. On save, servers below 2.52 go on to the signature screen, and newer ones
 * return to the screen that opened this one.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class RapportRemarkClientActivity extends AppCompatActivity {
    EditText txtRemark;
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapport_remark_client);
        clsStatic.SetTitle(this);
        txtRemark = findViewById(R.id.txtRemark);
        txtRemark.setText(clsStatic.Settings().RemarkClient());
        txtRemark.requestFocus();
        // Translated texts are applied only when the "UITexts" extra is a list of UIText items.
        if (getIntent().getExtras() != null) {
            Object intentExtra = getIntent().getExtras().get("UITexts");
            if(intentExtra instanceof ArrayList<?> ) {
                mUITexts= (ArrayList<UIText>)intentExtra;
                clsStatic.SetTranslatedTexts(this, mUITexts);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A raised CloseOverview flag means the report flow was ended elsewhere, so this screen
        // closes as soon as it is shown again.
        if (clsStatic.Settings().CloseOverview()){
            finish();
        }
    }

    public void btnMenuPicSave_Click(View view){
        clsStatic.Settings().RemarkClient(txtRemark.getText().toString());
        // The text is stored before branching, so both paths hand it on through the settings.
        if (clsStatic.Settings().ServerVersion() < 2.52) {
            Intent intent = new Intent(RapportRemarkClientActivity.this, RapportSignActivity.class);
            startActivity(intent);
        } else {
            finish();
        }
    }

}
