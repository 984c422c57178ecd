/*
 * Concrete downloader service: through these overrides it gives the inherited DownloaderService
 * its public key string, its salt bytes, and the class name of APKExtensionAlarmReceiver.
 */
package jp.valbemex.brs.apkextension;

import jp.valbemex.brs.apkextension.downloader.impl.DownloaderService;

public class APKExtensionDownloaderService extends DownloaderService {

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return APKExtensionAlarmReceiver.class.getName();
	}
}
