package no.melnebex.utils;

import android.util.Base64;

import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class XMLUtils {

	/**
	 * One element line, e.g. ("Date and time", "01.02.2024") gives
	 * "<DateAndTime>01.02.2024</DateAndTime>\n". The name is the camel-cased label without
	 * characters an XML name cannot hold; the value is escaped, null gives an empty element.
	 */
	public static String getFieldXML(String label, String value) {
		// Drops everything except letters, digits, "_", "." and "-". A label left with nothing
		// gives "<></>".
		String name = toCamelCase(label).replaceAll("[^\\p{L}\\p{N}_.\\-]", "");
		// "&" is replaced first; otherwise the "&" of "&lt;" and "&gt;" would be escaped a second
		// time.
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">\n";
	}

	/** The file's bytes as a Base64 string without line breaks; "" if it cannot be read. */
	public static String getImageBase64Str(String imagePath) {
		try {
			// inputStream2Byte closes the stream. A missing file throws FileNotFoundException and
			// so gives "".
			byte[] bytes = CommonUtil.inputStream2Byte(new FileInputStream(imagePath));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	public static String toCamelCase(String s) {
		return HSEQReportsUtils.toCamelCase(s);
	}
}
