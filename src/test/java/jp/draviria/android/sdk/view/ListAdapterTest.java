package jp.draviria.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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
    final Application app = RuntimeEnvironment.getApplication();
    Message answer;
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer = Message.obtain(msg);
        }
    };

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the call's answer, which must be success (0); returns its body. */
    String call(Runnable r) throws InterruptedException {
        answer = null;
        r.run();
        await(() -> answer != null);
        assertEquals(String.valueOf(answer.obj), 0, answer.what);
        return (String) answer.obj;
    }

    static View row(android.widget.ArrayAdapter<?> adapter) {
        return adapter.getView(0, null, new FrameLayout(adapter.getContext()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boardAndMinimailRowsShowTheDecodedEntriesWithTheirPictures() throws Exception {
        stubserver.StubServer.start();
        Kiwi kiwi = new Kiwi(app);
        call(() -> kiwi.auth(handler, "alice", "alice-pass"));
        String me = kiwi.getUUID();
        File pic = new File(app.getCacheDir(), "stamp.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call(() -> kiwi.registBoard(handler, me, "hello board", pic));
        call(() -> kiwi.registMinimail(handler, me, null, "hello mail"));

        Board board = JSON.decode(call(() -> kiwi.getBoard(handler, 1)), Board.class);
        // ids below -1 take the SDK's own row layout
        View b = row(new BoardListAdapter(app, -2, board.getList()));
        assertEquals("alice", text(b, R.id.messagelist_from));
        assertEquals("hello board", text(b, R.id.messagelist_message));
        assertEquals(View.GONE, b.findViewById(R.id.messagelist_title).getVisibility());
        ImageView icon = b.findViewById(R.id.messagelist_icon);
        ImageView stamp = b.findViewById(R.id.messagelist_storage);
        await(() -> icon.getDrawable() != null && stamp.getDrawable() != null);

        Minimail mail = JSON.decode(call(() -> kiwi.getMinimail(handler, 1, null)), Minimail.class);
        View m = row(new MinimailListAdapter(app, -2, mail.getList()));
        assertEquals("hello mail", text(m, R.id.messagelist_message));
        // no title ("未使用"): hidden; no stamps on minimail
        assertEquals(View.GONE, m.findViewById(R.id.messagelist_title).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.messagelist_storage).getVisibility());
        ImageView mailIcon = m.findViewById(R.id.messagelist_icon);
        await(() -> mailIcon.getDrawable() != null);
    }
}
