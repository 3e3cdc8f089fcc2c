package zaltano.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an image to the phone's picture album (the public Pictures folder) as a JPEG named by the
 * time, and has the media scanner add it.
 */
public class QrImageSaver {
	private final Context context;

	public QrImageSaver(Context context) {
		this.context = context;
	}

	/** The saved file's path, or null when it could not be written. */
	public String saveBitmap(Bitmap bitmap) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(dir, "QR_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			dir.mkdirs();
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return file.getAbsolutePath();
	}
}
