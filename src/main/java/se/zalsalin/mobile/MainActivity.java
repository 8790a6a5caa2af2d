/*
 * Builds the whole app UI in code as one activity: a job feed with search and a category filter, a
 * job detail screen with an apply dialog, a form for posting a job, and an account screen.
 * render() rebuilds the full view tree from a few fields (tab, selectedJob, user, draft) whenever
 * state changes, so no screen keeps its views across renders. All backend and asset work runs on
 * one background thread. Results come back through runOnUiThread, where isDestroyed checks drop
 * them once the activity is gone. The draft Bundle and the tab, search and filter values survive
 * recreation through onSaveInstanceState.
 */
package se.zalsalin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base of every web link opened through web(); callers append a page or fragment to it.
     */
    private static final String SITE = "https://zalsalin.se";
    /**
     * Locale used both for lower-casing search text and for formatting budgets with Swedish digit
     * grouping.
     */
    private static final Locale SWEDISH = new Locale("sv", "SE");
    private static final int PAPER = 0xfff4f6fc, INK = 0xff16203f, MUTED = 0xff4a5875;
    private static final int BLUE = 0xff244ac8, WASH = 0xffe7ecff, RED = 0xffa0223c;
    private static final int WHITE = 0xffffffff, LINE = 0xffdadfed;
    // Detects e-mail addresses and Swedish phone numbers in free text.
    private static final Pattern CONTACT = Pattern.compile(
            "[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}|(?:\\+46|0[1-9])[\\s.()-]*\\d[\\d\\s.()-]{5,}",
            Pattern.CASE_INSENSITIVE);

    /**
     * Body of a background task for execute(); it may throw, and any exception becomes the failure
     * path.
     */
    private interface Work<T> { T run() throws Exception; }
    /**
     * Callback used for chooser selections, text changes and results delivered on the UI thread.
     */
    private interface OnValue<T> { void accept(T value); }

    /**
     * A single thread runs tasks one at a time in submission order, so the startup task that
     * creates backend always runs before any later load or action queued here.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Jobs fetched so far, in page order and de-duplicated by id; only a from-start load clears
     * it. Search and category filtering happen at render time, not here.
     */
    private final List<JSONObject> jobs = new ArrayList<>();
    /**
     * Post-form values keyed by name (title, description, city, category, price, timing, date,
     * id). They are kept across renders and written to instance state, so typing is not lost on
     * recreation.
     */
    private final Bundle draft = new Bundle();
    /**
     * Stays null until the startup task succeeds; loadJobs and execute check for null and show a
     * start-up error instead.
     */
    private Backend backend;
    /**
     * user is the signed-in profile or null. A non-null selectedJob makes render() show the detail
     * screen whatever the tab is.
     */
    private JSONObject user, selectedJob;
    /**
     * Replaced on every render; feed is non-null only while the browse screen is built, and
     * renderFeed uses that as its guard.
     */
    private LinearLayout content, feed;
    private TextView feedState;
    /**
     * Filled from options.json on the worker thread; while they are empty, choose() does nothing.
     */
    private String[] cities = new String[0], categories = new String[0];
    /**
     * tab selects the screen ("list", "post" or "account"); filter is an exact category or empty
     * for all; a non-empty feedError replaces the feed count.
     */
    private String tab = "list", search = "", filter = "", feedError = "";
    /**
     * loading blocks overlapping feed loads, more means the last page was full, starting stays
     * true until finishStartup, and working blocks a second execute() while one is running.
     */
    private boolean loading, more, starting = true, working;
    /**
     * Number of rows received across pages; the next "fetch more" request starts here.
     */
    private int offset;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // saved is non-null only on recreation; state is restored before the first render so the
        // right screen shows at once.
        if (saved != null) {
            Bundle restored = saved.getBundle("draft");
            if (restored != null) draft.putAll(restored);
            tab = saved.getString("tab", "list");
            search = saved.getString("search", "");
            filter = saved.getString("filter", "");
        }
        // Light-bar flags make the system icons dark over the light backgrounds.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Drawing edge to edge on API 30+ is the reason render() pads the root with the system-bar
        // and keyboard insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // The first render runs with starting true, so screens show connecting or loading
        // placeholders until finishStartup.
        render();
        worker.execute(() -> {
            try {
                // Backend creation, asset reading and the session check all run off the UI thread.
                // Any failure lands in the catch with user null and backend possibly still null.
                backend = new Backend(this);
                // The asset must hold "cities" and "categories" arrays; a missing key throws and
                // sends startup down the failure path.
                try (InputStream input = getAssets().open("options.json")) {
                    JSONObject value = new JSONObject(Backend.read(input));
                    cities = strings(value.getJSONArray("cities"));
                    categories = strings(value.getJSONArray("categories"));
                }
                JSONObject currentUser = backend.currentUser();
                runOnUiThread(() -> finishStartup(currentUser));
            } catch (Exception error) {
                runOnUiThread(() -> finishStartup(null));
            }
        });
    }

    private void finishStartup(JSONObject currentUser) {
        // The worker can finish after the activity is destroyed; touching views then would be
        // pointless, so the result is dropped.
        if (isDestroyed()) return;
        user = currentUser;
        starting = false;
        render();
        // Always loads the first page; if backend failed to start, loadJobs shows the start-up
        // error instead.
        loadJobs(true);
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the draft, screen and feed filters are saved; login fields and fetched jobs are
        // not.
        state.putBundle("draft", draft);
        state.putString("tab", tab);
        state.putString("search", search);
        state.putString("filter", filter);
    }

    @Override protected void onDestroy() {
        // Interrupts the running task and discards queued ones; UI callbacks already posted are
        // stopped by their isDestroyed checks.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back leaves the activity only from the plain list; from a detail screen or another tab
        // it returns to the list.
        if (selectedJob == null && "list".equals(tab)) super.onBackPressed();
        else show("list");
    }

    /**
     * Every navigation clears selectedJob, so the detail screen closes whenever a tab is chosen,
     * even the tab that is already active.
     */
    private void show(String next) {
        hideKeyboard();
        tab = next;
        selectedJob = null;
        render();
    }

    /**
     * Throws away the whole view tree and builds header, scrolling content and bottom bar again,
     * so inputs lose focus and must restore their text from fields such as search or draft.
     */
    private void render() {
        LinearLayout root = column();
        root.setBackgroundColor(PAPER);
        // On API 30+ the root pads itself for the bars and cutout. Its bottom padding is the
        // larger of the bar inset and the keyboard inset: a 48 px bar with a 900 px keyboard gives
        // 900 px, which keeps the bottom bar above the keyboard. Below API 30 the padding is left
        // unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                root.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard));
            }
            return insets;
        });
        setContentView(root);
        // A freshly set root must ask for insets, or its padding would stay zero until the next
        // inset change.
        root.requestApplyInsets();

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(12), dp(20), dp(12));
        header.setBackgroundColor(WHITE);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_uppdrag);
        header.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView title = text("Zalsalin SE", 18, INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = dp(10);
        header.addView(title, titleParams);
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content = column();
        content.setFocusableInTouchMode(true);
        content.setPadding(dp(18), dp(20), dp(18), dp(24));
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll area take all the space between the header
        // and the bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Cleared before building so that renderFeed does nothing on any screen except browse.
        feed = null; feedState = null;
        // The detail screen takes priority over the tab; any tab value other than "post" or
        // "account" falls back to browse.
        if (selectedJob != null) detail(selectedJob);
        else if ("post".equals(tab)) postScreen();
        else if ("account".equals(tab)) account();
        else browse();

        LinearLayout bar = row();
        bar.setBackgroundColor(WHITE);
        bar.setPadding(dp(8), dp(7), dp(8), dp(7));
        nav(bar, "Uppdrag", "list");
        nav(bar, "Lägg upp", "post");
        nav(bar, "Konto", "account");
        root.addView(bar);
    }

    /**
     * Adds one of three equal-width tab buttons, highlighted when its value matches tab.
     */
    private void nav(LinearLayout bar, String label, String value) {
        boolean active = value.equals(tab);
        Button button = button(label, false, () -> show(value));
        button.setBackground(ripple(active ? WASH : WHITE, 14, 0));
        button.setTextColor(active ? BLUE : MUTED);
        button.setSelected(active);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        bar.addView(button, params);
    }

    private void browse() {
        heading(content, "Hitta ett uppdrag", "Sök efter tjänst eller kommun i hela Sverige.");
        // The listener updates search and redraws only the feed, not the whole screen, so the
        // search field keeps focus and the keyboard while typing.
        EditText searchInput = field(content, "Sök", "Till exempel målning eller Höör", InputType.TYPE_CLASS_TEXT, 100, search, value -> {
            search = value;
            renderFeed();
        });
        searchInput.setSingleLine(true);
        // With allOption, choose() prepends "Alla kategorier", which maps back to an empty filter.
        // A pick triggers a full render so the button label updates.
        Button category = button(filter.isEmpty() ? "Alla kategorier" : filter, false,
                () -> choose("Kategori", categories, true, selected -> { filter = selected; render(); }));
        add(content, category, 10);
        feedState = text("", 14, MUTED, false);
        add(content, feedState, 16);
        feed = column();
        add(content, feed, 0);
        renderFeed();
    }

    /**
     * Filters the jobs already fetched, locally; searching sends no request.
     */
    private void renderFeed() {
        if (feed == null) return;
        feed.removeAllViews();
        // Both sides are lower-cased with the Swedish locale, so matching ignores case. A blank
        // search matches every job, because every string contains "".
        String normalizedSearch = search.trim().toLowerCase(SWEDISH);
        int count = 0;
        for (JSONObject job : jobs) {
            String category = job.optString("category");
            // The category must match exactly. Title, city, category and description are then
            // joined with spaces and searched as one string, so a multi-word search only hits when
            // that exact phrase appears in the joined text.
            if (!filter.isEmpty() && !filter.equals(category)) continue;
            String searchable = (job.optString("title") + " " + job.optString("city") + " "
                    + category + " " + job.optString("description")).toLowerCase(SWEDISH);
            if (!searchable.contains(normalizedSearch)) continue;
            count++;
            LinearLayout card = card();
            add(card, text(category + "  ·  " + job.optString("city"), 13, BLUE, true), 0);
            add(card, text(job.optString("title"), 19, INK, true), 6);
            TextView description = text(job.optString("description"), 15, MUTED, false);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            add(card, description, 5);
            // The click handler captures this job and sets it as selectedJob, which switches
            // render() to the detail screen.
            add(card, button(budget(job) + "  ·  Visa uppdrag", false, () -> {
                hideKeyboard();
                selectedJob = job; render();
            }), 10);
            add(feed, card, 10);
        }
        // During startup or a load the status shows a loading text, while cards already fetched
        // stay listed.
        if (starting || loading) {
            feedState.setText("Hämtar uppdrag…");
        } else {
            // Priority: load error first; then no matches, worded differently when neither search
            // nor filter is active; otherwise the count, marked as "among fetched" while more
            // pages remain.
            if (!feedError.isEmpty()) feedState.setText(feedError);
            else if (count == 0) feedState.setText(search.trim().isEmpty() && filter.isEmpty()
                    ? "Inga öppna uppdrag att visa just nu." : "Inga träffar bland hämtade uppdrag.");
            else feedState.setText(count + " uppdrag" + (more ? " bland hämtade" : ""));
        }
        // The load buttons are hidden during a load, and loadJobs also returns early while
        // loading, so loads never overlap.
        if (!starting && !loading) {
            if (more) add(feed, button("Hämta fler uppdrag", false, () -> loadJobs(false)), 10);
            add(feed, button("Uppdatera", false, () -> loadJobs(true)), 10);
        }
    }

    /**
     * fromStart restarts at offset 0 and replaces the list; otherwise the page starting at offset
     * is appended.
     */
    private void loadJobs(boolean fromStart) {
        if (loading) return;
        // Without a backend the error is set and the method stops. loading stays false, so the
        // Uppdatera button stays available.
        if (backend == null) {
            feedError = "Tjänsten kunde inte starta.";
            renderFeed();
            return;
        }
        // Clears the old error and shows the loading state before the request is queued.
        loading = true; feedError = "";
        renderFeed();
        // Read on the UI thread before queueing, so the worker uses a fixed start even if offset
        // changes later.
        int requested = fromStart ? 0 : offset;
        worker.execute(() -> {
            try {
                JSONArray page = backend.listJobs(requested);
                // Refreshing the user with every page lets the feed notice a session that has
                // ended.
                JSONObject currentUser = backend.currentUser();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Only a change from signed in to signed out triggers a full render, since
                    // other screens depend on user; otherwise just the feed is redrawn.
                    boolean signedOut = user != null && currentUser == null;
                    user = currentUser;
                    if (fromStart) jobs.clear();
                    for (int i = 0; i < page.length(); i++) {
                        JSONObject job = page.optJSONObject(i);
                        // A job whose id is already in the list is skipped, so a page that
                        // overlaps earlier ones adds no duplicate cards.
                        if (job != null && jobs.stream().noneMatch(existing ->
                                existing.optString("id").equals(job.optString("id")))) jobs.add(job);
                    }
                    // offset counts rows received, skipped duplicates included: a request at 50
                    // that returns 50 rows sets offset to 100.
                    offset = requested + page.length();
                    // A page of exactly 50 rows is taken to mean more may exist; any shorter page
                    // ends paging.
                    more = page.length() == 50;
                    loading = false;
                    if (signedOut) render();
                    else renderFeed();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading = false;
                    feedError = "Kunde inte hämta uppdrag. Kontrollera anslutningen och försök igen.";
                    renderFeed();
                });
            }
        });
    }

    /**
     * Fills content from the job's fields. The apply button appears only for a verified user who
     * is not the owner, and only while the job has fewer than 20 applicants.
     */
    private void detail(JSONObject job) {
        add(content, button("Tillbaka till uppdrag", false, () -> show("list")), 0);
        heading(content, job.optString("title"), job.optString("category") + "  ·  " + job.optString("city"));
        LinearLayout card = card();
        add(card, text(budget(job), 23, BLUE, true), 0);
        String timing = job.optString("preferred_timing");
        // A date line shows only for specific_date with a non-null preferred_date; other timing
        // values show nothing.
        if ("specific_date".equals(timing) && !job.isNull("preferred_date")) {
            add(card, text("Önskat datum: " + job.optString("preferred_date"), 15, MUTED, false), 8);
        } else if ("this_week".equals(timing)) {
            add(card, text("Önskad tid: den här veckan", 15, MUTED, false), 8);
        }
        add(card, text(job.optString("description"), 16, INK, false), 12);
        add(card, text(job.optInt("applicant_count") + " ansökningar", 14, MUTED, false), 12);
        add(content, card, 12);
        // Unverified covers both signed out and signed in without a confirmed e-mail; both are
        // sent to the account tab.
        if (!verified()) {
            add(content, button("Logga in för att ansöka", true, () -> show("account")), 14);
        } else if (!user.optString("id").equals(job.optString("owner_id"))
                && job.optInt("applicant_count") < 20) {
            add(content, button("Ansök gratis", true, () -> applyDialog(job)), 14);
        }
    }

    /**
     * While a request is running (working is true), no second dialog opens.
     */
    private void applyDialog(JSONObject job) {
        if (working) return;
        LinearLayout dialogContent = column();
        dialogContent.setPadding(dp(20), dp(5), dp(20), dp(5));
        // A one-element array lets the chooser lambda change the identity that the send handler
        // reads later.
        String[] identity = {"Privatperson"};
        // The empty action is replaced at once, because the listener needs a reference to the
        // button itself to update its label.
        Button identityButton = button(identity[0], false, () -> {});
        identityButton.setOnClickListener(ignored -> choose("Jag ansöker som",
                new String[]{"Privatperson", "Företag"}, false, selected -> {
                    identity[0] = selected; identityButton.setText(selected);
                }));
        add(dialogContent, identityButton, 0);
        // A null callback attaches no watcher; the text is read when Skicka is pressed, and the
        // length filter caps it at 350.
        EditText message = field(dialogContent, "Kort presentation", "10–350 tecken", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 350, "", null);
        TextView errorText = text("", 14, RED, false);
        add(dialogContent, text("Ansökan är gratis. Kontaktavgiften på 49 kr kan tillkomma senare efter godkänd tid och val av kontaktuppgifter.",
                14, MUTED, false), 8);
        add(dialogContent, errorText, 5);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(dialogContent);
        // Both buttons get null listeners here, and the positive one is rewired after show().
        // AlertDialog's own handler would otherwise dismiss the dialog even when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Ansök till uppdraget").setView(scroll)
                .setNegativeButton("Avbryt", null)
                .setPositiveButton("Skicka", null)
                .create();
        dialog.show();
        // getButton returns the button only after show(), which is why the listener is set here.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(ignored -> {
            String note = message.getText().toString().trim();
            // After trimming, the note needs at least 10 characters and nothing that CONTACT
            // matches; a note containing an e-mail address, for example, is rejected with the
            // message below.
            if (note.length() < 10 || CONTACT.matcher(note).find()) {
                errorText.setText("Skriv minst 10 tecken utan telefonnummer eller e-post."); return;
            }
            // The chosen identity becomes a text prefix on the message, and both variants label it
            // as stated by the applicant.
            String prefix = "Företag".equals(identity[0])
                    ? "Företag (anges av sökande, ej verifierat)" : "Privatperson (anges av sökande)";
            // Cancel and outside taps are blocked while sending so the dialog cannot close
            // mid-request; the finished callback of execute re-enables both on either outcome.
            dialog.setCancelable(false);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancel.setEnabled(false);
            // execute disables Skicka and writes progress or the failure text into errorText
            // inside the dialog.
            execute(positive, errorText, () -> {
                backend.apply(job.getString("id"), prefix + ": " + note);
                return null;
            }, unused -> {
                dialog.dismiss();
                notice("Ansökan skickad", "Ingen betalning har gjorts.");
                // Reloads from the start so job data such as applicant_count is fetched again.
                loadJobs(true);
            }, "Ansökan kunde inte bekräftas. Kontrollera Mina sidor innan du försöker igen.", () -> {
                dialog.setCancelable(true); cancel.setEnabled(true);
            });
        });
    }

    /**
     * Shows a placeholder while starting, a login prompt when not verified, and otherwise the form
     * bound to draft.
     */
    private void postScreen() {
        heading(content, "Lägg upp ett uppdrag", "Beskriv vad du behöver hjälp med. Det är gratis att lägga upp.");
        if (starting) { add(content, text("Ansluter…", 15, MUTED, false), 14); return; }
        if (!verified()) {
            add(content, text("Du behöver logga in med en verifierad e-postadress.", 16, MUTED, false), 14);
            add(content, button("Till konto", true, () -> show("account")), 12);
            return;
        }
        LinearLayout form = card();
        add(content, form, 16);
        // draftField copies each edit straight into draft, so values survive the renders triggered
        // by the pickers and by recreation.
        draftField(form, "Titel", "Till exempel: Bygga en altan", "title", InputType.TYPE_CLASS_TEXT, 80);
        draftField(form, "Beskrivning", "Beskriv jobbet och ungefär hur stort det är", "description",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 900);
        option(form, "Kategori", "category", categories);
        option(form, "Kommun", "city", cities);
        // A number field capped at 7 characters allows up to 9 999 999; post() then limits the
        // budget to 1 000 000.
        draftField(form, "Budget i kronor", "Till exempel: 800", "price", InputType.TYPE_CLASS_NUMBER, 7);
        String[] timings = {"Flexibelt", "Den här veckan", "Ett visst datum"};
        // getInt returns 0 when the key is absent, so a new draft starts at "Flexibelt". The index
        // 0 to 2 also picks from apiTimings in post().
        int previousTiming = draft.getInt("timing");
        add(form, text("Önskad tid", 14, INK, true), 12);
        add(form, button(timings[previousTiming], false, () -> new AlertDialog.Builder(this)
                .setTitle("Önskad tid").setItems(timings, (dialog, which) -> {
                    draft.putInt("timing", which); render();
                }).show()), 5);
        // The date button appears only for "Ett visst datum" and shows the stored ISO date or a
        // prompt.
        if (previousTiming == 2) add(form, button(draft.getString("date", "Välj datum"), false, this::pickDate), 6);
        TextView error = text("", 15, RED, false);
        // The empty action is replaced below, because the click handler needs the publish button
        // itself.
        Button publish = button("Skicka uppdrag", true, () -> {});
        publish.setOnClickListener(ignored -> post(publish, error));
        add(form, publish, 18);
        add(form, error, 8);
        add(form, button("Publicera med bilder på webben", false, () -> web(SITE + "/#page-konto")), 8);
    }

    /**
     * Opens at the stored date or today, limits picks to today through 365 days ahead, and stores
     * the choice as an ISO string.
     */
    private void pickDate() {
        ZoneId zone = ZoneId.of("Europe/Stockholm");
        LocalDate today = LocalDate.now(zone);
        // The date is stored through LocalDate.toString, so parse reads it back in yyyy-MM-dd
        // form.
        LocalDate selected = LocalDate.parse(draft.getString("date", today.toString()));
        DatePickerDialog picker = new DatePickerDialog(this, (ignored, year, month, day) -> {
            // DatePicker months are zero-based, hence month + 1 here and getMonthValue() - 1
            // below.
            draft.putString("date", LocalDate.of(year, month + 1, day).toString());
            render();
        }, selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth());
        // The picker takes its limits as epoch milliseconds, here the start of each limiting day.
        picker.getDatePicker().setMinDate(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        picker.getDatePicker().setMaxDate(today.plusDays(365).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        picker.show();
    }

    /**
     * Checks the draft in order (budget parse, required fields and range, contact details, date)
     * and stops at the first failure with a message in error; only then does it submit through
     * execute.
     */
    private void post(Button button, TextView error) {
        String title = draft.getString("title", "").trim();
        String description = draft.getString("description", "").trim();
        String city = draft.getString("city", "");
        String category = draft.getString("category", "");
        long price;
        // An empty or non-numeric price fails parsing. The field admits only digits and at most 7
        // of them, so the long cannot overflow.
        try { price = Long.parseLong(draft.getString("price", "")); }
        catch (NumberFormatException ignored) { error.setText("Ange en budget i hela kronor (1–1 000 000 kr)."); return; }
        int timing = draft.getInt("timing");
        String preferredDate = timing == 2 ? draft.getString("date") : null;
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Stockholm"));
        // Limits after trimming: title of at least 6 characters, description of at least 20, both
        // pickers set, budget from 1 to 1 000 000 inclusive; 0 or 1 000 001 is rejected.
        if (title.length() < 6 || description.length() < 20 || city.isEmpty() || category.isEmpty()
                || price < 1 || price > 1_000_000) {
            error.setText("Fyll i titel (minst 6 tecken), beskrivning (minst 20 tecken), kategori, kommun och budget (1–1 000 000 kr).");
            return;
        }
        if (CONTACT.matcher(title + " " + description).find()) {
            error.setText("Ta bort telefonnummer och e-post från annonsen.");
            return;
        }
        // A stored date before today or more than 365 days ahead is rejected, even though the
        // picker limits new picks.
        if (timing == 2 && (preferredDate == null || LocalDate.parse(preferredDate).isBefore(today)
                || LocalDate.parse(preferredDate).isAfter(today.plusDays(365)))) {
            error.setText("Välj ett datum inom det närmaste året."); return;
        }
        hideKeyboard();
        // The id is created once and kept in draft, so a retry after an unconfirmed failure sends
        // the same id again.
        String jobId = draft.getString("id", UUID.randomUUID().toString());
        draft.putString("id", jobId);
        // The order must match the timings labels in postScreen, since the same index picks from
        // both.
        String[] apiTimings = {"flexible", "this_week", "specific_date"};
        execute(button, error, () -> {
            JSONObject job = new JSONObject()
                    .put("id", jobId).put("title", title).put("description", description)
                    .put("city", city).put("category", category).put("offered_price_sek", price)
                    .put("preferred_timing", apiTimings[timing])
                    .put("preferred_date", preferredDate == null ? JSONObject.NULL : preferredDate);
            backend.postJob(job);
            // A failed status lookup does not fail the post; the empty status just leads to the
            // general saved message.
            try {
                return backend.reviewStatus(jobId);
            } catch (Exception ignored) {
                return "";
            }
        }, reviewStatus -> {
            // Clearing the draft also drops the id, so the next post gets a fresh one.
            draft.clear();
            show("list");
            if (!loading) loadJobs(true);
            notice("Uppdrag sparat", "pending".equals(reviewStatus)
                    ? "Uppdraget väntar på granskning."
                    : "Uppdraget har sparats. Du kan se status under Mina sidor på zalsalin.se.");
        }, "Publiceringen kunde inte bekräftas. Kontrollera Mina sidor innan du försöker igen.", null);
    }

    /**
     * When signed in, shows the e-mail, verification state and a logout button; when signed out,
     * an e-mail and password login. Both cases share the error text at the bottom.
     */
    private void account() {
        heading(content, "Konto", "Använd samma konto som på Zalsalin.se.");
        LinearLayout card = card();
        add(content, card, 16);
        if (starting) { add(card, text("Ansluter…", 15, MUTED, false), 0); return; }
        TextView error = text("", 14, RED, false);
        if (user != null) {
            add(card, text(user.optString("email"), 17, INK, true), 0);
            add(card, text(verified() ? "E-postadressen är verifierad." : "Bekräfta din e-postadress via länken i din inkorg.", 15, MUTED, false), 8);
            Button logout = button("Logga ut", false, () -> {});
            // After logout both user and draft are cleared, so another account starts with an
            // empty form, and the feed reloads.
            logout.setOnClickListener(ignored -> execute(logout, error, () -> {
                backend.signOut(); return null;
            }, unused -> { user = null; draft.clear(); render(); loadJobs(true); }, "Kunde inte logga ut.", null));
            add(card, logout, 14);
        } else {
            EditText email = field(card, "E-postadress", "namn@example.se", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, "", null);
            email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
            EditText password = field(card, "Lösenord", "Ditt lösenord", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD, 256, "", null);
            // Keeps the password out of the saved view state.
            password.setSaveEnabled(false);
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            Button login = button("Logga in", true, () -> {});
            login.setOnClickListener(ignored -> {
                String address = email.getText().toString().trim();
                String passcode = password.getText().toString();
                // Only empty values are checked here; the address format is left to the backend.
                if (address.isEmpty() || passcode.isEmpty()) { error.setText("Ange e-postadress och lösenord."); return; }
                execute(login, error, () -> backend.signIn(address, passcode), loggedIn -> {
                    // The password field is cleared on success, and render() then replaces the
                    // form with the signed-in card.
                    user = loggedIn; password.setText(""); render();
                    if (!loading) loadJobs(true);
                }, "Inloggningen misslyckades. Kontrollera dina uppgifter och anslutningen.", null);
            });
            add(card, login, 16);
            add(card, button("Skapa konto eller återställ lösenord", false, () -> web(SITE + "/#page-konto")), 8);
        }
        add(card, error, 8);
        add(content, button("Mina sidor och betalningar på webben", false, () -> web(SITE + "/payments.html")), 12);
    }

    /**
     * Verified means signed in with an email_confirmed_at that is present and not JSON null.
     */
    private boolean verified() {
        return user != null && !user.isNull("email_confirmed_at");
    }

    private void option(LinearLayout form, String label, String key, String[] values) {
        add(form, text(label, 14, INK, true), 12);
        add(form, button(draft.getString(key, "Välj " + label.toLowerCase(SWEDISH)), false,
                () -> choose(label, values, false, selected -> {
                    draft.putString(key, selected); render();
                })), 5);
    }

    /**
     * Does nothing when values is empty. With allOption, index 0 of the list dialog is "Alla
     * kategorier" and maps to "". Lists of more than 50 entries get a type-ahead dialog instead.
     */
    private void choose(String title, String[] values, boolean allOption, OnValue<String> selected) {
        if (values.length == 0) return;
        String[] options = values;
        if (allOption) {
            options = new String[values.length + 1];
            options[0] = "Alla kategorier";
            System.arraycopy(values, 0, options, 1, values.length);
        }
        final String[] displayedOptions = options;
        // Long lists get an autocomplete field that starts suggesting from the first typed
        // character.
        if (displayedOptions.length > 50) {
            LinearLayout searchContent = column();
            searchContent.setPadding(dp(18), 0, dp(18), dp(12));
            AutoCompleteTextView searchInput = new AutoCompleteTextView(this);
            searchInput.setSingleLine();
            searchInput.setHint("Skriv kommunens namn");
            searchInput.setThreshold(1);
            searchInput.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, displayedOptions));
            add(searchContent, searchInput, 2);
            AlertDialog searchDialog = new AlertDialog.Builder(this)
                    .setTitle(title).setView(searchContent).setNegativeButton("Avbryt", null).create();
            // Reads the item at the clicked position of the filtered dropdown, so the shown text
            // is passed on rather than an index into displayedOptions.
            searchInput.setOnItemClickListener((parent, view, position, id) -> {
                String value = (String) parent.getItemAtPosition(position);
                searchDialog.dismiss();
                selected.accept(value);
            });
            // The keyboard is forced open so typing can start at once.
            searchDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            searchDialog.show();
            searchInput.requestFocus();
            return;
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(displayedOptions, (dialog, index) -> selected.accept(
                        allOption && index == 0 ? "" : displayedOptions[index]))
                .setNegativeButton("Avbryt", null)
                .show();
    }

    private void draftField(LinearLayout form, String label, String hint, String key,
                            int type, int max) {
        field(form, label, hint, type, max, draft.getString(key, ""), value -> draft.putString(key, value));
    }

    /**
     * Creates a labelled EditText, prefilled with value and capped at max characters. The watcher
     * is attached after setText, so the prefill does not fire changed; later edits pass the whole
     * text to changed.
     */
    private EditText field(LinearLayout parent, String label, String hint, int type,
                           int max, String value, OnValue<String> changed) {
        EditText input = new EditText(this);
        // A generated id lets the label point at the input for accessibility services.
        input.setId(View.generateViewId());
        TextView labelView = text(label, 14, INK, true);
        labelView.setLabelFor(input.getId());
        add(parent, labelView, 12);
        input.setInputType(type);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setHint(hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setText(value);
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setMinHeight(dp(48));
        input.setBackground(shape(WHITE, 12, LINE));
        // Multi-line inputs show at least three lines, with text starting at the top.
        if ((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            input.setMinLines(3);
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        if (changed != null) input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                changed.accept(value.toString());
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        add(parent, input, 5);
        return input;
    }

    /**
     * Runs work on the worker thread. On success it returns to the UI thread, re-enables the
     * button, runs finished and passes the result to done. On any exception it runs finished and
     * shows failure in message, replaced by a specific text when the backend detail names a known
     * rule. working allows one such action at a time across all screens.
     */
    private <T> void execute(Button button, TextView message, Work<T> work, OnValue<T> done,
                             String failure, Runnable finished) {
        if (working) return;
        // finished still runs when there is no backend, so callers that locked dialog controls get
        // them back.
        if (backend == null) {
            if (finished != null) finished.run();
            message.setText("Tjänsten kunde inte starta.");
            return;
        }
        working = true;
        button.setEnabled(false);
        message.setText("Bearbetar…");
        worker.execute(() -> {
            try {
                T result = work.run();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    working = false;
                    button.setEnabled(true);
                    // finished runs before done, so cleanup such as re-enabling the dialog's
                    // cancel happens before done dismisses the dialog.
                    if (finished != null) finished.run();
                    done.accept(result);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    String shown = failure;
                    if (isDestroyed()) return;
                    working = false;
                    button.setEnabled(true);
                    if (finished != null) finished.run();
                    // Only Backend.ApiError carries a detail; other exceptions, such as connection
                    // failures, show the caller's failure text.
                    if (error instanceof Backend.ApiError) {
                        String detail = ((Backend.ApiError) error).detail;
                        if (detail.contains("New account limit")) {
                            shown = "Nya konton kan lägga upp högst tre uppdrag per dygn under den första veckan.";
                        } else if (detail.contains("Verified email")) {
                            shown = "Bekräfta din e-postadress först.";
                        }
                    }
                    message.setText(shown);
                });
            }
        });
    }

    /**
     * When no app handles ACTION_VIEW, falls back to a dialog that shows the URL.
     */
    private void web(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) {
            notice("Webbläsare saknas", "Öppna länken på en enhet med webbläsare: " + url);
        }
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        // getCurrentFocus is null when nothing has focus, and then the keyboard is left alone.
        if (focused != null) getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    private void notice(String title, String body) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("OK", null).show();
    }

    /**
     * optLong gives 0 for a missing field, so such a job shows "0 kr"; larger values get Swedish
     * digit grouping, e.g. 12500 becomes "12 500 kr".
     */
    private String budget(JSONObject job) {
        return NumberFormat.getNumberInstance(SWEDISH).format(job.optLong("offered_price_sek")) + " kr";
    }

    private void heading(LinearLayout parent, String title, String subtitle) {
        TextView heading = text(title, 30, INK, true);
        // Marks the title as a heading for screen readers on API 28+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        add(parent, heading, 0);
        add(parent, text(subtitle, 16, MUTED, false), 6);
    }

    /**
     * Primary buttons are filled blue with white text, the others white with blue text. The action
     * runs on each click until a caller replaces the listener.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setTextColor(ColorStateList.valueOf(primary ? WHITE : BLUE));
        button.setBackground(ripple(primary ? BLUE : WHITE, 12, primary ? BLUE : LINE));
        // Removing the state animator drops the default elevation change on press.
        button.setStateListAnimator(null);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(shape(WHITE, 18, LINE));
        return card;
    }

    private GradientDrawable shape(int fill, int radiusDp, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Wraps shape() so presses show a ripple over the same rounded fill and border.
     */
    private RippleDrawable ripple(int fill, int radiusDp, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x30151846), shape(fill, radiusDp, stroke), null);
    }

    /**
     * Children fill the parent's width and wrap their height, with the top margin converted from
     * dp.
     */
    private void add(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        parent.addView(child, params);
    }

    /**
     * A plain LinearLayout is horizontal by default.
     */
    private LinearLayout row() { return new LinearLayout(this); }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Converts dp to pixels by display density and rounds: 48 dp at density 2.625 gives 126 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Each element is read with optString, so entries that are not strings become their string
     * form.
     */
    private static String[] strings(JSONArray values) {
        String[] result = new String[values.length()];
        for (int i = 0; i < result.length; i++) result[i] = values.optString(i);
        return result;
    }
}
