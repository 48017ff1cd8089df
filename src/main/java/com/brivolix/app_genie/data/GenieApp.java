/*
 * Holds one app record as public fields and moves it between the "genie_apps" SQLite table, JSON
 * objects and a PNG icon file. Reads go through GetGenieApp or GetGenieAppsByInstallStatus, which
 * build new objects from the COLUMNS projection. Writes go through InsertIntoDB or UpdateToDB,
 * which stamp LastModified with the current time; UpdateToDB finds its row by package name.
 * FillInFromJSONObject reads one JSON shape, and getJSONObject writes a different one with derived
 * keys such as System and BonfireCategory. setScoreAsInfluence builds mScore from status fields,
 * flags and launch history, and the static comparators sort lists by label, score, comment count
 * or rating. Every database call goes through the static DbHelper.mDb handle, so that handle has
 * to be set before any of them runs.
 */
package com.brivolix.app_genie.data;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.brivolix.app_genie.db.DbHelper;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.GenieUtils;
import com.brivolix.app_genie.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenieApp implements Comparable
{
	public String mPackageName;
	public String mName;
	public String mDeveloper;
	public String mSimilarApps;
	public String mCategory;
	public String mIconURL;
	public String mPackageNameOfStrongestRecommender;
	public String mCurrencyCode;
	public String mUSPrice;
	public String mDescription;
	public String mDetectedLanguage;
	public String mClickURL;
	public String mSource;
	public String mLabel;
	public int mCommentCount;
	public int mThemeType;
	public long mPrice;
	public int mLaunchCount;
	public long mLastLaunched;
	/**
	 * The three status fields start at -1, which matches none of the values 0, 1 and 2 that
	 * setScoreAsInfluence and isPromotable test for.
	 */
	public int mScrapeStatus = -1;
	public int mInstallStatus = -1;
	public int mVisibilityStatus = -1;
	public int mRating;
	public long mCreated;
	public long mLastModified;
	public long mMetaDataLastUpdated;
	public int mInstallCount;
	public int mScore;
	public int mRecommendedCount;
	public int mScoreFromStrongestRecommender;
	/**
	 * The icon has no database column. It survives a reload only through refreshFromDB, and
	 * generateCoronaIconIfNecessary turns it into a PNG file.
	 */
	public Drawable mIcon;
	/**
	 * Like mThemeType, mSource, mClickURL and mPromotedLocations, this field has no column, so a
	 * database reload loses it unless it is copied by hand.
	 */
	public boolean mIsTheme;
	/**
	 * Holds ApplicationInfo flag bits, because isSystemInstalled masks it with
	 * ApplicationInfo.FLAG_SYSTEM.
	 */
	public int mFlags;
	/**
	 * Set to 1 by generateCoronaIconIfNecessary once a PNG exists for this package, and kept in
	 * the CoronaIconCreated column so the file is not written again.
	 */
	public int mCoronaIconCreated = 0;
	public int mPromotedLocations = 0;
	
	public GenieApp()
	{ }
	
	public GenieApp(String packageName)
	{
		mPackageName = packageName;
	}
	
	public int compareTo(Object s)
	{
		// Casts the argument to GenieApp, so any other type throws ClassCastException. A null
		// mName on this object throws NullPointerException.
		return mName.compareToIgnoreCase(((GenieApp)s).mName);
	}
	
	// Comparators
	
	public static Comparator<GenieApp> LabelComparator = new Comparator<GenieApp>() 
	{
		public int compare(final GenieApp ga1, final GenieApp ga2)
		{
			// Null labels count as empty strings, so they sort before every non-empty label. The
			// comparison ignores case, so "alpha" and "Alpha" compare equal.
			String label1 = ga1.mLabel;
			if (label1 == null)
				label1 = "";
			
			String label2 = ga2.mLabel;
			if (label2 == null)
				label2 = "";

			return label1.compareToIgnoreCase(label2);
		}};
		
	public static Comparator<GenieApp> ScoreComparator = new Comparator<GenieApp>() 
	{
		public int compare(final GenieApp ga1, final GenieApp ga2)
		{
			// Returns 1 when the first score is lower, which sorts in descending order: scores 30
			// and 80 come out as 80, then 30.
			if (ga1.mScore < ga2.mScore)
				return 1;
			else if (ga1.mScore > ga2.mScore)
				return -1;
			else
				return 0;
		}};
		
	public static Comparator<GenieApp> CommentCountComparator = new Comparator<GenieApp>() 
	{
		public int compare(final GenieApp ga1, final GenieApp ga2)
		{
			// Sorts in descending order like ScoreComparator, so apps with the most comments come
			// first.
			if (ga1.mCommentCount < ga2.mCommentCount)
				return 1;
			else if (ga1.mCommentCount > ga2.mCommentCount)
				return -1;
			else
				return 0;
		}};
		
	public static Comparator<GenieApp> RatingComparator = new Comparator<GenieApp>() 
	{
		public int compare(final GenieApp ga1, final GenieApp ga2)
		{
			// Sorts in descending order, so the highest mRating comes first and equal ratings
			// compare as 0.
			if (ga1.mRating < ga2.mRating)
				return 1;
			else if (ga1.mRating > ga2.mRating)
				return -1;
			else
				return 0;
		}};
	
	// Make a copy from db of this object that has an Icon
	
	public GenieApp refreshFromDB()
	{
		// Loads a new object from the stored row. If no single matching row exists, it logs the
		// miss and returns this object unchanged rather than null.
		GenieApp refreshedGA = GetGenieApp(mPackageName);
		if (refreshedGA == null)
		{
			Log.e("genie", "GenieApp.refreshFromDB() could not find its counterpart in DB");
			return this;
		}
		
		// The freshly loaded object has defaults in every field without a column, so these four
		// are carried over from this object. mClickURL and mPromotedLocations are not carried over
		// and stay at their defaults.
		refreshedGA.mIcon = mIcon;   // copy in the Icon
		refreshedGA.mIsTheme = mIsTheme;
		refreshedGA.mThemeType = mThemeType;
		refreshedGA.mSource = mSource;
		
		return refreshedGA;
	}	
	
	// Database
	
	private static String[] COLUMNS =
	{
		"PackageName",	
		"ScrapeStatus",
		"InstallStatus",
		"VisibilityStatus",
		"Name",
		"Description",
		"DetectedLanguage",
		"Category",
		"Developer",
		"IconURL",
		"CurrencyCode",
		"Price",
		"USPrice",
		"Rating",
		"CommentCount",
		"SimilarApps",
		"InstallCount",
		"RecommendedCount",
		"LaunchCount",
		"LastLaunched",
		"Score",
		"PackageNameOfStrongestRecommender",
		"ScoreFromStrongestRecommender",
		"Label",
		"Flags",
		"CoronaIconCreated",
		"MetaDataLastUpdated",
		"LastModified",
		"Created"
	};
	
	public static GenieApp GetGenieApp(String packageName)
	{
		GenieApp genieApp = null;
		
		// The package name is a bound argument. String.valueOf turns a null name into the text
		// "null", so a null name looks up a row whose PackageName is literally "null".
		Cursor cursor = DbHelper.mDb.query(true, "genie_apps", COLUMNS, "PackageName=?", new String[] { String.valueOf(packageName) }, null, null, null, null);
		
		if (cursor != null)
		{
			int countFromDb = 0;
			
			try
			{
				// If getCount throws, countFromDb stays 0, the exception is logged and the method
				// returns null.
				countFromDb = cursor.getCount();
			}
			catch (Exception e)
			{
				Log.e("genie", "GetGenieApp() threw " + e.toString());
			}
			
			// Only exactly one matching row produces an object. Zero rows, or more than one, leave
			// the result null.
			if (countFromDb == 1)
			{
				genieApp = new GenieApp();
				
				while (cursor.moveToNext())
				{
					// Each column is found by name with getColumnIndexOrThrow, so every name read
					// here has to appear in COLUMNS or the call throws IllegalArgumentException.
					genieApp.mPackageName = cursor.getString(cursor.getColumnIndexOrThrow("PackageName"));
					genieApp.mScrapeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("ScrapeStatus"));
					genieApp.mInstallStatus = cursor.getInt(cursor.getColumnIndexOrThrow("InstallStatus"));
					genieApp.mVisibilityStatus = cursor.getInt(cursor.getColumnIndexOrThrow("VisibilityStatus"));
					genieApp.mName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
					genieApp.mDescription = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
					genieApp.mDetectedLanguage = cursor.getString(cursor.getColumnIndexOrThrow("DetectedLanguage"));
					genieApp.mCategory = cursor.getString(cursor.getColumnIndexOrThrow("Category"));
					genieApp.mDeveloper = cursor.getString(cursor.getColumnIndexOrThrow("Developer"));
					genieApp.mIconURL = cursor.getString(cursor.getColumnIndexOrThrow("IconURL"));
					genieApp.mCurrencyCode = cursor.getString(cursor.getColumnIndexOrThrow("CurrencyCode"));
					genieApp.mPrice = cursor.getLong(cursor.getColumnIndexOrThrow("Price"));
					genieApp.mUSPrice = cursor.getString(cursor.getColumnIndexOrThrow("USPrice"));
					genieApp.mRating = cursor.getInt(cursor.getColumnIndexOrThrow("Rating"));
					genieApp.mCommentCount = cursor.getInt(cursor.getColumnIndexOrThrow("CommentCount"));
					genieApp.mSimilarApps = cursor.getString(cursor.getColumnIndexOrThrow("SimilarApps"));
					genieApp.mInstallCount = cursor.getInt(cursor.getColumnIndexOrThrow("InstallCount"));	
					genieApp.mRecommendedCount = cursor.getInt(cursor.getColumnIndexOrThrow("RecommendedCount"));
					genieApp.mLaunchCount = cursor.getInt(cursor.getColumnIndexOrThrow("LaunchCount"));
					genieApp.mLastLaunched = cursor.getLong(cursor.getColumnIndexOrThrow("LastLaunched"));
					genieApp.mScore = cursor.getInt(cursor.getColumnIndexOrThrow("Score"));
					genieApp.mPackageNameOfStrongestRecommender = cursor.getString(cursor.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
					genieApp.mScoreFromStrongestRecommender = cursor.getInt(cursor.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));
					genieApp.mLabel = cursor.getString(cursor.getColumnIndexOrThrow("Label"));
					genieApp.mFlags = cursor.getInt(cursor.getColumnIndexOrThrow("Flags"));
					genieApp.mCoronaIconCreated = cursor.getInt(cursor.getColumnIndexOrThrow("CoronaIconCreated"));
					genieApp.mMetaDataLastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("MetaDataLastUpdated"));
					genieApp.mLastModified = cursor.getLong(cursor.getColumnIndexOrThrow("LastModified"));
					genieApp.mCreated = cursor.getLong(cursor.getColumnIndexOrThrow("Created"));
				}
			}
			
			if (cursor != null)
				cursor.close();
		}
		
		return genieApp;
	}
	
	// all apps with InstallStatus 0; null if the query gives no cursor
	
	public static Vector<GenieApp> GetGenieAppsByInstallStatus()
	{
		Vector<GenieApp> genieApps = new Vector<GenieApp>();
		
		// The filter is a literal with no bound arguments. A table with no matching rows returns
		// an empty Vector, not null.
		Cursor cursor = DbHelper.mDb.query(true, "genie_apps", COLUMNS, "InstallStatus=0", null, null, null, null, null);
		
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				GenieApp genieApp = new GenieApp();
				
				genieApp.mPackageName = cursor.getString(cursor.getColumnIndexOrThrow("PackageName"));
				genieApp.mScrapeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("ScrapeStatus"));
				genieApp.mInstallStatus = cursor.getInt(cursor.getColumnIndexOrThrow("InstallStatus"));
				genieApp.mVisibilityStatus = cursor.getInt(cursor.getColumnIndexOrThrow("VisibilityStatus"));
				genieApp.mName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				genieApp.mDescription = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
				genieApp.mDetectedLanguage = cursor.getString(cursor.getColumnIndexOrThrow("DetectedLanguage"));
				genieApp.mCategory = cursor.getString(cursor.getColumnIndexOrThrow("Category"));
				genieApp.mDeveloper = cursor.getString(cursor.getColumnIndexOrThrow("Developer"));
				genieApp.mIconURL = cursor.getString(cursor.getColumnIndexOrThrow("IconURL"));
				genieApp.mCurrencyCode = cursor.getString(cursor.getColumnIndexOrThrow("CurrencyCode"));
				genieApp.mPrice = cursor.getLong(cursor.getColumnIndexOrThrow("Price"));
				genieApp.mUSPrice = cursor.getString(cursor.getColumnIndexOrThrow("USPrice"));
				genieApp.mRating = cursor.getInt(cursor.getColumnIndexOrThrow("Rating"));
				genieApp.mCommentCount = cursor.getInt(cursor.getColumnIndexOrThrow("CommentCount"));
				genieApp.mSimilarApps = cursor.getString(cursor.getColumnIndexOrThrow("SimilarApps"));
				genieApp.mInstallCount = cursor.getInt(cursor.getColumnIndexOrThrow("InstallCount"));	
				genieApp.mRecommendedCount = cursor.getInt(cursor.getColumnIndexOrThrow("RecommendedCount"));
				genieApp.mLaunchCount = cursor.getInt(cursor.getColumnIndexOrThrow("LaunchCount"));
				genieApp.mLastLaunched = cursor.getLong(cursor.getColumnIndexOrThrow("LastLaunched"));
				genieApp.mScore = cursor.getInt(cursor.getColumnIndexOrThrow("Score"));
				genieApp.mPackageNameOfStrongestRecommender = cursor.getString(cursor.getColumnIndexOrThrow("PackageNameOfStrongestRecommender"));
				genieApp.mScoreFromStrongestRecommender = cursor.getInt(cursor.getColumnIndexOrThrow("ScoreFromStrongestRecommender"));
				genieApp.mLabel = cursor.getString(cursor.getColumnIndexOrThrow("Label"));
				genieApp.mFlags = cursor.getInt(cursor.getColumnIndexOrThrow("Flags"));
				genieApp.mCoronaIconCreated = cursor.getInt(cursor.getColumnIndexOrThrow("CoronaIconCreated"));
				genieApp.mMetaDataLastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("MetaDataLastUpdated"));
				genieApp.mLastModified = cursor.getLong(cursor.getColumnIndexOrThrow("LastModified"));
				genieApp.mCreated = cursor.getLong(cursor.getColumnIndexOrThrow("Created"));
				
				genieApps.add(genieApp);
			}
			
			if (cursor != null)
				cursor.close();
			
			return genieApps;
		}
		
		return null;
	}
	
	/**
	 * Returns the row id from SQLiteDatabase.insert, or -1 on failure. Created and LastModified
	 * are both set to the current time, so the values already in mCreated and mLastModified are
	 * ignored.
	 */
	public long InsertIntoDB()
	{
		ContentValues values = new ContentValues();
		
		values.put("PackageName", mPackageName);
		values.put("ScrapeStatus", mScrapeStatus);
		values.put("InstallStatus", mInstallStatus);
		values.put("VisibilityStatus", mVisibilityStatus);
		values.put("Name", mName);
		values.put("Description", mDescription);
		values.put("DetectedLanguage", mDetectedLanguage);
		values.put("Category", mCategory);
		values.put("Developer", mDeveloper);
		values.put("IconURL", mIconURL);
		values.put("CurrencyCode", mCurrencyCode);
		values.put("Price", mPrice);
		values.put("USPrice", mUSPrice);
		values.put("Rating", mRating);
		values.put("CommentCount", mCommentCount);
		values.put("SimilarApps", mSimilarApps);
		values.put("InstallCount", mInstallCount);
		values.put("RecommendedCount", mRecommendedCount);
		values.put("LaunchCount", mLaunchCount);
		values.put("LastLaunched", mLastLaunched);
		values.put("Score", mScore);
		values.put("PackageNameOfStrongestRecommender", mPackageNameOfStrongestRecommender);
		values.put("ScoreFromStrongestRecommender", mScoreFromStrongestRecommender);
		// Non-breaking spaces in the label become plain spaces before storing. A null label is
		// stored as null.
		values.put("Label", (mLabel==null)?null:mLabel.replace("\u00a0", " "));
		values.put("Flags", mFlags);
		values.put("CoronaIconCreated", mCoronaIconCreated);
		values.put("MetaDataLastUpdated", mMetaDataLastUpdated);
		values.put("LastModified", System.currentTimeMillis());
		values.put("Created", System.currentTimeMillis());
		
		return DbHelper.mDb.insert("genie_apps", null, values);
	}
	
	/**
	 * Returns true when at least one row with this package name changed. If no row exists, it
	 * returns false and inserts nothing.
	 */
	public boolean UpdateToDB()
	{
		ContentValues values = new ContentValues();
		
		values.put("PackageName", mPackageName);
		values.put("ScrapeStatus", mScrapeStatus);
		values.put("InstallStatus", mInstallStatus);
		values.put("VisibilityStatus", mVisibilityStatus);
		values.put("Name", mName);
		values.put("Description", mDescription);
		values.put("DetectedLanguage", mDetectedLanguage);
		values.put("Category", mCategory);
		values.put("Developer", mDeveloper);
		values.put("IconURL", mIconURL);
		values.put("CurrencyCode", mCurrencyCode);
		values.put("Price", mPrice);
		values.put("USPrice", mUSPrice);
		values.put("Rating", mRating);
		values.put("CommentCount", mCommentCount);
		values.put("SimilarApps", mSimilarApps);
		values.put("InstallCount", mInstallCount);
		values.put("RecommendedCount", mRecommendedCount);
		values.put("LaunchCount", mLaunchCount);
		values.put("LastLaunched", mLastLaunched);
		values.put("Score", mScore);
		values.put("PackageNameOfStrongestRecommender", mPackageNameOfStrongestRecommender);
		values.put("ScoreFromStrongestRecommender", mScoreFromStrongestRecommender);
		values.put("Label", mLabel);
		values.put("Flags", mFlags);
		values.put("CoronaIconCreated", mCoronaIconCreated);
		values.put("MetaDataLastUpdated", mMetaDataLastUpdated);
		values.put("LastModified", System.currentTimeMillis());
		// Created is written back from mCreated, so the stored creation time becomes whatever this
		// object holds. That is 0 for an object built with a constructor and never loaded.
		values.put("Created", mCreated);
		
		return (DbHelper.mDb.update("genie_apps", values, "PackageName=?", new String[] { String.valueOf(mPackageName) }) > 0);
	}
	
	/**
	 * Sets ScrapeStatus to 4 on every row, since the where clause is empty. Returns true if the
	 * table had at least one row.
	 */
	public static boolean MarkAllAsNeedingRescrape()
	{
		ContentValues values = new ContentValues();
		
		values.put("ScrapeStatus", 4);
		
		return (DbHelper.mDb.update("genie_apps", values, "", null) > 0);		
	}	
	
	public boolean isSystemInstalled()
	{
		// True when the FLAG_SYSTEM bit is set in mFlags, whatever the other bits are.
		if (((mFlags & ApplicationInfo.FLAG_SYSTEM) > 0))
			return true;
		else
			return false;
	}
	
	/**
	 * Rebuilds mScore from zero in three parts: status adjustments, launch count relative to the
	 * average (capped at 100), and a recency bonus. Example: install status 0 and visibility 2 on
	 * a non-system app gives 150. A launch count of 5 against an average of 2.0 gives 50 / 2.0 =
	 * 25, for 175. A last launch 2 hours ago is 7200 s, which falls in the under-one-day band and
	 * adds 60, for a total of 235.
	 */
	public final void setScoreAsInfluence(double dbAvgLaunchCount)
	{
		// base score based solely on influence
		
		mScore = 0;
		
		// how the app is installed
		
		int score = 0;
		
		// These checks are independent ifs, so the adjustments add up. A system app with install
		// status 0 and visibility 1 gets 100 - 50 - 200 = -150.
		if (mInstallStatus == 0)
			score += 100;
		if (mInstallStatus == 2)
			score -= 50;
		if (mVisibilityStatus == 2)
			score += 50;
		if (mVisibilityStatus == 1)
			score -= 50;
		if (isSystemInstalled())
			score -= 200;                          // system installed

		mScore += score;
		
		// calculate score from launch count
		
		double launchCountScore = mLaunchCount * 10;
		// With an average of 0 the division gives Infinity, which the cap below turns into 100, or
		// NaN when mLaunchCount is also 0, which counts as 0. Only the top is capped, so a
		// negative launch count lowers the score.
		double modifier = launchCountScore / dbAvgLaunchCount;
		
		if (modifier > 100.0)
			modifier = 100.0;
		if (Double.isNaN(modifier))
			modifier = 0.0;
		
		// The int cast truncates toward zero, so -100 + 25.9 becomes -74 and 100 + 25.9 becomes
		// 125.
		mScore = (int)(mScore + modifier);
			
		// calculate score from how recently the app was launched
		
		score = 0;
		
		// mLastLaunched is in milliseconds. A value of 0 gives an age of decades, so no recency
		// bonus is added. A timestamp in the future gives a negative age and the full 100.
		long howLongAgoLastLaunchedInSec = (System.currentTimeMillis() - mLastLaunched) / 1000;

		if (howLongAgoLastLaunchedInSec < (60 * 10))                        // 10 mins
			score += 100;
		else if (howLongAgoLastLaunchedInSec < (60 * 60))                   // 1 hour
			score += 80;
		else if (howLongAgoLastLaunchedInSec < (60 * 60 * 24))              // 1 day
			score += 60;
		else if (howLongAgoLastLaunchedInSec < (60 * 60 * 24 * 3))          // 3 days
			score += 40;
		else if (howLongAgoLastLaunchedInSec < (60 * 60 * 24 * 7))          // 1 week
			score += 20;
		else if (howLongAgoLastLaunchedInSec < (60 * 60 * 24 * 30))         // 30 days
			score += 10;
		
		// The age bands are checked from shortest to longest, so only the first band that fits
		// adds its bonus. An app last launched 31 or more days ago adds nothing.
		mScore += score;	
	}
	
	// fill in the object from a JSON data pack
	
	public final void FillInFromJSONObject(JSONObject jsObj)
	{
		// Each key is read on its own, so a missing or wrongly typed key leaves that field as it
		// was and the remaining keys are still read. The JSON key "Status" fills mScrapeStatus.
		// Install status, visibility status, launch data, label and flags are never read from
		// JSON.
		try { mPackageName = jsObj.getString("PackageName"); } catch (JSONException je) {}
		try { mScrapeStatus = jsObj.getInt("Status"); } catch (JSONException je) {}
		try { mName = jsObj.getString("Name"); } catch (JSONException je) {}
		try { mDescription = jsObj.getString("Description"); } catch (JSONException je) {}
		try { mDetectedLanguage = jsObj.getString("DetectedLanguage"); } catch (JSONException je) {}
		try { mCategory = jsObj.getString("Category"); } catch (JSONException je) {}
		try { mDeveloper = jsObj.getString("Developer"); } catch (JSONException je) {}
		try { mIconURL = jsObj.getString("IconURL"); } catch (JSONException je) {}
		try { mCurrencyCode = jsObj.getString("CurrencyCode"); } catch (JSONException je) {}
		try { mPrice = jsObj.getLong("Price"); } catch (JSONException je) {}
		try { mUSPrice = jsObj.getString("USPrice"); } catch (JSONException je) {}
		try { mRating = jsObj.getInt("Rating"); } catch (JSONException je) {}
		try { mCommentCount = jsObj.getInt("CommentCount"); } catch (JSONException je) {}
		try { mSimilarApps = jsObj.getString("SimilarApps"); } catch (JSONException je) {}
		try { mInstallCount = jsObj.getInt("InstallCount"); } catch (JSONException je) {}
		try { mMetaDataLastUpdated = jsObj.getLong("MetaDataLastUpdated"); } catch (JSONException je) {}
		try { mLastModified = jsObj.getLong("LastModified"); } catch (JSONException je) {}
		try { mCreated = jsObj.getLong("Created"); } catch (JSONException je) {}
		try { mScore = jsObj.getInt("Score"); } catch (JSONException je) {}
		try { mPackageNameOfStrongestRecommender = jsObj.getString("PackageNameOfStrongestRecommender"); } catch (JSONException je) {}
		try { mScoreFromStrongestRecommender = jsObj.getInt("ScoreFromStrongestRecommender"); } catch (JSONException je) {}
		try { mClickURL = jsObj.getString("ClickURL"); } catch (JSONException je) {}
		try { mPromotedLocations = jsObj.getInt("PromotedLocations"); } catch (JSONException je) {}
	
		// convert any &nbsp; to regular spaces
		// fix periods without a following space in the description
	
		if (mName != null)
			mName = mName.replace("\u00a0", " ");

		if (mDescription != null)
		{
			// Non-breaking spaces are replaced first, so Utilities.fixPeriodNoSpace receives text
			// with only plain spaces.
			mDescription = mDescription.replace("\u00a0", " ");
			mDescription = Utilities.fixPeriodNoSpace(mDescription);
		}
	}
	
	// create a JSON data pack to wrap up GenieApp data
	
	public final JSONObject getJSONObject()
	{
		// The keys differ from what FillInFromJSONObject reads: this writes "ScrapeStatus", but
		// the reader looks for "Status". A JSONException stops filling, and the partly built
		// object is still returned.
		JSONObject jsObj = new JSONObject();
		
		try
		{
			jsObj.put("PackageName", mPackageName);
			jsObj.put("ScrapeStatus", mScrapeStatus);
			jsObj.put("InstallStatus", mInstallStatus);
			jsObj.put("VisibilityStatus", mVisibilityStatus);
			if (mName != null)
				jsObj.put("Name", mName);
			if (mDescription != null)
				jsObj.put("Description", mDescription);
			if (mCategory != null)
				jsObj.put("Category", mCategory);
			if (mDeveloper != null)
				jsObj.put("Developer", mDeveloper);
			if (mUSPrice != null)
				jsObj.put("USPrice", mUSPrice);
			jsObj.put("Rating", mRating);
			// SimilarApps is put without a null check. JSONObject.put with a null value removes
			// the key, so a null list leaves the key out, just like the guarded fields above.
			jsObj.put("SimilarApps", mSimilarApps);
			if (mLabel != null)
				jsObj.put("Label", mLabel);
			jsObj.put("CoronaIconCreated", mCoronaIconCreated);
			// Derived from mFlags through isSystemInstalled rather than stored as its own field.
			jsObj.put("System", isSystemInstalled());
			jsObj.put("Theme", mIsTheme);
			
			if (mCategory != null)
			{
				// Only computed when a category exists, because the category name is passed
				// straight to GenieUtils.
				String bfCategoryName = GenieUtils.getBonfireCategoryNameForGoogleEnglishCategoryName(mCategory);
				jsObj.put("BonfireCategory", bfCategoryName);
			}
		}
		catch (JSONException je)
		{ }
		
		return jsObj;
	}

	// utility
	
	public final void generateCoronaIconIfNecessary(boolean forceCreate)
	{
		// Does nothing without an icon. Without forceCreate, it also does nothing once
		// mCoronaIconCreated is 1.
		if ((mIcon != null) && (mCoronaIconCreated != 1 || forceCreate))
		{
			File docDir = CoronaEnvironment.getDocumentsDirectory(genieApplication.mContext);
			String iconName = mPackageName + ".png";
			File iconPngFile = new File(docDir, iconName);
			
			// If a PNG named after the package already exists and creation is not forced, the flag
			// is just set and saved, and the existing file is kept.
			if (!forceCreate && iconPngFile.exists())
			{ 
				mCoronaIconCreated = 1;
				UpdateToDB();
			}
			else
			{
				Bitmap srcBitmap;
			    // A BitmapDrawable's own bitmap is reused. Any other drawable is drawn onto a new
			    // ARGB_8888 bitmap at its intrinsic size.
			    if (mIcon instanceof BitmapDrawable)
			       srcBitmap = ((BitmapDrawable)mIcon).getBitmap();
			    else
			    {
			       // Create a new Bitmap and convert the image to a bitmap
			       int width = mIcon.getIntrinsicWidth();
			       int height = mIcon.getIntrinsicHeight();
			       
			       // Bitmap.createBitmap rejects a zero dimension, so the method returns early and
			       // leaves mCoronaIconCreated unchanged.
			       if (width == 0 || height == 0) 
			       {
			    	   Log.e("genie", "generateCoronaIconIfNecessary() had width or height == 0");
			    	   return;
			       }

			       srcBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			       Canvas canvas = new Canvas(srcBitmap);

			       mIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			       mIcon.draw(canvas);
			    }
			    
			    FileOutputStream iconPngFos = null;
			    
			    try
			    {
			    	iconPngFos = new FileOutputStream(iconPngFile);
			    	// PNG is lossless, so the quality value of 100 has no effect on the output.
			    	srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, iconPngFos);
			    	// The flag is set and saved only after compress returns. If an exception
			    	// occurs, it is swallowed and the flag keeps its old value, so a later call
			    	// tries again.
			    	mCoronaIconCreated = 1;
			    	UpdateToDB();
			    }
			    catch (Exception e)
			    { }
			    finally
			    {
			    	// The stream is closed in finally whether or not writing succeeded, and errors
			    	// while closing are ignored.
			    	if (iconPngFos != null)
			    		try { iconPngFos.close(); } catch (IOException ioe) {}
			    }
			}
		}
	}
	
	public static boolean isPromotable(GenieApp ga)
	{
		boolean promotable = false;
		
		// Both names must be non-null, or the app is not promotable.
		if (ga.mPackageName != null && ga.mName != null)
		{
			// The package check is for lowercase "launcher" and the name check is for capitalized
			// "Launcher", and both are case-sensitive. So "com.x.launcher" and "Home Launcher" are
			// excluded, but "home launcher" passes the name check.
			if (!(ga.mPackageName.contains("launcher") || ga.mName.contains("Launcher")))
			{ 
				// look for the app being already unpromotable

				GenieApp dbGA = GetGenieApp(ga.mPackageName);
				// The decision uses the stored row's statuses, not the ones on ga. An app with no
				// single stored row is promotable.
				if (dbGA == null)
					promotable = true;   // it's not in db
				else
				{
					// it's in db
					
					if (dbGA.mInstallStatus == 0 || dbGA.mInstallStatus == 2 || dbGA.mVisibilityStatus == 1)
						promotable = false;
					else
						promotable = true;
				}
			}
		}
		
		return promotable;
	}
}
