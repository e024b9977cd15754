package com.elvovia.sdk.appboy;

public final class R {
    private R() {}
}
