/*
 * Drives Kiwi's dialogs under Robolectric against the server started by stubserver.StubServer. It
 * covers the login dialog, the image-comment dialog given a file, and the variant whose image
 * comes from the gallery or the camera. Answers arrive as Messages on the main looper, and handler
 * records their what codes in answers. await polls because the network work runs on other threads.
 * Content-resolver cursors and input streams are registered so the gallery and camera results can
 * be read back as images.
 */
package jp.draviria.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Integer> answers = new ArrayList<>();
    /**
     * Bound to the main looper, so answers grows only when the looper is idled.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answers.add(msg.what);
        }
    };

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static File png(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8 by 6 bitmap saved as PNG.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static void click(AlertDialog d, int which) {
        // idle() runs whatever the click posted, so its effects can be checked straight away.
        d.getButton(which).performClick();
        idle();
    }

    @Test
    public void loginDialogAuthsOnlyWithBothFieldsFilled() throws Exception {
        stubserver.StubServer.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // First an empty password, then a filled one: only the second may open a ProgressDialog,
        // which shows authentication began.
        for (String pass : new String[] {"", "alice-pass"}) {
            new Kiwi(app).openLoginDialog(a);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // In the dialog's form the second and fourth children are the two EditTexts filled
            // below.
            LinearLayout form = (LinearLayout) shadowOf(d).getView();
            ((EditText) form.getChildAt(1)).setText("alice");
            ((EditText) form.getChildAt(3)).setText(pass);
            click(d, DialogInterface.BUTTON_POSITIVE);
            assertEquals(!pass.isEmpty(), ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        // logged in: the progress dialog goes
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // A fresh Kiwi reads a UUID, so the login was stored beyond the instance that made it.
        assertNotNull(new Kiwi(app).getUUID());
    }

    @Test
    public void imageCommentDialogsPostOnlyWithACommentAndTakeAPickedImage() throws Exception {
        stubserver.StubServer.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Kiwi kiwi = new Kiwi(app);
        File shot = png(app.getCacheDir(), "shot.png");
        kiwi.auth(handler, "alice", "alice-pass");
        // The login's answer is the first entry, and the posts below need the UUID it stores.
        await(() -> answers.size() == 1);

        kiwi.openImageCommentDialog(a, handler, kiwi.getUUID(), shot, 2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = d.findViewById(R.id.image);
        // The argument 2 halves the shown size: 8 / 2 = 4.
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
        click(d, DialogInterface.BUTTON_POSITIVE);
        // With no comment, the positive button leaves the dialog open and posts nothing.
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.text)).setText("hello");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // The post's answer is the second entry.
        await(() -> answers.size() == 2);

        // the other form: pick from the gallery, then from the camera
        kiwi.openImageCommentDialog(a, handler, kiwi.getUUID());
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The comment typed in the first dialog is filled in again.
        assertEquals("hello", ((EditText) d.findViewById(R.id.text)).getText().toString());
        image = d.findViewById(R.id.image);
        click(d, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // Three choices while no image is set; item 0 opens the gallery.
        assertEquals(3, select.getListView().getAdapter().getCount());
        shadowOf(select).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/jpeg", pick.getType());

        File picked = png(app.getCacheDir(), "picked.png");
        Uri uri = Uri.parse("content://gallery.example/images/5");
        // The cursor answers every column with the file's path and the supplier gives its bytes,
        // so galleryCapture can load the image from the URI.
        shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public int getCount() { return 1; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() {}
        });
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picked);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // galleryCapture is static and is given the result intent directly, as the activity would
        // pass it on.
        KiwiBase.galleryCapture(new Intent().setData(uri));
        assertNotNull(image.getDrawable());
        // with an image chosen, the select dialog offers to remove it
        kiwi.openImageSelectDialog(a);
        select = ShadowAlertDialog.getLatestAlertDialog();
        // With an image set, a fourth choice appears.
        assertEquals(4, select.getListView().getAdapter().getCount());
        // the camera: it hands back no data, so the image comes from the URI made before
        shadowOf(select).clickOnItem(1);
        Uri taken = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path;
        // The URI the camera was told to write is queried for its path, and a PNG is written there
        // so the capture has a file to read.
        try (android.database.Cursor c = a.getContentResolver().query(taken, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        File photo = png(new File(path).getParentFile(), new File(path).getName());
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(taken, () -> {
            try {
                return new FileInputStream(photo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Clearing the drawable first shows that each cameraCapture call sets it again.
        image.setImageDrawable(null);
        KiwiBase.cameraCapture(null);
        assertNotNull(image.getDrawable());
        // a camera that hands back an intent without a URI: the same
        image.setImageDrawable(null);
        KiwiBase.cameraCapture(new Intent());
        assertNotNull(image.getDrawable());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        await(() -> answers.size() == 3);
        // All three answers carry what code 0.
        assertEquals(List.of(0, 0, 0), answers);
    }
}
