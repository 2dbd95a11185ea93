/*
 * SQLite helper over one table whose rows record finished outputs. insertMedia copies the
 * AUTOINCREMENT id back onto the Media object, and updateMedia and deleteMedia find the row by
 * that id. The date column is written on insert but is not read by getMedias.
 */
package grant.opus.to.mp3.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import grant.opus.to.mp3.model.Media;

import java.util.ArrayList;

/**
 * Finished conversions, one row each (id, path, date), listed in insertion order.
 */
public class MediaDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "media.db";
    private static final String TABLE = "medias";

    public MediaDB(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number would leave the
        // existing table unchanged.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Media> getMedias() {
        ArrayList<Media> medias = new ArrayList<>();
        // Ascending id lists the oldest insert first; only id and path are read.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "path"}, null, null, null, null, "id ASC");
        while (cursor.moveToNext()) {
            Media media = new Media();
            media.MEDIA_ID = cursor.getLong(0);
            media.MEDIA_FILE_PATH = cursor.getString(1);
            medias.add(media);
        }
        cursor.close();
        return medias;
    }

    public void insertMedia(Media media, Context context) {
        ContentValues values = new ContentValues();
        values.put("path", media.MEDIA_FILE_PATH);
        values.put("date", System.currentTimeMillis());
        // insert returns -1 when the row cannot be written, and that value then becomes MEDIA_ID.
        media.MEDIA_ID = getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteMedia(Media media) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(media.MEDIA_ID)});
    }

    public void updateMedia(Media media) {
        ContentValues values = new ContentValues();
        values.put("path", media.MEDIA_FILE_PATH);
        // Only the path changes; the date keeps its insert time.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(media.MEDIA_ID)});
    }
}
