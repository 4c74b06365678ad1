package io.github.dordeto.core;

public final class R {
    private R() {}
}
