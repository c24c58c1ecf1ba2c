/*
 * Checks that the board and minimail list adapters turn decoded server entries into rows and keep
 * their pictures in the right rows. The test signs in against the stub server, registers one board
 * post and one minimail, fetches them back and decodes them with JSON. It then adds a hand-made
 * second entry whose picture can't be found. `call` and `drain` turn the asynchronous answers and
 * picture tasks into blocking steps by running the main looper until their results arrive. After
 * the rows are recycled, an icon task that ends late must not draw into a row that now shows
 * another entry.
 */
package jp.draviria.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import jp.draviria.android.sdk.Kiwi;
import jp.draviria.android.sdk.R;
import jp.draviria.android.sdk.data.Board;
import jp.draviria.android.sdk.data.Minimail;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {
    /**
     * Robolectric's application context, shared by `Kiwi` and both adapters.
     */
    final Application app = RuntimeEnvironment.getApplication();
    Message answer;
    /**
     * Every SDK call in this test answers through this handler, and only the last answer is kept.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once `handleMessage` returns, so a copy is kept for
            // the test thread to read later.
            answer = Message.obtain(msg);
        }
    };

    /**
     * Polls at most 200 times with a 50 ms sleep, about 10 s in all, and runs posted main-thread
     * work on each pass; on timeout the final assert fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the call's answer, which must be success (0); returns its body. */
    String call(Runnable r) throws InterruptedException {
        // Cleared first so that an answer left over from an earlier call can't end the wait.
        answer = null;
        r.run();
        await(() -> answer != null);
        // The body is the assert message, so a failed call shows the server's reply.
        assertEquals(String.valueOf(answer.obj), 0, answer.what);
        return (String) answer.obj;
    }

    /** Runs the main looper until the picture tasks started so far have ended (they run one after another). */
    static void drain() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs its tasks in order, so this marker runs only after every
        // picture task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        await(done::get);
        // The tasks' results are posted to the main thread, so one more pass delivers them to the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(android.widget.ArrayAdapter<?> adapter) {
        // With no view to recycle the adapter inflates a fresh row; the parent only supplies
        // layout parameters.
        return adapter.getView(0, null, new FrameLayout(adapter.getContext()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boardAndMinimailRowsShowTheDecodedEntriesWithTheirPictures() throws Exception {
        stubserver.StubServer.start();
        Kiwi kiwi = new Kiwi(app);
        // Signing in must come first, because the UUID read next and the posts below belong to the
        // signed-in user.
        call(() -> kiwi.auth(handler, "alice", "alice-pass"));
        String me = kiwi.getUUID();
        File pic = new File(app.getCacheDir(), "stamp.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // An 8x8 PNG written to the cache directory is sent as the board post's picture.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call(() -> kiwi.registBoard(handler, me, "hello board", pic));
        call(() -> kiwi.registMinimail(handler, me, null, "hello mail"));

        // Page 1 of the board, whose first entry is the post just made.
        Board board = JSON.decode(call(() -> kiwi.getBoard(handler, 1)), Board.class);
        // a second entry: a sender whose picture isn't there, no stamp
        String none = "{\"thumbnail_url\":\"" + Kiwi.getDomainWeb(false) + "/people/thumbnail.php?uuid=nobody\"}";
        // ids below -1 take the SDK's own row layout
        BoardListAdapter ba = new BoardListAdapter(app, -2, Arrays.asList(board.getList().get(0),
            JSON.decode("{\"profile_from\":" + none + ",\"comment\":{}}", Board.Info.class)));
        View b = row(ba);
        assertEquals("alice", text(b, R.id.messagelist_from));
        assertEquals("hello board", text(b, R.id.messagelist_message));
        assertEquals(View.GONE, b.findViewById(R.id.messagelist_title).getVisibility());
        ImageView icon = b.findViewById(R.id.messagelist_icon);
        ImageView stamp = b.findViewById(R.id.messagelist_storage);
        // The sender icon and the stamp load asynchronously, so the test waits until both are
        // drawn.
        await(() -> icon.getDrawable() != null && stamp.getDrawable() != null);
        // the row recycled for the second entry, the first (its stamp shown again) and the second
        // again: the first's late icon task leaves the row alone
        ba.getView(1, b, null);
        ba.getView(0, b, null);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        ba.getView(1, b, null);
        // Lets every queued icon task end, including the first entry's, before the row is checked.
        drain();
        // The row now shows the second entry, whose picture is missing, so an empty icon proves
        // the first entry's task did not write here.
        assertNull(icon.getDrawable());

        // The minimail the signed-in user sent, read back from page 1.
        Minimail mail = JSON.decode(call(() -> kiwi.getMinimail(handler, 1, null)), Minimail.class);
        MinimailListAdapter ma = new MinimailListAdapter(app, -2, Arrays.asList(mail.getList().get(0),
            JSON.decode("{\"title\":{\"content\":\"subject\"},\"body\":{},\"profile_from\":" + none + "}", Minimail.Info.class)));
        View m = row(ma);
        assertEquals("hello mail", text(m, R.id.messagelist_message));
        // no title ("未使用"): hidden; no stamps on minimail
        assertEquals(View.GONE, m.findViewById(R.id.messagelist_title).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.messagelist_storage).getVisibility());
        ImageView mailIcon = m.findViewById(R.id.messagelist_icon);
        // The sender icon loads asynchronously, as on the board.
        await(() -> mailIcon.getDrawable() != null);
        // recycled for a row with a title: shown again; the icon as the board's
        ma.getView(1, m, null);
        assertEquals(View.VISIBLE, m.findViewById(R.id.messagelist_title).getVisibility());
        ma.getView(0, m, null);
        ma.getView(1, m, null);
        // The same late-task check as on the board: the second entry's missing picture must leave
        // the icon empty.
        drain();
        assertNull(mailIcon.getDrawable());
    }
}
