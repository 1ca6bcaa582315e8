/*
 * Holds one device image's id, file path and content Uri, and lets it travel between components as
 * a Parcelable.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** An image in the device's MediaStore. */
public class LocalImage implements Parcelable {

    private int id;
    private String path;
    private Uri uri;

    public LocalImage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        // Uri is itself Parcelable and is written together with its class name, so reading it back
        // needs a class loader that can load Uri.
        dest.writeParcelable(uri, flags);
    }

    public static final Parcelable.Creator<LocalImage> CREATOR = new Parcelable.Creator<LocalImage>() {
        public LocalImage createFromParcel(Parcel in) {
            LocalImage image = new LocalImage();
            // Fields are read in the order writeToParcel wrote them: int id, then path, then the
            // Uri. Changing one order without the other mixes up the fields.
            image.id = in.readInt();
            image.path = in.readString();
            image.uri = in.readParcelable(Uri.class.getClassLoader());
            return image;
        }

        public LocalImage[] newArray(int size) {
            return new LocalImage[size];
        }
    };
}
