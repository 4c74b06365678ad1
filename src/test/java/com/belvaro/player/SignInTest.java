package com.belvaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvaro.player.TestHost.waitFor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInShowsQrUntilPhoneConfirms() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
        // signIn's LinearLayout is the only child of the content view.
        ViewGroup column = (ViewGroup) screen.getChildAt(0);
        TextView status = (TextView) column.getChildAt(0);
        ImageView qr = (ImageView) column.getChildAt(1);

        // The prompt text and a visible QR must appear together.
        waitFor(() -> status.getText().toString().equals("подтвердите вход с телефона")
                && qr.getVisibility() == View.VISIBLE);
        assertTrue(Td.qr().startsWith("tg://login?token="));
        // Decoding the drawn bitmap checks that the QR carries the current link, not only that one
        // is shown; waitFor keeps retrying while the one-second poll catches up.
        waitFor(() -> decode(qr).equals(Td.qr()));

        Client.confirmOnPhone(false);
        waitFor(() -> status.getText().toString().equals("готово"));
        assertTrue(Td.isReady());
        // After sign-in Td.qr() is empty, which is what makes showSignIn hide the image.
        assertEquals("", Td.qr());
        assertEquals(View.GONE, qr.getVisibility());
    }

    @Test
    public void downloadRangeAsksTdlibAtTopPriority() throws Exception {
        // Td is started directly, without an activity, with its files under build-test.
        Td.start(1, "hash", new java.io.File("build-test"));
        Td.downloadRange(42, 1000, 5000);
        TdApi.DownloadFile request = null;
        // If several DownloadFile requests were received, the last one is checked.
        for (TdApi.Function f : Client.received()) {
            if (f instanceof TdApi.DownloadFile) request = (TdApi.DownloadFile) f;
        }
        assertEquals(42, request.fileId);
        // 32 is the highest download priority TDLib accepts.
        assertEquals(32, request.priority);
        assertEquals(1000, request.offset);
        assertEquals(5000, request.limit);
        // Asynchronous, so the call returns without waiting for the range to download.
        assertEquals(false, request.synchronous);
    }

    private static String decode(ImageView view) {
        try {
            // Any failure, such as no drawable yet or no code found, gives "", so waitFor keeps
            // polling.
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
