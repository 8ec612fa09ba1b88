/*
 * Creates and upgrades the local SQLite database "immuser" at schema version 2, which holds
 * granted contacts, the account row and saved places.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
  public UserDbHelper(Context context) {
    super(context, "immuser", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
    // The table has no primary key; acc_idx below makes each userid and jid pair unique.
    paramSQLiteDatabase.execSQL("CREATE TABLE grantlist (jid TEXT NOT NULL, nickname TEXT, grant INTEGER,userid INTEGER);");
    paramSQLiteDatabase.execSQL("CREATE TABLE Account (userid INTEGER PRIMARY KEY,jid TEXT NOT NULL UNIQUE, nickname TEXT,avatar BLOB,frequence Integer,statusmessage TEXT);");
    paramSQLiteDatabase.execSQL("create UNIQUE index acc_idx on grantlist (userid,jid asc);");
    paramSQLiteDatabase.execSQL("CREATE TABLE MyPlace (pid INTEGER PRIMARY KEY,name TEXT NOT NULL, address TEXT,phone TEXT,photo BLOB,longitude REAL,latitude REAL);");
    paramSQLiteDatabase.execSQL("create index place_idx on MyPlace (pid,name asc);");
  }
 
  @Override
  public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion) {
    // Only the step from 1 to 2 is handled, adding the MyPlace table and index that version 1
    // lacked; any other version pair leaves the schema unchanged.
    if ((oldVersion == 1) && (newVersion == 2)) {
      paramSQLiteDatabase.execSQL("CREATE TABLE MyPlace (pid INTEGER PRIMARY KEY,name TEXT NOT NULL, address TEXT,phone TEXT,photo BLOB,longitude REAL,latitude REAL);");
      paramSQLiteDatabase.execSQL("create index place_idx on MyPlace (pid,name asc);");
    }
  }
}
