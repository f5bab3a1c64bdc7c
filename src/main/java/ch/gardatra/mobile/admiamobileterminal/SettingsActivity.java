/*
 * Settings screen where the user enters serial number, personal number and server, picks up to
 * four icon-menu shortcuts, and saves these into the shared clsStatic.Settings() store. onCreate
 * fills the fields, preferring the last-config values over the current ones, and marks the field
 * blamed by the last login state. LoadMenuData fills the four spinners from the license type of
 * mSerialNumber. Save runs from the save button or the Enter key on the serial field. It may first
 * send a LogOut when identity fields changed, then writes every field back and finishes the
 * activity.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listens for key events only on the serial-number field, where Enter triggers Save.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnKeyListener {

    /**
     * Cached view references, built in onCreate after setContentView; every handler after that
     * relies on them.
     */
    private ViewHolder mViewHolder;

    /**
     * Serial number as plain digits from CleanSN in onCreate, used for the license lookup in
     * LoadMenuData; Save may replace it with the field text as typed.
     */
    private String mSerialNumber;

    /**
     * Created in onCreate and used for the WiFi check and for sending LogOut.
     */
    private clsConnection mConnection = null;

    /**
     * Set on the first Enter press and never cleared here, so Enter triggers Save at most once per
     * activity instance.
     */
    private boolean mblnExecuted = false;
    /**
     * Re-entrancy guard for the serial TextWatcher: setText inside onTextChanged fires the watcher
     * again, and the false flag makes that nested call do nothing.
     */
    private boolean mCheckSNEntry = true;

    /**
     * Translated UI texts, taken from the launching intent when present, and used for messages and
     * menu labels.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    /**
     * Maps each icon key to its translated label; the spinners show the labels, and Save maps the
     * chosen label back to its key.
     */
    private LinkedHashMap<String, String> mIconMenuData = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        clsStatic.SetTitleDefault(this);
        try {
            if (getIntent().getExtras() != null) {
                // Only an ArrayList extra is accepted; any other type leaves the empty list in
                // place.
                Object objUITexts = getIntent().getExtras().get("UITexts");
                if (objUITexts instanceof ArrayList<?>) {
                    mUITexts = (ArrayList<UIText>) getIntent().getExtras().get("UITexts");
                    clsStatic.SetTranslatedTexts(this, mUITexts);
                }
            } else {
                clsStatic.SetSettingsTranslatedTexts(mUITexts, this, Constants.PAGE_NAME);
            }
            clsStatic.SetSettingsTranslatedTexts(mUITexts, this, Constants.PAGE_NAME);
            mViewHolder = new ViewHolder(this);
            mConnection = clsConnection.CreateConnection(this);
            // The last-config value wins only when it is non-empty and differs from the current
            // one; otherwise the current serial number is shown.
            if (!clsStatic.Settings().LastConfigSerialNumber().equals(clsStatic.Settings().SerialNumber()) && !clsStatic.Settings().LastConfigSerialNumber().equals("")) {
                mSerialNumber = CleanSN(clsStatic.Settings().LastConfigSerialNumber());
            } else {
                mSerialNumber = CleanSN(clsStatic.Settings().SerialNumber());
            }
            // A 12-digit number is shown masked: FormatSN gives "1234-5678-9012" for
            // "123456789012", and substring(10) keeps "9012" for the Settings_HiddenSN format.
            // Shorter or longer numbers are shown in full, formatted.
            if (mSerialNumber.length() == 12) {
                mViewHolder.txtSN.setText(String.format(getResources().getString(R.string.Settings_HiddenSN), FormatSN(mSerialNumber).substring(10)));
            } else {
                mViewHolder.txtSN.setText(FormatSN(mSerialNumber));
            }
            // Puts the cursor at the end so typed digits append, which the dash logic in the
            // TextWatcher needs.
            mViewHolder.txtSN.setSelection(mViewHolder.txtSN.getText().length());
            mViewHolder.txtSN.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Same rule as for the serial number: a non-empty, differing last-config personal
            // number is shown instead of the current one.
            if (!clsStatic.Settings().LastConfigPersonalNumber().equals(clsStatic.Settings().PersonalNumber()) && !clsStatic.Settings().LastConfigPersonalNumber().equals("")) {
                mViewHolder.txtPersonalNummer.setText(clsStatic.Settings().LastConfigPersonalNumber());
            } else {
                mViewHolder.txtPersonalNummer.setText(clsStatic.Settings().PersonalNumber());
            }
            // Same rule for the server address.
            if (!clsStatic.Settings().LastConfigServer().equals(clsStatic.Settings().Server()) && !clsStatic.Settings().LastConfigServer().equals("")) {
                mViewHolder.txtServer.setText(clsStatic.Settings().LastConfigServer());
            } else {
                mViewHolder.txtServer.setText(clsStatic.Settings().Server());
            }
            mViewHolder.txtDevice.setText(Build.MODEL);
            mViewHolder.txtVWebService.setText(clsStatic.Settings().ServerVersionText());
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                mViewHolder.txtVApp.setText(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Without WiFi the WLAN-only option is shown unchecked, whatever was stored.
            if (mConnection.IsWiFiAvailable()) {
                mViewHolder.chkWLAN.setChecked(clsStatic.Settings().SendDataOnlyOnWLAN());
            } else {
                mViewHolder.chkWLAN.setChecked(false);
            }
            // Leaving the serial field rebuilds the spinners, unless the field still holds the
            // masked text. The rebuild reads mSerialNumber, not the field text.
            findViewById(R.id.txtSN).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(!hasFocus)
                    {
                        if(!mViewHolder.txtSN.getText().toString().contains("*")) {
                            LoadMenuData();
                        }
                    }
                }
            });
            LoadMenuData();
            // The field tied to the last login outcome gets a light red background and the others
            // white: personal number on failure, server on no connection, serial number on a wrong
            // SN.
            switch (clsStatic.Settings().LoginState()) {
                case LoginState_Failed:
                    mViewHolder.txtPersonalNummer.setBackgroundColor(getResources().getColor(R.color.BackgroundRedLight));
                    mViewHolder.txtServer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtSN.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    break;
                case LoginState_NoConnection:
                    mViewHolder.txtPersonalNummer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtServer.setBackgroundColor(getResources().getColor(R.color.BackgroundRedLight));
                    mViewHolder.txtSN.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    break;
                case LoginState_WrongSN:
                    mViewHolder.txtPersonalNummer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtServer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtSN.setBackgroundColor(getResources().getColor(R.color.BackgroundRedLight));
                    // On a wrong serial number the full formatted number replaces the masked one
                    // so the user can correct it.
                    mViewHolder.txtSN.setText(FormatSN(mSerialNumber));
                    break;
                default:
                    mViewHolder.txtPersonalNummer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtServer.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    mViewHolder.txtSN.setBackgroundColor(getResources().getColor(R.color.ForeColorWhite));
                    break;
            }
            mViewHolder.txtSN.setOnKeyListener(this);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(mViewHolder.txtSN, InputMethodManager.SHOW_IMPLICIT);
            }
            mViewHolder.txtSN.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s){
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){
                }
                // Adds dashes while digits are typed at the end: at length 4 "1234" becomes
                // "1234-", and at length 9 "1234-5678" becomes "1234-5678-", so a full entry
                // reaches 14 characters.
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    if (mCheckSNEntry) {
                        mCheckSNEntry = false;
                            String stringSN = s.toString();
                            // Any edit to the masked text clears the whole field, so the user must
                            // retype the full number.
                            if (stringSN.contains("*")) {
                                mViewHolder.txtSN.setText("");
                            } else {
                                // The edit ends at the end of the text only when start + count -
                                // before equals the length; edits in the middle get no dash.
                                if (stringSN.length() == start + count - before) {
                                    int intLength = stringSN.length();
                                    if (intLength == 4 || intLength == 9) {
                                        stringSN = stringSN + "-";
                                        mViewHolder.txtSN.setText(stringSN);
                                        mViewHolder.txtSN.setSelection(mViewHolder.txtSN.getText().length());
                                    }
                                }
                            }
                        mCheckSNEntry = true;
                    }
                }
            });
        } catch (Exception ex) {
            // Any failure during setup is reported instead of crashing the screen.
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SSL checkbox is visible only while SSL is already in use; unticking it through
        // chkUseSSL_Click turns SSL off.
        if (clsStatic.Settings().UseSSL()) {
            mViewHolder.chkUseSSL.setChecked(true);
            mViewHolder.chkUseSSL.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.chkUseSSL.setChecked(false);
            mViewHolder.chkUseSSL.setVisibility(View.GONE);
        }
        try {
            // Asks for phone permission on every resume until it is granted; Save needs it to
            // build the device ID.
            if (!Permission.CheckPermission(this, false, Permission.PermissionEnum.Permission_Phone)) {
                Permission.RequestPermission(this, Permission.PermissionEnum.Permission_Phone);
            }
        } catch (Exception ex) {
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, without calling super, until a last-config personal number exists;
        // leaving reloads settings with ReloadData(false) and discards the edits.
        if (!clsStatic.Settings().LastConfigPersonalNumber().equals("")) {
            clsStatic.Settings().ReloadData(false);
            finish();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returning false lets the field still handle the key normally.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && !mblnExecuted) {
            mblnExecuted = true;
            Save();
        }
        return false;
    }

    /**
     * Unchecks the WLAN-only box and shows a message when it is ticked while no WiFi is available.
     */
    public void chkWLAN_Click(View view) {
        CheckBox chkWLAN = findViewById(R.id.chkWLAN);
        if (chkWLAN.isChecked()) {
            if (!mConnection.IsWiFiAvailable()) {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWLAN", Constants.PAGE_NAME, mUITexts, getString(R.string.msgWLAN)), this);
                chkWLAN.setChecked(false);
            }
        }
    }

    /**
     * Shows the app version name from the package manager; a lookup failure is reported.
     */
    public void imgTitle_Click(View view) {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            clsStatic.ShowMessage("Version: " + version, GetActivity());
        } catch (Exception e) {
            clsStatic.ReportMobileException(this, e);
        }
    }

    public void btnMenuPicSave_Click(View view) {
        Save();
    }

    /**
     * Only license types 60, 61 and 62 get the icon menu; any other value becomes -1, for which
     * the spinners are disabled and get no adapter. The allowed-option filter is keyed to the
     * license type of the stored settings serial number, not mSerialNumber.
     */
    private void LoadMenuData() {
        ArrayList<String> alMenuItems = new ArrayList<>();
        int intLicenseType = clsStatic.GetLicenseType(mSerialNumber);
        boolean blnShowMenuPic = true;
        switch (intLicenseType) {
            case 62:
            case 61:
            case 60:
                blnShowMenuPic = true;
                break;
            default:
                blnShowMenuPic = false;
                intLicenseType = -1;
                break;
        }
        // Start from the full icon map for the license type; entries not allowed by the menu
        // settings string are removed below.
        LinkedHashMap<String, String> lhmIconMenuGrundData = clsStatic.GetMenuIconMap(intLicenseType);
        String strMenuSettings = clsStatic.Settings().IniMenuSettings();
        int intSettingsLicenseType = clsStatic.GetLicenseType(clsStatic.Settings().SerialNumber());
        // With empty menu settings no filtering is done and every icon of the license type is
        // offered.
        if (strMenuSettings.isEmpty() == false) {
            HashMap<clsStatic.MenuOptionEnum, Boolean> hmapMenuOptions = clsStatic.getAllowedMenuOptions(intSettingsLicenseType, strMenuSettings);

            Iterator<Map.Entry<String, String>> iterator = lhmIconMenuGrundData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                clsStatic.MenuOptionEnum enumMenuOption = clsStatic.getEnumFromString(entry.getKey());

                // Keeps an entry only when its option is present and true; a missing option
                // removes it, as does a false one.
                if (hmapMenuOptions.containsKey(enumMenuOption) && hmapMenuOptions.get(enumMenuOption) == true) {
                    // Allowed option, keep the entry
                } else {
                    iterator.remove();
                }
            }
        }

        // Built from the filtered map, so the spinners list only allowed icons, in the map's
        // insertion order.
        mIconMenuData = clsStatic.GetTranslatedTextMap(lhmIconMenuGrundData, mUITexts);
        alMenuItems.addAll(mIconMenuData.values());
        // A spinner is enabled only when the license allows icons and the settings mark that slot
        // selectable.
        mViewHolder.cmbIconMenu1.setEnabled(blnShowMenuPic && clsStatic.Settings().IconMenu1Selectable());
        mViewHolder.cmbIconMenu2.setEnabled(blnShowMenuPic && clsStatic.Settings().IconMenu2Selectable());
        mViewHolder.cmbIconMenu3.setEnabled(blnShowMenuPic && clsStatic.Settings().IconMenu3Selectable());
        mViewHolder.cmbIconMenu4.setEnabled(blnShowMenuPic && clsStatic.Settings().IconMenu4Selectable());
        if (blnShowMenuPic) {
            // All four spinners share one adapter, so they always offer the same list.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, alMenuItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mViewHolder.cmbIconMenu1.setAdapter(adapter);
                // Selects the label of the configured key; ArrayAdapter.getPosition returns -1
                // when the key or its label is not in the filtered list.
                mViewHolder.cmbIconMenu1.setSelection(adapter.getPosition(mIconMenuData.get(clsStatic.Settings().IconMenu1())));
                mViewHolder.cmbIconMenu2.setAdapter(adapter);
                mViewHolder.cmbIconMenu2.setSelection(adapter.getPosition(mIconMenuData.get(clsStatic.Settings().IconMenu2())));
                mViewHolder.cmbIconMenu3.setAdapter(adapter);
                mViewHolder.cmbIconMenu3.setSelection(adapter.getPosition(mIconMenuData.get(clsStatic.Settings().IconMenu3())));
                mViewHolder.cmbIconMenu4.setAdapter(adapter);
                mViewHolder.cmbIconMenu4.setSelection(adapter.getPosition(mIconMenuData.get(clsStatic.Settings().IconMenu4())));
                // Default icons per license type when no icon is configured
                switch(intLicenseType){
                    // Slots with no configured icon get license defaults: 60 uses iconExpenses in
                    // slot 3 and empty elsewhere; 61 adds iconBarcode and iconMaterial in slots 1
                    // and 2; 62 also puts iconTeam in slot 4.
                    case 60:
                        if (clsStatic.Settings().IconMenu1().equalsIgnoreCase("") || clsStatic.Settings().IconMenu1() == null) {
                            mViewHolder.cmbIconMenu1.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        if (clsStatic.Settings().IconMenu2().equalsIgnoreCase("") || clsStatic.Settings().IconMenu2() == null) {
                            mViewHolder.cmbIconMenu2.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        if (clsStatic.Settings().IconMenu3().equalsIgnoreCase("") || clsStatic.Settings().IconMenu3() == null) {
                            mViewHolder.cmbIconMenu3.setSelection(adapter.getPosition(mIconMenuData.get("iconExpenses")));
                        }
                        if (clsStatic.Settings().IconMenu4().equalsIgnoreCase("") || clsStatic.Settings().IconMenu4() == null) {
                            mViewHolder.cmbIconMenu4.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        break;
                    case 61:
                        if (clsStatic.Settings().IconMenu1().equalsIgnoreCase("") || clsStatic.Settings().IconMenu1() == null) {
                            mViewHolder.cmbIconMenu1.setSelection(adapter.getPosition(mIconMenuData.get("iconBarcode")));
                        }
                        if (clsStatic.Settings().IconMenu2().equalsIgnoreCase("") || clsStatic.Settings().IconMenu2() == null) {
                            mViewHolder.cmbIconMenu2.setSelection(adapter.getPosition(mIconMenuData.get("iconMaterial")));
                        }
                        if (clsStatic.Settings().IconMenu3().equalsIgnoreCase("") || clsStatic.Settings().IconMenu3() == null) {
                            mViewHolder.cmbIconMenu3.setSelection(adapter.getPosition(mIconMenuData.get("iconExpenses")));
                        }
                        if (clsStatic.Settings().IconMenu4().equalsIgnoreCase("") || clsStatic.Settings().IconMenu4() == null) {
                            mViewHolder.cmbIconMenu4.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        break;
                    case 62:
                        if (clsStatic.Settings().IconMenu1().equalsIgnoreCase("") || clsStatic.Settings().IconMenu1() == null) {
                            mViewHolder.cmbIconMenu1.setSelection(adapter.getPosition(mIconMenuData.get("iconBarcode")));
                        }
                        if (clsStatic.Settings().IconMenu2().equalsIgnoreCase("") || clsStatic.Settings().IconMenu2() == null) {
                            mViewHolder.cmbIconMenu2.setSelection(adapter.getPosition(mIconMenuData.get("iconMaterial")));
                        }
                        if (clsStatic.Settings().IconMenu3().equalsIgnoreCase("") || clsStatic.Settings().IconMenu3() == null) {
                            mViewHolder.cmbIconMenu3.setSelection(adapter.getPosition(mIconMenuData.get("iconExpenses")));
                        }
                        if (clsStatic.Settings().IconMenu4().equalsIgnoreCase("") || clsStatic.Settings().IconMenu4() == null) {
                            mViewHolder.cmbIconMenu4.setSelection(adapter.getPosition(mIconMenuData.get("iconTeam")));
                        }
                        break;
                    // Reached only for 60 to 62 is never true here, since -1 makes blnShowMenuPic
                    // false; all four defaults are empty.
                    default:
                        if (clsStatic.Settings().IconMenu1().equalsIgnoreCase("") || clsStatic.Settings().IconMenu1() == null) {
                            mViewHolder.cmbIconMenu1.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        if (clsStatic.Settings().IconMenu2().equalsIgnoreCase("") || clsStatic.Settings().IconMenu2() == null) {
                            mViewHolder.cmbIconMenu2.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        if (clsStatic.Settings().IconMenu3().equalsIgnoreCase("") || clsStatic.Settings().IconMenu3() == null) {
                            mViewHolder.cmbIconMenu3.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        if (clsStatic.Settings().IconMenu4().equalsIgnoreCase("") || clsStatic.Settings().IconMenu4() == null) {
                            mViewHolder.cmbIconMenu4.setSelection(adapter.getPosition(mIconMenuData.get("iconEmpty")));
                        }
                        break;
                }

        }
    }

    /**
     * Stores all edits, may log out the current session first, and finishes the activity; it
     * returns early, keeping the screen open, when permission, device ID or serial length is
     * missing.
     */
    private void Save() {
        // A device ID is built once, when the stored MAC is blank; without phone permission the
        // request is made and Save stops, so the user must save again after granting.
        if (clsStatic.Settings().MAC().trim().equals("")) {
            if (!Permission.CheckPermission(this, false, Permission.PermissionEnum.Permission_Phone)) {
                Permission.RequestPermission(this, Permission.PermissionEnum.Permission_Phone);
                return;
            }
            String strID = getUniqeID();
            if (strID.equals("")) {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoIdentification", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoIdentification)), this);
                return;
            }
            clsStatic.Settings().MAC(strID);
        }
        // With a working connection, a changed personal number or server logs out, and so does a
        // new serial number; a blank stored server skips LogOut.
        if (clsStatic.Settings().LoginState().equals(clsStatic.LoginStateEnum.LoginState_NoConnection) == false) {
            // Masked text means the serial number was not retyped, so only personal number and
            // server are compared.
            if (mViewHolder.txtSN.getText().toString().contains("*")) {
                if (!clsStatic.Settings().PersonalNumber().equals(mViewHolder.txtPersonalNummer.getText().toString()) || !clsStatic.Settings().Server().equals(mViewHolder.txtServer.getText().toString())) {
                    if (!clsStatic.Settings().Server().equals(""))
                        LogOut();
                }
            } else {
                    // The length is checked on the formatted text: 12 digits with two dashes make
                    // 14 characters, so any shorter entry is rejected.
                    if (mViewHolder.txtSN.getText().toString().length() < 14) {
                        clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWrongSN", Constants.PAGE_NAME, mUITexts, getString(R.string.msgWrongSN)), this);
                        return;
                    }
                    // Comparing digits only means "1234-5678-9012" matches a stored
                    // "123456789012".
                    if (CleanSN(mViewHolder.txtSN.getText().toString()).equals(mSerialNumber)) {
                        if (!clsStatic.Settings().PersonalNumber().equals(mViewHolder.txtPersonalNummer.getText().toString()) || !clsStatic.Settings().Server().equals(mViewHolder.txtServer.getText().toString())) {
                            if (!clsStatic.Settings().Server().equals(""))
                                LogOut();
                        }
                    } else {
                        mSerialNumber = mViewHolder.txtSN.getText().toString();
                        if (!clsStatic.Settings().Server().equals("")) {
                            LogOut();
                        }
                    }
            }
        } else if (!mViewHolder.txtSN.getText().toString().contains("*")) {
            mSerialNumber = mViewHolder.txtSN.getText().toString();
        }
        // Marks the connection unverified and resets the login state so the next contact re-checks
        // the new settings.
        clsStatic.Settings().IsConnectionVerified(false);
        clsStatic.ShowHourglass(this);
        clsStatic.Settings().SerialNumber(mSerialNumber);
        clsStatic.Settings().PersonalNumber(mViewHolder.txtPersonalNummer.getText().toString());
        clsStatic.Settings().Server(mViewHolder.txtServer.getText().toString());
        clsStatic.Settings().DeviceName(mViewHolder.txtDevice.getText().toString());
        clsStatic.Settings().SendDataOnlyOnWLAN(mViewHolder.chkWLAN.isChecked());
        clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_None);
        clsStatic.Settings().ReloadData(true);

        try {
            // If any spinner has no selection, the menu data is rebuilt; a failure here is ignored
            // and handled by the null check below.
            if (mViewHolder.cmbIconMenu1.getSelectedItem() == null || mViewHolder.cmbIconMenu2.getSelectedItem() == null ||
                    mViewHolder.cmbIconMenu3.getSelectedItem() == null || mViewHolder.cmbIconMenu4.getSelectedItem() == null) {
                LoadMenuData();
            }
        } catch (Exception ex){
            //Here exception does not matter
        }

        // Without a licence the spinners never get an adapter and have nothing to read.
        if (mIconMenuData != null && mViewHolder.cmbIconMenu1.getSelectedItem() != null) {
            // Each chosen label is mapped back to its icon key through mIconMenuData before it is
            // stored.
            clsStatic.Settings().IconMenu1(clsStatic.GetKeyFromValueLinkedHashMap(mViewHolder.cmbIconMenu1.getSelectedItem().toString(),mIconMenuData));
            clsStatic.Settings().IconMenu2(clsStatic.GetKeyFromValueLinkedHashMap(mViewHolder.cmbIconMenu2.getSelectedItem().toString(),mIconMenuData));
            clsStatic.Settings().IconMenu3(clsStatic.GetKeyFromValueLinkedHashMap(mViewHolder.cmbIconMenu3.getSelectedItem().toString(),mIconMenuData));
            clsStatic.Settings().IconMenu4(clsStatic.GetKeyFromValueLinkedHashMap(mViewHolder.cmbIconMenu4.getSelectedItem().toString(),mIconMenuData));
        }

        // Saving always turns SSL off, whatever chkUseSSL showed.
        clsStatic.Settings().UseSSL(false);
        clsStatic.Settings().TrySSL(false);
        clsStatic.HideHourglass();
        finish();
    }

    /**
     * Clears connection verification before sending LogOut with no payload through the shared
     * connection.
     */
    private void LogOut() {
        clsStatic.Settings().IsConnectionVerified(false);
        mConnection.SendData("LogOut", null);
    }

    /**
     * Returns the first interface with a 6-byte hardware address as 12 uppercase hex digits,
     * stopping early on one named "wlan..."; otherwise the last such address found wins. Returns
     * "" when none is found or enumeration throws.
     */
    private String GetMacAddress() {
        String strAddress = "";
        String strName = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null || macBytes.length != 6) {
                    continue;
                }
                strAddress = String.format("%02X%02X%02X%02X%02X%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);
                strName = networkInterface.getName();
                // Prefer the WLAN interface
                if (strName.toLowerCase().startsWith("wlan")) {
                    break;
                }
            }
            return strAddress;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Builds a UUID string from three hash codes: ANDROID_ID as the high 64 bits, device ID
     * shifted into the upper half of the low 64 bits, ORed with the SIM serial hash. Each hash
     * that is zero or negative, or whose lookup throws, falls back to Build.SERIAL or the MAC
     * hash. Returns "" when no TelephonyManager is available or a SecurityException occurs.
     */
    private String getUniqeID() {
        String strID = "";
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                long lngID01, lngID02;
                try {
                    lngID01 = telephonyManager.getDeviceId().hashCode();
                    if (lngID01 <= 0) {
                        lngID01 = Build.SERIAL.hashCode();
                    }
                } catch (Exception e1) {
                    lngID01 = Build.SERIAL.hashCode();
                }
                try {
                    lngID02 = telephonyManager.getSimSerialNumber().hashCode();
                    if (lngID02 <= 0) {
                        lngID02 = GetMacAddress().hashCode();
                    }
                } catch (Exception e2) {
                    lngID02 = GetMacAddress().hashCode();
                }
                long lngID03;
                try {
                    lngID03 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).hashCode();
                    if (lngID03 <= 0) {
                        lngID03 = GetMacAddress().hashCode();
                    }
                } catch (Exception e3) {
                    lngID03 = GetMacAddress().hashCode();
                }
                try {
                    // The first hash is an int widened to long, so shifting by 32 moves it into
                    // the upper half of the low word.
                    UUID deviceUuid = new UUID(lngID03, ((long) lngID01 << 32) | lngID02);
                    strID = deviceUuid.toString();
                } catch (Exception e) {
                }
            }
        } catch (SecurityException e) {
            return strID;
        }
        return strID;
    }

    /**
     * Keeps only the digits 0 to 9 after trimming, so "1234-5678-9012" becomes "123456789012" and
     * an empty input gives "".
     */
    private String CleanSN(String strSerialNumber) {
        StringBuilder sbrSerialNumber = new StringBuilder();
        String strValidChars = "1234567890";
        strSerialNumber = strSerialNumber.trim();
        for (int intCount = 0; intCount < strSerialNumber.length(); intCount++) {
            char chrTemp = strSerialNumber.charAt(intCount);
            if (strValidChars.contains("" + chrTemp)) {
                sbrSerialNumber.append(chrTemp);
            }
        }
        return sbrSerialNumber.toString();
    }

    /**
     * Groups digits as 4-4-4: up to two 4-digit blocks, each followed by a dash, then at most 4
     * more digits. "123456789012" gives "1234-5678-9012", "12345" gives "1234-5", and anything
     * past 12 digits is dropped.
     */
    private String FormatSN(String strSerialNumber) {
        StringBuilder sbrSerialNumber = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            if (strSerialNumber.length() >= 4) {
                sbrSerialNumber.append(strSerialNumber, 0, 4);
                strSerialNumber = strSerialNumber.substring(4);
                sbrSerialNumber.append("-");
            }
        }
        if (strSerialNumber.length() > 4) {
            sbrSerialNumber.append(strSerialNumber, 0, 4);
        } else {
            sbrSerialNumber.append(strSerialNumber);
        }
        return sbrSerialNumber.toString();
    }

    /**
     * Writes the SSL choice to settings at once, before Save, and clears TrySSL; Save later turns
     * UseSSL off again.
     */
    public void chkUseSSL_Click(View view) {
        clsStatic.Settings().TrySSL(false);
        clsStatic.Settings().UseSSL(mViewHolder.chkUseSSL.isChecked());
    }

    private Activity GetActivity() {
        return this;
    }

    /**
     * Holds the screen's views, looked up once from the activity's content view; the constructor
     * must run after setContentView or every lookup returns null.
     */
    private static class ViewHolder {
        private EditText txtSN;
        private EditText txtPersonalNummer;
        private EditText txtServer;
        private CheckBox chkWLAN;
        private EditText txtDevice;
        private EditText txtVApp;
        private EditText txtVWebService;
        private CheckBox chkUseSSL;
        private Spinner cmbIconMenu1;
        private Spinner cmbIconMenu2;
        private Spinner cmbIconMenu3;
        private Spinner cmbIconMenu4;

        ViewHolder(Activity ctx) {
            txtSN = ctx.findViewById(R.id.txtSN);
            txtPersonalNummer = ctx.findViewById(R.id.txtPersonalNummer);
            txtServer = ctx.findViewById(R.id.txtServer);
            chkWLAN = ctx.findViewById(R.id.chkWLAN);
            txtDevice = ctx.findViewById(R.id.txtDevice);
            txtVApp = ctx.findViewById(R.id.txtVApp);
            txtVWebService = ctx.findViewById(R.id.txtVWebService);
            chkUseSSL = ctx.findViewById(R.id.chkUseSSL);
            cmbIconMenu1 = ctx.findViewById(R.id.cmbIconMenu1);
            cmbIconMenu2 = ctx.findViewById(R.id.cmbIconMenu2);
            cmbIconMenu3 = ctx.findViewById(R.id.cmbIconMenu3);
            cmbIconMenu4 = ctx.findViewById(R.id.cmbIconMenu4);
        }
    }

    /**
     * Constants
     * Page name for translated texts
     */
    class Constants {
        static final String PAGE_NAME = "Settings";
    }
}
