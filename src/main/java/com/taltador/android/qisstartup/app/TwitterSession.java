package com.taltador.android.qisstartup.app;

/**
 * The stored Twitter sign-in, as kept by com.taltador.android.qis.utils.TwitterSession.
 */
public class TwitterSession extends com.taltador.android.qis.utils.TwitterSession {
}
