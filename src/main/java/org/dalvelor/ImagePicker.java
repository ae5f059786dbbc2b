package org.dalvelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

public class ImagePicker {

    /**
     * 사진기와 화상첩을 제공하는 선택창 Intent를 만든다.
     * The camera is asked for no output file (a file Uri needs a FileProvider from Android 7 on),
     * so it returns its thumbnail in the "data" extra.
     *
     * @param context 콘테스트
     * @param title   선택창제목
     * @return startActivityForResult에 넘길 Intent
     */
    public static Intent getPickImageIntent(Context context, String title) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(pickIntent, title);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooserIntent;
    }

    /**
     * 선택창의 결과에서 그림을 얻는다.
     *
     * @param context    콘테스트
     * @param resultCode onActivityResult의 resultCode
     * @param data       onActivityResult의 Intent
     * @return 고른 그림 또는 찍은 사진, 취소되였거나 읽지 못하면 null
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null)
            return null;

        try {
            // A gallery pick gives a content (or file) Uri.
            Uri uri = data.getData();
            if (uri != null) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }

            // The camera gives its thumbnail.
            return (Bitmap) data.getParcelableExtra("data");

        } catch (Exception e) {
            Log.e("ImagePicker", "getImageFromResult failed:" + e.getMessage(), e);
            return null;
        }
    }
}
