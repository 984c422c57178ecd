package jp.valbemex.brs.urlscheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLScheme 関連の処理を掲載しています。<br>
 * Android 実装の詳細はこのファイルを参照してください。
 */
public class URLScheme {
	static final String TAG = URLScheme.class.getName();
	private static Activity mContext;
	private static URLScheme mInstance = new URLScheme();

	private URLScheme() {
	}
	
	private static URLScheme getInstance() {
		return mInstance;
	}	
	
	public static void setContext(final Activity context) {
		mContext = context;
	}
	
	/**
	 * URL を開きます。
	 * @param url 開く URL を指定してください
	 * @return 1: 成功 0: 失敗
	 */
	public static String openURL(String url) {
		// URL の形式をチェックして無効な URL の場合は処理をキャンセルします。
		if (!URLUtil.isValidUrl(url)) {
			// Invalid input returns "0" without starting any activity.
			return "0";
		}
		
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Requires setContext beforehand. The returned "1" means only that the intent was sent.
		mContext.startActivity(intent);

		return "1";
	}

	/**
	 * Twitter 投稿を行います。
	 * @param text 投稿するテキストを指定してください
	 * @return 1: 成功 0: 失敗
	 */
	public static String openTwitterPost(String text) {
		String ret = "1";
		
		// URL に埋め込むようにテキストをエンコードします。
		try {
			// Encoding keeps spaces, "&" and "#" in the text from breaking the query string.
			text = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, e.getMessage() + "\n" + Log.getStackTraceString(e));

			// エンコードに失敗した場合は処理をキャンセルします。
			ret = "0";

			return ret;
		}
		
		String url = "http://twitter.com/share?text=" + text;
		ret = openURL(url);

		return ret;
	}
	
	/**
	 * Twitter の指定したアカウントのページを開きます。
	 * @param user 開くアカウント名を指定してください。（@は使用しません。）
	 * @return 1: 成功 0: 失敗
	 */
	public static String openTwitterUser(String user) {
		String ret = "1";
		
		// The user name is not encoded, so it must already be URL-safe.
		String url = "http://twitter.com/" + user;
		ret = openURL(url);

		return ret;
	}
}
