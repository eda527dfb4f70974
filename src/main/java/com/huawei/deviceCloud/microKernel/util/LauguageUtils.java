/*
 * Loads localized strings and bitmaps from the app's assets. getLanguageValue picks a strings.xml
 * under the assets language folder by the default locale's language. It then parses every string
 * element into a name-to-text map and returns the entry for one key. The whole lookup and parse is
 * repeated on each call.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LauguageUtils {

	/**
	 * 多语言获取文件
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            字符串键名
	 * @return 键对应的字符串值
	 */
	public static String getLanguageValue(Context context, String key) {
		// For a default locale of French this is fr, so entries whose names contain values-fr are
		// matched.
		String languageName = Locale.getDefault().getLanguage();
		String valuesFolder = "values-" + languageName;
		AssetManager aManager = context.getAssets();
		InputStream in = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] lists = aManager.list("language");
			for (int i = 0; i < lists.length; i++) {
				// Substring matching means values-zh matches both values-zh-rCN and values-zh-rTW;
				// when several folders match, the last one listed wins and the earlier streams are
				// closed.
				if (lists[i].contains(valuesFolder)) {
					if (in != null) {
						in.close();
					}
					in = context.getAssets().open(
							"language" + "/" + lists[i] + File.separator
									+ "strings.xml");
				}
			}
			// Falls back to the US English file when no folder matches the language.
			if (in == null) {
				in = context.getAssets()
						.open("language/values-en-rUS/strings.xml");
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, "utf-8");

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					String nodeName = xpp.getName();
					if ("string".equalsIgnoreCase(nodeName)) {
						// Keys come from the name attribute; a later element with the same name
						// replaces the earlier value.
						map.put(xpp.getAttributeValue("", "name"),
								xpp.nextText());
					}
					break;
				}
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Returns null when the key is absent or the file could not be opened; after a parse error
		// it answers from the strings read before the failure.
		return map.get(key);
	}
	
	/**
     * 加载静态文件中的bitmap对象
     *
     */
    public static Bitmap getLargeIcon(String filePath,Context context)
    {
        Bitmap bitmap = null;
        try{
           // Returns null if the asset cannot be opened or its bytes are not a decodable image.
           InputStream in = context.getAssets().open(filePath);
           bitmap = BitmapFactory.decodeStream(in);
           in.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        return bitmap;
    }
}
