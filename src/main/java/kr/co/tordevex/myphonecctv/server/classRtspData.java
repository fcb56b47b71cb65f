/*
 * Plain data holder whose name defaults to MY PHONE and whose file size is kept as text.
 */
package kr.co.tordevex.myphonecctv.server;

class classRtspData
{
	public int nNo = 0;
	public int nType = 0;
	public long date = 0;
	public String name = "MY PHONE";
	public String url = "";
	public String fileSize = "";

	public classRtspData(){}
}
