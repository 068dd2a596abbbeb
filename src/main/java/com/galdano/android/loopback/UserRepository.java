package com.galdano.android.loopback;

/**
 * Holds the login callback used by PersistedUserRepository, which does the user work.
 */
public class UserRepository {

    public interface LoginCallback<U> {
        /**
         * @param currentUser null when the login answer carries no user
         */
        void onSuccess(AccessToken token, U currentUser);

        void onError(Throwable t);
    }
}
