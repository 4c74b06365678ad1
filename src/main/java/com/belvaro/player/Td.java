/*
 * Wraps one shared TDLib client for QR-code login and file downloads. start creates the client,
 * sends the library parameters, then asks for QR login. onUpdate turns each authorization-state
 * update into a readable state string, the QR link and a ready flag. The UI polls these through
 * status, qr and isReady. Callback errors land in lastError, which status appends until the next
 * state update clears it.
 */
package com.belvaro.player;

import android.util.Log;

import java.io.File;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;

/** TDLib bridge: QR-code login, status and file downloads. */
public final class Td {

    private static final String TAG = "BelvaroTd";
    /**
     * Created lazily by start. requestQr and downloadRange return silently while it is still null.
     */
    private static Client client;
    private static volatile String state = "не начат";
    private static volatile String qrLink = "";
    private static volatile boolean ready = false;
    private static volatile String lastError = "";

    private Td() {}

    /**
     * With an error pending, the result reads like "готово · <error>".
     */
    public static String status() { return lastError.isEmpty() ? state : state + " · " + lastError; }
    public static String qr() { return qrLink; }
    public static boolean isReady() { return ready; }

    public static void start(int apiId, String apiHash, File filesDir) {
        try {
            if (client == null) {
                // The client is created only once. Later start calls reuse it and just resend the
                // parameters.
                client = Client.create(Td::onUpdate, e -> { lastError = String.valueOf(e); Log.w(TAG, "td error", e); }, null);
            }
            state = "параметры";
            client.send(new TdApi.SetTdlibParameters(false, filesDir.getAbsolutePath(), filesDir.getAbsolutePath(),
                new byte[0], true, true, true, false,
                apiId, apiHash, "ru", "Android TV", "1.0", "1.0"), o -> {}, e -> lastError = String.valueOf(e));
            // The QR request goes out without waiting for the parameters reply. onUpdate asks
            // again once TDLib reaches the phone-number state.
            requestQr();
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            Log.e(TAG, "start failed", t);
        }
    }

    private static void requestQr() {
        if (client == null) return;
        state = "запрашиваю QR";
        client.send(new TdApi.RequestQrCodeAuthentication(new long[0]), o -> {}, e -> lastError = String.valueOf(e));
    }

    public static void downloadRange(int fileId, long offset, long limit) {
        if (client == null) return;
        // Passes priority 32 and synchronous=false, so this returns before any bytes arrive.
        client.send(new TdApi.DownloadFile(fileId, 32, offset, limit, false), o -> {}, e -> lastError = String.valueOf(e));
    }

    private static void onUpdate(TdApi.Object object) {
        if (!(object instanceof TdApi.UpdateAuthorizationState)) return;
        TdApi.AuthorizationState s = ((TdApi.UpdateAuthorizationState) object).authorizationState;
        // A new state supersedes the errors that came before it.
        lastError = "";
        if (s instanceof TdApi.AuthorizationStateWaitTdlibParameters) {
            state = "нужны параметры";
        } else if (s instanceof TdApi.AuthorizationStateWaitPhoneNumber) {
            state = "жду QR"; requestQr();
        } else if (s instanceof TdApi.AuthorizationStateWaitOtherDeviceConfirmation) {
            // The link is kept for qr() until the login becomes ready.
            qrLink = ((TdApi.AuthorizationStateWaitOtherDeviceConfirmation) s).link;
            state = "подтвердите вход с телефона";
        } else if (s instanceof TdApi.AuthorizationStateReady) {
            ready = true; qrLink = ""; state = "готово";
        } else if (s instanceof TdApi.AuthorizationStateClosed) {
            ready = false; state = "закрыт";
        } else {
            // Other states show their class name minus the prefix, so
            // AuthorizationStateWaitPassword becomes "WaitPassword".
            state = s.getClass().getSimpleName().replace("AuthorizationState", "");
        }
    }
}
