/*
 * Runs the jigsaw start screen: a grid of saved puzzle images, buttons to add images from the
 * gallery or from image websites, and a delete mode. A picked image is cropped by Glide, saved as
 * a JPEG in the app's "images" folder and added to the grid adapter. The adapter reports back
 * through onReceiveResult with result codes 1 to 3: whether the grid has images, how many are
 * selected for deletion, and which image was tapped. A tapped image either resumes its saved game
 * or opens a dialog to choose piece count and image size before JigsawPuzzleActivity is started.
 */
package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.tordevex.myphonecctv.BackPressCloseHandler;
import kr.co.tordevex.myphonecctv.ParentActivity;
import kr.co.tordevex.myphonecctv.R;
import kr.co.tordevex.myphonecctv.server.httpd.HomepageDialog;
import kr.co.tordevex.myphonecctv.utilsmy.Utils;

/**
 * Implements JigsawReceiver.Receiver so that JigsawMainAdapter, created with this activity, can
 * send grid events to onReceiveResult.
 */
public class JigsawMainActivity extends ParentActivity implements JigsawReceiver.Receiver {
  /**
   * Created in onCreate and receives every back key press from onKeyDown.
   */
  private BackPressCloseHandler m_backPressCloseHandler = null;
  /**
   * Button with two looks: the delete icon as its background (normal mode) or text with no
   * background (selection mode). Its tag, "cancel" or "delete", tells which text action a click
   * runs.
   */
  private Button m_btn_photo_delete = null;

  /**
   * Stays null if the layout has no grid view, so most uses check it first.
   */
  private JigsawMainAdapter m_jigsawMainAdapter;

  @Override
  public void rxHandleMessage(Message msg) {
    /* Not used */
  }

  /**
   * Registered as a field initializer so registration happens before the activity starts. It
   * receives the image picked by getDownloadFolderImages and stores it as a new puzzle image.
   */
  public final ActivityResultLauncher<Intent> startActivityResultLocalFile = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    result -> {
      // A cancelled picker returns a code other than RESULT_OK, so nothing is loaded.
      if(result.getResultCode() == RESULT_OK) {
        try {
          Intent resultData = result.getData();
          if (resultData != null) {
            String imageUri = resultData.getDataString();
            if (!TextUtils.isEmpty(imageUri)) {
              // centerCrop with a 2400 by 2400 override gives a square bitmap. Both caches are
              // skipped, so each pick decodes the image again.
              RequestOptions options = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(2400, 2400);

              Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageUri)
                .apply(options)
                .into(new CustomTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(Bitmap originalBitmap, @Nullable Transition<? super Bitmap> transition) {
                    // Writes the bitmap to disk and adds its file name to the grid. The bitmap is
                    // recycled right after because nothing else keeps it.
                    bitmapToLocalFileWrite(originalBitmap);
                    originalBitmap.recycle();
                  }   // end-of-onResourceReady

                  @Override
                  public void onLoadCleared(@Nullable Drawable placeholder) {
                    /* Not used */
                  }   // end-of-onLoadCleared
                });
            }
          }
        } catch (Exception ignored) {
        }
      }
    });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_jigsaw_main);

    m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

    FloatingActionButton fabHomepage = findViewById(R.id.btn_jigsaw_homepage_download);
    if (fabHomepage != null) {
      fabHomepage.setAlpha(0.8f);
      fabHomepage.setOnClickListener(view -> showHomepageImageDownload());
    }

    FloatingActionButton fabGallery = findViewById(R.id.btn_jigsaw_gallery);
    if (fabGallery != null) {
      fabGallery.setAlpha(0.8f);
      fabGallery.setOnClickListener(view -> getDownloadFolderImages());
    }

    m_btn_photo_delete = findViewById(R.id.btn_photo_delete);
    if (m_btn_photo_delete != null) {
      m_btn_photo_delete.setOnClickListener(view -> {
        // A null background means selection mode is already on. Otherwise the click switches
        // selection mode on.
        if (m_btn_photo_delete.getBackground() == null) {
          String strTag = (String) m_btn_photo_delete.getTag();
          if (strTag == null)
            strTag = "";

          // "cancel" leaves selection mode: it restores the icon, clears text and tag, and tells
          // the adapter to stop selecting.
          if (strTag.equals("cancel")) {
            m_btn_photo_delete.setText("");
            m_btn_photo_delete.setTag("");
            m_btn_photo_delete.setBackgroundResource(R.drawable.vector_photo_delete);
            m_jigsawMainAdapter.setSelectImageDelete(false);
          }
          else if (strTag.equals("delete")) {
            if (m_jigsawMainAdapter != null)
              m_jigsawMainAdapter.delItem();
          }
        }
        else {
          // Entering selection mode starts with "cancel", because nothing is selected yet.
          m_btn_photo_delete.setText(R.string.str_popup_ssl_cancel);
          m_btn_photo_delete.setTag("cancel");
          m_btn_photo_delete.setTextColor(Color.BLACK);
          m_btn_photo_delete.setBackground(null);
          if (m_jigsawMainAdapter != null)
            m_jigsawMainAdapter.setSelectImageDelete(true);
        }
      });
    }

    GridView gvImages = findViewById(R.id.gridview_images);
    if (gvImages != null) {
      m_jigsawMainAdapter = new JigsawMainAdapter(this);
      gvImages.setAdapter(m_jigsawMainAdapter);
    }
  }   // end-of-onCreate

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs fileLoadPercent on every resume, including the return from a puzzle screen.
    if (m_jigsawMainAdapter != null)
      m_jigsawMainAdapter.fileLoadPercent();
  }

  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    switch(keyCode) {
      // Back is always consumed here, even when the handler is null, so this key never reaches the
      // default handling.
      case KeyEvent.KEYCODE_BACK:
        if (m_backPressCloseHandler != null)
          m_backPressCloseHandler.onBackPressed();
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Opens a non-cancelable dialog with one button per image site and a Close button.
   */
  private void showHomepageImageDownload() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.game_jigsaw_main_download_dialog, null);
    if (view != null) {
      Button btnUnsplash = view.findViewById(R.id.btn_homepage_unsplash);
      btnUnsplash.setOnClickListener(v -> {
        // HomepageDialog receives the site address under "url", with "download" set to true.
        Intent intent = new Intent(getApplicationContext(), HomepageDialog.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://unsplash.com");
        bundle.putBoolean("download", true);
        intent.putExtras(bundle);
        startActivity(intent);
      });

      Button btnPixabay = view.findViewById(R.id.btn_homepage_pixabay);
      btnPixabay.setOnClickListener(v -> {
        Intent intent = new Intent(getApplicationContext(), HomepageDialog.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://pixabay.com");
        bundle.putBoolean("download", true);
        intent.putExtras(bundle);
        startActivity(intent);
      });

      alertDialog.setView(view);
    }
    alertDialog.setNegativeButton(R.string.str_close, (dialogInterface, i) -> {
      dialogInterface.dismiss();
    });
    alertDialog.setCancelable(false);
    alertDialog.setTitle(R.string.str_jigsaw_image_dn);
    alertDialog.show();
  }   // end-of-showHomepageImageDownload

  @Override
  public void onRequestPermissionsResult(int iRequestCode, @NonNull String[] strPermissions, @NonNull int[] iGrantResults) {
    super.onRequestPermissionsResult(iRequestCode, strPermissions, iGrantResults);
    switch (iRequestCode) {
      // 24 is the request code used by getDownloadFolderImages. A grant only shows a message, so
      // the user must tap the gallery button again to pick an image.
      case 24:
        // An empty results array, as when the request is interrupted, is treated as a denial.
        if (iGrantResults.length > 0 && iGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Utils.ShowSnackbar(getString(R.string.str_permission_storage_ok), Toast.LENGTH_LONG);
        }
        else {
          Utils.ShowSnackbar(getString(R.string.str_permission_storage), Toast.LENGTH_LONG);
        }
        break;
    }
  }   // end-of-onRequestPermissionsResult

  private void getDownloadFolderImages() {
    // Storage permission is checked only below Android Q. From Q on, the picker is opened
    // directly.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
      // If the system says a rationale should be shown, the user has already denied once. A dialog
      // then explains the denial and offers a link to the app's settings page instead of asking
      // again.
      if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String strText;
        if(Utils.getLanguageKo()) {
          strText = "권한(저장공간)이 거부되었습니다.\n이미지를 다운로드 폴더에서 가져오려면, 앱 접근 권한을 허용해 주세요.\n사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.";
        } else {
          strText = "Permission(Storage) is denied.\nTo get images from the Downloads folder, please allow access to the app.\nIf you want to use it, you need to manually grant the permission in the settings.";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.str_popup_title);
        alertDialog.setMessage(strText);
        alertDialog.setNeutralButton(R.string.str_setting_popup, (dialogInterface, i) -> {
          try {
            // Opens this app's details page in system settings, where the permission can be
            // granted by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
          } catch (android.content.ActivityNotFoundException exception) {
            Utils.ShowSnackbar(exception.getLocalizedMessage(), Toast.LENGTH_SHORT);
          }
        });
        alertDialog.setNegativeButton(R.string.str_popup_cancel, null);
        alertDialog.show();
      }
      else {
        /* request a permission */
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 24);
      }
    }
    else {
      // Asks for one image of any type. The selected URI comes back to
      // startActivityResultLocalFile.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
      intent.setType("image/*");
      startActivityResultLocalFile.launch(intent);
    }
  }   // end-of-getDownloadFolderImages

  /**
   * Saves a bitmap as a JPEG named puzzle_ followed by the date (yyyy-MM-dd) and time (HHmmss) run
   * together. The file goes in the "images" folder from JigsawUtils.getLocalImagePath. Only the
   * bare file name is given to the adapter, and the full path is built again from it with
   * JigsawUtils.getFullPathFileName.
   */
  private void bitmapToLocalFileWrite(final Bitmap bitmap) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.getDefault());
    String strCurrentDate = sdf.format(new Date());
    String strCurrentTime = stf.format(new Date());
    String strPath = JigsawUtils.getLocalImagePath("images");

    try {
      // Creates the folder chain if needed. Errors are dropped here, and a missing folder then
      // shows up as an open failure in the write below.
      File folder = new File(strPath);
      if (!folder.exists())
        folder.mkdirs();
    } catch (Exception ignored) {
    }

    strPath = String.format("%s/%s", strPath, String.format("puzzle_%s%s.jpg", strCurrentDate, strCurrentTime));
    String strFileName = String.format("puzzle_%s%s.jpg", strCurrentDate, strCurrentTime);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(strPath);
      // JPEG at quality 90.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();

      if (m_jigsawMainAdapter != null) {
        // The item is added only after the file is written and closed, so the grid never shows a
        // name whose write failed.
        m_jigsawMainAdapter.addItem(strFileName);
        GridView gvImages = findViewById(R.id.gridview_images);
        if (gvImages != null) {
          // Scrolls to the last item once the grid has processed the change. With 5 items, max(0,
          // 5) is 5 and min(5, 4) gives position 4.
          gvImages.post(() -> gvImages.setSelection(Math.min(Math.max(0, m_jigsawMainAdapter.getCount()), m_jigsawMainAdapter.getCount() - 1)));
        }
      }
    } catch (Exception e) {
      Utils.ShowSnackbar(e.getLocalizedMessage(), Toast.LENGTH_SHORT);
    } finally {
      // Closes the stream when an exception skipped the close in the try block.
      try {
        if(out != null)
          out.close();
      } catch (IOException ignored) {
      }
    }
  }   // end-of-bitmapToLocalFileWrite

  /**
   * Handles adapter events by result code: 1 reports whether images exist, 2 reports the selection
   * count, and 3 reports a tapped image.
   */
  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    switch (resultCode) {
      case 1:
      {
        // Read through JigsawUtils.getBundleInt. A value above 0 shows the delete button.
        int presence = JigsawUtils.getBundleInt(resultData, "sendAddImage");
        if (presence > 0) {
          if(m_btn_photo_delete != null)
            m_btn_photo_delete.setVisibility(View.VISIBLE);
        }
        else {
          // With no images left, the button is hidden, reset to its icon and selection mode is
          // turned off.
          if(m_btn_photo_delete != null) {
            m_btn_photo_delete.setVisibility(View.GONE);
            m_btn_photo_delete.setText("");
            m_btn_photo_delete.setBackgroundResource(R.drawable.vector_photo_delete);
          }
          if(m_jigsawMainAdapter != null)
            m_jigsawMainAdapter.setSelectImageDelete(false);
        }
        break;
      }

      case 2:
        if (m_btn_photo_delete != null) {
          // Any selection turns the button into a red Delete action. Zero selected turns it back
          // into a black Cancel.
          int selectedCount = JigsawUtils.getBundleInt(resultData, "sendDelImage");
          if (selectedCount > 0) {
            m_btn_photo_delete.setText(R.string.str_popup_delete);
            m_btn_photo_delete.setTag("delete");
            m_btn_photo_delete.setTextColor(Color.RED);
          }
          else {
            m_btn_photo_delete.setText(R.string.str_popup_ssl_cancel);
            m_btn_photo_delete.setTag("cancel");
            m_btn_photo_delete.setTextColor(Color.BLACK);
          }
        }
        break;

      case 3:
      {
        showSelectedImageConfig(resultData);
        break;
      }
    }
  }   // end-of-onReceiveResult

  /**
   * Reads the tapped file name, the saved progress "percent" and the saved image size
   * "imageOverride" from the bundle.
   */
  private void showSelectedImageConfig(Bundle resultData) {
    String strImageFileName = JigsawUtils.getBundleString(resultData, "sendSelectImage");
    int nPercent = JigsawUtils.getBundleInt(resultData, "percent");
    int nImageOverride = JigsawUtils.getBundleInt(resultData, "imageOverride");
    // Only progress from 0 to 99 offers Continue. Other values, such as the -1 that a new game is
    // started with or a finished 100, go straight to the new game dialog.
    if((-1 < nPercent) && (nPercent < 100)) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle(R.string.str_popup_title);
      alertDialogBuilder.setMessage(R.string.str_jigsaw_popup_question);
      alertDialogBuilder.setNeutralButton(R.string.str_jigsaw_game_new, (dialog, i) -> {
        dialog.dismiss();
        gameNewDialog(strImageFileName);
      });
      alertDialogBuilder.setNegativeButton(R.string.str_close, (dialog, i) -> dialog.dismiss());
      // Continue passes the saved size and progress but no piece count.
      alertDialogBuilder.setPositiveButton(R.string.str_jigsaw_game_continue, (dialog, i) -> {
        Intent intent;
        dialog.dismiss();
        intent = new Intent(getApplicationContext(), JigsawPuzzleActivity.class);
        intent.putExtra("imageFileName", strImageFileName);
        intent.putExtra("nImageOverride", nImageOverride);
        intent.putExtra("nPercent", nPercent);
        startActivity(intent);
      });
      alertDialogBuilder.setCancelable(false);
      alertDialogBuilder.show();
    }
    else {
      gameNewDialog(strImageFileName);
    }
  }   // end-of-showSelectedImageConfig

  /**
   * Builds the new game dialog. A carousel picks the piece count, a spinner picks the image size,
   * and a preview shows the image split into the chosen number of pieces.
   */
  private void gameNewDialog(final String strImageFileName) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    View view = getLayoutInflater().inflate(R.layout.game_jigsaw_main_select_dialog, null);
    if (view != null) {
      alertDialog.setView(view);
      // Each entry is a square grid size: 6 by 6 gives 36 pieces, and 40 by 40 gives 1600.
      List<Integer> iJigsawSize = new ArrayList<>();
      iJigsawSize.add(6 * 6);
      iJigsawSize.add(8 * 8);
      iJigsawSize.add(10 * 10);
      iJigsawSize.add(12 * 12);
      iJigsawSize.add(15 * 15);
      iJigsawSize.add(20 * 20);
      iJigsawSize.add(30 * 30);
      iJigsawSize.add(40 * 40);

      // The array and the AtomicIntegers are holders that the listeners and button callbacks below
      // can change, since lambdas can only capture effectively final locals.
      final Bitmap[] originalBitmap = {null};
      AtomicInteger pieceTotal = new AtomicInteger();
      AtomicInteger imageOverride = new AtomicInteger();
      // Starts from the first carousel entry, matching the scroll to position 0 below.
      pieceTotal.set(JigsawUtils.getJigsawItemNumber(iJigsawSize, 0));
      final RecyclerViewCenterScale rv_jigsaw_items;
      final ImageView iv_jigsaw_background = view.findViewById(R.id.iv_jigsaw_background);
      if (iv_jigsaw_background != null) {
        // Waits for the preview view's first layout before loading, then removes the listener so
        // the load runs only once.
        iv_jigsaw_background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            iv_jigsaw_background.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The preview is a 1000 by 1000 center crop with no caching, separate from the size
            // chosen in the spinner.
            RequestOptions options = new RequestOptions()
              .centerCrop()
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .skipMemoryCache(true)
              .override(1000, 1000);

            Glide
              .with(getApplicationContext())
              .asBitmap()
              .load(JigsawUtils.getFullPathFileName(strImageFileName, "images"))
              .apply(options)
              .placeholder(R.drawable.vector_photo_fill)
              .into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmapResource, @Nullable Transition<? super Bitmap> transition) {
                  // Stores the preview so carousel changes can split it again without reloading
                  // the file.
                  originalBitmap[0] = bitmapResource;
                  JigsawUtils.setSplitPuzzleImage(iv_jigsaw_background, originalBitmap[0], pieceTotal.intValue());
                }   // end-of-onResourceReady

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                  JigsawUtils.recycleDefaultImage(iv_jigsaw_background);
                }   // end-of-onLoadCleared
              });
          }   // end-of-onGlobalLayout
        });
      }   // end-of-if

      rv_jigsaw_items = view.findViewById(R.id.rv_jigsaw_items);
      if (rv_jigsaw_items != null) {
        rv_jigsaw_items.enableViewScaling(true);
        rv_jigsaw_items.setOnViewSelectedListener((view1, position) -> {
          // Each carousel pick recomputes the piece total and redraws the split. Until the preview
          // has loaded, originalBitmap[0] is still null.
          pieceTotal.set(JigsawUtils.getJigsawItemNumber(iJigsawSize, position));
          JigsawUtils.setSplitPuzzleImage(iv_jigsaw_background, originalBitmap[0], pieceTotal.intValue());
        });
        rv_jigsaw_items.post(() -> rv_jigsaw_items.smoothScrollToPosition(0));

        JigsawSelectAdapter rvJigsawAdapter = new JigsawSelectAdapter(iJigsawSize);
        rv_jigsaw_items.setAdapter(rvJigsawAdapter);
      }   // end-of-if

      Spinner sp_jigsaw_size = view.findViewById(R.id.spinner_jigsaw_size);
      if (sp_jigsaw_size != null) {
        List<Integer> spinnerSize = new ArrayList<>();
        // Image sizes the user can choose for the puzzle.
        spinnerSize.add(1000);
        spinnerSize.add(1500);
        spinnerSize.add(2000);
        spinnerSize.add(2400);
        spinnerSize.add(2800);
        // Default is 1000 until a selection replaces it.
        imageOverride.set(spinnerSize.get(0));

        ArrayAdapter<Integer> sizeAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item_large, spinnerSize);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_jigsaw_size.setAdapter(sizeAdapter);

        // Restores the last saved size. A saved value that is not in the list leaves the spinner
        // at its first entry.
        int nOverride = Utils.getIntPref(getApplicationContext(), "jigsaw_override", 0);
        if (nOverride > 0) {
          for (int i = 0; i < spinnerSize.size(); i++) {
            // nOverride is an int, so the Integer from the list is unboxed and compared by value.
            if (spinnerSize.get(i) == nOverride) {
              sp_jigsaw_size.setSelection(i);
              break;
            }
          }
        } else {
          // With no saved value (0), the second entry, 1500, is selected.
          sp_jigsaw_size.setSelection(1);
        }

        sp_jigsaw_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Every selection updates the size sent to the puzzle and saves it for the next time
            // the dialog opens.
            imageOverride.set(sizeAdapter.getItem(i));
            Utils.setIntPref(getApplicationContext(), "jigsaw_override", imageOverride.intValue());
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) {
            /* Not used */
          }
        });
      }   // end-of-if

      // Close recycles the preview bitmaps and detaches the carousel adapter.
      alertDialog.setNeutralButton(R.string.str_close, (dialogInterface, i) -> {
        dialogInterface.dismiss();
        JigsawUtils.recycleDefaultImage(iv_jigsaw_background);
        JigsawUtils.recycleBitmap(originalBitmap[0]);

        if (rv_jigsaw_items != null)
          rv_jigsaw_items.setAdapter(null);
      });

      alertDialog.setPositiveButton(R.string.str_jigsaw_game_start, (dialogInterface, i) -> {
        dialogInterface.dismiss();
        if (rv_jigsaw_items != null)
          rv_jigsaw_items.setAdapter(null);

        JigsawUtils.recycleDefaultImage(iv_jigsaw_background);
        // Start launches the puzzle only if the preview has loaded. Otherwise it just closes the
        // dialog.
        if (originalBitmap[0] != null) {
          JigsawUtils.recycleBitmap(originalBitmap[0]);

          Intent intent = new Intent(getApplicationContext(), JigsawPuzzleActivity.class);
          intent.putExtra("imageFileName", strImageFileName);
          intent.putExtra("pieceTotal", pieceTotal.intValue());
          intent.putExtra("nImageOverride", imageOverride.intValue());
          // -1 marks a new game, which showSelectedImageConfig also treats as not in progress.
          intent.putExtra("nPercent", -1);
          startActivity(intent);
        }
      });   // end-of-setPositiveButton
    }
    alertDialog.setCancelable(false);
    alertDialog.show();
  }   // end-of-gameNewDialog
}
