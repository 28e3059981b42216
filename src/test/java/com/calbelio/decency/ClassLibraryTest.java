/*
 * Tests the class library screen under Robolectric, against the Firebase database under
 * decencydata. Each test uses its own class id, so stored entries never mix between tests. Tests
 * seed entries with Jobs.set and open the library through the chat menu with
 * Jobs.openFromChatMenu. They then fire toolbar items and check the rows, started intents, toasts
 * and what was written to classes/library/<cid>. Admin rights come from the adminaccess flag that
 * Jobs.signUp writes. Every step that starts asynchronous work is followed by Jobs.idle, so
 * database callbacks run before the assertions.
 */
package com.calbelio.decency;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class library, opened from the chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class ClassLibraryTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets a fresh class id from
     * System.nanoTime.
     */
    private final String cid = "cid" + System.nanoTime();

    /** Signs in, opens the class chat and picks the library from its menu. */
    private ClassLibrary openLibrary(boolean admin) {
        // Signing in first makes this new account the current user when the chat and the library
        // open, with adminaccess set to the given flag.
        Jobs.signUp(admin);
        // The library is the screen started by the chat's menu item R.id.notifications, so it
        // receives whatever extras the chat puts on that intent.
        return Jobs.openFromChatMenu(ClassLibrary.class, cid, R.id.notifications);
    }

    /**
     * Fires a toolbar menu item as if tapped, then idles the main looper so posted work, such as
     * started activities or database reads, finishes before the caller asserts.
     */
    private static void choose(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        Jobs.idle();
    }

    /**
     * Builds a library entry with the three keys these tests assert on: bookname, bookurl and
     * booktype.
     */
    private static Map<String, Object> item(String name, String url, String type) {
        Map<String, Object> item = new HashMap<>();
        item.put("bookname", name);
        item.put("bookurl", url);
        item.put("booktype", type);
        return item;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly,
     * so the assertion does not depend on which view shows a message. A leaf that is not a
     * TextView, or an empty group, gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The first matching child ends the search with true.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsItemsWithTheirIconsAndATapOpensTheUrl() {
        // Three entries under keys a, b and c, one for each booktype: pdf, audio and web. The loop
        // below expects rows in that order.
        Jobs.set("classes/library/" + cid + "/a", item("Notes", "http://school.example/notes.pdf", "pdf"));
        Jobs.set("classes/library/" + cid + "/b", item("Lecture", "http://school.example/lecture.mp3", "audio"));
        Jobs.set("classes/library/" + cid + "/c", item("Site", "http://school.example/", "web"));
        ClassLibrary library = openLibrary(false);

        RecyclerView grid = library.findViewById(R.id.recyclerviewLibrary);
        assertEquals(3, grid.getChildCount());
        // With entries present, the noFileAvailable view must be GONE.
        assertEquals(View.GONE, library.findViewById(R.id.noFileAvailable).getVisibility());
        // The expected pairing is pdf to R.drawable.pdf, audio to R.drawable.volume and web to
        // R.drawable.internet.
        int[] icons = {R.drawable.pdf, R.drawable.volume, R.drawable.internet};
        String[] names = {"Notes", "Lecture", "Site"};
        for (int i = 0; i < 3; i++) {
            View row = grid.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.bookName)).getText().toString());
            // getCreatedFromResId maps the row's icon back to the drawable resource it was loaded
            // from.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.libraryType)).getDrawable()).getCreatedFromResId());
        }

        // Tapping document1 in the first row (Notes) must start ACTION_VIEW on that entry's
        // bookurl.
        grid.getChildAt(0).findViewById(R.id.document1).performClick();
        Intent view = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://school.example/notes.pdf"), view.getData());
    }

    @Test
    public void addUrlIsRefusedToANonAdmin() {
        ClassLibrary library = openLibrary(false);
        choose(library, R.id.addurl);
        // A non-admin gets this exact toast, and no activity is started.
        assertEquals("RESTRICTED!!! For admins only", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(library).getNextStartedActivity());
    }

    @Test
    public void anAdminAddsAUrlOnceTitleAndUrlAreValid() {
        ClassLibrary library = openLibrary(true);
        choose(library, R.id.addurl);
        // AddUrl is built from the intent the library started, so it gets the same extras,
        // including the class id.
        AddUrl addUrl = Robolectric.buildActivity(AddUrl.class, shadowOf(library).getNextStartedActivity()).setup().get();
        EditText title = addUrl.findViewById(R.id.addTittle);
        EditText url = addUrl.findViewById(R.id.addUrl);
        View root = addUrl.getWindow().getDecorView();

        // Only the URL is filled in, so the title check must report first.
        url.setText("http://school.example/page");
        addUrl.findViewById(R.id.submitbutton).performClick();
        Jobs.idle();
        assertTrue(shows(root, "Title is required"));

        title.setText("Page");
        url.setText("not a url");
        addUrl.findViewById(R.id.submitbutton).performClick();
        Jobs.idle();
        assertTrue(shows(root, "URL is INVALID"));
        // After two rejected submits, nothing is stored under the class, so get returns null.
        assertNull(Jobs.get("classes/library/" + cid));

        url.setText("http://school.example/page");
        addUrl.findViewById(R.id.submitbutton).performClick();
        Jobs.idle();
        // A valid submit writes one child under a key the test cannot know, so it takes the only
        // value.
        Map<?, ?> items = (Map<?, ?>) Jobs.get("classes/library/" + cid);
        assertEquals(1, items.size());
        Map<?, ?> saved = (Map<?, ?>) items.values().iterator().next();
        assertEquals("Page", saved.get("bookname"));
        // A URL typed here is stored with booktype web, savedby is the signed-in user's email, and
        // AddUrl then finishes.
        assertEquals("web", saved.get("booktype"));
        assertEquals("http://school.example/page", saved.get("bookurl"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), saved.get("savedby"));
        assertTrue(addUrl.isFinishing());
    }

    @Test
    public void anAdminUploadsAPickedPdf() throws Exception {
        ClassLibrary library = openLibrary(true);
        String name = "notes" + System.nanoTime() + ".pdf";
        // The file name carries System.nanoTime so each run uses a distinct display name.
        Intent pick = upload(library, name, "%PDF-1.4");
        // The pick request must be ACTION_GET_CONTENT limited to application/pdf.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());

        Map<?, ?> items = (Map<?, ?>) Jobs.get("classes/library/" + cid);
        Map<?, ?> saved = (Map<?, ?>) items.values().iterator().next();
        assertEquals(name, saved.get("bookname"));
        assertEquals("pdf", saved.get("booktype"));
        // bookurl is parsed as a URI and its path is read as a file. Its bytes must equal the
        // picked content, so the upload stored what was picked.
        File stored = new File(Uri.parse((String) saved.get("bookurl")).getPath());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(stored.toPath())));
        // The open list shows the new entry without being reopened.
        assertEquals(1, ((RecyclerView) library.findViewById(R.id.recyclerviewLibrary)).getAdapter().getItemCount());
    }

    /** Picks a PDF with this display name and content from the admin's "add pdf"; returns the pick request. */
    private static Intent upload(ClassLibrary library, String name, String content) throws Exception {
        // Chooses add pdf, then answers its pick request with a temp file holding the given
        // content.
        choose(library, R.id.addpdf);
        Intent pick = shadowOf(library).getNextStartedActivity();
        File pdf = File.createTempFile("notes", ".pdf");
        Files.write(pdf.toPath(), content.getBytes());
        Uri picked = Uri.fromFile(pdf);
        // A cursor registered for the picked URI answers the screen's DISPLAY_NAME and SIZE query.
        // The stored bookname is therefore the given name, not the temp file's own name.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][]{{name, pdf.length()}});
        shadowOf(library.getContentResolver()).setCursor(picked, cursor);
        // Delivers RESULT_OK with the picked URI, as the system picker would. Idling afterwards
        // lets the upload and database write complete.
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Jobs.idle();
        return pick;
    }

    @Test
    public void twoPdfsOfOneNameKeepTheirOwnContent() throws Exception {
        ClassLibrary library = openLibrary(true);
        String name = "notes" + System.nanoTime() + ".pdf";
        // Both uploads share one display name. If the second overwrote the first's stored file,
        // the set below would be {"second"} instead of both contents.
        upload(library, name, "first");
        upload(library, name, "second");

        Set<String> contents = new HashSet<>();
        for (Object saved : ((Map<?, ?>) Jobs.get("classes/library/" + cid)).values()) {
            assertEquals(name, ((Map<?, ?>) saved).get("bookname"));
            File stored = new File(Uri.parse((String) ((Map<?, ?>) saved).get("bookurl")).getPath());
            contents.add(new String(Files.readAllBytes(stored.toPath())));
        }
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), contents);
    }
}
