package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

/**
 * UpdateZeiteintraegeActivity
 * Der Zeiteintrag-Editor unter seinem alten Namen (ServerVersion < 3.6): derselbe Editor wie TimeEntryActivity
 */
public class UpdateZeiteintraegeActivity extends TimeEntryActivity {
}
