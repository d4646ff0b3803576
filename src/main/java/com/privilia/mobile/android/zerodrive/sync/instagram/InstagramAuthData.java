package com.privilia.mobile.android.zerodrive.sync.instagram;

/**
 * Tag of an Instagram drive. It holds no sign-in data: the type has no sign-in steps.
 */
public class InstagramAuthData {

    public InstagramAuthData() {
    }
}
