/*
 * Chooses from the launching intent's data URI between playing a video and the sign-in screen.
 * Playback hands a file URI's path to AviHeaderPatch before anything reads it. It then builds an
 * ExoPlayer whose bytes come through BlockCacheDataSource, whose extractors come from
 * Ac3FrameAligner, and whose PCM passes DownmixAudioProcessor in the audio sink. Sign-in starts Td
 * and then polls it once a second on the main thread to refresh the status text and the QR image.
 * onDestroy stops the poll and releases the player.
 */
package com.belvaro.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Opened with a video URI, plays it full screen; opened without one, shows the Telegram sign-in
 * by QR code.
 */
public final class MainActivity extends Activity {

    /**
     * The "[player]" lines logged under this tag are what AppRunner watches for.
     */
    private static final String TAG = "BelvaRo";
    /** The app's own Telegram API credentials. */
    private static final int API_ID = 0;
    private static final String API_HASH = "";
    /** Big enough for a phone to scan from across the room. */
    private static final int QR_SIZE = 600;

    /**
     * Bound to the main looper, so showSignIn always touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in onDestroy can find and cancel the
     * pending poll.
     */
    private final Runnable poll = this::showSignIn;
    private ExoPlayer player;
    private TextView status;
    private ImageView qr;
    /**
     * The link last drawn as a QR, so the bitmap is rebuilt only when Td hands out a different
     * link.
     */
    private String shownLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            play(uri);
        } else {
            signIn();
        }
    }

    private void play(Uri uri) {
        // Only a file URI has a path that can be patched in place; content and network URIs skip
        // this step.
        if ("file".equals(uri.getScheme())) AviHeaderPatch.patchFile(uri.getPath());
        SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        // Replaces the audio sink so that every PCM stream passes DownmixAudioProcessor; the float
        // and playback-params flags are not used.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                return new DefaultAudioSink.Builder(context)
                        .setAudioProcessors(new AudioProcessor[] {new DownmixAudioProcessor()})
                        .build();
            }
        };
        // The media source factory gets both the block-caching data source and Ac3FrameAligner's
        // extractors.
        player = new ExoPlayer.Builder(this, renderers, new DefaultMediaSourceFactory(
                new BlockCacheDataSource.Factory(this), new Ac3FrameAligner.Factory())).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // State 4 is Player.STATE_ENDED, the line AppRunner stops on.
                Log.i(TAG, "[player] state " + state);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "[player] error", error);
            }
        });
        player.setVideoSurfaceView(surface);
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        player.play();
    }

    private void signIn() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        status = new TextView(this);
        status.setTextSize(24);
        qr = new ImageView(this);
        screen.addView(status);
        screen.addView(qr);
        setContentView(screen);
        // Started before the first showSignIn, which reads Td's status at once.
        Td.start(API_ID, API_HASH, getFilesDir());
        showSignIn();
    }

    /** Runs about once a second until the activity ends. */
    private void showSignIn() {
        // Each pass posts itself again, so only onDestroy's removeCallbacks ends the loop.
        status.setText(Td.status());
        String link = Td.qr();
        // The QR is hidden once Td is ready, and also while it has no link to show.
        if (Td.isReady() || link.isEmpty()) {
            qr.setVisibility(View.GONE);
        } else {
            if (!link.equals(shownLink)) {
                // If encoding fails, qrCode returns null and the image is cleared, while shownLink
                // still records the link, so it isn't retried until the link changes.
                qr.setImageBitmap(qrCode(link));
                shownLink = link;
            }
            qr.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(poll, 1000);
    }

    private static Bitmap qrCode(String text) {
        try {
            // Each set module becomes a black pixel and each clear one white, written row by row
            // at y*width+x.
            BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[bits.getWidth() * bits.getHeight()];
            for (int y = 0; y < bits.getHeight(); y++) {
                for (int x = 0; x < bits.getWidth(); x++) {
                    pixels[y * bits.getWidth() + x] = bits.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, bits.getWidth(), bits.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            Log.w(TAG, "qr failed", e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first, so no poll runs against views that are being torn down.
        handler.removeCallbacks(poll);
        // player is null when the activity was opened for sign-in.
        if (player != null) player.release();
        super.onDestroy();
    }
}
