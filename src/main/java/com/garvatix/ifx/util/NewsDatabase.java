package com.garvatix.ifx.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.NewsDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Singleton store holding the ids of news already shown, which expire, and pinned stories with
 * their text.
 */
public class NewsDatabase extends SQLiteOpenHelper
{
	public static final String TAG = "NewsDatabase";

	private static volatile NewsDatabase instance;

	private Thread mMigrateThread;

	/**
	 * @return instance of {@link NewsDatabase}, null if wasn't obtain
	 */
	public static synchronized NewsDatabase getInstance()
	{
		// Returns null until obtain has been called once.
		return instance;
	}

	/**
	 * @return instance of {@link NewsDatabase}, create and return new one if wasn't obtain
	 */
	public static synchronized NewsDatabase obtain(Context context)
	{
		return instance != null ? instance : (instance = new NewsDatabase(context));
	}

	private NewsDatabase(final Context c)
	{
		super(c, DB_NAME, null, DB_VERSION);
		// Assigned before cleanup and migrate, which open the database. Opening runs onCreate or
		// onUpgrade first, on the calling thread.
		instance = this;
		cleanup();
		migrate(c);
	}

	/* Table parameters */

	private static final String DB_NAME = "cyi";
	/**
	 * Version 2 added the pinned table. Raising this needs a matching branch in onUpgrade.
	 */
	private static final int DB_VERSION = 2;

	private static final String TABLE_NEWS = "tblNews";
	private static final String TABLE_NEWS_PINNED = "tblNewsPinned";

	private static final String KEY_ID = "id";
	private static final String KEY_TIME = "time";
	private static final String KEY_NEWS_ID = "nId";
	private static final String KEY_HEADER = "nHeader";
	private static final String KEY_TEXT = "nText";
	private static final String NEWS_ID_PATTERN = "urn:newsml:reuters.com";

	/* Used statements */

	private static final String CREATE = "create table " + TABLE_NEWS +
			"(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NEWS_ID + " TEXT NOT NULL, " +
			KEY_TIME + " INTEGER, UNIQUE(" + KEY_NEWS_ID + "));";

	/**
	 * Pinned rows need a headline and are unique per story id, so each story has at most one
	 * pinned row.
	 */
	private static final String CREATE_PINNED = "create table " + TABLE_NEWS_PINNED +
			"(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NEWS_ID + " TEXT NOT NULL, " +
			KEY_TIME + " INTEGER, " + KEY_HEADER + " TEXT NOT NULL, " + KEY_TEXT + " TEXT, UNIQUE(" + KEY_NEWS_ID + "));";

	private static final String CONTAINS = KEY_NEWS_ID + "=?";
	/**
	 * The NULL lets AUTOINCREMENT assign the id. The two parameters are nId then time, in table
	 * column order.
	 */
	private static final String BULK_INSERT = "INSERT INTO " + TABLE_NEWS + " VALUES (NULL,?,?);";

	/* Interval for deleting old news */

	private static final long CLEANUP_TIME_DIFF = 86400000 * 14;

	/* SQLiteOpenHelper overrides */

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE);
		db.execSQL(CREATE_PINNED);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only the 1 to 2 path exists. Any other version pair leaves the schema as it is.
		if (oldVersion == 1 && newVersion == 2)
			db.execSQL(CREATE_PINNED);
	}

	/* Real logic of summarized database */

	/**
	 * check is news contains in db
	 *
	 * @param dto news from CI API
	 * @return true if news was showed up to this moment
	 */
	public boolean contains(final NewsDTO dto)
	{
		return dto != null && dto.getStoryId() != null && contains(dto.getStoryId());
	}

	/**
	 * check is news contains in db
	 *
	 * @param text news id string from CI API
	 * @return true if news was showed up to this moment
	 */
	public boolean contains(final String text)
	{
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.query(TABLE_NEWS, new String[]{KEY_NEWS_ID}, CONTAINS, new String[]{text}, null, null, null);
		try
		{
			if (cursor != null)
				return cursor.getCount() > 0;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * check is news contains in pinned table
	 *
	 * @param dto news from CI API
	 * @return true if news is pinned
	 */
	public boolean containsInPinned(final NewsDTO dto)
	{
		return dto != null && dto.getStoryId() != null && containsInPinned(dto.getStoryId());
	}

	/**
	 * check is news contains in pinned table
	 *
	 * @param text news id string from CI API
	 * @return true if news is pinned
	 */
	public boolean containsInPinned(final String text)
	{
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.query(TABLE_NEWS_PINNED, new String[]{KEY_NEWS_ID}, CONTAINS, new String[]{text}, null, null, null);
		try
		{
			if (cursor != null)
				return cursor.getCount() > 0;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return false;
	}

	/**
	 * insert news id
	 *
	 * @param dto news from CI API
	 * @return true if inserted successfully
	 */
	public boolean insert(final NewsDTO dto)
	{
		return dto != null && dto.getStoryId() != null && insert(dto.getStoryId());
	}

	/**
	 * insert news id
	 *
	 * @param text news id string from CI API
	 * @return true if inserted successfully
	 */
	public boolean insert(final String text)
	{
		// Returns false without writing when the id is already stored, so repeat calls are
		// harmless.
		if (!contains(text))
		{
			final ContentValues cv = new ContentValues();
			cv.put(KEY_NEWS_ID, text);
			cv.put(KEY_TIME, System.currentTimeMillis());
			final SQLiteDatabase db = getWritableDatabase();
			return db.insert(TABLE_NEWS, null, cv) != -1;
		}
		return false;
	}

	/**
	 * insert or update pinned news
	 *
	 * @param dto  news from CI API
	 * @param text text of news
	 * @return true if inserted or updated successfully
	 */
	public boolean insertOrUpdateInPinned(final NewsDTO dto, String text)
	{
		// Any exception, such as a missing publish date, makes this return false instead of
		// throwing.
		try
		{
			if (dto != null && dto.getStoryId() != null)
			{
				final ContentValues cv = new ContentValues();
				cv.put(KEY_NEWS_ID, dto.getStoryId());
				cv.put(KEY_TIME, dto.getPublishDate().getTimeInMillis());
				cv.put(KEY_HEADER, dto.getHeadline());
				cv.put(KEY_TEXT, text);
				// An existing row is updated by story id. The result is true only when exactly one
				// row changed.
				if (!containsInPinned(dto.getStoryId()))
					return getWritableDatabase().insert(TABLE_NEWS_PINNED, null, cv) != -1;
				else
					return getWritableDatabase().update(TABLE_NEWS_PINNED, cv, CONTAINS, new String[]{dto.getStoryId()}) == 1;
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean deletePinned(final NewsDTO dto)
	{
		return dto != null && dto.getStoryId() != null && deletePinned(dto.getStoryId());
	}

	public boolean deletePinned(final String story)
	{
		// Returns false without deleting when the story is not pinned.
		return containsInPinned(story) && getWritableDatabase().delete(TABLE_NEWS_PINNED, CONTAINS, new String[]{story}) != -1;
	}

	/**
	 * @return list of pinned {@link NewsDTO} if there is such exists
	 */
	public List<NewsDTO> listPinned()
	{
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.query(TABLE_NEWS_PINNED, new String[]{KEY_NEWS_ID, KEY_HEADER, KEY_TIME}, null, null, null, null, null);
		List<NewsDTO> news = new ArrayList<>(10);
		if (cursor != null)
		{
			try
			{
				int idIndex = cursor.getColumnIndex(KEY_NEWS_ID);
				int headIndex = cursor.getColumnIndex(KEY_HEADER);
				int timeIndex = cursor.getColumnIndex(KEY_TIME);
				while (cursor.moveToNext())
				{
					NewsDTO dto = new NewsDTO();
					dto.setStoryId(cursor.getString(idIndex));
					dto.setHeadline(cursor.getString(headIndex));
					Calendar calendar = GregorianCalendar.getInstance();
					// Time is stored as epoch milliseconds and restored into a calendar in the
					// default time zone.
					calendar.setTimeInMillis(cursor.getLong(timeIndex));
					dto.setPublishDate(calendar);
					news.add(dto);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return news;
	}

	/**
	 * @param id story that used to get text from db
	 * @return text of news if there is such exists
	 */
	public String getNewsTextFromPinned(final String id)
	{
		if (containsInPinned(id))
		{
			final Cursor c = getReadableDatabase().query(TABLE_NEWS_PINNED,
					new String[]{KEY_TEXT},
					CONTAINS,
					new String[]{id},
					null, null, null);
			if (c != null)
			{
				try
				{
					if (c.moveToFirst() && !c.isNull(c.getColumnIndex(KEY_TEXT)))
						return c.getString(c.getColumnIndex(KEY_TEXT));
				}
				finally
				{
					c.close();
				}
			}
		}
		// Returns an empty string when the story is not pinned or its row has no text.
		return "";
	}

	/**
	 * cleanup old news ids
	 */
	private int cleanup()
	{
		// Deletes shown-news ids at least 14 days old (86400000 × 14 = 1,209,600,000 ms, which
		// fits in an int). Pinned rows are not touched.
		return getWritableDatabase().delete(TABLE_NEWS, KEY_TIME + "<=?", new String[]{String.valueOf(System.currentTimeMillis() - CLEANUP_TIME_DIFF)});
	}

	/**
	 * migrate old news read history from default shared preferences to db
	 *
	 * @param c context
	 */
	private void migrate(final Context c)
	{
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		if (!sp.getBoolean("preference_is_news_migrated", false))
		{
			// The flag is written before the thread runs, so migration is attempted only once even
			// if it stops partway.
			sp.edit().putBoolean("preference_is_news_migrated", true).apply();
			if (mMigrateThread == null)
			{
				mMigrateThread = new Thread()
				{
					@Override
					public void run()
					{
						super.run();
						final SQLiteDatabase db = getWritableDatabase();
						SQLiteStatement statement = null;
						SharedPreferences.Editor edit = null;
						// Keys containing the pattern move into tblNews and leave preferences.
						// Digit-only keys with boolean values are only removed.
						Map<String, ?> map = sp.getAll();
						try
						{
						for (String key : map.keySet())
						{
							if (key.contains(NEWS_ID_PATTERN))
							{
								if (statement == null)
								{
									if (edit == null)
										edit = sp.edit();
									statement = db.compileStatement(BULK_INSERT);
									// The transaction opens on the first match and is committed
									// only if it was opened, so nothing is written when no key
									// matches.
									db.beginTransaction();
								}
								statement.clearBindings();
								statement.bindString(1, key);
								// Migrated ids get the current time, so cleanup drops them 14 days
								// later.
								statement.bindLong(2, System.currentTimeMillis());
								statement.execute();
								edit.remove(key);
							}
							else if (TextUtils.isDigitsOnly(key) && map.get(key) instanceof Boolean)
							{
								if (edit == null)
									edit = sp.edit();
								edit.remove(key);
							}
						}
						if (statement != null)
							db.setTransactionSuccessful();
						}
						finally
						{
							if (statement != null)
							{
								db.endTransaction();
								statement.close();
							}
						}
						if (edit != null)
							edit.apply();
						mMigrateThread = null;
					}
				};
				mMigrateThread.start();
			}
		}
	}
}
