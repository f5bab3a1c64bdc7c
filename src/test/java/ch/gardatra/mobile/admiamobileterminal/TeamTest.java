/*
 * Checks team mode against the server's employee data. The team list shows one row per member with
 * an active switch, and choosing a row sends Team_SetMode254 and finishes the screen. After that
 * the main page's title and state follow the chosen mode. A new time entry saved in team mode is
 * also saved for the active members. A main page started in team state turns back to owner.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.TimeEntryActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class TeamTest extends TimeTestBase {

    private JsonObject person(String number) {
        // Finds the employee record by personal number, so tests can read or change the server's
        // copy.
        return server.data.find("employees", "PersonalNumber", number);
    }

    /**
     * The adapter stays null until the team reply has arrived, so waiting for it means the rows
     * can be read.
     */
    private static TeamActivity openTeam() {
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class).setup().get();
        waitFor("the team", () -> team.getListAdapter() != null);
        return team;
    }

    private static View row(TeamActivity team, int position) {
        // getView with a null convertView builds a fresh row view on every call, so each call
        // gives a new view.
        return team.getListAdapter().getView(position, null, team.getListView());
    }

    private static void choose(TeamActivity team, int position) {
        // Clicking the person label chooses that row, and the team screen finishes once the mode
        // is set.
        row(team, position).findViewById(R.id.lblTeamPerson).performClick();
        waitFor("the mode", team::isFinishing);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the title's lines
    public void teamSwitchesAMemberThenTheModeShownByMain() {
        MainActivity main = startMain();
        TeamActivity team = openTeam();
        // Four members are listed; the one at position 3, person 1004, starts inactive, and
        // switching it on is stored on the server.
        assertEquals(4, team.getListAdapter().getCount());
        SwitchMaterial active = row(team, 3).findViewById(R.id.btnTeamActive);
        assertFalse(active.isChecked());
        active.performClick();
        waitFor("the member active", active::isChecked);
        assertTrue(person("1004").get("TeamActive").getAsBoolean());

        choose(team, 0);
        // Row 0 sends Mode "1", and the names of the team members are kept in the settings.
        assertEquals("1", server.data.lastCall.get("Team_SetMode254").get("Mode"));
        assertEquals(Arrays.asList("Carla Keller", "Dario Frei"), clsStatic.Settings().TeamMembers());
        // ShowPage loads the page again, which then shows the title "Ganzes Team".
        main.ShowPage();
        waitFor("the team title", () -> text(main, R.id.lblTitleText).equals("Ganzes Team"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblTitleText).getVisibility());

        choose(openTeam(), 2);
        // Row 2 sends person 1003 as ForeignIDPerson. The title becomes that person's name on one
        // line, and the user state is Foreigner.
        assertEquals("1003", server.data.lastCall.get("Team_SetMode254").get("ForeignIDPerson"));
        main.ShowPage();
        waitFor("the foreign title", () -> text(main, R.id.lblTitleText).equals("Carla Keller"));
        waitFor("the title on one line", () -> ((TextView) main.findViewById(R.id.lblTitleText)).getLineCount() == 1);
        assertEquals(clsStatic.UserStateEnum.UserState_Foreigner, clsStatic.Settings().UserState());
        // the page shows the chosen person's state: clocked in, on cost centre Baustelle
        assertEquals("Baustelle", text(main, R.id.lblKostenstelle));
        assertTrue(text(main, R.id.lblKG).startsWith("Kommen"));
    }

    @Test
    public void teamEntryIsSavedForTheActiveMembersToo() {
        startMain();
        choose(openTeam(), 0);
        // "Method" "New" with today's date opens an empty form; the order field being filled shows
        // that its reply has arrived.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeEntryActivity.class).putExtra("Method", "New").putExtra("Date", TODAY);
        TimeEntryActivity form = Robolectric.buildActivity(TimeEntryActivity.class, intent).setup().get();
        waitFor("the entry form", () -> !text(form, R.id.txtAuftrag).isEmpty());
        pickTime(form, R.id.txtEndzeit, 12, 0);
        // The first save brings up the team question, and cancelling it must leave no hourglass
        // once the main looper has run.
        form.btnSpeichern_Click(null);
        shown().cancel(); // back on the team question
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clsStatic.IsHourglassActive());
        form.btnSpeichern_Click(null);
        // The second save asks again and lists the active members, among them "- Carla Keller";
        // the positive button confirms.
        assertTrue(message(shown()).contains("- Carla Keller"));
        answer(shown(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the save", form::isFinishing);
        // The save is sent with Is4Team "true". Person 1003 gets one time entry and person 1004
        // none.
        assertEquals("true", server.data.lastCall.get("TimeEntry_Save_V36").get("Is4Team"));
        assertEquals(1, server.data.where("timeEntries", "PersonalNumber", "1003").size());
        assertEquals(0, server.data.where("timeEntries", "PersonalNumber", "1004").size());
    }

    @Test
    public void mainWithoutTitleTurnsBackToOwner() {
        // The server and the local settings both start in team state.
        person("1001").addProperty("UserState", 1);
        clsStatic.Settings().UserState(clsStatic.UserStateEnum.UserState_Team);
        MainActivity main = startMain();
        // Starting main sends Mode "0", so the server record and the local state are back to
        // owner, and the title is invisible.
        assertEquals("0", server.data.lastCall.get("Team_SetMode254").get("Mode"));
        assertEquals(0, person("1001").get("UserState").getAsInt());
        assertEquals(clsStatic.UserStateEnum.UserState_Owner, clsStatic.Settings().UserState());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lblTitleText).getVisibility());
    }
}
