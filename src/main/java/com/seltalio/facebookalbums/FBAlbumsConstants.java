package com.seltalio.facebookalbums;

public class FBAlbumsConstants {

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String[] permissions = {
        "offline_access", // Allows access to the user data even when he is not using the app.
        "user_photos",
        "friends_photos"
    };

    /**
     * Intent extra keys used by every activity here. The sender and the reader of an extra must
     * use the same key.
     */
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_ALBUM_ID = "album_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PICTURE = "picture";

}
