/*
 * Each test drives MainActivity through Phone's calls (tap, type, back, restart, recreate) and
 * checks the screen text that Phone.show() returns. Every test starts a fresh BackendStub before
 * Phone.launch(), so the feed assertions made straight after launch find the server already
 * listening, and @After stops whichever stub is current. Tests also reach into the stub's public
 * collections: they add or clear rows in backend.jobs to set up a case, and they read
 * backend.applications to see what the app actually sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of the app, run through MainActivity as the phone stand-in launches it, against the backend
 * stand-in; the type-ahead opens its suggestions only on the phone's screen, with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Account and job ids that match rows BackendStub loads at start; they serve as owner_id of
     * added rows and as keys into backend.applications, which maps job id to applicant id to
     * message.
     */
    private static final String ANNA = "a1e0c3d2-0001-4000-8000-000000000001";
    private static final String CILLA = "a1e0c3d2-0003-4000-8000-000000000003";
    private static final String FENCE_JOB = "b2f1d4e3-0001-4000-8000-000000000001";
    private BackendStub backend;

    @Before public void start() throws Exception {
        // Access tokens live 3600 seconds here, long enough that no test run refreshes them.
        backend = new BackendStub(3600);
        Phone.launch();
    }

    @After public void stop() {
        backend.stop();
    }

    /**
     * Plain substring match over the whole screen, so "4 uppdrag" is also found inside "64
     * uppdrag"; an assertion on a count holds only when no longer number ends in it.
     */
    private static boolean shows(String text) {
        return Phone.show().contains(text);
    }

    /**
     * In every call here the field's label comes first in the argument to Phone.type, then the
     * text to enter.
     */
    private static void signIn(String email, String password) throws Exception {
        Phone.tap("Konto");
        Phone.type("E-postadress " + email);
        Phone.type("Lösenord " + password);
        Phone.tap("Logga in");
    }

    /**
     * Builds a row shaped like the ones the stub serves; the stub orders by comparing created_at
     * as text, so callers that need a fixed place in the feed pass the stub's fixed-width format.
     */
    private static JSONObject job(String id, String owner, String createdAt, String status) throws Exception {
        return new JSONObject().put("id", id).put("title", "Uppdrag " + id).put("description", "Något att göra")
                .put("category", "Övrigt").put("city", "Lund").put("offered_price_sek", 100).put("applicant_count", 0)
                .put("owner_id", owner).put("created_at", createdAt).put("preferred_timing", "flexible")
                .put("preferred_date", JSONObject.NULL).put("status", status);
    }

    /** Fills the post form with a valid job. */
    private static void fillJob(String title) throws Exception {
        // The values meet each rule named in the error at 176: the title has at least 6
        // characters, the description at least 20, and 1500 lies within 1–1 000 000.
        Phone.type("Titel " + title);
        Phone.type("Beskrivning Ett plank på tio meter ska målas om i vitt.");
        Phone.tap("Välj kategori");
        Phone.tap("Målning");
        Phone.tap("Välj kommun");
        // Typing "hö" narrows the municipality suggestions so that "Höör" can be tapped on the
        // next line.
        Phone.type("Skriv kommunens namn hö");
        Phone.tap("Höör");
        Phone.type("Budget i kronor 1500");
    }

    @Test public void startShowsTheFeedAndOffersTheCategories() throws Exception {
        assertFalse(shows("Tjänsten kunde inte starta."));
        assertTrue(shows("4 uppdrag"));
        Phone.tap("Alla kategorier");
        assertTrue(shows("[Målning]"));
    }

    @Test public void browseListsNewestFirstAndPagesWithoutDuplicates() throws Exception {
        String screen = Phone.show();
        assertTrue(screen.indexOf("Klippa häcken") < screen.indexOf("Montera garderober"));
        assertTrue(screen.indexOf("Flyttstädning av tvåa") < screen.indexOf("Måla om staketet"));
        assertTrue(screen.contains("Målning  ·  Höör") && screen.contains("12 500 kr"));
        // Adds 60 open rows, c10 to c69, timed from 00:10 to 01:09; for i=69, i/60 is 1 and i%60
        // is 9. With the 4 seed rows this makes 64 open jobs, more than one page.
        for (int i = 10; i < 70; i++) backend.jobs.add(job("c" + i, ANNA, String.format("2026-12-01T%02d:%02d:00.000000+00:00", i / 60, i % 60), "open"));
        Phone.tap("Uppdatera");
        // The first page holds 50 of the 64 rows.
        assertTrue(shows("50 uppdrag bland hämtade"));
        // A newer job moves every row down one, so the next page starts with a card already shown.
        backend.jobs.add(job("c99", ANNA, "2026-12-31T00:00:00.000000+00:00", "open"));
        // With c99 first, the row that was 50th now sits 51st, so offset 50 returns 15 rows, one
        // of them already shown. 50 + 15 − 1 gives 64 distinct cards, and c99 stays unseen until a
        // refresh. A page shorter than 50 ends paging, so the button is gone.
        Phone.tap("Hämta fler uppdrag");
        assertTrue(shows("64 uppdrag"));
        assertFalse(shows("Hämta fler uppdrag"));
        Phone.tap("Uppdatera");
        assertTrue("a refresh replaces the list", shows("50 uppdrag bland hämtade"));
        // With the server down, the refresh fails on the connection and the error text replaces
        // the list.
        backend.stop();
        Phone.tap("Uppdatera");
        assertTrue(shows("Kunde inte hämta uppdrag. Kontrollera anslutningen och försök igen."));
    }

    @Test public void searchAndCategoryFilterWorkOnFetchedJobs() throws Exception {
        // "STAKET" finds "Måla om staketet", so matching ignores case.
        Phone.type("Sök STAKET");
        assertTrue(shows("1 uppdrag") && shows("Måla om staketet"));
        Phone.type("Sök göteborg");
        assertTrue(shows("Klippa häcken") && !shows("Måla om staketet"));
        Phone.type("Sök ingenting sådant");
        assertTrue(shows("Inga träffar bland hämtade uppdrag."));
        // An empty query clears the search before the category test.
        Phone.type("Sök ");
        Phone.tap("Alla kategorier");
        Phone.tap("Städning");
        assertTrue(shows("1 uppdrag") && shows("Flyttstädning av tvåa"));
        // Tapping the chosen category opens the menu again, where "Alla kategorier" removes the
        // filter.
        Phone.tap("Städning");
        Phone.tap("Alla kategorier");
        assertTrue(shows("4 uppdrag"));
        // Clearing the rows gives a successful but empty fetch, which shows a different message
        // from the connection error.
        backend.jobs.clear();
        Phone.tap("Uppdatera");
        assertTrue(shows("Inga öppna uppdrag att visa just nu."));
    }

    @Test public void detailShowsTheJobAndAllowsApplyingOnlyWhereTheRulesSay() throws Exception {
        // Cards are opened by tapping their price text, which is unique among the seed jobs.
        Phone.tap("12 500 kr");
        assertTrue(shows("Önskat datum: 2027-01-15") && shows("3 ansökningar"));
        assertTrue(shows("Logga in för att ansöka"));
        Phone.tap("Tillbaka till uppdrag");
        Phone.tap("3 200 kr");
        assertTrue(shows("Önskad tid: den här veckan") && shows("20 ansökningar"));
        Phone.back();
        assertTrue(shows("Hitta ett uppdrag"));
        signIn("anna@example.se", "hemligt123");
        Phone.tap("Uppdrag");
        Phone.tap("3 200 kr");
        // The stub refuses applications once applicant_count reaches 20, and the app is expected
        // not to offer the button.
        assertFalse("20 applications", shows("Ansök gratis"));
        Phone.back();
        Phone.tap("1 800 kr");
        // The 1 800 kr job is owned by the signed-in account, and the stub refuses applications to
        // one's own job.
        assertFalse("own job", shows("Ansök gratis"));
        Phone.back();
        Phone.tap("12 500 kr");
        assertTrue(shows("Ansök gratis"));
    }

    @Test public void applySendsThePresentationWithTheChosenIdentity() throws Exception {
        signIn("anna@example.se", "hemligt123");
        Phone.tap("Uppdrag");
        Phone.tap("12 500 kr");
        Phone.tap("Ansök gratis");
        Phone.tap("Privatperson");
        Phone.tap("Företag");
        // "För kort" has fewer than 10 characters; the next attempt has enough characters but
        // holds a phone number. Both get the same message.
        Phone.type("Kort presentation För kort");
        Phone.tap("Skicka");
        assertTrue(shows("Skriv minst 10 tecken utan telefonnummer eller e-post."));
        Phone.type("Kort presentation Ring mig på 070-123 45 67 så pratar vi");
        Phone.tap("Skicka");
        assertTrue(shows("Skriv minst 10 tecken utan telefonnummer eller e-post."));
        Phone.type("Kort presentation Jag har målat många staket.");
        Phone.tap("Skicka");
        assertTrue(shows("Ansökan skickad"));
        // The stored message starts with the chosen identity and a note that it is unverified,
        // followed by the presentation text.
        assertEquals("Företag (anges av sökande, ej verifierat): Jag har målat många staket.",
                backend.applications.get(FENCE_JOB).get(ANNA));
        Phone.tap("OK");
        Phone.tap("Tillbaka till uppdrag");
        Phone.tap("12 500 kr");
        // The applicant count went from 3 to 4 because the stub increments it on each accepted
        // application.
        assertTrue(shows("4 ansökningar"));
        // The server refuses a second application from the same account.
        Phone.tap("Ansök gratis");
        Phone.type("Kort presentation Jag har målat många staket.");
        Phone.tap("Skicka");
        assertTrue(shows("Ansökan kunde inte bekräftas. Kontrollera Mina sidor innan du försöker igen."));
    }

    @Test public void postValidatesTheDraftAndSavesTheJob() throws Exception {
        signIn("anna@example.se", "hemligt123");
        Phone.tap("Lägg upp");
        // On an empty form the budget message is the one expected.
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Ange en budget i hela kronor (1–1 000 000 kr)."));
        fillJob("Måla mitt plank");
        // 1000001 is one over the limit, and here the combined message lists every rule.
        Phone.type("Budget i kronor 1000001");
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Fyll i titel (minst 6 tecken), beskrivning (minst 20 tecken), kategori, kommun och budget (1–1 000 000 kr)."));
        Phone.type("Budget i kronor 1500");
        Phone.type("Beskrivning Ett plank ska målas, mejla anna@example.se");
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Ta bort telefonnummer och e-post från annonsen."));
        Phone.type("Beskrivning Ett plank på tio meter ska målas om i vitt.");
        Phone.tap("Flexibelt");
        // Switching to a specific date without picking one is refused before anything is sent.
        Phone.tap("Ett visst datum");
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Välj ett datum inom det närmaste året."));
        // Ten days ahead lies inside the one-year window.
        LocalDate date = LocalDate.now().plusDays(10);
        Phone.tap("Välj datum");
        Phone.date(date);
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Uppdraget har sparats. Du kan se status under Mina sidor på zalsalin.se."));
        // The stub's insert appends, so the last row is the one just posted.
        JSONObject saved = backend.jobs.get(backend.jobs.size() - 1);
        assertEquals("Höör", saved.getString("city"));
        assertEquals(date.toString(), saved.getString("preferred_date"));
        Phone.tap("OK");
        // This account is older than a week, so the stub stores the job as open and the feed grows
        // from 4 to 5.
        assertTrue(shows("Måla mitt plank") && shows("5 uppdrag"));
    }

    @Test public void newAccountJobsWaitForReviewAndAreLimitedToThreeADay() throws Exception {
        signIn("cilla@example.se", "hemligt123");
        Phone.tap("Lägg upp");
        fillJob("Första uppdraget");
        Phone.tap("Skicka uppdrag");
        // This account is younger than a week, so the job is stored as pending and the feed stays
        // at 4.
        assertTrue(shows("Uppdraget väntar på granskning."));
        Phone.tap("OK");
        assertTrue(shows("4 uppdrag"));
        // Two more pending rows created now, together with the first post, make three within 24
        // hours, which reaches the stub's limit of three.
        for (String id : new String[] {"d1", "d2"}) backend.jobs.add(job(id, CILLA, OffsetDateTime.now().toString(), "pending"));
        Phone.tap("Lägg upp");
        fillJob("Fjärde uppdraget");
        Phone.tap("Skicka uppdrag");
        assertTrue(shows("Nya konton kan lägga upp högst tre uppdrag per dygn under den första veckan."));
    }

    @Test public void signInRefusesEmptyFieldsAndWrongPasswordsAndShowsVerification() throws Exception {
        Phone.tap("Konto");
        Phone.tap("Logga in");
        assertTrue(shows("Ange e-postadress och lösenord."));
        // A wrong password gets a 400 from the stub's password grant.
        signIn("anna@example.se", "fel");
        assertTrue(shows("Inloggningen misslyckades. Kontrollera dina uppgifter och anslutningen."));
        // This account signs in but has no confirmed email, so the account page asks for
        // verification and the post tab refuses.
        signIn("bo@example.se", "hemligt123");
        assertTrue(shows("bo@example.se") && shows("Bekräfta din e-postadress via länken i din inkorg."));
        Phone.tap("Lägg upp");
        assertTrue(shows("Du behöver logga in med en verifierad e-postadress."));
    }

    @Test public void signOutEndsTheSession() throws Exception {
        signIn("anna@example.se", "hemligt123");
        assertTrue(shows("E-postadressen är verifierad."));
        Phone.tap("Logga ut");
        assertTrue(shows("[Logga in]"));
        // The sign-out must also hold after a restart, not only on the running screen.
        Phone.restart();
        Phone.tap("Konto");
        assertTrue(shows("[Logga in]"));
    }

    @Test public void sessionSurvivesRestartIsRefreshedNearExpiryAndDroppedWhenRefused() throws Exception {
        backend.stop();
        // Tokens that live two seconds are within a minute of expiry at once, and expired on the next start.
        backend = new BackendStub(2);
        signIn("anna@example.se", "hemligt123");
        Thread.sleep(2100);
        Phone.restart();
        // The feed can only load if the app trades its refresh token for a new session, since the
        // stub answers 401 to an expired access token.
        assertTrue("the feed loads with a refreshed token", shows("4 uppdrag"));
        Phone.tap("Konto");
        assertTrue(shows("anna@example.se"));
        // A new server knows no refresh token.
        backend.stop();
        // A new stub has an empty refresh map, so the refresh grant is refused with 400 and the
        // app must fall back to signed out.
        backend = new BackendStub(3600);
        Phone.restart();
        Phone.tap("Konto");
        assertTrue(shows("[Logga in]"));
    }

    @Test public void webLinksOpenTheBrowserOrShowTheAddress() throws Exception {
        Phone.tap("Konto");
        Phone.tap("Mina sidor och betalningar på webben");
        assertEquals("https://zalsalin.se/payments.html", Phone.openedAddress());
        // Robolectric now throws ActivityNotFoundException when no activity resolves an intent, so
        // the next link cannot open a browser and the app shows the address instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Phone.tap("Skapa konto eller återställ lösenord");
        assertTrue(shows("Webbläsare saknas") && shows("https://zalsalin.se/#page-konto"));
    }

    @Test public void tabsBackAndRecreationKeepTheState() throws Exception {
        signIn("anna@example.se", "hemligt123");
        Phone.tap("Lägg upp");
        Phone.type("Titel Bygga en altan");
        Phone.tap("Välj kategori");
        Phone.tap("Bygg och renovering");
        // The draft title and category must survive the activity being recreated.
        Phone.recreate();
        assertTrue(shows("Lägg upp ett uppdrag") && shows("> Bygga en altan") && shows("[Bygg och renovering]"));
        // Back from another tab returns to the feed rather than leaving the app.
        Phone.back();
        assertTrue(shows("Hitta ett uppdrag"));
        Phone.type("Sök staket");
        Phone.tap("Alla kategorier");
        Phone.tap("Målning");
        Phone.recreate();
        assertTrue(shows("> staket") && shows("[Målning]") && shows("1 uppdrag"));
        Phone.back();
        // Back on the feed tab finishes the activity.
        assertTrue(Phone.app.get().isFinishing());
    }
}
