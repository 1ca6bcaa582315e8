package mediastub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MediaStore images provider, which Robolectric lacks: the images that
 * a test adds (ids from 1, in order) are listed by query, newest first for an "_id DESC" order,
 * with their _id and _data columns, and their bytes are read through content://media/.../<id>.
 */
public class MediaStoreStub extends ContentProvider {

    private final List<File> images = new ArrayList<File>();

    public static MediaStoreStub install() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    /** Adds a solid PNG image of that colour and returns its id. */
    public int addImage(int color) throws IOException {
        File file = File.createTempFile("image", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        images.add(file);
        return images.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean newestFirst = sortOrder != null && sortOrder.endsWith("DESC");
        for (int i = 0; i < images.size(); i++) {
            int id = newestFirst ? images.size() - i : i + 1;
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                row[column] = projection[column].equals(MediaStore.Images.ImageColumns._ID) ? (Object) id
                        : images.get(id - 1).getPath();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > images.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(images.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
