package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Material, expense and travel screens, started directly (their menu entries are behind the licence). */
public abstract class MiscTestBase extends StubTestBase {

    @Before
    public void afterMainPage() {
        // as the main page leaves it after the first reply of the stand-in
        clsStatic.Settings().ServerVersion(24.01);
        clsStatic.SetSettingsTranslatedTexts(new ArrayList<>(), Robolectric.buildActivity(Activity.class).get(), "Main");
    }

    protected static String today() {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    /** Waits until the screen's request is answered (the hourglass is gone). */
    protected static void answered() {
        waitFor("the reply", () -> !clsStatic.IsHourglassActive());
    }

    /** The label of a list row, as its adapter draws it (the row's click handler takes it). */
    protected static TextView row(ListActivity list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.lblText);
    }

    protected static List<String> rows(ListActivity list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getListAdapter() != null && i < list.getListAdapter().getCount(); i++) rows.add(row(list, i).getText().toString());
        return rows;
    }
}
