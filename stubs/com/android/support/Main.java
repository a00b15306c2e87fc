package com.android.support;

import android.content.Context;

/**
 * Stand-in for outside code that the launcher calls at its start and that cannot be had here. It
 * does nothing: the project reads nothing back from it.
 */
public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
