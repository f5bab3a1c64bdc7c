/*
 * Shows the expense overview list with menu buttons for scanning, the catalogue, filtering and
 * adding. onCreate builds the view holder and the Request, and every onResume asks the Request for
 * the overview. The load callback sets button visibility, the filter bar and the list adapter from
 * the returned settings and data, then hides the hourglass. The page texts returned with each load
 * are kept in mUITexts and handed to the edit screen, which opens from a scan result, the add
 * button or a tapped row. A tapped row passes the ID stored in its tag by the row adapter.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.gardatra.mobile.admiamobileterminal.Barcode.BarcodeScanner;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestOverviewDataListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.Request;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;

public class SpesenActivity extends ListActivity {
    /**
     * PAGE_NAME is the page key used with mUITexts to look up translated messages.
     */
    class Constants {
        final static String PAGE_NAME = "Spesen";
    }

    //region Felder

    private Request mRequest;
    private ViewHolder mViewHolder;
    /**
     * Starts empty and is replaced by the page texts of each load, so a screen opened before the
     * first load completes receives an empty list.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    //endregion

    //region Konstruktor
    //endregion

    //region Öffentliche Methoden

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_spesen);
            clsStatic.ShowHourglass(this);
            clsStatic.SetTitle(this);

            // The holder looks its views up in the activity, so it must be built after
            // setContentView or its fields would find nothing.
            mViewHolder = new ViewHolder(this);

            // Overview-Request initialisieren
            mRequest = new Request(this);

        } catch (Exception ex) {
            clsStatic.ReportMobileException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume also picks up changes made in the edit and filter screens
        // started from here. A save there set CloseOverview for a catalogue in between; here it is done with.
        clsStatic.Settings().CloseOverview(false);
        LoadList();
    }

    // Click auf den Scan-Button
    public void btnMenuPicBarcode_Click(View v) {
        clsStatic.ShowHourglass(this);

        // Scan returns false when scanning cannot start. Only then is the hourglass hidden here
        // and a message shown, which falls back to the string resource when mUITexts has no text
        // for this page and key.
        if (!BarcodeScanner.Singleton().Scan(this)) {
            clsStatic.HideHourglass();
            Toast.makeText(getApplicationContext(), clsStatic.GetTranslatedTextOfPageAndKey("msgBarcodeNotWorking", Constants.PAGE_NAME, mUITexts, getString(R.string.msgBarcodeNotWorking)), Toast.LENGTH_SHORT).show();
        }

    }

    // Auswerten des Scan-Ergebnisses
    @Override
    public void onActivityResult(int intRequestCode, int intResultCode, Intent objIntent) {
        // Any RESULT_OK result is taken as a scan: the barcode parsed from the returned intent and
        // the current page texts go to a new edit screen. Other result codes do nothing.
        if (intResultCode == Activity.RESULT_OK) {
            Intent objEditIntent = new Intent(this, SpesenEditActivity.class);
            objEditIntent.putExtra("Barcode", BarcodeScanner.Singleton().ParseResult(objIntent));
            objEditIntent.putExtra("UITexts", mUITexts);
            startActivity(objEditIntent);
        }
    }

    // Click auf den Katalog-Button
    public void btnMenuPicCatalog_Click(View v) {
        Intent objIntent = new Intent(this, SpesenCatalogActivity.class);
        startActivity(objIntent);
    }

    // Click auf den Add Button
    public void btnMenuPicAdd_Click(View v) {
        Intent objIntent = new Intent(this, SpesenEditActivity.class);
        objIntent.putExtra("UITexts", mUITexts);
        startActivity(objIntent);
    }

    // Click auf den Filter-Button
    public void btnMenuPicFilter_Click(View v) {
        Intent objIntent = new Intent(this, SpesenFilterActivity.class);
        startActivity(objIntent);
    }

    // Click auf einen Eintrag
    public void lblText_Click(View v) {
        Intent objIntent = new Intent(this, SpesenEditActivity.class);
        // The tag holds the Long ID set in Adapter.getView, so toString passes its decimal form;
        // an ID of 42 becomes "42".
        objIntent.putExtra("ID", v.getTag().toString());
        objIntent.putExtra("UITexts", mUITexts);
        startActivity(objIntent);
    }

    //endregion

    //region Private Methoden

    private void LoadList() {
        mRequest.GetOverview(new IRequestOverviewDataListener() {
            @Override
            public void OnData(Request.OverviewData overviewData, Request.OverviewSettings overviewSettings, ArrayList<UIText> pageTexts) {
                // Stored before anything else, so screens opened after this load get the texts
                // that came with it.
                mUITexts = pageTexts;

                // Buttons
                mViewHolder.btnMenuPicBarcode.setVisibility(overviewSettings.AllowMenuBarcode());
                // Like the barcode button above, each menu button takes its value straight from
                // the settings getter, since setVisibility expects an int visibility constant.
                mViewHolder.btnMenuPicCatalog.setVisibility(overviewSettings.AllowMenuKatalog());
                mViewHolder.btnMenuPicFilter.setVisibility(overviewSettings.AllowMenuFilter());
                mViewHolder.btnMenuPicAdd.setVisibility(overviewSettings.AllowMenuAdd());

                // Filter
                if (overviewSettings.HasFilter()) {
                    mViewHolder.layFilter.setVisibility(LinearLayout.VISIBLE);

                    // The label is filled from FilterText only for a server version below 3.7;
                    // otherwise the bar is shown and the label keeps its current text.
                    if (clsStatic.Settings().ServerVersion() < 3.7) {
                        mViewHolder.lblSpesenFilterContent.setText(overviewSettings.FilterText());
                    }

                } else {
                    mViewHolder.layFilter.setVisibility(LinearLayout.GONE);
                    // Clearing the label keeps an old filter text from reappearing when a later
                    // load shows the bar again.
                    mViewHolder.lblSpesenFilterContent.setText("");
                }

                // A null result empties the current list instead of building a new adapter; with
                // no adapter yet there is nothing to clear.
                if (overviewData == null) {
                    // Liste leeren
                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    // Liste mit neuen Daten abfüllen
                    mAdapter = new Adapter(SpesenActivity.this, overviewData.List());
                    // Each load with data creates a fresh adapter over the new list, and
                    // setSelection(0) below puts the view back at the top.
                    setListAdapter(mAdapter);

                    // Scrollen wir an den Anfang
                    setSelection(0);
                }

                clsStatic.HideHourglass();
            }
        });
    }

    //endregion

    //region Interne Klassen

    private Adapter mAdapter;

    /**
     * Binds each overview row: the label shows Line1, carries the entry ID as its tag for
     * lblText_Click, and is coloured by the paid state.
     */
    private class Adapter extends ArrayAdapter<Request.OverviewData.Data> {
        //region Konstanten

        //endregion

        //region Felder

        private ViewHolder mViewHolder;
        private final Activity mContext;
        private final ArrayList<Request.OverviewData.Data> mValues;

        //endregion

        //region Konstruktor

        Adapter(Activity context, ArrayList<Request.OverviewData.Data> values) {
            super(context, R.layout.rowlayout_spesen, values);
            mContext = context;
            mValues = values;
        }

        //endregion

        //region Öffentliche Methoden

        // Beim ersten getView-Aufruf wird eine neue View geladen
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView =  convertView;

            // Rows are recycled: a row is inflated and its holder stored in the tag only when
            // convertView is null; otherwise the holder is read back from the tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.rowlayout_spesen, parent, false);
                mViewHolder = new ViewHolder(rowView);
                rowView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) rowView.getTag();
            }

            Request.OverviewData.Data objData = mValues.get(position);
            mViewHolder.lblText.setText(objData.Line1());
            mViewHolder.lblText.setTag(Long.valueOf(objData.ID()));
            // Both branches set a colour because a recycled row still has the colour of the entry
            // it showed before.
            if (objData.IsBezahlt()) {
                mViewHolder.lblText.setBackgroundColor(rowView.getResources().getColor(R.color.BackgroundWithoutAction));

            } else {
                mViewHolder.lblText.setBackgroundColor(rowView.getResources().getColor(R.color.BackgroundWithAction));
            }


            return rowView;
        }

        //endregion

        //region Private Methoden
        //endregion

        //region Layout-Klasse
        private class ViewHolder {
            TextView lblText;

            ViewHolder(View row) {
                lblText = row.findViewById(R.id.lblText);
            }
        }

        //endregion
    }

    /**
     * Holds the activity's menu buttons and filter views, found once in onCreate and reused by
     * every load.
     */
    private static class ViewHolder {
        ImageButton btnMenuPicAdd;
        ImageButton btnMenuPicBarcode;
        ImageButton btnMenuPicCatalog;
        ImageButton btnMenuPicFilter;
        TextView lblSpesenFilterContent;
        LinearLayout layFilter;

        ViewHolder(Activity objActivity) {
            btnMenuPicAdd = objActivity.findViewById(R.id.btnMenuPicAdd);
            btnMenuPicBarcode = objActivity.findViewById(R.id.btnMenuPicBarcode);
            btnMenuPicCatalog = objActivity.findViewById(R.id.btnMenuPicCatalog);
            btnMenuPicFilter = objActivity.findViewById(R.id.btnMenuPicFilter);
            lblSpesenFilterContent = objActivity.findViewById(R.id.lblSpesenFilterContent);
            layFilter = objActivity.findViewById(R.id.layFilter);
        }
    }

    //endregion
}
