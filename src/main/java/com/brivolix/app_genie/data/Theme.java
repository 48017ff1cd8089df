/*
 * Pulls icon-pack images out of another installed package's resources, saves them as PNG files in
 * a directory for that package, and records which images ended up on disk so the result can be
 * reported as JSON. Each new Theme adds itself to a shared static list, and getTheme searches that
 * list by package name. process() has to run before getJSONObject reports anything useful. It
 * resolves the package's resources, reads its app filter and wallpapers through ThemeUtils, and
 * renders the back, mask and upon images, icons for installed apps and a few wallpapers.
 * createCoronaImage is the one rendering path for every image.
 */
package com.brivolix.app_genie.data;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.GenieUtils;
import com.brivolix.app_genie.util.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Theme {
    /**
     * Each constructed Theme is appended here and this class never removes one; getTheme scans it
     * in order.
     */
    public static Vector<Theme> mAllThemes = new Vector<Theme>();
    
    /**
     * Cap on the size of mWallpapersAvailable; the wallpaper loop in process() stops once this
     * many are available.
     */
    private static int MAX_WALLPAPERS_TO_RENDER = 4;
    
    public GenieApp mGA;

    public File mDirectory = null;

    public int mLaunchersSupported = 0;
    public boolean mAppFilterReadable = false, mProcessed = false;

    /**
     * -99 marks a value not yet set; getJSONObject reports it unchanged if nothing replaces it.
     */
    public float mScaleFactor = -99;
    public String mIconBack = null, mIconMask = null, mIconUpon = null;
    /**
     * Set only by the mask branch of createCoronaImage, to the mask width after rounding down to a
     * multiple of 4.
     */
    public int mMaskSize = -99;

    /**
     * mIcons maps an app package name to a drawable name in the theme package; mIconsAvailable
     * maps it to that name once rendered, or to "_FAILED_" when rendering failed.
     */
    public Hashtable<String, String> mIcons = new Hashtable<String, String>(), mIconsAvailable = new Hashtable<String, String>();
    /**
     * mWallpapers holds candidate drawable names; mWallpapersAvailable holds those that were
     * rendered or already existed on disk.
     */
    public Vector<String> mWallpapers = new Vector<String>(), mWallpapersAvailable = new Vector<String>();
    
    /**
     * When true, every image is re-rendered regardless of the overwrite argument, and extra debug
     * logs are written.
     */
    private static boolean DEBUGGING = false;

    /**
     * Constructing a theme registers it globally in mAllThemes as a side effect.
     */
    public Theme( GenieApp ga ) {
        mGA = ga;
        mAllThemes.add(this);
    }

    /**
     * Writes one drawable to mDirectory/filename and returns true if the file was written or
     * already existed. An existing file is kept unless overwrite or DEBUGGING is set. A mask is
     * cropped so both sides are multiples of 4 and drawn over white, its width is stored in
     * mMaskSize, and it is inverted when mLaunchersSupported is 4. PNG output ignores the quality
     * value of 70.
     */
    private boolean createCoronaImage( Resources r, int intres, String filename, CompressFormat format, boolean isMask, boolean overwrite ) {
        overwrite = ( DEBUGGING || overwrite );

        File f = new File(mDirectory, filename);
        if( !overwrite && f.exists() ) {
            if (DEBUGGING) {
                Log.d("genie", "Theme.createCoronaImage(): "+f.toString()+" already exists.");
            }
            return true;
        }

        Bitmap original = BitmapFactory.decodeResource(r, intres, genieApplication.mBFOptions);

        if( original == null ) {
            Log.e("genie", "Theme.createCoronaImage(): "+f.toString()+" could not be created because decodeResource returned a null bitmap");
            return false;
        }

        original = ThemeUtils.scaleDownIfNecessary( original );

        int size;

        if (isMask) {
            int width = original.getWidth();
            int height = original.getHeight();

            if( ( width % 4 != 0 ) || ( height % 4 != 0 ) ) {
                Log.w("genie", "Theme.createCoronaImage(): "+f.toString()+" had invalid size for Corona; size="+width+"x"+height+" so we are resizing");

                // Integer division rounds down, so a 130x98 mask becomes 128x96 and the right and
                // bottom edges are dropped when drawn at 0,0.
                width = ( width / 4 ) * 4;
                height = ( height / 4 ) * 4;
            }

            size = width;
            
            // Redraw the bitmap onto a white background with dimensions that are multiples of 4
            Bitmap bg = Bitmap.createBitmap(width, height, original.getConfig());
            // The opaque white fill means transparent areas of the mask come out white once the
            // original is drawn over it.
            bg.eraseColor(0xffffffff);
            Canvas c = new Canvas(bg);
            c.drawBitmap(original, 0.0f, 0.0f, null);
            // The source bitmap is freed as soon as it is copied onto bg, before the reference is
            // replaced.
            original.recycle();
            original = bg;
            
            // Now process rendered Bitmap that has flat white bg
            mMaskSize = size;
            if( mMaskSize % 4 != 0 ) {
                Log.e("genie", "Theme.createCoronaImage(): "+f.toString()+" had invalid size for Corona; size="+mMaskSize);
            }
            if( mLaunchersSupported == 4 ) {
                original = ThemeUtils.invert( original );
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            original.compress(format, 70, fos);

            if (DEBUGGING) {
                Log.d("genie", "Theme.createCoronaImage(): "+f.toString()+" generated successfully!");
            }

        } catch (Exception e) {
            Log.e("genie", "Theme.createCoronaImage(): "+f.toString()+" could not be created because got "+e.toString());
            return false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {}

            // Runs on both success and failure, so the bitmap is never usable after this method
            // returns.
            original.recycle();
        }

        return true;
    }

    /**
     * Each image name from the app filter is turned into a resource id. A name whose id is 0, or
     * whose render fails, is set to null, so HasBack, HasMask and HasUpon in the JSON only reflect
     * images that exist as files.
     */
    public final void process() {
        Resources r = null;
        PackageManager pm = genieApplication.mContext.getPackageManager();
        try {
            r = pm.getResourcesForApplication(mGA.mPackageName);
        } catch( Exception e ) {
            Log.e("genie", "Theme.process(): "+mGA.mPackageName+" "+e);
        }

        // One subdirectory per theme package under ThemeUtils.mThemeDirectory; the result of mkdir
        // is ignored, so an existing directory is fine.
        mDirectory = new File( ThemeUtils.mThemeDirectory.getAbsolutePath() + File.separator + mGA.mPackageName );
        mDirectory.mkdir();

        ThemeUtils.readAppFilter(r, mGA.mPackageName, this, false);
        if (DEBUGGING) {
            Log.d("genie", "Theme.process(): "+mGA.mPackageName+" mScaleFactor="+mScaleFactor);
        }

        int intres_iconback = 0, intres_iconmask = 0, intres_iconupon = 0;

        if( mIconBack != null ) {
            intres_iconback = r.getIdentifier( mIconBack, "drawable", mGA.mPackageName );
        }
        if( intres_iconback == 0 ) {
            mIconBack = null;
        }

        if( mIconMask != null ) {
            intres_iconmask = r.getIdentifier( mIconMask, "drawable", mGA.mPackageName );
        }
        if( intres_iconmask == 0 ) {
            mIconMask = null;
        }

        if( mIconUpon != null ) {
            intres_iconupon = r.getIdentifier( mIconUpon, "drawable", mGA.mPackageName );
        }
        if( intres_iconupon == 0 ) {
            mIconUpon = null;
        }

        if( intres_iconback != 0 ) {
            boolean createdOrExists = createCoronaImage( r, intres_iconback, "iconback.png", CompressFormat.PNG, false, false );
            if( !createdOrExists ) {
                mIconBack = null;
            }
        }

        if( intres_iconmask != 0 ) {
            // The mask is written twice, as iconmask.png and iconmask2.png; only the first result
            // decides whether mIconMask is kept.
            boolean createdOrExists = createCoronaImage( r, intres_iconmask, "iconmask.png", CompressFormat.PNG, true, false );
            createCoronaImage( r, intres_iconmask, "iconmask2.png", CompressFormat.PNG, true, false );
            if( !createdOrExists ) {
                mIconMask = null;
            }
        }

        if( intres_iconupon != 0 ) {
            boolean createdOrExists = createCoronaImage( r, intres_iconupon, "iconupon.png", CompressFormat.PNG, false, false );
            if( !createdOrExists ) {
                mIconUpon = null;
            }
        }

        // Apps already in mIconsAvailable are skipped. A repeated process() call therefore only
        // renders newly mapped apps, and entries marked "_FAILED_" are not retried.
        for( GenieApp a : GenieUtils.getInstalledApps() ) {
            String drawable = mIconsAvailable.get( a.mPackageName );
            if( drawable == null ) {
                drawable = mIcons.get( a.mPackageName );
                if( drawable != null ) {
                    int intres_icon = r.getIdentifier( drawable, "drawable", mGA.mPackageName );

                    if( intres_icon != 0 ) {
                        boolean icon_gen_status = createCoronaImage( r, intres_icon, drawable+".png", CompressFormat.PNG, false, false );
                        mIconsAvailable.put( a.mPackageName, icon_gen_status ? drawable : "_FAILED_" );
                    }
                }
            }
        }
        
        ThemeUtils.readWallpapers(r, mGA.mPackageName, this);
        
        // Limit the number of wallpapers we render
        boolean create_or_exists = false;
        for( String wp : mWallpapers ) {
            // Reset on each pass so that a name with resource id 0 counts as not available.
            create_or_exists = false;
            int intres_wp = r.getIdentifier( wp, "drawable", mGA.mPackageName );
            if( intres_wp != 0 ) {
                create_or_exists = createCoronaImage(r, intres_wp, wp+".png", CompressFormat.PNG, false, false );
            }

            if( create_or_exists ) {
                mWallpapersAvailable.add(wp);
            }
            
            // For example, with ten names where the second fails, the loop stops after the fifth
            // name, once four are available.
            if( mWallpapersAvailable.size() >= MAX_WALLPAPERS_TO_RENDER ) {
                break;
            }
        }

        mProcessed = true;
    }

    /**
     * Builds a snapshot of the theme's state. A JSONException is swallowed, leaving only the keys
     * put before it. Name falls back to mName when there is no label.
     */
    public final JSONObject getJSONObject() {
        JSONObject jso = new JSONObject();
        try {
            jso.put( "Name",                    ( mGA.mLabel != null ) ? mGA.mLabel : mGA.mName );
            jso.put( "PackageName",             mGA.mPackageName );
            jso.put( "LaunchersSupported",      mLaunchersSupported );
            jso.put( "AppFilterReadable",       mAppFilterReadable );
            jso.put( "Processed",               mProcessed );
            jso.put( "ScaleFactor",             mScaleFactor );
            jso.put( "HasBack",                 mIconBack != null );
            jso.put( "HasMask",                 mIconMask != null );
            jso.put( "HasUpon",                 mIconUpon != null );
            jso.put( "MaskSize",                mMaskSize );
            jso.put( "IconsAvailable",          new JSONObject( mIconsAvailable ) );
            jso.put( "WallpapersAvailable",     new JSONArray( mWallpapersAvailable ) );
        } catch (JSONException e) {}

        return jso;
    }

    /**
     * Matches the theme's package name without regard to case and returns the first match, or
     * null.
     */
    public static Theme getTheme( String packageName ) {
        for( Theme t : mAllThemes ) {
            if( t.mGA.mPackageName.equalsIgnoreCase( packageName ) )
                return t;
        }
        return null;
    }
}
