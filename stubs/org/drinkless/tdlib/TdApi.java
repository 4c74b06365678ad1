/*
 * Stand-in for TDLib's TdApi (org.drinkless.tdlib): only the objects that Td sends and receives
 * during the QR-code sign-in and file downloads, for the stand-in Client beside it.
 */
package org.drinkless.tdlib;

public final class TdApi {

    private TdApi() {}

    /**
     * Unlike TDLib's TdApi.Object, this one declares no getConstructor(), so objects can be told
     * apart only with instanceof.
     */
    public abstract static class Object {}

    public abstract static class Function extends Object {}

    public static final class Ok extends Object {}

    /**
     * Fields here are final and set only by the full constructor; TDLib's classes have mutable
     * public fields and a no-argument constructor as well.
     */
    public static final class Error extends Object {
        public final int code;
        public final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static final class SetTdlibParameters extends Function {
        public final boolean useTestDc;
        public final String databaseDirectory;
        public final String filesDirectory;
        public final byte[] databaseEncryptionKey;
        public final boolean useFileDatabase;
        public final boolean useChatInfoDatabase;
        public final boolean useMessageDatabase;
        public final boolean useSecretChats;
        public final int apiId;
        public final String apiHash;
        public final String systemLanguageCode;
        public final String deviceModel;
        public final String systemVersion;
        public final String applicationVersion;

        public SetTdlibParameters(boolean useTestDc, String databaseDirectory, String filesDirectory,
                byte[] databaseEncryptionKey, boolean useFileDatabase, boolean useChatInfoDatabase,
                boolean useMessageDatabase, boolean useSecretChats, int apiId, String apiHash,
                String systemLanguageCode, String deviceModel, String systemVersion, String applicationVersion) {
            this.useTestDc = useTestDc;
            this.databaseDirectory = databaseDirectory;
            this.filesDirectory = filesDirectory;
            this.databaseEncryptionKey = databaseEncryptionKey;
            this.useFileDatabase = useFileDatabase;
            this.useChatInfoDatabase = useChatInfoDatabase;
            this.useMessageDatabase = useMessageDatabase;
            this.useSecretChats = useSecretChats;
            this.apiId = apiId;
            this.apiHash = apiHash;
            this.systemLanguageCode = systemLanguageCode;
            this.deviceModel = deviceModel;
            this.systemVersion = systemVersion;
            this.applicationVersion = applicationVersion;
        }
    }

    public static final class RequestQrCodeAuthentication extends Function {
        public final long[] otherUserIds;

        public RequestQrCodeAuthentication(long[] otherUserIds) {
            this.otherUserIds = otherUserIds;
        }
    }

    public static final class DownloadFile extends Function {
        public final int fileId;
        public final int priority;
        public final long offset;
        public final long limit;
        public final boolean synchronous;

        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static final class UpdateAuthorizationState extends Object {
        public final AuthorizationState authorizationState;

        public UpdateAuthorizationState(AuthorizationState authorizationState) {
            this.authorizationState = authorizationState;
        }
    }

    public abstract static class AuthorizationState extends Object {}

    public static final class AuthorizationStateWaitTdlibParameters extends AuthorizationState {}

    public static final class AuthorizationStateWaitPhoneNumber extends AuthorizationState {}

    public static final class AuthorizationStateWaitOtherDeviceConfirmation extends AuthorizationState {
        public final String link;

        public AuthorizationStateWaitOtherDeviceConfirmation(String link) {
            this.link = link;
        }
    }

    public static final class AuthorizationStateWaitPassword extends AuthorizationState {}

    public static final class AuthorizationStateReady extends AuthorizationState {}

    public static final class AuthorizationStateClosed extends AuthorizationState {}
}
