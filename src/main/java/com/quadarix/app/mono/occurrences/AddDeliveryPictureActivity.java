/*
 * Lets the user take photos with the camera app and lists the stored photos for the current
 * incident, task or delivery batch. onCreate works out a filename prefix, and loadPhotoList fills
 * the shared listOfPicture with the files in the app's external Pictures directory whose names
 * contain it. The capture button runs dispatchTakePictureIntent, which gets a target path from
 * createImageFile. After a successful capture, showImageDialog previews the photo; send swaps it
 * for a downsampled copy and cancel deletes it, and both rebuild the list.
 */
package com.quadarix.app.mono.occurrences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.R;
import com.quadarix.app.mono.main.ui.BaseActivity;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.utils.LogUtils;
import com.quadarix.app.mono.utils.TypefaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddDeliveryPictureActivity extends BaseActivity
{

    RecyclerView listPhoto;
    Button takePicture;
    /**
     * Absolute path of the last file chosen by createImageFile. The preview is decoded from it,
     * and the createImageFile call inside compressImage moves it to the compressed copy.
     */
    String mCurrentPhotoPath;
    IncidentNewObject object;
    TextView username;
    /**
     * Prefix for new photo names and the substring loadPhotoList filters on; set in onCreate.
     */
    String name = "";
    /**
     * The capture target the camera writes into. Cancel deletes it; send passes it to
     * compressImage.
     */
    File mPhotoFile = null;
    Dialog dialog;
    /**
     * Static, so it is shared by every instance of this activity. onCreate replaces it with a new
     * empty list each time.
     */
    static ArrayList<String> listOfPicture;
    static PhotoAdapter adapter;
    public static final int REQUEST_CODE = 3;
    /**
     * Capture request code; onActivityResult reacts only to this value.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Picks the path <Pictures dir>/<name><yyyyMMdd_HHmmss>.jpg but does not create the file; the
     * camera app or compressImage writes it. As a side effect it stores the path in
     * mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException
    {
        // Permission request tagged with REQUEST_CODE. The request runs asynchronously, so the
        // method goes on to build the path straight away.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CODE);

        // The stamp has one-second resolution, so two calls with the same prefix in the same
        // second return the same path.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = name + timeStamp;
        LogUtils.log(imageFileName);
        // The same app-specific directory that loadPhotoList scans.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = new File(storageDir, imageFileName + ".jpg");
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Does nothing when no installed activity can handle the capture intent.
     */
    private void dispatchTakePictureIntent()
    {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if(takePictureIntent.resolveActivity(getPackageManager()) != null)
        {

            try
            {
                mPhotoFile = createImageFile();

            } catch(IOException ex)
            {
                // Error occurred while creating the File
                Log.d("Exception is ", "" + String.valueOf(ex.getMessage()));
            }
            // Continue only if the File was successfully created
            if(mPhotoFile != null)
            {

                // The authority must match a FileProvider declared as this package name plus
                // ".provider". The camera app receives a content URI, not a file path.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", mPhotoFile);

                LogUtils.log("Uriiii", String.valueOf(mPhotoFile.getTotalSpace()));
                // The camera writes the full-size image into mPhotoFile, which is why the preview
                // is read back from that file rather than from the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

            }

        }
    }

    /**
     * The dialog cannot be cancelled by the user, so the shot is always either compressed (send)
     * or deleted (cancel) before the dialog closes.
     */
    private void showImageDialog()
    {
        dialog = new Dialog(AddDeliveryPictureActivity.this, R.style.Theme_Dialog_preview);
        dialog.setContentView(R.layout.image_dialog);
        dialog.setCancelable(false);
        dialog.show();

        ImageView imageView = dialog.findViewById(R.id.select_image);
        TextView send = dialog.findViewById(R.id.send_image);
        TextView cancel = dialog.findViewById(R.id.cancel_image);

        imageView.setImageBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath));

        cancel.setOnClickListener(new View.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(View view)
                                      {
                                          // Deleting the capture before reloading removes it from
                                          // the rows.
                                          if(mPhotoFile.exists())
                                          {
                                              if(mPhotoFile.delete())
                                                  LogUtils.log("Image deleted successfully.");
                                              else
                                                  LogUtils.log("Image already deleted.");
                                          }
                                          loadPhotoList();
                                          // The adapter is rebuilt only when at least one file
                                          // matches; when none match, the RecyclerView keeps
                                          // whatever adapter it already had.
                                          if(!listOfPicture.isEmpty())
                                          {
                                              adapter = new PhotoAdapter(listOfPicture);

                                              listPhoto.setAdapter(adapter);
                                              listPhoto.setLayoutManager(new LinearLayoutManager(AddDeliveryPictureActivity.this));
                                              adapter.notifyDataSetChanged();
                                          }
                                          dialog.dismiss();
                                      }
                                  }
        );
        send.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // compressImage writes a new timestamped file and deletes
                                        // mPhotoFile, so the reload lists the compressed copy
                                        // under its new name.
                                        compressImage(mPhotoFile);

                                        loadPhotoList();
                                        if(!listOfPicture.isEmpty())
                                        {
                                            adapter = new PhotoAdapter(listOfPicture);

                                            listPhoto.setAdapter(adapter);
                                            listPhoto.setLayoutManager(new LinearLayoutManager(AddDeliveryPictureActivity.this));
                                            adapter.notifyDataSetChanged();
                                        }
                                        dialog.dismiss();

                                    }
                                }
        );
    }

    /**
     * Replaces file with a downsampled copy. It reads the dimensions, picks a power-of-two sample
     * size, decodes, writes a JPEG to a new timestamped file and then deletes the original. Any
     * exception is only logged.
     */
    public void compressImage(File file)
    {
        try
        {
            // Minimum edge, in pixels, that the halving loop aims to keep on both sides.
            final int REQUIRED_SIZE = 75;


            //DECODE IMAGE SIZE
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Reads only the size into outWidth and outHeight, without allocating pixels.
            option.inJustDecodeBounds = true;
            option.inSampleSize = 6;
            FileInputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, option);
            inputStream.close();


            //FIND THE CORRECT SCALE VALUE (POWER OF 2)
            int scale = 1;
            // Doubles scale while both halved edges stay at 75 or more. Example: reported
            // 4000x3000 gives scale 1, 2, 4, 8, 16, 32, stopping when 4000/32/2 = 62 is below 75,
            // so the decode is about 125x94.
            while(option.outWidth / scale / 2 >= REQUIRED_SIZE && option.outHeight / scale / 2 >= REQUIRED_SIZE)
                scale *= 2;


            //DECODE IMAGE WITH THE SCALE
            BitmapFactory.Options option1 = new BitmapFactory.Options();
            // Uses a power-of-two sample size, so the decoder keeps one pixel in every scale along
            // each axis.
            option1.inSampleSize = scale;
            FileInputStream inputStream1 = new FileInputStream(file);
            Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1, null, option1);
            inputStream1.close();

            // Reuses createImageFile for the output path, which also updates mCurrentPhotoPath and
            // asks for the camera permission again.
            File image = createImageFile();
            FileOutputStream fos = new FileOutputStream(image);
            try
            {
                // Quality 100, so the size reduction comes from downsampling alone.
                bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally
            {
                fos.close();
            }
            // The original is deleted only after the scaled copy has been written.
            if(file.exists() && !file.equals(image))
            {
                // The equality check above keeps the new copy when createImageFile returned the
                // original's own path, as happens for the same prefix within one second.
                if(file.delete())
                    LogUtils.log("File deleted successfully.");
                else
                    LogUtils.log("File already deleted.");
            }


            LogUtils.log("Uriiii", image.getTotalSpace() + "---" + bitmap1.getAllocationByteCount());
        } catch(Exception exception)
        {
            // The original is deleted only after the copy is written, so a failure before that
            // leaves the captured file in place.
            LogUtils.log("Exception is ", String.valueOf(exception.getMessage()));
        }
    }

    /**
     * Rebuilds listOfPicture from disk, storing bare file names rather than paths.
     */
    public void loadPhotoList()
    {
        listOfPicture.clear();
        File baseDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(baseDirectory != null)
            for(File file : baseDirectory.listFiles())
            {
                // Subdirectories are skipped.
                if(file.isFile())
                {
                    // Plain substring test. For example, prefix "42" matches "42" followed by a
                    // timestamp and ".jpg", and any other name that contains "42".
                    if(file.getName().contains(name)){ listOfPicture.add(file.getName()); }

                }
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == REQUEST_IMAGE_CAPTURE)
            if(resultCode == Activity.RESULT_OK)
            {
                // RESULT_OK means the camera has written mPhotoFile, so the preview can decode it.
                showImageDialog();
            } else if(resultCode == Activity.RESULT_CANCELED)
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_picture);
        username = findViewById(com.quadarix.app.R.id.user);

        listPhoto = findViewById(R.id.list_photo);
        takePicture = findViewById(R.id.button7);
        takePicture.setOnClickListener(v -> dispatchTakePictureIntent());
        Typeface typeface = TypefaceUtil.getSourceSansTypeface(this);
        username.setTypeface(typeface);
        listOfPicture = new ArrayList<>();
        username.setText(PrefManager.getInstance().getUserName());
        // Prefix precedence: a selected incident gives siteCode + incidentDtm. Without one, the
        // "ImageFromTask" flag gives the "TaskIdImage" number as text (0 if missing). Otherwise
        // the stored "IncidentName" is used, or "Deliveries" when that is empty.
        object = SelectIncidentAdapter.object;
        if(object == null)
        {
            if(PrefManager.getInstance().getBoolean("ImageFromTask", false))
            {
                name = PrefManager.getInstance().getInt("TaskIdImage", 0) + "";
            }else{
                // A missing key and an empty stored name are treated alike.
                if(PrefManager.getInstance().getString("IncidentName", "").equals("")){
                    name = "Deliveries";
                }else {
                    name = PrefManager.getInstance().getString("IncidentName", "");
                }
            }
        }
        else
        { name = object.getSiteCode() + object.getIncidentDtm(); }



        listOfPicture.clear();
        loadPhotoList();
        if(!listOfPicture.isEmpty())
        {
            adapter = new PhotoAdapter(listOfPicture);

            listPhoto.setAdapter(adapter);
            listPhoto.setLayoutManager(new LinearLayoutManager(AddDeliveryPictureActivity.this));
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();


    }
}
