/*
 * Stand-in for TDLib's Java client (org.drinkless.tdlib). TDLib and Telegram's servers behind it
 * can't be had here, so this plays TDLib's side of the QR-code sign-in towards Td, on a thread
 * of its own. There is no phone here either: a test's own call to confirmOnPhone plays the phone
 * that confirms the login, and received() lists the requests that came in. Nothing in src/main
 * calls either.
 */
package org.drinkless.tdlib;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Client {

    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private static final List<Client> clients = new CopyOnWriteArrayList<>();
    private static final List<TdApi.Function> received = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tdlib");
        t.setDaemon(true);
        return t;
    });
    private final ResultHandler updateHandler;
    private final ExceptionHandler updateExceptionHandler;
    private final ExceptionHandler defaultExceptionHandler;
    /** Read and written on the client's thread only. */
    private TdApi.AuthorizationState state;

    private Client(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
            ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.updateExceptionHandler = updateExceptionHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
    }

    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
            ExceptionHandler defaultExceptionHandler) {
        Client client = new Client(updateHandler, updateExceptionHandler, defaultExceptionHandler);
        clients.add(client);
        client.thread.execute(() -> client.setState(new TdApi.AuthorizationStateWaitTdlibParameters()));
        return client;
    }

    public void send(TdApi.Function query, ResultHandler resultHandler, ExceptionHandler exceptionHandler) {
        received.add(query);
        thread.execute(() -> deliver(resultHandler, answer(query),
                exceptionHandler != null ? exceptionHandler : defaultExceptionHandler));
    }

    /** Test hook: the phone confirms the login; with a cloud password set, TDLib asks for it next. */
    public static void confirmOnPhone(boolean passwordSet) {
        for (Client client : clients) {
            client.thread.execute(() -> {
                if (client.state instanceof TdApi.AuthorizationStateWaitOtherDeviceConfirmation) {
                    client.setState(passwordSet ? new TdApi.AuthorizationStateWaitPassword()
                            : new TdApi.AuthorizationStateReady());
                }
            });
        }
    }

    /** Test hook: every request sent to any client so far, oldest first. */
    public static List<TdApi.Function> received() {
        return received;
    }

    /**
     * Only SetTdlibParameters in the first state, and RequestQrCodeAuthentication while waiting
     * for a phone number or a confirmation, succeed; every other request, DownloadFile included,
     * gets a 400 error in this stub, where TDLib would serve it.
     */
    private TdApi.Object answer(TdApi.Function query) {
        if (query instanceof TdApi.SetTdlibParameters
                && state instanceof TdApi.AuthorizationStateWaitTdlibParameters) {
            setState(new TdApi.AuthorizationStateWaitPhoneNumber());
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.RequestQrCodeAuthentication
                && (state instanceof TdApi.AuthorizationStateWaitPhoneNumber
                    || state instanceof TdApi.AuthorizationStateWaitOtherDeviceConfirmation)) {
            // Each request brings a new login token.
            byte[] token = new byte[32];
            random.nextBytes(token);
            setState(new TdApi.AuthorizationStateWaitOtherDeviceConfirmation(
                    "tg://login?token=" + Base64.getUrlEncoder().withoutPadding().encodeToString(token)));
            return new TdApi.Ok();
        }
        // No other request can be served without Telegram's servers.
        return new TdApi.Error(400, "Unexpected " + query.getClass().getSimpleName());
    }

    private void setState(TdApi.AuthorizationState next) {
        state = next;
        deliver(updateHandler, new TdApi.UpdateAuthorizationState(next), updateExceptionHandler);
    }

    private static void deliver(ResultHandler handler, TdApi.Object object, ExceptionHandler onException) {
        if (handler == null) return;
        try {
            handler.onResult(object);
        } catch (Throwable e) {
            if (onException != null) onException.onException(e);
        }
    }
}
