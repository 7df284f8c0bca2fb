/*
 * Checks, under Robolectric with a custom runner, how the uploader rewrites form XML, how it
 * retries and then drops a failing file, how it reads file extensions, how nearby tasks are
 * filtered, and how loading credentials behaves. setUp runs before each test: it grants storage
 * permission, finds the photo folder the file tests write into, and puts fixed credentials into
 * the uploader's static field. All tests therefore share that static state, and the credentials
 * test compares against the value setUp left there.
 */
package com.eldador.tracker.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import com.amazonaws.auth.BasicAWSCredentials;
import com.eldador.tracker.LegacyHttpClientRunner;
import com.eldador.tracker.location.TrackPoint;
import com.eldador.tracker.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cmw.android.formgenerator.FormField;

/** The rules that the task jobs rest on: the XML the uploader sends, its retries, nearby tasks. */
@RunWith(LegacyHttpClientRunner.class)
public class TaskRulesTest {
    Application app;
    File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before the photo folder is looked up, because the upload test
        // writes its files into that folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(CommonUtil.getPhotoDirectory(app, false));
        // The credentials test uses this exact object to show that a failed load leaves the field
        // unchanged.
        S3XmlUploader.credentials = new BasicAWSCredentials("key", "secret");
    }

    String upload(String xml) {
        // Every call uses account acme, device van7, an empty list of uploaded files and a null
        // last argument, so a test only has to check the XML that comes back.
        return S3XmlUploader.uploadXmlWithFiles(app, "acme", "van7", new StringBuffer(xml), new ArrayList<File>(), null);
    }

    @Test
    public void xmlIsCutAtVersionElseMetaAndCommasBecomeColons() {
        // Everything from <__version__> up to the closing </data> is cut, including the later
        // <meta/>, and the comma in 1,2 becomes a colon. Without a version element, the next case
        // cuts at <meta> instead.
        assertEquals("<data id=\"f\"><a>1:2</a></data>", upload("<data id=\"f\"><a>1,2</a><__version__>3</__version__><meta/></data>"));
        assertEquals("<data id=\"f\"><a>x</a></data>", upload("<data id=\"f\"><a>x</a><meta><instanceID>u</instanceID></meta></data>"));
        String twoMetas = "<data><meta></meta><b/><meta></meta></data>";
        // With two meta elements the document comes back exactly as it was sent.
        assertEquals(twoMetas, upload(twoMetas));
    }

    @Test
    public void accountAndDeviceIdsReplaceEitherDeviceIdForm() {
        // A self-closing <deviceid /> and one with content are both replaced by an accountid
        // element and then a deviceid element, holding the ids passed to the upload. The elements
        // that follow are kept.
        assertEquals("<data><accountid>acme</accountid><deviceid>van7</deviceid><x/></data>", upload("<data><deviceid /><x/></data>"));
        assertEquals("<data><accountid>acme</accountid><deviceid>van7</deviceid></data>", upload("<data><deviceid>old</deviceid></data>"));
    }

    @Test
    public void failingUploadIsTriedThreeTimesThenTheXmlIsDropped() throws Exception {
        // The XML names bad.png, a file in the photo folder whose contents are not an image.
        File bad = new File(dir, "bad.png");
        File notes = new File(dir, "notes");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not an image".getBytes());
        }
        // An empty file with no extension. It checks that only files with an extension are
        // uploaded.
        new FileOutputStream(notes).close();
        try {
            ArrayList<File> uploaded = new ArrayList<File>();
            long start = System.currentTimeMillis();
            // After every try fails, the call returns the empty string and the list of uploaded
            // files stays empty.
            assertEquals("", S3XmlUploader.uploadXmlWithFiles(app, "acme", "van7",
                    new StringBuffer("<data><p>bad.png</p></data>"), uploaded, null));
            // Three tries with two 500 ms pauses take at least 1000 ms, so a faster run would mean
            // fewer tries.
            assertTrue("two 500 ms pauses between three tries", System.currentTimeMillis() - start >= 1000);
            assertTrue(uploaded.isEmpty());
            // a named file without an extension is not uploaded and keeps its name
            assertEquals("<data><n>notes</n></data>", upload("<data><n>notes</n></data>"));
        } finally {
            // The files are removed in finally so they don't stay in the shared photo folder for
            // other tests.
            bad.delete();
            notes.delete();
        }
    }

    @Test
    public void fileExtensionIsTheTextAfterTheLastDot() {
        // Only the text after the last dot counts: a.tar.gz gives gz, case is kept, .hidden gives
        // hidden, and a trailing dot or no dot gives an empty string.
        assertEquals("gz", S3XmlUploader.getFileExtension(new File("a.tar.gz")));
        assertEquals("JPG", S3XmlUploader.getFileExtension(new File("p.JPG")));
        assertEquals("hidden", S3XmlUploader.getFileExtension(new File(".hidden")));
        assertEquals("", S3XmlUploader.getFileExtension(new File("a.")));
        assertEquals("", S3XmlUploader.getFileExtension(new File("a")));
    }

    @Test
    public void nearbyTasksAreThoseWithinTheRadiusNearestFirst() {
        SharedPreferences prefs = MainActivity.getSharedPref(app);
        // The current place, 12.9716/77.5946, is stored under TEMP_LOCATION as a TrackPoint
        // string. filterNearbyTasks reads it from these preferences.
        prefs.edit().putString("TEMP_LOCATION", new TrackPoint(0f, 12.9716, 77.5946, "gps", 0f,
                System.currentTimeMillis(), "80", "here", "false").toString()).commit();
        // Task places come from coordinates{lat/lon} in the title. #3 is 0.0044 degrees north,
        // about 490 m away, and #2 is 0.0184 degrees north, about 2 km away. #4 has coordinates
        // that cannot be parsed and #5 has none.
        FormField[] tasks = {
                new FormField("Near coordinates{12.9760/77.5946} (#3)", "3", "d3"),
                new FormField("Here coordinates{12.9716/77.5946} (#1)", "1", "d1"),
                new FormField("Far coordinates{12.9900/77.5946} (#2)", "2", "d2"),
                new FormField("Broken coordinates{x/y} (#4)", "4", ""),
                new FormField("No place (#5)", "5", "")};
        // With a radius of 1000, only #1 (0 m) and #3 (about 490 m) remain, nearest first. sortKey
        // carries the distance, which is why #3's key must lie between 400 and 600.
        FormField[] near = CommonUtil.filterNearbyTasks(tasks, 1000, prefs);
        assertEquals(2, near.length);
        assertEquals("1", near[0].getSummary());
        assertEquals(0, near[0].sortKey);
        assertEquals("3", near[1].getSummary());
        assertEquals("d3", near[1].getDescription());
        assertTrue(near[1].sortKey > 400 && near[1].sortKey < 600);

        FormField[] none = CommonUtil.filterNearbyTasks(new FormField[]{tasks[2]}, 1000, prefs);
        assertEquals(1, none.length);
        // When no task is in range, the result is not empty: it is one entry whose summary is -1.
        assertEquals("-1", none[0].getSummary());
    }

    @Test
    public void credentialsAreNotHeldSoLoadingThemRecordsTheFailure() {
        SharedPreferences prefs = MainActivity.getSharedPref(app);
        BasicAWSCredentials before = S3XmlUploader.credentials;
        // This key yields no credentials, so the static field keeps the object from setUp, and the
        // failure is written into the preferences.
        CommonUtil.loadAwsCredentials(prefs, "some key");
        assertSame(before, S3XmlUploader.credentials);
        // The messages are searched for among all preference values, so the test does not depend
        // on the key they are stored under.
        String events = prefs.getAll().values().toString();
        assertTrue(events, events.contains("The exception is : "));
        assertTrue(events.contains("The key is not generating"));
    }
}
