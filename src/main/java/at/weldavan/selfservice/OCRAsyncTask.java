/*
 * Runs an OCR request off the UI thread and hands the answer back to the caller. onPreExecute
 * shows a progress dialog that cannot be dismissed, then doInBackground calls sendPost. sendPost
 * decodes the image at half size, rotates it upright from its EXIF orientation and saves it as a
 * JPEG beside the original. It then posts that file with the key, overlay flag, language and fixed
 * options as a multipart form to url. onPostExecute closes the dialog and passes the response
 * text, or null on failure, to the callback. All request values are fixed in the constructor.
 */
package at.weldavan.selfservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class OCRAsyncTask extends AsyncTask {
    private static final String TAG = OCRAsyncTask.class.getName();
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    String url = "https://api.ocr.space/parse/image";
    private String mApiKey;
    private boolean isOverlayRequired = false;
    private String mImageUrl;
    private String mLanguage;
    private IOCRCallBack mIOCRCallBack;

    public OCRAsyncTask(Activity pActivity
            , String pApiKey
            , boolean pIsOverlayRequired
            , String pImageUrl
            , String pLanguage
            , IOCRCallBack pIOCRCallBack) {
        this.mActivity = pActivity;
        this.mApiKey = pApiKey;
        this.isOverlayRequired = pIsOverlayRequired;
        this.mImageUrl = pImageUrl;
        this.mLanguage = pLanguage;
        this.mIOCRCallBack = pIOCRCallBack;
    }

    @Override
    protected void onPreExecute() {
        this.mProgressDialog = new ProgressDialog(mActivity);
        this.mProgressDialog.setTitle("Wird verarbeitet ..");
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object[] params) {
        try {
            // Any exception that escapes sendPost, including errors rethrown from the resize step,
            // becomes null, so the callback receives null instead of the task failing.
            return sendPost(mApiKey,isOverlayRequired,mImageUrl,mLanguage);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String sendPost(
            String pApiKey
            , boolean pisOverlayRequired
            , String pImageUrl
            , String pLanguage) throws Exception {
        StringBuffer result = new StringBuffer();
        String charset = "UTF-8";
        try {
            MultipartUtility multipart = new MultipartUtility(url, charset,"randomString");

            //Bild für die OCR drehen
            File imgFile = new  File(pImageUrl);
            //Resize Image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inJustDecodeBounds = false;
            // A sample size of 2 keeps every second pixel on each axis, so a 4000x3000 photo
            // decodes to about 2000x1500, using a quarter of the memory.
            options.inSampleSize = 2;
            options.inPurgeable = true;
            Bitmap origBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            ExifInterface exifInterface = new ExifInterface(imgFile.getAbsolutePath());
            // When the file has no orientation tag, the normal default is used and the rotation
            // stays 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;
            // Only the three plain rotations are handled; any other orientation value leaves
            // rotationInDegrees at 0.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;

            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationInDegrees);
            // Width and height swap for 90 or 270 degrees, so a 2000x1500 bitmap becomes
            // 1500x2000; true enables filtering while the bitmap is transformed.
            Bitmap bitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrix, true);
            String filePath = imgFile.getParent();
            // The file is written to the original's directory, so that directory must be writable,
            // and an earlier file with the same name is overwritten.
            File resizedFile = new File(filePath,"resized_" + imgFile.getName());
            FileOutputStream fo = null;
            try {
                fo = new FileOutputStream(resizedFile);
                //Rescale the image
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fo);
                fo.flush();
                fo.close();
                bitmap.recycle();
            } catch (Exception e) {
                String error = "Resize Error: " + e.getLocalizedMessage();
                Log.e(TAG, error);
                // Rethrowing ends the request: an IOException reaches the outer catch and gives
                // null, and any other exception goes on to doInBackground.
                throw e;
            } finally {
                if (fo != null) fo.close();
            }
            filePath = resizedFile.getParent() + "/" + resizedFile.getName();
            File uploadFile = new  File(filePath);

            // Upload the image.
            multipart.addFormField("apikey", pApiKey);
            multipart.addFormField("isOverlayRequired", Boolean.toString(pisOverlayRequired));
            multipart.addFormField("language", pLanguage);
            multipart.addFormField("scale", "true");
            multipart.addFormField("OCREngine", "2");

            // The form fields are added before the file part, so they come first in the request
            // body.
            multipart.addFilePart("file", uploadFile);

            List<String> response = multipart.executeOcr();
            for (String line : response) {
                // Response lines are joined with no separators, so line breaks from the server are
                // lost.
                result.append(line);
            }
        } catch (IOException ex) {
            Log.e("OCR Exception", ex.getMessage());
            return null;
        }
        return String.valueOf(result);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
            this.mProgressDialog.dismiss();
        }
        // The result is passed on unchanged, so callers must handle null.
        mIOCRCallBack.getOCRCallBackResult((String) result);
    }


}
