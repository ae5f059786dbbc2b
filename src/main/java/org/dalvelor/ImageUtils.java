package org.dalvelor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * 그림을 JPEG형식으로 화일에 기록한다.
     *
     * @param context 콘테스트
     * @param bitmap  그림
     * @param prefix  화일이름 prefix
     * @param suffix  화일이름 suffix
     * @param quality 화일질
     * @return 기록된 화일
     * @throws IOException 화일기록에러발생 throw
     */
    public static File saveBitmapAsJpeg(Context context, Bitmap bitmap, String prefix, String suffix, int quality) throws IOException {
        // createTempFile adds a unique part between prefix and suffix and rejects a prefix shorter
        // than three characters. The file is placed in the app cache directory, which the system
        // may clear.
        File tmpFile = File.createTempFile(prefix, suffix, context.getCacheDir());
        FileOutputStream fo = new FileOutputStream(tmpFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fo);
        } finally {
            // Closing in finally frees the stream even when compress throws; an error from close
            // itself propagates as IOException.
            fo.close();
        }
        return tmpFile;
    }

    /**
     * 그림을 PNG형식으로 화일에 기록한다.
     *
     * @param context 콘테스트
     * @param bitmap  그림
     * @param prefix  화일이름 prefix
     * @param suffix  화일이름 suffix
     * @return 기록된 화일
     * @throws IOException 화일기록에러발생 throw
     */
    public static File saveBitmapAsPNG(Context context, Bitmap bitmap, String prefix, String suffix) throws IOException {
        File tmpFile = File.createTempFile(prefix, suffix, context.getCacheDir());
        FileOutputStream fo = new FileOutputStream(tmpFile);
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
        } finally {
            fo.close();
        }
        return tmpFile;
    }
}
