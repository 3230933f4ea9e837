/*
 * Lets the user collect photos and videos, from the camera or a gallery pick, into a list stored
 * in a local SQLite table, then preview, send or swipe-delete each one. Capture and pick results
 * arrive in onActivityResult, which builds a RecordMediaItem and may ask checkLocalFileAndUri for
 * a private copy target. It then runs AddItemTask to copy the media and insert a row, and restarts
 * loader 0 on success. RecordMediaItemLoader reads every row through getAsync, and onLoadFinished
 * hands the rows to RecordMediaAdapter. The tasks and the loader share _sqlHelper, created in
 * onActivityCreated and closed in onDestroy. _feature, read in onCreateView, supplies the photo
 * and video flags, colors and email text, so onCreateView must run before any click or result
 * handler.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.databinding.FragmentRecordMediaV5Binding;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>>
{
  /**
   * Captures the word characters after the last slash of a MIME type, for a temp-file extension:
   * "video/mp4" gives "mp4". Subtypes with other characters do not match and use the fallback in
   * checkLocalFileAndUri.
   */
  public static final Pattern TYPE_PATTERN = Pattern.compile("^.+/(\\w+)$");

  /**
   * Prefix for temp file names, built from the current time. The US locale keeps the digits ASCII
   * whatever the device language is.
   */
  public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

  /**
   * Set in onAttach to the package name plus ".fileprovider". It builds FileProvider URIs, and
   * checkLocalFileAndUri uses it to tell the app's own URIs from foreign ones.
   */
  public String _contentAuthority;
  public File filePath; // external pictures directory used for captured and copied media
  /**
   * Set by startCapture. It is deleted and nulled when creating the intent fails, when no camera
   * app exists, when the result is cancelled or failed, and when the result carries its own data
   * URI.
   */
  public File _cameraFile; //temp file that holds the camera image 
  /**
   * Set by onRequestPermissionsResult and read and reset by onResume, so the settings snackbar
   * shows once per denial.
   */
  public boolean _wasPermissionDenied = false; //used to flag when the permission is disabled.
  public ColorStateList buttonColorStateList; //the color of the button background
  public ColorStateList buttonTextColor; //the color of the button text
  public int highlightColor; //background color of the list items
  /**
   * Holds the item from onActivityResult while its AddItemTask runs; the task's listener clears
   * it.
   */
  public RecordMediaItem _lastItem; //saves last item added.

  /**
   * Read from the fragment arguments in onCreateView, which throws if it is missing. Every handler
   * reads its photo and video flags.
   */
  public RecordMedia _feature;

  /**
   * Created in onActivityCreated, so onLoadFinished and onLoaderReset depend on that method having
   * run first.
   */
  public RecordMediaAdapter adapter;
  public FragmentRecordMediaV5Binding binding; //binding class for the fragment layout xml
  /**
   * Created in onActivityCreated and closed in onDestroy. The loader and both tasks receive this
   * same instance.
   */
  public RecordMediaSqlHelper _sqlHelper; //sql lite data helper for internal database.

  /**
   * Computes the FileProvider authority and the pictures directory as soon as a context exists,
   * before any capture or copy can need them.
   */
  @Override
  public void onAttach(@NonNull Context context)
  {
    super.onAttach(context);
    _contentAuthority = context.getPackageName() + ".fileprovider";
    
    filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
  }

  //onActivityResult called once either the picture or the video either
  // is taken, selected, or failed so processes this.
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // 1943 is the request code the gallery button sends; 1984, handled below, is the code
    // startCapture sends.
    if (requestCode == 1943)
    {
      // Stays null when there is no data or data URI. A RESULT_OK without a URI then matches
      // neither branch below and nothing happens.
      String type = null;
      if (getContext() != null && data != null && data.getData() != null)
      {
        ContentResolver cr = getContext().getContentResolver();
        type = cr.getType(data.getData());
        //if the picture or video from gallery isnt choosen, an error message will display, and is then aborted.
        if (type == null ||
                !((_feature._savePhotos && type.startsWith("image/")) ||
                  (_feature._saveVideos && type.startsWith("video/"))))
        {
          AlertDialogFragment.newInstance(0, R.string.feature_record_media_not_chosen, false)
                  .show(getChildFragmentManager(), "alert");
          return;
        }
      }

      //if the selection of the external picture or the duration of the video, etc was successul,
      //the record item will save the results along with the video time or 0 if a photo.
      if (resultCode == RESULT_OK && data != null && type != null)
      {
        RecordMediaItem item;

        if (type.startsWith("video/"))
        {
          // MediaPlayer.create returns null when it cannot open the URI, and the duration then
          // stays 0. Milliseconds are truncated to whole seconds: 12,750 ms becomes 12.
          MediaPlayer player = MediaPlayer.create(getContext(), data.getData());
          int duration = 0;
          if (player != null)
          {
            duration = player.getDuration() / 1000;
            player.release();
          }

          // The four-argument constructor marks the item as a video (isPhoto false).
          item = new RecordMediaItem(data.getData(), type, duration, new Date());
        }
        else
        {
          // The three-argument constructor marks a photo with duration 0.
          item = new RecordMediaItem(data.getData(), type, new Date());
        }
        _lastItem = item;

        // A null result means no copy: AddItemTask then gets a null resolver and stores the
        // original URI as it is.
        LocalFileAndUri localFileAndUri = checkLocalFileAndUri(item);
        AddItemTask task = new AddItemTask(_sqlHelper,
                                           localFileAndUri,
                                           (localFileAndUri == null) ? null :
                                           requireContext().getContentResolver(),
                                           t -> {
                                             // Only a successful insert reloads the list from the
                                             // database.
                                             if (t) LoaderManager.getInstance(this).restartLoader(0, null, this);

                                             _lastItem = null;
                                           });

        //copy the chosen media if needed and store it in the database
        task.execute(_lastItem);
      }
      else if (resultCode != RESULT_CANCELED)
      {
        AlertDialogFragment.newInstance(0, R.string.feature_record_media_pick_error, false)
                .show(getChildFragmentManager(), "alert");
      }
    }
    else if (requestCode == 1984)
    {
      // Full-size photos written to EXTRA_OUTPUT usually return no data URI, so type stays null
      // here and the check is skipped.
      String type = null;
      if (getContext() != null && data != null && data.getData() != null)
      {
        ContentResolver cr = getContext().getContentResolver();
        type = cr.getType(data.getData());
        if (type == null ||
                !((_feature._savePhotos && type.startsWith("image/")) ||
                  (_feature._saveVideos && type.startsWith("video/"))))
        {
          AlertDialogFragment.newInstance(0, R.string.feature_record_media_not_chosen, false)
                  .show(getChildFragmentManager(), "alert");
          return;
        }
      }

      Log.d("RecordMediaFragment", "onActivityResult camera: " + ((data != null) ? data.getData() : "null") + " " + type);

      if (resultCode == RESULT_OK)
      {
        // No URI means the camera wrote into _cameraFile. Scanning it registers it with the media
        // store, and the callback supplies a content URI, or null.
        if (data == null || data.getData() == null)
        {
          // full res image
          MediaScannerConnection.scanFile(getContext(),
                                          new String[]{_cameraFile.toString()},
                                          null,
                                          (path, uri) -> {
                                            // Falls back to this app's FileProvider URI for the
                                            // scanned path when the scanner gives no URI.
                                            Uri itemUri = (uri != null) ? uri :
                                                    FileProvider.getUriForFile(requireContext(), _contentAuthority, new File(path));
                                            RecordMediaItem newItem = new RecordMediaItem(itemUri, "image/jpeg", new Date());
                                            // A media store URI has a foreign authority, so on
                                            // Android Q and later the photo is copied again into a
                                            // new temp file. A FileProvider URI gets null here and
                                            // is stored as is.
                                            LocalFileAndUri localFileAndUri = checkLocalFileAndUri(newItem);
                                            AddItemTask task = new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null, t -> {
                                                    if (t) LoaderManager.getInstance(this).restartLoader(0, null, this);
                                                  });
                                                  task.execute(newItem);
                                                });
        }
       
        else
        {
          // A returned data URI means the result, such as a video from the chooser, did not use
          // _cameraFile, so the empty temp file is removed.
          if (_cameraFile != null)
          {
            _cameraFile.delete();
            _cameraFile = null;
          }

         
          MediaPlayer player = MediaPlayer.create(getContext(), data.getData());
          int duration = 0;
          if (player != null)
          {
            duration = player.getDuration() / 1000;
            player.release();
          }

          // The MIME type is read again from the resolver. The four-argument constructor marks the
          // item as a video even when the returned media is an image.
          _lastItem = new RecordMediaItem(data.getData(),
                  requireContext().getContentResolver().getType(data.getData()),
                                          duration,
                                          new Date());
          LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
          AddItemTask task = new AddItemTask(_sqlHelper,
                                             localFileAndUri,
                                             (localFileAndUri == null) ? null :
                                             requireContext().getContentResolver(),
                                             t -> {
                                               if (t) LoaderManager.getInstance(this).restartLoader(0, null, this);
                                                _lastItem = null;
                                             });
          task.execute(_lastItem);
        }
      }
      else
      {
        // On cancel or failure the reserved temp file is removed, so no empty file is left behind.
        if (_cameraFile != null)
        {
          _cameraFile.delete();
          _cameraFile = null;
        }

        // A plain cancel stays silent; any other non-OK result shows the capture error.
        if (resultCode != RESULT_CANCELED)
        {
          // show error message
          AlertDialogFragment.newInstance(0, R.string.feature_record_media_capture_error, false)
                  .show(getChildFragmentManager(), "alert");
        }
      }
    }
  }

  /**
   * Only loader id 0 exists. It reads through _sqlHelper, which onActivityCreated assigns before
   * calling initLoader.
   */
  @Override
  public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args)
  {
    return new RecordMediaItemLoader(getContext(), _sqlHelper);
  }

  /**
   * Clears the rows when the loader's data goes away.
   */
  @Override
  public void onLoaderReset(Loader<List<RecordMediaItem>> loader)
  {
    adapter.setItems(null);
    adapter.notifyDataSetChanged();
  }

  /**
   * Rows arrive newest first from the ORDER BY in getAsync. setItems copies them into the
   * adapter's own list.
   */
  @Override
  public void onLoadFinished(Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> items)
  {
    adapter.setItems(items);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    // 246 is the request code the camera button uses. An empty grantResults array, as from an
    // interrupted request, counts as a denial.
    if (requestCode == 246)
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        startCapture();
      }
      else
      {
        _wasPermissionDenied = true;
      }
    }
  }

  //If the permission was denied, offer a shortcut to the app's settings page.
  @Override
  public void onResume()
  {
    super.onResume();
    if (_wasPermissionDenied)
    {
      // Reset first, so the snackbar appears once per denial and not on every resume.
      _wasPermissionDenied = false;
      // Opens the system details page for this app's package, where the camera permission can be
      // turned back on.
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
              .setData(Uri.parse("package:" + requireContext().getPackageName()))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
              .addCategory(Intent.CATEGORY_DEFAULT);

      // Anchored to the gallery button, so binding must already exist; onResume runs after
      // onCreateView.
      Snackbar sb = Snackbar.make(binding.buttonRecordMediaGallery,
                                  getString(R.string.feature_record_media_no_permission,
                                          getString(R.string.app_name)),
                                  Snackbar.LENGTH_LONG);
      sb.setAction(R.string.feature_record_audio_permission_settings, v -> startActivity(intent));
      sb.show();
    }
  }

  /**
   * Sets up the list divider, swipe-to-delete, the database helper and the adapter, then starts
   * the loader. _sqlHelper must exist before initLoader because onCreateLoader reads it.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    if (getContext() != null)
    {
      Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);

      if (divider != null)
      {
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(divider);

        binding.recordMediaList.addItemDecoration(decoration);
      }

      RecyclerItemTouchHelper helper = new RecyclerItemTouchHelper(getContext())
      {
        // Returning false turns off drag reordering; only swipes act.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
          return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
          // The row leaves the adapter at once and the delete runs in the background. On failure
          // it is only logged, and the row returns the next time the loader restarts.
          int i = viewHolder.getBindingAdapterPosition();

          RecordMediaItem item = adapter.removeItem(i);
          (new DeleteItemTask(_sqlHelper, b -> {
            if (!b) Log.w("RecordMediaFragment", "Could not delete item " + item.id);
            })).execute(item);

          adapter.notifyItemRemoved(i);
        }
      };

      ItemTouchHelper itemTouchHelper = new ItemTouchHelper(helper);
      itemTouchHelper.attachToRecyclerView(binding.recordMediaList);
    }

    // Version 2 of the schema. Raising it runs onUpgrade, which drops every saved item.
    _sqlHelper = new RecordMediaSqlHelper(getContext(), "RecordMediaDatabase", null, 2);

    adapter = new RecordMediaAdapter();
    binding.recordMediaList.setAdapter(adapter);

    // Loader id 0, the same id that the add callbacks restart.
    LoaderManager.getInstance(this).initLoader(0, null, this);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Only the views are released here; the fragment and its database helper live on until
    // onDestroy.
    binding = null;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (_sqlHelper != null)
    {
      // Null when onActivityCreated never ran.
      _sqlHelper.close();
    }
  }

  /**
   * Builds a photo intent and/or a video intent from the _feature flags and launches one of them,
   * or a chooser holding both, under request code 1984. It runs from the camera button or after
   * the permission is granted.
   */
  public void startCapture()
  {
    Intent videoIntent = null;
    Intent cameraIntent = null;

    if (_feature._savePhotos)
    {
      // mkdirs makes sure the directory exists before createTempFile writes into it.
      filePath.mkdirs();
      Log.d("RecordMediaFragment", "FILE_PATH " + filePath.getAbsolutePath() + " exists: " + filePath.exists());

      try
      {
        Log.d("RecordMediaFragment", "temp file for camera photo: " + FILE_DATE_FORMAT.format(new Date()) + " .jpg " + filePath);
        // createTempFile puts random characters between the prefix and ".jpg", so two captures
        // within one second still get separate files.
        _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", filePath);

        Uri cameraFileUri = FileProvider.getUriForFile(requireContext(),
                                                       _contentAuthority,
                                                       _cameraFile);

        Log.d("RecordMediaFragment", "cameraFileUri = " + cameraFileUri.toString());

        // catch IOException or IllegalArgumentException
        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size image into _cameraFile through the
        // FileProvider URI. The grant flags let the camera app write to it.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      catch (IOException | IllegalArgumentException e)
      {
        Log.e("RecordMediaFragment", "Error creating temp file for camera photo: " + e.getMessage(), e);

        // Only the photo option is dropped; if videos are allowed, the video intent is still
        // launched alone.
        cameraIntent = null;
        if (_cameraFile != null)
        {
          _cameraFile.delete();
          _cameraFile = null;
        }
      }
    }

    if (_feature._saveVideos)
    {
      videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      // EXTRA_DURATION_LIMIT is in seconds.
      videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature._duration);
    }

    if (cameraIntent != null)
    {
      if (videoIntent != null)
      {
        // The chooser shows photo capture with video capture as an extra entry. Both return under
        // 1984, so onActivityResult tells them apart by whether a data URI comes back.
        Intent chooser = Intent.createChooser(cameraIntent, getString(R.string.feature_record_media_picture_or_video));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});

        try
        {
          startActivityForResult(chooser, 1984);
        }
        catch (ActivityNotFoundException anfe)
        {
          if (_cameraFile != null)
          {
            _cameraFile.delete();
            _cameraFile = null;
          }

          AlertDialogFragment.newInstance(0, R.string.feature_record_media_camera_unavailable, false).show(getChildFragmentManager(), "alert");
        }
      }
      else
      {
        try
        {
          startActivityForResult(cameraIntent, 1984);
        }
        catch (ActivityNotFoundException anfe)
        {
          if (_cameraFile != null)
          {
            _cameraFile.delete();
            _cameraFile = null;
          }

          AlertDialogFragment.newInstance(0, R.string.feature_record_media_camera_unavailable, false).show(getChildFragmentManager(), "alert");
        }
      }
    }
    else if (videoIntent != null)
    {
      try
      {
        startActivityForResult(videoIntent, 1984);
      }
      catch (ActivityNotFoundException anfe)
      {
        AlertDialogFragment.newInstance(0, R.string.feature_record_media_camera_unavailable, false).show(getChildFragmentManager(), "alert");
      }
    }
    else
    {
      // Reached when both flags are off, or when photos are the only option and the temp file
      // could not be made.
      AlertDialogFragment.newInstance(0, R.string.feature_record_media_file_error, false).show(getChildFragmentManager(), "alert");
    }
  }

  @Nullable
  @Override
  //inflate the view for this class
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState)
  {
    // Inflates the layout, reads _feature, styles the views from its colors and wires the example,
    // gallery and camera buttons.
    binding = FragmentRecordMediaV5Binding.inflate(inflater, container, false);

    // keep touches from reaching views underneath this fragment
    binding.getRoot().setOnTouchListener((v, event) -> true);

    Bundle args = getArguments();
    _feature = (args != null) ? args.getParcelable("com.quavaren.wallaby.feature") : null;
    // Without the feature argument the fragment cannot run, so it fails at once.
    if (_feature == null) throw new RuntimeException("Missing data");

    int foregroundColor = _feature._foregroundColor;
    highlightColor = _feature._colors._highlight;
    // Builds a four-state tint: disabled, pressed and selected colors taken from the feature's
    // button text colors, with the foreground color as fallback. The empty state set comes last as
    // the default, because a ColorStateList picks the first entry that matches.
    int[] sendColors = new int[4];
    sendColors[0] = _feature._buttonTextColor.getColorForState(new int[]{-android.R.attr.state_enabled}, foregroundColor);
    sendColors[1] = _feature._buttonTextColor.getColorForState(new int[]{android.R.attr.state_pressed}, foregroundColor);
    sendColors[2] = _feature._buttonTextColor.getColorForState(new int[]{android.R.attr.state_selected}, foregroundColor);
    sendColors[3] = foregroundColor;
    int[][] sendStates = new int[4][];
    sendStates[0] = new int[]{-android.R.attr.state_enabled};
    sendStates[1] = new int[]{android.R.attr.state_pressed};
    sendStates[2] = new int[]{android.R.attr.state_selected};
    sendStates[3] = new int[0];
    ColorStateList sendTextColor = new ColorStateList(sendStates, sendColors);
    // A single-color list in the highlight color, used to tint both round button backgrounds.
    ColorStateList buttonFilterColor = ColorStateList.valueOf(highlightColor);

      // Also passed to each list row, where RecordMediaHolder uses it for the date text color.
      buttonColorStateList = _feature.getSettingColorStateList("button_");
      buttonTextColor = _feature._buttonTextColor;

      binding.getRoot().setBackgroundColor(_feature._backgroundColor);

      binding.recordMediaTitle.setBackgroundColor(_feature._colors._titleBackground);
      binding.recordMediaTitle.setTextColor(_feature._colors._titleText.intValue());
      binding.recordMediaTitle.setText(_feature._name);
      // Always bottom-aligned; the feature picks start or centered horizontally.
      binding.recordMediaTitle.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));

      //show the directions below the title
      if (!TextUtils.isEmpty(_feature._directions)) {
       binding.recordMediaDirections.setText(_feature._directions);
       binding.recordMediaDirections.setTextColor(foregroundColor);}

      //show the disclaimer just under the directions
      if (!TextUtils.isEmpty(_feature._disclaimer)) {
        binding.recordMediaDisclaimer.setText(_feature._disclaimer);
        binding.recordMediaDisclaimer.setTextColor(foregroundColor);}

      // setup example button, hidden when there is no example photo or video
      if ((TextUtils.isEmpty(_feature._videoExample) && (TextUtils.isEmpty(_feature._photoExample))))
      {
       // The button stays hidden only when both the video and the photo example are empty.
       binding.recordMediaPlayExampleButton.setVisibility(View.GONE);}
      else {
       binding.recordMediaPlayExampleButton.setTextColor(buttonTextColor);
       binding.recordMediaPlayExampleButton.setBackgroundTintList(buttonColorStateList);}

      // setup gallery/camera button

      binding.buttonRecordMediaGallery.setImageTintList(sendTextColor);
      binding.buttonRecordMediaCamera.setImageTintList(sendTextColor);
      binding.backgroundRecordMediaGallery.setImageTintList(buttonFilterColor);
      binding.backgroundRecordMediaCamera.setImageTintList(buttonFilterColor);
      binding.buttonRecordMediaCamera.setVisibility(requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? View.VISIBLE : View.GONE); //hide the camera button when the device has no camera

      //set up the list
      binding.recordMediaList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
      binding.recordMediaList.setHasFixedSize(true);

    // The "example_type" setting defaults to "video". Videos play in VideoPlayerActivity with the
    // "example" setting's URI; otherwise the image opens fullscreen, but only when _photoExample
    // is not empty.
    binding.recordMediaPlayExampleButton.setOnClickListener(v -> {
      if (_feature.getSettingString("example_type", "video").equals("video")) {
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class)
                .setData(_feature.getSettingUri(requireActivity(), "example", null));
        startActivity(intent);

      }
      else if (!TextUtils.isEmpty(_feature._photoExample))
      {
        Intent imgIntent = ImageViewerFragment.createFullscreenIntent(getContext(), _feature.getSettingUri(requireActivity(), "example", null));
        startActivity(imgIntent);
      }
    });

    binding.buttonRecordMediaGallery.setOnClickListener(v -> {
      Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);

      if ( _feature._savePhotos){
        chooseIntent.addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
      }
      else if(_feature._saveVideos){
        chooseIntent.addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
      }

      if (_feature._savePhotos && _feature._saveVideos)
      {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/* video/*");

        Intent chooserIntent = Intent.createChooser(chooseIntent, getString(R.string.feature_record_media_picture_or_video));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        startActivityForResult(chooserIntent, 1943);
      }
      else {
        startActivityForResult(chooseIntent, 1943);
      }
    });

    // Without the camera permission, it asks for it with code 246 and onRequestPermissionsResult
    // starts the capture on grant.
    binding.buttonRecordMediaCamera.setOnClickListener(v -> {
      if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) !=
          PackageManager.PERMISSION_GRANTED)
      {
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                           246);
      }
      else
      {
        startCapture();
      }
    });

      return binding.getRoot();
  }

  /**
   * On Android Q and later, for a URI from another authority, creates an empty temp file in
   * filePath, named from the MIME type, and returns it with its FileProvider URI; AddItemTask then
   * fills it. It returns null for older versions, null URIs, the app's own URIs, or when the file
   * cannot be created.
   */
  @Nullable
public LocalFileAndUri checkLocalFileAndUri(RecordMediaItem item)
{
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null &&
      !_contentAuthority.equals(item.uri.getAuthority()))
  {
    Log.d("RecordMediaFragment", "checkLocalFileAndUri: " + item.type + " - " + item.uri);

    File localFile = null;

    try
    {
      String ext;

      Matcher matcher = TYPE_PATTERN.matcher(item.type);
      if (matcher.matches())
      {
        // "image/jpeg" gives ".jpeg".
        ext = "." + matcher.group(1);
      }
      else
      {
        // "video/x-matroska" fails the pattern because of the hyphen. The last segment
        // "x-matroska" has its non-word characters replaced, giving ".x_matroska".
        String[] parts = item.type.split("/");
        ext = "." + parts[parts.length - 1].replaceAll("\\W", "_");
      }

      localFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ext, filePath);
      Uri localUri = FileProvider.getUriForFile(requireContext(),
                                                _contentAuthority,
                                                localFile);

      Log.d("RecordMediaFragment", "checkLocalFileAndUri Result: " + localFile.getPath() + " - " + localUri);

      return new LocalFileAndUri(localUri, localFile);
    }
    catch (IOException | IllegalArgumentException e)
    {
      Log.e("RecordMediaFragment", "Error creating local file", e);
      // Removes the empty file when getting its URI failed after it was created.
      if (localFile != null) localFile.delete();
    }
  }

  return null;
}

  /**
   * Deletes one item's row off the main thread and reports the result to the listener on the main
   * thread.
   */
  public static class DeleteItemTask extends AsyncTask<RecordMediaItem, Object, Boolean>
  {
    public final RecordMediaSqlHelper _sqlHelper;
    public final TaskCompleteListener _listener;

    public DeleteItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener)
    {
      _sqlHelper = sqlHelper;
      _listener = listener;
    }

    @Override
    public Boolean doInBackground(RecordMediaItem... params)
    {
      // Only the first argument is handled.
      RecordMediaItem item = params[0];
      Boolean result = _sqlHelper.deleteAsync(item);
      return result;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {
      if (_listener != null) _listener.onTaskComplete(aBoolean);
    }
  }

  /**
   * Holds one table, items. BaseColumns supplies _ID, which is "_id".
   */
  public static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns
  {
    public RecordMediaSqlHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // getAsync reads the columns by index, so this order (id, uri, type, duration, date, photo)
      // must stay as it is.
      db.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT," +
                 "type TEXT,duration INTEGER,date INTEGER,photo INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Any version change discards all saved items and starts an empty table.
      db.execSQL("DROP TABLE IF EXISTS items");
      db.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT," +
                 "type TEXT,duration INTEGER,date INTEGER,photo INTEGER)");
    }

    /**
     * Stores the URI as a string, the date as epoch milliseconds and the photo flag as 1 or 0, and
     * writes the new row id back into item.id. True means no SQLiteException was thrown.
     */
    public boolean insert(RecordMediaItem item)
    {
      try
      {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues(5);
        values.put("uri", item.uri.toString());
        values.put("type", item.type);
        values.put("duration", item.duration);
        values.put("date", item.date.getTime());
        values.put("photo", item.isPhoto ? 1 : 0);

        item.id = db.insert("items", null, values);
        db.close();

        return true;
      }
      catch (SQLiteException e)
      {
        Log.e(getClass().getName(), "SQLite Exception adding item: " + e.getMessage(), e);
        return false;
      }
    }

    /**
     * Deletes by row id. true only means no SQLiteException was thrown; a delete that matches no
     * row still returns true.
     */
    public boolean deleteAsync(RecordMediaItem item)
    {
      try
      {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("items", _ID + " = " + item.id, null);

        db.close();

        return true;
      }
      catch (SQLiteException e)
      {
        Log.e(getClass().getName(), "SQLite Exception deleting item: " + e.getMessage(), e);
        return false;
      }
    }

    /**
     * Returns all rows, newest date first. An empty table or an SQLiteException gives an empty
     * list, never null.
     */
    public List<RecordMediaItem> getAsync()
    {
      List<RecordMediaItem> items = new ArrayList<>();

      try
      {
        SQLiteDatabase db = getReadableDatabase();

        String statement = "SELECT * FROM items ORDER BY date DESC";

        Cursor cursor = db.rawQuery(statement, null);

        if (cursor.moveToFirst())
        {
          do
          {
            // The indexes follow the CREATE TABLE order; a photo value of 1 becomes true.
            RecordMediaItem item = new RecordMediaItem(cursor.getLong(0),
                                                       Uri.parse(cursor.getString(1)),
                                                       cursor.getString(2),
                                                       cursor.getInt(3),
                                                       new Date(cursor.getLong(4)),
                                                       cursor.getInt(5) == 1);
            items.add(item);
          }
          while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
      }
      catch (SQLiteException e)
      {
        Log.e(getClass().getName(), "SQLite Exception getting items: " + e.getMessage(), e);
      }

      return items;
    }
  }

  /**
   * When it has a local target and a resolver, it copies the item's content into the local file
   * and switches the item to the local URI, then inserts the row. Otherwise it inserts the item as
   * given. A false result means nothing was inserted.
   */
  public static class AddItemTask extends AsyncTask<RecordMediaItem, Object, Boolean>
  {
    public final RecordMediaSqlHelper _sqlHelper;
    public final TaskCompleteListener _listener;
    public final LocalFileAndUri localFileAndUri;
    public final ContentResolver contentResolver;

    public AddItemTask(RecordMediaSqlHelper sqlHelper, LocalFileAndUri localFileAndUri, ContentResolver contentResolver, TaskCompleteListener listener)
    {
      _sqlHelper = sqlHelper;
      _listener = listener;
      this.localFileAndUri = localFileAndUri;
      this.contentResolver = contentResolver;
    }

    @Override
    public Boolean doInBackground(RecordMediaItem... params)
    {
      RecordMediaItem item = params[0];

      if (localFileAndUri != null && contentResolver != null && item.uri != null)
      {
        // try-with-resources closes the sink, source and stream in reverse order. A null source is
        // allowed there and is just skipped on close.
        try (InputStream stream = contentResolver.openInputStream(item.uri);
             Source source = (stream == null) ? null : Okio.source(stream);
             BufferedSink sink = Okio.buffer(Okio.sink(localFileAndUri.file)))
        {
          if (source != null)
          {
            long count = 0L, read = 0L;

            // Reads up to 8192 bytes at a time into the sink's buffer, and emitCompleteSegments
            // writes full segments to the file. Closing the sink flushes the rest.
            while ((read = source.read(sink.getBuffer(), 8192L)) != -1L)
            {
              count += read;
              sink.emitCompleteSegments();
            }

            Log.d("RecordMediaFragment", "AddItemTask copied " + count + " bytes");

            // switch to local file
            item = new RecordMediaItem(item.id,
                                       localFileAndUri.uri,
                                       item.type,
                                       item.duration,
                                       item.date,
                                       item.isPhoto);
          }
          else
          {
            Log.d("RecordMediaFragment", "AddItemTask null content");
            // The resolver gave no stream, so nothing is inserted.
            return false;
          }
        }
        catch (IOException e)
        {
          Log.e("RecordMediaFragment", "Error copying to local file", e);

          // Removes the partly written copy so no broken file is left behind.
          localFileAndUri.file.delete();

          return false;
        }
      }

      return _sqlHelper.insert(item);
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {
      if (_listener != null) _listener.onTaskComplete(aBoolean);
    }
  }

  public interface TaskCompleteListener
  {
    void onTaskComplete(boolean success);
  }

  /**
   * Loads the whole item list in the background through the shared helper.
   */
  public static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>>
  {
    public final RecordMediaSqlHelper _sqlHelper;

    public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper)
    {
      super(context);
      _sqlHelper = sqlHelper;
    }

    @Override
    public List<RecordMediaItem> loadInBackground()
    {
      return _sqlHelper.getAsync();
    }
  }

  /**
   * Immutable apart from id. Items made from results keep id 0 until insert sets it; rows read
   * back carry their stored id.
   */
  public static class RecordMediaItem implements Comparable
  {
    public final Uri uri;
    public final String type;
    public final int duration;
    public final Date date;
    public final boolean isPhoto;

    public long id = 0L;

    public RecordMediaItem(Uri uri, String type, int duration, Date date)
    {
      this.uri = uri;
      this.type = type;
      this.duration = duration;
      this.date = date;
      this.isPhoto = false;
    }

    public RecordMediaItem(Uri uri, String type, Date date)
    {
      this.uri = uri;
      this.type = type;
      this.duration = 0;
      this.date = date;
      this.isPhoto = true;
    }

    public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto)
    {
      this.id = id;
      this.uri = uri;
      this.type = type;
      this.duration = duration;
      this.date = date;
      this.isPhoto = isPhoto;
    }

    @Override
    public int compareTo(Object o)
    {
      RecordMediaItem other = (RecordMediaItem)o;
      // Negated so sorting puts newer items first: for a date of 10 s after the epoch against 5 s,
      // Date.compareTo gives 1 and this returns -1.
      return -this.date.compareTo(other.date);
    }
  }

  /**
   * Pairs a temp file with its FileProvider URI, so AddItemTask can write the file and store the
   * URI.
   */
  public static class LocalFileAndUri
  {
    public final Uri uri;
    public final File file;

    public LocalFileAndUri(Uri uri, File file)
    {
      this.uri = uri;
      this.file = file;
    }
  }

  /**
   * A non-static inner class, so it can use the fragment's colors, _feature and startActivity.
   */
  public class RecordMediaAdapter extends RecyclerView.Adapter
  {
    /**
     * Null until the first setItems with a non-null list; getItemCount then reports 0.
     */
    public ArrayList<RecordMediaItem> items;

    /**
     * Abbreviated month, day and year in the device locale; the list shows only the date, not the
     * time.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

    /**
     * Converts click positions from the holders into items before acting.
     */
    public final RecordMediaListener listener = new RecordMediaListener()
    {
      @Override
      public void onPreviewClick(int position)
      {
        itemPreview(items.get(position));
      }

      @Override
      public void onSendClick(int position)
      {
        itemSend(items.get(position));
      }
    };

    /**
     * Reuses the existing list when there is one, and null clears it, as onLoaderReset relies on.
     */
    public void setItems(List<RecordMediaItem> newItems)
    {
      if (items != null)
      {
        items.clear();
        if (newItems != null) items.addAll(newItems);
      }
      else if (newItems != null)
      {
        items = new ArrayList<>(newItems);
      }
    }

    public RecordMediaItem removeItem(int position)
    {
      return items.remove(position);
    }

    @Override
    public int getItemCount()
    {
      return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.record_media_list_item, parent, false);
      // Every row gets the same highlight background, send-button drawable and button colors from
      // the fragment.
      return new RecordMediaHolder(view,
              highlightColor, _feature.getSettingStateListDrawable(),
              buttonColorStateList,
              buttonTextColor,
              listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
      RecordMediaHolder h = (RecordMediaHolder)holder;

      RecordMediaItem item = items.get(position);

      String dateText = dateFormat.format(item.date);
      h.name.setText(dateText);

      // Glide loads the item's URI into the preview image, cropped to fill it, and ties the
      // request to this fragment's lifecycle.
      Glide.with(RecordMediaFragment.this)
              .load(item.uri)
              .centerCrop()
              .into(h.previewButton);
    }

    /**
     * Photos open fullscreen in the image viewer; everything else opens in VideoPlayerActivity.
     */
    private void itemPreview(RecordMediaItem item)
    {
      if (item.isPhoto)
      {
        Intent intent = ImageViewerFragment.createFullscreenIntent(getContext(), item.uri);
        startActivity(intent);
      }
      else
      {
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        intent.setData(item.uri);
        startActivity(intent);
      }
    }

    private void itemSend(RecordMediaItem item)
    {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);

      // The item's MIME type decides which apps the chooser offers.
      emailIntent.setType(item.type);

      if (!TextUtils.isEmpty(_feature._emailMessage))
      {
        emailIntent.putExtra(Intent.EXTRA_TEXT, _feature._emailMessage);
      }

      if (!TextUtils.isEmpty(_feature._emailSubject))
      {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, _feature._emailSubject);
      }

      if (!TextUtils.isEmpty(_feature._emailAddress))
      {
        // The address setting is split on commas, so a value with two comma-separated entries
        // gives a two-element array. Spaces around entries are not trimmed.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, _feature._emailAddress.split(","));
      }

      emailIntent.putExtra(Intent.EXTRA_STREAM, item.uri);
      // Lets the receiving app read the media URI.
      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      startActivity(Intent.createChooser(emailIntent,
                                         getString(R.string.feature_send_email_choose)));
    }
  }

  /**
   * Row callbacks carrying the adapter position of the tapped row.
   */
  public interface RecordMediaListener
  {
    void onPreviewClick(int position);

    void onSendClick(int position);
  }

  /**
   * Holds one row's date text and preview image, styled once when it is created.
   */
  public static class RecordMediaHolder extends RecyclerView.ViewHolder
  {
    public final TextView name;
    public final ImageView previewButton;

    public RecordMediaHolder(View itemView,
                             int colorHighlight, StateListDrawable iconDrawable, ColorStateList buttonFilterColor,
                             ColorStateList textColors,
                             RecordMediaListener listener)
    {
      super(itemView);
      name = itemView.findViewById(R.id.recordMediaItemName);
      previewButton = itemView.findViewById(R.id.image_record_item);
      TextView sendButton = itemView.findViewById(R.id.button_record_media_item_send);

      

      // apply settings
      itemView.setBackgroundColor(colorHighlight);
      // This parameter receives the fragment's buttonColorStateList, so the date text takes the
      // button colors.
      name.setTextColor(buttonFilterColor);

      sendButton.setTextColor(textColors);
      sendButton.setBackground(iconDrawable);

      if (listener != null)
      {
        // The position is read at click time, so it stays correct after swipes remove rows above.
        previewButton.setOnClickListener(v -> listener.onPreviewClick(getBindingAdapterPosition()));
        sendButton.setOnClickListener(v -> listener.onSendClick(getBindingAdapterPosition()));
      }
    }
  }
}
