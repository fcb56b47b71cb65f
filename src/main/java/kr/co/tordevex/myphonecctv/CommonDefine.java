/*
 * Holds two mutable static fields as process-wide shared state.
 */
package kr.co.tordevex.myphonecctv;

public class CommonDefine {
	public static boolean isHttpData = false;
	/**
	 * Never initialized here, so it reads as zero until assigned.
	 */
	public static int kAPI_NETWORK_TIMEOUT;

}
