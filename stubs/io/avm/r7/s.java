package io.avm.r7;

import android.content.Context;

/**
 * Stand-in for outside code that the launcher calls at its start and that cannot be had here. It
 * does nothing: the project reads nothing back from it.
 */
public final class s {
    private s() {}

    public static void g(Context context) {}
}
