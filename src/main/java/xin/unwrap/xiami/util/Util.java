/*
 * Small helpers: encoding a bitmap to PNG bytes, and showing a short toast from any thread.
 */
package xin.unwrap.xiami.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class Util
{
    /**
     * The bitmap as PNG bytes; the bitmap is recycled afterwards when needRecycle is true.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
        {
            // Recycling is done only after compress has written every byte to output, so the
            // returned array is complete; the caller must not draw the bitmap afterwards.
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static void toastMessage(final Activity activity, final String message)
    {
        // A toast must be shown on the UI thread; runOnUiThread posts the toast there, or runs it
        // at once when the caller is already on it.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
