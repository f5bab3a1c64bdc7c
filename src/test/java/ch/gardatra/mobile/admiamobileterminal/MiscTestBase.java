package ch.gardatra.mobile.admiamobileterminal;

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
}
