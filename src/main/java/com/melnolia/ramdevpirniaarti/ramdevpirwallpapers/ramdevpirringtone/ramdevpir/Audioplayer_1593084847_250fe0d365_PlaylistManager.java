package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Playlist.PlaylistExpander;
import com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Playlist.PlaylistLoader;
import com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 *         An IntentService subclass for managing playlists asynchronously.
 *         Launch an action to load a file, expand a playlist of file
 *         names to a Playlist object of audio Tracks, or save a Playlist to a
 *         file by passing the relevant Intent to the startService() method.
 */
public class Audioplayer_1593084847_250fe0d365_PlaylistManager extends IntentService
{
  /**  Action to cancel the launched load, expand or save action.   */
  private static final String ACTION_CANCEL = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager.action.CANCEL";
  /**  Extra for passing the file path and name of the file
   *   to hold the playlist when loading or saving it.  */
  private static final String EXTRA_FILENAME = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.FILENAME";
  /**  Action to load a playlist from a file.   */
  private static final String ACTION_LOAD = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager.action.LOAD";
  /**  Extra for passing the maximum age for a loaded playlist to be deemed
   *   "fresh". In other words, deadline or time-to-live (TTL) before the
   *   playlist must be reloaded.  */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**  Action to expand a playlist of file names to a playlist of audio Tracks. */
  private static final String ACTION_EXPAND = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager.action.EXPAND";
  /**  Extra for passing the resource ID of the string array of files. */
  private static final String EXTRA_FILES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.FILES_RES_ID";
  /**  Extra for passing the resource ID for the list of titles for each track to load. */
  private static final String EXTRA_TITLES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.TITLES_RES_ID";
  /**  Extra for passing the resource ID for the list of descriptions
   *   for each audio file to load. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /**  Extra for passing the track types of each audio file to load. */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**  Extra to indicate if a playlist should be saved after expanding. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**  Action to save a playlist to a file.   */
  private static final String ACTION_SAVE = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager.action.SAVE";
  /**  Extra for passing the current playlist status. */
  private static final String EXTRA_STATUS = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.STATUS";
  /**   Extra for passing the playlist id of a playlist. */
  private static final String EXTRA_PLAYLIST_ID = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.PlaylistManager.extra.PLAYLIST_ID";
  /**  Prefix string representing the path to this class. */
  private static final String PREFIX = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager.";
  /**  Name of the shared preferences holding the playlist status. */
  private static final String PREFERENCES_NAME = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.Audioplayer_1593084847_250fe0d365.PlaylistManager";
  /**  Default expiration for a playlist loaded from a file.  */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
  /**  Broadcast to indicate that a playlist was loaded and is ready to expand.  */
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
  /**  Broadcast to indicate that a playlist was expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
  /**  Broadcast to indicate that a playlist was saved.   */
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
  /**  Broadcast to indicate that a playlist was not loaded.   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
  /**  Broadcast to indicate an error occurred during playlist management. */
  private static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
  /**  The most recently loaded or expanded playlist. */
  private static Playlist loadedPlaylist;
  /**  Loads a Playlist from a file. */
  private volatile PlaylistLoader loader;
  /**  Expands a playlist of file names to a Playlist of audio Tracks. */
  private volatile PlaylistExpander expander;
  /**  Status of the loading or expanding instances. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**   Indicator that loading or expanding has been cancelled. */
  private volatile boolean cancelled;
  /** Broadcast manager for sending local broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1593084847_250fe0d365_PlaylistManager()
  {
    super("Audioplayer_1593084847_250fe0d365_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load the playlist from
   * the given file. A playlist loaded this way never expires.
   * 
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent startLoadingIntent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1593084847_250fe0d365_PlaylistManager.class);
    startLoadingIntent.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 disables the age check in loadPlaylist. An intent without this extra gets
    // DEFAULT_MAX_AGE_MILLISECS instead.
    startLoadingIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return startLoadingIntent;
 }

  /* 
   * Loads the playlist from the file unless it is older than the maximum age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    loader = new PlaylistLoader();
    if (loader == null)
      return playlist;
    try
    {
      // This is taken before reading, so the age is measured up to the start of the read, not its
      // end.
      long timeNow = System.currentTimeMillis();
      loader.read(this, filename);
      if (loader.isCancelled())
      {
        return playlist; // Cancelled, time to quit.
      }
      // A read that fails without an exception sets ERROR_LOADING, and null is returned.
      if (! loader.hasFailed())
      {
        // Only use the loaded playlist if it hasn't expired.
        long loadingPlaylistAge = timeNow - loader.savedTimeMillis;
          
        // A maximum age of 0 or less disables expiry. A negative age means the saved time lies in
        // the future, and that is also treated as stale. Example: with the default of 86,400,000
        // ms, a file saved 90,000,000 ms ago is STALE and no playlist is returned.
        if (maxAgeMillis > 0
            && (loadingPlaylistAge < 0
            || loadingPlaylistAge > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for a cancel. It can
          // therefore hear of a playlist that is then reported as CANCELLED_LOADING.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Determines if this playlist is either loading or expanding.
   *
   * @param contextWrapper
   *         The context wrapper.
   * @return Indicator of loading or expanding status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Determines if this playlist is expanding.
   *
   * @param contextWrapper
   *         The context wrapper.
   * @return Indicator of expanding status.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Determines if this playlist is either saving or expanding.
   *
   * @param contextWrapper
   *         The context wrapper.
   * @return Indicator of saving or expanding status.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Retrieve the playlist status from the shared preferences.
   *
   * @param contextWrapper The context wrapper.
   * @return playlistStatus The playlist status.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = 
        contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    if (preferences != null && preferences.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException for a stored name that matches no PlaylistStatus
      // constant. Renaming a constant therefore breaks reading statuses written earlier.
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Retrieve the prefix of this PlaylistManager.
   *
   * @return prefix The prefix.
   */
  public static String getPrefix()
  {
    return PREFIX;
  }
  
  /**
   * Set the most recently loaded or expanded playlist.
   * 
   * @param playlist The playlist.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Get the most recently loaded or expanded playlist.
   * 
   * @return The most recently loaded or expanded playlist.
   */
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  

  /**
   * Save a playlist to a file.
   * 
   * @param playlist
   *        The playlist to save.
   * @param filename
   *        Path and name of the file for the saved playlist.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Null and empty filenames are rejected before SAVING is set, so the status goes straight to
    // ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);

    loader = new PlaylistLoader(playlist);
    if (loader == null)
      return;
    try
    {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Set the status of this playlist during various states.
   *
   * @param newStatus The new status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // The status is also written to shared preferences so the static status queries can read it
    // through any context, without an instance of this service. commit() writes synchronously, so
    // a reader sees the new value as soon as this returns.
    putStatus("STATUS", newStatus);
  }
  
  /**
   * Broadcast the PLAYLIST_SAVED event.
   * @param filename  Name of the saved file.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Put the playlist status in the shared preferences.
   *
   * @param key The preference key.
   * @param playlistStatus The playlist status.
   */
  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    // getStatus must use the same preferences name to see values written here.
    SharedPreferences preferences = 
        this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString(key, playlistStatus.name());
    editor.commit();
  }
  
  /**
   * Broadcast an ERROR event.
   * 
   * @param filename
   *        Name of the file.
   * @param playlistId
   *        Id of the playlist being cancelled when expanding.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is the current field value, so callers set the error status before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a write in progress is not marked
    // cancelled. Only reads and expansions are stopped here.
    if (status != PlaylistStatus.SAVING
        && loader != null 
        && (loader.isPending() || loader.isRunning() ))
    {
      // Stop loading.
      loader.state = LoadState.CANCELLED;
    }
    if (expander != null 
        && (expander.isPending() || expander.isRunning() ))
    {
      // Stop expanding.
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is set first so isLoadingOrExpanding reports true while the file is checked and
        // read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist loadingPlaylist = loadPlaylist(filename, maxAgeMillis);
        
        // Any cancel turns the outcome into CANCELLED_LOADING, whatever was loaded. That includes
        // the service flag and the loader's or expander's own cancelled state.
        if (! cancelled && (loader == null || !loader.isCancelled())
            && (expander == null || !expander.isCancelled()))
        {
          if (loadingPlaylist != null)
          {
            Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before broadcasting, so receivers that call
            // getLoadedPlaylist get this playlist.
            loadedPlaylist = loadingPlaylist;
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadingPlaylist.id);
            broadcastManager.sendBroadcast(loadIntent);
            return;
          }
          else
          {
            Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            loadIntent.putExtra(EXTRA_STATUS, status.name());
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(loadIntent);
          }
          
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the playlist kept by an earlier load or expand in this process.
        // Without one, the action fails with ERROR_EXPANDING.
        final Playlist parentPlaylist = loadedPlaylist;
        if (parentPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String expandedPlaylistId = parentPlaylist.id;
        // The resource IDs default to 0, and getStringArray(0) throws Resources.NotFoundException,
        // so all four extras must be supplied.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename passes this check. savePlaylist then rejects the null and reports
        // ERROR_SAVING.
        final boolean saveAfterExpanding = ! "".equals(saveFilename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        
        Playlist expandingPlaylist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, parentPlaylist.id);
          return;
        }
        else if (parentPlaylist != null)
        {
          Resources res = this.getResources();
          if (res != null)
          {
            expander = new PlaylistExpander(
                parentPlaylist.id,
                parentPlaylist.title);
            if (expander != null)
            {
              String[] fileNames = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res
                  .getStringArray(descriptionsResId);
              String[] trackTypes = res
                  .getStringArray(trackTypesResId);
              
              // Copy parent Playlist settings to the child.
              
              expander.description = parentPlaylist.description;
              expander.imageName = parentPlaylist.imageName;
              expander.author = parentPlaylist.author;
              expander.type = parentPlaylist.type;
              expandingPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
          }
        }

        // The service was cancelled during expansion.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandedPlaylistId);
        }
        else if (expandingPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist here, not the parent.
          AudioService.onPlaylistExpanded(expandingPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before broadcasting, so receivers that call getLoadedPlaylist
          // get the expanded playlist.
          loadedPlaylist = expandingPlaylist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
          {
            savePlaylist(expandingPlaylist, saveFilename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expandedPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
      // at a time on a worker thread. A cancel intent queued there would only be seen after the
      // current load or expand had finished. The flags set here are read by that worker thread,
      // which is why they are volatile.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        // Tell the loader to cancel.
        if (loader != null)
          loader.state = LoadState.CANCELLED;
        // Tell the expander to cancel.
        if (expander != null)
          expander.cancel();
        this.stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
