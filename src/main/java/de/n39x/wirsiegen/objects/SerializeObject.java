/*
 * Turns a Serializable into Java-serialized bytes wrapped in Base64 text and back again, and
 * writes or reads such text as a UTF-8 file in the app's private storage. Every method catches
 * every exception. Failure shows only as a null result or not at all.
 */
package de.n39x.wirsiegen.objects;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores serializable objects as Base64 text in the app's private files.
 */
public class SerializeObject {

	/**
	 * Returns the Base64 form of the serialized object, or null if it can't be serialized.
	 */
	public static String objectToString(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing before toByteArray flushes the object stream's buffer. Read any earlier, the
			// array could miss the end of the object.
			out.close();
			// Base64.DEFAULT breaks lines every 76 characters; stringToObject decodes with the
			// same flag, which accepts them.
			return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the object that objectToString encoded, or null if the text doesn't hold one.
	 */
	public static Object stringToObject(String encoded) {
		try {
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void WriteSettings(Context context, String data, String filename) {
		try {
			// MODE_PRIVATE replaces any existing file of that name. A failure is only printed, so
			// callers can't tell the file wasn't written.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's text, or null if there is no such file.
	 */
	public static String ReadSettings(Context context, String filename) {
		try {
			FileInputStream in = context.openFileInput(filename);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				data.write(buffer, 0, read);
			}
			in.close();
			return data.toString("UTF-8");
		} catch (Exception e) {
			// Any exception, not only a missing file, yields null here, and nothing is printed.
			return null;
		}
	}
}
