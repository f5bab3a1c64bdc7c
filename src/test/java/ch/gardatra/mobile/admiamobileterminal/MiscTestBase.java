package ch.gardatra.mobile.admiamobileterminal;

import android.app.ListActivity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;

/** Material, expense and travel screens, started directly (their menu entries are behind the licence). */
public abstract class MiscTestBase extends StubTestBase {

    @Before
    public void afterMainPage() {
        mainPageLoaded();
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
}
